/*
 * Shows a text made of the app name and the installed version name, with an up button in the
 * action bar.
 */
package dk.solrato.nm.commoncode.view;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import dk.solrato.nm.commoncode.R;

/**
 * The about page: the app's name and version and who runs the service.
 */
public class AboutActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		getSupportActionBar().setTitle("Om");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The version stays empty if the package lookup fails, so the text then ends in "Version
		// ".
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		((TextView) findViewById(R.id.about_toptext)).setText(getString(R.string.app_name) + "\nVersion " + version);
	}
}
