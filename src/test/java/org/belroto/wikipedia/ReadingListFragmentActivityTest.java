/*
 * Checks ReadingListFragmentActivity, whose ViewPager holds one page per reading list group and
 * stays in step with the group spinner of the action bar's list navigation. Pages fill through
 * loaders on another thread, so the test polls: it idles the main looper, checks, then sleeps. It
 * also checks that a new group adds a page without moving the pager, and tests the edit and up
 * menu items.
 */
package org.belroto.wikipedia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import org.belroto.wikipedia.v2.GwikiMainActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReadingListFragmentActivityTest {
	private ReadingListFragmentActivity activity;
	private ViewPager pager;

	@Before
	public void setUp() throws Exception {
		EntryActions.insertGroupsAndEntries();
		activity = Robolectric.setupActivity(ReadingListFragmentActivity.class);
		pager = (ViewPager) activity.findViewById(R.id.pager);
	}

	/** The list of a page, once its loader (on its own thread) has filled it. */
	private ListView page(int position, int rows) throws InterruptedException {
		// At most 100 rounds of 50 ms, about five seconds. instantiateItem returns the page's
		// fragment, whose list is checked for the expected row count.
		for (int i = 0; i < 100; i++) {
			EntryActions.idle();
			if (pager.getAdapter().getCount() > position) {
				ListView list = ((ListFragment) pager.getAdapter().instantiateItem(pager, position))
						.getListView();
				if (list.getCount() == rows) {
					return list;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("page " + position + " never showed " + rows + " rows");
	}

	/**
	 * Depth-first search for the first Spinner under view, here the navigation spinner in the
	 * decor view; it returns null when there is none.
	 */
	private static Spinner spinner(View view) {
		if (view instanceof Spinner) {
			return (Spinner) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Spinner found = spinner(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void onePagePerGroupWithTheGroupListInStep() throws Exception {
		// Page 0 is All, which shows all three entries.
		page(0, 3);
		assertEquals(3, pager.getAdapter().getCount());
		Spinner groups = spinner(activity.getWindow().getDecorView());
		SpinnerAdapter adapter = groups.getAdapter();
		String shown = "";
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getDropDownView(i, null, groups);
			shown += ((TextView) row.findViewById(R.id.list_nav_name)).getText() + "="
					+ ((TextView) row.findViewById(R.id.list_nav_count)).getText() + " ";
		}
		assertEquals("All=3 History=2 Science=1 ", shown);

		// Selecting navigation item 1 moves the pager to page 1, and setting page 2 selects item
		// 2, so each follows the other.
		activity.getSupportActionBar().setSelectedNavigationItem(1);
		EntryActions.idle();
		assertEquals(1, pager.getCurrentItem());
		page(1, 2);
		pager.setCurrentItem(2);
		assertEquals(2, activity.getSupportActionBar().getSelectedNavigationIndex());
		page(2, 1);
		ContentValues art = new ContentValues();
		art.put("group_name", "Art");
		activity.getContentResolver().insert(Wikipedia.WikipediaColumns.GROUP_URI, art);
		// The spinner and the pager reload separately, so both counts are awaited before checking
		// that the shown page stays at 2.
		for (int i = 0; i < 100 && (adapter.getCount() < 4 || pager.getAdapter().getCount() < 4); i++) {
			EntryActions.idle();
			Thread.sleep(50);
		}
		assertEquals(4, adapter.getCount());
		assertEquals("a reload keeps the page shown", 2, pager.getCurrentItem());
		assertEquals(2, activity.getSupportActionBar().getSelectedNavigationIndex());

		shadowOf(activity).clickMenuItem(R.id.menu_edit_list);
		assertEquals(EditGroupListActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		shadowOf(activity).clickMenuItem(android.R.id.home);
		Intent up = shadowOf(activity).getNextStartedActivity();
		assertEquals(GwikiMainActivity.class.getName(), up.getComponent().getClassName());
	}

	@Test
	public void entryActionsOnAGroupPage() throws Exception {
		pager.setCurrentItem(1);
		// Page 1 is History, holding Rome and Athens, the two rows check expects.
		EntryActions.check(activity, page(1, 2));
	}
}
