/*
 * Fragment-capable counterpart of BaseActivity. On creation it sets up tracking and analytics and
 * loads the stored user id and type from the default shared preferences. ensureAuthentication then
 * checks that id and sends a user without one to LoginActivity. Unlike BaseActivity, it has no
 * menu handling and no setAuthentication, and it does not call googleTagManagerContainer.
 */
package dk.solrato.nm.commoncode.view;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.obvimex.VesselSDK;

import dk.solrato.nm.commoncode.util.Strings;
import dk.solrato.nm.commoncode.util.TagManagerAnalytics;

public class BaseFragmentActivity extends SherlockFragmentActivity {

	private String userId;
	private String userType;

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

	public void setTagManagerAnalytics(
			TagManagerAnalytics tagManagerAnalytics) {
		TagManagerAnalytics = tagManagerAnalytics;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// ----------Vessel tracking-----------
		VesselSDK.initialize(getApplicationContext(),
				"YOUR_VESSEL_APP_KEY");

		// ----------Google Tag Manager-----------

		TagManagerAnalytics = new TagManagerAnalytics(
				this);

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
		if (prefs != null) {
			userId = prefs.getString("pref_userid", "");
			// A missing type defaults to 2, but a type emptied by clearAuthentication reads back
			// as empty.
			userType = prefs.getString("pref_usertype", String.valueOf(2));
		}
	}

	protected void clearAuthentication() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
		SharedPreferences.Editor e = prefs.edit();
		e.putString("pref_userid", "");
		e.putString("pref_usertype", "");
		e.commit();
	}

	/**
	 * Needs onCreate to have run first. It returns false after closing this activity and opening
	 * the login screen, so callers can stop their setup.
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
}
