/*
 * Shows the pictures of the assignment from the hosting AssignmentActivity in a grid and lets the
 * user add pictures from the camera or an album and delete pictures of their own user type.
 * onActivityCreated builds the grid with an empty adapter, wires taps (open ShowImageActivity),
 * long taps (confirm and delete) and both buttons, then starts SyncNewPicturesTask, which stores
 * the fetched pictures on the assignment and rebuilds the adapter over that list. Pictures from
 * onActivityResult are added to the grid at once, queued in picturesToUpload and stored by
 * AddPictureTask. isMaxImages enables or disables both buttons after every sync, store and delete,
 * and both tap handlers index assignment.getPictures() by grid position.
 */
package dk.solrato.nm.commoncode.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Toast;

import dk.solrato.nm.commoncode.R;
import dk.solrato.nm.commoncode.adapter.PictureListAdapter;
import dk.solrato.nm.commoncode.model.AssignmentModel;
import dk.solrato.nm.commoncode.model.PictureModel;
import dk.solrato.nm.commoncode.util.BitmapUtility;
import dk.solrato.nm.commoncode.util.ServiceWrapper;
import dk.solrato.nm.commoncode.util.Strings;
import dk.solrato.nm.commoncode.util.TagManagerAnalytics;
import dk.solrato.nm.commoncode.view.AssignmentActivity;
import dk.solrato.nm.commoncode.view.ShowImageActivity;

import java.io.File;
import java.util.ArrayList;

public class PictureFragment extends BaseFragment {	
	/**
	 * The two request codes are told apart only so the switch in onActivityResult can accept both;
	 * it handles them the same way.
	 */
	private static final int REQUEST_CAMERA = 0;
	private static final int REQUEST_SELECT_PHOTO = 1;
	private TagManagerAnalytics TagManagerAnalytics;
	private Uri chosenImageUri;
	private GridView gv;
	public ProgressDialog pd;
	private PictureListAdapter m_adapter;
	/**
	 * Filled on the main thread in onActivityResult, copied by AddPictureTask.onPreExecute and
	 * cleared only after a store succeeds, so pictures from a failed store wait for the next one.
	 */
	private ArrayList<PictureModel> picturesToUpload;
	private View v;
	private Button camBtn;
	private Button albBtn;

	private AssignmentModel assignment;
	/**
	 * Holds the file path resolved from the last chosen image; empty or null means no path could
	 * be resolved and the camera's bitmap extra is used instead.
	 */
	private String media_path = "";

	private AddPictureTask addPictureTask;
	private SyncNewPicturesTask SyncNewPicturesTask;
	/**
	 * Limit per uploader type, checked in isMaxImages against the count of pictures of the current
	 * user's type.
	 */
	final private int MAX_NUMBER_OF_PICS = 8;

