/*
 * Drives the customer's screens under Robolectric against MAPI, signing in once per test as
 * "kunde" and opening assignments from the main list. Helpers find rows among the laid-out list
 * children, follow the activity each tap starts, and read MAPI back through ServiceWrapper via
 * mapi, so a screen's effect can also be checked on the server side. open must run before
 * pushCount or offerOnMapi, since it sets main and guid. Many checks poll with waitUntil because
 * the screens load and send data in the background.
 */
package dk.solrato.nm.commoncode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import dk.solrato.nm.commoncode.model.AssignmentModel;
import dk.solrato.nm.commoncode.model.PushChangesModel;
import dk.solrato.nm.commoncode.model.PushModel;
import dk.solrato.nm.commoncode.model.SupplierOfferModel;
import dk.solrato.nm.commoncode.util.ServiceWrapper;
import dk.solrato.nm.commoncode.view.AssignmentActivity;
import dk.solrato.nm.commoncode.view.MainActivity;
import dk.solrato.nm.commoncode.view.MapActivity;
import dk.solrato.nm.commoncode.view.MessageActivity;
import dk.solrato.nm.commoncode.view.OfferActivity;
import dk.solrato.nm.commoncode.view.RateSupplierActivity;
import dk.solrato.nm.commoncode.view.ShowImageActivity;
import dk.solrato.nm.commoncode.view.SupplierViewActivity;

/**
 * The customer's way through an assignment: the overview tab with the craftsmen found, a
 * craftsman's info, rating, the dialog and the offers of one craftsman, map and full-size picture.
 * All tests share one MAPI stand-in, so each changes only what
 * no other test reads: the dialog with the painter and the carpenter's offer on 1001, the painter's
 * offer on 1005, the painter's ratings. The tests that take MAPI away, or add the painter's offers
 * on 1001, bring it back as seeded.
 */
@Config(qualifiers = "h1024dp")
public class CustomerFlowTest extends AppTestBase {
	/**
	 * Craftsman ids on assignment 1001: overview rows carry them as tags, and MAPI calls take them
	 * as supplier ids.
	 */
	private static final int TOMRER = 501, MALER = 502, VVS = 503;
	/**
	 * Null at the start of each test, since JUnit builds a fresh instance for each test method;
	 * open fills it and guid on the first call and reuses them after that.
	 */
	private MainActivity main;
	private String guid;

	/** Signs in as the customer; the main list is shown once MAPI's push counts are in. */
	private AssignmentActivity open(int externalId) throws Exception {
		if (main == null) {
			main = signIn("kunde", "kunde123");
			guid = main.getCurrentUserId();
			// Waits for both the assignment list and the push counts, so rows and their badges are
			// built from loaded data by the time a test reads them.
			waitUntil(() -> main.getAssignments() != null && main.getPushUpdates() != null);
		}
		return openAssignment(main, externalId);
	}

	/** The overview tab (the customer's first) as shown, once the found craftsmen are loaded. */
	private static ListView overview(final AssignmentActivity a) {
		// The tab's view exists only once its fragment is created, so the list is looked up after
		// that. Waiting for a first row means this helper suits only assignments with found
		// craftsmen; 1002 is checked through its message view instead.
		waitUntil(() -> a.findViewById(R.id.list_supp) != null);
		final ListView list = (ListView) a.findViewById(R.id.list_supp);
		waitUntil(() -> list.getChildCount() > 0);
		return list;
	}

