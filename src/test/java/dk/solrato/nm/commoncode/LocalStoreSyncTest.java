/*
 * Checks the app's local assignment store and its sync with MAPI by calling ServiceWrapper as the
 * screens do, then reading the store through AssignmentDataSource or MAPI through atMapi. Each
 * test first signs the customer in, which loads MAPI's assignments into the store and sets guid.
 * It then pauses the activities, so only the test's own refresh and sync calls move data. Local
 * edits wait until syncNewLocalAssignment sends them, and its result tells whether MAPI accepted
 * every one.
 */
package dk.solrato.nm.commoncode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.Arrays;

import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import dk.solrato.nm.commoncode.database.AssignmentDataSource;
import dk.solrato.nm.commoncode.model.AssignmentModel;
import dk.solrato.nm.commoncode.model.AssignmentStatus;
import dk.solrato.nm.commoncode.model.CustomerModel;
import dk.solrato.nm.commoncode.model.PictureModel;
import dk.solrato.nm.commoncode.util.ServiceWrapper;
import dk.solrato.nm.commoncode.view.MainActivity;

/**
 * The local store and its sync with MAPI, through ServiceWrapper as the screens call it.
 */
public class LocalStoreSyncTest extends AppTestBase {
	/**
	 * The application context serves both the store and the ServiceWrapper calls that need one.
	 */
	private final Context c = RuntimeEnvironment.getApplication();
	private String guid;

	/** Signs the customer in, waits for the first load into the store and stops the sync timer. */
	private void signInCustomer() throws Exception {
		MainActivity main = signIn("kunde", "kunde123");
		guid = main.getCurrentUserId();
		pauseActivities();
	}

	/**
	 * Built as local and New, with a customer whose ids are zero. addAssignment writes the stored
	 * ids back into this object, and the tests read them from it afterwards.
	 */
	private static AssignmentModel newAssignment(String title) {
		AssignmentModel a = new AssignmentModel();
		a.setName(title);
		a.setDescription("Fliser og nyt toilet.");
		a.setStatus(AssignmentStatus.New);
		a.setIsLocal(true);
		a.setCustomer(new CustomerModel(0, 0, "Karen Kunde", "Birkevej 12", "8000", "Aarhus C", "kunde@example.dk", "20304050"));
		return a;
	}

	private static PictureModel newPicture(int color) {
		// A 4 by 3 bitmap in one colour is enough for sameAs to tell whether it came back from the
		// store unchanged.
		Bitmap b = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		PictureModel p = new PictureModel();
		p.setIsLocal(true);
		p.setThumbnail(b);
		return p;
	}

	private AssignmentModel local(int internalId) {
		// A new data source is opened and closed on each call, so the result comes from the
		// database, not from a model held in memory.
		AssignmentDataSource db = new AssignmentDataSource(c);
		db.open();
		AssignmentModel a = db.getLocalAssignment(internalId);
		db.close();
		return a;
	}

	@Test
	public void storesAssignmentWithCustomerAndPicture() throws Exception {
		signInCustomer();
		AssignmentModel a = newAssignment("Nyt badeværelse");
		PictureModel p = newPicture(Color.RED);
		a.getPictures().add(p);
		ServiceWrapper.addAssignment(c, a);

		AssignmentModel back = local(a.getInternalId());
		assertEquals("Nyt badeværelse", back.getName());
		assertEquals(AssignmentStatus.New, back.getStatus());
		assertTrue(back.getIsLocal());
		assertFalse(back.getIsExternal());
		// An assignment that has never synced comes back with empty strings, not null, for its
		// display id and reminder.
		assertEquals("", back.getDisplayId());
		assertEquals("", back.getReminder());
		CustomerModel customer = back.getCustomer();
		// The customer keeps the id it got on insert and points back to its assignment by internal
		// id.
		assertEquals(a.getCustomer().getInternalId(), customer.getInternalId());
		assertEquals(a.getInternalId(), customer.getInternalAssignmentId());
		assertEquals(Arrays.asList("Karen Kunde", "Birkevej 12", "8000", "Aarhus C", "kunde@example.dk", "20304050"),
				Arrays.asList(customer.getName(), customer.getAddress(), customer.getZipcode(), customer.getCity(),
						customer.getEmail(), customer.getTelephone()));
		assertEquals(1, back.getPictures().size());
		PictureModel pb = back.getPictures().get(0);
		assertEquals(p.getInternalId(), pb.getInternalId());
		assertTrue(pb.getIsLocal());
		assertTrue(p.getThumbnail().sameAs(pb.getThumbnail()));
	}

	@Test
	public void updatesStoredAssignmentFromMapi() throws Exception {
		signInCustomer();
		AssignmentModel before = ServiceWrapper.getAssignment(c, guid, 1002);
		assertEquals(AssignmentStatus.New, before.getStatus());
		// Changed on MAPI only, so the store still holds New until the refresh below.
		ServiceWrapper.changeUpdateAssignmentStatus(guid, "1002", "Pending");

		ServiceWrapper.refreshAssignments(c, guid);

		AssignmentModel after = ServiceWrapper.getAssignment(c, guid, 1002);
		assertEquals(AssignmentStatus.Pending, after.getStatus());
		// The same internal id shows that the refresh updated the stored assignment in place,
		// keeping its customer and pictures, rather than adding a new one.
		assertEquals(before.getInternalId(), after.getInternalId());
		assertEquals("Karen Kunde", after.getCustomer().getName());
		assertEquals(before.getPictures().size(), after.getPictures().size());
	}

