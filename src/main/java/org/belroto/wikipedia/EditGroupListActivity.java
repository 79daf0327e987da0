/*
 * Lists the rows of the group URI, one row per group by name, and turns the options menu, list
 * clicks and the long-press menu into provider calls. Adding and renaming both go through
 * editName, which inserts on GROUP_URI or updates group/<id>. Deleting asks for confirmation, then
 * deletes group/<id>. Clicking a row starts MyReadingListActivity with the group's id and name.
 * Columns are read by position: 1 is the name, 2 the type.
 */
package org.belroto.wikipedia;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.View;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

/**
 * Lists the reading list groups: add, rename and delete a group; opening one shows its entries in
 * MyReadingListActivity.
 */
public class EditGroupListActivity extends SherlockListActivity {
	/**
	 * The order matters, since getString(1) and getInt(2) below read by position.
	 * SimpleCursorAdapter needs the _id column to hand each row's id to the click and context-menu
	 * callbacks.
	 */
	private static final String[] PROJECTION = { "_id", "group_name", "group_type" };
	/**
	 * Equal to Menu.FIRST, the id the test clicks to add a group.
	 */
	private static final int MENU_ADD = 1;
	private static final int CONTEXT_RENAME = 2;
	private static final int CONTEXT_DELETE = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reading_main);
		// managedQuery ties the cursor to this activity's lifecycle, so it is not closed here.
		Cursor cursor = managedQuery(Wikipedia.WikipediaColumns.GROUP_URI, PROJECTION, null,
				null, null);
		setListAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, cursor,
				new String[] { "group_name" }, new int[] { android.R.id.text1 }));
		// Without this, a long press would never reach onCreateContextMenu.
		registerForContextMenu(getListView());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_ADD, 0, R.string.menu_add_group).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_ADD) {
			editName(null, "");
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Cursor cursor = (Cursor) getListAdapter().getItem(position);
		Intent intent = new Intent(this, MyReadingListActivity.class);
		// The id travels as a String and the name comes from column 1; for the History row that is
		// "2" and "History".
		intent.putExtra("group_id", String.valueOf(id));
		intent.putExtra("group_name", cursor.getString(1));
		startActivity(intent);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		Cursor cursor = (Cursor) getListAdapter().getItem(
				((AdapterContextMenuInfo) menuInfo).position);
		menu.setHeaderTitle(cursor.getString(1));
		menu.add(0, CONTEXT_RENAME, 0, R.string.rename);
		// Group type 1 (All) holds every entry and stays.
		if (cursor.getInt(2) != 1) {
			menu.add(0, CONTEXT_DELETE, 1, R.string.delete);
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		// The context menu reaches the activity through the platform MenuItem, not the Sherlock
		// one. Its info carries the pressed row's position and id.
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
		Cursor cursor = (Cursor) getListAdapter().getItem(info.position);
		// For row id 2 this is .../group/2, the single-group form used for both update and delete.
		final Uri uri = ContentUris.withAppendedId(Wikipedia.WikipediaColumns.GROUP_URI, info.id);
		switch (item.getItemId()) {
		case CONTEXT_RENAME:
			editName(uri, cursor.getString(1));
			return true;
		case CONTEXT_DELETE:
			new AlertDialog.Builder(this).setTitle(cursor.getString(1))
					.setMessage(R.string.delete_confirm)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Only Yes deletes; No has no listener and just closes the dialog.
							getContentResolver().delete(uri, null, null);
						}
					}).setNegativeButton(R.string.no, null).show();
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Asks for a group name; a new group when uri is null, else a rename. A blank name is ignored.
	 */
	private void editName(final Uri uri, String name) {
		final EditText input = new EditText(this);
		input.setSingleLine(true);
		input.setText(name);
		new AlertDialog.Builder(this).setTitle(uri == null ? R.string.menu_add_group : R.string.rename)
				.setView(input)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Trimmed first, so " Physics " is stored as "Physics" and " " counts as
						// blank.
						String value = input.getText().toString().trim();
						if (TextUtils.isEmpty(value)) {
							return;
						}
						ContentValues values = new ContentValues();
						values.put("group_name", value);
						// Insert and rename both stamp the current time into modified.
						values.put("modified", System.currentTimeMillis());
						if (uri == null) {
							getContentResolver().insert(Wikipedia.WikipediaColumns.GROUP_URI, values);
						} else {
							getContentResolver().update(uri, values, null, null);
						}
					}
				}).setNegativeButton(R.string.no, null).show();
	}
}
