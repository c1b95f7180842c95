/*
 * Defines the SQLite schema for a local store of assignments, their requesters, pictures and
 * queued commands, and opens it through SQLiteOpenHelper. onCreate runs createAll, which executes
 * each CREATE statement in turn. onUpgrade drops all four tables through deleteAll and then
 * recreates them, so any version bump discards every stored row. The column-name constants are
 * public so other code can build queries and ContentValues with the same names the schema uses.
 * Requesters, pictures and commands each carry a required internal_assignment_id column with its
 * own index, but no foreign-key constraint is declared.
 */
package dk.solrato.nm.commoncode.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Table and column names are shared by the CREATE strings below and by callers, so renaming
	 * one here changes both the schema and every query built from it.
	 */
	public static final String TABLE_REQUESTERS = "requesters";

	// Requester columns
	public static final String COLUMN_REQUESTER_ID = "_id";
	/**
	 * A required integer on every requester row, indexed by
	 * DATABASE_CREATE_REQUESTERS_ASSIGNMENT_INTERNAL_ID_INDEX for lookups by this value.
	 */
	public static final String COLUMN_REQUESTER_INTERNAL_ASSIGNMENT_ID = "internal_assignment_id";
	public static final String COLUMN_REQUESTER_NAME = "name";
	public static final String COLUMN_REQUESTER_ADDRESS = "address";
	public static final String COLUMN_REQUESTER_ZIPCODE = "zipcode";
	public static final String COLUMN_REQUESTER_CITY = "city";
	public static final String COLUMN_REQUESTER_EMAIL = "email";
	public static final String COLUMN_REQUESTER_TELEPHONE = "telephone";

	public static final String TABLE_ASSIGNMENTS = "assignments";

	// Assignment columns
	public static final String COLUMN_ASSIGNMENTS_ID = "_id";
	/**
	 * is_local and is_external are stored as integers because SQLite has no boolean type; both are
	 * declared not null, so every insert must supply them.
	 */
	public static final String COLUMN_ASSIGNMENTS_IS_LOCAL = "is_local";
	public static final String COLUMN_ASSIGNMENTS_EXTERNAL_ID = "external_id";
	public static final String COLUMN_ASSIGNMENTS_DISPLAY_ID = "display_id";
	/**
	 * Declared text not null, so an insert without a status fails.
	 */
	public static final String COLUMN_ASSIGNMENTS_STATUS = "status";
	public static final String COLUMN_ASSIGNMENTS_NAME = "name";
	public static final String COLUMN_ASSIGNMENTS_DESCRIPTION = "description";
	public static final String COLUMN_ASSIGNMENTS_USERNOTE = "user_note";
	public static final String COLUMN_ASSIGNMENTS_ACCESS_DATE = "access_date";
	public static final String COLUMN_ASSIGNMENTS_REMINDER = "reminder";
	public static final String COLUMN_ASSIGNMENTS_INTERNAL_DESCRIPTION = "internal_description";
	public static final String COLUMN_ASSIGNMENTS_INTERNAL_STATUS = "internal_status";
	public static final String COLUMN_ASSIGNMENTS_IS_EXTERNAL = "is_external";
	public static final String COLUMN_ASSIGNMENTS_CREATE_DATE = "create_date";

	public static final String TABLE_PICTURES = "pictures";

	// Picture columns
	public static final String COLUMN_PICTURES_ID = "_id";
	public static final String COLUMN_PICTURES_INTERNAL_ASSIGNMENT_ID = "internal_assignment_id";
	public static final String COLUMN_PICTURES_IS_LOCAL = "is_local";
	public static final String COLUMN_PICTURES_EXTERNAL_ID = "external_id";
	public static final String COLUMN_PICTURES_URL_THUMBNAIL = "url_thumbnail";
	public static final String COLUMN_PICTURES_URL_FULL = "url_full";
	public static final String COLUMN_PICTURES_ORIGINAL_PATH = "original_path";
	public static final String COLUMN_PICTURES_TYPE = "type";
	public static final String COLUMN_PICTURES_DATA = "data";
	
	/**
	 * Each commands row needs a type, a field and a date; value is the only nullable payload
	 * column.
	 */
	public static final String TABLE_COMMANDS = "commands";
	
	public static final String COLUMN_COMMANDS_ID = "_id";
	public static final String COLUMN_COMMANDS_INTERNAL_ASSIGNMENT_ID = "internal_assignment_id";
	public static final String COLUMN_COMMANDS_TYPE = "type";
	public static final String COLUMN_COMMANDS_FIELD = "field";
	public static final String COLUMN_COMMANDS_VALUE = "value";
	public static final String COLUMN_COMMANDS_DATE = "date";
	
	/**
	 * File name that SQLiteOpenHelper opens or creates in the app's database directory.
	 */
	private static final String DATABASE_NAME = "byggestart.db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open, which here wipes
	 * all tables.
	 */
	private static final int DATABASE_VERSION = 2;

	// Database creation sql statement
	private static final String DATABASE_CREATE_ASSIGNMENTS = "CREATE TABLE " + TABLE_ASSIGNMENTS
			+ "("
			+ COLUMN_ASSIGNMENTS_ID + " integer primary key autoincrement, " 
			+ COLUMN_ASSIGNMENTS_IS_LOCAL + " integer not null, " 
			+ COLUMN_ASSIGNMENTS_EXTERNAL_ID + " integer, " 
			+ COLUMN_ASSIGNMENTS_DISPLAY_ID + " text, " 
			+ COLUMN_ASSIGNMENTS_STATUS + " text not null, " 
			+ COLUMN_ASSIGNMENTS_NAME + " text, " 
			+ COLUMN_ASSIGNMENTS_DESCRIPTION + " text, "
			+ COLUMN_ASSIGNMENTS_USERNOTE + " text, " 
			+ COLUMN_ASSIGNMENTS_ACCESS_DATE + " text, " 
			+ COLUMN_ASSIGNMENTS_REMINDER + " text, "
			+ COLUMN_ASSIGNMENTS_INTERNAL_DESCRIPTION + " text, " 
			+ COLUMN_ASSIGNMENTS_INTERNAL_STATUS + " text, " 
			+ COLUMN_ASSIGNMENTS_IS_EXTERNAL + " integer not null," 
			+ COLUMN_ASSIGNMENTS_CREATE_DATE + " text"
			+ ");";

	/**
	 * Requester rows have no not-null text columns, so any of the contact fields may be missing.
	 */
	private static final String DATABASE_CREATE_REQUESTERS = "CREATE TABLE " + TABLE_REQUESTERS + "("
			+ COLUMN_REQUESTER_ID + " integer primary key autoincrement, " 
			+ COLUMN_REQUESTER_INTERNAL_ASSIGNMENT_ID + " integer not null, " 
			+ COLUMN_REQUESTER_NAME + " text, " 
			+ COLUMN_REQUESTER_ADDRESS + " text, " 
			+ COLUMN_REQUESTER_ZIPCODE + " text, " 
			+ COLUMN_REQUESTER_CITY + " text, " 
			+ COLUMN_REQUESTER_EMAIL + " text, " 
			+ COLUMN_REQUESTER_TELEPHONE + " text" 
			+ ");";

	/**
	 * Builds "CREATE INDEX requesters_internal_assignment_id_idx ON
	 * requesters(internal_assignment_id);"; the table prefix keeps the name unique, as SQLite
	 * index names share one namespace per database.
	 */
	private static final String DATABASE_CREATE_REQUESTERS_ASSIGNMENT_INTERNAL_ID_INDEX = "CREATE INDEX "
			+ TABLE_REQUESTERS + "_" + COLUMN_REQUESTER_INTERNAL_ASSIGNMENT_ID + "_idx " + "ON "
			+ TABLE_REQUESTERS + "(" + COLUMN_REQUESTER_INTERNAL_ASSIGNMENT_ID + ");";
	
	/**
	 * Picture bytes can be stored inline in the data blob. The declared type "int" gets the same
	 * integer affinity in SQLite as "integer".
	 */
	private static final String DATABASE_CREATE_PICTURES = "CREATE TABLE " + TABLE_PICTURES + "("
			+ COLUMN_PICTURES_ID + " integer primary key autoincrement, "
			+ COLUMN_PICTURES_INTERNAL_ASSIGNMENT_ID + " integer not null, "
			+ COLUMN_PICTURES_IS_LOCAL + " int, "
			+ COLUMN_PICTURES_EXTERNAL_ID + " int, "
			+ COLUMN_PICTURES_URL_THUMBNAIL + " text, "
			+ COLUMN_PICTURES_URL_FULL + " text, "
			+ COLUMN_PICTURES_ORIGINAL_PATH + " text, "
			+ COLUMN_PICTURES_TYPE + " text, "
			+ COLUMN_PICTURES_DATA + " blob" 
			+ ");";

	private static final String DATABASE_CREATE_PICTURES_ASSIGNMENT_INTERNAL_ID_INDEX = "CREATE INDEX "
			+ TABLE_PICTURES + "_" + COLUMN_PICTURES_INTERNAL_ASSIGNMENT_ID + "_idx " + "ON "
			+ TABLE_PICTURES + "(" + COLUMN_PICTURES_INTERNAL_ASSIGNMENT_ID + ");";

	/**
	 * date is a required integer, so callers must store it as a number rather than as formatted
	 * text.
	 */
	private static final String DATABASE_CREATE_COMMANDS = "CREATE TABLE " + TABLE_COMMANDS + "("
			+ COLUMN_COMMANDS_ID + " integer primary key autoincrement, " 
			+ COLUMN_COMMANDS_INTERNAL_ASSIGNMENT_ID + " integer not null, " 
			+ COLUMN_COMMANDS_TYPE + " text not null, " 
			+ COLUMN_COMMANDS_FIELD + " text not null, " 
			+ COLUMN_COMMANDS_VALUE + " text, "
			+ COLUMN_COMMANDS_DATE + " integer not null"
			+ ");";
	
	private static final String DATABASE_CREATE_COMMANDS_ASSIGNMENT_INTERNAL_ID_INDEX = "CREATE INDEX "
			+ TABLE_COMMANDS + "_" + COLUMN_COMMANDS_INTERNAL_ASSIGNMENT_ID + "_idx " + "ON "
			+ TABLE_COMMANDS + "(" + COLUMN_COMMANDS_INTERNAL_ASSIGNMENT_ID + ");";

	/**
	 * Passes a null cursor factory, so SQLite's default cursors are used.
	 */
	public DatabaseHelper(final Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(final SQLiteDatabase database) {
		// SQLiteOpenHelper calls this only when the database file does not exist yet.
		createAll(database);
	}

	/**
	 * Each table is created before its index, because CREATE INDEX fails on a missing table. The
	 * statements lack IF NOT EXISTS, so running this on a database that still has the tables
	 * throws SQLException; call deleteAll first.
	 */
	public void createAll(final SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE_ASSIGNMENTS);

		database.execSQL(DATABASE_CREATE_REQUESTERS);
		database.execSQL(DATABASE_CREATE_REQUESTERS_ASSIGNMENT_INTERNAL_ID_INDEX);

		database.execSQL(DATABASE_CREATE_PICTURES);
		database.execSQL(DATABASE_CREATE_PICTURES_ASSIGNMENT_INTERNAL_ID_INDEX);

		database.execSQL(DATABASE_CREATE_COMMANDS);
		database.execSQL(DATABASE_CREATE_COMMANDS_ASSIGNMENT_INTERNAL_ID_INDEX);
	}

	@Override
	public void onUpgrade(final SQLiteDatabase database, final int oldVersion, final int newVersion) {
		// SQLiteOpenHelper calls onUpgrade only when the stored version is lower, so this holds
		// then; for example, opening a version 1 file with version 2 logs the warning, drops
		// everything and recreates.
		if (oldVersion < newVersion) {
			Log.w(DatabaseHelper.class.getName(), "Upgrading database from version " + oldVersion
					+ " to " + newVersion + ", which will destroy all old data");

			// The drop has to come first, since the CREATE statements would fail on tables that
			// already exist.
			deleteAll(database);
			onCreate(database);
		}
	}

	/**
	 * IF EXISTS keeps this from failing on an empty or partly created database; SQLite drops each
	 * table's indexes along with it.
	 */
	public void deleteAll(final SQLiteDatabase database) {
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_ASSIGNMENTS);
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_REQUESTERS);
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_PICTURES);
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_COMMANDS);
	}
}
