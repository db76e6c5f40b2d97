/*
 * Holds the schema and the shared SQLite connection for the app's local store, which subclass
 * adapters such as ClsUserAdapter reach through the static ourDatabase field. The context, helper
 * and database handle are static, so every adapter instance works on the same connection. open and
 * close adjust a static counter, and the helper is closed only when that counter reaches zero.
 * DbHelper creates all six tables at the current version on a fresh install. For older installs it
 * applies ALTER steps guarded by the stored version, so each upgrade runs only the steps that
 * install lacks.
 */
package br.com.telletec.taxion.dao;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public abstract class DBAdapter {

	/**
	 * Counts opens not yet matched by a decrementing close; because it is static, all adapters
	 * share it.
	 */
	private static int countConnectionOpen = 0;

	// TABLES
	public static final String DATABASE_MESSAGE = "Message";
	/**
	 * Table names used in the CREATE and ALTER statements below; DATABASE_USER matches the table
	 * name ClsUserAdapter uses.
	 */
	public static final String DATABASE_USER = "User";
	public static final String DATABASE_CONFIG = "Config";
	public static final String DATABASE_RIDE = "Ride";
	public static final String DATABASE_ROUTE = "Route";
	public static final String DATABASE_FAVORITE = "Favorite";
	public static String DATABASE_NAME = "taxion.db";
	/**
	 * SQLiteOpenHelper receives this value, and raising it triggers onUpgrade on existing
	 * databases. Each increase needs a matching oldVersion guard there, and the CREATE statements
	 * must describe the final schema.
	 */
	public static final int DATABASE_VERSION = 16;

	// DATABASE CONSTRUCTOR
	public static Context ourContext;
	public static SQLiteDatabase ourDatabase;
	public static DbHelper ourHelper;
	/**
	 * These are instance flags, so they start false for each new adapter even though the fields
	 * they guard are static.
	 */
	boolean ourContextSet = false;
	boolean ourHelperCreated = false;

	// DATABASE tableUser
	public static final String tableUser = "CREATE TABLE "
			+ DATABASE_USER
			+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, email TEXT, password TEXT, cellphone TEXT, fbid TEXT, photo BLOB, registerGCM TEXT);";

	// DATABASE tableConfig
	public static final String tableConfig = "CREATE TABLE "
			+ DATABASE_CONFIG
			+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, iv TEXT, lat TEXT, lng TEXT, dateSyncFavorite TEXT, language INTEGER);";

	// DATABASE tableRide
	public static final String tableRide = "CREATE TABLE "
			+ DATABASE_RIDE
			+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, corridaId INTEGER, os TEXT, businessName TEXT, coopName TEXT"
			+ "businessName TEXT, passenger TEXT, address TEXT, addressNumber TEXT, addressComplement TEXT, neighborhood TEXT, city TEXT, state TEXT, reference TEXT, "
			+ "phone_1 TEXT, phone_2 TEXT, cellphone TEXT, userName TEXT, destiny TEXT, voucher TEXT, payment TEXT, "
			+ "cc TEXT, registration TEXT, flgStatus TEXT, previsionDate TEXT, solicityDate TEXT, pa TEXT, time TEXT, "
			+ "error TEXT, errorNumber TEXT, lat TEXT, lng TEXT, vtr TEXT, driversName TEXT, placa TEXT, "
			+ "coopPhone TEXT, formaPGTO TEXT, code TEXT, codeName TEXT, m_phone_1 TEXT, prog TEXT, rating INTEGER"
			+ ", driverProfile TEXT, photo BLOB, price TEXT, latDestiny TEXT, lngDestiny TEXT, mark TEXT, model TEXT);";

	// DATABASE tableRoute
	public static final String tableRoute = "CREATE TABLE "
			+ DATABASE_ROUTE
			+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, corridaId INTEGER, date TEXT, lat TEXT, lng TEXT, status TEXT);";

	// DATABASE tableFavorite
	public static final String tableFavorite = "CREATE TABLE "
			+ DATABASE_FAVORITE
			+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, favoriteId INTEGER, name TEXT, address TEXT, addressNumber TEXT, "
			+ "Complement TEXT, neighborhood TEXT, city TEXT, state TEXT, reference TEXT, lat TEXT, lng TEXT, active INTEGER, formaPGTO TEXT, code TEXT, codeName TEXT);";

	// DATABASE tableMessage
	public static final String tableMessage = "CREATE TABLE "
			+ DATABASE_MESSAGE
			+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, messageId INTEGER, corridaId INTEGER, message TEXT, date TEXT, origin INTEGER, read INTEGER);";
	
	
	// CONSTRUCTOR
	public DBAdapter(Context ctx) {
		// Because ourContextSet starts false on every instance, each construction stores ctx into
		// the shared static context.
		if (!ourContextSet == true) {
			this.ourContext = ctx;
			ourContextSet = true;
		}
	}

	// OPEN THE DATABASE
	public DBAdapter open() throws SQLException {
		if (!ourHelperCreated == true) {
			// This runs on the first open of each adapter instance, so a new helper replaces the
			// shared one at that point.
			ourHelper = new DbHelper(ourContext);
			ourHelperCreated = true;
		}
		countConnectionOpen++;
		// getWritableDatabase creates or upgrades the database on first use through the helper
		// callbacks below.
		ourDatabase = ourHelper.getWritableDatabase();

		return this;
	}

	// CLOSE DATABASE
	public void close() {
		countConnectionOpen--;
		// Only the last outstanding close shuts the helper: two opens followed by one close leave
		// the count at 1 and the database open.
		if (countConnectionOpen == 0) {
			if (ourDatabase.isOpen()) {
				ourHelper.close();
			}
		}
	}
	/**
	 * With keepConnectionOpen true the counter is left as it is, but the helper is still closed if
	 * the count is already zero.
	 */
	public void close(boolean keepConnectionOpen) {
		if (keepConnectionOpen == false){
			countConnectionOpen--;
		}
		if (countConnectionOpen == 0) {
			if (ourDatabase.isOpen()) {
				ourHelper.close();
			}
		}
	}

	// Database Helper
	public static class DbHelper extends SQLiteOpenHelper {

		public DbHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);

		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(tableUser);
			db.execSQL(tableConfig);
			db.execSQL(tableRide);
			db.execSQL(tableRoute);
			db.execSQL(tableFavorite);
			db.execSQL(tableMessage);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			
			// The guards are cumulative. An install at version 12 skips every block up to the <13
			// one and runs only the <13, <14, <15 and <16 blocks, in order; no block targets
			// versions 10 or 12 alone.
			if(oldVersion < 2){
				db.execSQL("ALTER TABLE "+DATABASE_CONFIG+" ADD COLUMN dateSyncFavorite TEXT;");
				db.execSQL("ALTER TABLE "+DATABASE_FAVORITE+" ADD COLUMN favoriteId INTEGER;");
				db.execSQL("ALTER TABLE "+DATABASE_FAVORITE+" ADD COLUMN reference TEXT;");
				db.execSQL("ALTER TABLE "+DATABASE_FAVORITE+" ADD COLUMN active INTEGER;");
			}
			
			if(oldVersion < 3){
				db.execSQL("ALTER TABLE "+DATABASE_RIDE+" ADD COLUMN formaPGTO TEXT;");
				db.execSQL("ALTER TABLE "+DATABASE_RIDE+" ADD COLUMN code TEXT;");
				db.execSQL("ALTER TABLE "+DATABASE_RIDE+" ADD COLUMN codeName TEXT;");
				db.execSQL("ALTER TABLE "+DATABASE_FAVORITE+" ADD COLUMN formaPGTO TEXT;");
				db.execSQL("ALTER TABLE "+DATABASE_FAVORITE+" ADD COLUMN code TEXT;");
				db.execSQL("ALTER TABLE "+DATABASE_FAVORITE+" ADD COLUMN codeName TEXT;");
			}

			if(oldVersion < 4){
				db.execSQL("ALTER TABLE "+DATABASE_USER+" ADD COLUMN photo BLOB;");
			}

			if(oldVersion < 5){
				db.execSQL("ALTER TABLE "+DATABASE_RIDE+" ADD COLUMN m_phone_1 TEXT;");
			}

			if(oldVersion < 6){
				db.execSQL("ALTER TABLE "+DATABASE_USER+" ADD COLUMN registerGCM TEXT;");
			}

			if(oldVersion < 7){
				db.execSQL("ALTER TABLE "+DATABASE_RIDE+" ADD COLUMN prog TEXT;");
			}
			
			if(oldVersion < 8){
				db.execSQL("ALTER TABLE "+DATABASE_RIDE+" ADD COLUMN rating INTEGER;");
				// Existing rides get rating 0 instead of null.
				db.execSQL("UPDATE " + DATABASE_RIDE + " SET rating = 0");
			}
			
			if(oldVersion < 9){
				db.execSQL("ALTER TABLE "+DATABASE_CONFIG+" ADD COLUMN language INTEGER;");
				// Existing config rows get language 0 instead of null.
				db.execSQL("UPDATE " + DATABASE_CONFIG + " SET language = 0");
			}
			
			if(oldVersion < 11){
				// Any exception from creating Message or marking its rows read is swallowed, so
				// the later upgrade steps still run.
				try {
					db.execSQL(tableMessage);
					// Every message present at upgrade time is marked read.
					db.execSQL("UPDATE " + DATABASE_MESSAGE + " SET read = 1");
				} catch (Exception ex){}
			}
			
			if(oldVersion < 13){
				db.execSQL("ALTER TABLE "+DATABASE_RIDE+" ADD COLUMN driverProfile TEXT;");
				db.execSQL("ALTER TABLE "+DATABASE_RIDE+" ADD COLUMN photo BLOB;");
			}

			if(oldVersion < 14){
				db.execSQL("ALTER TABLE "+DATABASE_RIDE+" ADD COLUMN price TEXT;");
			}
			
			if(oldVersion < 15){
				db.execSQL("ALTER TABLE "+DATABASE_RIDE+" ADD COLUMN latDestiny TEXT;");
				db.execSQL("ALTER TABLE "+DATABASE_RIDE+" ADD COLUMN lngDestiny TEXT;");
			}
			
			if(oldVersion < 16){
				db.execSQL("ALTER TABLE "+DATABASE_RIDE+" ADD COLUMN mark TEXT;");
				db.execSQL("ALTER TABLE "+DATABASE_RIDE+" ADD COLUMN model TEXT;");
			}
		}

	}

}
