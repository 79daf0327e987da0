package org.belroto.wikipedia;

import android.util.Log;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.impl.client.DefaultHttpClient;
import org.belroto.wikipedia.v2.utils.HttpRemoteExecutor;

/**
 * Saves a page for offline reading as <wikiDir>/<locator>/index.html, where WikipediaActivity's
 * load_offline reads it.
 */
public class WikipediaPageDownloader {
	private static final String TAG = "WikipediaPageDownloader";

	/**
	 * Fetches the page at url again and writes it. The caller runs this off the UI thread, so the
	 * page's WebView, view, is not asked for anything.
	 * 
	 * @return the locator of the saved page, or null when it could not be fetched or written
	 */
	public static String download(String url, File wikiDir, WebView view) {
		try {
			String html = new HttpRemoteExecutor(new DefaultHttpClient()).executeGet(url);
			String locator = String.valueOf(System.currentTimeMillis());
			File pageDir = new File(wikiDir, locator);
			if (!pageDir.mkdirs()) {
				throw new IOException("Cannot create " + pageDir);
			}
			OutputStream out = new FileOutputStream(new File(pageDir, "index.html"));
			try {
				out.write(html.getBytes("UTF-8"));
			} finally {
				out.close();
			}
			return locator;
		} catch (IOException e) {
			Log.e(TAG, "saving " + url + " failed", e);
		} catch (RuntimeException e) {
			Log.e(TAG, "downloading " + url + " failed", e);
		}
		return null;
	}
}
