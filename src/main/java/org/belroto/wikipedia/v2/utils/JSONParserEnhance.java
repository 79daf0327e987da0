package org.belroto.wikipedia.v2.utils;

import android.content.Context;
import android.util.Log;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches a JSON object from the Wikipedia API. A failed fetch or parse gives an empty object, so
 * that callers end in their JSONException path.
 */
public class JSONParserEnhance {
	private static final String TAG = "JSONParserEnhance";
	private final Context mContext;

	public JSONParserEnhance(Context context) {
		mContext = context;
	}

	public JSONObject getJSON(String url) {
		try {
			HttpGet get = new HttpGet(url);
			// The API asks each client to name itself.
			get.setHeader("User-Agent", mContext.getPackageName());
			String body = new HttpRemoteExecutor(new DefaultHttpClient()).execute(get);
			return new JSONObject(body);
		} catch (JSONException e) {
			Log.e(TAG, "not JSON: " + url, e);
		} catch (RuntimeException e) {
			Log.e(TAG, "fetching " + url + " failed", e);
		}
		return new JSONObject();
	}
}
