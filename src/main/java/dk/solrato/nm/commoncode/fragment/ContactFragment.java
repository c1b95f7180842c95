/*
 * Shows the customer of the assignment held by the hosting AssignmentActivity and wires the
 * buttons of this contact screen. onCreate copies the assignment, analytics helper and view pager
 * from the activity, and onActivityCreated fills the name, address and zip/city texts and attaches
 * the click listeners. Nothing is bound when there is no assignment or it has no customer. The
 * dial button logs the press to the server through CallRequesterTask and then opens the dialer, or
 * shows the number in a dialog when no SIM is ready; the no-answer button sends a report through
 * NoAnswerTask and toasts its outcome. Each task class keeps its latest instance in a field so
 * that starting a new one cancels the previous one.
 */
package dk.solrato.nm.commoncode.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import dk.solrato.nm.commoncode.R;
import dk.solrato.nm.commoncode.model.AssignmentModel;
import dk.solrato.nm.commoncode.util.ServiceWrapper;
import dk.solrato.nm.commoncode.util.TagManagerAnalytics;
import dk.solrato.nm.commoncode.view.AssignmentActivity;
import dk.solrato.nm.commoncode.view.MapActivity;

public class ContactFragment extends BaseFragment {

	private AssignmentModel assignment;
	private NoAnswerTask noAnswerTask;
    /**
     * The field has the same name as the inner class; as an expression the name means this field,
     * while after "new" it means the class.
     */
    private CallRequesterTask CallRequesterTask;
    private TagManagerAnalytics TagManagerAnalytics;
	private ViewPager mViewPager;
 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // All three casts require the host to be an AssignmentActivity, otherwise a
        // ClassCastException is thrown here.
        TagManagerAnalytics = ((AssignmentActivity)getActivity()).getTagManagerAnalytics();
		assignment = ((AssignmentActivity)getActivity()).getAssignment();
		mViewPager = ((AssignmentActivity)getActivity()).getmViewPager();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.contact_fragment, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Without an assignment the layout stays as inflated, with empty texts and no listeners.
		if (assignment == null)
			return;

		Typeface tfCorbel = Typeface.createFromAsset(super.getActivity()
				.getAssets(), "fonts/corbel.ttf");
		Typeface tfCorbelBold = Typeface.createFromAsset(super.getActivity()
				.getAssets(), "fonts/corbelb.ttf");

		View v = getView();

