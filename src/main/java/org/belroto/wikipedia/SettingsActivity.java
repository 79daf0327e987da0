/*
 * Takes a snapshot of four preferences when created, and in finish compares each with its current
 * value. It always returns RESULT_OK with one boolean per preference.
 */
package org.belroto.wikipedia;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.actionbarsherlock.app.SherlockPreferenceActivity;

/**
 * The preferences WikipediaActivity reads. Its result tells which of them changed: the booleans
 * "homepage", "lang", "size" and "themeChange".
 */
public class SettingsActivity extends SherlockPreferenceActivity {
	private SharedPreferences mSettings;
	private boolean mHomepage;
	private String mLang;
	private String mSize;
	private String mTheme;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		// These defaults must equal those in finish, or an unset preference would read as changed.
		mSettings = PreferenceManager.getDefaultSharedPreferences(this);
		mHomepage = mSettings.getBoolean("homepage", false);
		mLang = mSettings.getString("default_lang", null);
		mSize = mSettings.getString("text_size", "16");
		mTheme = mSettings.getString("theme", "light");
	}

	/**
	 * Overriding finish covers each call of finish, and setResult must come before super.finish
	 * for the result to reach the caller. For example, text_size unset (read as "16") and then set
	 * to "18" gives size true.
	 */
	@Override
	public void finish() {
		Intent data = new Intent();
		data.putExtra("homepage", mHomepage != mSettings.getBoolean("homepage", false));
		data.putExtra("lang", !TextUtils.equals(mLang, mSettings.getString("default_lang", null)));
		data.putExtra("size", !TextUtils.equals(mSize, mSettings.getString("text_size", "16")));
		data.putExtra("themeChange", !TextUtils.equals(mTheme, mSettings.getString("theme", "light")));
		setResult(RESULT_OK, data);
		super.finish();
	}
}
