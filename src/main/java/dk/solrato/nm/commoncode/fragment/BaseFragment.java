/*
 * Base for fragments hosted in an AssignmentActivity. After the activity is created it loads the
 * stored user id and type from the default shared preferences, and it handles the shared
 * options-menu items for logout, about and the calendar screen. The preferences are read only when
 * the activity has an assignment; otherwise getUserId and getUserType return null. Logout asks for
 * confirmation, clears both values and finishes the activity.
 */
package dk.solrato.nm.commoncode.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.MenuItem;

import dk.solrato.nm.commoncode.R;
import dk.solrato.nm.commoncode.view.AboutActivity;
import dk.solrato.nm.commoncode.view.AssignmentActivity;
import dk.solrato.nm.commoncode.view.StandbyActivity;

public class BaseFragment extends SherlockFragment {

	private FragmentActivity fa;
	private SharedPreferences prefs;

	private String userId;
	private String userType;

	public String getUserId() {
		return userId;
	}

	public String getUserType() {
		return userType;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Kept for building dialogs and intents in onOptionsItemSelected.
		this.fa = super.getActivity();

		// The host must be an AssignmentActivity, otherwise this cast throws ClassCastException.
		if (((AssignmentActivity) fa).getAssignment() != null) {
			prefs = PreferenceManager.getDefaultSharedPreferences(fa);
			// An empty string comes back when nothing is stored, including after logout.
			userId = prefs.getString("pref_userid", "");
			userType = prefs.getString("pref_usertype", "");
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {			
		case R.id.mainmenu_logout:
			AlertDialog.Builder builder = new AlertDialog.Builder(fa);
			builder.setMessage("Ønsker du at logge ud?")
					.setCancelable(false).setPositiveButton("Ja", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									
									// Logout writes empty strings instead of removing the keys;
									// commit writes them synchronously before the activity is
									// finished.
									SharedPreferences.Editor e = prefs.edit();
									e.putString("pref_userid", "");
									e.putString("pref_usertype", "");
									e.commit();

									fa.finish();
								}
							})
					.setNegativeButton("Nej", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
			break;
		case R.id.mainmenu_about:
			Intent iAbout = new Intent();
			iAbout.setClass(fa.getApplicationContext(), AboutActivity.class);
			startActivity(iAbout);
			break;
		case R.id.mainmenu_kalender:
			Intent i = new Intent();
			i.setClass(fa.getApplicationContext(), StandbyActivity.class);
			startActivity(i);
			break;
		}

		// The superclass result is always returned, including for items handled above.
		return super.onOptionsItemSelected(item);
	}
}
