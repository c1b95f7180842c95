/*
 * Shows one assignment taken from the hosting AssignmentActivity and lets the user save a personal
 * note and, for user type "2", change the assignment's status. onActivityCreated, running after
 * BaseFragment has loaded the user id and type, fills the views once; onResume reads the
 * assignment again and refreshes headline, description and note. A status change starts at the
 * change-status button's context menu, built in onCreateContextMenu; onContextItemSelected maps
 * the chosen item id to an AssignmentStatus and runs ChangeOpgaveStatusTask. Saving the note runs
 * UpdateNoteTask. In onPreExecute each task stores itself in a field after cancelling the task
 * already held there, so only the latest request of each kind is tracked.
 */
package dk.solrato.nm.commoncode.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import dk.solrato.nm.commoncode.R;
import dk.solrato.nm.commoncode.model.AssignmentModel;
import dk.solrato.nm.commoncode.model.AssignmentStatus;
import dk.solrato.nm.commoncode.model.UpdateAssignmentModel;
import dk.solrato.nm.commoncode.util.ServiceWrapper;
import dk.solrato.nm.commoncode.util.Strings;
import dk.solrato.nm.commoncode.view.AssignmentActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AssignmentFragment extends BaseFragment {
	private AssignmentModel assignment;
	/**
	 * Package-private and set only for user type "2"; ChangeOpgaveStatusTask.onPostExecute writes
	 * the new status label into it.
	 */
	TextView txtStatus;

	/**
	 * Hold the most recent task of each kind so a newer one, or onPause, can cancel it.
	 */
	private ChangeOpgaveStatusTask changeStatusTask;
	private UpdateNoteTask updateNoteTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host must be an AssignmentActivity, otherwise this cast throws ClassCastException.
		assignment = ((AssignmentActivity) getActivity()).getAssignment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.assignment_fragment, container, false);
	}

	/**
	 * Kept as fields so onResume can refresh them; they stay null until onActivityCreated has run.
	 */
	private EditText noteTxt;
	private TextView txtHeadline;
	private TextView txtDescription;
	private TextView txtReminder;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// super must run first, because BaseFragment reads the user id and type there and
		// getUserType is used below.
		super.onActivityCreated(savedInstanceState);

		Locale l = new Locale("da_DK");

		// Day with two digits, month without a leading zero, four-digit year; used only for the
		// header line.
		SimpleDateFormat dateFormatted = new SimpleDateFormat("dd-M-yyyy", l);
		// Pattern expected for the stored create date: day-month-year followed by
		// hours:minutes:seconds.
		SimpleDateFormat curFormater = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", l);
		
		// Fonts used
		Typeface tfCorbel = Typeface.createFromAsset(super.getActivity().getAssets(),
				"fonts/corbel.ttf");
		Typeface tfCorbelBold = Typeface.createFromAsset(super.getActivity().getAssets(),
				"fonts/corbelb.ttf");
		Typeface tfHelvetica = Typeface.createFromAsset(super.getActivity().getAssets(),
				"fonts/HelveticaNeue-LightCond.otf");

		Date currentDate = null;
		// A null or unparseable create date falls back to the current time, so currentDate is
		// never null after this block.
		try {
			currentDate = curFormater.parse(assignment.getCreateDate());
		} catch (Exception e) {
			currentDate = new Date();
		}

		View v = this.getView();

		// The user type is stored as a preference string, so it is compared with the text "2".
		if (getUserType().equals(String.valueOf(2))) {
			LinearLayout assignmentStatus = ((LinearLayout) v.findViewById(R.id.opgave_layoutstatus));
			if (assignmentStatus != null) {
				assignmentStatus.setVisibility(View.VISIBLE);
			}

			txtStatus = ((TextView) v.findViewById(R.id.opgave_status));
			if (txtStatus != null) {
				txtStatus.setText(Strings.assignmentStatusToString(assignment.getStatus(),
						getUserType()));
			}
			
			Button changeStatusBtn = (Button) v.findViewById(R.id.opgave_change_status_btn);
			if (changeStatusBtn != null) {
				changeStatusBtn.setVisibility(View.VISIBLE);
				// A click opens the context menu registered for this button, whose items
				// onCreateContextMenu supplies.
				changeStatusBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						getActivity().openContextMenu(v);
					}
				});
				
				// Without this registration openContextMenu would have no menu to build for the
				// button.
				registerForContextMenu(changeStatusBtn);
			}
		}

		TextView txtAddress = (TextView) v.findViewById(R.id.opgave_address);
		if (txtAddress != null && currentDate != null) {
			// Produces a header such as "<date> | Job-ID 123", or "Job-ID Ikke synkroniseret" when
			// the display id is null or empty.
			txtAddress.setText(dateFormatted.format(currentDate)
					+ " | "
					+ "Job-ID "
					+ (!Strings.isNullOrEmpty(assignment.getDisplayId()) ? assignment.getDisplayId()
							: "Ikke synkroniseret"));

			txtAddress.setTypeface(tfHelvetica);
		}
		
		txtHeadline = ((TextView) v.findViewById(R.id.opgave_headline));
		if (txtHeadline != null) {
			// " - " stands in when the name is null or empty.
			txtHeadline.setText(!Strings.isNullOrEmpty(assignment.getName()) ? assignment.getName() : " - ");
			txtHeadline.setTypeface(tfCorbelBold);
			txtHeadline.setTypeface(tfCorbelBold);
		}
				
		txtDescription = ((TextView) v.findViewById(R.id.opgave_description));
		if (txtDescription != null) {
			txtDescription.setText(assignment.getDescription());
			txtDescription.setTypeface(tfCorbel);
		}

		noteTxt = ((EditText) v.findViewById(R.id.opgave_note_txtfield));
		if (noteTxt != null) {
			noteTxt.setText(assignment.getUserNote());
		}

		// The internal description is shown only to user type "2" and only for assignments that
		// are not external; "Ingen Note" replaces an empty one.
		if (getUserType().equals(String.valueOf(2))) {
			if (!assignment.getIsExternal()) {
				LinearLayout adminNoteLayout = (LinearLayout) v.findViewById(R.id.opgave_layout_admin_note);
				if (adminNoteLayout != null) {
					adminNoteLayout.setVisibility(View.VISIBLE);

					TextView txtAdminNote = ((TextView) v.findViewById(R.id.opgave_descriptionadmin));
					if (txtAdminNote != null) {
						txtAdminNote.setText(!Strings.isNullOrEmpty(assignment.getInternalDescription()) ? assignment.getInternalDescription() : "Ingen Note");
						txtAdminNote.setTypeface(tfCorbel);
					}
				}
			}
		}

		Button addNote = (Button) v.findViewById(R.id.opgave_update_note_btn);
		if (addNote != null) {
			addNote.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					// The note goes into the model before the task starts, because
					// UpdateNoteTask.onPreExecute reads it from the model.
					assignment.setUserNote(noteTxt.getText() != null ? noteTxt.getText().toString()
							: "");

					new UpdateNoteTask().execute();
				}
			});
		}
		
	}

	@Override
	public void onPause() {
		// A cancelled AsyncTask skips onPostExecute, so no status label is written after the
		// screen is paused.
		if (changeStatusTask != null) {
			changeStatusTask.cancel(true);
		}

		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Read again so the views show the activity's current assignment after returning to this
		// screen.
		assignment = ((AssignmentActivity) getActivity()).getAssignment();

		if (txtHeadline != null) {
			txtHeadline.setText(!Strings.isNullOrEmpty(assignment.getName()) ? assignment.getName() : " - ");
		}
		
		if (txtDescription != null) {
			txtDescription.setText(assignment.getDescription());
		}

		if (noteTxt != null) {
			noteTxt.setText(assignment.getUserNote());
		}		
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Ids match those added in onCreateContextMenu: external assignments offer only 3
		// (Processing) and 5 (Closed), others 1 to 6, for example id 4 becomes Rejected.
		AssignmentStatus newStatus = null;
		int selectedId = item.getItemId();

		if (assignment.getIsExternal()) {
			if (selectedId == 3) {
				newStatus = AssignmentStatus.Processing;
			} else if (selectedId == 5) {
				newStatus = AssignmentStatus.Closed;
			}
		} else {
			if (selectedId == 1) {
				newStatus = AssignmentStatus.New;
			} else if (selectedId == 2) {
				newStatus = AssignmentStatus.MadeOffer;
			} else if (selectedId == 3) {
				newStatus = AssignmentStatus.Processing;
			} else if (selectedId == 4) {
				newStatus = AssignmentStatus.Rejected;
			} else if (selectedId == 5) {
				newStatus = AssignmentStatus.Closed;
			} else if (selectedId == 6) {
				newStatus = AssignmentStatus.WonAssignment;
			}
		}

		new ChangeOpgaveStatusTask(newStatus).execute();

		// Returning true marks the menu event as handled.
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		// The item ids here must stay in step with onContextItemSelected. For external assignments
		// the label of id 3 depends on the user type, but it maps to Processing either way.
		menu.setHeaderTitle("Skift status");

		if (assignment.getIsExternal()) {
			if (getUserType().equals(String.valueOf(2))) {
				menu.add(Menu.NONE, 3, Menu.NONE, "I dialog");
			} else {
				menu.add(Menu.NONE, 3, Menu.NONE, "Kommende");
			}

			menu.add(Menu.NONE, 5, 1, "Opgaven er udført");
		} else {
			menu.add(Menu.NONE, 1, Menu.NONE, "Ny opgave");
			menu.add(Menu.NONE, 2, 1, "Tilbud er sendt");
			menu.add(Menu.NONE, 3, 2, "I dialog");
			menu.add(Menu.NONE, 4, 3, "Vandt ikke opgaven");
			menu.add(Menu.NONE, 5, 4, "Opgaven er udført");
			menu.add(Menu.NONE, 6, 5, "Vandt Opgaven");
		}
	}

	/**
	 * Sets the new status on the assignment and stores it through ServiceWrapper off the UI
	 * thread, then shows the resulting status.
	 */
	private class ChangeOpgaveStatusTask extends AsyncTask<Void, Void, Void> {

		/**
		 * The New default is always replaced by the constructor argument.
		 */
		private AssignmentStatus status = AssignmentStatus.New;

		public ChangeOpgaveStatusTask(AssignmentStatus status) {
			this.status = status;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Saved so that a failed service call can put the model back as it was.
			AssignmentStatus oldStatus = assignment.getStatus();
			try {

				// The model takes the new status before the service call, which stores the model. If
				// the call throws, the model gets its old status back, and onPostExecute shows that.
				assignment.setStatus(status);

				ServiceWrapper.changeAssignmentStatus(getActivity(),
						assignment.getInternalId(),
						status,
						assignment);

			} catch (Exception e) {
				assignment.setStatus(oldStatus);
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// The label text depends on both the resulting status and the user type.
			txtStatus.setText(Strings.assignmentStatusToString(assignment.getStatus(), getUserType()));
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Cancels a still-running earlier status task so its onPostExecute does not overwrite
			// this one's label.
			if (changeStatusTask != null) {
				changeStatusTask.cancel(true);
			}

			changeStatusTask = this;
		}
	}
	
	/**
	 * Sends the assignment's title, description, reminder and note to
	 * ServiceWrapper.updateAssignment; a null result means the save failed.
	 */
	private class UpdateNoteTask extends AsyncTask<Void, Void, UpdateAssignmentModel> {

		private String title;
		private String description;
		private String reminder;
		private String note;
		private Context context;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (updateNoteTask != null) {
				updateNoteTask.cancel(true);
			}

			updateNoteTask = this;

			// Copied on the UI thread so the background call sends the values as they were when
			// the save button was pressed.
			title = assignment.getName();
			description = assignment.getDescription();
			reminder = assignment.getReminder();
			note = assignment.getUserNote();
			// The context too, as the screen may be left before doInBackground runs.
			context = getView().getContext();
		}

		@Override
		protected UpdateAssignmentModel doInBackground(Void... params) {
			UpdateAssignmentModel updatedAssignment;
			try {
				// Any exception is caught and turned into a null result, which onPostExecute
				// reports as failure.
				updatedAssignment = ServiceWrapper.updateAssignment(context,
						getUserId(),
						assignment.getInternalId(),
						title,
						description,
						reminder,
						note);

			} catch (Exception e) {
				updatedAssignment = null;
				e.printStackTrace();
			}

			return updatedAssignment;
		}

		@Override
		protected void onPostExecute(UpdateAssignmentModel result) {
			super.onPostExecute(result);

			// A screen left meanwhile has no view to show the outcome on.
			if (getView() == null) {
				return;
			}

			// Null shows an error toast; any other result shows a confirmation dialog whose single
			// OK button dismisses it.
			if (result == null) {
				Toast.makeText(getView().getContext(), "Rettelserne kunne ikke gemmes. Prøv igen.", Toast.LENGTH_LONG)
						.show();
			} else {
				final AlertDialog alertDialog = new AlertDialog.Builder(getView().getContext()).create();
				alertDialog.setMessage("Din note er gemt");
				alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
			      public void onClick(DialogInterface dialog, int which) {
						alertDialog.dismiss();      
			      }
				});
				alertDialog.show();
			}
		}

	}
}
