/*
 * Drives one assignment's screen end to end under Robolectric. Each test signs in as a seeded
 * user, taps an assignment row through open, then clicks views, picks dialog entries or selects
 * tabs, and checks the result on screen, in the local store through ServiceWrapper.getAssignment,
 * and at MAPI through the sync and refresh calls. Background work runs on AsyncTask threads, so
 * every check waits through waitUntil or waitFor, which keep running the main looper. When a test
 * must decide when a task runs, it collects the task with ShadowPausedAsyncTask.overrideExecutor
 * and runs it after pausing the screen. The main and guid fields are set by open or by the test
 * itself and are read by later checks in that test.
 */
package dk.solrato.nm.commoncode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.Menu;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import dk.solrato.nm.commoncode.database.DatabaseHelper;
import dk.solrato.nm.commoncode.model.AssignmentModel;
import dk.solrato.nm.commoncode.model.PictureModel;
import dk.solrato.nm.commoncode.model.PushChangesModel;
import dk.solrato.nm.commoncode.model.PushModel;
import dk.solrato.nm.commoncode.util.ServiceWrapper;
import dk.solrato.nm.commoncode.view.AboutActivity;
import dk.solrato.nm.commoncode.view.AssignmentActivity;
import dk.solrato.nm.commoncode.view.MainActivity;
import dk.solrato.nm.commoncode.view.MapActivity;
import dk.solrato.nm.commoncode.view.ShowImageActivity;
import dk.solrato.nm.commoncode.view.StandbyActivity;

/**
 * One assignment's screen, opened from the main list: its tabs, badges and menu, and the
 * assignment, contact, pictures, messages and offers tabs. Each test works on assignments the
 * others leave alone, as they share one MAPI stand-in.
 */
public class AssignmentScreenTest extends AppTestBase {

	/**
	 * The current test's main screen; atMapi takes it as the Context for its refresh call.
	 */
	private MainActivity main;
	/**
	 * The signed-in user's id as the main screen reports it; store and MAPI calls take it as the
	 * user guid.
	 */
	private String guid;

	/** Signs in, taps the assignment's row in the main list and waits for its tabs. */
	private AssignmentActivity open(String user, int id) throws Exception {
		// Every seeded user signs in with the user name followed by 123.
		main = signIn(user, user + "123");
		guid = main.getCurrentUserId();
		// Waits for the main screen's push updates as well as the row, so the assignment opens
		// only after they are loaded.
		waitUntil(() -> row(main, id) != null && main.getPushUpdates() != null);
		row(main, id).performClick();
		// Android pauses the list when the assignment covers it, which stops its sync timer.
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(main);
		// follow fails the test unless the started intent names AssignmentActivity, then brings
		// that screen up.
		final AssignmentActivity a = follow(AssignmentActivity.class);
		// The assignment's load task builds the tabs, so a tab count above zero marks the screen
		// as ready to inspect.
		waitUntil(() -> a.getSupportActionBar().getTabCount() > 0);
		return a;
	}

	/** The tab titles, each with its badge in brackets when one shows. */
	private static String tabs(AssignmentActivity a) {
		ActionBar bar = a.getSupportActionBar();
		String s = "";
		for (int i = 0; i < bar.getTabCount(); i++) {
			View tab = bar.getTabAt(i).getCustomView();
			View badge = tab.findViewById(R.id.tab_new_notifications);
			// Titles are joined by single spaces. A tab whose badge is visible gets the badge text
			// in brackets, so the pictures tab with one new item reads Billeder(1) and reads
			// Billeder once its badge is hidden.
			s += (i > 0 ? " " : "") + text(tab, R.id.tab_title)
					+ (badge.getVisibility() == View.VISIBLE ? "(" + text(tab, R.id.tab_new_notifications) + ")" : "");
		}
		return s;
	}

	private static void choose(AssignmentActivity a, int tab) {
		a.getSupportActionBar().getTabAt(tab).select();
		// Selecting a tab posts work to the main looper; idle runs it so the chosen page is in
		// place before the caller looks at it.
		idle();
	}

	/**
	 * Like BooleanSupplier, but allowed to throw the checked exceptions that store and MAPI reads
	 * declare.
	 */
	interface Check {
		boolean holds() throws Exception;
	}

