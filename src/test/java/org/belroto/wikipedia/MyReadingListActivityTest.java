/*
 * Opens MyReadingListActivity with the extras EditGroupListActivity sends. It checks the title,
 * row order, sorting, deletion and up navigation on the EntryActions data.
 */
package org.belroto.wikipedia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyReadingListActivityTest {

	@Before
	public void setUp() {
		EntryActions.insertGroupsAndEntries();
	}

	private static MyReadingListActivity open(String groupId, String name) {
		return Robolectric.buildActivity(MyReadingListActivity.class,
				new Intent().putExtra("group_id", groupId).putExtra("group_name", name)).setup().get();
	}

	/**
	 * Reads column 1 of each row's cursor, the title, and joins them with spaces.
	 */
	private static String titles(ListView list) {
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++) {
			titles.append(((Cursor) list.getItemAtPosition(i)).getString(1)).append(' ');
		}
		return titles.toString().trim();
	}

	@Test
	public void entryActions() {
		MyReadingListActivity activity = open("2", "History");
		EntryActions.check(activity, activity.getListView());
	}

	@Test
	public void titleCountsTheGroupAndSortingReorders() {
		// Group 1 is All, which shows every entry, newest download first: Rome 300, Newton 200,
		// Athens 100. The title gives the group name and its row count.
		MyReadingListActivity all = open("1", "All");
		assertEquals("Reading list:All(3)", all.getTitle().toString());
		assertEquals("Rome Newton Athens", titles(all.getListView()));

		MyReadingListActivity history = open("2", "History");
		assertEquals("Reading list:History(2)", history.getTitle().toString());
		ListView list = history.getListView();
		// The name sorts order by title and the date sorts by download_time, so ascending date
		// puts Athens 100 before Rome 300.
		shadowOf(history).clickMenuItem(R.id.menu_sort_aname);
		assertEquals("Athens Rome", titles(list));
		shadowOf(history).clickMenuItem(R.id.menu_sort_dname);
		assertEquals("Rome Athens", titles(list));
		shadowOf(history).clickMenuItem(R.id.menu_sort_adate);
		assertEquals("Athens Rome", titles(list));
		shadowOf(history).clickMenuItem(R.id.menu_sort_ddate);
		assertEquals("Rome Athens", titles(list));
		// Re-sorting must leave each cursor the activity manages open.
		for (Cursor managed : shadowOf(history).getManagedCursors()) {
			assertEquals("the screen requeries what it manages on restart", false, managed.isClosed());
		}

		// Under the last sort, newest first, row 0 is Rome. The count in the title drops from 2 to
		// 1 after the delete.
		EntryActions.chooseFromContextMenu(list, 0, R.id.context_delete);
		EntryActions.answer(null, AlertDialog.BUTTON_POSITIVE);
		assertEquals("Reading list:History(1)", history.getTitle().toString());

		// Up from a reading list leads to the group list.
		shadowOf(history).clickMenuItem(android.R.id.home);
		Intent up = shadowOf(history).getNextStartedActivity();
		assertEquals(EditGroupListActivity.class.getName(), up.getComponent().getClassName());
	}
}
