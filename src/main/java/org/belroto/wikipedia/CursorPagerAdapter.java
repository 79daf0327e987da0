package org.belroto.wikipedia;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * One page for each row of a cursor. A page is a new F whose arguments hold each projection
 * column of its row as a String.
 */
public class CursorPagerAdapter<F extends Fragment> extends FragmentStatePagerAdapter {
	private final Class<F> mFragmentClass;
	private final String[] mProjection;
	private Cursor mCursor;

	public CursorPagerAdapter(FragmentManager fm, Class<F> fragmentClass, String[] projection,
			Cursor cursor) {
		super(fm);
		mFragmentClass = fragmentClass;
		mProjection = projection;
		mCursor = cursor;
	}

	@Override
	public Fragment getItem(int position) {
		mCursor.moveToPosition(position);
		Bundle args = new Bundle();
		for (String column : mProjection) {
			args.putString(column, mCursor.getString(mCursor.getColumnIndexOrThrow(column)));
		}
		F fragment;
		try {
			fragment = mFragmentClass.newInstance();
		} catch (Exception e) {
			throw new IllegalStateException("Cannot create " + mFragmentClass, e);
		}
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public int getCount() {
		return mCursor == null ? 0 : mCursor.getCount();
	}

	/** Rows may have moved with a new cursor, so every page is made again. */
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	public void swapCursor(Cursor cursor) {
		mCursor = cursor;
		notifyDataSetChanged();
	}
}
