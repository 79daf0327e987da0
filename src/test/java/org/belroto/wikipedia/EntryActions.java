/*
 * Seeds the provider with three groups and three entries through the application's
 * ContentResolver. It also wraps the Robolectric steps the screen tests repeat: running the main
 * looper, choosing a context menu item and answering the latest dialog. check replays one scenario
 * over any list that shows Rome then Athens, reading each result from started intents or from the
 * provider. The ids and positions the tests use assume these inserts are the first rows, so group
 * ids run from 1 to 3.
 */
package org.belroto.wikipedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Reading list rows that the tests put in through the provider, and the entry actions that both
 * ReadingListFragment and MyReadingListActivity offer.
 */
final class EntryActions {
	private static final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

	/** Groups All (1, type 1), History (2), Science (3); Rome and Athens in History, Newton in Science. */
	static void insertGroupsAndEntries() {
		for (String name : new String[] { "All", "History", "Science" }) {
			ContentValues group = new ContentValues();
			group.put("group_name", name);
			group.put("group_type", "All".equals(name) ? 1 : 0);
			resolver.insert(Wikipedia.WikipediaColumns.GROUP_URI, group);
		}
		entry("Rome", 1, 2, 300);
		entry("Athens", 2, 2, 100);
		entry("Newton", 1, 3, 200);
	}

	/**
	 * check expects Rome (type 1) to open offline by locator and Athens (type 2) to open online by
	 * url. The locator is the lower-cased title, "rome". download_time sets the date order: Rome
	 * 300, Newton 200, Athens 100.
	 */
	private static void entry(String title, int type, int group, long time) {
		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("list_type", type);
		values.put("locator", title.toLowerCase());
		values.put("online_url", "http://en.m.wikipedia.org/wiki/" + title);
		values.put("group_id", group);
		values.put("download_time", time);
		resolver.insert(Wikipedia.WikipediaColumns.CONTENT_URI, values);
	}

	/**
	 * The cursor is placed on the first row with that title; getCount is 0 when none matches, and
	 * column 1 is group_id.
	 */
	static Cursor entry(String title) {
		Cursor cursor = resolver.query(Wikipedia.WikipediaColumns.CONTENT_URI, new String[] {
				"title", "group_id" }, "title = ?", new String[] { title }, null);
		cursor.moveToFirst();
		return cursor;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Long-presses a row and chooses an item of the context menu that Android shows. */
	static void chooseFromContextMenu(ListView list, int position, int itemId) {
		// Runs pending main-thread work first so the list has its rows. It runs again after the
		// click so the chosen action's handlers have finished.
		idle();
		list.showContextMenuForChild(list.getChildAt(position));
		// Robolectric shows the context menu as an alert dialog whose list items are the
		// MenuItems, so the item is found by id and clicked at its position.
		ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
		for (int i = 0; i < items.getCount(); i++) {
			if (((MenuItem) items.getItemAtPosition(i)).getItemId() == itemId) {
				items.performItemClick(null, i, i);
			}
		}
		idle();
	}

	static AlertDialog answer(String name, int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (name != null) {
			// The text goes into an R.id.name field when the dialog has one; otherwise the
			// dialog's view is taken to be the EditText itself, as editName sets it. A null name
			// leaves the dialog untouched.
			EditText field = (EditText) shadowOf(dialog).getView().findViewById(R.id.name);
			((EditText) (field == null ? shadowOf(dialog).getView() : field)).setText(name);
		}
		dialog.getButton(button).performClick();
		idle();
		return dialog;
	}

	private static Intent started(Activity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(WikipediaActivity.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** The list shows Rome (offline) then Athens (online). */
	static void check(Activity activity, ListView list) {
		idle();
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		Intent offline = started(activity);
		assertEquals("load_offline", offline.getAction());
		assertTrue(offline.getBooleanExtra("local_file", false));
		assertEquals("rome", offline.getStringExtra("locator"));
		list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
		Intent online = started(activity);
		assertEquals("load_online", online.getAction());
		assertEquals("http://en.m.wikipedia.org/wiki/Athens", online.getStringExtra("url"));
		chooseFromContextMenu(list, 0, R.id.context_online_open);
		assertEquals("http://en.m.wikipedia.org/wiki/Rome", started(activity).getStringExtra("url"));

		chooseFromContextMenu(list, 0, R.id.context_share);
		Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Rome\nlink:http://en.m.wikipedia.org/wiki/Rome", share.getStringExtra(Intent.EXTRA_TEXT));

		chooseFromContextMenu(list, 0, R.id.context_rename);
		// Blank names are ignored, so Rome stays. " Roma " is trimmed before it is stored.
		answer("   ", AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, entry("Rome").getCount());
		chooseFromContextMenu(list, 0, R.id.context_rename);
		answer(" Roma ", AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, entry("Roma").getCount());

		chooseFromContextMenu(list, 1, R.id.context_move);
		Spinner groups = (Spinner) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()
				.findViewById(R.id.spinner);
		// The spinner starts at Athens' group, id 2 (History); position 2 is Science, id 3.
		assertEquals(2, groups.getSelectedItemId());
		groups.setSelection(2);
		answer(null, AlertDialog.BUTTON_POSITIVE);
		assertEquals(3, entry("Athens").getInt(1));

		chooseFromContextMenu(list, 0, R.id.context_delete);
		// Negative keeps the row; only positive deletes it.
		answer(null, AlertDialog.BUTTON_NEGATIVE);
		assertEquals(1, entry("Roma").getCount());
		chooseFromContextMenu(list, 0, R.id.context_delete);
		answer(null, AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, entry("Roma").getCount());
	}
}
