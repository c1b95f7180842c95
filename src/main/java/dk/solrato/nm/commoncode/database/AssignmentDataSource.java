/*
 * Wraps one SQLiteDatabase opened by open or openWrite, so every other method needs one of those
 * calls first; begin, success and end bracket a transaction that the caller controls. An
 * assignment is written together with its requester and picture rows, which are keyed by the
 * assignment's internal id, and reads rebuild the model from those three tables. Local changes are
 * queued as command rows by addCommand and later pushed by synchronize, which sends each one to
 * ServiceWrapper through send and writes back the ids that MAPI returns.
 */
package dk.solrato.nm.commoncode.database;

import static dk.solrato.nm.commoncode.database.DatabaseHelper.*;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import dk.solrato.nm.commoncode.model.AssignmentChangeType;
import dk.solrato.nm.commoncode.model.AssignmentFieldType;
import dk.solrato.nm.commoncode.model.AssignmentModel;
import dk.solrato.nm.commoncode.model.CustomerModel;
import dk.solrato.nm.commoncode.model.PictureModel;
import dk.solrato.nm.commoncode.model.SynchronizationCommand;
import dk.solrato.nm.commoncode.model.SynchronizationResult;
import dk.solrato.nm.commoncode.util.ServiceWrapper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * The local store over DatabaseHelper's tables: assignments with their requester and pictures, and
 * the commands that wait to be sent to MAPI. Text columns that hold null read back as "".
 */
public class AssignmentDataSource {

	private static final String Tag = AssignmentDataSource.class.getSimpleName();

	private final DatabaseHelper dbHelper;
	/**
	 * Set by open or openWrite; any query made before either call throws NullPointerException.
	 */
	private SQLiteDatabase database;

	public AssignmentDataSource(Context context) {
		dbHelper = new DatabaseHelper(context);
	}

	public void open() {
		database = dbHelper.getReadableDatabase();
	}

