/*
 * Builds a grid of picture thumbnails. getView inflates or reuses a cell, sizes its image to a
 * square of 90 dp, tags it with the picture's internal id and starts a LoadImage task for it.
 * LoadImage uses the model's cached thumbnail or fetches one through ServiceWrapper off the UI
 * thread, then shows the bitmap only if the image view's tag still holds the same id, so a
 * recycled cell does not get another picture's thumbnail.
 */
package dk.solrato.nm.commoncode.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import dk.solrato.nm.commoncode.R;
import dk.solrato.nm.commoncode.model.PictureModel;
import dk.solrato.nm.commoncode.util.ServiceWrapper;

import java.util.ArrayList;

public class PictureListAdapter extends ArrayAdapter<PictureModel> {
	private Context context;
	/**
	 * Holds the image view from the latest getView call only; each LoadImage keeps its own
	 * reference.
	 */
	private ImageView imageView;
	private ArrayList<PictureModel> items;
	private String userID;

	public PictureListAdapter(Context context, int textViewResourceId, ArrayList<PictureModel> items, String userid) {
		super(context, textViewResourceId, items);

		this.context = context;
		this.items = items;
		this.userID = userid;
	}

	@Override
	public int getCount() {
		// The count comes from this adapter's own list, and a null list gives an empty grid.
		return (items != null) ? items.size() : 0;
	}

	public ArrayList<PictureModel> getItems() {
		return this.items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
    	if (convertView == null) {
			LayoutInflater inflater = ((Activity) this.context).getLayoutInflater();
			row = inflater.inflate(R.layout.imagegrid_picture_item, parent, false);

			imageView = (ImageView) row.findViewById(R.id.picture_item);
			// Set dp's to pixel dimensions
			final float scale = this.context.getResources().getDisplayMetrics().density;
			// Converts 45 dp to pixels, rounding to nearest; for example, density 2.0 gives 90 px,
			// so the image is 180 by 180 px.
			int pixels = (int) (45 * scale + 0.5f);

			imageView.setLayoutParams(new RelativeLayout.LayoutParams(pixels * 2, pixels * 2)); 
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageView.setPadding(0, 0, 0, 0);
			imageView.setVisibility(View.VISIBLE);
		} else {
			imageView = ((ImageView) row.findViewById(R.id.picture_item));
		}

		// Get the current image
		PictureModel currentImage = items.get(position);
		
		// Without a picture the row is returned without loading a thumbnail
		if(currentImage == null){
			return row;
		}

		// Set Tag
		imageView.setTag(currentImage.getInternalId());

		// Download image in a background thread
		new LoadImage(imageView, row).execute(currentImage);
		
		return row;
	}

	// Loads the thumbnail of a picture in the background
	class LoadImage extends AsyncTask<PictureModel, Void, Bitmap> {
		private ImageView imv;
		private int pictureId;
		private ProgressBar pgb;

		public LoadImage(ImageView imv, View view) {
			this.imv = imv;
			// The id is read back from the tag at creation, so the internal id must print as an
			// integer.
			this.pictureId = Integer.parseInt(this.imv.getTag().toString());
			this.pgb = ((ProgressBar) view.findViewById(R.id.progressbar_item));
		}

		@Override
		protected Bitmap doInBackground(PictureModel... params) {
			PictureModel currentImage = params[0];
			// A thumbnail already on the model is reused, so the service is only called when it is
			// missing.
			Bitmap data = currentImage.getThumbnail();

			if(data == null) {
				PictureModel thumbnailPicture = ServiceWrapper.getThumbnail(context, userID, currentImage);
				data = thumbnailPicture.getThumbnail();
			}

			return data;
		}

		protected void onPostExecute(Bitmap result) {
			pgb.setVisibility(View.GONE);
			// The progress bar is hidden whatever the result, but the image only changes if this
			// view still shows the same picture.
			if(Integer.parseInt(imv.getTag().toString()) == this.pictureId) {
				if (result != null && imv != null) {
					// Show the thumbnail
					imv.setVisibility(View.VISIBLE);
					imv.setImageBitmap(result);
				} else {
					// Hide the image view
					if(imv != null) {
						imv.setVisibility(View.GONE);
					}
				}
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread before the background work, so the spinner is visible while
			// loading.
			this.pgb.setVisibility(View.VISIBLE);
		}
	}


	/**
	 * Replaces the list behind getCount and getView without notifying, so the grid changes only
	 * when it next redraws.
	 */
	public void setItems(ArrayList<PictureModel> items) {
		this.items = items;
	}
}