	/** waitUntil for a condition that reads MAPI or the local store. */
	private static void waitFor(Check c) {
		waitUntil(() -> {
			try {
				return c.holds();
			} catch (Exception e) {
				// A read that throws ends the wait at once as a test failure instead of being
				// retried until the timeout.
				throw new AssertionError(e);
			}
		});
	}

	/**
	 * Lets the tasks queued on AsyncTask's serial executor so far finish, onPostExecute included,
	 * as a device's main thread runs it long before the user's next step.
	 */
	private static void finishSerialTasks() {
		// A runnable queued now runs only after every task queued before it on the serial
		// executor, so the latch reaching zero means their background work is done.
		CountDownLatch passed = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(passed::countDown);
		waitUntil(() -> passed.getCount() == 0);
		// The finished tasks posted their onPostExecute to the main looper; idle runs those calls.
		idle();
	}

	/** The assignment the store's waiting picture deletion is filed under, or -1 while none waits. */
	private static int deletionFiledUnder(Context c) {
		// Reads the commands table for the row whose field is Picture; the cursor and the helper
		// are both closed when the block ends.
		try (DatabaseHelper h = new DatabaseHelper(c); Cursor cur = h.getReadableDatabase().rawQuery("SELECT "
				+ DatabaseHelper.COLUMN_COMMANDS_INTERNAL_ASSIGNMENT_ID + " FROM " + DatabaseHelper.TABLE_COMMANDS
				+ " WHERE " + DatabaseHelper.COLUMN_COMMANDS_FIELD + "=?", new String[] { "Picture" })) {
			// An empty result gives -1; with several waiting rows only the first row's assignment
			// id is returned.
			return cur.moveToFirst() ? cur.getInt(0) : -1;
		}
	}

	/** Presses a dialog's button; the dialog hands the click on through the main looper. */
	private static void press(AlertDialog d, int button) {
		d.getButton(button).performClick();
		// Without idle the dialog's listener would not yet have run when the caller checks its
		// effect.
		idle();
	}

	/** Picks an entry of the status context menu that the change-status button opens. */
	private static void changeStatus(final AssignmentActivity a, final String label, String menu) {
		// Clearing the latest dialog makes dialog() wait for the menu this click opens instead of
		// returning an older dialog.
		ShadowAlertDialog.reset();
		a.findViewById(R.id.opgave_change_status_btn).performClick();
		AlertDialog d = dialog();
		ArrayList<String> items = new ArrayList<String>();
		for (int i = 0; i < d.getListView().getAdapter().getCount(); i++) {
			items.add(String.valueOf(d.getListView().getAdapter().getItem(i)));
		}
		// Joining the entries with | checks their text and their order in one comparison; the
		// expected menu differs between assignment kinds.
		assertEquals(menu, String.join("|", items));
		shadowOf(d).clickOnItem(items.indexOf(label));
		// The status view changes only once the app has handled the chosen entry, so the wait ends
		// when the screen shows the chosen label.
		waitUntil(() -> text(a, R.id.opgave_status).equals(label));
	}

	/** The screen's options menu as the activity inflates it. */
	private static Menu menu(AssignmentActivity a) {
		// A fresh MenuBuilder on each call means the menu reflects the screen's current state.
		Menu m = new MenuBuilder(a);
		a.onCreateOptionsMenu(m);
		return m;
	}

	private static void select(AssignmentActivity a, int item) {
		// Calls onOptionsItemSelected directly with the item from a newly inflated menu, the path
		// a tap on that item takes.
		a.onOptionsItemSelected(menu(a).findItem(item));
	}

