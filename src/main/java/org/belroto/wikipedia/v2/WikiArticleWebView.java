/*
 * A WebView subclass that adds no behaviour; both constructors pass straight through to WebView.
 */
package org.belroto.wikipedia.v2;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class WikiArticleWebView extends WebView {


	public WikiArticleWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WikiArticleWebView(Context context) {
		super(context);
	}

}
