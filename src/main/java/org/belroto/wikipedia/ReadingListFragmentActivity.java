/*
 * Hosts a ViewPager with one ReadingListFragment page per reading-list group and mirrors it in an
 * action-bar drop-down listing the same groups with their entry counts. Two loaders query the
 * group table with the same projection: loader 0, handled by the activity, feeds the pager
 * adapter, and loader 1 feeds the navigation adapter. Swiping the pager selects the matching
 * navigation item and picking a navigation item moves the pager, so a position in either list is
 * taken to mean the same group.
 */
package org.belroto.wikipedia;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import org.belroto.wikipedia.v2.GwikiMainActivity;

public class ReadingListFragmentActivity extends SherlockFragmentActivity
		implements LoaderManager.LoaderCallbacks<Cursor>, ActionBar.OnNavigationListener {
	private ViewPager mPager;
	private CursorPagerAdapter<ReadingListFragment> mPagerAdapter;
	/**
	 * Shared by both loaders and the pager adapter; column 1, group_name, is the text the
	 * navigation rows show.
	 */
	private String[] projection = { "_id",
			"group_name",
			"created",
			"modified" };
	private ListNavigationAdapter adapter;
	/**
	 * The same key ReadingListFragment writes when it opens an article, read here to choose the
	 * starting page.
	 */
	private static final String CURRENT_FRAGMENT_TAG = "fragmentPosition";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reading_layout);
		// Built on the action bar's themed context and empty until loader 1 delivers the groups.
		adapter = new ListNavigationAdapter(getSupportActionBar()
				.getThemedContext(), null);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		getSupportActionBar().setListNavigationCallbacks(adapter, this);
		mPager = (ViewPager) findViewById(R.id.pager);
		// Builds ReadingListFragment pages from group rows; its cursor stays null until loader 0
		// finishes.
		mPagerAdapter = new CursorPagerAdapter<ReadingListFragment>(
				getSupportFragmentManager(), ReadingListFragment.class, projection,
				null);
		mPager.setAdapter(mPagerAdapter);

		getSupportLoaderManager().initLoader(0, null, this);
		/* Fills the navigation list and restores the selected page */
		getSupportLoaderManager().initLoader(1, null, new LoaderManager.LoaderCallbacks<Cursor>() {

			@Override
			public Loader<Cursor> onCreateLoader(int id, Bundle args) {
				return new CursorLoader(ReadingListFragmentActivity.this,
						Wikipedia.WikipediaColumns.GROUP_URI, projection, null, null, null);
			}

			@Override
			public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
				// The first load selects the launching intent's index (default 0, the first
				// group); later reloads of the group list keep the page the user is on.
				if (adapter.swapCursor(data) == null) {
					int selectedPosition = getIntent().getIntExtra(CURRENT_FRAGMENT_TAG, 0);
					mPager.setCurrentItem(selectedPosition, true);
					// Also setting the navigation item keeps the drop-down in step when the pager
					// was already on that page and so reports no page change.
					getSupportActionBar().setSelectedNavigationItem(selectedPosition);
				}
			}

			@Override
			public void onLoaderReset(Loader<Cursor> loader) {
				adapter.swapCursor(null);

			}

		});

		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Keeps the drop-down on the swiped-to group; the navigation callback this
				// triggers then asks the pager for the page it already shows.
				getSupportActionBar().setSelectedNavigationItem(position);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.group_options_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Serves loader 0 only, since loader 1 has its own callbacks.
		return new CursorLoader(this, Wikipedia.WikipediaColumns.GROUP_URI,
				projection, null, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// The old cursor is swapped out, not closed, and the loader closes it.
		mPagerAdapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		mPagerAdapter.swapCursor(null);
	}

	public class ListNavigationAdapter extends CursorAdapter {
		private final LayoutInflater mInflater;

		public ListNavigationAdapter(Context context, Cursor c) {
			super(context, c, true);
			mInflater = LayoutInflater.from(context);
		}

		public final class ViewHolder {
			public TextView count;
			public TextView group_name;
		}

		@Override
		public View newDropDownView(Context context, Cursor cursor, ViewGroup parent) {
			Log.e("test newDropDownView", "calling");
			return mInflater.inflate(R.layout.list_navigation, parent, false);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The collapsed label ignores convertView, inflates a new view on every call and shows
			// only the group name; drop-down rows instead go through newDropDownView and bindView,
			// which add the count.
			View v = mInflater.inflate(R.layout.actionbar_list_navigation_selected_label,
					parent, false);
			TextView currentView = (TextView) v
					.findViewById(R.id.spinner_selected_label);
			Cursor cursor = (Cursor) getItem(position);
			currentView.setText(cursor.getString(1));
			return currentView;
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			Log.e("test getDropDownView", "calling");
			return super.getDropDownView(position, convertView, parent);
		}

		@Override
		public void bindView(View v, Context context, Cursor c) {
			ViewHolder holder;
			if (v.getTag() == null) {
				holder = new ViewHolder();
				holder.group_name = (TextView) v.findViewById(R.id.list_nav_name);
				holder.count = (TextView) v.findViewById(R.id.list_nav_count);
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}
			String title = c.getString(1);
			// Runs one count query per bound row on the calling thread; the count shown is the
			// number of entry rows returned.
			int groupId = c.getInt(0);
			Cursor mCursor = null;
			try {
				// Group 1 counts every entry; other groups count their own entries
				mCursor = getContentResolver().query(
						Wikipedia.WikipediaColumns.CONTENT_URI,
						new String[] { "_id"},
						groupId == 1 ? null
								: "group_id = ?",
						groupId == 1 ? null : new String[] { String.valueOf(groupId) },
						null);
				holder.group_name.setText(title);
				holder.count.setText(mCursor.getCount() + "");
			} finally {
				if (mCursor != null && !mCursor.isClosed()) {
					mCursor.close();
				}
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return mInflater.inflate(R.layout.list_navigation, parent, false);
		}
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		// Navigation positions are used directly as pager page indices.
		mPager.setCurrentItem(itemPosition, true);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		switch (item.getItemId()) {
		case android.R.id.home: {
			Intent intenthome = new Intent(this, GwikiMainActivity.class);
			// CLEAR_TOP clears the activities above an existing GwikiMainActivity in this task
			// rather than stacking another one on top.
			intenthome.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intenthome);
			ret = true;
			break;
		}
		case R.id.menu_edit_list:
			Intent intent = new Intent(this, EditGroupListActivity.class);
			startActivity(intent);
			ret = true;
			break;
		default:
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}
}