	/** The overview row of one craftsman (rows are tagged with the craftsman's id). */
	private static View supplierRow(ListView list, int supplierId) {
		// Only laid-out children are searched, so a row scrolled out of view is reported as not
		// shown.
		for (int i = 0; i < list.getChildCount(); i++) {
			// Boxing the id and calling equals on it treats a null or non-Integer tag as no match
			// instead of throwing, and avoids comparing boxed values by identity.
			if (Integer.valueOf(supplierId).equals(list.getChildAt(i).getTag())) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("craftsman " + supplierId + " not shown");
	}

	/**
	 * Turns any checked exception from a MAPI call into an AssertionError that carries it, so
	 * calls can sit inside lambdas such as waitUntil conditions and fail the test with the cause.
	 */
	private static <T> T mapi(Callable<T> call) {
		try {
			return call.call();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** MAPI's push count of one type for a craftsman on assignment 1001, as the customer sees it. */
	private int pushCount(int supplierId, PushChangesModel.PushType type) {
		// Fetches fresh counts on every call, so inside waitUntil it polls until MAPI's value
		// changes; only entries for assignment 1001 are considered.
		for (PushModel pm : mapi(() -> ServiceWrapper.getPushChanges(guid, main))) {
			if (pm.getAssignmentId() == 1001 && pm.getSupplierId() == supplierId) {
				for (PushChangesModel c : pm.getPushChanges()) {
					if (c.getType() == type) {
						return c.getCount();
					}
				}
			}
		}
		// A missing entry and a zero count read the same, so waiting for 0 passes whether MAPI
		// drops the entry or keeps it at zero.
		return 0;
	}

	private SupplierViewActivity info(int supplierId) throws Exception {
		supplierRow(overview(open(1001)), supplierId).findViewById(R.id.supplier_info_button).performClick();
		final SupplierViewActivity info = follow(SupplierViewActivity.class);
		// Waits for at least one rating row, so this helper fits only craftsmen with ratings; VVS
		// has none and is opened inline instead.
		waitUntil(() -> ((ViewGroup) info.findViewById(R.id.supplier_ratings_list)).getChildCount() > 0);
		return info;
	}

	@Test
	public void overviewShowsFoundCraftsmenWithRatingsAndBadges() throws Exception {
		ListView list = overview(open(1001));
		// Three craftsmen are found on 1001: TOMRER, MALER and VVS.
		assertEquals(3, list.getAdapter().getCount());

		View tomrer = supplierRow(list, TOMRER);
		assertEquals("Tømrer Hansen ApS", text(tomrer, R.id.status_list_supplier_item_suppliername));
		assertEquals("(Rating: 4.3)", text(tomrer, R.id.status_list_supplier_item_ratingtxt));
		assertEquals(4.3f, ((RatingBar) tomrer.findViewById(R.id.status_list_supplier_item_rating)).getRating(), 0.01);
		assertEquals("01-12-2026 10:00:00", text(tomrer, R.id.status_list_supplier_item_nextactiontime));
		// TOMRER's dialog badge matches the 2 that pushCount reads from MAPI in the dialog test.
		assertEquals("2", text(tomrer, R.id.dialog_tv_badge));
		assertTrue(tomrer.findViewById(R.id.supplier_dialog_button).isEnabled());
		assertTrue(tomrer.findViewById(R.id.supplier_offer_button).isEnabled());
		assertEquals(View.GONE, tomrer.findViewById(R.id.is_app_user_text).getVisibility());

		assertEquals("1", text(supplierRow(list, MALER), R.id.offer_tv_badge));

		// No craftsman found yet: the waiting text instead of a list.
		final AssignmentActivity none = open(1002);
		// The no-suppliers message is filled in after loading, so both its presence and its text
		// are awaited.
		waitUntil(() -> none.findViewById(R.id.status_no_suppliers_message) != null && text(none, R.id.status_no_suppliers_message)
				.equals("Nordvik Service er ved at finde en håndværker til din opgave"));
		assertEquals(View.VISIBLE, none.findViewById(R.id.status_fragment_message_layout).getVisibility());
	}

	@Test
	public void craftsmanOutsideTheAppHasNoDialogOrOffers() throws Exception {
		ListView list = overview(open(1001));
		View vvs = supplierRow(list, VVS);
		assertEquals("Håndværker er ny i netværket", text(vvs, R.id.status_list_supplier_item_ratingtxt));
		assertEquals(View.GONE, vvs.findViewById(R.id.status_list_supplier_item_rating).getVisibility());
		assertEquals(View.VISIBLE, vvs.findViewById(R.id.is_app_user_text).getVisibility());
		assertFalse(vvs.findViewById(R.id.supplier_dialog_button).isEnabled());
		assertFalse(vvs.findViewById(R.id.supplier_offer_button).isEnabled());
		assertEquals(View.GONE, vvs.findViewById(R.id.dialog_tv_badge).getVisibility());
		// The same in a row recycled from the carpenter's, an app user's.
		View recycled = list.getAdapter().getView(list.getPositionForView(vvs),
				list.getAdapter().getView(list.getPositionForView(supplierRow(list, TOMRER)), null, list), list);
		assertEquals(View.VISIBLE, recycled.findViewById(R.id.is_app_user_text).getVisibility());
		assertFalse(recycled.findViewById(R.id.supplier_dialog_button).isEnabled());
		assertFalse(recycled.findViewById(R.id.supplier_offer_button).isEnabled());

		// Opened inline rather than through info, because this craftsman has no ratings and info
		// waits for one; the name is awaited instead.
		vvs.findViewById(R.id.supplier_info_button).performClick();
		final SupplierViewActivity info = follow(SupplierViewActivity.class);
		waitUntil(() -> text(info, R.id.supplier_view_activity_info_suppliername).equals("VVS Nielsen"));
		assertEquals("0", text(info, R.id.supplier_view_activity_info_ratingscount));
		assertFalse(info.findViewById(R.id.supplier_view_activity_info_btnSendMessage).isEnabled());
	}

	@Test
	public void craftsmanInfoShowsDetailsRatingsAndContacts() throws Exception {
		SupplierViewActivity info = info(TOMRER);
		assertEquals("Tømrer Hansen ApS", text(info, R.id.supplier_view_activity_info_suppliername));
		assertEquals("CVR: 12345678", text(info, R.id.supplier_view_activity_info_suppliercvr));
		assertEquals("Adresse: Værkstedsvej 3", text(info, R.id.supplier_view_activity_info_supplieraddress));
		assertEquals("By: 8200 Aarhus N", text(info, R.id.supplier_view_activity_info_suppliercity));
		assertEquals("Email: tomrer@example.dk", text(info, R.id.supplier_view_activity_info_supplieremail));
		assertEquals("Telefon: 86101010", text(info, R.id.supplier_view_activity_info_supplierphone));
		assertEquals("3", text(info, R.id.supplier_view_activity_info_ratingscount));

		// Best first; a rating without text has no description line.
		ViewGroup ratings = (ViewGroup) info.findViewById(R.id.supplier_ratings_list);
		assertEquals(3, ratings.getChildCount());
		// Rating rows hold the title, description and rating text at children 0, 2 and 4, with
		// other views in between, so a row with all of them has at least five children.
		ViewGroup best = (ViewGroup) ratings.getChildAt(0);
		assertEquals("Udskiftning af vinduer", ((TextView) best.getChildAt(0)).getText().toString());
		assertEquals("Flot og hurtigt arbejde.", ((TextView) best.getChildAt(2)).getText().toString());
		assertEquals("(Rating: 5.0)", ((TextView) best.getChildAt(4)).getText().toString());
		// The last-placed rating has 4 children, one short of the five that a row with a
		// description reaches.
		assertEquals(4, ((ViewGroup) ratings.getChildAt(2)).getChildCount());

		info.findViewById(R.id.supplier_view_activity_info_btnCallSupplier).performClick();
		// The call button only opens the dialer with the number as a tel: URI; ACTION_DIAL does
		// not place the call.
		Intent call = nextStarted();
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		assertEquals("tel:86101010", call.getDataString());

		info.findViewById(R.id.supplier_view_activity_info_btnSendMessage).performClick();
		MessageActivity dialog = follow(MessageActivity.class);
		assertEquals("Dialog: Tømrer Hansen ApS", text(dialog, R.id.separator));
	}

	@Test
	public void rateCraftsmanFromInfo() throws Exception {
		SupplierViewActivity info = info(MALER);
		// The count is read before rating, so the checks below hold whatever ratings MALER already
		// has.
		int before = mapi(() -> ServiceWrapper.getSupplierFull(guid, MALER)).getTotalNumberRatings();
		info.findViewById(R.id.supplier_view_activity_info_btnRateSupplier).performClick();
		RateSupplierActivity rate = follow(RateSupplierActivity.class);
		assertEquals("Bedøm Maler Jensen", text(rate, R.id.rate_supplier_activity_header));
		((RatingBar) rate.findViewById(R.id.rate_supplier_rating)).setRating(5);
		((EditText) rate.findViewById(R.id.rate_supplier_comment)).setText("Flot maling");
		((CheckBox) rate.findViewById(R.id.rate_supplier_radiobutton_ja)).setChecked(true);
		rate.findViewById(R.id.rate_supplier_btnSendRating).performClick();
		waitForToast("Tak, bedømmelsen er sendt");
		assertTrue(rate.isFinishing());
		assertEquals(before + 1, mapi(() -> ServiceWrapper.getSupplierFull(guid, MALER)).getTotalNumberRatings());
		// The comment just sent comes first in MAPI's top ratings.
		assertEquals("Flot maling", mapi(() -> ServiceWrapper.getSupplierTopRatings(guid, MALER)).get(0).getText());

		// MAPI refuses a rating of a craftsman not found on the assignment (no screen offers one
		// with the seed data, so the screen is started as the info screen starts it): told, stays.
		AssignmentModel windows = mapi(() -> ServiceWrapper.getAssignment(main, guid, 1003));
		RateSupplierActivity refused = start(RateSupplierActivity.class, new Intent(main, RateSupplierActivity.class)
				.putExtra("SupplierId", MALER).putExtra("Assignment", windows).putExtra("Name", "Maler Jensen"));
		((RatingBar) refused.findViewById(R.id.rate_supplier_rating)).setRating(2);
		refused.findViewById(R.id.rate_supplier_btnSendRating).performClick();
		waitForToast("Bedømmelsen kunne ikke sendes. Prøv venligst igen.");
		assertFalse(refused.isFinishing());
		// before + 1 is the count after the one accepted rating, so the refused rating added
		// nothing.
		assertEquals(before + 1, mapi(() -> ServiceWrapper.getSupplierFull(guid, MALER)).getTotalNumberRatings());
	}

	@Test
	public void dialogWithOneCraftsmanListsAndSends() throws Exception {
		View maler = supplierRow(overview(open(1001)), MALER);
		maler.findViewById(R.id.supplier_dialog_button).performClick();
		// The badge is hidden on the row as soon as the button is tapped, before the dialog screen
		// has loaded.
		assertEquals(View.GONE, maler.findViewById(R.id.dialog_tv_badge).getVisibility());
		final MessageActivity dialog = follow(MessageActivity.class);
		assertEquals("Dialog: Maler Jensen", text(dialog, R.id.separator));
		final ListView list = dialog.getListView();
		waitUntil(() -> list.getAdapter().getCount() == 1);
		assertEquals("Jeg kan male køkkenet, når tømreren er færdig.", message(list, 0));
		// Opening the dialog clears MALER's dialog count on MAPI while TOMRER's stays at 2: only
		// the opened craftsman's count is reset.
		waitUntil(() -> pushCount(MALER, PushChangesModel.PushType.Dialog) == 0);
		assertEquals(2, pushCount(TOMRER, PushChangesModel.PushType.Dialog));

		((EditText) dialog.findViewById(R.id.message_new_message)).setText("Hvornår kan du starte?");
		dialog.findViewById(R.id.message_btnNewMessage).performClick();
		waitUntil(() -> list.getAdapter().getCount() == 2);
		assertEquals("Hvornår kan du starte?", message(list, 1));
		// The input field is emptied after a successful send.
		assertEquals("", text(dialog, R.id.message_new_message));
		// MAPI lists the newest message first, so the one just sent is at index 0 there, while the
		// screen shows it last, at position 1.
		assertEquals("Hvornår kan du starte?", mapi(() -> ServiceWrapper.getMessages(guid, 1001, MALER, main)).get(0).getText());
		// TOMRER's dialog on 1001 still has its 3 messages; sending to MALER touches only that
		// dialog.
		assertEquals(3, mapi(() -> ServiceWrapper.getMessages(guid, 1001, TOMRER, main)).size());

		// Left while a send runs: the send goes on and takes its progress dialog away.
		((EditText) dialog.findViewById(R.id.message_new_message)).setText("Ring gerne i morgen");
		dialog.findViewById(R.id.message_btnNewMessage).performClick();
		// Taken right after the tap, so it is the progress dialog of this send.
		Dialog sending = ShadowDialog.getLatestDialog();
		// Pausing mimics leaving the screen while the send is under way.
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(dialog);
		// Both the dismissal and the third message are awaited: the send finished after the pause
		// and closed its own dialog.
		waitUntil(() -> !sending.isShowing() && list.getAdapter().getCount() == 3);
		assertEquals("Ring gerne i morgen", message(list, 2));
	}

	/**
	 * Builds a fresh row from the adapter instead of reading a laid-out child, so positions
	 * outside the visible rows work too.
	 */
	private static String message(ListView list, int position) {
		return text(list.getAdapter().getView(position, null, list), R.id.message_list_item_text);
	}

	/** The offers screen of one craftsman, once its list and the craftsman's conditions are in. */
	private OfferActivity offers(int assignment, int supplierId) throws Exception {
		View row = supplierRow(overview(open(assignment)), supplierId);
		row.findViewById(R.id.supplier_offer_button).performClick();
		// The offer badge is hidden on tap, before the offer screen opens.
		assertEquals(View.GONE, row.findViewById(R.id.offer_tv_badge).getVisibility());
		final OfferActivity offers = follow(OfferActivity.class);
		// Waits for exactly one offer row, so this helper fits a craftsman with a single offer on
		// the assignment; the three-offer test opens the screen inline.
		waitUntil(() -> ((ListView) offers.findViewById(R.id.list)).getChildCount() == 1);
		return offers;
	}

	/** Taps the one offer row, as the user does, and returns it. */
	private static View tapOffer(OfferActivity offers) {
		ListView list = (ListView) offers.findViewById(R.id.list);
		View row = list.getChildAt(0);
		// Sends an item click with position and id 0, as a tap on the first row does; the screen
		// then treats that offer as selected.
		list.performItemClick(row, 0, 0);
		return row;
	}

	private SupplierOfferModel offerOnMapi(int assignment, int supplierId) {
		// Takes MAPI's first offer, which is the only one for each pair this class reads this way.
		return mapi(() -> ServiceWrapper.getOffers(guid, assignment, supplierId)).get(0);
	}

	@Test
	public void offerViewedThenAcceptedOnceConditionsAreAccepted() throws Exception {
		final OfferActivity offers = offers(1001, TOMRER);
		assertEquals("Tilbud vedrørende Nyt køkken", offers.getSupportActionBar().getTitle().toString());
		// The expected price is built with the default locale's integer format, so the check
		// follows that locale's grouping; 68500 gets a comma or a dot as the thousands mark.
		String price = NumberFormat.getIntegerInstance().format(68500);
		View row = ((ListView) offers.findViewById(R.id.list)).getChildAt(0);
		// An undecided offer shows Afventer.
		assertEquals("Afventer", text(row, R.id.offer_list_item_status));
		assertEquals(price + ",-", text(row, R.id.offer_list_price_tag));
		tapOffer(offers);
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		// Tapping the offer shows a dialog with the price and description, and its negative button
		// opens the attachment.
		assertEquals("Pris inkl. moms: " + price + ",-\n\nBeskrivelse: Nyt køkken inkl. montering af skabe og bordplade.", dialogMessage());
		assertEquals("Åben vedhæftning", shown.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		// The tap also fills the date and price fields below the list; the price there ends in kr.
		// rather than the list's ,- form.
		assertEquals("04-12-2026", text(offers, R.id.offers_date));
		assertEquals("Pris inkl. moms: " + price + " kr.", text(offers, R.id.offers_price));
		// Viewing the offer marks it read on MAPI and clears TOMRER's offer count.
		waitUntil(() -> offerOnMapi(1001, TOMRER).getOfferReadDate() != null);
		waitUntil(() -> pushCount(TOMRER, PushChangesModel.PushType.Offer) == 0);

		// Conditions first: Accept stays off until they are accepted.
		final View accept = offers.findViewById(R.id.offer_button_accept);
		waitUntil(() -> offers.findViewById(R.id.conditions_layout).getVisibility() == View.VISIBLE);
		assertFalse(accept.isEnabled());
		offers.findViewById(R.id.supplier_condition_link).performClick();
		assertEquals("Betingelser Betaling netto 8 dage. Materialer faktureres efter forbrug.", dialogMessage());
		((CheckBox) offers.findViewById(R.id.checkBox_accept_conditions)).setChecked(true);
		assertTrue(accept.isEnabled());

		// The reply is required.
		accept.performClick();
		assertEquals("Besked mangler", ShadowToast.getTextOfLatestToast());
		// The refused accept sent nothing: MAPI's accepted flag is still null, meaning not yet
		// decided.
		assertNull(offerOnMapi(1001, TOMRER).isIsAccepted());

		EditText reply = (EditText) offers.findViewById(R.id.offers_replymessage);
		reply.setText("Ja tak, vi starter i januar");
		accept.performClick();
		// The row shows Accepteret at once; MAPI's flag and the emptied reply field follow once
		// the call returns.
		assertEquals("Accepteret", text(row, R.id.offer_list_item_status));
		waitUntil(() -> Boolean.TRUE.equals(offerOnMapi(1001, TOMRER).isIsAccepted()));
		waitUntil(() -> reply.getText().length() == 0);

		// Decided once: a second answer is refused on the screen and MAPI keeps the first.
		reply.setText("Nej alligevel");
		offers.findViewById(R.id.offer_button_decline).performClick();
		// Once the offer is decided, the decline is stopped with a dialog, and MAPI's true stays
		// unchanged.
		assertEquals("Tibudet er allerede blevet accepteret/afvist", dialogMessage());
		assertEquals("Accepteret", text(row, R.id.offer_list_item_status));
		assertTrue(offerOnMapi(1001, TOMRER).isIsAccepted());
	}

	@Test
	public void offerWithoutConditionsDeclinedWithReply() throws Exception {
		final OfferActivity offers = offers(1005, MALER);
		final View accept = offers.findViewById(R.id.offer_button_accept);
		// Accept is enabled once loading ends; with no conditions, there is no checkbox to tick
		// first.
		waitUntil(accept::isEnabled);
		assertEquals(View.GONE, offers.findViewById(R.id.conditions_layout).getVisibility());

		// Nothing chosen yet.
		EditText reply = (EditText) offers.findViewById(R.id.offers_replymessage);
		reply.setText("For dyrt");
		offers.findViewById(R.id.offer_button_decline).performClick();
		// A reply alone is not enough: without a selected offer, the decline is refused with a
		// toast.
		assertEquals("Der er ikke valgt et tilbud", ShadowToast.getTextOfLatestToast());

		View row = tapOffer(offers);
		// The reply typed earlier is still in the field and is sent with this decline.
		offers.findViewById(R.id.offer_button_decline).performClick();
		assertEquals("Afvist", text(row, R.id.offer_list_item_status));
		waitUntil(() -> Boolean.FALSE.equals(offerOnMapi(1005, MALER).isIsAccepted()));
	}

	/** The position of the offer row that shows the price. */
	private static int offerAt(ListView list, int price) {
		// Compares against the list's price text, formatted the way the screen formats it. The
		// child index returned doubles as the adapter position, which holds while the list shows
		// from its first row.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (text(list.getChildAt(i), R.id.offer_list_price_tag).equals(NumberFormat.getIntegerInstance().format(price) + ",-")) {
				return i;
			}
		}
		throw new AssertionError("no offer of " + price);
	}

	private static void answer(OfferActivity offers, int price, String reply, int button) {
		ListView list = (ListView) offers.findViewById(R.id.list);
		int i = offerAt(list, price);
		// Both position and id are passed as the child index.
		list.performItemClick(list.getChildAt(i), i, i);
		((EditText) offers.findViewById(R.id.offers_replymessage)).setText(reply);
		offers.findViewById(button).performClick();
	}

	@Test
	public void failedAnswerIsToldAndUndoneWhileAnotherAnswerRuns() throws Exception {
		// Signs in as the craftsman through the web channel and adds two offers, so MALER has
		// three on 1001: the seeded one plus 3000 and 1500.
		String maler = ServiceWrapper.loginUser("maler", "maler123", "web", 1).getUserId();
		ServiceWrapper.createOffer(maler, 1001, "Maling af gangen.", "3000");
		ServiceWrapper.createOffer(maler, 1001, "Maling af døre og karme.", "1500");
		supplierRow(overview(open(1001)), MALER).findViewById(R.id.supplier_offer_button).performClick();
		final OfferActivity offers = follow(OfferActivity.class);
		final ListView list = (ListView) offers.findViewById(R.id.list);
		waitUntil(() -> list.getChildCount() == 3 && offers.findViewById(R.id.offer_button_accept).isEnabled());
		// The hall offer was declined on another device after the screen loaded.
		for (SupplierOfferModel o : ServiceWrapper.getOffers(guid, 1001, MALER)) {
			if (o.getPrice() == 3000) {
				ServiceWrapper.setOfferAcepted(o.getId(), "false", "Nej tak");
			}
		}

		// The accept of 3000 and the decline of 1500 are sent back to back, so the second starts
		// while the first may still be running.
		answer(offers, 3000, "Ja tak", R.id.offer_button_accept);
		answer(offers, 1500, "Nej tak", R.id.offer_button_decline);
		// The failed accept is reported with a toast and its row goes back to Afventer, while the
		// decline of 1500 stays on the screen and reaches MAPI.
		waitUntil(() -> "Der skete en fejl".equals(ShadowToast.getTextOfLatestToast())
				&& "Afventer".equals(text(list.getChildAt(offerAt(list, 3000)), R.id.offer_list_item_status)));
		assertEquals("Afvist", text(list.getChildAt(offerAt(list, 1500)), R.id.offer_list_item_status));
		waitUntil(() -> mapi(() -> ServiceWrapper.getOffers(guid, 1001, MALER)).stream().anyMatch(o -> o.getPrice() == 1500 && Boolean.FALSE.equals(o.isIsAccepted())));
		// MAPI as seeded again, as the other tests read the painter's offers on 1001.
		mapiGone();
		mapiBack();
	}

	@Test
	public void offersAnswerableOnceAFailedLoadIsFollowedByOne() throws Exception {
		// The row is found before MAPI goes away, since the overview itself needs MAPI to load.
		View row = supplierRow(overview(open(1001)), MALER);
		mapiGone();
		row.findViewById(R.id.supplier_offer_button).performClick();
		final OfferActivity offers = follow(OfferActivity.class);
		final View accept = offers.findViewById(R.id.offer_layout_accept);
		// With the load failed, the accept area stays hidden, so no offer can be answered.
		waitUntil(() -> accept.getVisibility() == View.GONE);
		mapiBack();
		// Pausing and then resuming runs the screen's load again, now with MAPI back.
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(offers);
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(offers);
		waitUntil(() -> ((ListView) offers.findViewById(R.id.list)).getChildCount() == 1);
		assertEquals(View.VISIBLE, accept.getVisibility());
		assertEquals(View.VISIBLE, offers.findViewById(R.id.offers_replymessage).getVisibility());
		assertEquals("Tilbud vedrørende Nyt køkken", offers.getSupportActionBar().getTitle().toString());
	}

	@Test
	public void mapOfCraftsmansAddress() throws Exception {
		info(TOMRER).findViewById(R.id.supplier_view_activity_info_contact_map).performClick();
		MapActivity map = follow(MapActivity.class);
		// The map screen passes the address on in a geo intent and closes itself.
		assertTrue(map.isFinishing());
		Intent geo = nextStarted();
		assertEquals(Intent.ACTION_VIEW, geo.getAction());
		// Decoded because the address in the URI is percent-encoded; the query joins the street
		// with the postcode and city.
		assertEquals("geo:0,0?q=Værkstedsvej 3, 8200 Aarhus N", Uri.decode(geo.getDataString()));
	}

	@Test
	public void pictureFullSizeFromPicturesTab() throws Exception {
		final AssignmentActivity a = open(1001);
		// Page 2 is the pictures tab.
		a.getmViewPager().setCurrentItem(2);
		// The grid exists only once that page's fragment is built, and its two thumbnails load
		// later.
		waitUntil(() -> a.findViewById(R.id.billede_grid) != null && ((GridView) a.findViewById(R.id.billede_grid)).getChildCount() == 2);
		GridView grid = (GridView) a.findViewById(R.id.billede_grid);
		// Opens the second picture.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		ShowImageActivity show = follow(ShowImageActivity.class);
		final ImageView image = (ImageView) show.findViewById(R.id.showimage_imageview);
		// The full picture loads in the background, so the test waits until the drawable is a
		// bitmap.
		waitUntil(() -> image.getDrawable() instanceof BitmapDrawable);
		Bitmap b = ((BitmapDrawable) image.getDrawable()).getBitmap();
		assertEquals(320, b.getWidth());
		assertEquals(0xffd9822b, b.getPixel(10, 10));
	}
}