	public void openWrite() {
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * The order of use is begin, the writes, success, then end; calling end without success rolls
	 * the writes back.
	 */
	public void begin() {
		database.beginTransaction();
	}

	public void success() {
		database.setTransactionSuccessful();
	}

	public void end() {
		database.endTransaction();
	}

	public void wipeData() {
		dbHelper.deleteAll(database);
		dbHelper.createAll(database);
	}

	/**
	 * Gives the assignment and its customer their new internal ids, and stores its pictures.
	 */
	public void addAssignment(AssignmentModel a) {
		// insert returns the new row id, or -1 on failure, and that value becomes the model's
		// internal id.
		int id = (int) database.insert(TABLE_ASSIGNMENTS, null, assignmentValues(a));
		a.setInternalId(id);
		CustomerModel c = a.getCustomer();
		if (c != null) {
			c.setInternalAssignmentId(id);
			ContentValues v = customerValues(c);
			// customerValues leaves out the link column, so it is added here;
			// updateLocalAssignment reuses customerValues without it, which leaves the link
			// unchanged.
			v.put(COLUMN_REQUESTER_INTERNAL_ASSIGNMENT_ID, id);
			c.setInternalId((int) database.insert(TABLE_REQUESTERS, null, v));
		}
		if (a.getPictures() != null) {
			for (PictureModel p : a.getPictures()) {
				// Each picture row points at the same new assignment id.
				addPicture(id, p);
			}
		}
	}

	/**
	 * Finds the row by internal id when the model has one, else by external id (models from MAPI
	 * carry none), and updates its customer too.
	 */
	public void updateLocalAssignment(AssignmentModel a) {
		// Example: a model from MAPI with internal id 0 and external id 42 gives the clause
		// external_id=? with the argument "42".
		boolean local = a.getInternalId() > 0;
		String where = (local ? COLUMN_ASSIGNMENTS_ID : COLUMN_ASSIGNMENTS_EXTERNAL_ID) + "=?";
		String[] args = args(local ? a.getInternalId() : a.getExternalId());
		database.update(TABLE_ASSIGNMENTS, assignmentValues(a), where, args);
		if (a.getCustomer() != null) {
			// The same where clause and arguments pick the requester through a subquery on the
			// assignment rows, so it is matched the same way. An assignment without a requester
			// row gets none from this update.
			database.update(TABLE_REQUESTERS, customerValues(a.getCustomer()),
					COLUMN_REQUESTER_INTERNAL_ASSIGNMENT_ID + " IN (SELECT " + COLUMN_ASSIGNMENTS_ID
					+ " FROM " + TABLE_ASSIGNMENTS + " WHERE " + where + ")", args);
		}
	}

	/**
	 * @return the assignment with this MAPI id, or null when none is stored.
	 */
	public AssignmentModel getAssignment(int externalId) {
		// If several rows share an external id, the one with the lowest internal id is returned,
		// because getAssignments orders by that id.
		ArrayList<AssignmentModel> list = getAssignments(COLUMN_ASSIGNMENTS_EXTERNAL_ID + "=?", args(externalId));
		return list.isEmpty() ? null : list.get(0);
	}

	public AssignmentModel getLocalAssignment(int internalId) {
		ArrayList<AssignmentModel> list = getAssignments(COLUMN_ASSIGNMENTS_ID + "=?", args(internalId));
		return list.isEmpty() ? null : list.get(0);
	}

	public ArrayList<AssignmentModel> getAllAssignments() {
		return getAssignments(null, null);
	}

	public int getAssignmentCount() {
		return (int) DatabaseUtils.queryNumEntries(database, TABLE_ASSIGNMENTS);
	}

	/**
	 * Uses only the first matching requester row and returns null when the assignment has none.
	 */
	public CustomerModel getRequesterForAssignment(int internalAssignmentId) {
		Cursor c = database.query(TABLE_REQUESTERS, null, COLUMN_REQUESTER_INTERNAL_ASSIGNMENT_ID + "=?",
				args(internalAssignmentId), null, null, null);
		try {
			return !c.moveToFirst() ? null : new CustomerModel(
					c.getInt(c.getColumnIndexOrThrow(COLUMN_REQUESTER_ID)), internalAssignmentId,
					text(c, COLUMN_REQUESTER_NAME), text(c, COLUMN_REQUESTER_ADDRESS),
					text(c, COLUMN_REQUESTER_ZIPCODE), text(c, COLUMN_REQUESTER_CITY),
					text(c, COLUMN_REQUESTER_EMAIL), text(c, COLUMN_REQUESTER_TELEPHONE));
		} finally {
			c.close();
		}
	}

	/**
	 * Stores the picture, its thumbnail as PNG bytes, and gives it its new internal id.
	 */
	public long addPicture(int internalAssignmentId, PictureModel p) {
		ContentValues v = new ContentValues();
		v.put(COLUMN_PICTURES_INTERNAL_ASSIGNMENT_ID, internalAssignmentId);
		v.put(COLUMN_PICTURES_IS_LOCAL, p.getIsLocal() ? 1 : 0);
		v.put(COLUMN_PICTURES_EXTERNAL_ID, p.getExternalId());
		v.put(COLUMN_PICTURES_URL_THUMBNAIL, p.getUrlThumbnail());
		v.put(COLUMN_PICTURES_URL_FULL, p.getUrlFull());
		v.put(COLUMN_PICTURES_ORIGINAL_PATH, p.getOriginalPath());
		v.put(COLUMN_PICTURES_TYPE, p.getType());
		// Without a thumbnail the data column is left unset, and getPictures then reads the
		// picture back with no thumbnail set.
		if (p.getThumbnail() != null) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// PNG is lossless, so the quality value 100 has no effect.
			p.getThumbnail().compress(Bitmap.CompressFormat.PNG, 100, out);
			v.put(COLUMN_PICTURES_DATA, out.toByteArray());
		}
		long id = database.insert(TABLE_PICTURES, null, v);
		// A failed insert's -1 becomes the picture's internal id.
		p.setInternalId((int) id);
		p.setInternalAssignmentId(internalAssignmentId);
		return id;
	}

	/**
	 * @return the picture with this MAPI id and its stored thumbnail, or null when none is stored.
	 */
	public PictureModel getPicture(int externalId) {
		ArrayList<PictureModel> list = getPictures(COLUMN_PICTURES_EXTERNAL_ID + "=?", args(externalId));
		return list.isEmpty() ? null : list.get(0);
	}

	public ArrayList<PictureModel> getPicturesForAssignment(int internalId) {
		return getPictures(COLUMN_PICTURES_INTERNAL_ASSIGNMENT_ID + "=?", args(internalId));
	}

	/**
	 * Removes only the local row; nothing is queued for MAPI here.
	 */
	public void deletePicture(int internalId) {
		database.delete(TABLE_PICTURES, COLUMN_PICTURES_ID + "=?", args(internalId));
	}

