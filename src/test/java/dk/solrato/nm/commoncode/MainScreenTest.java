/*
 * Drives the main screen under Robolectric, starting each test with a sign-in or a sent sign-in
 * followed to MainActivity and then waiting for the list load, which finishes in the background.
 * The helpers turn the view tree into plain values: page finds a pager page by its
 * AssignmentListType, ids joins that page's external ids, searchView finds the action bar's search
 * field and shown reads only visible text. The field main always holds the activity the test is
 * working on. Tests that change server data through ServiceWrapper then trigger a refresh, a
 * resume or a restart, and check that the change shows.
 */
package dk.solrato.nm.commoncode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.actionbarsherlock.widget.SearchView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import dk.solrato.nm.commoncode.model.AssignmentListType;
import dk.solrato.nm.commoncode.model.AssignmentModel;
import dk.solrato.nm.commoncode.model.TypedListView;
import dk.solrato.nm.commoncode.util.ServiceWrapper;
import dk.solrato.nm.commoncode.view.AssignmentActivity;
import dk.solrato.nm.commoncode.view.LoginActivity;
import dk.solrato.nm.commoncode.view.MainActivity;

/** The main screen: its lists, the craftsman's search, refresh, background sync and sign out. */
public class MainScreenTest extends AppTestBase {

	/**
	 * Replaced whenever a test restarts the app or follows a new MainActivity; the lambdas given
	 * to waitUntil read the field, so they always see the newest activity.
	 */
	private MainActivity main;

	/** Signs in and waits until the first list shows the push badge MAPI gives it. */
	private void signedIn(String user, int id, String badge) throws Exception {
		// The password is the user name plus "123", so "kunde" signs in with "kunde123".
		main = signIn(user, user + "123");
		// shown gives null until the row exists, so equals stays false and the wait keeps polling
		// until the row shows exactly this badge text.
		waitUntil(() -> badge.equals(shown(row(main, id), R.id.opgavelistitem_push_bage)));
	}

