/*
 * Stores saved Wikipedia pages and their groups in a two-table SQLite database and exposes them
 * through content URIs. A static UriMatcher maps list, list/#, group and group/# to four codes.
 * Each of query, insert, update and delete switches on that code to pick a table; for the # forms
 * it adds an _id clause taken from the second path segment. The nested helper creates or migrates
 * the schema lazily, the first time a database is opened. Writes call notifyChange, and query
 * cursors watch their request URI, so observers can react to changes made through this provider.
 */
package org.belroto.wikipedia;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;

public class WikipediaProvider extends ContentProvider {

	private static final String TAG = "WikipediaProvider";
	private static final String DATABASE_NAME = "wikipedia.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on the next open, with the stored version
	 * as oldVersion.
	 */
	private static final int DATABASE_VERSION = 4;
	private static final String WIKIPEDIA_TABLE_NAME = "wikipedia_list";
	private static final String WIKIPEDIA_GROUP_TABLE_NAME = "wikipedia_group";

	/**
	 * Identity projection maps: a query may only ask for columns that are keys here, because
	 * SQLiteQueryBuilder rejects any other column name.
	 */
	private static HashMap<String, String> sListProjectionMap;
	private static HashMap<String, String> sGroupListProjectionMap;

	/**
	 * Codes returned by sUriMatcher. The # in the patterns matches digits only, so the two ID
	 * forms always carry a numeric second segment.
	 */
	private static final int LIST = 1;
	private static final int LIST_ID = 2;
	private static final int GROUP = 3;
	private static final int GROUP_ID = 4;
	private static final UriMatcher sUriMatcher;

	/**
	 * Opens wikipedia.db and runs onCreate for a fresh file, or onUpgrade when the stored version
	 * is lower than DATABASE_VERSION.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// New installs get the full version-4 schema directly, with list_type defaulting to 1
			// and group_id to 0, so none of the upgrade steps run.
			db.execSQL("CREATE TABLE " + WIKIPEDIA_TABLE_NAME
					+ " (_id INTEGER PRIMARY KEY,"
					+ "title TEXT," + "locator TEXT,"
					+ "thumbnail BLOB DEFAULT NULL," + "online_url TEXT "
					+ ",list_type INTEGER DEFAULT 1"
					+ ",download_time INTEGER" + ",modified INTEGER"
					+ ",group_id INTEGER DEFAULT 0" + ");");

			createGroupTable(db);
		}

		/**
		 * create wikipedia group table
		 * 
		 * @param db
		 */
		public void createGroupTable(SQLiteDatabase db) {
			// Already includes group_type, which is why upgradeFromV3 must tolerate that column
			// existing when this runs earlier in the same upgrade.
			db.execSQL("CREATE TABLE " + WIKIPEDIA_GROUP_TABLE_NAME
					+ " (_id INTEGER PRIMARY KEY," + "group_name TEXT,"
					+ "created INTEGER," + "group_type INTEGER DEFAULT 0 ,"
					+ "modified INTEGER," + "group_order INTEGER);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");
			// Steps chain forward. From version 1, list_type is added (default 0 here, not 1 as on
			// a fresh table), then the v2 and v3 steps run; from 2, only the last two run; from 3,
			// only the last. Any other old version, such as 0 or a value above 4, drops both
			// tables and recreates them, losing their rows.
			if (oldVersion == 1) {
				db.execSQL("ALTER TABLE " + WIKIPEDIA_TABLE_NAME
						+ " ADD COLUMN list_type INTEGER DEFAULT " + 0 + " ");
				upgradeFromV2(db);
				upgradeFromV3(db);
			} else if (oldVersion == 2) {
				upgradeFromV2(db);
				upgradeFromV3(db);
			} else if (oldVersion == 3) {
				upgradeFromV3(db);
			} else {
				db.execSQL("DROP TABLE IF EXISTS " + WIKIPEDIA_TABLE_NAME);
				db.execSQL("DROP TABLE IF EXISTS " + WIKIPEDIA_GROUP_TABLE_NAME);
				onCreate(db);
			}
		}

		/**
		 * upgrade from V3 to V4
		 */
		public void upgradeFromV3(SQLiteDatabase db) {
			// add group_type column
			try {
				// When reached from version 1 or 2, createGroupTable has just made this column, so
				// the ALTER throws SQLException and is caught; from version 3 it succeeds.
				db.execSQL("ALTER TABLE " + WIKIPEDIA_GROUP_TABLE_NAME
						+ " ADD COLUMN group_type INTEGER DEFAULT " + 0 + " ");
			} catch (SQLException e) {
				// the column already exists when the group table was just created
				Log.w(TAG, "group_type column already present");
			}

			// set group_type of group 1
			ContentValues values = new ContentValues();
			// Marks the group whose _id is 1 as type 1; if no such row exists, the update changes
			// nothing.
			values.put("group_type", Integer.valueOf(1));
			db.update(WIKIPEDIA_GROUP_TABLE_NAME, values, "_id"
					+ "=?", new String[] { Long.toString(1) });
		}

