/*
 * Shows the reading-list entries of one group as a list, loading them through a CursorLoader into
 * a CursorAdapter that renders each row's title and either its download time or its online URL.
 * Tapping a row, or choosing Open, starts WikipediaActivity: online for list type 2, and from the
 * stored locator otherwise. The context menu can also rename, move, delete or share an entry,
 * writing each change through the content resolver. Every handler reads the tapped row by position
 * from the adapter's current cursor using the fixed column order of the projection, so that order
 * and the column indices used below must change together.
 */
package org.belroto.wikipedia;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ReadingListFragment extends SherlockListFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Created in onActivityCreated with no cursor; the loader supplies the cursor and later
	 * replaces it, so handlers that read rows by position rely on a load having finished.
	 */
	private ReadingListCursorAdapter mCursorAdapter;
	/**
	 * Code reads these columns by index: 0 is _id, 1 title, 2 download_time, 4 locator, 6
	 * online_url, 7 list_type and 8 group_id.
	 */
	private static final String[] projection = { "_id",
			"title",
			"download_time",
			"modified",
			"locator",
			"thumbnail",
			"online_url",
			"list_type",
			"group_id" };

	public static final String LOAD_OFFLINE = "load_offline";
	public final static String LOAD_ONLINE = "load_online";
	public final static String LOCAL_FILE = "local_file";
	/**
	 * Turns download_time milliseconds into year/month/day and 24-hour time for the second line of
	 * a row.
	 */
	private SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	/**
	 * Intent extra key for the action bar's navigation index; ReadingListFragmentActivity reads
	 * the same key, defaulting to 0, when it first loads its groups.
	 */
	private static final String CURRENT_FRAGMENT_TAG = "fragmentPosition";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Because this ListFragment uses its own layout, reading_main must contain a ListView with
		// the id android.R.id.list, or getListView fails.
		View v = inflater.inflate(R.layout.reading_main, container, false);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Registering once the view exists routes long presses on rows to onCreateContextMenu.
		registerForContextMenu(getListView());
		mCursorAdapter = new ReadingListCursorAdapter(getActivity(), null);
		setListAdapter(mCursorAdapter);
		// Loader ids are local to this fragment's LoaderManager, so every page can use -1 without
		// clashing with the activity's loaders 0 and 1.
		getLoaderManager().initLoader(-1, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The group id arrives as a string argument under "_id"; Long.valueOf throws
		// NumberFormatException if it is missing or not numeric.
		String groupId = getArguments().getString("_id");
		// Group 1 shows every entry; other groups filter by group id
		return new CursorLoader(getActivity(), Wikipedia.WikipediaColumns.CONTENT_URI,
				projection, Long.valueOf(groupId) == 1 ? null : "group_id = ?",
				Long.valueOf(groupId) == 1 ? null
						: new String[] { groupId }, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// swapCursor does not close the previous cursor, which stays the loader's to close.
		mCursorAdapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference before the loader closes the cursor, so the list never
		// reads a closed one.
		mCursorAdapter.swapCursor(null);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.offline_options_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		// A menuInfo that is not an AdapterContextMenuInfo is logged and gets no menu.
		AdapterView.AdapterContextMenuInfo info;
		try {
			info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		} catch (ClassCastException e) {
			Log.e("Offline", "bad menuInfo", e);
			return;
		}
		// getItem moves the adapter's cursor to that position and returns the same cursor, so the
		// reads below see the long-pressed entry.
		Cursor cursor = (Cursor) mCursorAdapter.getItem(info.position);
		if (cursor != null) {
			getActivity().getMenuInflater().inflate(R.menu.offline_context_menu, menu);
			menu.setHeaderTitle(cursor.getString(1));
			// Open already loads list_type 2 entries online, so the separate online item is hidden
			// for them.
			if (cursor.getInt(7) == 2) {
				menu.findItem(R.id.context_online_open).setVisible(false);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Context item selections are offered to every fragment in the pager; pages the user
		// cannot see return false so only the visible page acts, not each page on its own row at
		// that position.
		if (!getUserVisibleHint())
			return false;
		AdapterView.AdapterContextMenuInfo info;
		try {
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		} catch (ClassCastException e) {
			Log.e("Offline", "bad menuInfo", e);
			return false;
		}
		Cursor cursor = (Cursor) mCursorAdapter.getItem(info.position);
		final String title = cursor.getString(1);
		// The row id from the menu info names the single entry that deletion removes.
		final Uri noteUri = ContentUris.withAppendedId(
				Wikipedia.WikipediaColumns.CONTENT_URI, info.id);
		int type = cursor.getInt(7);
		switch (item.getItemId()) {
		case R.id.context_rename:
			rename(info.position);
			return true;
		case R.id.context_delete:
			deleteConfirm(title, noteUri);
			return true;
		case R.id.context_open:
			// Open follows the same rule as onListItemClick: type 2 loads online_url, and any
			// other type opens the offline copy.
			if (type == 2) {
				loadOnlineUrl(info.position);
			} else {
				open(info.position);
			}
			return true;
		case R.id.context_online_open:
			loadOnlineUrl(info.position);
			return true;
		case R.id.context_move:
			moveTo(info.position);
			return true;
		case R.id.context_share:
			share(info.position);
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Shows a one-line editor prefilled with the current title. On Yes, a trimmed non-empty value
	 * replaces title and stamps modified with the current time in milliseconds; blank input or No
	 * leaves the row as it was.
	 */
	private void rename(int position) {
		Cursor cursor = (Cursor) mCursorAdapter.getItem(position);
		int id = cursor.getInt(0);
		final String title = cursor.getString(1);
		final Uri uri = ContentUris.withAppendedId(
				Wikipedia.WikipediaColumns.CONTENT_URI, id);
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		alert.setTitle(R.string.rename);
		final EditText input = new EditText(getActivity());
		input.setSingleLine(true);
		input.setText(title);
		alert.setView(input);
		alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String value = input.getText().toString().trim();
				if (!TextUtils.isEmpty(value)) {
					ContentValues values = new ContentValues();
					values.put("title", value);
					values.put("modified",
							System.currentTimeMillis());
					getActivity().getContentResolver().update(uri, values, null, null);
				}
			}
		});
		alert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		alert.show();
	}

	/**
	 * Shows the title editor and a spinner of all groups with the entry's current group
	 * preselected. Yes saves the trimmed title, a new modified time and the chosen group's id in
	 * one update, but a blank title saves nothing, not even the group change.
	 */
	private void moveTo(int position) {
		Cursor cursor = (Cursor) mCursorAdapter.getItem(position);
		int id = cursor.getInt(0);
		int selectedGroupId = cursor.getInt(8);
		final String title = cursor.getString(1);
		final Uri uri = ContentUris.withAppendedId(
				Wikipedia.WikipediaColumns.CONTENT_URI, id);
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		alert.setTitle(R.string.move);
		View view = LayoutInflater.from(getActivity()).inflate(
				R.layout.bookmark_alert, null);
		final EditText nameView = (EditText) view.findViewById(R.id.name);
		final Spinner spinnerView = (Spinner) view.findViewById(R.id.spinner);
		nameView.setText(title);
		final Cursor c = getActivity().getContentResolver().query(
				Wikipedia.WikipediaColumns.GROUP_URI, new String[] {
						"_id",
						"group_name" }, null, null, null);
		String[] from = { "group_name" };
		int[] to = { android.R.id.text1 };
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(getActivity(),
				android.R.layout.simple_spinner_item, c, from, to);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerView.setAdapter(adapter);
		// Looks through every group row for the one whose _id equals the entry's group_id; if none
		// matches, the spinner stays on its first group.
		for (int i = 0; i < adapter.getCount(); i++) {
			int groupId = ((Cursor) adapter.getItem(i)).getInt(0);
			if (groupId == selectedGroupId) {
				spinnerView.setSelection(i);
			}
		}
		alert.setView(view);
		alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String name = nameView.getText().toString().trim();
				// For a SimpleCursorAdapter the selected item id is the group row's _id column.
				long id = spinnerView.getSelectedItemId();
				if (!TextUtils.isEmpty(name)) {
					ContentValues cvs = new ContentValues();
					cvs.put("title", name);
					cvs.put("modified",
							System.currentTimeMillis());
					cvs.put("group_id", id);
					getActivity().getContentResolver().update(uri, cvs, null, null);
				}
			}
		});
		alert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		// The group cursor is the dialog's own; it is closed when the dialog goes.
		alert.show().setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				c.close();
			}
		});
	}

	/**
	 * With setCancelable(false), back cannot dismiss the prompt; only Yes deletes the row named by
	 * noteUri, and No just closes the dialog.
	 */
	private void deleteConfirm(String title, final Uri noteUri) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(title)
				.setMessage(R.string.delete_confirm)
				.setCancelable(false)
				.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								getActivity().getContentResolver().delete(noteUri, null,
										null);
							}
						}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		final AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Offline open path shared by the context menu and list taps.
	 */
	private void open(int position) {
		viewOffline(position);
	}

	/**
	 * Sends plain text made of the title, a newline, then "link:" and the online URL, through a
	 * chooser titled with the share string; the title also goes in EXTRA_TITLE.
	 */
	private void share(int position) {
		Cursor cursor = (Cursor) mCursorAdapter.getItem(position);
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		String title = cursor.getString(1);
		String url = cursor.getString(6);
		share.putExtra(Intent.EXTRA_TITLE, title);
		StringBuffer sb = new StringBuffer();
		sb.append(title).append("\nlink:").append(url);
		share.putExtra(Intent.EXTRA_TEXT, sb.toString());
		startActivity(Intent.createChooser(share, getText(R.string.context_share)));
	}

	/**
	 * A plain tap follows the same rule as Open: list_type 2 goes online, and other types open
	 * offline.
	 */
	public void onListItemClick(ListView l, View v, int position, long id) {
		if (((Cursor) mCursorAdapter.getItem(position)).getInt(7) == 2) {
			loadOnlineUrl(position);
		} else {
			open(position);
		}
	}

	/**
	 * Starts WikipediaActivity with the LOAD_OFFLINE action, the online URL, the stored locator
	 * and LOCAL_FILE set to true, plus the action bar's current navigation index under the key the
	 * hosting activity reads to choose its starting page.
	 */
	public void viewOffline(int position) {
		Cursor cursor = (Cursor) mCursorAdapter.getItem(position);
		String url = cursor.getString(6);
		String locator = cursor.getString(4);
		Intent intent = new Intent(getActivity(), WikipediaActivity.class);
		intent.putExtra("url", url);
		intent.setAction(LOAD_OFFLINE);
		intent.putExtra(LOCAL_FILE, true);
		intent.putExtra("locator", locator);
		int currentIndex = getSherlockActivity().getSupportActionBar()
				.getSelectedNavigationIndex();
		intent.putExtra(CURRENT_FRAGMENT_TAG, currentIndex);
		// NO_HISTORY keeps the started activity out of the back stack once the user leaves it.
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		startActivity(intent);
	}

	/**
	 * Same launch as viewOffline, but with LOAD_ONLINE and only the URL; no locator or LOCAL_FILE
	 * extra is sent.
	 */
	private void loadOnlineUrl(int position) {
		String url = ((Cursor) mCursorAdapter.getItem(position))
				.getString(6);
		Intent intent = new Intent(getActivity(), WikipediaActivity.class);
		intent.putExtra("url", url);
		intent.setAction(LOAD_ONLINE);
		int currentIndex = getSherlockActivity().getSupportActionBar()
				.getSelectedNavigationIndex();
		intent.putExtra(CURRENT_FRAGMENT_TAG, currentIndex);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		startActivity(intent);
	}

	/**
	 * Row adapter for the entry list; the third constructor argument turns autoRequery on.
	 */
	public class ReadingListCursorAdapter extends CursorAdapter {
		private final LayoutInflater mInflater;

		public ReadingListCursorAdapter(Context context, Cursor c) {
			super(context, c, true);
			mInflater = LayoutInflater.from(context);
		}

		/**
		 * Holds the two row TextViews in the view's tag, so rebinding a recycled row skips
		 * findViewById.
		 */
		public final class ViewHolder {
			public TextView textViewHolder;
			public TextView downloadTimeViewHolder;
		}

		@Override
		public void bindView(View v, Context context, Cursor c) {
			ViewHolder holder;
			if (v.getTag() == null) {
				holder = new ViewHolder();
				holder.textViewHolder = (TextView) v.findViewById(R.id.title);
				holder.downloadTimeViewHolder = (TextView) v
						.findViewById(R.id.download_time);
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}
			long downloadTime = c.getLong(2);
			String title = c.getString(1);
			holder.textViewHolder.setText(title);
			String bottomLine = String.format("Downloaded on: %s",
					format.format(new Date(downloadTime)));
			int type = c.getInt(7);
			String url = c.getString(6);
			// Only list_type 1 rows show the download time; every other type shows its online URL
			// instead.
			if (type == 1) {
				holder.downloadTimeViewHolder.setText(bottomLine);
			} else {
				holder.downloadTimeViewHolder.setText(url);
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// newView only inflates the row, and CursorAdapter then calls bindView to fill it.
			return mInflater.inflate(R.layout.reading_list_item, parent, false);
		}
	}
}