	@Test
	public void craftsmanTabsBadgesClearedOnMapiMenuAndUp() throws Exception {
		// The seeded assignment opens with badges on the pictures and offers tabs.
		final AssignmentActivity a = open("tomrer", 1006);
		assertEquals("Ny terrasse", a.getSupportActionBar().getTitle());
		assertEquals("Opgave Kontakt Billeder(1) Beskeder Tilbud(1)", tabs(a));

		// Choosing the offers tab hides its badge on screen; the wait below then requires MAPI's
		// push changes for this assignment to be exactly one Picture change, so the offer change
		// was cleared at MAPI too.
		choose(a, 4);
		waitUntil(() -> tabs(a).equals("Opgave Kontakt Billeder(1) Beskeder Tilbud"));
		waitFor(() -> {
			String types = "";
			for (PushModel pm : ServiceWrapper.getPushChanges(guid, a)) {
				// Entries of other assignments iterate an empty list, so only this assignment's
				// change types are concatenated.
				for (PushChangesModel c : pm.getAssignmentId() == 1006 ? pm.getPushChanges() : new ArrayList<PushChangesModel>()) {
					types += c.getType();
				}
			}
			return types.equals("Picture");
		});

		// A craftsman's menu starts with the calendar entry.
		assertEquals("Kalender", menu(a).getItem(0).getTitle());
		select(a, R.id.mainmenu_kalender);
		// nextStarted only reads the started intent and does not bring the activity up, so the
		// assignment screen stays in front for the next menu check.
		assertEquals(StandbyActivity.class.getName(), nextStarted().getComponent().getClassName());
		select(a, R.id.mainmenu_about);
		assertEquals(AboutActivity.class.getName(), nextStarted().getComponent().getClassName());
		// The home item finishes the screen instead of starting another one.
		shadowOf(a).clickMenuItem(android.R.id.home);
		assertTrue(a.isFinishing());
	}

	@Test
	public void assignmentNotLoadedIsToldWithNoTabs() throws Exception {
		main = signIn("tomrer", "tomrer123");
		// Every row lists a stored assignment, so the screen is started as a row starts it, for
		// one the store doesn't hold.
		AssignmentActivity a = start(AssignmentActivity.class, new Intent(main, AssignmentActivity.class).putExtra("ID", 4711));
		// The load task finds no stored assignment for the ID extra, shows this toast and builds
		// no tabs.
		waitForToast("Opgaven kunne ikke hentes. Prøv venligst igen.");
		assertEquals(0, a.getSupportActionBar().getTabCount());
	}

	@Test
	public void turnedScreenKeepsItsTab() throws Exception {
		main = signIn("tomrer", "tomrer123");
		waitUntil(() -> row(main, 1001) != null);
		row(main, 1001).performClick();
		// Built with its own controller instead of start, so the test can recreate it as a
		// rotation does; setup runs the lifecycle through resume.
		ActivityController<AssignmentActivity> c = Robolectric.buildActivity(AssignmentActivity.class, nextStarted()).setup();
		waitUntil(() -> c.get().getSupportActionBar().getTabCount() > 0);
		choose(c.get(), 2);
		// recreate destroys this instance and creates a new one from its saved state; c.get() then
		// returns the new instance, whose load task builds the tabs again.
		c.recreate();
		waitUntil(() -> c.get().getSupportActionBar().getTabCount() > 0);
		// The tab chosen before recreation, index 2, is still selected afterwards.
		assertEquals(2, c.get().getSupportActionBar().getSelectedNavigationIndex());
		// This controller was never added to the list pauseActivities works through, so it is
		// paused here.
		c.pause();
	}

	@Test
	public void externalAndCustomersTabsSignOutAndNoCalendar() throws Exception {
		// An external assignment shows only three tabs.
		AssignmentActivity a = open("tomrer", 1004);
		assertEquals("Opgave Kontakt Billeder", tabs(a));
		select(a, R.id.mainmenu_logout);
		// The negative button keeps the screen; the positive one below finishes it and signs the
		// user out.
		press(dialog(), AlertDialog.BUTTON_NEGATIVE);
		assertFalse(a.isFinishing());
		select(a, R.id.mainmenu_logout);
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(a.isFinishing());
		// Sign-out leaves an empty string under the user id key, not a missing key, which the null
		// default would reveal.
		assertEquals("", PreferenceManager.getDefaultSharedPreferences(a).getString("pref_userid", null));

		// The painter's status change is counted on the customer's overview tab until the
		// assignment tab is chosen.
		ServiceWrapper.changeUpdateAssignmentStatus(ServiceWrapper.loginUser("maler", "maler123", "web", 1).getUserId(),
				"1005", "MadeOffer");
		final AssignmentActivity customer = open("kunde", 1005);
		// The customer sees an overview tab first, and its badge counts the painter's status
		// change.
		assertEquals("Oversigt(1) Opgave Billeder", tabs(customer));
		// The customer's menu has no calendar entry and two entries in all.
		assertNull(menu(customer).findItem(R.id.mainmenu_kalender));
		assertEquals(2, menu(customer).size());
		choose(customer, 1);
		waitUntil(() -> tabs(customer).equals("Oversigt Opgave Billeder"));
	}

