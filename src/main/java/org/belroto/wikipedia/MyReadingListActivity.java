/*
 * Shows the saved reading-list rows held by the Wikipedia content provider, filtered by the group
 * id that arrives in the launching intent, and lets the user sort, rename, move, delete, share and
 * open them. onCreate runs a managed query into mcursor and binds it to OfflineCursorAdapter;
 * sortList re-runs that query with a new order and swaps the new cursor in. Click and context-menu
 * handlers fetch the tapped row through the adapter and read it by fixed column index, then either
 * update the provider or start WikipediaActivity. The list_type column picks the route: value 2
 * opens the online url, any other value opens the offline copy.
 */
package org.belroto.wikipedia;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MyReadingListActivity extends SherlockListActivity {

	/**
	 * Column order is load-bearing: every getString/getInt below reads by index (0 _id, 1 title, 2
	 * download_time, 4 locator, 6 online_url, 7 list_type, 8 group_id), so reordering or inserting
	 * a column here silently shifts all of those reads.
	 */
	private static final String[] PROJECTION = new String[] {
			"_id", "title",
			"download_time",
			"modified",
			"locator",
			"thumbnail",
			"online_url",
			"list_type",
			"group_id" };
	/**
	 * Kept as the raw intent string; onCreate and sortList parse it with Integer.valueOf, so the
	 * extra must be present and numeric or the query setup throws.
	 */
	private String groupId = null;
	private String group_name = null;
	/**
	 * Extra name and intent actions handed to WikipediaActivity by viewOffline and loadOnlineUrl.
	 */
	public static final String LOCAL_FILE = "local_file";
	public static final String LOAD_OFFLINE = "load_offline";
	public static final String LOAD_ONLINE = "load_online";
	/**
	 * Used by bindView to turn the download_time millisecond value into the year/month/day
	 * hour:minute:second text.
	 */
	private SimpleDateFormat format = new SimpleDateFormat(
			"yyyy/MM/dd HH:mm:ss");

	private OfflineCursorAdapter adapter;
	private Cursor mcursor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reading_main);
		// the action bar
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		AnalyticsUtils.getInstance(this).trackPageView("/MyReadingList");
		Intent intent = getIntent();
		// Replaces the launching intent's data so the queries here and in sortList can both take
		// their uri from getIntent().getData().
		intent.setData(Wikipedia.WikipediaColumns.CONTENT_URI);
		getListView().setOnCreateContextMenuListener(this);
		// Newest downloads first, the same order the descending-date menu item applies.
		String sortOrder = "download_time desc";
		groupId = getIntent().getStringExtra("group_id");
		group_name = getIntent().getStringExtra("group_name");
		// group 1 shows every entry, other groups only their own
		mcursor = managedQuery(

		getIntent().getData(), PROJECTION, (Integer.valueOf(groupId) == 1 ? null
				: "group_id = ?"),
				(Integer.valueOf(groupId) == 1 ? null : new String[] { groupId }),
				sortOrder);
		startManagingCursor(mcursor);
		adapter = new OfflineCursorAdapter(this, mcursor);
		setListAdapter(adapter);

	}

	/**
	 * Reads the "theme" preference; only the exact value "dark" selects Theme_Black, while a
	 * missing key or any other value falls back to Theme_Light.
	 */
	public void setTheme() {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);
		String theme = settings.getString("theme", "light");
		if ("dark".equals(theme)) {
			setTheme(android.R.style.Theme_Black);
		} else {
			setTheme(android.R.style.Theme_Light);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		setListTitle();
	}

	/**
	 * Builds the title as label, colon, group name, then the row count in brackets; for a group
	 * named History with 3 rows it gives the label followed by ":History(3)". The count is 0 while
	 * mcursor is null, and it is recomputed after a delete so the number follows the requery.
	 */
	public void setListTitle() {

		int total = 0;
		if (null != mcursor) {
			total = mcursor.getCount();

		}
		// Shadows the field with a fresh read of the same intent extra.
		String group_name = getIntent().getStringExtra("group_name");
		String title = new StringBuilder().append(
				getText(R.string.read_list_label).toString()).append(":")
				.append(group_name).append("(").append(total).append(")")
				.toString();
		setTitle(title);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.offline_options_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Stays true for the home and sort items; unknown items return the superclass result
		// instead.
		boolean flag = true;
		switch (item.getItemId()) {
		case android.R.id.home: {
			Intent intent = new Intent(this, EditGroupListActivity.class);
			// CLEAR_TOP brings back an existing EditGroupListActivity and finishes whatever sits
			// above it, instead of pushing another copy on the back stack.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		}
		case R.id.menu_sort_aname: {
			AnalyticsUtils.getInstance(this).trackEvent("MyReadingList", "Menu",
					"Sort_Aname", 0);
			sortList("title asc", item);
			break;

		}
		case R.id.menu_sort_dname: {
			AnalyticsUtils.getInstance(this).trackEvent("MyReadingList", "Menu",
					"Sort_Dname", 0);
			sortList("title desc", item);

			break;
		}
		case R.id.menu_sort_adate: {
			AnalyticsUtils.getInstance(this).trackEvent("MyReadingList", "Menu",
					"Sort_Adate", 0);
			sortList("download_time asc", item);

			break;
		}
		case R.id.menu_sort_ddate: {
			AnalyticsUtils.getInstance(this).trackEvent("MyReadingList", "Menu",
					"Sort_Ddate", 0);
			sortList("download_time desc", item);
			break;
		}
		default:
			return super.onOptionsItemSelected(item);
		}

		return flag;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		AdapterContextMenuInfo info;
		// A list context menu normally carries AdapterContextMenuInfo; any other kind is logged
		// and no menu is shown.
		try {
			info = (AdapterContextMenuInfo) menuInfo;

		} catch (ClassCastException e) {

			Log.e("Offline", "bad menuInfo", e);
			return;
		}

		Cursor cursor = (Cursor) getListAdapter().getItem(info.position);
		if (cursor == null) {
			return;
		}
		android.view.MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.offline_context_menu, menu);

		menu.setHeaderTitle(cursor.getString(1));

		// For list_type 2 the plain Open item already loads the online page, so the separate
		// online item would duplicate it and is hidden.
		int num = cursor.getInt(7);
		if (num == 2) {
			menu.findItem(R.id.context_online_open).setVisible(false);

		}

	}

	@Override
	public boolean onContextItemSelected(

	android.view.MenuItem item) {
		AdapterContextMenuInfo info;
		try {
			info = (AdapterContextMenuInfo) item.getMenuInfo();
		} catch (ClassCastException e) {
			Log.e("Offline", "bad menuInfo", e);
			return false;
		}

		// info.position locates the cursor row, while info.id is the adapter's _id for that row
		// and forms the uri passed to deleteConfirm.
		Cursor cursor = (Cursor) getListAdapter().getItem(info.position);
		String title = cursor.getString(1);
		Uri noteUri = ContentUris.withAppendedId(
				Wikipedia.WikipediaColumns.CONTENT_URI, info.id);
		int num = cursor.getInt(7);
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.context_rename: {
			AnalyticsUtils.getInstance(this).trackEvent("MyReadingList",
					"Context_Menu", "Rename", 0);
			rename(info.position);
			break;
		}
		case R.id.context_delete: {
			AnalyticsUtils.getInstance(this).trackEvent("MyReadingList",
					"Context_Menu", "Delete", 0);
			deleteConfirm(title, noteUri);
			break;
		}
		case R.id.context_open: {
			AnalyticsUtils.getInstance(this).trackEvent("MyReadingList",
					"Context_Menu", "Open", 0);
			// Mirrors onListItemClick: list_type 2 goes online, every other value opens the
			// offline copy.
			if (num != 2) {
				open(info.position);
			} else {
				loadOnlineUrl(info.position);
			}

			break;
		}
		case R.id.context_online_open: {
			AnalyticsUtils.getInstance(this).trackEvent("MyReadingList",
					"Context_Menu", "View_Online", 0);
			loadOnlineUrl(info.position);
			break;
		}
		case R.id.context_move: {
			AnalyticsUtils.getInstance(this).trackEvent("MyReadingList",
					"Context_Menu", "Move to", 0);
			moveTo(info.position);
			break;
		}
		case R.id.context_share: {
			AnalyticsUtils.getInstance(this).trackEvent("MyReadingList",
					"Context_Menu", "Share", 0);
			share(info.position);
			break;
		}

		default:
			handled = super.onContextItemSelected(item);
			break;
		}
		return handled;
	}

	/**
	 * Shows a dialog prefilled with the current title; on confirm the text is trimmed, and blank
	 * input makes no change, otherwise the title and the modified time in milliseconds are written
	 * to this row's uri.
	 */
	private void rename(int position) {

		Cursor cursor = (Cursor) getListAdapter().getItem(position);
		int id = cursor.getInt(0);
		String title = cursor.getString(1);
		final Uri uri = ContentUris.withAppendedId(
				Wikipedia.WikipediaColumns.CONTENT_URI, id);
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.rename);
		// Set an EditText view to get user input

		final EditText input = new EditText(this);
		input.setSingleLine(true);
		input.setText(title);
		alert.setView(input);

		alert.setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener() {

					public void onClick(

					DialogInterface dialog, int whichButton) {
						String value = input.getText().toString().trim();
						if (!TextUtils.isEmpty(value)) {
							ContentValues values = new ContentValues();
							values.put("title", value);
							values.put("modified",
									System.currentTimeMillis());
							getContentResolver().update(uri, values, null,
									null);
						}
					}
				});

		alert.setNegativeButton(R.string.no,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
						// Canceled.
					}
				});
		alert.show();
	}

	/**
	 * Shows a dialog with an editable title and a spinner of all groups from GROUP_URI,
	 * preselected on the row's current group, then writes title, modified time and the chosen
	 * group id in one update.
	 */
	private void moveTo(int position) {

		Cursor cursor = (Cursor) getListAdapter().getItem(position);
		int id = cursor.getInt(0);
		int selectedGroupId = cursor.getInt(8);
		String title = cursor.getString(1);
		final Uri uri = ContentUris.withAppendedId(
				Wikipedia.WikipediaColumns.CONTENT_URI, id);
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.move);

		View view = LayoutInflater.from(this).inflate(
				R.layout.bookmark_alert, null);
		final EditText nameView = (EditText) view.findViewById(R.id.name);
		final Spinner spinnerView = (Spinner) view.findViewById(R.id.spinner);
		nameView.setText(title);

		// get menu group data list
		Cursor c = getContentResolver().query(
				Wikipedia.WikipediaColumns.GROUP_URI,
				new String[] { "_id",
						"group_name" }, null,
				null, null);
		startManagingCursor(c);
		String[] from = { "group_name" };
		int[] to = { android.R.id.text1 };
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this,
				android.R.layout.simple_spinner_item, c, from, to);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerView.setAdapter(adapter);
		// Walks the spinner rows comparing each group _id with the entry's group_id from column 8;
		// for an entry in group 3 the spinner lands on the row whose _id is 3, and with no match
		// it stays on its first row.
		for (int i = 0; i < adapter.getCount(); i++) {
			Cursor val = (Cursor) adapter.getItem(i);
			int g_id = val.getInt(0);
			if (g_id == selectedGroupId) {
				spinnerView.setSelection(i);
			}
		}
		alert.setView(view);

		alert.setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener() {

					public void onClick(

					DialogInterface dialog, int whichButton) {
						String name = nameView.getText().toString().trim();
						// SimpleCursorAdapter reports the _id column as item id, so this is the
						// chosen group's row id.
						long id = spinnerView.getSelectedItemId();

						// A blank title skips the whole update, so the group move is dropped as
						// well.
						if (!TextUtils.isEmpty(name)) {
							ContentValues values = new ContentValues();
							values.put("title", name);
							values.put("modified",
									System.currentTimeMillis());
							values.put("group_id", id);
							getContentResolver().update(uri, values, null, null);
						}

					}
				});

		alert.setNegativeButton(R.string.no,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
						// Canceled.
					}
				});
		alert.show();
	}

	private class OfflineCursorAdapter extends CursorAdapter {
		private final LayoutInflater mInflater;

		public OfflineCursorAdapter(Context context, Cursor c) {
			super(context, c);
			mInflater = LayoutInflater.from(context);

		}

		public void bindView(View v, Context context, Cursor c) {
			ViewHolder holder;
			// A freshly inflated view has no tag, so its child views are looked up once and
			// cached; recycled views reuse the cached holder.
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
			String time = String.format("Downloaded on: %1$s",
					format.format(new Date(downloadTime)));
			// Column 7 is list_type and column 6 the online url that the rows without a download
			// time display.
			int num = c.getInt(7);
			String url = c.getString(6);
			// offline entries show the download time, others their url
			if (num == 1) {
				holder.downloadTimeViewHolder.setText(time);
			} else {
				holder.downloadTimeViewHolder.setText(url);
			}

		}

		/**
		 * Scales to exactly newWidth by newHeight with separate factors, so the aspect ratio can
		 * change; a 200x100 bitmap scaled to 50x50 uses factors 0.25 and 0.5.
		 */
		public Bitmap zoomImage(Bitmap bgimage, int newWidth, int newHeight) {
			// 获取这个图片的宽和高
			int width = bgimage.getWidth();
			int height = bgimage.getHeight();
			// 创建操作图片用的matrix对象
			Matrix matrix = new Matrix();
			// 计算宽高缩放率
			float scaleWidth = ((float) newWidth) / width;
			float scaleHeight = ((float) newHeight) / height;
			// 缩放图片动作
			matrix.postScale(scaleWidth, scaleHeight);
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inSampleSize = 2;
			Bitmap bitmap = Bitmap.createBitmap(bgimage, 0, 0, width, height,
					matrix, true);
			return bitmap;
		}

		public View newView(Context arg0, Cursor arg1, ViewGroup arg2) {
			// Inflated against the parent for its layout params but not attached, since the
			// ListView attaches the returned view itself.
			return mInflater.inflate(R.layout.reading_list_item, arg2, false);
		}

		public final class ViewHolder {
			public TextView textViewHolder;
			public TextView downloadTimeViewHolder;
		}

	}

	/**
	 * The dialog cannot be dismissed by back or outside taps, so the user must answer yes or no.
	 */
	private void deleteConfirm(String title, final Uri noteUri) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(title)
				.setMessage(R.string.delete_confirm)
				.setCancelable(false)
				.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								AnalyticsUtils.getInstance(
										MyReadingListActivity.this)
										.trackEvent("MyReadingList", "Delete",
												"Yes", 0);
								// Deletes by the row uri, then requeries mcursor so the list drops
								// the row and setListTitle counts the reduced total.
								getContentResolver().delete(noteUri, null, null);
								mcursor.requery();
								setListTitle();

							}
						})
				.setNegativeButton(R.string.no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								AnalyticsUtils.getInstance(
										MyReadingListActivity.this)
										.trackEvent("MyReadingList", "Delete",
												"No", 0);
								dialog.cancel();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void open(int position) {
		viewOffline(position);
	}

	/**
	 * Sends the title as EXTRA_TITLE and a two-line text of title and "link:" plus the online url
	 * through the system chooser.
	 */
	private void share(int position) {

		Cursor cursor = (Cursor) getListAdapter().getItem(position);
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		String title = cursor.getString(1);
		String onlineURL = cursor.getString(6);

		share.putExtra(Intent.EXTRA_TITLE, title);

		StringBuffer sb = new StringBuffer();
		sb.append(title).append("\n").append("link:").append(onlineURL);
		share.putExtra(Intent.EXTRA_TEXT, sb.toString());
		startActivity(Intent.createChooser(share, getText(R.string.context_share)));

	}

	/**
	 * Repeats the onCreate group filter with a new order; swapCursor leaves the previous cursor to
	 * the activity, which manages it, and mcursor now points at the new one, which setListTitle
	 * counts.
	 */
	private void sortList(String orderByCondition, MenuItem item) {
		// Read again from the intent rather than the field, with the same value.
		String groupId = getIntent().getStringExtra("group_id");
		mcursor = managedQuery(

		getIntent().getData(), PROJECTION, (Integer.valueOf(groupId) == 1 ? null
				: "group_id = ?"),
				(Integer.valueOf(groupId) == 1 ? null : new String[] { groupId }),
				orderByCondition);

		startManagingCursor(mcursor);
		adapter.swapCursor(mcursor);

	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		AnalyticsUtils.getInstance(this).trackEvent("MyReadingList",
				"Item_Click", "Open", 0);

		// Routes by list_type exactly as the context menu's Open item does.
		Cursor cursor = (Cursor) getListAdapter().getItem(position);
		int num = cursor.getInt(7);
		if (num == 2) {
			loadOnlineUrl(position);

		} else {
			open(position);
		}

	}

	/**
	 * Passes the online url, the locator from column 4, the LOCAL_FILE flag and the LOAD_OFFLINE
	 * action, plus the group id and name this list was opened with.
	 */
	public void viewOffline(int position) {
		Cursor cursor = (Cursor) getListAdapter().getItem(position);

		String onlineUrl = cursor.getString(6);
		String locator = cursor.getString(4);
		Intent intent = new Intent(this, WikipediaActivity.class);

		intent.putExtra("url", onlineUrl);
		intent.setAction(LOAD_OFFLINE);
		intent.putExtra(LOCAL_FILE, true);
		intent.putExtra("locator", locator);
		intent.putExtra("group_id", groupId);
		intent.putExtra("group_name", group_name);

		// NO_HISTORY keeps the started activity off the back stack once the user leaves it.
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		startActivity(intent);
	}

	/**
	 * Unlike viewOffline, sends only the online url with the LOAD_ONLINE action, with no locator
	 * and no LOCAL_FILE flag.
	 */
	private void loadOnlineUrl(int position) {
		Cursor cursor = (Cursor) getListAdapter().getItem(position);
		String url = cursor.getString(6);
		Intent intent = new Intent(this, WikipediaActivity.class);

		intent.putExtra("url", url);
		intent.setAction(LOAD_ONLINE);
		intent.putExtra("group_id", groupId);
		intent.putExtra("group_name", group_name);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		startActivity(intent);
	}

}
