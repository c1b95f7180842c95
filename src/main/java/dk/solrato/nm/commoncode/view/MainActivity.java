/*
 * Shows the user's assignments in a paged list after a splash screen. GetUserAssignmentsTask loads
 * them, and updateMainAssignmentList switches to the main layout and sorts them by status into
 * in-progress and recently-closed adapters. While the activity is resumed, a Timer fires Sync
 * every 10 s. Each tick starts a SyncLocalTask, then a SyncExternTask, then a reload chain, and
 * also polls push updates, which redraw the lists when the change total moves. The syncIsBusy flag
 * is shared by all tasks to keep chains from overlapping. Each task stores itself in a field in
 * onPreExecute, cancelling the previous instance, and onPause cancels them all.
 */
package dk.solrato.nm.commoncode.view;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.obvimex.VesselSDK;

import dk.solrato.nm.commoncode.R;
import dk.solrato.nm.commoncode.adapter.AssignmentListAdapter;
import dk.solrato.nm.commoncode.adapter.PagedViewAdapter;
import dk.solrato.nm.commoncode.model.AssignmentListType;
import dk.solrato.nm.commoncode.model.AssignmentModel;
import dk.solrato.nm.commoncode.model.AssignmentStatus;
import dk.solrato.nm.commoncode.model.PushModel;
import dk.solrato.nm.commoncode.model.TypedListView;
import dk.solrato.nm.commoncode.util.AsyncServiceTask;
import dk.solrato.nm.commoncode.util.ConnectivityHelper;
import dk.solrato.nm.commoncode.util.ServiceWrapper;
import dk.solrato.nm.commoncode.util.Strings;
import dk.solrato.nm.commoncode.util.TagManagerAnalytics;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class MainActivity extends BaseActivity {

	/**
	 * Latest started push poll; each new getPushUpdatesTask cancels the one stored here before
	 * replacing it.
	 */
	private getPushUpdatesTask pushUpdatesTask;
	/**
	 * Both adapters stay null until a load returns a non-empty list, which is why the search
	 * listener and onResume check them for null.
	 */
	private AssignmentListAdapter m_adapterInProgress;
	private AssignmentListAdapter m_adapterRecentlyClosed;	
	/**
	 * These task fields share their class names and each holds the most recently started instance,
	 * so onPause and the next instance can cancel it.
	 */
	private SyncLocalTask SyncLocalTask;
	private SyncExternTask SyncExternTask;
	private RefreshAssignmentsTask RefreshAssignmentsTask;
	/**
	 * Written from the load task's background thread and by RefreshAssignmentsTask; push polling
	 * redraws from this list.
	 */
	private ArrayList<AssignmentModel> assignments;
	/**
	 * Set in onPreExecute and cleared at the end of onPostExecute, so non-null means a load was
	 * cut off before finishing.
	 */
	private GetUserAssignmentsTask getUserTask;
	/**
	 * Change total seen by the last push poll; starting at 0 means any first poll with a non-zero
	 * total forces a redraw.
	 */
	private int lastCheck;
	private ActionBar bar;
	private Timer syncTimer;
	private SharedPreferences prefs;
	/**
	 * Milliseconds: the first Sync tick comes SYNC_DELAY (5 s) after onResume, then one every
	 * SYNC_TIMER (10 s).
	 */
	private final long SYNC_TIMER = 10000;
	private final long SYNC_DELAY = 5000;
	/**
	 * Built once in onCreate and reused on every redraw: each call of updateMainAssignmentList
	 * wraps these same views in a new PagedViewAdapter.
	 */
	private Vector<TypedListView> pages = new Vector<TypedListView>();
    private ViewPager viewPager;
    private ArrayList<PushModel> pushUpdates;
    protected boolean syncIsBusy = false;
    /**
     * True only between onCreate and the first onResume, so that first resume does not start a
     * second load.
     */
    private boolean justCreated = false;
    private TagManagerAnalytics TagManagerAnalytics;
	/**
	 * These three come from the intent extras and decide whether and how the created-assignment
	 * banner is shown.
	 */
	private boolean displayThankyouMessage = false;
	private String createdAssignmentType = "";
	private boolean isExternal = false;

	public MainActivity() {
	}

	public ArrayList<AssignmentModel> getAssignments() {
		return assignments;
	}

	public ArrayList<PushModel> getPushUpdates() {
		return pushUpdates;
	}

	public void setPushUpdates(ArrayList<PushModel> pushUpdates) {
		this.pushUpdates = pushUpdates;
	}	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content view is set, so this comes first.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The splash layout stays up until the first load finishes; the load task reads its status
		// text view.
		setContentView(R.layout.splahscreen);
		VesselSDK.initialize(this.getApplicationContext(), "YOUR_VESSEL_API_KEY");
		ensureAuthentication();
		TagManagerAnalytics = getTagManagerAnalytics();
		justCreated = true;

		setSupportProgressBarIndeterminateVisibility(false);

		Bundle extras = getIntent().getExtras(); 
		if(extras != null)
		{
			createdAssignmentType = extras.getString("CreatedAssignmentType");
			isExternal = extras.getBoolean("isExternal");
			displayThankyouMessage = extras.getBoolean("DisplayThankyouMessage");
		}
 
		// The action bar is hidden during the splash and shown again when the main layout replaces
		// it.
		bar = getSupportActionBar();
		bar.setDisplayShowTitleEnabled(true);
		bar.setTitle("Forside");
		bar.setDisplayUseLogoEnabled(false);
		bar.setDisplayShowHomeEnabled(true);
		bar.setIcon(android.R.color.transparent);
		bar.hide();

		// User type "2" gets both an in-progress and a recently-closed page; any other value gets
		// only the in-progress page.
		String userType = getUserType();
		if(userType.equals(String.valueOf(2))) {
			TypedListView mlv1 = new TypedListView(this, AssignmentListType.InProgress); 
			mlv1.setTag(AssignmentListType.InProgress);
			pages.add(mlv1);
			TypedListView mlv2 = new TypedListView(this, AssignmentListType.RecentlyClosed);
			mlv2.setTag(AssignmentListType.RecentlyClosed);
			pages.add(mlv2);
		}
		else {
			TypedListView mlv1 = new TypedListView(this,  AssignmentListType.InProgress); 
			mlv1.setTag(AssignmentListType.InProgress);
			pages.add(mlv1);
		}

		// This catch covers errors in reading the user id or starting the task; failures inside
		// the load are reported through the task's own status handling.
		try {
			String userId = getCurrentUserId();
			new GetUserAssignmentsTask().execute(userId);
		} catch (Exception e) {
			Toast.makeText(this, "Opgaver kunne ikke hentes. Prøv venligst igen.", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Only type "2" gets the search field, and each query filters both adapters at once.
		if(getUserType().equals(String.valueOf(2))) {
			getSupportMenuInflater().inflate(R.menu.main_menu_supplier, menu);
			SearchManager searchManager = (SearchManager)getSystemService(Context.SEARCH_SERVICE);
			SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();

			if (searchView != null) {
				searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
				searchView.setIconifiedByDefault(false);
			}

			SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
				public boolean onQueryTextChange(String newText) {

					// adapters only exist once assignments have been loaded
					if (newText != null && m_adapterInProgress != null && m_adapterRecentlyClosed != null) {
						m_adapterInProgress.getFilter().filter(newText);
						m_adapterRecentlyClosed.getFilter().filter(newText);
					}
					return true;
				}

				public boolean onQueryTextSubmit(String query) {
					if (query != null && m_adapterInProgress != null && m_adapterRecentlyClosed != null) {
						m_adapterInProgress.getFilter().filter(query);
						m_adapterRecentlyClosed.getFilter().filter(query);
					}
					return true;
				}
			};
			if (searchView != null) {
				searchView.setOnQueryTextListener(queryTextListener);
			}
		}
		else { // requester
			getSupportMenuInflater().inflate(R.menu.main_menu_requester, menu);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onBackPressed() {
		// "Nej" has no listener, so it only dismisses the dialog; "Ja" finishes the activity.
		new AlertDialog.Builder(this)
		.setTitle("Afslut?")
		.setMessage("Er du sikker på at du vil afslutte?")
		.setNegativeButton("Nej", null)
		.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		}).create().show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case R.id.menu_refresh:
			try {
				// A refresh is skipped while a load or sync chain has syncIsBusy set.
				if (!syncIsBusy) {
					// From Honeycomb on, plain execute() runs AsyncTasks one at a time, so the
					// thread pool lets the refresh run beside other tasks.
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
						new RefreshAssignmentsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					else
						new RefreshAssignmentsTask().execute();
				}
				// Other item ids fall through to the superclass handler.
				break;
			} catch (Exception e) {
				Toast.makeText(this, "Opgaver kunne ikke hentes. Prøv venligst igen.", Toast.LENGTH_LONG).show();
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		// Cancelled tasks do not get onPostExecute, so the sync chain stops here, and the busy
		// flag is reset so the next resume's ticks can run.
		if (getUserTask != null) {
			getUserTask.cancel(true);
		}
		if (SyncExternTask != null) {
			SyncExternTask.cancel(true);
		}
		if (SyncLocalTask != null) {
			SyncLocalTask.cancel(true);
		}
		if (syncTimer != null) {
			// A cancelled Timer cannot be reused, so onResume always builds a fresh one.
			syncTimer.cancel();
			syncTimer = null;
		}
		if (RefreshAssignmentsTask != null) {
			RefreshAssignmentsTask.cancel(true);
		}

		syncIsBusy = false;
		
		super.onPause();
	}

	private void showMessageHeader() {
		// The banner views exist only in the main layout, so each lookup may return null on the
		// splash.
		final LinearLayout messageLayout = (LinearLayout)findViewById(R.id.assignment_created_layout);

		if(messageLayout != null)
		{
			// Tapping clears displayThankyouMessage as well as hiding the banner, so later redraws
			// do not show it again.
			messageLayout.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {					
					displayThankyouMessage = false;
					messageLayout.setVisibility(View.GONE);
				}
			});

			TextView thankyouHeader = (TextView) findViewById(R.id.assignment_created_message_header);
			if(thankyouHeader != null)
			{
				// Only "New" gets the thank-you text; any other type gets the saved text.
				if(createdAssignmentType.equals("New"))
					thankyouHeader.setText("Tak for opgaven");
				else
					thankyouHeader.setText("Opgaven er gemt");
			}

			TextView thankyouMessage = (TextView) findViewById(R.id.assignment_created_message);
			if(thankyouMessage != null)
			{
				if(createdAssignmentType.equals("New"))
					thankyouMessage.setText("Den behandles med det samme, og du vil snart blive kontaktet.");
				else
					thankyouMessage.setText("Og du vil blive mindet om udførelsen, når opgaven skal udføres.");
			}
			messageLayout.setVisibility(View.VISIBLE);
		}
	}


	@Override
	protected void onResume() {
		super.onResume();

		// The offline dialog only informs; loading and syncing still start below.
		if (!ConnectivityHelper.hasNetworkConnection(this)) {
			final AlertDialog alertDialog  = new AlertDialog.Builder(this).create();
			alertDialog.setTitle("Offline");
			alertDialog.setMessage("Der kan ikke: " + "\n"
					+ "\t- hentes billeder" + "\n"
					+ "\t- sendes Beskeder" + "\n"
					+ "\t- oprettes tilbud" + "\n"
					+ "Da der ikke er forbindelse til internettet");
			alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					alertDialog.dismiss();
				}
			});
			alertDialog.show();
		}

		// Each resume polls push changes once right away, without waiting for the first timer
		// tick.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
			new getPushUpdatesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			new getPushUpdatesTask().execute();

		// On the first resume the assignments are still loading and the adapters do not exist yet.
		// Later resumes start again a load that onPause cancelled before it finished, and redraw
		// the lists.
		if(justCreated)
		{
			justCreated = false;
		}
		else
		{
			if(getUserTask != null)
				new GetUserAssignmentsTask().execute(getCurrentUserId());
			if(m_adapterInProgress != null)
				m_adapterInProgress.notifyDataSetChanged();
			if(m_adapterRecentlyClosed != null)
				m_adapterRecentlyClosed.notifyDataSetChanged();
		}

		// Fixed-rate scheduling keeps ticks 10 s apart, measured from the first tick 5 s after
		// resume.
		syncTimer = new Timer();
		syncTimer.scheduleAtFixedRate(new Sync(), SYNC_DELAY, SYNC_TIMER);
	}

	@Override
	protected void performFiltering(AssignmentStatus filter) {
		// The pages are tagged with their list type: Processing assignments are on the in-progress page.
		TypedListView l = (TypedListView) viewPager.findViewWithTag(filter == AssignmentStatus.Processing ? AssignmentListType.InProgress : filter);
		if (l != null) {
			for (int i = 0; i < viewPager.getChildCount(); i++) {
				View v = viewPager.getChildAt(i);
				if (v == l) {
					viewPager.setCurrentItem(i);
					return;
				}
			}
		}
	}

	/**
	 * Sorts the list in place by "status", "date" or "name", then gives it to the adapter and
	 * redraws.
	 */
	private void sortList(final AssignmentListAdapter adapter, final ArrayList<AssignmentModel> assignmentList, final String fieldName, final boolean ascending) {

		Collections.sort(assignmentList, new Comparator<AssignmentModel>() {             
			public int compare(AssignmentModel a1, AssignmentModel a2) {
				int i = -100;
				if (fieldName.equals("status")) {
					AssignmentStatus s1 = a1.getStatus();
					AssignmentStatus s2 = a2.getStatus();
					// A null status on either side makes the two compare equal.
					if (s1 == null || s2 == null)
						return 0;
					// Ascending status order breaks ties by create date, newest first; descending
					// order has no tie-break.
					if (ascending) {
						i = s1.compareTo(s2);
						return sortDateForStatus(i, a1, a2);
					}
					else {
						i = s2.compareTo(s1);
						return i;
					}
				} else if (fieldName.equals("date")) {
					String d1 = a1.getCreateDate();
					String d2 = a2.getCreateDate();
					if (Strings.isNullOrEmpty(d1) || Strings.isNullOrEmpty(d2))
						return 0;

					Date date1 = null;
					Date date2 = null;
					try {					
						Locale l = new Locale("da_DK");
						// Dates are read in the "dd-MM-yyyy HH:mm:ss" form; a parse failure leaves
						// the date null.
						date1 = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", l).parse(d1);
						date2 = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss",l).parse(d2);
					} catch (ParseException e) {
						e.printStackTrace();
					}

					// A null date makes the pair compare equal instead of failing.
					if (ascending) {
						if (date1 != null)
							return date1.compareTo(date2);
						else
							return 0;
					} else if (date2 != null)
						return date2.compareTo(date1);
					else
						return  0;
				} else if (fieldName.equals("name")) {
					String n1 = a1.getName();
					String n2 = a2.getName();

					// A missing or empty name on either side makes the pair compare equal.
					if (Strings.isNullOrEmpty(n1) || Strings.isNullOrEmpty(n2))
						return 0;

					if (ascending)
						i = n1.compareTo(n2);
					else 
						i = n2.compareTo(n1);
				}
				if (i != 0)
					return i;
				else
					return 0;
			}

			// Only when the statuses tie (i == 0) is the order flipped by date. For example, two
			// Pending items where a2 is newer give a positive result, so a2 sorts first.
			private int sortDateForStatus(int i, AssignmentModel a1, AssignmentModel a2) {
				String d1 = a1.getCreateDate();
				String d2 = a2.getCreateDate();
				if (Strings.isNullOrEmpty(d1) || Strings.isNullOrEmpty(d2))
					return 0;

				Date date1 = null;
				Date date2 = null;
				try {					
					Locale l = new Locale("da_DK");
					date1 = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", l).parse(d1);
					date2 = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", l).parse(d2);
				} catch (ParseException e) {
					e.printStackTrace();
				}

				if (date1 != null && i == 0)
					return date2.compareTo(date1);
				return i;
			}
		});
		adapter.setItems(assignmentList);
		adapter.notifyDataSetChanged();
	}

	protected void updateMainAssignmentList(ArrayList<AssignmentModel> result) {
		// Every call rebuilds the main layout and pager around the existing page views, so
		// refreshes and push redraws go through here too.
		setContentView(R.layout.main);
		bar.show();
		PagedViewAdapter viewAdapter = new PagedViewAdapter(getBaseContext(), pages, getUserType());
		viewPager = (ViewPager) findViewById(R.id.main_viewpager);
		viewPager.setAdapter(viewAdapter);

		// Opens the pager on the in-progress page.
		performFiltering(AssignmentStatus.Processing);

		if(displayThankyouMessage)
		{
			// Shown again on later redraws until the banner is tapped.
			if(!isExternal) // no created message for external assignments
				showMessageHeader();
		}

		// A null or empty result keeps the adapter fields as they were, and the loop below
		// reattaches those old adapters or null.
		if (result != null && result.size() > 0) {
			final ArrayList<AssignmentModel> assignmentsInProgress = new ArrayList<AssignmentModel>();
			final ArrayList<AssignmentModel> assignmentsRecentlyClosed = new ArrayList<AssignmentModel>();
			
			// New, Processing, Pending, MadeOffer and WonAssignment go to the in-progress list.
			// Closed and Rejected go to the recently-closed list. Any other status, or none, is left out.
			for (AssignmentModel tempAssignmentModel : result) {
				if(tempAssignmentModel != null && tempAssignmentModel.getStatus() != null) {
					switch (tempAssignmentModel.getStatus()) {
					case New:
						assignmentsInProgress.add(tempAssignmentModel);
						break;
					case Processing:
						assignmentsInProgress.add(tempAssignmentModel);
						break;
					case Closed:
						assignmentsRecentlyClosed.add(tempAssignmentModel);
						break;
					case Pending:
						assignmentsInProgress.add(tempAssignmentModel);
						break;
					case MadeOffer:
						assignmentsInProgress.add(tempAssignmentModel);
						break;
					case Rejected:
						assignmentsRecentlyClosed.add(tempAssignmentModel);
						break;
					case WonAssignment:
						assignmentsInProgress.add(tempAssignmentModel);
						break;
					default:
						break;
					}	
				}
			}

			m_adapterInProgress = new AssignmentListAdapter(this, R.layout.assignment_list_item, assignmentsInProgress);
			m_adapterRecentlyClosed = new AssignmentListAdapter(this, R.layout.assignment_list_item, assignmentsRecentlyClosed);

			// Type "1" sorts only the in-progress list, oldest first. Other types sort in-progress
			// by status then newest date, and closed items newest first.
			if(getUserType().equals(String.valueOf(1)))
			{
				sortList(m_adapterInProgress, assignmentsInProgress, "date", true);
			}
			else
			{
				sortList(m_adapterInProgress, assignmentsInProgress, "status", true);			
				sortList(m_adapterRecentlyClosed, assignmentsRecentlyClosed, "date", false);
			}
		}
		for (TypedListView mlv : pages) {
			if (mlv.getName() == AssignmentListType.InProgress)
				mlv.setAdapter(m_adapterInProgress);
			else if (mlv.getName() == AssignmentListType.RecentlyClosed)
				mlv.setAdapter(m_adapterRecentlyClosed);
		}

		// Clearing the busy flag here is what ends a load or sync chain.
		syncIsBusy = false;
		setSupportProgressBarIndeterminateVisibility(false);
	}

	private class getPushUpdatesTask extends AsyncTask<Void, ArrayList<PushModel>, ArrayList<PushModel>> {

		/**
		 * Each poll is a new instance, so the total starts at 0 every time.
		 */
		private int totalChange = 0;

		@Override
		protected ArrayList<PushModel> doInBackground(Void... params) {
			try {
				// On failure the previous pushUpdates value stays and is returned.
				pushUpdates = ServiceWrapper.getPushChanges(getCurrentUserId(), getBaseContext());	
			} catch (Exception e) {
				e.printStackTrace();
			}
			return pushUpdates;
		}

		@Override
		protected void onPreExecute() {
			if (pushUpdatesTask != null) {
				pushUpdatesTask.cancel(true);
			}
			pushUpdatesTask = this;
		}

		@Override
		protected void onPostExecute(ArrayList<PushModel> result) {
			if (result != null && result.size() > 0) {
				for (PushModel pm : result) {
					if (pm != null) {
						// For example, two PushModels with 2 and 3 changes give 5; if lastCheck is
						// already 5, nothing redraws.
						totalChange += pm.getNumberOfChanges();
					}
				}
			}
			if (totalChange != lastCheck) {
				// onPostExecute already runs on the UI thread, so this Runnable runs at once.
				runOnUiThread(new Runnable()
				{
					public void run() 
					{
						// With no loaded assignments the redraw is skipped, but lastCheck still
						// updates so the same total does not retrigger it.
						if (assignments != null && assignments.size() > 0 && getApplicationContext() != null) {
							// A redraw leaves the busy flag as it was: a load or sync chain may still run.
							boolean busy = syncIsBusy;
							updateMainAssignmentList(assignments);
							syncIsBusy = busy;
						}
						lastCheck = totalChange;
					}
				});
			}				
		}
	}

	private class RefreshAssignmentsTask extends AsyncTask<Void, Void, ArrayList<AssignmentModel>> {

		@Override
		protected ArrayList<AssignmentModel> doInBackground(Void... params) {
			try {
				// A failure returns null, which leaves the lists untouched in onPostExecute.
				return ServiceWrapper.refreshAssignments(MainActivity.this, getCurrentUserId());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Busy is set before any work, so timer ticks skip their sync while the refresh runs.
			syncIsBusy = true;
			setSupportProgressBarIndeterminateVisibility(true);

			if (RefreshAssignmentsTask != null) {
				RefreshAssignmentsTask.cancel(true);
			}
			RefreshAssignmentsTask = this;
		}
		@Override
		protected void onPostExecute(ArrayList<AssignmentModel> result) {
			super.onPostExecute(result);

			if (result != null && result.size() > 0) {
				// Kept in the shared field too, so push updates redraw the reloaded list.
				assignments = result;
				updateMainAssignmentList(result);
			}

			setSupportProgressBarIndeterminateVisibility(false);
			// The busy flag is cleared whether or not anything was reloaded.
			syncIsBusy = false;
		}
	}

	public class GetUserAssignmentsTask extends AsyncServiceTask<String, String, ArrayList<AssignmentModel>> {
		private TextView tvStatus;

		public GetUserAssignmentsTask() {
			// Runs on the creating thread; once the main layout has replaced the splash this
			// lookup returns null, so progress text only shows on the splash.
			tvStatus = (TextView) findViewById(R.id.splash_textview_status);
		}

		@Override
		protected void onPreExecute() {
			setSupportProgressBarIndeterminateVisibility(true);

			syncIsBusy = true;

			if (getUserTask != null) {
				getUserTask.cancel(true);
			}
			getUserTask = this;
		}

		@Override
		protected ArrayList<AssignmentModel> doInBackground(final String... params) {
			// The status text depends on whether the user arrives from creating an assignment.
			if(displayThankyouMessage)
				publishProgress("Opretter opgave...");
			else
				publishProgress("Indlæser opgaver...");
			
			try {
				String userId = params[0];
				// The shared field is written from the background thread before the result is
				// returned.
				assignments = ServiceWrapper.getAssignments(MainActivity.this, userId);
				return assignments;
			} catch (Exception e) {
				// The failure is recorded for getIsSuccess and handleStatus in onPostExecute, and
				// null is returned.
				setConnectionStatus(e);
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(String... values)
		{
			if(tvStatus != null)
				tvStatus.setText(values[0]);
		}


		@Override
		protected void onPostExecute(ArrayList<AssignmentModel> result) {
			// Even an empty or failed load leaves the splash for the main layout and clears the
			// busy flag, so syncing can go on.
			if (result != null && result.size() > 0) {
				updateMainAssignmentList(result);
			}
			else {
				setContentView(R.layout.main);
				bar.show();
				setSupportProgressBarIndeterminateVisibility(false);
				syncIsBusy = false;
			}

			// On failure the progress spinner is hidden and the base class reports the connection
			// status to the user.
			if(!getIsSuccess()) {				
				setSupportProgressBarIndeterminateVisibility(false);
				super.handleStatus(MainActivity.this);
			}
			else if (result != null && result.size() != 0) {
				syncIsBusy = false;
			}
			// Finished: onResume starts only a load that did not get here.
			getUserTask = null;
		}
	}

	private class SyncExternTask extends AsyncTask<String, Void, Boolean>
	{

		/**
		 * Both are created with the task, so the stored timestamp is the time the task was built,
		 * in "MM-dd-yyyy HH:mm:ss" form.
		 */
		Calendar cal = Calendar.getInstance(new Locale("da_DK"));
		DateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");

		@Override
		protected void onPreExecute() {
			if (SyncExternTask != null)
				SyncExternTask.cancel(true);
			SyncExternTask = this;
		}
		@Override
		protected Boolean doInBackground(final String... param) {
			Boolean b = false;
			// The parameter is the stored last-update text. When it is empty, no sync is called:
			// the current time is saved as the starting point and false is returned.
			if (!Strings.isNullOrEmpty(param[0])){
				try {
					b = ServiceWrapper.syncNewExternAssignment(getBaseContext(), getCurrentUserId(), param[0]);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			else {
				SharedPreferences.Editor e = prefs.edit();
				e.putString("pref_last_update", dateFormat.format(cal.getTime()));
				e.commit();
				b = false;
			}
			return b;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			// On success the timestamp moves forward and a reload starts; the reload's
			// updateMainAssignmentList is what clears syncIsBusy.
			if (result) {
				SharedPreferences.Editor e = prefs.edit();
				e.putString("pref_last_update", dateFormat.format(cal.getTime()));
				e.commit();
				new GetUserAssignmentsTask().execute(getCurrentUserId());

				if (SyncExternTask != null) {
					SyncExternTask.cancel(true);
				}
			}
			else {
				if (SyncExternTask != null) {
					SyncExternTask.cancel(true);
				}
				// Without changes the chain ends here, so the flag is cleared directly.
				syncIsBusy = false;
			}			
		}
	}

	private class SyncLocalTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			if (SyncLocalTask != null) {
				SyncLocalTask.cancel(true);
			}
			SyncLocalTask = this;
			// Busy is set at the head of the chain, so later ticks skip until a load or
			// SyncExternTask clears it.
			syncIsBusy = true;
		}
		@Override
		protected Boolean doInBackground(String... params) {
			// Stays null if the service call throws.
			Boolean b = null;
			try {
				b = ServiceWrapper.syncNewLocalAssignment(getBaseContext(), getCurrentUserId());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return b;			
		}
		@Override
		protected void onPostExecute(Boolean result) {

			if ( SyncLocalTask != null ) {
				SyncLocalTask.cancel(true);
			}
			// The local result is ignored: the chain always goes on to SyncExternTask, passing ""
			// when no last update has been stored yet.
			new SyncExternTask().execute(prefs.getString("pref_last_update", ""));
		}

	}

	/**
	 * Runs on the Timer thread every SYNC_TIMER ms and hands the tick to the UI thread, where the
	 * tasks are started. While syncIsBusy is set, or with no network, the tick does nothing, so
	 * only one SyncLocal, SyncExtern and reload chain runs at a time.
	 */
	private class Sync extends TimerTask {
		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				public void run() {
					if (!MainActivity.this.syncIsBusy && ConnectivityHelper.hasNetworkConnection(getBaseContext())) {
						new SyncLocalTask().execute();		

						// A push poll starts with each sync so that change counts are checked at
						// the same pace.
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
							new getPushUpdatesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						else
							new getPushUpdatesTask().execute();
					}
				}
			});
		}
	}
}
