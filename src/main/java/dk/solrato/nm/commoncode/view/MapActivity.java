/*
 * A pass-through screen that never sets a layout. It launches a geo: query built from the address,
 * zip and city extras, and finishes at once whatever happened.
 */
package dk.solrato.nm.commoncode.view;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

/**
 * Shows the address from the extras in the device's maps application, then closes.
 */
public class MapActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			getTagManagerAnalytics().pushToDataLayer("kort-side", "vis kort", "", extras.getString("userType"));
			// Address A, zip Z and city C give "A, Z C"; a missing extra appears as the text null.
			String query = extras.getString("address") + ", " + extras.getString("zip") + " " + extras.getString("city");
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(query))));
			} catch (ActivityNotFoundException e) {
				Toast.makeText(this, "Der er ingen kort-app på enheden", Toast.LENGTH_LONG).show();
			}
		}
		finish();
	}
}
