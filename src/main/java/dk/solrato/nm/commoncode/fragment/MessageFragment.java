/*
 * Shows the message area of the assignment held by the hosting AssignmentActivity: a supplier
 * (user type "2") sees the message thread and can send new messages, and any other user type sees
 * the list of suppliers on the assignment. onActivityCreated reads the user id and type from the
 * default shared preferences and installs an empty adapter of the matching kind. onResume then
 * starts a fetch task whose onPostExecute swaps in a freshly built adapter. Each task registers
 * itself in its field in onPreExecute and cancels the task held there before, so only the newest
 * fetch or send of each kind delivers its result.
 */
package dk.solrato.nm.commoncode.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.SherlockListFragment;

import dk.solrato.nm.commoncode.R;
import dk.solrato.nm.commoncode.adapter.MessageListAdapter;
import dk.solrato.nm.commoncode.adapter.MessageListSupplierAdapter;
import dk.solrato.nm.commoncode.model.AssignedSupplierModel;
import dk.solrato.nm.commoncode.model.AssignmentModel;
import dk.solrato.nm.commoncode.model.MessageModel;
import dk.solrato.nm.commoncode.util.ServiceWrapper;
import dk.solrato.nm.commoncode.util.TagManagerAnalytics;
import dk.solrato.nm.commoncode.view.AssignmentActivity;

import java.util.ArrayList;
import java.util.Collections;

public class MessageFragment extends SherlockListFragment {
	/**
	 * Taken from the host activity in onCreate; when it is null, onActivityCreated sets up no
	 * views and no adapter.
	 */
	private AssignmentModel assignment;
	/**
	 * Only looked up for suppliers' and others' views alike when an assignment exists;
	 * GetMessagesTask shows it before a fetch and hides it afterwards, also when the fetch fails.
	 */
	private ProgressBar pgb;
	private MessageListAdapter messageAdapter;
	private MessageListSupplierAdapter supplierAdapter;
	private EditText newMessage;
	/**
	 * Shown by the send button and dismissed in AddMessageTask.onPostExecute whether the send
	 * worked or not.
	 */
	private ProgressDialog standbyAddMessageDialog;
	private TagManagerAnalytics TagManagerAnalytics;

	/**
	 * Each task field holds the most recently started task of its kind, so a new task can cancel
	 * the one it replaces.
	 */
	private GetMessagesTask getMessagesTask;
	private AddMessageTask addMessageTask;
	private GetSuppliersTask getSuppliersTask;

	/**
	 * Read from preferences with "" as default; the code treats "2" as a supplier and every other
	 * value, including "", as a non-supplier.
	 */
	private String userType;
	private String userID;

	private FragmentActivity fa;

	/**
	 * Both casts need the fragment to be attached to an AssignmentActivity; any other host gives a
	 * ClassCastException here.
	 */
	public void onCreate(Bundle savedInstanceState)	{
	     super.onCreate(savedInstanceState);
	     
	     //Get TagManagerAnalytics
	     this.TagManagerAnalytics = ((AssignmentActivity)getActivity()).getTagManagerAnalytics();
	     
	     //Get Assignment
	     this.assignment = ((AssignmentActivity)getActivity()).getAssignment();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		View v = inflater.inflate(R.layout.message_fragment, container, false);
		return v;
	}	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		//Get Fragment Activity
		this.fa = super.getActivity();

		//Get PreferenceManager
		SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(fa);

		//Get pref_userid
		this.userID = prefs.getString("pref_userid","");
		//Get pref_usertype
		this.userType = prefs.getString("pref_usertype","");

