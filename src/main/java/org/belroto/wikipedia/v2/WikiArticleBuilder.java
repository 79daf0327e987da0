/*
 * Builds WikiArticle objects from Wikipedia mobile API JSON fetched through JSONParserEnhance: one
 * method gets a page's title, body HTML and head HTML, the other a batch of random titles.
 */
package org.belroto.wikipedia.v2;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.belroto.wikipedia.v2.utils.JSONParserEnhance;

public class WikiArticleBuilder {
	/**
	 * The term replaces %s as given, and %%7C survives String.format as %7C, the encoded pipe that
	 * joins the text and headhtml props.
	 */
	public String WIKI_API_URL = "https://en.m.wikipedia.org/w/api.php?action=parse&format=json&page=%s&prop=text%%7Cheadhtml&mobileformat=html&&mainpage=&&redirects=";
	public String RANDOM_WIKI_API_URL = "https://en.m.wikipedia.org/w/api.php?action=query&list=random&format=json&rnnamespace=0&rnlimit=10";
	
	public WikiArticle createWikiArticle(String term, Context cxt) {
		String requestURL = String.format(WIKI_API_URL, term);
		WikiArticle wa = new WikiArticle();
		
		JSONParserEnhance parser = new JSONParserEnhance(cxt);
		JSONObject object = parser.getJSON(requestURL);
		
		String wTitle = "";
		String wContent = "";
		String wHeadhtml = "";
		// Reading stops at the first missing key, so earlier fields keep their values and later
		// ones stay empty; a response without headhtml gives a title and content with empty head
		// HTML.
		try {
			JSONObject parseObject = object.getJSONObject("parse");
			wTitle = parseObject.getString("title");
			wContent = parseObject.getJSONObject("text").getString("*");
			wHeadhtml = parseObject.getJSONObject("headhtml").getString("*");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		wa.setTitle(wTitle);
		wa.setContent(wContent);
		wa.setHeadhtml(wHeadhtml);
		return wa;
	}

	List<WikiArticle> createRandomArticleList(Context cxt) {
		// The capacity of 10 matches rnlimit=10 in the random URL, and only titles are filled in.
		List<WikiArticle> randomList = new ArrayList<WikiArticle>(10);
		JSONParserEnhance parser = new JSONParserEnhance(cxt);
		JSONObject json = parser.getJSON(RANDOM_WIKI_API_URL);
		
		try {
			JSONObject queryJson = json.getJSONObject("query");
			JSONArray randomObjectList = queryJson.getJSONArray("random");
			
			for (int i = 0; i < randomObjectList.length(); i++) {
				String mTitle = ((JSONObject) randomObjectList.get(i)).getString("title");
				WikiArticle article = new WikiArticle();
				article.setTitle(mTitle);
				randomList.add(article);
			}
			return randomList;
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		return randomList;
	}
}
