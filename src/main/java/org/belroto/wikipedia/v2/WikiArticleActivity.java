/*
 * Loads one article, named by the QUERY_TERM extra, and shows it in a WebView. An AsyncTask asks
 * WikiArticleBuilder for the article off the UI thread, then sets the action bar title and renders
 * the article's head HTML and content through HTMLDesigner. Each link tapped in the page starts a
 * new instance of this activity for the term extracted from that link, so reading builds a back
 * stack of activities.
 */
package org.belroto.wikipedia.v2;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.SherlockActivity;

import org.belroto.wikipedia.R;
import org.belroto.wikipedia.v2.utils.HttpUtils;
import org.belroto.wikipedia.v2.utils.WikiConfig;

public class WikiArticleActivity extends SherlockActivity{
	
	public WebView mWebView;
	public ProgressBar mProgressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v2_wiki_webview);
		mWebView  = (WebView)findViewById(R.id.webview);
		mProgressBar = (ProgressBar)findViewById(R.id.progress);
		customizeWebView(mWebView);
		WikiArticleAsyncTask mTask = new WikiArticleAsyncTask();
		// The term goes to the builder unchanged, so callers must supply it already encoded, as
		// the random list does.
		String term = getIntent().getStringExtra(WikiConfig.QUERY_TERM);
		mTask.execute(term);
	}


	private class WikiArticleAsyncTask extends AsyncTask<String, Void, WikiArticle> {

		@Override
		protected void onPreExecute() {
			mProgressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected WikiArticle doInBackground(String... params) {
			String term = params[0];
			WikiArticleBuilder builder = new WikiArticleBuilder();
			WikiArticle article = builder.createWikiArticle( term, WikiArticleActivity.this);
			return article;
		}

		@Override
		protected void onPostExecute(WikiArticle result) {
			// The progress bar is not hidden here; it stays visible until onPageFinished fires for
			// the rendered page.
			getSupportActionBar().setTitle(result.getTitle());
			renderWikiPage(result);
		}
	}

	
	
	private void renderWikiPage(WikiArticle result) {
		String body = result.getContent();
		String headhtml = result.getHeadhtml();
		HTMLDesigner designer = new HTMLDesigner();
		String fullContent = designer.markup(headhtml,body);
		// Relative links and resources in the markup resolve against the mobile Wikipedia host,
		// and those resolved links are what shouldOverrideUrlLoading later receives.
		String baseURI = "http://en.m.wikipedia.org";
		mWebView.loadDataWithBaseURL(baseURI, fullContent,"text/html", "utf-8", null);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void customizeWebView(WebView mWebView) {
		// Open clicked links as a new article in this activity
		mWebView.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				String term = HttpUtils.extractTerm(url);
				Intent intent = new Intent(WikiArticleActivity.this,WikiArticleActivity.class);
				intent.putExtra(WikiConfig.QUERY_TERM, term);
				startActivity(intent);
				// Returning true stops the WebView from loading the URL itself; the new activity
				// loads the article instead.
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				mProgressBar.setVisibility(View.GONE);
			}
		});

		//performance
		mWebView.setAnimationCacheEnabled(false);
		mWebView.setDrawingCacheEnabled(true);

		mWebView.setBackgroundColor(getResources().getColor(android.R.color.white));
		mWebView.setDrawingCacheBackgroundColor(getResources().getColor(android.R.color.white));

		mWebView.setWillNotCacheDrawing(false);

		mWebView.setLongClickable(true);

		mWebView.setAlwaysDrawnWithCacheEnabled(true);
		mWebView.setScrollbarFadingEnabled(true);
		mWebView.setFocusable(true);
		mWebView.setFocusableInTouchMode(true);
		mWebView.setSaveEnabled(true);
		mWebView.setBackgroundColor(0xFFFFFFFF);

		// Enable Javascript
		WebSettings mWebViewSettings = mWebView.getSettings();
		
		// Scripts in the loaded head and body run only because of this setting.
		mWebViewSettings.setJavaScriptEnabled(true);
	}
}
