/*
 * Passes the SelectedPicture extra to a background task and shows the result, or the placeholder
 * when the result is null. A picture with a positive external id is streamed from its MAPI URL.
 * Otherwise the assignment's stored pictures are searched by internal id, and the match's
 * thumbnail is used.
 */
package dk.solrato.nm.commoncode.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ImageView;

import dk.solrato.nm.commoncode.R;
import dk.solrato.nm.commoncode.database.AssignmentDataSource;
import dk.solrato.nm.commoncode.model.PictureModel;
import dk.solrato.nm.commoncode.util.ServiceWrapper;

import java.io.InputStream;
import java.net.URL;

/**
 * Shows one picture full size: from MAPI when MAPI has it, else its thumbnail from the local
 * store. A picture that can't be had shows the placeholder.
 */
public class ShowImageActivity extends BaseActivity {

	private ImageView image;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.showimage);
		getSupportActionBar().setTitle("Billede");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		image = (ImageView) findViewById(R.id.showimage_imageview);
		new LoadPictureTask().execute((PictureModel) getIntent().getParcelableExtra("SelectedPicture"));
	}

	private class LoadPictureTask extends AsyncTask<PictureModel, Void, Bitmap> {
		@Override
		protected Bitmap doInBackground(PictureModel... params) {
			PictureModel pm = params[0];
			try {
				// An external id above zero means MAPI holds the picture; a failed download goes
				// to the catch and returns null, without trying the local copy.
				if (pm.getExternalId() > 0) {
					InputStream in = new URL(ServiceWrapper.getPictureUrl(getCurrentUserId(), pm)).openStream();
					try {
						return BitmapFactory.decodeStream(in);
					} finally {
						in.close();
					}
				}
				AssignmentDataSource db = new AssignmentDataSource(ShowImageActivity.this);
				// Opened for this lookup only and closed in finally, even when a match returns
				// early.
				db.open();
				try {
					for (PictureModel stored : db.getPicturesForAssignment(pm.getInternalAssignmentId())) {
						if (stored.getInternalId() == pm.getInternalId())
							return stored.getThumbnail();
					}
				} finally {
					db.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			if (result != null)
				image.setImageBitmap(result);
			else
				image.setImageResource(R.drawable.image_placeholder);
		}
	}
}