		// Customer data
		if (assignment.getCustomer() != null) {

			TextView txtName = (TextView) v.findViewById(R.id.kontakt_name);
			if (txtName != null) {
				txtName.setText(assignment.getCustomer().getName());
				txtName.setTypeface(tfCorbelBold);
			}

			TextView txtAddress = (TextView) v
					.findViewById(R.id.kontakt_address);
			if (txtAddress != null) {
				txtAddress.setText(assignment.getCustomer().getAddress());
				txtAddress.setTypeface(tfCorbel);
			}

			TextView txtZipCity = (TextView) v
					.findViewById(R.id.kontakt_zip_city);
			if (txtZipCity != null) {
				txtZipCity.setText(assignment.getCustomer().getZipcode() + " "
						+ assignment.getCustomer().getCity());
				txtZipCity.setTypeface(tfCorbel);
			}
			
			// External assignments hide the no-reply row, so the no-answer report cannot be sent
			// for them.
			LinearLayout noReply = (LinearLayout) v.findViewById(R.id.no_reply_costumer);
			if(noReply != null){
				if(assignment.getIsExternal() == true){
					noReply.setVisibility(View.GONE);
				}
			}

			Button btnDialCustomer = (Button) v
					.findViewById(R.id.kontakt_btndialcustomer);
			if (btnDialCustomer != null) {
				btnDialCustomer.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						TagManagerAnalytics.pushToDataLayer("opgave-side", "ring-til-kunde", assignment.getDisplayId(), "2");
						// The stored telephone is prefixed with "+45 ", so "12345678" becomes "+45
						// 12345678" and is dialled as "tel:+45 12345678".
						String number  = "+45 " + assignment.getCustomer().getTelephone();
												
						// From Honeycomb on, execute() runs tasks one after another, so the thread
						// pool lets the report run beside other tasks.
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
				            new CallRequesterTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				        else
				            new CallRequesterTask().execute();
						
						// Devices without a ready SIM get the number in a dialog instead of the
						// dialer.
						if(isTelephonyEnabled()){
							Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
							startActivity(callIntent);
						}
						else{
							final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
					        
							alertDialog.setTitle("Tlf:");
							alertDialog.setMessage(number);

							alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Luk", new DialogInterface.OnClickListener() {
							      public void onClick(DialogInterface dialog, int which) {
							        alertDialog.dismiss();
							      }
							});
							
							alertDialog.show();
						}
						
					}
				});
			}

			Button btnNoAnswer = (Button) v.findViewById(R.id.kontakt_btnoanswer);
			if (btnNoAnswer != null) {
				btnNoAnswer.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
                        TagManagerAnalytics.pushToDataLayer("opgave-side", "bygherre-svarer-ikke", assignment.getDisplayId(), "2");
						// Send message to server; NoAnswerTask tells the outcome.
						String userId = getUserId();
		
						// The user id is read on the UI thread and passed as params[0] to
						// doInBackground.
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
							new NoAnswerTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,userId);
						else
							new NoAnswerTask().execute(userId);
	
					}
				});
			}

			Button btnDialog = (Button) v
					.findViewById(R.id.kontakt_dialog);
			if (btnDialog != null) {
				btnDialog.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (mViewPager != null) {
							// Jumps the activity's pager to the page at index 3.
							mViewPager.setCurrentItem(3);
						}
					}
				});
			}

			Button btnMap = (Button) v.findViewById(R.id.kontakt_map);
			if (btnMap != null) {
				btnMap.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
                        TagManagerAnalytics.pushToDataLayer("opgave-side", "se-stort-kort", assignment.getDisplayId(), "2");
						// MapActivity gets the customer's address parts and name as string extras,
						// plus the user type.
						Intent i = new Intent();
						i.setClass(getActivity().getApplicationContext(),
								MapActivity.class);

						i.putExtra("address", assignment.getCustomer()
								.getAddress());
						i.putExtra("zip", assignment.getCustomer().getZipcode());
						i.putExtra("city", assignment.getCustomer().getCity());
						i.putExtra("name", assignment.getCustomer().getName());
						i.putExtra("userType", getUserType());
						startActivity(i);
					}
				});
			}
		}
	}
	
	/**
	 * True only when the SIM state is READY; false when no telephony service is returned.
	 */
	private boolean isTelephonyEnabled(){
	    TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
	    if(tm != null)
	        return tm.getSimState() == TelephonyManager.SIM_STATE_READY;
	    return false;
	}
	
	private class NoAnswerTask extends AsyncTask<String, Void, String> {

		/**
		 * Set on the UI thread in onPreExecute so that doInBackground does not touch the activity.
		 */
		private int assignmentId;

		protected String doInBackground(String... params) {
			String result = null;
			try {
				String userId = params[0];
				// MAPI answers an empty error when the report is taken; any failure is logged and
				// yields null.
				result = ServiceWrapper.noAnswerFromRequesterReport(userId, assignmentId);
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			noAnswerTask = null;
			// Only an empty string counts as success; null from an exception or any other text
			// shows the error toast.
			Toast.makeText(getActivity().getApplicationContext(), "".equals(result) ? "Besked sendt" : "Der er sket en fejl, prøv igen", Toast.LENGTH_LONG).show();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			assignmentId = ((AssignmentActivity)getActivity()).getAssignment().getExternalId();

			// Cancels the previous report task so the field tracks only the newest one.
			if (noAnswerTask != null) {
				noAnswerTask.cancel(true);
			}
			noAnswerTask = this;
		}

	}
	
	private class CallRequesterTask extends AsyncTask<String, Void, String> {

		private int assignmentId;

		/**
		 * Ignores its params and fetches the user id itself; the result is not used in
		 * onPostExecute.
		 */
		protected String doInBackground(String... params) {
			String result = null;
			try {
				String userId = getUserId();
				result = ServiceWrapper.reportUserPushedRingReport(userId, assignmentId);
			}
			catch (Exception ex) {
			}
			return result;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			assignmentId = ((AssignmentActivity)getActivity()).getAssignment().getExternalId();

			if (CallRequesterTask != null) {
				CallRequesterTask.cancel(true);
			}
			CallRequesterTask = this;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Clearing the field marks that no call report is running.
			CallRequesterTask = null;
		}
	}

	

	@Override
	public void onDestroy() {
		// The reports go on while the screen is paused, as the dialer pauses it at once; only
		// destroying it cancels them. A task cancelled before it finishes gets no onPostExecute,
		// so its reference is only replaced by the next run.
		if (noAnswerTask != null){
			noAnswerTask.cancel(true);
		}
		if (CallRequesterTask != null){
			CallRequesterTask.cancel(true);
		}
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
