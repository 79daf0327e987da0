package org.belroto.wikipedia.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.widget.LinearLayout;

import com.google.ads.AdView;

import org.belroto.wikipedia.R;
import org.belroto.wikipedia.ReadingListFragmentActivity;
import org.belroto.wikipedia.WikipediaActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GwikiMainActivityTest {

	@Test
	public void dashboardButtonsStartTheirScreens() {
		GwikiMainActivity activity = Robolectric.setupActivity(GwikiMainActivity.class);
		LinearLayout adline = (LinearLayout) activity.findViewById(R.id.adline);
		assertTrue(adline.getChildAt(0) instanceof AdView);

		activity.findViewById(R.id.home_btn_today).performClick();
		Intent today = shadowOf(activity).getNextStartedActivity();
		assertEquals(WikipediaActivity.class.getName(), today.getComponent().getClassName());
		assertEquals("Main%20page", today.getStringExtra("query_term"));

		activity.findViewById(R.id.home_btn_random).performClick();
		assertEquals("rdm", shadowOf(activity).getNextStartedActivity().getAction());
		activity.findViewById(R.id.home_btn_nearby).performClick();
		assertEquals("nrb", shadowOf(activity).getNextStartedActivity().getAction());

		activity.findViewById(R.id.home_btn_pages).performClick();
		assertEquals(ReadingListFragmentActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void searchIsDeliveredToTheBrowser() throws Exception {
		GwikiMainActivity activity = Robolectric.setupActivity(GwikiMainActivity.class);
		shadowOf(activity).clickMenuItem(R.id.action_search);
		PackageManager pm = activity.getPackageManager();
		assertEquals(WikipediaActivity.class.getName(), pm.getActivityInfo(activity.getComponentName(),
				PackageManager.GET_META_DATA).metaData.getString("android.app.default_searchable"));
		ResolveInfo search = pm.resolveActivity(new Intent(Intent.ACTION_SEARCH)
				.setPackage(activity.getPackageName()), PackageManager.GET_META_DATA);
		assertEquals(WikipediaActivity.class.getName(), search.activityInfo.name);
		assertEquals(R.xml.searchable, search.activityInfo.metaData.getInt("android.app.searchable"));
	}

	@Test
	public void popularListOpens() {
		assertTrue(Robolectric.setupActivity(PopularWikiListActivty.class).getWindow().getDecorView().isShown());
	}
}
