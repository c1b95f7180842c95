package dk.solrato.nm.commoncode.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.obvimex.VesselSDK;

import dk.solrato.nm.commoncode.R;
import dk.solrato.nm.commoncode.adapter.TabsAdapter;
import dk.solrato.nm.commoncode.fragment.AssignmentFragment;
import dk.solrato.nm.commoncode.fragment.ContactFragment;
import dk.solrato.nm.commoncode.fragment.CreateOfferFragment;
import dk.solrato.nm.commoncode.fragment.MessageFragment;
import dk.solrato.nm.commoncode.fragment.PictureFragment;
import dk.solrato.nm.commoncode.fragment.StatusFragment;
import dk.solrato.nm.commoncode.model.AssignmentModel;
import dk.solrato.nm.commoncode.model.PushChangesModel;
import dk.solrato.nm.commoncode.model.PushModel;
import dk.solrato.nm.commoncode.util.ServiceWrapper;
import dk.solrato.nm.commoncode.util.Strings;
import dk.solrato.nm.commoncode.util.TagManagerAnalytics;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class AssignmentActivity extends BaseFragmentActivity {
	public static final String STATUS = "Status";
	public static final int EDIT_ASSIGNMENT = 3345;
	public static final String ASSIGNMENT = "Assignment";
	public static final String PICTURE = "Picture";
	public static final String DIALOG = "Dialog";
	public static final String OFFER = "Offer";

	private ActionBar bar;
	
	private int assignmentId;
	private AssignmentModel assignment;
	private int internalAssignmentId;
	private PushUpdateTask PushUpdateTask;
	private GetAssignmentTask getOpgaveTask;
	private ArrayList<PushModel> pushUpdates;

	private int savedTab = 0;
	private int status = 0;
	private int offer = 0;
	private int dialog = 0;
	private int picture = 0;

	private static final String KONTAKT = "Kontakt";
	private static final String BESKEDER = "Beskeder";
	private static final String TILBUD = "Tilbud";
	private static final String BILLEDER = "Billeder";
	private static final String OPGAVE = "Opgave";
	private static final String OVERSIGT = "Oversigt";

	private SharedPreferences.Editor editor;
	private SharedPreferences prefs;

	private static final int OVERSIGT_ICO = R.drawable.tabbar_icon_list;
	private static final int OPGAVE_ICO = R.drawable.tabbar_icon_assignment;
	private static final int KONTAKT_ICO = R.drawable.tabbar_icon_phone;
	private static final int BILLEDER_ICO = R.drawable.tabbar_icon_pictures;
	private static final int BESKEDER_ICO = R.drawable.tabbar_icon_dialog;
	private static final int TILBUD_ICO = R.drawable.tabbar_icon_offer;

	private TagManagerAnalytics TagManagerAnalytics;
	private ViewPager mViewPager;
	private TabsAdapter mTabsAdapter;

	private ActionBar.Tab opgaveTab;
	private ActionBar.Tab beskedeTab;
	private ActionBar.Tab tilbudTab;
	private ActionBar.Tab billedeTab;

	public AssignmentModel getAssignment() {
		return assignment;
	}

	public ArrayList<PushModel> getPushUpdates() {
		return pushUpdates;
	}

	public void setPushUpdates(ArrayList<PushModel> pushUpdates) {
		this.pushUpdates = pushUpdates;
	}

	public ViewPager getmViewPager() {
		return mViewPager;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before super.onCreate and setContentView; requesting
		// one after content is added throws. The tabs' fragments are made anew once the assignment
		// is loaded, so none is restored from the saved state: they read the assignment at once.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(null);		
		VesselSDK.initialize(getApplicationContext(), "YOUR_VESSEL_API_KEY");
		TagManagerAnalytics = getTagManagerAnalytics();

		setSupportProgressBarIndeterminateVisibility(false);

		bar = getSupportActionBar();
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		bar.setIcon(android.R.color.transparent);
		bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME,
				ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_USE_LOGO);
		bar.setDisplayHomeAsUpEnabled(true);

		mViewPager = new ViewPager(this);
		mViewPager.setBackgroundColor(Color
				.parseColor("#ffffff"));
		// The pager is created in code, so it needs an id to take part in view state saving and
		// restoring.
		mViewPager.setId(R.id.pager);
		setContentView(mViewPager);

		prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		editor = prefs.edit();

		Bundle extras = getIntent().getExtras();
		Bundle b = getIntent().getBundleExtra("Bundle");

		if (savedInstanceState != null)
			savedTab = savedInstanceState.getInt("tab");

		if (extras != null) {
			assignmentId = extras.getInt("ID");
			if(b != null)
				pushUpdates = b.getParcelableArrayList("Push");
		}

		mTabsAdapter = new TabsAdapter(this, mViewPager);
		// Starts a push update of type ASSIGNMENT right away. Tabs do not exist yet, which is fine
		// because that type matches no branch in PushUpdateTask.onPostExecute, so no tab is
		// touched.
		startPushUpdateTask(getCurrentUserId(), String.valueOf(assignmentId), ASSIGNMENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The calendar is only for user type 2, as on the main screen.
		getSupportMenuInflater().inflate(getUserType().equals(String.valueOf(2))
				? R.menu.assignment_fragment_menu : R.menu.assignment_fragment_menu_requester, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home: {
			finish();
			return true;
		}
		case R.id.mainmenu_kalender: {
			Intent i = new Intent();
			i.setClass(this, StandbyActivity.class);
			startActivity(i);
			break;
		}
		case R.id.mainmenu_about: {
			Intent iAbout = new Intent();
			iAbout.setClass(this, AboutActivity.class);
			startActivity(iAbout);
			break;
		}
		case R.id.mainmenu_logout: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("\u00d8nsker du at logge ud?")
					.setCancelable(false)
					.setPositiveButton("Ja",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									// Logging out stores an empty user id and closes this screen.
									editor.putString("pref_userid", "").commit();
									finish();
								}
							})
					.setNegativeButton("Nej",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
			break;
		}
		}

		// Only Up returns early. The calendar, about and logout items still fall through to the
		// superclass.
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so a paused screen
		// never receives a late result.
		if (getOpgaveTask != null)
			getOpgaveTask.cancel(true);
	}

	/**
	 * A status of 0 hides the badge. Any other value is shown as is, so 3 shows "3".
	 */
	private View createCustomTab(int status, String title, int imageRecource) {
		// Create the custom view
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View tabView = inflater.inflate(R.layout.custom_tab_item, null);
		
		// Find the tab's views
		TextView txt_tabIndicator = (TextView) (tabView != null ? tabView.findViewById(R.id.tab_new_notifications) : null);	
		ImageView img_tabIcon = (ImageView) (tabView != null ? tabView.findViewById(R.id.tab_icon) : null);	
		TextView txt_tabTitle = (TextView) (tabView != null ? tabView.findViewById(R.id.tab_title) : null);	

		// Set the icon and title of the tab
		if(img_tabIcon != null)
			img_tabIcon.setImageResource(imageRecource);
		
		if(txt_tabTitle != null)
			txt_tabTitle.setText(title);
		
		if(txt_tabIndicator != null) {
			if(status == 0) {
				txt_tabIndicator.setVisibility(View.GONE);
			} else {
				// Update the number of new notifications
				txt_tabIndicator.setText(String.valueOf(status));
				txt_tabIndicator.setVisibility(View.VISIBLE);
			}
		}

		return tabView;
	}

	/**
	 * Tabs are built only while the adapter is empty, so reloads from onResume never add them
	 * twice. Tab order, and so each tab's position, depends on user type and isExternal. For user
	 * type 2 on a non-external assignment it is Opgave 0, Kontakt 1, Billeder 2, Beskeder 3,
	 * Tilbud 4. For user type 1 on a non-external assignment it is Oversigt 0, Opgave 1, Billeder
	 * 2.
	 */
	private void createTabBar(AssignmentModel result) {
		if (mTabsAdapter.getCount() == 0) {
			// Overview tab only for user type 1 on non-external assignments
			if (getUserType().equals(String.valueOf(1)) && !result.getIsExternal()) {
				ActionBar.Tab statusTab = bar.newTab();

				statusTab.setCustomView(createCustomTab(status, OVERSIGT, OVERSIGT_ICO));
				
				Bundle b = new Bundle();
				b.putString("tag", OVERSIGT);
				mTabsAdapter.addTab(statusTab, StatusFragment.class, b);
			}

			opgaveTab = bar.newTab();
			opgaveTab.setCustomView(createCustomTab(0, OPGAVE, OPGAVE_ICO));
			Bundle b = new Bundle();
			b.putString("tag", OPGAVE);
			mTabsAdapter.addTab(opgaveTab, AssignmentFragment.class, b);

			// Contacts (only for user type 2)
			if (getUserType().equals(String.valueOf(2))) {
				ActionBar.Tab kontaktTab = bar.newTab();
				kontaktTab.setCustomView(createCustomTab(0, KONTAKT, KONTAKT_ICO));
				kontaktTab.setTag(KONTAKT);
				Bundle b1 = new Bundle();
				b1.putString("tag", KONTAKT);
				mTabsAdapter.addTab(kontaktTab, ContactFragment.class, b1);
			}

			billedeTab = bar.newTab();

			billedeTab.setCustomView(createCustomTab(picture, BILLEDER, BILLEDER_ICO));
			Bundle b1 = new Bundle();
			b1.putString("tag", BILLEDER);
			mTabsAdapter.addTab(billedeTab, PictureFragment.class, b1);

			// Message and offer tabs only for user type 2 on non-external assignments
			if (getUserType().equals(String.valueOf(2)) && !result.getIsExternal()) {
				// beskedeTab and tilbudTab stay null for other users. Only these tabs' listeners
				// start the DIALOG and OFFER updates that read them.
				beskedeTab = bar.newTab();
				beskedeTab.setCustomView(createCustomTab(dialog, BESKEDER, BESKEDER_ICO));
				
				Bundle b2 = new Bundle();
				b2.putString("tag", BESKEDER);
				mTabsAdapter.addTab(beskedeTab, MessageFragment.class, b2);

				tilbudTab = bar.newTab();
				tilbudTab.setCustomView(createCustomTab(offer, TILBUD, TILBUD_ICO));
				Bundle b3 = new Bundle();
				b3.putString("tag", TILBUD);
				mTabsAdapter.addTab(tilbudTab, CreateOfferFragment.class, b3);
			}

			// The tab chosen before the screen was recreated, saved by onSaveInstanceState
			bar.setSelectedNavigationItem(savedTab);
		}
	}

	/**
	 * Counts are added to the current fields, not reset, and must be in place before createTabBar
	 * reads them for the badges. Null change entries are skipped.
	 */
	private void sortPushMessages() {
		if (pushUpdates != null && pushUpdates.size() > 0) {
			for (PushModel pm : pushUpdates) {
				// Push ids are matched against the assignment's external id, not assignmentId.
				// Both sides are compared as strings, so differing numeric types still match.
				if (String.valueOf(pm.getAssignmentId()).equals(String.valueOf(assignment.getExternalId()))) {
					for (PushChangesModel pcm : pm.getPushChanges()) {
						if (pcm != null) {
							switch (pcm.getType()) {
							case Status:
								status += pcm.getCount();
								break;
							case Picture:
								picture += pcm.getCount();
								break;
							case Dialog:
								dialog += pcm.getCount();
								break;
							case Offer:
								offer += pcm.getCount();
								break;
							}
						}
					}

				}
			}
		}
	}

	private void setBarHeader() {
		if (!Strings.isNullOrEmpty(assignment.getName()))
			bar.setTitle(assignment.getName());
		else
			bar.setTitle(OPGAVE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// The toast appears if starting the task throws. A failed fetch inside the task yields
			// null, which onPostExecute tells with the same toast, and the next resume tries again.
			new GetAssignmentTask().execute();
		}catch(Exception e) {
			Toast.makeText(this, "Opgaven kunne ikke hentes. Prøv venligst igen.", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// No tab is selected until the assignment has been loaded
		if (bar.getSelectedTab() != null)
			outState.putInt("tab", bar.getSelectedTab().getPosition());
	}

	public void setCurrentOpgave(AssignmentModel currentOpgave) {
		this.assignment = currentOpgave;
	}

	private void startPushUpdateTask(String userId, String assignId, String type) {
		// We only want to use THREAD_POOL if we're running at API 11 or up
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			new PushUpdateTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, userId, assignId, type);
		} else {
			new PushUpdateTask().execute(userId, assignId, type);
		}
	}

	private class GetAssignmentTask extends AsyncTask<Void, Void, AssignmentModel> {
		@Override
		protected AssignmentModel doInBackground(Void... params) {
			AssignmentModel assignment;
			try {
				assignment = ServiceWrapper.getAssignment(AssignmentActivity.this, getCurrentUserId(), assignmentId);
			} catch (Exception e) {
				e.printStackTrace();
				// On failure the result is null, so no tabs are built from an empty model.
				assignment = null;
			}
			return assignment;
		}

		@Override
		protected void onPostExecute(AssignmentModel result) {
			super.onPostExecute(result);
			if (result != null) {
				setCurrentOpgave(result);
				// clearThumbnails changes and returns the same object, so the assignment stored
				// just above also loses its thumbnails.
				result = clearThumbnails(result);
				// Order matters here. setBarHeader and sortPushMessages read the assignment field,
				// so setCurrentOpgave must run first. sortPushMessages must run before
				// createTabBar so the badge counts exist.
				setBarHeader();
				sortPushMessages();
				createTabBar(result);
				final String userId = getCurrentUserId();
				final String assignId = String.valueOf(assignmentId);

				// Listeners are set again on every load. They capture the user id and assignment
				// id as they were at this load.
				for (int i = 0; i < mTabsAdapter.getCount(); i++) {
					bar.getTabAt(i).setTabListener(new ActionBar.TabListener() {
						@Override
						public void onTabSelected(ActionBar.Tab tab,
								FragmentTransaction ft) {
							if (tab.getTag().toString().equals(OPGAVE)) {
								TagManagerAnalytics.pushToDataLayer("tab-menu-bar", "opgave", "", getUserType());
								// The server is only told to clear a tab's notifications when that
								// tab has a pending count.
								if (status > 0) {
									startPushUpdateTask(userId, assignId, STATUS);
								}
							} else if (tab.getTag().toString().equals(OVERSIGT)) {
								TagManagerAnalytics.pushToDataLayer("tab-menu-bar", "oversigt", "", getUserType());
							} else if (tab.getTag().toString().equals(KONTAKT)) {
								TagManagerAnalytics.pushToDataLayer("tab-menu-bar", "kontakt", "", getUserType());
							} else if (tab.getTag().toString().equals(BILLEDER)) {
								TagManagerAnalytics.pushToDataLayer("tab-menu-bar", "billeder", "", getUserType());
								if (picture > 0) {
									startPushUpdateTask(userId, assignId, PICTURE);
								}
							} else if (tab.getTag().toString().equals(BESKEDER)) {
								TagManagerAnalytics.pushToDataLayer("tab-menu-bar", "dialog", "", getUserType());
								if (dialog > 0) {
									startPushUpdateTask(userId, assignId, DIALOG);
								}
							} else if (tab.getTag().toString().equals(TILBUD)) {
								TagManagerAnalytics.pushToDataLayer("tab-menu-bar", "tilbud", "", getUserType());
								if (offer > 0) {
									startPushUpdateTask(userId, assignId, OFFER);
								}
							}
							// Keeps the pager in step with the selected tab.
							mViewPager.setCurrentItem(tab.getPosition());
						}

						@Override
						public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {}

						@Override
						public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {}
					});
				}
				setSupportProgressBarIndeterminateVisibility(false);
				getOpgaveTask = null;
			} else {
				Toast.makeText(AssignmentActivity.this, "Opgaven kunne ikke hentes. Prøv venligst igen.", Toast.LENGTH_LONG).show();
				setSupportProgressBarIndeterminateVisibility(false);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			setSupportProgressBarIndeterminateVisibility(true);
			// Only one load runs at a time. A newer load cancels the older one, and the field is
			// cleared in onPostExecute once a load finishes.
			if (getOpgaveTask != null)
				getOpgaveTask.cancel(true);
			getOpgaveTask = this;
		}
	}

	private AssignmentModel clearThumbnails(AssignmentModel result) {
		// A null or empty picture list is returned untouched.
		if (result.getPictures() != null && result.getPictures().size() > 0) {
			// Iterate through all of the pictures
			for (int i = 0; i < result.getPictures().size(); i++) {
				result.getPictures().get(i).setThumbnail(null);
			}
		}
		// Return the updated assignment
		return result;
	}

	private class PushUpdateTask extends AsyncTask<String, Void, Boolean> {

		private String userId;
		private String AssignId;
		private String type;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Only one push update runs at a time. A newer one cancels the older one, and the
			// cancelled one never reaches onPostExecute, so its badge stays visible.
			if (PushUpdateTask != null)
				PushUpdateTask.cancel(true);
			PushUpdateTask = this;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// The value stays null if the encoding exception occurs. onPostExecute does not read
			// it either way.
			Boolean b = null;
			userId = params[0];
			AssignId = params[1];
			type = params[2];

			try {
				b = ServiceWrapper.updatePushChanges(userId, AssignId, type, "-1", getBaseContext());
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return b;
		}

		@Override
		protected void onPostExecute(Boolean pushNotif) {

			// The badge is hidden whatever the server answered, including false or null. ASSIGNMENT
			// matches none of the types, so it touches no tab.
			if (type.equals(OFFER)) {
				TextView tvNotif = (TextView) tilbudTab.getCustomView().findViewById(R.id.tab_new_notifications);					
				tvNotif.setVisibility(View.GONE);
			} else if (type.equals(DIALOG)) {
				TextView tvNotif = (TextView) beskedeTab.getCustomView().findViewById(R.id.tab_new_notifications);					
				tvNotif.setVisibility(View.GONE);
			} else if (type.equals(PICTURE)) {
				TextView tvNotif = (TextView) billedeTab.getCustomView().findViewById(R.id.tab_new_notifications);					
				tvNotif.setVisibility(View.GONE);
			} else if (type.equals(STATUS)) {
				// The status count is drawn on Oversigt, the first tab where there is one.
				TextView tvNotif = (TextView) bar.getTabAt(0).getCustomView().findViewById(R.id.tab_new_notifications);					
				tvNotif.setVisibility(View.GONE);					
			}
		}

	}

}
