/*
 * Base activity that loads the signed-in user's id and type from the default shared preferences on
 * creation, sets up analytics, and handles the shared options menu. Subclasses call
 * ensureAuthentication after onCreate to send a user with no stored id to LoginActivity, and call
 * setAuthentication or clearAuthentication to change what later activities will read. Each menu
 * choice pushes an analytics event before it navigates, and the assignments item hands off to the
 * performFiltering hook.
 */
package dk.solrato.nm.commoncode.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.obvimex.VesselSDK;

import dk.solrato.nm.commoncode.R;
import dk.solrato.nm.commoncode.model.AssignmentStatus;
import dk.solrato.nm.commoncode.util.ServiceWrapper;
import dk.solrato.nm.commoncode.util.Strings;
import dk.solrato.nm.commoncode.util.TagManagerAnalytics;

public class BaseActivity extends SherlockActivity {

	/**
	 * The userId in use on the current Activity.
	 * The ID is stored in a preference item, which is persisted between app launches.
	 */
	private String userId;
	private String userType;

	/**
	 * Only the stored preferences are emptied, and the fields keep their values until the next
	 * onCreate. The keys then exist with empty values, so onCreate reads an empty user type rather
	 * than its default of 2. prefs_lastUser is left alone, so setAuthentication can still detect a
	 * change of user.
	 */
	protected void clearAuthentication() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
		SharedPreferences.Editor e = prefs.edit();
		e.putString("pref_userid", "");
		e.putString("pref_usertype", "");
		e.commit();
	}

	/**
	 * Relies on onCreate having loaded userId. With no id it closes this activity and opens the
	 * login screen, returning false so the caller can skip the rest of its setup.
	 */
	protected boolean ensureAuthentication() {
		if (Strings.isNullOrEmpty(userId)) {
			finish();

			Intent loginIntent = new Intent(getApplicationContext(),
					LoginActivity.class);
			startActivity(loginIntent);

			return false;
		}
		return true;
	}

	public String getCurrentUserId() {
		return userId;
	}

	public String getUserType() {
		return userType;
	}

	private TagManagerAnalytics TagManagerAnalytics;

	public TagManagerAnalytics getTagManagerAnalytics() {
		return TagManagerAnalytics;
	}
	
	  public void setTagManagerAnalytics(TagManagerAnalytics tagManagerAnalytics) {
		TagManagerAnalytics = tagManagerAnalytics;
	  }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//----------Vessel tracking-----------
		VesselSDK.initialize(getApplicationContext(), "YOUR_VESSEL_APP_KEY");
		
		//----------Google Tag Manager-----------
		
		TagManagerAnalytics = new TagManagerAnalytics(this);
		TagManagerAnalytics.googleTagManagerContainer();

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
		if (prefs != null) {
			userId = prefs.getString("pref_userid", "");
			// A missing type falls back to 2, the same value setAuthentication stores for an empty
			// or 0 type.
			userType = prefs.getString("pref_usertype", String.valueOf(2));
		}
	      
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Returns at once without calling the superclass, while every other branch falls through
		// to super.onOptionsItemSelected.
		case android.R.id.home:
			// Go back on back navigation
			finish();
			return true;
		case R.id.mainmenu_opgaver:

			TagManagerAnalytics.pushToDataLayer("menu-side", "forside", "",
					getUserType());

			performFiltering(AssignmentStatus.Processing);

			break;

		// Both create menu ids open the same screen with the same extras.
		case R.id.mainmenu_create_requester_assignment:
		case R.id.mainmenu_create_supplier_assignment:

			TagManagerAnalytics.pushToDataLayer("menu-side", "opret ny opgave",
					"", getUserType());

			Intent createAssignmentIntent = new Intent();
			createAssignmentIntent.setClass(this,
					CreateAssignmentActivity.class);
			createAssignmentIntent
					.putExtra("UserAssignmentType", "Existing");
			createAssignmentIntent.putExtra("AssignmentType", "New");
			startActivity(createAssignmentIntent);
			break;

		case R.id.mainmenu_about:

			TagManagerAnalytics.pushToDataLayer("menu-side",
					"kontakt byggestart", "", getUserType());

			Intent iAbout = new Intent();
			iAbout.setClass(this, AboutActivity.class);
			startActivity(iAbout);
			break;
		case R.id.mainmenu_logout:

			TagManagerAnalytics.pushToDataLayer("menu-side", "log ud", "",
					getUserType());

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// The dialog can't be dismissed with the back button. Only Ja logs out, by clearing
			// the stored user, finishing and opening the login screen.
			builder.setMessage("Ønsker du at logge ud?")
					.setCancelable(false)
					.setPositiveButton("Ja",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									clearAuthentication();

									BaseActivity.this.finish();

									Intent loginIntent = new Intent();
									loginIntent.setClass(BaseActivity.this,
											LoginActivity.class);
									startActivity(loginIntent);
								}
							})
					.setNegativeButton("Nej",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
			break;

		case R.id.mainmenu_kalender:
			TagManagerAnalytics.pushToDataLayer("menu-side", "Standby", "",
					getUserType());

			Intent i = new Intent();
			i.setClass(this, StandbyActivity.class);
			startActivity(i);
			break;
		case R.id.menu_search:
			TagManagerAnalytics.pushToDataLayer("menu-side", "search field",
					"", getUserType());
			break;

		}

		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Empty hook for subclasses to override; the assignments menu item calls it with
	 * AssignmentStatus.Processing.
	 */
	protected void performFiltering(AssignmentStatus filter) {
	}
	
	protected void setAuthentication(String userId, String userType)
	{
		this.userId = userId;
		this.userType = userType;
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
		if (prefs != null) {
			// Wipe cached data when a different user logs in
			String curUser = prefs.getString("prefs_lastUser", "");
			if(!curUser.equals(userId) && !curUser.isEmpty())
				ServiceWrapper.wipeAllDbData(getBaseContext());
			SharedPreferences.Editor e = prefs.edit();
			e.putString("pref_userid", userId);
			// A null, empty or 0 type is stored as 2. For example, setAuthentication("42", "0")
			// saves type 2, while the field keeps "0".
			if (!Strings.isNullOrEmpty(userType) && !(userType.equals("0")))
				e.putString("pref_usertype", userType);
			else
				e.putString("pref_usertype", String.valueOf(2));
			e.putString("prefs_lastUser", userId);
			e.commit();
		}
	}
}
