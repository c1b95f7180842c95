/*
 * Opens the screens reached from menus and buttons under Robolectric and checks their validation
 * messages, the intents they send and what they show. Small helpers click views, type into
 * EditTexts and pick dates, and nothingStarted runs pending work before checking that no activity
 * start is queued. openCraftsman goes from the customer's assignment 1001 to craftsman 501's
 * screen, and thanksAfterRedraw forces MainActivity to draw itself again so a test can check what
 * survives a redraw. Work that finishes in the background is awaited with waitUntil, through
 * anonymous BooleanSuppliers or lambdas.
 */
package dk.solrato.nm.commoncode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import dk.solrato.nm.commoncode.adapter.StandbyListAdapter;
import dk.solrato.nm.commoncode.model.AssignmentModel;
import dk.solrato.nm.commoncode.model.PictureModel;
import dk.solrato.nm.commoncode.util.ServiceWrapper;
import dk.solrato.nm.commoncode.view.AboutActivity;
import dk.solrato.nm.commoncode.view.AssignmentActivity;
import dk.solrato.nm.commoncode.view.CreateAssignmentActivity;
import dk.solrato.nm.commoncode.view.LoginActivity;
import dk.solrato.nm.commoncode.view.MainActivity;
import dk.solrato.nm.commoncode.view.RateSupplierActivity;
import dk.solrato.nm.commoncode.view.ShowImageActivity;
import dk.solrato.nm.commoncode.view.StandbyActivity;
import dk.solrato.nm.commoncode.view.SupplierViewActivity;

/**
 * The screens the app opens from its menus and buttons: sign-in, create assignment, about,
 * standby periods, a rating without stars, a picture from the local store or the placeholder.
 */
public class ScreensTest extends AppTestBase {

	/**
	 * An id missing from the activity's layout gives a NullPointerException here.
	 */
	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	/**
	 * The view must be an EditText, or the cast throws ClassCastException.
	 */
	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static boolean nothingStarted() {
		// Queued work runs first, so a start it would trigger is already queued; peek leaves any
		// queued intent in place for a later follow.
		idle();
		return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() == null;
	}

