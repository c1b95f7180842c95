/*
 * Shows the message thread for one assignment and supplier, and lets the user post a new message
 * to it. onCreate reads the user id and type from the default shared preferences and the supplier
 * id, assignment and name from the intent extras, then wires the send button and an empty list.
 * Each onResume starts a GetMessagesTask, which fetches messages through ServiceWrapper off the UI
 * thread and installs a new adapter over the reversed list. A send runs an AddMessageTask; when it
 * succeeds it clears the input, hides the keyboard and starts another fetch. Each task stores
 * itself in its field in onPreExecute and cancels the earlier task of its kind, so each field
 * holds at most one running task.
 */
package dk.solrato.nm.commoncode.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.MenuItem;
import com.obvimex.VesselSDK;

import dk.solrato.nm.commoncode.R;
import dk.solrato.nm.commoncode.adapter.MessageListAdapter;
import dk.solrato.nm.commoncode.model.AssignmentModel;
import dk.solrato.nm.commoncode.model.MessageModel;
import dk.solrato.nm.commoncode.util.ServiceWrapper;
import dk.solrato.nm.commoncode.util.TagManagerAnalytics;

import java.util.ArrayList;
import java.util.Collections;

public class MessageActivity extends SherlockListActivity {

	private ActionBar bar;

	private EditText newMessage;

	private int supplierId;
	private AssignmentModel assignment;
	private MessageListAdapter messageAdapter;
	private ProgressBar pgb;

	private GetMessagesTask getMessagesTask;
	private AddMessageTask addMessageTask;

	private String userID;
	private String userType;

	private String supplierName;

	private ProgressDialog standbyAddMessageDialog;
	private TagManagerAnalytics TagManagerAnalytics;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Vessel
		VesselSDK.initialize(getApplicationContext(), "YOUR_VESSEL_APP_KEY");

		// Google Tag Manager
		TagManagerAnalytics  = new TagManagerAnalytics (this);
		TagManagerAnalytics.googleTagManagerContainer();

		bar = getSupportActionBar();
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		bar.setIcon(android.R.color.transparent); 
		bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME, ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_HOME);
		bar.setDisplayHomeAsUpEnabled(true);

		this.setContentView(R.layout.message_fragment);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		userID = prefs.getString("pref_userid", "");
		userType = prefs.getString("pref_usertype", "");

		// All view wiring depends on the extras; without them the input, progress bar, button and
		// adapter are never set up.
		Bundle extras = getIntent().getExtras(); 
		if (extras != null) {
			supplierId = extras.getInt("SupplierId");
			assignment = extras.getParcelable("Assignment");
			supplierName = extras.getString("Name");

			TextView header = (TextView) findViewById(R.id.separator);
			if (header !=null) {
				header.setText("Dialog: " + supplierName);
			}

			newMessage = (EditText) findViewById(R.id.message_new_message);

			pgb = (ProgressBar) findViewById(R.id.progressBar_messages);

			Button btnNewMessage = (Button) findViewById(R.id.message_btnNewMessage);
			btnNewMessage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TagManagerAnalytics.pushToDataLayer("dialog-side", "send besked", "", "1");
					// execute runs the task's onPreExecute synchronously on this thread, so the
					// input text is captured before the progress dialog appears.
					new AddMessageTask().execute(assignment.getExternalId());
					standbyAddMessageDialog = ProgressDialog.show(MessageActivity.this, "Besked sendes", "Vent venligst...", true);
				}

			});

			// An empty adapter gives the list something to show before the first fetch returns; it
			// passes the string "1" where fetched lists pass userType.
			messageAdapter = new MessageListAdapter(MessageActivity.this, R.layout.message_list_item, new ArrayList<MessageModel>(), String.valueOf(1));
			setListAdapter(messageAdapter);

		}

		bar.setDisplayShowTitleEnabled(true);
		bar.setDisplayUseLogoEnabled(false);
		bar.setDisplayShowHomeEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		// Only the fetch is cancelled here, and onResume starts a fresh one, so the list reloads
		// each time the screen comes back.
		if (getMessagesTask != null) {
			getMessagesTask.cancel(true);
		}

		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// A send runs on through a pause, so its onPostExecute dismisses the progress dialog. Only
		// when the screen goes is it cancelled, and the dialog dismissed here.
		if (addMessageTask != null) {
			addMessageTask.cancel(true);
		}
		if (standbyAddMessageDialog != null) {
			standbyAddMessageDialog.dismiss();
		}

		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// From Honeycomb on, plain execute queues tasks on one serial thread; the thread pool lets
		// this fetch run even while a send is still in progress.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new GetMessagesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, assignment.getExternalId());
		} else {
			new GetMessagesTask().execute(assignment.getExternalId());
		}
	}

	/**
	 * Reverses in place and returns the same list; for example, service order [c, b, a] becomes
	 * [a, b, c]. A null list is returned unchanged.
	 */
	private ArrayList<MessageModel>  sortedMessages(ArrayList<MessageModel> result) {
		if (result != null) {
			Collections.reverse(result);
		}

		return result;
	}


	private class AddMessageTask extends AsyncTask<Integer, Void, MessageModel> {

		private String msg;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The view is read here on the UI thread, because doInBackground must not touch views.
			msg = String.valueOf(newMessage.getText());

			if (addMessageTask != null) {
				addMessageTask.cancel(true);
			}
			addMessageTask = this;
		}

		@Override
		protected MessageModel doInBackground(Integer... params) {
			MessageModel result = null;
			// Any exception leaves result null, which onPostExecute treats as failure: the typed
			// text and the keyboard stay as they are.
			try {
				int assignmentId = params[0];
				result = ServiceWrapper.addMessage(userID, assignmentId, msg, supplierId, getBaseContext());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(MessageModel result) {
			super.onPostExecute(result);
			if (result != null) {
				newMessage.setText("");

				new GetMessagesTask().execute(assignment.getExternalId());

				InputMethodManager imm = (InputMethodManager)getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(newMessage.getWindowToken(), 0);
			}
			// Runs on both success and failure, so the dialog never outlives a completed send.
			standbyAddMessageDialog.dismiss();
		}        
	}


	private class GetMessagesTask extends AsyncTask<Integer, Void, ArrayList<MessageModel>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pgb.setVisibility(View.VISIBLE);

			// A cancelled task gets onCancelled instead of onPostExecute, so an older, slower
			// fetch cannot overwrite the newer list.
			if (getMessagesTask != null) {
				getMessagesTask.cancel(true);
			}
			getMessagesTask = this;
		}

		@Override
		protected ArrayList<MessageModel> doInBackground(Integer... params) {
			ArrayList<MessageModel> result = null;
			try {
				int assignmentId = params[0];
				result = ServiceWrapper.getMessages(userID, assignmentId, supplierId, getBaseContext());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(ArrayList<MessageModel> result) {
			super.onPostExecute(result);

			// An empty or failed fetch keeps the current adapter, leaving the previous messages on
			// screen; only the progress bar is hidden.
			if (result != null &&  result.size() > 0) {
				messageAdapter = new MessageListAdapter(MessageActivity.this, R.layout.message_list_item, sortedMessages(result), userType);
				setListAdapter(messageAdapter);
			}

			pgb.setVisibility(View.GONE);
		}
	}


}