	public void addCommand(int internalAssignmentId, AssignmentChangeType type, AssignmentFieldType field, String value) {
		ContentValues v = new ContentValues();
		v.put(COLUMN_COMMANDS_INTERNAL_ASSIGNMENT_ID, internalAssignmentId);
		v.put(COLUMN_COMMANDS_TYPE, type.name());
		v.put(COLUMN_COMMANDS_FIELD, field.name());
		v.put(COLUMN_COMMANDS_VALUE, value);
		// The timestamp orders the queue in synchronize; commands added in the same millisecond
		// fall back to row id order.
		v.put(COLUMN_COMMANDS_DATE, System.currentTimeMillis());
		database.insert(TABLE_COMMANDS, null, v);
	}

	/**
	 * Sends the stored commands to MAPI, oldest first. Each one MAPI accepted is deleted, the
	 * others stay for the next call.
	 *
	 * @return whether every command went.
	 */
	public boolean synchronize(String userGuid) {
		// Each entry is {command row id, internal assignment id}, kept in step with commands by
		// index.
		ArrayList<int[]> ids = new ArrayList<int[]>();
		ArrayList<SynchronizationCommand> commands = new ArrayList<SynchronizationCommand>();
		Cursor c = database.query(TABLE_COMMANDS, null, null, null, null, null,
				COLUMN_COMMANDS_DATE + ", " + COLUMN_COMMANDS_ID);
		try {
			while (c.moveToNext()) {
				ids.add(new int[] { c.getInt(c.getColumnIndexOrThrow(COLUMN_COMMANDS_ID)),
						c.getInt(c.getColumnIndexOrThrow(COLUMN_COMMANDS_INTERNAL_ASSIGNMENT_ID)) });
				// valueOf throws on a stored name that is not a constant of the enum; the finally
				// still closes the cursor, but synchronize then ends with that exception.
				commands.add(new SynchronizationCommand(
						AssignmentChangeType.valueOf(text(c, COLUMN_COMMANDS_TYPE)),
						AssignmentFieldType.valueOf(text(c, COLUMN_COMMANDS_FIELD)),
						text(c, COLUMN_COMMANDS_VALUE)));
			}
		} finally {
			c.close();
		}
		boolean all = true;
		for (int i = 0; i < commands.size(); i++) {
			boolean sent = false;
			// A thrown error counts as not sent, so one failing command does not stop the rest.
			try {
				sent = send(userGuid, commands.get(i), ids.get(i)[1]);
			} catch (Exception e) {
				Log.e(Tag, "Command not sent.", e);
			}
			if (sent) {
				// Only commands that were sent are deleted; failed ones keep their row and date
				// for the next call.
				database.delete(TABLE_COMMANDS, COLUMN_COMMANDS_ID + "=?", args(ids.get(i)[0]));
			}
			// Example: results of true, false and true delete the first and third rows and return
			// false.
			all &= sent;
		}
		return all;
	}

