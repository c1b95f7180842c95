package dk.solrato.nm.commoncode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Parcel;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import com.actionbarsherlock.app.ActionBar;

import dk.solrato.nm.commoncode.view.AssignmentActivity;
import dk.solrato.nm.commoncode.view.MainActivity;

/** Status texts on the main list, and push counts carried to an assignment in a Parcel. */
public class ModelsAndUtilTest extends AppTestBase {

	/** A view's text when it shows, else null. */
	private static String shown(View v, int id) {
		TextView t = (TextView) v.findViewById(id);
		return t.getVisibility() == View.VISIBLE ? t.getText().toString() : null;
	}

	@Test
	public void craftsmanSeesOfferAndWonStatusTexts() throws Exception {
		final MainActivity main = signIn("maler", "maler123");
		waitUntil(() -> row(main, 1005) != null && row(main, 1007) != null);
		assertEquals("Status: Tilbud er sendt", shown(row(main, 1005), R.id.assignment_list_item_status));
		assertEquals("Status: Vandt Opgaven", shown(row(main, 1007), R.id.assignment_list_item_status));
	}

	@Test
	public void pushCountsReachAssignmentThroughParcel() throws Exception {
		final MainActivity main = signIn("kunde", "kunde123");
		waitUntil(() -> row(main, 1001) != null && "6".equals(shown(row(main, 1001), R.id.opgavelistitem_push_bage)));
		row(main, 1001).performClick();

		// Android hands the extras over as a Parcel.
		Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Parcel p = Parcel.obtain();
		sent.writeToParcel(p, 0);
		p.setDataPosition(0);
		Intent received = Intent.CREATOR.createFromParcel(p);
		p.recycle();
		final AssignmentActivity aa = start(AssignmentActivity.class, received);

		// Tabs: overview, assignment, pictures; the craftsman's picture counts on the pictures tab.
		final ActionBar bar = aa.getSupportActionBar();
		waitUntil(() -> bar.getTabCount() == 3);
		assertNull(shown(bar.getTabAt(0).getCustomView(), R.id.tab_new_notifications));
		assertEquals("1", shown(bar.getTabAt(2).getCustomView(), R.id.tab_new_notifications));
	}
}