	@Test
	public void assignmentTabStatusAndNoteGoThroughStoreToMapi() throws Exception {
		final AssignmentActivity a = open("tomrer", 1006);
		// Headline, description, address line and status all come from the seeded assignment as
		// the store holds it.
		assertEquals("Ny terrasse", text(a, R.id.opgave_headline));
		assertEquals("Terrasse i hårdttræ, 30 m2.", text(a, R.id.opgave_description));
		assertEquals("10-11-2026 | Job-ID 25006", text(a, R.id.opgave_address));
		assertEquals("Ingen Note", text(a, R.id.opgave_descriptionadmin));
		assertEquals("Vandt ikke opgaven", text(a, R.id.opgave_status));

		// On this assignment the status menu offers six entries in this order.
		changeStatus(a, "Vandt Opgaven",
				"Ny opgave|Tilbud er sendt|I dialog|Vandt ikke opgaven|Opgaven er udført|Vandt Opgaven");
		((EditText) a.findViewById(R.id.opgave_note_txtfield)).setText("Start i marts & ring først");
		a.findViewById(R.id.opgave_update_note_btn).performClick();
		// Saving the note ends with a dialog whose message confirms it.
		waitUntil(() -> "Din note er gemt".equals(String.valueOf(shadowOf(dialog()).getMessage())));

		AssignmentModel local = ServiceWrapper.getAssignment(a, guid, 1006);
		// The store keeps the status by its enum name while the screen shows its label.
		assertEquals("WonAssignment", String.valueOf(local.getStatus()));
		assertEquals("Start i marts & ring først", local.getUserNote());
		// syncNewLocalAssignment sends the stored changes to MAPI; atMapi then reads them back
		// through the refresh call, so the status and note are checked at MAPI itself.
		assertTrue(ServiceWrapper.syncNewLocalAssignment(a, guid));
		AssignmentModel m = atMapi(main, guid, 1006);
		assertEquals("WonAssignment", String.valueOf(m.getStatus()));
		assertEquals("Start i marts & ring først", m.getUserNote());

		// A note whose task runs only once the tab is left is stored all the same.
		ArrayList<Runnable> tasks = new ArrayList<Runnable>();
		// The note's task is collected instead of run; passing null afterwards restores the
		// default executor.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		((EditText) a.findViewById(R.id.opgave_note_txtfield)).setText("Ring efter kl. 16");
		a.findViewById(R.id.opgave_update_note_btn).performClick();
		ShadowPausedAsyncTask.overrideExecutor(null);
		// Moves the pager to another page without animation, leaving the assignment tab before the
		// save task has run.
		a.getmViewPager().setCurrentItem(3, false);
		idle();
		// The collected task runs only now, and the store still ends up with the new note.
		tasks.get(0).run();
		idle();
		assertEquals("Ring efter kl. 16", ServiceWrapper.getAssignment(a, guid, 1006).getUserNote());
	}

	@Test
	public void externalAssignmentOffersTwoStatusesAndNoNoAnswer() throws Exception {
		final AssignmentActivity a = open("tomrer", 1004);
		assertEquals(View.GONE, a.findViewById(R.id.opgave_layout_admin_note).getVisibility());
		assertEquals("Husk tagpap.", text(a, R.id.opgave_note_txtfield));
		changeStatus(a, "Opgaven er udført", "I dialog|Opgaven er udført");
		assertEquals("Closed", String.valueOf(ServiceWrapper.getAssignment(a, guid, 1004).getStatus()));
		choose(a, 1);
		assertEquals("Peter Petersen", text(a, R.id.kontakt_name));
		assertEquals(View.GONE, a.findViewById(R.id.no_reply_costumer).getVisibility());
	}

