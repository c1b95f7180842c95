/*
 * Persists A/B test data in one shared SQLite database with three tables: the current test as JSON
 * text, session records with a name and start and end times, and unique checkpoint names. Each
 * public method locks the store, opens the database through the shared helper, does its work and
 * closes it before returning, so no connection stays open between calls. Sessions and checkpoints
 * are capped at 25 rows by deleting the first rows a query returns once an insert pushes the count
 * over. Loaded sessions carry their row id, which deleteSessions reads back to remove them.
 */
package com.obvimex.abtest;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AbTestStore {

    // Open helper.
    private DatabaseHelper helper;

    // The database.
    private SQLiteDatabase database;

    /**
     * Database helper.
     */
    static final class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * Lazily creates the one helper, kept in the outer class's static field, so every store in
         * the process shares it. It is built from the application context rather than the caller's
         * context. Synchronizing on the class stops two threads from each creating one.
         */
        public static synchronized DatabaseHelper getInstance(Context context) {

            if (instance == null) {
                instance = new DatabaseHelper(context.getApplicationContext());
            }

            return instance;
        }

        private DatabaseHelper(Context context) {
            // The database is named "vessel" at version 1; raising the version makes onUpgrade
            // drop all three tables.
            super(context, "vessel", null, 1);
        }

        @Override
        public final void onCreate(SQLiteDatabase db) {
            // In practice this table holds a single row, because saveTest overwrites the first row
            // whenever one exists.
            String createTestTbl = "create table vessel_abtest_db (  _id  integer primary key autoincrement, vessel_abtest text not null);";
            db.execSQL(createTestTbl);

            String createSessionTbl = "create table vessel_absession_db (  _id  integer primary key autoincrement, vessel_abchunk_name text not null,vessel_abchunk_start INTEGER, vessel_abchunk_end INTEGER);";
            db.execSQL(createSessionTbl);

            // The name is the primary key, so inserting a name that is already stored fails;
            // saveCheckpoint relies on that failure.
            String createCheckpointTbl = "CREATE TABLE vessel_ab_checkpont ( vessel_abcheckpoint_name text primary key not null);";
            db.execSQL(createCheckpointTbl);
        }

        @Override
        public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Nothing is migrated: a version change discards every stored test, session and
            // checkpoint and recreates the tables empty.
            if (oldVersion != newVersion) {
                db.execSQL("DROP TABLE IF EXISTS vessel_abtest_db");
                db.execSQL("DROP TABLE IF EXISTS vessel_absession_db");
                db.execSQL("DROP TABLE IF EXISTS vessel_ab_checkpont");
                onCreate(db);
            }
        }
    }

    // Column names for test table.
    private String[] testColumns = {" _id ", "vessel_abtest"};

    // Column names for chunk table.
    protected static final String CHUNK_COL_ID = " _id ";
    protected static final String CHUNK_COL_NAME = "vessel_abchunk_name";
    protected static final String CHUNK_COL_START = "vessel_abchunk_start";
    protected static final String CHUNK_COL_END = "vessel_abchunk_end";
    private String[] chunkColumns =
        {CHUNK_COL_ID, CHUNK_COL_NAME, CHUNK_COL_START, CHUNK_COL_END};

    // Column names for checkpoint table.
    protected static final String CP_COL_NAME = "vessel_abcheckpoint_name";
    private String[] checkpointColumns = {CP_COL_NAME};

    /**
     * Shared helper created by DatabaseHelper.getInstance; the nested class reads and sets it
     * directly.
     */
    private static DatabaseHelper instance;

    // Max number of checkpoints and chunks.
    private final static int MAX_CHUNKS = 25;
    /**
     * Cap for the checkpoint table; trimTable applies MAX_CHUNKS to whichever table it is given.
     */
    private final static int MAX_CPS = 25;

    /**
     * Constructor.
     */
    public AbTestStore(Context context) {
        // No database is opened here; each method opens one when it needs it.
        this.helper = DatabaseHelper.getInstance(context);
    }

    /**
     * Clear all data stored in the database.
     */
    public final synchronized void clearAll() {
        // Wipes every row from all three tables but keeps the tables themselves.
        openDatabase();
        if (database != null) {
            database.delete("vessel_abtest_db", null, null);
            database.delete("vessel_absession_db", null, null);
            database.delete("vessel_ab_checkpont", null, null);
        }
        closeDatabase();
    }

    /**
     * Save ABTest to disk.
     */
    public final synchronized AbTest saveTest(JSONObject rowTest, boolean createAbTest) {
        AbTest abTest = null;

        // A null row returns null without touching the database.
        if (rowTest == null) {
            return abTest;
        }

        openDatabase();
        if (database != null) {
            // Update content values.
            ContentValues values = new ContentValues();
            values.put("vessel_abtest", rowTest.toString());

            // Either update or insert the row.
            Cursor cursor = database.query("vessel_abtest_db", testColumns, null, null, null, null,
                    null);
            // If any row exists, the first one is overwritten; otherwise a row is inserted. So the
            // first save inserts row 1, and later saves update row 1 instead of adding rows.
            if (cursor.moveToFirst()) {
                // The id is a long read from the cursor, so it is concatenated into the clause
                // rather than bound.
                String where = "_id=" + cursor.getLong(0);
                database.update("vessel_abtest_db", values, where, null);
            } else {
                database.insert("vessel_abtest_db", null, values);
            }
            cursor.close();


            // With createAbTest false the row is only stored and null is returned; null is also
            // returned if the database could not be opened.
            if (createAbTest) {
                // Missing fields default to an empty name and zero id and update time; a missing
                // variation leaves the test without one.
                abTest = new AbTest(rowTest.optString("name", ""), rowTest.optLong("id", 0),
                        rowTest.optLong("last_update", 0),
                        rowTest.optJSONObject("variation"));
            }
        }
        closeDatabase();

        return abTest;
    }

    /**
     * 
     * Load ABTest from disk.
     */
    public final synchronized AbTest loadTest() {
        AbTest abTest = null;

        openDatabase();
        if (database != null) {

            // Do query
            Cursor cursor = database.query("vessel_abtest_db", testColumns, null, null, null, null,
                    null);
            if (cursor.moveToFirst()) {
                // Column 1 holds the stored JSON text.
                String test = cursor.getString(1);
                JSONObject rowTest;
                try {
                    // Empty text or text that fails to parse yields null, just as an empty table
                    // does.
                    if (!TextUtils.isEmpty(test)) {
                        rowTest = new JSONObject(test);

                        abTest =
                            new AbTest(rowTest.optString("name", ""), rowTest.optLong("id", 0),
                                    rowTest.optLong("last_update", 0),
                                    rowTest.optJSONObject("variation"));
                    }
                } catch (JSONException e) {
                    // Ignore
                }
            }
            cursor.close();
        }
        closeDatabase();

        return abTest;
    }

    /**
     * 
     * Save ABTest session.
     */
    public final void saveSession(final String name, long start, long end) {
        synchronized (this) {
            openDatabase();
            if (database != null) {

                // Update content values.
                ContentValues values = new ContentValues();
                values.put(CHUNK_COL_NAME, name);
                values.put(CHUNK_COL_START, start);
                values.put(CHUNK_COL_END, end);

                // Insert value.
                database.insert("vessel_absession_db", null, values);
                // Trimming after each insert keeps the table at 25 rows or fewer; the trim runs in
                // its own transaction.
                trimTable(database, "vessel_absession_db");
            }
            closeDatabase();
        }
    }

    /**
     * 
     * Trim table.
     */
    private void trimTable(SQLiteDatabase database, String tableName) {
        // The lock is reentrant, so callers that already hold it can call in. The given database
        // must already be open; this method neither opens nor closes it.
        synchronized (this) {
            // Ensure any exception won't block the database and ignore any error
            try {
                // Enable atomic transaction.
                database.beginTransaction();

                // Get cursor.
                Cursor cursor = database.query(tableName, new String[] { CHUNK_COL_ID }, null, null,
                        null, null, null);

                // Check rows.
                int count = cursor.getCount();
                // With 27 rows, the first two rows the query returns are deleted, count going 27,
                // 26, 25, and the loop stops at the cap.
                if (count > MAX_CHUNKS) {

                    // Ensure we are on first row.
                    cursor.moveToFirst();

                    // Compile the statement.
                    SQLiteStatement statement = database.compileStatement("DELETE from " + tableName
                        + " where " + CHUNK_COL_ID + "= ?");

                    // Remove rows.
                    while (count > MAX_CHUNKS && !cursor.isAfterLast()) {
                        // Each delete is keyed by the _id of the row the cursor currently sits on.
                        statement.bindLong(1, cursor.getLong(0));
                        statement.execute();
                        count--;
                        cursor.moveToNext();
                    }
                    statement.close();
                }

                cursor.close();

                // The transaction went successful.
                database.setTransactionSuccessful();
            } catch (Exception ex) {
                // Any failure ends the transaction unsuccessfully, so deletions made during this
                // trim are undone; the error is only logged.
                Log.e("VesselSDK", "Failed to close & save all session");
            } finally {
                // End the transanction.
                if (database.inTransaction()) {
                    database.endTransaction();
                }
            }
        }
    }

    /**
     * 
     * Save ABTest session. - @param sessions session info. - @param endTime session end time.
     */
    public final void saveSessions(ConcurrentHashMap<String, Long> sessions, long endTime) {

        synchronized (this) {

            // A null or empty map returns before the database is opened.
            if (sessions == null || sessions.isEmpty()) {
                return;
            }

            openDatabase();
            if (database != null) {

                // Ensure any exception won't block the database and ignore any error.
                try {
                    // Enable atomic transaction.
                    database.beginTransaction();

                    // Compile the statement.
                    SQLiteStatement statement =
                        database.compileStatement("INSERT INTO vessel_absession_db"
                            + " ( " + CHUNK_COL_NAME + "," + CHUNK_COL_START + ","
                            + CHUNK_COL_END + " )  " + "VALUES(?,?,?);");

                    // Save all the active sessions..
                    ArrayList<String> saved = new ArrayList<String>();
                    // Iterating a ConcurrentHashMap does not throw if other threads change it;
                    // entries they add during the loop may or may not be seen.
                    for (Map.Entry<String, Long> entry : sessions.entrySet()) {
                        // Skips empty names, non-positive start times and the "__vse_app_ses__"
                        // key, and skipped entries stay in the map.
                        if (!TextUtils.isEmpty(entry.getKey()) && entry.getValue() > 0
                                && !"__vse_app_ses__".equals(entry.getKey())) {
                            statement.bindString(1, entry.getKey());
                            statement.bindLong(2, entry.getValue());
                            // Every row written in this call gets the same end time.
                            statement.bindLong(3, endTime);
                            statement.execute();
                            saved.add(entry.getKey());
                        }
                    }
                    statement.close();

                    // The transaction went successful.
                    database.setTransactionSuccessful();
                    // Only then is each saved entry taken out of the caller's map, so a later call
                    // does not insert it again and a rolled-back one keeps it.
                    for (String name : saved) {
                        sessions.remove(name);
                    }
                } catch (Exception ex) {
                    // On failure nothing inserted here is kept, because the transaction ends
                    // unsuccessfully.
                    Log.e("VesselSDK", "Failed to close & save all session");
                } finally {
                    // End the transanction.
                    if (database.inTransaction()) {
                        database.endTransaction();
                    }
                }
                // The trim runs after the insert transaction has ended, in a transaction of its
                // own.
                trimTable(database, "vessel_absession_db");
            }

            closeDatabase();
        }
    }

    /**
     * 
     * Load ABTest session.
     */
    public final JSONArray loadSessions() throws JSONException {

        synchronized (this) {

            openDatabase();

            // Stays empty if the database could not be opened or holds no sessions.
            JSONArray sessions = new JSONArray();

            if (database != null) {
                Cursor cursor = database.query("vessel_absession_db", chunkColumns, null, null,
                        null, null, null);

                // On an empty cursor, moveToFirst fails and isAfterLast reports true, so the loop
                // body never runs.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {

                    JSONObject item = new JSONObject();
                    // The row id is read as an int; deleteSessions later reads this same "id"
                    // field back.
                    item.put("id", cursor.getInt(0));
                    item.put("name", cursor.getString(1));
                    item.put("start", cursor.getLong(2));
                    item.put("end", cursor.getLong(3));

                    sessions.put(item);
                    cursor.moveToNext();
                }
                cursor.close();
            }
            closeDatabase();

            return sessions;
        }
    }

    /**
     * Delete sessions.
     */
    public final void deleteSessions(JSONArray sessionIDs) {
    	
    	synchronized (this) {
    		// A null or empty array returns without opening the database.
    		if (sessionIDs != null && sessionIDs.length() > 0) {
    			openDatabase();
    			
    			if (database != null) {
    				// Ensure any exception won't block the database and ignore any error.
        			try {
        				
        				// Enable atomic transaction.
        				database.beginTransaction();
        				
        				// Compile the statement.
        				SQLiteStatement statement =
        						database.compileStatement("DELETE from vessel_absession_db where " + CHUNK_COL_ID + "= ?");
        				
        				// Delete all IDs.
        				for (int index = 0; index < sessionIDs.length(); index++) {
        					try {
        						// Each element must be a JSON object with an integer "id". A
        						// missing id throws JSONException, which skips only that element.
        						// Any other exception, such as an element that is not an object,
        						// leaves the loop, and the transaction then undoes every delete
        						// made so far.
        						statement.bindLong(1, ((JSONObject) sessionIDs.get(index)).getInt("id"));
        						statement.execute();
        					} catch (JSONException je) {
        						// Ignore
        					}
        				}
        				statement.close();
        				
        				// The transaction went successful.
        				database.setTransactionSuccessful();
        			} catch (Exception ex) {
        				// Ignore
        			} finally {
        				// End the transanction.
        				if (database.inTransaction()) {
        					database.endTransaction();
        				}
        			}
    			}
    			
    			closeDatabase();
    		}
    	}
    }

    /**
     * 
     * Save checkpoint name to disk.
     */
    public final void saveCheckpoint(String cpName) {

        synchronized (this) {
            // An empty or null name is ignored.
            if (TextUtils.isEmpty(cpName)) {
                return;
            }
            openDatabase();
            if (database != null) {
                // Update content values.
                ContentValues values = new ContentValues();
                values.put(CP_COL_NAME, cpName);

                // Insert the row, then trim the table.
                try {
                    // The insert runs before and outside the transaction, so the new row stays
                    // even if trimming fails. A name already stored breaks the primary key, so the
                    // insert throws; the exception is logged and trimming is skipped.
                    database.insertOrThrow("vessel_ab_checkpont", null, values);
                    database.beginTransaction();
                    // Get cursor.
                    Cursor checkpointcursor =
                        database.query("vessel_ab_checkpont", checkpointColumns,
                                null, null, null, null, null);

                    // Check rows.
                    int count = checkpointcursor.getCount();

                    // With 26 names stored, only the first name the query returns is deleted.
                    if (count > MAX_CPS) {
                        // Ensure we are on first row.
                        checkpointcursor.moveToFirst();

                        // Compile the statement.
                        SQLiteStatement statement =
                            database.compileStatement("DELETE from "
                                              + "vessel_ab_checkpont" + " where "
                                              + CP_COL_NAME
                                              + "= ?");

                

                        // Remove rows.
                        while (count > MAX_CPS && !checkpointcursor.isAfterLast()) {
                            // Rows are deleted by name, which is the table's only column.
                            statement.bindString(1, checkpointcursor.getString(0));
                            statement.execute();
                            count--;
                            checkpointcursor.moveToNext();
                        }
                        statement.close();
                    }
                    checkpointcursor.close();

                    // The transaction went successful.
                    database.setTransactionSuccessful();
                } catch (Exception ex) {
                    Log.e("VesselSDK", "Failed to report checkpoint");
                } finally {
                    // End the transanction.
                    if (database.inTransaction()) {
                        database.endTransaction();
                    }
                }
            }
            closeDatabase();
        }
    }

    /**
     * Load checkpoints.
     */
    public final JSONArray loadCheckpoints() throws JSONException {
        synchronized (this) {
            openDatabase();

            JSONArray checkpoints = new JSONArray();
            if (database != null) {

                // Do query
                Cursor cursor =
                    database.query("vessel_ab_checkpont", checkpointColumns, null, null,
                            null, null, null);

                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {
                    // Checkpoints come back as plain name strings, not objects.
                    checkpoints.put(cursor.getString(0));
                    cursor.moveToNext();
                }
                cursor.close();
            }
            closeDatabase();

            return checkpoints;
        }
    }

    /**
     * Open the database.
     */
    private void openDatabase() {
        synchronized (this) {
            // An already open connection is reused; otherwise a writable one is fetched from the
            // helper.
            if (helper != null && (database == null || !database.isOpen())) {
                database = helper.getWritableDatabase();
            }
        }
    }

    /**
     * Close the database.
     */
    private void closeDatabase() {
        synchronized (this) {
            if (helper != null) {
                // The helper is shared by every store, so closing it here also affects any other
                // store using it.
                helper.close();
            }
            if (database != null && database.isOpen()) {
                database.close();
                // Clearing the field makes the next openDatabase fetch a new connection.
                database = null;
            }
        }
    }
}
