/*
 * Stand-in for the ad SDK's banner view (com.google.ads), which is not rebuilt here: a plain
 * labelled strip that loads and shows no ad.
 */
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
		setText("Ad");
		setGravity(Gravity.CENTER);
		setTextColor(Color.BLACK);
		setBackgroundColor(Color.LTGRAY);
	}

	/** The stand-in has no ad server to ask: nothing is loaded. */
	public void loadAd(AdRequest request) {
	}
}