		/**
		 * upgrade to v3 from v2
		 */
		public void upgradeFromV2(SQLiteDatabase db) {
			// add column group_id
			db.execSQL("ALTER TABLE " + WIKIPEDIA_TABLE_NAME
					+ " ADD COLUMN group_id INTEGER DEFAULT " + 0 + " ");

			// create group table
			createGroupTable(db);
		}
	}

	private DatabaseHelper mOpenHelper;

	@Override
	public boolean onCreate() {
		// Only builds the helper; the database file is opened, created or upgraded on the first
		// getWritableDatabase or getReadableDatabase call.
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count;
		// Only LIST, LIST_ID and GROUP_ID are handled here; GROUP and unmatched URIs fall to the
		// default branch and throw.
		switch (sUriMatcher.match(uri)) {
		case LIST:
			// A null where deletes every row of the table.
			count = db.delete(WIKIPEDIA_TABLE_NAME, where, whereArgs);
			break;
		case LIST_ID:
			String wikiId = uri.getPathSegments().get(1);// segment 1 is id
			// The id is prepended to any caller selection: list/5 with where "title=?" gives
			// "_id=5 AND (title=?)", and whereArgs still bind only the caller's placeholders.
			count = db.delete(WIKIPEDIA_TABLE_NAME, "_id" + "="
					+ wikiId + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
			break;
		case GROUP_ID:
			String itemId = uri.getPathSegments().get(1);// segment 1 is id
			count = db.delete(WIKIPEDIA_GROUP_TABLE_NAME,
					"_id" + "="
							+ itemId
							+ (!TextUtils.isEmpty(where) ? " AND (" + where
									+ ')' : ""), whereArgs);
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Observers are notified even when count is zero.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();

		// Works on a copy, so the defaults added below do not appear in the caller's
		// ContentValues; a null argument starts from an empty set.
		ContentValues values;
		if (initialValues != null) {
			values = new ContentValues(initialValues);
		} else {
			values = new ContentValues();
		}

		// One timestamp is shared, so download_time and modified (or created and modified) are
		// equal when both are defaulted.
		Long now = Long.valueOf(System.currentTimeMillis());
		long rowId = -1;
		Uri insertUri = null;
		switch (sUriMatcher.match(uri)) {
		case LIST:
			// fill in defaults for missing fields

			if (values.containsKey("download_time") == false) {
				values.put("download_time", now);
			}

			if (values.containsKey("modified") == false) {
				values.put("modified", now);
			}

			if (values.containsKey("title") == false) {
				// The fallback title is the platform's own untitled string, read from system
				// resources rather than the app's.
				Resources r = Resources.getSystem();
				values.put("title",
						r.getString(android.R.string.untitled));
			}

			if (values.containsKey("locator") == false) {
				values.put("locator", "");
			} 

			if (values.containsKey("list_type") == false) {
				values.put("list_type",
						Integer.valueOf(1));
			}

			if (values.containsKey("thumbnail") == false) {
				// no default needed; the column defaults to NULL
			}

			// SQLiteDatabase.insert returns -1 on failure. Only a positive id produces a
			// notification and a returned URI; otherwise the method returns null.
			rowId = db.insert(WIKIPEDIA_TABLE_NAME, "title",
					values);
			if (rowId > 0) {
				Uri listUri = ContentUris.withAppendedId(
						Wikipedia.WikipediaColumns.CONTENT_URI, rowId);
				getContext().getContentResolver().notifyChange(listUri, null);
				insertUri = listUri;
			}
			break;

		case GROUP:
			// fill in defaults for missing fields
			if (values.containsKey("created") == false) {
				values.put("created", now);
			}

			if (values.containsKey("modified") == false) {
				values.put("modified", now);
			}

			if (values.containsKey("group_name") == false) {
				Resources r = Resources.getSystem();
				values.put("group_name",
						r.getString(android.R.string.untitled));
			}

			// Handled like list rows, except that the notification and returned URI are built from
			// GROUP_URI.
			rowId = db.insert(WIKIPEDIA_GROUP_TABLE_NAME,
					"group_name", values);
			if (rowId > 0) {
				Uri groupUri = ContentUris.withAppendedId(
						Wikipedia.WikipediaColumns.GROUP_URI, rowId);
				getContext().getContentResolver().notifyChange(groupUri, null);
				insertUri = groupUri;
			}
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		if (rowId > 0) {
			return insertUri;
		}

		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		String orderBy = "";
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		// LIST_ID and GROUP_ID leave orderBy empty, so a single-row query has no ORDER BY unless
		// the caller passes one.
		switch (sUriMatcher.match(uri)) {
		case LIST:
			// Newest downloads come first.
			orderBy = "download_time DESC";
			qb.setTables(WIKIPEDIA_TABLE_NAME);
			qb.setProjectionMap(sListProjectionMap);
			break;

		case LIST_ID:
			qb.setTables(WIKIPEDIA_TABLE_NAME);
			qb.setProjectionMap(sListProjectionMap);
			// SQLiteQueryBuilder ANDs this with the caller's selection; for example, list/7
			// restricts the query to _id=7 before the selection applies.
			qb.appendWhere("_id" + "="
					+ uri.getPathSegments().get(1));
			break;

		case GROUP:
			// Groups come back oldest-created first.
			orderBy = "created";
			qb.setTables(WIKIPEDIA_GROUP_TABLE_NAME);
			qb.setProjectionMap(sGroupListProjectionMap);
			break;

		case GROUP_ID:
			qb.setTables(WIKIPEDIA_GROUP_TABLE_NAME);
			qb.setProjectionMap(sGroupListProjectionMap);
			qb.appendWhere("_id" + "="
					+ uri.getPathSegments().get(1));
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// If no sort order is specified use the default
		if (!TextUtils.isEmpty(sortOrder)) {
			orderBy = sortOrder;
		}

		// Get the database and run the query
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		// The caller's projection is checked against the map set above, and a null projection
		// selects every mapped column. The cursor is then registered on the request URI so that
		// notifyChange from writes can refresh it.
		Cursor c = qb.query(db, projection, selection, selectionArgs, null,
				null, orderBy);

		// Tell the cursor what uri to watch, so it knows when its source data
		// changes
		c.setNotificationUri(getContext().getContentResolver(), uri);

		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) {

		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count;

		// As in delete, GROUP is not handled and throws. Only the columns present in values
		// change, and modified is not set here.
		switch (sUriMatcher.match(uri)) {
		case LIST:
			count = db.update(WIKIPEDIA_TABLE_NAME, values, where, whereArgs);
			break;

		case LIST_ID:
			String wikiId = uri.getPathSegments().get(1);// seg 1 : id
			count = db.update(WIKIPEDIA_TABLE_NAME, values,
					"_id" + "="
							+ wikiId
							+ (!TextUtils.isEmpty(where) ? " AND (" + where
									+ ')' : ""), whereArgs);
			break;
		case GROUP_ID:
			String itemId = uri.getPathSegments().get(1);

			count = db.update(
					WIKIPEDIA_GROUP_TABLE_NAME,
					values,
					"_id"
							+ "="
							+ itemId
							+ (!TextUtils.isEmpty(where) ? " AND (" + where
									+ ')' : ""), whereArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Observers are notified even when no row matched.
		getContext().getContentResolver().notifyChange(uri, null);

		return count;

	}

	static {
		// NO_MATCH makes match return -1 for unregistered paths, which every switch sends to its
		// default branch and an exception.
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

		// Create and initialize URI matcher.
		sUriMatcher.addURI("org.belroto.wikipeda.provider.wikipedia",
				"list", LIST);
		// URIs sent to this provider must use this authority exactly as written, or match returns
		// NO_MATCH.
		sUriMatcher.addURI("org.belroto.wikipeda.provider.wikipedia",
				"list" + "/#", LIST_ID);
		sUriMatcher.addURI("org.belroto.wikipeda.provider.wikipedia",
				"group", GROUP);

		sUriMatcher.addURI("org.belroto.wikipeda.provider.wikipedia",
				"group" + "/#", GROUP_ID);

		// Create and initialize projection map for all columns. This is
		// simply an identity mapping.
		sListProjectionMap = new HashMap<String, String>();
		sGroupListProjectionMap = new HashMap<String, String>();

		// A column added to a table also needs an entry here, or queries naming it are rejected.
		sListProjectionMap.put("_id", "_id");
		sListProjectionMap.put("title", "title");
		sListProjectionMap.put("online_url",
				"online_url");
		sListProjectionMap.put("thumbnail",
				"thumbnail");
		sListProjectionMap.put("locator",
				"locator");
		sListProjectionMap.put("download_time",
				"download_time");
		sListProjectionMap.put("modified",
				"modified");
		sListProjectionMap.put("list_type",
				"list_type");
		sListProjectionMap.put("group_id",
				"group_id");

		sGroupListProjectionMap.put("_id", "_id");
		sGroupListProjectionMap.put("group_name",
				"group_name");
		sGroupListProjectionMap.put("created",
				"created");
		sGroupListProjectionMap.put("modified",
				"modified");
		sGroupListProjectionMap.put("group_type",
				"group_type");
	}

}