	/**
	 * Every pager child is cast to TypedListView, and the enum is compared by reference.
	 */
	private TypedListView page(AssignmentListType type) {
		ViewGroup pager = (ViewGroup) main.findViewById(R.id.main_viewpager);
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (((TypedListView) pager.getChildAt(i)).getName() == type) {
				return (TypedListView) pager.getChildAt(i);
			}
		}
		// No page of this type gives null; the customer test relies on this to show it has no
		// closed list.
		return null;
	}

	/** The external ids a page lists, in its order. */
	private String ids(AssignmentListType type) {
		// A null adapter gives the same "" as an empty list.
		ListAdapter a = page(type).getAdapter();
		String s = "";
		for (int i = 0; a != null && i < a.getCount(); i++) {
			// The space goes only between ids, so 1001, 1005 and 1002 give "1001 1005 1002".
			s += (s.isEmpty() ? "" : " ") + ((AssignmentModel) a.getItem(i)).getExternalId();
		}
		return s;
	}

	/** The search field the action bar shows. */
	private static SearchView searchView(View v) {
		// Depth first, children before the view itself, so the first SearchView in child order
		// wins; a tree without one gives null.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			SearchView s = searchView(((ViewGroup) v).getChildAt(i));
			if (s != null) {
				return s;
			}
		}
		return v instanceof SearchView ? (SearchView) v : null;
	}

	/** A view's text when it shows, else null. */
	private static String shown(View row, int id) {
		// A null row gives null, so the helper can run in a wait before the row exists; INVISIBLE
		// and GONE both count as not shown.
		TextView t = row == null ? null : (TextView) row.findViewById(id);
		return t == null || t.getVisibility() != View.VISIBLE ? null : t.getText().toString();
	}

	@Test
	public void customerListFromMapiThenFromStoreMarkedNewUntilOpened() throws Exception {
		signedIn("kunde", 1001, "6");
		// A customer gets no closed page at all, only the list in progress.
		assertNull(page(AssignmentListType.RecentlyClosed));
		assertEquals("1001 1005 1002", ids(AssignmentListType.InProgress));
		View row = row(main, 1005);
		assertEquals("Maling af stue", shown(row, R.id.assignment_list_item_header));
		assertEquals("Vægge og loft i stuen.", shown(row, R.id.assignment_list_item_description));
		assertEquals("Id: 25005", shown(row, R.id.assignmnet_list_item_id));
		assertEquals("09-12-2026", shown(row, R.id.opgavelistitem_bund));
		assertEquals("Ny", shown(row, R.id.opgavelistitem_ny));
		assertEquals("1", shown(row, R.id.opgavelistitem_push_bage));

		// Opening a row starts AssignmentActivity with its external id as the "ID" extra, and
		// clears both the "Ny" mark and the badge on that row.
		row(main, 1001).performClick();
		Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(AssignmentActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(1001, open.getIntExtra("ID", 0));
		assertNull(shown(row(main, 1001), R.id.opgavelistitem_ny));
		assertNull(shown(row(main, 1001), R.id.opgavelistitem_push_bage));

		// A later start reads the local store, not MAPI.
		pauseActivities();
		String guid = main.getCurrentUserId();
		// The title of 1002 is changed only through ServiceWrapper.updateAssignment, while MAPI
		// keeps the old one.
		AssignmentModel a = ServiceWrapper.getAssignment(main, guid, 1002);
		ServiceWrapper.updateAssignment(main, guid, a.getInternalId(), "Ny hoveddør og karm", a.getDescription(),
				a.getReminder(), a.getUserNote());
		// After the restart, a header showing the new title proves the list came from the local
		// store; 1001 stays opened and 1005 stays new.
		main = (MainActivity) startApp();
		waitUntil(() -> row(main, 1002) != null);
		assertEquals("Ny hoveddør og karm", shown(row(main, 1002), R.id.assignment_list_item_header));
		assertNull(shown(row(main, 1001), R.id.opgavelistitem_ny));
		assertEquals("Ny", shown(row(main, 1005), R.id.opgavelistitem_ny));
	}

	@Test
	public void craftsmanListsByStatusAndClosedNewestFirst() throws Exception {
		signedIn("tomrer", 1001, "2");
		assertEquals("1001 1004", ids(AssignmentListType.InProgress));
		// A craftsman also gets a closed page, here with 1006 ahead of 1003.
		assertEquals("1006 1003", ids(AssignmentListType.RecentlyClosed));
		View row = row(main, 1001);
		assertEquals("Birkevej 12", shown(row, R.id.assignment_list_item_header));
		assertEquals("Aarhus C", shown(row, R.id.assignmnet_list_item_city));
		assertEquals("Opgave: Nyt køkken", shown(row, R.id.assignment_list_item_description));
		assertEquals("Status: I dialog", shown(row, R.id.assignment_list_item_status));
		assertEquals("Job-ID: 25001", shown(row, R.id.assignmnet_list_item_id));
		row = row(main, 1004);
		assertEquals("Egevej 4", shown(row, R.id.assignment_list_item_header));
		assertEquals("Status: Afventer", shown(row, R.id.assignment_list_item_status));
		// Unlike 1001, which shows a badge of 2, row 1004 shows no badge.
		assertNull(shown(row, R.id.opgavelistitem_push_bage));

		// The "Opgaver" item goes back from the closed list to the list in progress.
		ViewPager pager = (ViewPager) main.findViewById(R.id.main_viewpager);
		// Page 1 is the closed list; the menu item must bring the pager back to page 0.
		pager.setCurrentItem(1);
		shadowOf(main).clickMenuItem(R.id.mainmenu_opgaver);
		assertEquals(0, pager.getCurrentItem());
	}

	@Test
	public void craftsmanSearchFiltersBothListsAndRefreshShowsMapi() throws Exception {
		signedIn("tomrer", 1001, "2");
		SearchView search = searchView(main.getWindow().getDecorView());

		// The upper-case query still matches "Udskiftning af vinduer", so the filter ignores case,
		// and it empties the page in progress as well as the closed page.
		search.setQuery("VINDUER", false);
		waitUntil(() -> ids(AssignmentListType.InProgress).isEmpty());
		assertEquals("1003", ids(AssignmentListType.RecentlyClosed));
		assertEquals("Opgave: Udskiftning af vinduer",
				shown(row(main, 1003), R.id.assignment_list_item_description));
		// An empty query brings both lists back in their first order.
		search.setQuery("", false);
		waitUntil(() -> ids(AssignmentListType.InProgress).equals("1001 1004"));
		assertEquals("1006 1003", ids(AssignmentListType.RecentlyClosed));

		pauseActivities();
		// The status of 1006 changes on MAPI only, so the new status text can only come from the
		// refresh.
		ServiceWrapper.changeUpdateAssignmentStatus(main.getCurrentUserId(), "1006", "Closed");
		shadowOf(main).clickMenuItem(R.id.menu_refresh);
		waitUntil(() -> "Status: Opgaven er udført".equals(shown(row(main, 1006), R.id.assignment_list_item_status)));
		assertEquals("1006 1003", ids(AssignmentListType.RecentlyClosed));

		// A later redraw (a push count changed, checked on resume) draws the reloaded list too.
		View drawn = main.findViewById(R.id.main_viewpager);
		// A message added as the customer changes the craftsman's push count, which the resume
		// below checks.
		ServiceWrapper.addMessage(ServiceWrapper.loginUser("kunde", "kunde123", "web", 1).getUserId(), 1001, "Hej", 501, main);
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(main);
		// A new pager instance shows that the screen was drawn again.
		waitUntil(() -> main.findViewById(R.id.main_viewpager) != drawn);
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(main);
		assertEquals("Status: Opgaven er udført", shown(row(main, 1006), R.id.assignment_list_item_status));
	}

	@Test
	public void failedFirstLoadLeavesRefreshAndSyncFree() throws Exception {
		sendSignIn("kunde", "kunde123");
		waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		// MAPI is unreachable while the activity opens and makes its first load; the finally
		// brings it back even when the wait fails.
		mapiGone();
		try {
			main = follow(MainActivity.class);
			waitUntil(() -> main.findViewById(R.id.main_viewpager) != null);
		} finally {
			mapiBack();
		}
		// A tap is skipped while a timer sync runs, so it is repeated until the lists show.
		waitUntil(() -> {
			shadowOf(main).clickMenuItem(R.id.menu_refresh);
			return row(main, 1001) != null;
		});
	}

	@Test
	public void leavingDuringFirstLoadLoadsOnReturn() throws Exception {
		sendSignIn("kunde", "kunde123");
		// Background tasks are held back, so the first load has not finished when the user leaves.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		main = follow(MainActivity.class);
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(main);
		// A null executor restores normal running, so the resume below can start a new load that
		// finishes.
		ShadowPausedAsyncTask.overrideExecutor(null);
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(main);
		waitUntil(() -> row(main, 1001) != null);
	}

	@Test
	public void backgroundSyncSendsLocalChangesFetchesMapisAndSignOut() throws Exception {
		signedIn("maler", 1005, "2");
		String guid = main.getCurrentUserId();
		// The last update is stored as the current time in the month-first pattern, before any of
		// the changes below are made.
		PreferenceManager.getDefaultSharedPreferences(main).edit()
				.putString("pref_last_update", new SimpleDateFormat("MM-dd-yyyy HH:mm:ss").format(new Date())).commit();
		AssignmentModel a = ServiceWrapper.getAssignment(main, guid, 1007);
		ServiceWrapper.updateAssignment(main, guid, a.getInternalId(), a.getName(), a.getDescription(), a.getReminder(),
				"Grunder først & maler to gange");
		// Changes made elsewhere: the assignment closed on MAPI, a message from the customer.
		ServiceWrapper.changeUpdateAssignmentStatus(guid, "1007", "Closed");
		String customer = ServiceWrapper.loginUser("kunde", "kunde123", "web", 1).getUserId();
		ServiceWrapper.addMessage(customer, 1005, "Hvornår kan du starte?", 502, main);

		// No refresh is tapped here, so the background sync alone must move 1007 to the closed
		// list and raise the badge on 1005 from 2 to 3 after the customer's new message.
		waitUntil(() -> ids(AssignmentListType.RecentlyClosed).equals("1007")
				&& "3".equals(shown(row(main, 1005), R.id.opgavelistitem_push_bage)));
		assertEquals("1001 1005", ids(AssignmentListType.InProgress));
		// The note was changed only locally, so finding it on MAPI shows the sync sent it.
		assertEquals("Grunder først & maler to gange", atMapi(main, guid, 1007).getUserNote());

		shadowOf(main).clickMenuItem(R.id.mainmenu_logout);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Ønsker du at logge ud?", shadowOf(ask).getMessage().toString());
		// The negative answer leaves the user signed in with the activity still running.
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(main.isFinishing());
		shadowOf(main).clickMenuItem(R.id.mainmenu_logout);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		follow(LoginActivity.class);
		assertTrue(main.isFinishing());
		// Signing out leaves pref_userid stored as the empty string and opens LoginActivity.
		assertEquals("", PreferenceManager.getDefaultSharedPreferences(main).getString("pref_userid", null));
	}
}