	private boolean send(String userGuid, SynchronizationCommand command, int internalId) throws Exception {
		ContentValues v = new ContentValues();
		// Deleting a picture needs no assignment row, so this case is handled before the lookup.
		if (command.getField() == AssignmentFieldType.Picture
				&& command.getType() == AssignmentChangeType.Deleted) {
			// ServiceWrapper.removeLocalPicture gives the picture's MAPI id as the value.
			SynchronizationResult r = ServiceWrapper.RemovePicture(Integer.parseInt(command.getValue()), userGuid);
			if (r == null || !r.getIsSuccess()) {
				return false;
			}
			// Removes the local row by the MAPI id that the command carries.
			database.delete(TABLE_PICTURES, COLUMN_PICTURES_EXTERNAL_ID + "=?", new String[] { command.getValue() });
			return true;
		}
		// The assignment is re-read for each command, so ids written by an earlier command in the
		// same pass are already visible.
		AssignmentModel a = getLocalAssignment(internalId);
		if (a == null) {
			// Returns false, so the command stays queued.
			return false;
		}
		if (command.getField() == AssignmentFieldType.NewAssignment) {
			SynchronizationResult r = ServiceWrapper.synchronizeNewAssignment(userGuid, command, a);
			if (r == null || !r.getIsSuccess()) {
				return false;
			}
			// Saves MAPI's ids and clears the local flag, so later commands for this assignment
			// pass the external id check below.
			v.put(COLUMN_ASSIGNMENTS_EXTERNAL_ID, r.getExternalId());
			v.put(COLUMN_ASSIGNMENTS_DISPLAY_ID, r.getDisplayId());
			v.put(COLUMN_ASSIGNMENTS_IS_LOCAL, 0);
			database.update(TABLE_ASSIGNMENTS, v, COLUMN_ASSIGNMENTS_ID + "=?", args(internalId));
			return true;
		}
		// Edits to an assignment that is not on MAPI yet wait here. Since commands go oldest
		// first, a NewAssignment queued before them sets the external id in the same pass.
		if (a.getExternalId() == 0) {
			return false;
		}
		if (command.getField() != AssignmentFieldType.Picture) {
			SynchronizationResult r = ServiceWrapper.synchronizeExistingAssignment(userGuid, command, a);
			return r != null && r.getIsSuccess();
		}
		// ServiceWrapper.addLocalPictures gives the picture's internal id as the value.
		ArrayList<PictureModel> pictures = getPictures(COLUMN_PICTURES_ID + "=?", new String[] { command.getValue() });
		if (pictures.isEmpty()) {
			// Deleted before it was sent: nothing is left to upload.
			return true;
		}
		// Uploads the stored thumbnail, not the file at the original path.
		PictureModel uploaded = ServiceWrapper.addPicture(userGuid, a.getExternalId(), pictures.get(0).getThumbnail());
		// An external id of 0 means MAPI returned no id, which counts as a failure.
		if (uploaded == null || uploaded.getExternalId() == 0) {
			return false;
		}
		v.put(COLUMN_PICTURES_EXTERNAL_ID, uploaded.getExternalId());
		v.put(COLUMN_PICTURES_IS_LOCAL, 0);
		// Matches the row by internal id, which is the command's value.
		database.update(TABLE_PICTURES, v, COLUMN_PICTURES_ID + "=?", new String[] { command.getValue() });
		return true;
	}

	private ArrayList<AssignmentModel> getAssignments(String where, String[] args) {
		ArrayList<AssignmentModel> list = new ArrayList<AssignmentModel>();
		// Ordering by internal id makes the first match of getAssignment the oldest row.
		Cursor c = database.query(TABLE_ASSIGNMENTS, null, where, args, null, null, COLUMN_ASSIGNMENTS_ID);
		try {
			while (c.moveToNext()) {
				AssignmentModel a = new AssignmentModel();
				a.setInternalId(c.getInt(c.getColumnIndexOrThrow(COLUMN_ASSIGNMENTS_ID)));
				a.setIsLocal(c.getInt(c.getColumnIndexOrThrow(COLUMN_ASSIGNMENTS_IS_LOCAL)) == 1);
				a.setExternalId(c.getInt(c.getColumnIndexOrThrow(COLUMN_ASSIGNMENTS_EXTERNAL_ID)));
				a.setDisplayId(text(c, COLUMN_ASSIGNMENTS_DISPLAY_ID));
				// Status is cleared first, so if setStatusFromString throws, the model is left
				// with a null status and the row is still returned.
				a.setStatus(null);
				try {
					a.setStatusFromString(text(c, COLUMN_ASSIGNMENTS_STATUS));
				} catch (Exception e) {
					Log.e(Tag, "Unknown status.", e);
				}
				a.setName(text(c, COLUMN_ASSIGNMENTS_NAME));
				a.setDescription(text(c, COLUMN_ASSIGNMENTS_DESCRIPTION));
				a.setUserNote(text(c, COLUMN_ASSIGNMENTS_USERNOTE));
				a.setAccessDate(text(c, COLUMN_ASSIGNMENTS_ACCESS_DATE));
				a.setReminder(text(c, COLUMN_ASSIGNMENTS_REMINDER));
				a.setInternalDescription(text(c, COLUMN_ASSIGNMENTS_INTERNAL_DESCRIPTION));
				a.setInternalStatus(text(c, COLUMN_ASSIGNMENTS_INTERNAL_STATUS));
				a.setIsExternal(c.getInt(c.getColumnIndexOrThrow(COLUMN_ASSIGNMENTS_IS_EXTERNAL)) == 1);
				a.setCreateDate(text(c, COLUMN_ASSIGNMENTS_CREATE_DATE));
				// Runs one query for the requester and one for the pictures on each row, while
				// this cursor is still open.
				CustomerModel customer = getRequesterForAssignment(a.getInternalId());
				if (customer != null) {
					a.setCustomer(customer);
				}
				a.setPictures(getPicturesForAssignment(a.getInternalId()));
				list.add(a);
			}
		} finally {
			c.close();
		}
		return list;
	}

