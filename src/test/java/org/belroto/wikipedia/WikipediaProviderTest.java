/*
 * Robolectric tests of WikipediaProvider through the content resolver, where the list URI holds
 * saved and favorite entries and the group URI holds groups. The tests cover the defaults filled
 * on insert, ordering and selection on queries, id-scoped updates and deletes on item URIs, and
 * refusal of unknown URIs. They also cover upgrading database files written with older schemas.
 */
package org.belroto.wikipedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WikipediaProviderTest {
	private static final Uri LIST = Wikipedia.WikipediaColumns.CONTENT_URI;
	private static final Uri GROUP = Wikipedia.WikipediaColumns.GROUP_URI;
	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

	/**
	 * Joins one column's values with spaces in cursor order and closes the cursor; an empty cursor
	 * gives an empty string.
	 */
	private static String column(Cursor cursor, int column) {
		StringBuilder values = new StringBuilder();
		while (cursor.moveToNext()) {
			values.append(cursor.getString(column)).append(' ');
		}
		cursor.close();
		return values.toString().trim();
	}

	/**
	 * Inserts an entry with only title, group and download time set, and returns its item URI.
	 */
	private Uri entry(String title, int group, long time) {
		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("group_id", group);
		values.put("download_time", time);
		return resolver.insert(LIST, values);
	}

	@Test
	public void insertsFillInTheirDefaults() {
		// An empty insert gets title <Untitled>, an empty locator, list_type 1, group_id 0,
		// modified equal to download_time, and a null thumbnail.
		Cursor list = resolver.query(resolver.insert(LIST, new ContentValues()), new String[] {
				"title", "locator", "list_type", "group_id", "download_time", "modified", "thumbnail" },
				null, null, null);
		list.moveToFirst();
		assertEquals("<Untitled>", list.getString(0));
		assertEquals("", list.getString(1));
		assertEquals(1, list.getInt(2));
		assertEquals(0, list.getInt(3));
		assertEquals(list.getLong(4), list.getLong(5));
		assertEquals(true, list.isNull(6));

		// The group table starts empty here, so the first row is the new group: <Untitled>,
		// group_type 0, and created equal to modified.
		Uri group = resolver.insert(GROUP, new ContentValues());
		Cursor groups = resolver.query(GROUP, new String[] { "_id", "group_name", "group_type",
				"created", "modified" }, null, null, null);
		groups.moveToFirst();
		assertEquals(ContentUris.parseId(group), groups.getLong(0));
		assertEquals("<Untitled>", groups.getString(1));
		assertEquals(0, groups.getInt(2));
		assertEquals(groups.getLong(3), groups.getLong(4));
	}

	@Test
	public void queriesFilterAndOrderUpdatesAndDeletesGoById() {
		Uri rome = entry("Rome", 2, 300);
		entry("Athens", 2, 100);
		entry("Newton", 3, 200);
		String[] title = { "title" };
		// With no sort order, rows come newest download_time first (300, 200, 100); an explicit
		// sort order replaces that.
		assertEquals("Rome Newton Athens", column(resolver.query(LIST, title, null, null, null), 0));
		assertEquals("Rome Athens", column(resolver.query(LIST, title, "group_id = ?",
				new String[] { "2" }, null), 0));
		assertEquals("Athens Newton Rome", column(resolver.query(LIST, title, null, null, "title asc"), 0));
		assertEquals("Rome", column(resolver.query(rome, title, null, null, null), 0));

		ContentValues renamed = new ContentValues();
		renamed.put("title", "Roma");
		// On an item URI the selection is combined with the id, so group_id 3 matches nothing for
		// Rome, which is in group 2, and no row changes.
		assertEquals(0, resolver.update(rome, renamed, "group_id = ?", new String[] { "3" }));
		assertEquals(1, resolver.update(rome, renamed, null, null));
		assertEquals(1, resolver.delete(rome, null, null));
		assertEquals("Newton Athens", column(resolver.query(LIST, title, null, null, null), 0));

		ContentValues group = new ContentValues();
		group.put("group_name", "First");
		Uri first = resolver.insert(GROUP, group);
		group.put("group_name", "Second");
		Uri second = resolver.insert(GROUP, group);
		group.put("group_name", "Renamed");
		assertEquals(1, resolver.update(second, group, null, null));
		assertEquals("Renamed", column(resolver.query(second, new String[] { "group_name" }, null, null, null), 0));
		// Groups come back in insertion order here, and deleting by item URI removes just that
		// group.
		assertEquals("First Renamed", column(resolver.query(GROUP, new String[] { "group_name" },
				null, null, null), 0));
		assertEquals(1, resolver.delete(first, null, null));
		assertEquals("Renamed", column(resolver.query(GROUP, new String[] { "group_name" }, null,
				null, null), 0));
	}

	@Test
	public void anUnknownUriIsRefused() {
		Uri unknown = Uri.parse("content://org.belroto.wikipeda.provider.wikipedia/other");
		try {
			resolver.query(unknown, null, null, null, null);
			fail();
		} catch (IllegalArgumentException expected) {
		}
		try {
			resolver.insert(unknown, new ContentValues());
			fail();
		} catch (IllegalArgumentException expected) {
		}
		try {
			resolver.update(unknown, new ContentValues(), null, null);
			fail();
		} catch (IllegalArgumentException expected) {
		}
		try {
			resolver.delete(GROUP, null, null);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void olderDatabasesAreUpgradedKeepingTheirRows() {
		// For each old version the test writes wikipedia.db by hand with that version's schema and
		// one row, stamps the version, then lets a fresh provider open and upgrade it.
		Context context = RuntimeEnvironment.getApplication();
		String v1 = "CREATE TABLE wikipedia_list (_id INTEGER PRIMARY KEY, title TEXT, locator TEXT,"
				+ " thumbnail BLOB DEFAULT NULL, online_url TEXT, download_time INTEGER, modified INTEGER)";
		String[][] schemas = {
				{ v1 },
				{ v1, "ALTER TABLE wikipedia_list ADD COLUMN list_type INTEGER DEFAULT 1" },
				{ v1, "ALTER TABLE wikipedia_list ADD COLUMN list_type INTEGER DEFAULT 1",
						"ALTER TABLE wikipedia_list ADD COLUMN group_id INTEGER DEFAULT 0",
						"CREATE TABLE wikipedia_group (_id INTEGER PRIMARY KEY, group_name TEXT,"
								+ " created INTEGER, modified INTEGER)",
						"INSERT INTO wikipedia_group (group_name) VALUES ('All')",
						"INSERT INTO wikipedia_group (group_name) VALUES ('History')" } };
		// Expected values after the upgrade, per version: a version 1 row gets list_type 0, while
		// versions 2 and 3 keep the column default 1. Only version 3 keeps its groups, and the
		// upgrade marks All with group_type 1 and History with 0.
		String[] expectedTypes = { "0", "1", "1" };
		String[] expectedGroups = { "", "", "All:1 History:0" };
		for (int version = 1; version <= 3; version++) {
			File file = context.getDatabasePath("wikipedia.db");
			file.getParentFile().mkdirs();
			// The previous iteration's file is deleted first so each version starts from its own
			// schema.
			SQLiteDatabase.deleteDatabase(file);
			SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
			for (String sql : schemas[version - 1]) {
				db.execSQL(sql);
			}
			db.execSQL("INSERT INTO wikipedia_list (title, locator) VALUES ('Old', 'old')");
			db.setVersion(version);
			db.close();

			WikipediaProvider provider = Robolectric.setupContentProvider(WikipediaProvider.class);
			Cursor list = provider.query(LIST, new String[] { "title", "locator", "list_type",
					"group_id" }, null, null, null);
			list.moveToFirst();
			assertEquals("Old old " + expectedTypes[version - 1] + " 0", list.getString(0) + " "
					+ list.getString(1) + " " + list.getString(2) + " " + list.getString(3));
			Cursor groups = provider.query(GROUP, new String[] { "group_name", "group_type" }, null,
					null, null);
			StringBuilder shown = new StringBuilder();
			while (groups.moveToNext()) {
				shown.append(groups.getString(0)).append(':').append(groups.getInt(1)).append(' ');
			}
			assertEquals(expectedGroups[version - 1], shown.toString().trim());
			// Ends this provider before the next iteration builds a new file and provider.
			provider.shutdown();
		}
	}
}
