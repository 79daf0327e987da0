/*
 * Robolectric tests of the v2 article screens backed by the StandInWikipedia rule. The random list
 * loads titles in the background and opens WikiArticleActivity with a query_term extra. That
 * activity loads the article's HTML into its WebView and turns article links into new activities.
 */
package org.belroto.wikipedia.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.belroto.wikipedia.R;
import org.belroto.wikipedia.StandInWikipedia;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ArticleScreensTest {
	@Rule
	public final StandInWikipedia wikipedia = new StandInWikipedia();

	@Test
	public void randomListShowsTenPickedTitlesAndOpensOne() throws Exception {
		List<String> titles = new ArrayList<String>();
		// Files use underscores for spaces while the titles expected in the list use spaces;
		// twelve articles exist, so the list of ten has to pick from them.
		for (int i = 1; i <= 12; i++) {
			titles.add("Article number " + i);
			wikipedia.article("Article_number_" + i, "<p>" + i + "</p>");
		}
		RandomArticleListActivty activity = Robolectric.setupActivity(RandomArticleListActivty.class);
		wikipedia.finishBackgroundWork();
		HashSet<String> listed = new HashSet<String>();
		for (int i = 0; i < activity.adapter.getCount(); i++) {
			listed.add(activity.adapter.getItem(i).getTitle());
		}
		assertEquals(10, listed.size());
		assertTrue(titles.containsAll(listed));

		String first = activity.adapter.getItem(0).getTitle();
		activity.getListView().performItemClick(null, 0, 0);
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(WikiArticleActivity.class.getName(), open.getComponent().getClassName());
		// The opened title is passed on with spaces written as %20.
		assertEquals(first.replace(" ", "%20"), open.getStringExtra("query_term"));
	}

	/**
	 * query_term is a percent-encoded title; the article loads only once the rule runs the
	 * background work.
	 */
	private WikiArticleActivity open(String term) {
		Intent intent = new Intent().putExtra("query_term", term);
		WikiArticleActivity activity = Robolectric.buildActivity(WikiArticleActivity.class, intent)
				.setup().get();
		wikipedia.finishBackgroundWork();
		return activity;
	}

	@Test
	public void articleIsShownAndItsLinksOpenArticles() throws Exception {
		wikipedia.article("Zürich_Zoo", "<p>A zoo in <a href=\"/wiki/Z%C3%BCrich#Zoo\">Zürich</a>.</p>");
		WikiArticleActivity activity = open("Z%C3%BCrich%20Zoo");
		// The encoded term is shown decoded in the action bar, and the page is loaded as data
		// against the en mobile base URL, so the body's relative /wiki/ link resolves there.
		assertEquals("Zürich Zoo", activity.getSupportActionBar().getTitle());
		WebView web = (WebView) activity.findViewById(R.id.webview);
		ShadowWebView.LoadDataWithBaseURL page = shadowOf(web).getLastLoadDataWithBaseURL();
		assertEquals("http://en.m.wikipedia.org", page.baseUrl);
		assertTrue(page.data.startsWith("<!DOCTYPE html><html><head>"));
		assertTrue(page.data.endsWith("<p>A zoo in <a href=\"/wiki/Z%C3%BCrich#Zoo\">Zürich</a>.</p></body></html>"));

		// Returning true keeps the WebView from following the link; instead a new article screen
		// starts with the path after /wiki/, still encoded and without the #Zoo fragment.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
				"http://en.m.wikipedia.org/wiki/Z%C3%BCrich#Zoo"));
		Intent link = shadowOf(activity).getNextStartedActivity();
		assertEquals(WikiArticleActivity.class.getName(), link.getComponent().getClassName());
		assertEquals("Z%C3%BCrich", link.getStringExtra("query_term"));
	}

	@Test
	public void unknownTitleGivesTheEmptyArticle() {
		WikiArticleActivity activity = open("Nowhere");
		// For an unregistered title the action bar title is empty and the loaded data is only the
		// closing tags.
		assertEquals("", activity.getSupportActionBar().getTitle());
		assertEquals("</body></html>", shadowOf((WebView) activity.findViewById(R.id.webview))
				.getLastLoadDataWithBaseURL().data);
	}
}
