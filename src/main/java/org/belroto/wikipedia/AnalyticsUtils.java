package org.belroto.wikipedia;

import android.content.Context;
import android.util.Log;

/**
 * Page views and events of the app. The analytics service they were sent to is not part of this
 * program: each call is logged, nothing more.
 */
public class AnalyticsUtils {
	private static final String TAG = "AnalyticsUtils";
	private static final AnalyticsUtils sInstance = new AnalyticsUtils();

	private AnalyticsUtils() {
	}

	public static AnalyticsUtils getInstance(Context context) {
		return sInstance;
	}

	public void trackPageView(String path) {
		Log.i(TAG, "page view " + path);
	}

	public void trackEvent(String category, String action, String label, int value) {
		Log.i(TAG, "event " + category + "/" + action + "/" + label + " " + value);
	}
}