		if (this.assignment!=null) {
			//Retrieve View
			View v = getView();
			
			//Retrieve progress bar
			this.pgb = (ProgressBar)v.findViewById(R.id.progressBar_messages);

			// User type 2 is a supplier
			if (this.userType.equals(String.valueOf(2))) {
				//Retrieve edittext
				this.newMessage = (EditText)v.findViewById(R.id.message_new_message);

				Button btnNewMessage = (Button)v.findViewById(R.id.message_btnNewMessage);
				btnNewMessage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The last argument is the user type, which is always "2" inside this
						// branch.
						TagManagerAnalytics.pushToDataLayer("dialog-side", "send besked", "", "2");
						
						//Send message
						new AddMessageTask().execute(assignment.getExternalId());

						// Standby dialog
						standbyAddMessageDialog = ProgressDialog.show(getActivity(),"Besked sendes", "Vent venligst...", true);
					}
				});

				// Starts empty; GetMessagesTask replaces it with a new adapter holding the fetched
				// messages.
				this.messageAdapter = new MessageListAdapter(this.fa, R.layout.message_list_item, new ArrayList<MessageModel>(), this.userType);
	    		setListAdapter(this.messageAdapter);
			} else {
				this.supplierAdapter = new MessageListSupplierAdapter(this.fa, R.layout.message_list_supplier_item, new ArrayList<AssignedSupplierModel>(),this.userType);
				setListAdapter(this.supplierAdapter);
			}
		}
	}

	/**
	 * Reverses the ArrayList of MessageModels
	 */
	private ArrayList<MessageModel> sortedMessages(ArrayList<MessageModel> result) {
		// Returns null for null input; otherwise reverses the given list in place and returns that
		// same list, so [a, b, c] becomes [c, b, a].
		ArrayList<MessageModel> sorted = null;
		if(result != null) {
			sorted = result;
			Collections.reverse(sorted);
		}
		return sorted;
	}
	
	/**
	 * Cancels the running message fetch on pause; onResume starts a new one. A send in progress
	 * goes on, so its standby dialog is dismissed when it ends.
	 */
	@Override
	public void onPause() {
		//Cancel GetMessageTask
		if (this.getMessagesTask!=null)
			this.getMessagesTask.cancel(true);

		//Call super onPause
		super.onPause();
	}

	/**
	 * Cancelling with interrupt means a send still running when the fragment is destroyed never
	 * reaches onPostExecute.
	 */
	@Override
	public void onDestroy() {
		//Cancel AddMessageTask
		if (this.addMessageTask!=null)
			this.addMessageTask.cancel(true);

		//Call super onDestroy
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();

		// On Honeycomb and later the task runs on the shared thread pool instead of the default
		// serial executor, so it does not wait behind other AsyncTasks; on older releases
		// execute() already uses a pool.
		if (userType.equals(String.valueOf(2))) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				new GetMessagesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, assignment.getExternalId());
			else
				new GetMessagesTask().execute(assignment.getExternalId());
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				new GetSuppliersTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, assignment.getExternalId());
			else
				new GetSuppliersTask().execute(assignment.getExternalId());
		}
	}

	/**
	 * AddMessageTask sends a new message for the assignment
	 * @note This method uses the ServiceWrapper to add the message
	 */
	private class AddMessageTask extends AsyncTask<Integer, Void, MessageModel>{
		/**
		 * Read on the main thread in onPreExecute, because the EditText must not be touched from
		 * the worker thread.
		 */
		private String msg;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			//Set Message
			this.msg = (MessageFragment.this.newMessage.getText() != null?MessageFragment.this.newMessage.getText().toString():"");

			//Cancel AddMessageTask
			if (MessageFragment.this.addMessageTask!=null) {
				// A cancelled earlier send skips its onPostExecute, so only this task's result
				// clears the text and dismisses the dialog.
				MessageFragment.this.addMessageTask.cancel(true);
			}
			//Set new Add Message Task
			MessageFragment.this.addMessageTask = this;
		}

		@Override
		protected MessageModel doInBackground(Integer... params) {
			MessageModel model = null;
			try {
				//Add message
				int assignmentId = params[0];
				model = ServiceWrapper.addMessage(MessageFragment.this.userID, assignmentId, this.msg, -1, getView().getContext());

			} catch (Exception e) {
				// Any failure is printed and swallowed; the null model is what tells onPostExecute
				// that sending failed.
				e.printStackTrace();
			}
			return model;
		}

		@Override
		protected void onPostExecute(MessageModel result) {
			super.onPostExecute(result);

			//Add new Message
			if (result != null) {
				MessageFragment.this.newMessage.setText("");
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					new GetMessagesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, MessageFragment.this.assignment.getExternalId());
				else
					new GetMessagesTask().execute(MessageFragment.this.assignment.getExternalId());
				//Hide keyboard
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(MessageFragment.this.newMessage .getWindowToken(), 0);
			}

			// Dismiss standby dialog
			MessageFragment.this.standbyAddMessageDialog.dismiss();
		}
	}

	/**
	 * GetMessagesTask retrieves the messages of the assignment
	 * @note This method uses the ServiceWrapper to retrieve the messages
	 */
	private class GetMessagesTask extends AsyncTask<Integer, Void, ArrayList<MessageModel>>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			//Set ProgressBar
			MessageFragment.this.pgb.setVisibility(View.VISIBLE);

			//Cancel GetMessageTask
			if (MessageFragment.this.getMessagesTask!=null) {
				// A superseded fetch is cancelled, so its older result never replaces the list;
				// onPause cancels the one registered here as well.
				MessageFragment.this.getMessagesTask.cancel(true);
			}
			//Set new Get Message Task
			MessageFragment.this.getMessagesTask = this;
		}

		@Override
		protected ArrayList<MessageModel> doInBackground(Integer... params) {
			ArrayList<MessageModel> messages = null;
			try {
				int assignmentId = params[0];

				//Retrieve Messages
				messages = ServiceWrapper.getMessages(MessageFragment.this.userID,assignmentId, -1, getView().getContext());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return messages;
		}

		@Override
		protected void onPostExecute(ArrayList<MessageModel> result) {
			super.onPostExecute(result);

			// A null result, meaning the fetch failed, keeps the current adapter; on success a new
			// adapter is built rather than the old one updated.
			if (result != null) {
				//Show Messages
				MessageFragment.this.messageAdapter = new MessageListAdapter(MessageFragment.this.fa, R.layout.message_list_item, sortedMessages(result),MessageFragment.this.userType);
				MessageFragment.this.setListAdapter(MessageFragment.this.messageAdapter);
			}

			//Set ProgressBar
			MessageFragment.this.pgb.setVisibility(View.GONE);
		}
	}

	/**
	 * GetSuppliersTask retrieves the Suppliers linked to the assignment
	 * @note This method uses the ServiceWrapper to retrieve the assignment-linked Suppliers
	 */
	private class GetSuppliersTask extends AsyncTask<Integer, Void, ArrayList<AssignedSupplierModel>>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			//Cancel GetSuppliersTask
			if (MessageFragment.this.getSuppliersTask!=null) {
				MessageFragment.this.getSuppliersTask.cancel(true);
			}
			//Set new GetSuppliers Task
			MessageFragment.this.getSuppliersTask = this;
		}

		@Override
		protected ArrayList<AssignedSupplierModel> doInBackground(Integer... params) {
			ArrayList<AssignedSupplierModel> assignedSuppliers = null;
			try {
				int assignmentId = params[0];

				//Retrieve assigned Suppliers
				assignedSuppliers = ServiceWrapper.getAssignedSuppliers(MessageFragment.this.userID,assignmentId);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return assignedSuppliers;
		}

		@Override
		protected void onPostExecute(ArrayList<AssignedSupplierModel> result) {
			super.onPostExecute(result);

			// Null or empty results keep the current adapter, which is the empty one from
			// onActivityCreated or an earlier supplier list.
			if ((result != null) && (result.size()>0)) {
				//Show Suppliers
				MessageFragment.this.supplierAdapter = new MessageListSupplierAdapter(MessageFragment.this.fa, R.layout.message_list_supplier_item,result,MessageFragment.this.userType);
				MessageFragment.this.setListAdapter(MessageFragment.this.supplierAdapter);
			}
		}
	}
}