	public void onCreate(Bundle savedInstanceState)	{
		super.onCreate(savedInstanceState);
		//Get Assignment
		this.assignment = ((AssignmentActivity)getActivity()).getAssignment();
		//Get Tag Manager Analytics
		this.TagManagerAnalytics = ((AssignmentActivity)getActivity()).getTagManagerAnalytics();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.picture_fragment, container, false);
		return view;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {		

		super.onActivityCreated(savedInstanceState);
		if(this.assignment!= null){
			this.picturesToUpload = new ArrayList<PictureModel>();
			// Starts empty; SyncNewPicturesTask replaces it once the assignment's pictures are
			// fetched.
			this.m_adapter = new PictureListAdapter(super.getActivity(), R.layout.imagegriditem, new ArrayList<PictureModel>(), this.getUserId());
			v = this.getView();
			this.gv = (GridView)v.findViewById(R.id.billede_grid);
			this.gv.setAdapter(m_adapter);	
			this.gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Intent i = new Intent(getActivity(),ShowImageActivity.class);
					// The grid position is used directly as an index into the assignment's picture
					// list.
					PictureModel currentImage = assignment.getPictures().get(position);
					if(currentImage != null){
						//Dont transfer the thumbnail in the extras
						currentImage.setThumbnail(null);
						i.putExtra("SelectedPicture", currentImage);
						startActivity(i);
					}

				}
			});
			this.gv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> parent,
						View view, int position, long id) {
					final PictureModel currentImage = assignment.getPictures().get(position);
					if(currentImage != null){
						//Only the file owner can delete the file
						if (String.valueOf(currentImage.getType()).equals(getUserType())){
							AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
							builder.setMessage("Ønsker du at slette dette billede?")
							.setCancelable(false)
							.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									// The stored copy is removed in the background while the grid
									// is updated at once; isMaxImages then recounts so the buttons
									// may be enabled again.
									new RemovePictureTask().execute(currentImage);
									m_adapter.remove(currentImage);
									m_adapter.notifyDataSetChanged();
									isMaxImages();
								}                                            
							})
							.setNegativeButton("Nej", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});

							AlertDialog alertDialog = builder.create();
							alertDialog.show();
						}else{
							//Not the correct file owner, cant delete
							Toast.makeText(v.getContext(), "Du kan kun slette egne Billeder", Toast.LENGTH_LONG).show();
						}
					}
					// Returning true consumes the long press, so no normal item click follows it.
					return true;
				}

			});
			//Import button into variable
			this.albBtn = (Button)v.findViewById(R.id.picture_album_btn);
			this.camBtn = (Button)v.findViewById(R.id.picture_camera_btn);
			// The camera button is only wired when the album button exists.
			if(this.albBtn != null){
				this.albBtn.setOnClickListener(new View.OnClickListener() {	
					@Override
					public void onClick(View view) {
						TagManagerAnalytics.pushToDataLayer("billeder-side", "upload billede", "", PictureFragment.this.getUserType());
						doSelectImage();
					}
				});
				if(this.camBtn != null){
					this.camBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							TagManagerAnalytics.pushToDataLayer("billeder-side", "tag billede", "", PictureFragment.this.getUserType());
							doCaptureImage();						
						}
					});
				}
			}
			// Runs on every activity creation, so the grid is reloaded whenever the view is
			// rebuilt.
			new SyncNewPicturesTask().execute();
			
		}

	}
	/**
	 * Counts type 1 as requester pictures and every other type as supplier pictures, then compares
	 * the count for the user's side with the limit: a supplier with 7 supplier pictures keeps both
	 * buttons enabled, at 8 both are disabled.
	 */
	public void isMaxImages(){
		ArrayList<PictureModel> supplierPics = new ArrayList<PictureModel>();
		ArrayList<PictureModel> requesterPics = new ArrayList<PictureModel>();
		for(PictureModel pic : this.assignment.getPictures()){
			if(pic.getType() == 1){
				requesterPics.add(pic);
			}else{
				supplierPics.add(pic);
			}
		}
		// User type 2 is a supplier
		if(this.getUserType().equals(String.valueOf(2))){
			if(supplierPics.size() >= MAX_NUMBER_OF_PICS){
				this.albBtn.setEnabled(false);
				this.camBtn.setEnabled(false);
			}else{
				this.albBtn.setEnabled(true);
				this.camBtn.setEnabled(true);
			}
		}else{
			if(requesterPics.size() >= MAX_NUMBER_OF_PICS){
				this.albBtn.setEnabled(false);
				this.camBtn.setEnabled(false);
			}else{
				this.albBtn.setEnabled(true);
				this.camBtn.setEnabled(true);
			}
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Camera and album results share one path: a resolvable file path is decoded from disk,
		// otherwise the bitmap in the "data" extra is used.
		switch (requestCode) {
		case REQUEST_CAMERA:
		case REQUEST_SELECT_PHOTO:
			if (resultCode == Activity.RESULT_OK) {
				String userId = getUserId();	
				chosenImageUri = data.getData();
				media_path = BitmapUtility.GetRealPathFromURI(getActivity(),chosenImageUri);
				Bitmap bm =null;
				
				
				// onSelectFromGalleryResult
				if(!Strings.isNullOrEmpty(media_path))
				{						
					File f=new File(media_path);					
					bm = BitmapUtility.decodeFile(f);
				}
				else{
					/*     onCaptureImageResult   */
					Bitmap thumbnail = null;
					if (data.getExtras()!=null)
						thumbnail = (Bitmap) data.getExtras().get("data");
					if (thumbnail!=null)
						bm = BitmapUtility.decodeBitmap(thumbnail);
				}
					// Only a decoded bitmap becomes a new local picture, typed with the user type
					// parsed as an int and shown in the grid before it is stored.
					if(bm != null)
						{
						PictureModel pic = new PictureModel();
						pic.setInternalAssignmentId(assignment.getInternalId());
						pic.setIsLocal(true);
						pic.setType(Integer.parseInt(getUserType()));
						pic.setThumbnail(bm);
						picturesToUpload.add(pic);
						m_adapter.add(pic);
						m_adapter.notifyDataSetChanged();
						}
					// Runs even when no bitmap was decoded, so pictures still queued from a failed
					// earlier store get another try.
					new AddPictureTask().execute(userId);
			}
			break;
		}
		// super is called for every request code, including codes this switch does not handle.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Cancels a running AddPictureTask on destroy; it goes on while paused, as the camera and the
	 * album pause the screen
	 */
	@Override
	public void onDestroy() {
		//Cancel AddPictureTask
		if (this.addPictureTask != null)
			this.addPictureTask.cancel(true);
		//Call super onDestroy
		super.onDestroy();
	}

	@Override
	public void onResume() {

		//Call super onResume
		super.onResume();
	}

	/*
	 *   CAPTURE IMAGE 
	 */
	protected void doCaptureImage() {
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// No output file is given, so the camera app returns only a small bitmap in the "data"
		// extra, which onActivityResult falls back to.
		startActivityForResult(takePictureIntent, REQUEST_CAMERA);
	}

	/*
	 *   SELECT IMAGE FROM GALLERY 
	 */	
	private void doSelectImage() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		// The chooser lets the user pick any app that can return image content.
		startActivityForResult(Intent.createChooser(intent,"Select Picture"), REQUEST_SELECT_PHOTO);
	}

	/**
	 * AddPictureTask stores the pictures waiting for upload
	 * @note This method uses the ServiceWrapper to add the local pictures
	 */
	private class AddPictureTask extends AsyncTask<String, Void, Void>{										
		private ArrayList<PictureModel> pictures;
		/**
		 * Set only when addLocalPictures returns without throwing; onPostExecute reads it to
		 * decide whether to clear the queue.
		 */
		private boolean stored;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			//Cancel AddPictureTask
			if (PictureFragment.this.addPictureTask!=null) {
				// Only one upload is registered at a time. The queue is cleared only in
				// onPostExecute, so a cancelled upload leaves its pictures queued for the next one.
				PictureFragment.this.addPictureTask.cancel(true);
			}
			//Set new Add Picture Task
			PictureFragment.this.addPictureTask = this;
			// The worker thread reads this copy, as the main thread adds to the queue meanwhile.
			this.pictures = new ArrayList<PictureModel>(picturesToUpload);
		}
		@Override
		protected Void doInBackground(String... params) {
			try {
				// The queue is cleared on the main thread only after this has stored the pictures;
				// when storing fails they stay queued for the next upload.
				ServiceWrapper.addLocalPictures(getActivity(), this.pictures, assignment.getInternalId());
				this.stored = true;

			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The registration is cleared before the buttons are recounted, so a later send does
			// not cancel a task that has already finished.
			PictureFragment.this.addPictureTask = null;
			PictureFragment.this.isMaxImages();
			if (this.stored)
				PictureFragment.this.picturesToUpload.clear();

		}		
	}
	private class RemovePictureTask extends AsyncTask<PictureModel, Void, Void>{			
		@Override
		protected Void doInBackground(PictureModel... params) {
			try {
				
				// Guards against a call without a picture; only the first parameter is removed.
				if(params != null && params.length > 0){
					PictureModel deletePicture = params[0];
					ServiceWrapper.removeLocalPicture(getActivity(), deletePicture);				
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}			

	}
	/**
	 * SyncNewPicturesTask retrieves the pictures of the assignment
	 * @note This method uses the ServiceWrapper to retrieve the pictures
	 */
	private class SyncNewPicturesTask extends AsyncTask<Void, Void, ArrayList<PictureModel>>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			//Cancel SyncNewPicturesTask
			if (PictureFragment.this.SyncNewPicturesTask!=null) {
				// A superseded sync is cancelled so that its older list does not overwrite the
				// newer one.
				PictureFragment.this.SyncNewPicturesTask.cancel(true);
			}
			//Set new Sync New Pictures Task
			PictureFragment.this.SyncNewPicturesTask = this;
		}

		@Override
		protected ArrayList<PictureModel> doInBackground(Void... params) {
			ArrayList<PictureModel> result = null;
			try {
				result = ServiceWrapper.getExternalAssignmentPictures(getActivity(), getUserId(), assignment.getExternalId());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(ArrayList<PictureModel> result) {
			super.onPostExecute(result);
			// A null result means the fetch failed, and the assignment keeps its current pictures.
			if(result != null){
				assignment.setPictures(result);
			}
			if(gv != null && m_adapter != null){
				// Both branches build the same adapter; the else also gives the assignment a
				// non-null empty list, so isMaxImages and the tap handlers can use it.
				if(assignment.getPictures() != null && assignment.getPictures().size() > 0){
					m_adapter = new PictureListAdapter(v.getContext(), R.layout.imagegriditem, assignment.getPictures(), getUserId());
				}else{
					assignment.setPictures(new ArrayList<PictureModel>());
					m_adapter = new PictureListAdapter(v.getContext(), R.layout.imagegriditem, assignment.getPictures(), getUserId());
				}
				gv.setAdapter(m_adapter);
				// Recounted after every sync, as the fetched list may change how many pictures the
				// user's side has.
				isMaxImages();
			}

		}
	}
}