	@Test
	public void localEditAndStatusChangeReachMapi() throws Exception {
		signInCustomer();
		AssignmentModel a = ServiceWrapper.getAssignment(c, guid, 1005);
		ServiceWrapper.updateAssignment(c, guid, a.getInternalId(), "Maling af stue og gang", a.getDescription(),
				a.getReminder(), "Husk loftet & listerne");
		a = local(a.getInternalId());
		assertEquals("Maling af stue og gang", a.getName());
		a.setStatus(AssignmentStatus.Closed);
		ServiceWrapper.changeAssignmentStatus(c, a.getInternalId(), AssignmentStatus.Closed, a);

		// True here means MAPI accepted both the edit and the status change.
		assertTrue(ServiceWrapper.syncNewLocalAssignment(c, guid));

		AssignmentModel m = atMapi(c, guid, 1005);
		assertEquals("Maling af stue og gang", m.getName());
		assertEquals("Husk loftet & listerne", m.getUserNote());
		assertEquals(AssignmentStatus.Closed, m.getStatus());
	}

	@Test
	public void newAssignmentAndItsPictureReachMapi() throws Exception {
		signInCustomer();
		AssignmentModel a = ServiceWrapper.addAssignment(c, newAssignment("Ny carport"));
		ServiceWrapper.addLocalPictures(c, new ArrayList<PictureModel>(Arrays.asList(newPicture(Color.BLUE))),
				a.getInternalId());

		assertTrue(ServiceWrapper.syncNewLocalAssignment(c, guid));

		AssignmentModel stored = local(a.getInternalId());
		// After sync, the assignment is no longer local and carries MAPI's id and a display id;
		// its picture has MAPI's id too.
		assertFalse(stored.getIsLocal());
		assertTrue(stored.getExternalId() > 0);
		assertFalse(stored.getDisplayId().isEmpty());
		int pictureId = stored.getPictures().get(0).getExternalId();
		assertTrue(pictureId > 0);
		assertEquals("Ny carport", atMapi(c, guid, stored.getExternalId()).getName());
		ArrayList<PictureModel> atMapi = ServiceWrapper.getExternalAssignmentPictures(c, guid, stored.getExternalId());
		assertEquals(1, atMapi.size());
		assertEquals(pictureId, atMapi.get(0).getExternalId());
	}

	/** The calls no screen makes yet, and MAPI's refusals in the shape each kind of call reads. */
	@Test
	public void accountInfoAndPictureDeltaAndRefusals() throws Exception {
		signInCustomer();
		Gson gson = new Gson();
		assertEquals("{\"Name\":\"Karen Kunde\",\"Email\":\"kunde@example.dk\",\"Telephone\":\"20304050\"}",
				gson.toJson(ServiceWrapper.getRequesterAccountInfo(guid)));
		String craftsman = ServiceWrapper.loginUser("tomrer", "tomrer123", "web", 1).getUserId();
		assertEquals("Tømrer Hansen ApS", gson.toJsonTree(ServiceWrapper.getAccountInfo(craftsman)).getAsJsonObject().get("Name").getAsString());
		AssignmentModel windows = ServiceWrapper.getAssignment(c, guid, 1003);
		PictureModel added = ServiceWrapper.addPicture(craftsman, 1003, newPicture(Color.GREEN).getThumbnail());
		// The delta holds only pictures that MAPI has and the stored assignment lacks: here, just
		// the one added above.
		ArrayList<PictureModel> delta = ServiceWrapper.getExternalPicturesDelta(c, guid, 1003, windows.getInternalId());
		assertEquals(1, delta.size());
		assertEquals(added.getExternalId(), delta.get(0).getExternalId());

		// An unknown user gives an object with no fields set, which Gson writes as {} because it
		// skips nulls by default.
		assertEquals("{}", gson.toJson(ServiceWrapper.getAccountInfo("ukendt")));
		// MAPI's refusals, in each call's own shape: false for an offer it won't change, an error
		// text for assignment 1004, and an empty list of craftsmen.
		assertFalse(ServiceWrapper.setOfferAcepted(303, "false", "Nej"));
		assertEquals("Ukendt opgave", ServiceWrapper.reportUserPushedRingReport(guid, 1004));
		assertTrue(ServiceWrapper.getAssignedSuppliers(guid, 1004).isEmpty());
	}

	@Test
	public void refusedCommandStaysForNextSync() throws Exception {
		signInCustomer();
		AssignmentModel a = ServiceWrapper.getAssignment(c, guid, 1001);
		PictureModel craftsmans = null;
		for (PictureModel p : a.getPictures()) {
			// If several pictures have MAPI id 202, the loop keeps the last one.
			if (p.getExternalId() == 202) {
				craftsmans = p;
			}
		}
		ServiceWrapper.removeLocalPicture(c, craftsmans);
		ServiceWrapper.updateAssignment(c, guid, a.getInternalId(), a.getName(), a.getDescription(), a.getReminder(), "Ring først");

		// False because MAPI refuses to remove picture 202; the note change in the same sync still
		// reaches MAPI.
		assertFalse(ServiceWrapper.syncNewLocalAssignment(c, guid));

		assertEquals("Ring først", atMapi(c, guid, 1001).getUserNote());
		assertEquals(2, ServiceWrapper.getExternalAssignmentPictures(c, guid, 1001).size());
		AssignmentDataSource db = new AssignmentDataSource(c);
		db.open();
		// The refused removal leaves picture 202 in the store.
		assertNotNull(db.getPicture(202));
		db.close();
		// Still false on a second run, because the refused command was kept and sent again.
		assertFalse(ServiceWrapper.syncNewLocalAssignment(c, guid));
	}
}