	private ArrayList<PictureModel> getPictures(String where, String[] args) {
		ArrayList<PictureModel> list = new ArrayList<PictureModel>();
		Cursor c = database.query(TABLE_PICTURES, null, where, args, null, null, COLUMN_PICTURES_ID);
		try {
			while (c.moveToNext()) {
				PictureModel p = new PictureModel();
				p.setInternalId(c.getInt(c.getColumnIndexOrThrow(COLUMN_PICTURES_ID)));
				p.setInternalAssignmentId(c.getInt(c.getColumnIndexOrThrow(COLUMN_PICTURES_INTERNAL_ASSIGNMENT_ID)));
				p.setIsLocal(c.getInt(c.getColumnIndexOrThrow(COLUMN_PICTURES_IS_LOCAL)) == 1);
				p.setExternalId(c.getInt(c.getColumnIndexOrThrow(COLUMN_PICTURES_EXTERNAL_ID)));
				p.setUrlThumbnail(text(c, COLUMN_PICTURES_URL_THUMBNAIL));
				p.setUrlFull(text(c, COLUMN_PICTURES_URL_FULL));
				p.setOriginalPath(text(c, COLUMN_PICTURES_ORIGINAL_PATH));
				p.setType(c.getInt(c.getColumnIndexOrThrow(COLUMN_PICTURES_TYPE)));
				// getBlob gives null for a NULL column, which is what addPicture leaves when there
				// is no thumbnail.
				byte[] data = c.getBlob(c.getColumnIndexOrThrow(COLUMN_PICTURES_DATA));
				if (data != null) {
					// decodeByteArray returns null when the bytes cannot be decoded.
					p.setThumbnail(BitmapFactory.decodeByteArray(data, 0, data.length));
				}
				list.add(p);
			}
		} finally {
			c.close();
		}
		return list;
	}

	private static ContentValues assignmentValues(AssignmentModel a) {
		ContentValues v = new ContentValues();
		v.put(COLUMN_ASSIGNMENTS_IS_LOCAL, a.getIsLocal() ? 1 : 0);
		v.put(COLUMN_ASSIGNMENTS_EXTERNAL_ID, a.getExternalId());
		v.put(COLUMN_ASSIGNMENTS_DISPLAY_ID, a.getDisplayId());
		// A null status is stored as the text "null", which getAssignments later passes to
		// setStatusFromString.
		v.put(COLUMN_ASSIGNMENTS_STATUS, String.valueOf(a.getStatus()));
		v.put(COLUMN_ASSIGNMENTS_NAME, a.getName());
		v.put(COLUMN_ASSIGNMENTS_DESCRIPTION, a.getDescription());
		v.put(COLUMN_ASSIGNMENTS_USERNOTE, a.getUserNote());
		v.put(COLUMN_ASSIGNMENTS_ACCESS_DATE, a.getAccessDate());
		v.put(COLUMN_ASSIGNMENTS_REMINDER, a.getReminder());
		v.put(COLUMN_ASSIGNMENTS_INTERNAL_DESCRIPTION, a.getInternalDescription());
		v.put(COLUMN_ASSIGNMENTS_INTERNAL_STATUS, a.getInternalStatus());
		v.put(COLUMN_ASSIGNMENTS_IS_EXTERNAL, a.getIsExternal() ? 1 : 0);
		v.put(COLUMN_ASSIGNMENTS_CREATE_DATE, a.getCreateDate());
		return v;
	}

	private static ContentValues customerValues(CustomerModel c) {
		ContentValues v = new ContentValues();
		v.put(COLUMN_REQUESTER_NAME, c.getName());
		v.put(COLUMN_REQUESTER_ADDRESS, c.getAddress());
		v.put(COLUMN_REQUESTER_ZIPCODE, c.getZipcode());
		v.put(COLUMN_REQUESTER_CITY, c.getCity());
		v.put(COLUMN_REQUESTER_EMAIL, c.getEmail());
		v.put(COLUMN_REQUESTER_TELEPHONE, c.getTelephone());
		return v;
	}

	/**
	 * Turns NULL into "", so strings read through here are never null.
	 */
	private static String text(Cursor c, String column) {
		String s = c.getString(c.getColumnIndexOrThrow(column));
		return s == null ? "" : s;
	}

	/**
	 * Wraps one int as the single argument bound to "?" in a selection.
	 */
	private static String[] args(int id) {
		return new String[] { String.valueOf(id) };
	}
}