	/** The customer's craftsman 501 on assignment 1001: overview tab, then the info button. */
	private SupplierViewActivity openCraftsman() throws Exception {
		final AssignmentActivity assignment = openAssignment(signIn("kunde", "kunde123"), 1001);
		// The supplier list fills in the background, so the wait needs a view, an adapter and at
		// least one row.
		waitUntil(new BooleanSupplier() {
			public boolean getAsBoolean() {
				ListView list = (ListView) assignment.findViewById(R.id.list_supp);
				return list != null && list.getAdapter() != null && list.getAdapter().getCount() > 0;
			}
		});
		ListView list = (ListView) assignment.findViewById(R.id.list_supp);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is built through the adapter, and its info button carries the supplier id
			// as a tag under R.string.supplier_id.
			View info = list.getAdapter().getView(i, null, list).findViewById(R.id.supplier_info_button);
			// String.valueOf turns a missing tag into "null", which never matches.
			if ("501".equals(String.valueOf(info.getTag(R.string.supplier_id)))) {
				info.performClick();
				final SupplierViewActivity supplier = follow(SupplierViewActivity.class);
				// The test clicks the rate button next, so it waits until a listener is attached
				// to it.
				waitUntil(new BooleanSupplier() {
					public boolean getAsBoolean() {
						return supplier.findViewById(R.id.supplier_view_activity_info_btnRateSupplier).hasOnClickListeners();
					}
				});
				return supplier;
			}
		}
		// Reached only when no row carried supplier id 501.
		throw new AssertionError("craftsman 501 not listed");
	}

	@Test
	public void signInTellsEmptyFieldsAndWrongPassword() throws Exception {
		startApp();
		final LoginActivity login = follow(LoginActivity.class);

		// With both fields empty the error shows at once, with no wait.
		click(login, R.id.login_btnLogin);
		assertEquals("Udfyld brugernavn og adgangskode", text(login, R.id.login_error));
		assertEquals(View.VISIBLE, login.findViewById(R.id.login_error).getVisibility());

		type(login, R.id.login_username, "kunde");
		type(login, R.id.login_password, "forkert");
		click(login, R.id.login_btnLogin);
		// The wrong-password answer arrives in the background, so the test polls for it.
		waitUntil(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return text(login, R.id.login_error).equals("Forkert brugernavn eller adgangskode");
			}
		});
		// A refused sign-in starts nothing and leaves the login screen open.
		assertTrue(nothingStarted());
		assertFalse(login.isFinishing());
	}

	@Test
	public void forgottenPasswordShowsMapisAnswer() throws Exception {
		startApp();
		LoginActivity login = follow(LoginActivity.class);
		type(login, R.id.login_username, "kunde");
		click(login, R.id.login_forgotpassword);
		assertEquals("En ny adgangskode er sendt til dig.", dialogMessage());

		// Without the reset, dialogMessage could read the first dialog instead of the new one.
		ShadowAlertDialog.reset();
		type(login, R.id.login_username, "ukendt");
		click(login, R.id.login_forgotpassword);
		assertEquals("Brugernavnet findes ikke", dialogMessage());
	}

	@Test
	public void createAssignmentFromMenu() throws Exception {
		MainActivity main = signIn("kunde", "kunde123");
		shadowOf(main).clickMenuItem(R.id.mainmenu_create_requester_assignment);
		CreateAssignmentActivity create = follow(CreateAssignmentActivity.class);
		// The name and address are filled in from the customer's account before anything is typed.
		assertEquals("Karen Kunde", text(create, R.id.createAssignment_txtName));
		assertEquals("Birkevej 12", text(create, R.id.createAssignment_txtAddress));

		click(create, R.id.createAssignment_btnSubmit);
		// A missing title gives a toast and no screen start.
		assertEquals("Titel mangler", ShadowToast.getTextOfLatestToast());
		assertTrue(nothingStarted());

		type(create, R.id.createAssignment_txtTitle, "Nyt badeværelse");
		type(create, R.id.createAssignment_txtDescription, "Fliser og nyt toilet.");
		click(create, R.id.createAssignment_btnSubmit);
		// peek leaves the intent queued, so follow below can still open it.
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		assertEquals("New", next.getStringExtra("CreatedAssignmentType"));
		assertFalse(next.getBooleanExtra("isExternal", true));
		assertTrue(next.getBooleanExtra("DisplayThankyouMessage", false));
		final MainActivity back = follow(MainActivity.class);
		assertTrue(create.isFinishing());
		// The assignments of the reopened main screen load in the background.
		waitUntil(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return back.getAssignments() != null;
			}
		});
		// The last assignment with this title wins; no match leaves created null, and the next
		// line fails.
		AssignmentModel created = null;
		for (AssignmentModel a : back.getAssignments()) {
			if (a.getName().equals("Nyt badeværelse")) {
				created = a;
			}
		}
		assertEquals("Fliser og nyt toilet.", created.getDescription());
		assertEquals("Karen Kunde", created.getCustomer().getName());
		assertFalse(created.getIsExternal());
		// The create date has the form dd-MM-yyyy HH:mm:ss, for example "09-12-2026 14:30:00".
		assertTrue(created.getCreateDate().matches("\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d:\\d\\d"));

		// The thank-you banner stays through redraws (a craftsman's message changes the push
		// count, and a resume checks it) until it is tapped.
		View banner = thanksAfterRedraw(back);
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertEquals("Tak for opgaven", text(back, R.id.assignment_created_message_header));
		// A tap hides the banner, and it stays hidden after another redraw.
		banner.performClick();
		assertEquals(View.GONE, banner.getVisibility());
		assertEquals(View.GONE, thanksAfterRedraw(back).getVisibility());
	}

	/** The banner once the main screen has drawn itself anew after a push count changed on MAPI. */
	private static View thanksAfterRedraw(final MainActivity main) throws Exception {
		// It waits for the banner, adds a craftsman's message on 1001, then pauses and resumes,
		// and takes a new banner instance as proof of the redraw. Each call adds one more message.
		waitUntil(() -> main.findViewById(R.id.assignment_created_layout) != null);
		View drawn = main.findViewById(R.id.assignment_created_layout);
		ServiceWrapper.addMessage(ServiceWrapper.loginUser("tomrer", "tomrer123", "web", 1).getUserId(), 1001, "Hej", -1, main);
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(main);
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(main);
		waitUntil(() -> main.findViewById(R.id.assignment_created_layout) != drawn);
		return main.findViewById(R.id.assignment_created_layout);
	}

	@Test
	public void aboutFromMenu() throws Exception {
		MainActivity main = signIn("kunde", "kunde123");
		shadowOf(main).clickMenuItem(R.id.mainmenu_about);
		AboutActivity about = follow(AboutActivity.class);
		// The about text spans two lines, joined by "\n".
		assertEquals("Opgaveportal\nVersion 1.0", text(about, R.id.about_toptext));
	}

	/**
	 * As in DatePickerDialog, the month counts from zero: (2027, 2, 10) is 10 March and shows as
	 * "10-03-2027".
	 */
	private static void pickDate(Activity a, int button, int year, int month, int day) {
		click(a, button);
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		d.updateDate(year, month, day);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The dialog's listener work runs before the next step.
		idle();
	}

	@Test
	public void standbyPeriodsListAddAndDelete() throws Exception {
		final MainActivity main = signIn("tomrer", "tomrer123");
		shadowOf(main).clickMenuItem(R.id.mainmenu_kalender);
		final StandbyActivity standby = follow(StandbyActivity.class);
		final ListView list = (ListView) standby.findViewById(R.id.standby_list);
		// The craftsman starts with exactly one standby period.
		waitUntil(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return list.getAdapter().getCount() == 1;
			}
		});

		pickDate(standby, R.id.addkalender_pickstartdate, 2027, 2, 10);
		pickDate(standby, R.id.addkalender_pickenddate, 2027, 2, 5);
		click(standby, R.id.addkalender_btnadd);
		// An end date of 5 March before a start of 10 March is refused with a toast.
		assertEquals("Slutdatoen ligger før startdatoen", ShadowToast.getTextOfLatestToast());

		// Only the end date is picked again; the start date picked before still holds.
		pickDate(standby, R.id.addkalender_pickenddate, 2027, 2, 12);
		click(standby, R.id.addkalender_btnadd);
		waitUntil(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return list.getAdapter().getCount() == 2;
			}
		});
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("10-03-2027 - 12-03-2027", ((TextView) row.findViewById(R.id.standby_list_item_texttop)).getText().toString());
		assertEquals("Ferie", ((TextView) row.findViewById(R.id.standby_list_item_textbottom)).getText().toString());
		// Both periods are on MAPI as well as in the list.
		assertEquals(2, ServiceWrapper.getVacationPeriods(main.getCurrentUserId()).size());

		// The first row is deleted; the list drops to one row once queued work has run, while the
		// removal on MAPI is awaited below.
		list.getAdapter().getView(0, null, list).findViewById(R.id.standby_list_item_btndelete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(1, list.getAdapter().getCount());
		waitUntil(new BooleanSupplier() {
			public boolean getAsBoolean() {
				try {
					// getVacationPeriods throws checked exceptions, which getAsBoolean cannot, so
					// they are wrapped in an AssertionError.
					return ServiceWrapper.getVacationPeriods(main.getCurrentUserId()).size() == 1;
				} catch (Exception e) {
					throw new AssertionError(e);
				}
			}
		});

		// A new list of another size is the one counted.
		((StandbyListAdapter) list.getAdapter()).setItems(new ArrayList<>());
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void rateCraftsmanRefusedWithoutStars() throws Exception {
		SupplierViewActivity supplier = openCraftsman();
		click(supplier, R.id.supplier_view_activity_info_btnRateSupplier);
		final RateSupplierActivity rate = follow(RateSupplierActivity.class);

		click(rate, R.id.rate_supplier_btnSendRating);
		// Sending without stars gives a toast and keeps the screen open.
		assertEquals("Vælg antal stjerner", ShadowToast.getTextOfLatestToast());
		assertFalse(rate.isFinishing());
	}

	private static Drawable shown(final ShowImageActivity show) {
		final ImageView image = (ImageView) show.findViewById(R.id.showimage_imageview);
		// The picture loads in the background, so the drawable stays null at first.
		waitUntil(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return image.getDrawable() != null;
			}
		});
		return image.getDrawable();
	}

	@Test
	public void pictureFromLocalStoreOrPlaceholder() throws Exception {
		MainActivity main = signIn("kunde", "kunde123");
		AssignmentModel a = ServiceWrapper.getAssignment(main, main.getCurrentUserId(), 1002);
		// A 4×3 red bitmap is stored as a local picture of assignment 1002.
		PictureModel local = new PictureModel();
		Bitmap thumb = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
		thumb.eraseColor(Color.RED);
		local.setThumbnail(thumb);
		ServiceWrapper.addLocalPictures(main, new ArrayList<PictureModel>(Arrays.asList(local)), a.getInternalId());
		// Clearing the thumbnail before the model goes into the intent means the bitmap shown can
		// only come from the local store.
		local.setThumbnail(null);
		Bitmap shownLocal = ((BitmapDrawable) shown(start(ShowImageActivity.class,
				new Intent(main, ShowImageActivity.class).putExtra("SelectedPicture", local)))).getBitmap();
		// sameAs compares size, config and pixels, not object identity.
		assertTrue(thumb.sameAs(shownLocal));

		PictureModel unknown = new PictureModel();
		// External id 9999 matches no stored picture, so the placeholder resource is shown.
		unknown.setExternalId(9999);
		Drawable d = shown(start(ShowImageActivity.class,
				new Intent(main, ShowImageActivity.class).putExtra("SelectedPicture", unknown)));
		assertEquals(R.drawable.image_placeholder, shadowOf(d).getCreatedFromResId());
	}
}