	@Test
	public void contactTabCallsReportsShowsMapAndOpensMessages() throws Exception {
		final AssignmentActivity a = open("tomrer", 1006);
		choose(a, 1);
		assertEquals("Karen Kunde", text(a, R.id.kontakt_name));
		assertEquals("Birkevej 12", text(a, R.id.kontakt_address));
		assertEquals("8000 Aarhus C", text(a, R.id.kontakt_zip_city));
		assertEquals(View.VISIBLE, a.findViewById(R.id.no_reply_costumer).getVisibility());

		ArrayList<Runnable> tasks = new ArrayList<Runnable>();
		// The call report's task is collected so the test can run it after the screen is paused.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		a.findViewById(R.id.kontakt_btndialcustomer).performClick();
		ShadowPausedAsyncTask.overrideExecutor(null);
		Intent dial = nextStarted();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// ACTION_DIAL opens the dialer with the customer's number filled in; it does not place the
		// call.
		assertEquals("tel:+45 20304050", dial.getDataString());
		// The dialer pauses the screen at once; the call report still reaches MAPI.
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(a);
		// AsyncTask hands its executor a FutureTask, so running it here does the background work
		// on the test thread and get returns its result, which must be empty.
		FutureTask<?> report = (FutureTask<?>) tasks.get(0);
		report.run();
		assertEquals("", report.get());
		// The screen is resumed before the SIM state changes, as it would be on returning from the
		// dialer.
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(a);
		idle();
		// Without a ready SIM card the number is shown instead.
		shadowOf((TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_ABSENT);
		a.findViewById(R.id.kontakt_btndialcustomer).performClick();
		// With no ready SIM the number appears in a dialog and no dial intent is started.
		assertEquals("+45 20304050", String.valueOf(shadowOf(dialog()).getMessage()));
		assertNull(nextStarted());

		// The no-answer button sends a message, which the toast confirms.
		a.findViewById(R.id.kontakt_btnoanswer).performClick();
		waitForToast("Besked sendt");
		a.findViewById(R.id.kontakt_map).performClick();
		Intent map = nextStarted();
		assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
		// The address is split over four extras; joining them with | checks all four in one
		// comparison.
		assertEquals("Birkevej 12|8000|Aarhus C|Karen Kunde", map.getStringExtra("address") + "|" + map.getStringExtra("zip")
				+ "|" + map.getStringExtra("city") + "|" + map.getStringExtra("name"));
		a.findViewById(R.id.kontakt_dialog).performClick();
		idle();
		// The button opens the messages tab, index 3.
		assertEquals(3, a.getSupportActionBar().getSelectedNavigationIndex());
	}

	@Test
	public void picturesTabAddsAndDeletesOwnRefusesOthersOpensFullSize() throws Exception {
		final AssignmentActivity a = open("tomrer", 1001);
		choose(a, 2);
		final GridView grid = (GridView) a.findViewById(R.id.billede_grid);
		// The seeded assignment has two pictures, and the grid fills only once its load is done.
		waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		Intent full = nextStarted();
		assertEquals(ShowImageActivity.class.getName(), full.getComponent().getClassName());
		// The tapped picture reaches the full-size screen as a Parcelable extra.
		assertEquals(201, ((PictureModel) full.getParcelableExtra("SelectedPicture")).getExternalId());

		AdapterView.OnItemLongClickListener longClick = grid.getOnItemLongClickListener();
		// The long-click listener is called directly; on another user's picture a toast refuses
		// and no dialog opens.
		longClick.onItemLongClick(grid, grid.getAdapter().getView(0, null, grid), 0, 0);
		assertEquals("Du kan kun slette egne Billeder", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		longClick.onItemLongClick(grid, grid.getAdapter().getView(1, null, grid), 1, 1);
		assertEquals("Ønsker du at slette dette billede?", String.valueOf(shadowOf(dialog()).getMessage()));
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		// Confirming removes the user's own picture from the grid at once.
		assertEquals(1, grid.getAdapter().getCount());
		// The deletion waits in the store for the next sync, filed under its assignment.
		waitUntil(() -> deletionFiledUnder(a) != -1);
		// The deletion is filed under the store's internal id of the assignment, not the external
		// id MAPI uses.
		assertEquals(ServiceWrapper.getAssignment(a, guid, 1001).getInternalId(), deletionFiledUnder(a));

		a.findViewById(R.id.picture_camera_btn).performClick();
		// The camera is started for a result, so its intent is kept to reply to it.
		Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// A small green bitmap stands for the thumbnail a camera returns in its data extra.
		Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.GREEN);
		ArrayList<Runnable> tasks = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		ShadowPausedAsyncTask.overrideExecutor(null);
		// The grid shows the new picture at once, before its upload task has run.
		assertEquals(2, grid.getAdapter().getCount());
		// The screen pauses before the upload has run; the picture is stored all the same.
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(a);
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(a);
		// The collected tasks run only after the pause and resume; the wait reads the store until
		// its picture count for the assignment reaches the expected number.
		tasks.forEach(Runnable::run);
		waitFor(() -> ServiceWrapper.getAssignment(a, guid, 1001).getPictures().size() == 3);
		// Lets the first upload finish, onPostExecute included, before the second photo arrives.
		finishSerialTasks();
		// One's own picture, just added and not yet uploaded, can be deleted at once.
		a.findViewById(R.id.picture_camera_btn).performClick();
		camera = shadowOf(a).getNextStartedActivityForResult().intent;
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		waitFor(() -> ServiceWrapper.getAssignment(a, guid, 1001).getPictures().size() == 4);
		ShadowAlertDialog.reset();
		// The photo just taken sits at grid position 2; deleting it takes the grid back to two
		// pictures and the store down by one.
		longClick.onItemLongClick(grid, grid.getAdapter().getView(2, null, grid), 2, 2);
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(2, grid.getAdapter().getCount());
		waitFor(() -> ServiceWrapper.getAssignment(a, guid, 1001).getPictures().size() == 3);

		assertTrue(ServiceWrapper.syncNewLocalAssignment(a, guid));
		ArrayList<PictureModel> atMapi = ServiceWrapper.getExternalAssignmentPictures(a, guid, 1001);
		assertEquals(2, atMapi.size());
		assertEquals(201, atMapi.get(0).getExternalId());
		// After the sync MAPI holds the seeded picture 201 and the one added here, told apart by
		// its id above 9000.
		assertTrue(atMapi.get(1).getExternalId() > 9000);
	}

	@Test
	public void pictureAddedWhereMapiHasNoneOpensFullSize() throws Exception {
		final AssignmentActivity a = open("maler", 1007);
		choose(a, 2);
		final GridView grid = (GridView) a.findViewById(R.id.billede_grid);
		// This assignment starts with one picture, which is deleted and synced so MAPI has none
		// left.
		waitUntil(() -> grid.getAdapter().getCount() == 1);
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getAdapter().getView(0, null, grid), 0, 0);
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		finishSerialTasks();
		assertTrue(ServiceWrapper.syncNewLocalAssignment(a, guid));
		// The tab is built again from MAPI, which has no picture left for it.
		choose(a, 0);
		choose(a, 2);
		// Leaving the tab and choosing it again rebuilds it; finishing the queued tasks lets that
		// rebuild's load complete.
		finishSerialTasks();
		GridView empty = (GridView) a.findViewById(R.id.billede_grid);
		assertEquals(0, empty.getAdapter().getCount());

		a.findViewById(R.id.picture_camera_btn).performClick();
		Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
		// A picture taken on an empty grid can be opened at once.
		empty.performItemClick(empty.getAdapter().getView(0, null, empty), 0, 0);
		assertEquals(ShowImageActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void messagesTabListsAndSends() throws Exception {
		final AssignmentActivity a = open("maler", 1001);
		choose(a, 3);
		final ListView list = (ListView) a.findViewById(android.R.id.list);
		// The assignment starts with one message.
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		assertEquals("Jeg kan male køkkenet, når tømreren er færdig.",
				text(list.getAdapter().getView(0, null, list), R.id.message_list_item_text));

		final EditText message = (EditText) a.findViewById(R.id.message_new_message);
		message.setText("Jeg kan starte mandag.");
		a.findViewById(R.id.message_btnNewMessage).performClick();
		// A send is done when the list holds the new message and the text field is empty again.
		waitUntil(() -> list.getAdapter().getCount() == 2 && message.getText().length() == 0);
		assertEquals("Jeg kan starte mandag.", text(list.getAdapter().getView(1, null, list), R.id.message_list_item_text));
		// ServiceWrapper.getMessages also returns both messages for the assignment.
		assertEquals(2, ServiceWrapper.getMessages(guid, 1001, -1, a).size());

		// A send still running when the screen is paused ends, and its standby dialog with it.
		message.setText("Og færdig fredag.");
		a.findViewById(R.id.message_btnNewMessage).performClick();
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(a);
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(a);
		// Pausing and resuming mid-send does not leave the standby dialog up or lose the message.
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing() && list.getAdapter().getCount() == 3);
		assertEquals("Og færdig fredag.", text(list.getAdapter().getView(2, null, list), R.id.message_list_item_text));
	}

	@Test
	public void offersTabListsSendsAndOpensAttachment() throws Exception {
		final AssignmentActivity a = open("tomrer", 1001);
		choose(a, 4);
		final ListView list = (ListView) a.findViewById(R.id.list);
		waitUntil(() -> list.getAdapter() != null);
		int before = list.getAdapter().getCount();
		View row = list.getAdapter().getView(before - 1, null, list);
		// The expected price uses the default locale's integer grouping plus ",-", so the check
		// holds in whatever locale the test runs.
		String price = NumberFormat.getIntegerInstance().format(68500) + ",-";
		assertEquals("04-12-2026 16:00:00", text(row, R.id.offer_list_date_tag));
		assertEquals(price, text(row, R.id.offer_list_price_tag));
		assertEquals("Afventer", text(row, R.id.offer_list_item_status));

		// Tapping an offer row opens a dialog with its date as title and its price and description
		// as message; the positive button starts the attachment download.
		list.performItemClick(row, before - 1, 0);
		AlertDialog d = dialog();
		assertEquals("04-12-2026 16:00:00", String.valueOf(shadowOf(d).getTitle()));
		assertEquals("Pris inkl. moms: " + price + "\n\nBeskrivelse: Nyt køkken inkl. montering af skabe og bordplade.",
				String.valueOf(shadowOf(d).getMessage()));
		press(d, AlertDialog.BUTTON_POSITIVE);
		DownloadManager dm = (DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE);
		assertEquals(1, shadowOf(dm).getRequestCount());
		// The download URI is built from ServiceWrapper.MAPI and the attachment's binary id.
		assertEquals(ServiceWrapper.MAPI + "/Offer/GetAttachment?binaryId=7001",
				String.valueOf(shadowOf(shadowOf(dm).getRequest(0)).getUri()));

		((EditText) a.findViewById(R.id.create_offer_offer)).setText("12500");
		((EditText) a.findViewById(R.id.create_offer_offerinfo)).setText("Ekstra skab & sokkel");
		a.findViewById(R.id.create_offer_button).performClick();
		// A sent offer is confirmed by toast, then the list grows by one and the price field is
		// cleared.
		waitUntil(() -> "Tilbud er afsendt".equals(ShadowToast.getTextOfLatestToast()));
		waitUntil(() -> list.getAdapter().getCount() == before + 1);
		assertEquals("", text(a, R.id.create_offer_offer));
		assertEquals(before + 1, ServiceWrapper.getOffers(guid, 1001, 0).size());
	}

	@Test
	public void offerNeedsPriceAndTextAndMapisConsent() throws Exception {
		final AssignmentActivity a = open("tomrer", 1001);
		choose(a, 4);
		// The offer count is read before the attempts, to show afterwards that none was added.
		int before = ServiceWrapper.getOffers(guid, 1001, 0).size();
		EditText price = (EditText) a.findViewById(R.id.create_offer_offer);
		EditText info = (EditText) a.findViewById(R.id.create_offer_offerinfo);
		info.setText("Ekstra skab");
		a.findViewById(R.id.create_offer_button).performClick();
		// An empty price is refused with a dialog before anything is sent.
		assertEquals("Pris mangler", String.valueOf(shadowOf(dialog()).getTitle()));
		price.setText("mange penge");
		info.setText("");
		a.findViewById(R.id.create_offer_button).performClick();
		// A non-empty price passes the presence check even when not a number, so the empty info is
		// what is refused next.
		assertEquals("Info mangler", String.valueOf(shadowOf(dialog()).getTitle()));

		info.setText("Ekstra skab");
		a.findViewById(R.id.create_offer_button).performClick();
		// With both fields filled the offer is sent, and the non-numeric price ends in the error
		// toast.
		waitUntil(() -> "Der er sket en fejl, prøv igen".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("mange penge", price.getText().toString());
		// The failed offer keeps its text in the field and adds nothing to the count.
		assertEquals(before, ServiceWrapper.getOffers(guid, 1001, 0).size());
	}
}
