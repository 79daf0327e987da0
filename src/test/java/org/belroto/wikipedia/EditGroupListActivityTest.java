/*
 * Runs EditGroupListActivity on the provider as EntryActions seeds it (All, History, Science). It
 * checks opening, adding, renaming and deleting groups, reading the provider back through
 * groups().
 */
package org.belroto.wikipedia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.Menu;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class EditGroupListActivityTest {

	/**
	 * Group names in provider row order, joined by single spaces, such as "All History Science".
	 */
	private static String groups() {
		Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
				Wikipedia.WikipediaColumns.GROUP_URI, new String[] { "group_name" }, null, null, null);
		StringBuilder names = new StringBuilder();
		while (cursor.moveToNext()) {
			names.append(cursor.getString(0)).append(' ');
		}
		return names.toString().trim();
	}

	@Test
	public void groupsAreAddedRenamedDeletedAndOpened() {
		EntryActions.insertGroupsAndEntries();
		EditGroupListActivity activity = Robolectric.setupActivity(EditGroupListActivity.class);
		ListView list = activity.getListView();
		assertEquals(3, list.getCount());

		list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(MyReadingListActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("2", open.getStringExtra("group_id"));
		assertEquals("History", open.getStringExtra("group_name"));

		// Menu.FIRST is 1, the same id as MENU_ADD. The first answer is blank and adds nothing;
		// the second is trimmed to Physics.
		shadowOf(activity).clickMenuItem(Menu.FIRST);
		EntryActions.answer(" ", AlertDialog.BUTTON_POSITIVE);
		shadowOf(activity).clickMenuItem(Menu.FIRST);
		EntryActions.answer(" Physics ", AlertDialog.BUTTON_POSITIVE);
		assertEquals("All History Science Physics", groups());

		// Item 2 is Rename, here on History. Item 3 below is Delete on Science, confirmed without
		// typing anything.
		EntryActions.chooseFromContextMenu(list, 1, 2);
		EntryActions.answer("Ancient history", AlertDialog.BUTTON_POSITIVE);
		EntryActions.chooseFromContextMenu(list, 2, 3);
		EntryActions.answer(null, AlertDialog.BUTTON_POSITIVE);
		assertEquals("All Ancient history Physics", groups());
		assertEquals(3, list.getCount());

		// Row 0 is All, group type 1, whose context menu holds only Rename, so the dialog lists
		// one item.
		list.showContextMenuForChild(list.getChildAt(0));
		assertEquals("All is only renamed", 1,
				ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());
	}
}
