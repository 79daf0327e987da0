/*
 * Robolectric test of the settings round trip. The browser's settings button starts
 * SettingsActivity for result with request code 1, and the test changes preferences there.
 * Finishing the settings screen returns RESULT_OK with boolean extras naming what changed, which
 * the browser then applies to its current WebView. Three rounds reuse the same starting intent and
 * show that the flags report only the changes made in that round, even though preferences persist
 * between rounds.
 */
package org.belroto.wikipedia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	/**
	 * Reads the four flags in the fixed order lang, size, homepage, themeChange; an absent extra
	 * counts as false.
	 */
	private static boolean[] changes(Intent result) {
		return new boolean[] { result.getBooleanExtra("lang", false),
				result.getBooleanExtra("size", false), result.getBooleanExtra("homepage", false),
				result.getBooleanExtra("themeChange", false) };
	}

	@Test
	public void changedSettingsAreReturnedAndApplied() {
		WikipediaActivity browser = Robolectric.buildActivity(WikipediaActivity.class,
				new Intent("load_online").putExtra("url", "http://en.m.wikipedia.org/wiki/Foo"))
				.setup().get();
		WebView web = (WebView) ((WebView) browser.findViewById(R.id.webview)).getChildAt(0);
		browser.findViewById(R.id.setting).performClick();
		ShadowActivity.IntentForResult started = shadowOf(browser).getNextStartedActivityForResult();
		assertEquals(1, started.requestCode);

		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started.intent)
				.setup().get();
		assertTrue(settings.findPreference("multi_lang_switch") instanceof ListPreferenceMultiSelect);
		// Clicking the screen's item at position 1 opens the multi-select dialog; checking list
		// positions 1 and 2 and confirming stores a value that parseStoredValue turns back into de
		// and fr.
		settings.getPreferenceScreen().onItemClick(null, null, 1, 1);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getListView().performItemClick(null, 1, 1);
		dialog.getListView().performItemClick(null, 2, 2);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The confirm handler's posted work must run before the stored preference is read.
		shadowOf(Looper.getMainLooper()).idle();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
		assertArrayEquals(new String[] { "de", "fr" },
				ListPreferenceMultiSelect.parseStoredValue(prefs.getString("multi_lang_switch", null)));

		((ListPreference) settings.findPreference("default_lang")).setValue("de");
		((ListPreference) settings.findPreference("text_size")).setValue("20");
		settings.finish();
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
		Intent result = shadowOf(settings).getResultIntent();
		// Language and text size changed, so only the first two flags are set; receiving the
		// result moves the page to the de host and sets the default font size to 20.
		assertArrayEquals(new boolean[] { true, true, false, false }, changes(result));
		shadowOf(browser).receiveResult(started.intent, Activity.RESULT_OK, result);
		assertEquals("http://de.m.wikipedia.org/wiki/Foo", web.getUrl());
		assertEquals(20, web.getSettings().getDefaultFontSize());

		settings = Robolectric.buildActivity(SettingsActivity.class, started.intent).setup().get();
		((CheckBoxPreference) settings.findPreference("homepage")).setChecked(true);
		((ListPreference) settings.findPreference("theme")).setValue("dark");
		settings.finish();
		result = shadowOf(settings).getResultIntent();
		// default_lang is still de from the first round, yet lang is false, since only this
		// round's homepage and theme edits count; the browser then loads the random page on the de
		// host and finishes, restarting itself with its own intent.
		assertArrayEquals(new boolean[] { false, false, true, true }, changes(result));
		shadowOf(browser).receiveResult(started.intent, Activity.RESULT_OK, result);
		assertEquals("http://de.wikipedia.org/wiki/Special:Random", web.getUrl());
		assertTrue(browser.isFinishing());
		assertEquals(browser.getIntent(), shadowOf(browser).getNextStartedActivity());

		settings = Robolectric.buildActivity(SettingsActivity.class, started.intent).setup().get();
		settings.finish();
		// With no edits every flag is false, matching the all-false new boolean[4].
		assertArrayEquals(new boolean[4], changes(shadowOf(settings).getResultIntent()));
	}
}
