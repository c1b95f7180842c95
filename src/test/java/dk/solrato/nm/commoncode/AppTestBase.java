package dk.solrato.nm.commoncode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import dk.solrato.nm.commoncode.model.AssignmentModel;
import dk.solrato.nm.commoncode.model.TypedListView;
import dk.solrato.nm.commoncode.view.AssignmentActivity;
import dk.solrato.nm.commoncode.util.ServiceWrapper;
import dk.solrato.nm.commoncode.view.LoginActivity;
import dk.solrato.nm.commoncode.view.MainActivity;
import stubs.mapi.MapiStandIn;

/**
 * Runs the app as Android would under Robolectric, against a fresh MAPI stand-in for each test
 * class (stubs/hosts sends the app's MAPI host name to 127.0.0.1).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	private static MapiStandIn mapi;
	private final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

	@BeforeClass
	public static void startMapi() throws Exception {
		mapi = MapiStandIn.start(80);
	}

	@AfterClass
	public static void stopMapi() {
		mapi.stop();
	}

	/** The device loses its network: MAPI can't be reached until mapiBack. */
	protected static void mapiGone() {
		mapi.stop();
	}

	/** The network is back: MAPI answers again, with the seed's data. */
	protected static void mapiBack() throws Exception {
		mapi = MapiStandIn.start(80);
	}

	/** Pauses every activity a test brought up, which stops MainActivity's sync timer. */
	@After
	public void pauseActivities() {
		for (ActivityController<?> c : started) {
			try {
				c.pause();
			} catch (RuntimeException e) {
				// already paused or destroyed
			}
		}
		started.clear();
	}

	/** Opens the manifest's launcher activity with the launcher's intent. */
	protected Activity startApp() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
		assertNotNull("no launcher activity", info);
		main.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		return start(Class.forName(info.activityInfo.name).asSubclass(Activity.class), main);
	}

	/** From the app's start: the sign-in screen, with the user and password typed in and sent. */
	protected LoginActivity sendSignIn(String user, String password) throws Exception {
		startApp();
		LoginActivity login = follow(LoginActivity.class);
		((EditText) login.findViewById(R.id.login_username)).setText(user);
		((EditText) login.findViewById(R.id.login_password)).setText(password);
		login.findViewById(R.id.login_btnLogin).performClick();
		return login;
	}

	/** From the app's start: the sign-in screen, then the main screen once its lists are loaded. */
	protected MainActivity signIn(String user, String password) throws Exception {
		sendSignIn(user, password);
		return mainScreen();
	}

	/** The main screen the sign-in opens, once its lists are loaded. */
	protected MainActivity mainScreen() {
		final MainActivity main = follow(MainActivity.class);
		waitUntil(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return main.findViewById(R.id.main_viewpager) != null && main.getAssignments() != null;
			}
		});
		return main;
	}

	/** Waits for the next activity the app starts, checks its class and brings it up. */
	protected <T extends Activity> T follow(Class<T> expected) {
		waitUntil(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
			}
		});
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(expected.getName(), next.getComponent().getClassName());
		return start(expected, next);
	}

	/** Brings an activity up as Android does: one that finishes in onCreate is not started. */
	protected <T extends Activity> T start(Class<T> type, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(type, intent);
		if (!c.create().get().isFinishing()) {
			c.start().postCreate(null).resume().visible().topActivityResumed(true);
			started.add(c);
		}
		idle();
		return c.get();
	}

	/** The assignment as MAPI now has it, read through the app's refresh call. */
	protected static AssignmentModel atMapi(Context c, String userGuid, int externalId) throws Exception {
		for (AssignmentModel a : ServiceWrapper.refreshAssignments(c, userGuid)) {
			if (a.getExternalId() == externalId) {
				return a;
			}
		}
		return null;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds; background tasks run on their own threads. */
	protected static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		fail("condition not met in time");
	}

	/** A TextView's text, found below a view. */
	protected static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** A TextView's text, found on a screen. */
	protected static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	/** The row the main screen shows for an assignment, or null while none lists it. */
	protected static View row(MainActivity main, int externalId) {
		ViewGroup pager = (ViewGroup) main.findViewById(R.id.main_viewpager);
		for (int i = 0; pager != null && i < pager.getChildCount(); i++) {
			TypedListView page = (TypedListView) pager.getChildAt(i);
			ListAdapter a = page.getAdapter();
			for (int j = 0; a != null && j < a.getCount(); j++) {
				if (((AssignmentModel) a.getItem(j)).getExternalId() == externalId) {
					return a.getView(j, null, page);
				}
			}
		}
		return null;
	}

	/**
	 * Opens an assignment from the main list, as a tap on its row does, once it is listed; returns
	 * the screen once its tabs are built (the assignment's load task builds them).
	 */
	protected AssignmentActivity openAssignment(MainActivity main, int externalId) {
		waitUntil(() -> row(main, externalId) != null);
		row(main, externalId).performClick();
		AssignmentActivity a = follow(AssignmentActivity.class);
		waitUntil(() -> a.getSupportActionBar().getTabCount() > 0);
		return a;
	}

	/** The next activity the app started, once the main looper has run. */
	protected static Intent nextStarted() {
		idle();
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Waits until the latest toast shows the text. */
	protected static void waitForToast(String text) {
		waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The latest AlertDialog, once one shows. */
	protected static AlertDialog dialog() {
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The latest AlertDialog's message, once one shows. */
	protected static String dialogMessage() {
		return shadowOf(dialog()).getMessage().toString();
	}
}
