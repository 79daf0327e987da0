/*
 * Robolectric tests of the main browser activity. Each test starts WikipediaActivity from an
 * intent, reaches the WebView of a window through the webview container, and checks the URLs
 * loaded, the dialogs shown, and the rows and preferences the activity writes. prefs and resolver
 * are the test application's default shared preferences and content resolver, so tests seed
 * preferences before starting the activity and read back what it stored.
 */
package org.belroto.wikipedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WikipediaActivityTest {
	private SharedPreferences prefs;
	private ContentResolver resolver;

	@Before
	public void setUp() {
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
	}

	private static WikipediaActivity start(Intent intent) {
		return Robolectric.buildActivity(WikipediaActivity.class, intent).setup().get();
	}

	/**
	 * The webview view holds one WebView child per window; index 0 is the window the activity
	 * starts with, and later indexes are windows opened afterwards.
	 */
	private static WebView webView(WikipediaActivity activity, int window) {
		return (WebView) ((WebView) activity.findViewById(R.id.webview)).getChildAt(window);
	}

	private static String loadedUrl(WikipediaActivity activity, int window) {
		return shadowOf(webView(activity, window)).getLastLoadedUrl();
	}

	private static String urlAfter(Intent intent) {
		return loadedUrl(start(intent), 0);
	}

	/**
	 * Idles the main looper after the click so work the button posts has run before the caller
	 * asserts.
	 */
	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void searchLoadsTheQueryPage() {
		Intent intent = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Albert_Einstein");
		// The search query goes straight into the path of an en mobile article URL.
		assertEquals("http://en.m.wikipedia.org/wiki/Albert_Einstein", urlAfter(intent));
	}

	@Test
	public void firstRunStoresTheDefaultGroupsOnce() {
		start(new Intent());
		// Starting twice and still seeing each default group once shows the first-run insert does
		// not repeat.
		start(new Intent());
		Cursor groups = resolver.query(Wikipedia.WikipediaColumns.GROUP_URI,
				new String[] { "group_name", "group_type" }, null, null, null);
		List<String> names = new ArrayList<String>();
		while (groups.moveToNext()) {
			names.add(groups.getString(0));
			// Only the first group, All, has group_type 1; every later one has 0.
			assertEquals(names.size() == 1 ? 1 : 0, groups.getInt(1));
		}
		assertEquals(Arrays.asList("All", "History", "Society", "Biography", "Mathematics",
				"Technology", "Geography", "Science"), names);
	}

	@Test
	public void theIntentChoosesThePage() {
		assertEquals("http://en.m.wikipedia.org/wiki/Foo", urlAfter(new Intent("load_online")
				.putExtra("url", "http://en.m.wikipedia.org/wiki/Foo")));
		// An offline entry is opened by its locator from droidwikipedia/<locator>/index.html under
		// external storage, here with locator 42.
		assertEquals("file://" + Environment.getExternalStorageDirectory()
				+ "/droidwikipedia/42/index.html", urlAfter(new Intent("load_offline")
				.putExtra("local_file", true).putExtra("locator", "42")));
		assertEquals("http://en.m.wikipedia.org/wiki/Special:Random", urlAfter(new Intent("rdm")));
		assertEquals("http://en.m.wikipedia.org/wiki/Special:Nearby", urlAfter(new Intent("nrb")));
		// Collects the allow flag each time the activity answers the geolocation prompt through
		// the callback.
		final List<Boolean> located = new ArrayList<Boolean>();
		GeolocationPermissions.Callback callback = new GeolocationPermissions.Callback() {
			public void invoke(String origin, boolean allow, boolean retain) {
				located.add(allow);
			}
		};
		for (int button : new int[] { AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE }) {
			shadowOf(webView(start(new Intent("nrb")), 0)).getWebChromeClient()
					.onGeolocationPermissionsShowPrompt("http://en.m.wikipedia.org/", callback);
			// The callback runs only once the dialog is answered: before the first (negative)
			// answer nothing is collected, and before the second (positive) one a single flag is.
			assertEquals("asked before located", button == AlertDialog.BUTTON_NEGATIVE ? 0 : 1, located.size());
			click(ShadowAlertDialog.getLatestAlertDialog(), button);
		}
		assertEquals(Arrays.asList(false, true), located);
		// A plain intent with no remembered page opens the en mobile main page.
		assertEquals("http://en.m.wikipedia.org/", urlAfter(new Intent()));
		// With last_visited_remember on, the URL stored under last_visted_url replaces the main
		// page at start.
		prefs.edit().putBoolean("last_visited_remember", true)
				.putString("last_visted_url", "http://en.m.wikipedia.org/wiki/Bar").commit();
		assertEquals("http://en.m.wikipedia.org/wiki/Bar", urlAfter(new Intent()));
	}

	@Test
	public void navigationButtonsBackKeyRefreshAndShare() {
		WikipediaActivity activity = start(new Intent());
		ShadowWebView web = shadowOf(webView(activity, 0));
		// Two history entries give back and forward somewhere to move: back lands on A, and
		// forward returns to B.
		web.pushEntryToHistory("http://en.m.wikipedia.org/wiki/A");
		web.pushEntryToHistory("http://en.m.wikipedia.org/wiki/B");

		activity.findViewById(R.id.nav_back).performClick();
		assertEquals("http://en.m.wikipedia.org/wiki/A", webView(activity, 0).getUrl());
		activity.findViewById(R.id.nav_forward).performClick();
		assertEquals("http://en.m.wikipedia.org/wiki/B", webView(activity, 0).getUrl());
		assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_refresh));
		assertEquals(1, web.getReloadInvocations());

		activity.findViewById(R.id.share).performClick();
		// The share button starts an intent wrapping the ACTION_SEND intent in EXTRA_INTENT; both
		// its text and title carry the current URL.
		Intent share = shadowOf(activity).getNextStartedActivity()
				.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("http://en.m.wikipedia.org/wiki/B", share.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("http://en.m.wikipedia.org/wiki/B", share.getStringExtra(Intent.EXTRA_TITLE));

		// The back key steps back through history while it can, here from B to A; with no earlier
		// entry, the second press finishes the activity.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("http://en.m.wikipedia.org/wiki/A", webView(activity, 0).getUrl());
		assertFalse(activity.isFinishing());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}

	/**
	 * Opens the language switcher, checks the item at position choice and confirms.
	 */
	private static void switchLanguageTo(WikipediaActivity activity, int choice) {
		activity.findViewById(R.id.switch_language).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getListView().performItemClick(null, choice, choice);
		click(dialog, AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void languageQuickSwitchReloadsOnTheChosenHost() {
		// The switcher list comes from the comma-separated multi_lang_switch value.
		prefs.edit().putString("multi_lang_switch", "de,fr").commit();
		WikipediaActivity activity = start(new Intent("load_online")
				.putExtra("url", "http://en.m.wikipedia.org/wiki/Foo"));
		activity.findViewById(R.id.switch_language).performClick();
		assertEquals(Arrays.asList("Deutsch", "Français", "English"),
				Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));
		// The dialog lists the saved languages by name followed by English, and English, the
		// language of the loaded en page, is checked at position 2.
		assertEquals(2, ShadowAlertDialog.getLatestAlertDialog().getListView().getCheckedItemPosition());

		// Confirming a choice stores it as default_lang and reloads the same title on that
		// language's mobile host, here from en to de.
		switchLanguageTo(activity, 0);
		assertEquals("de", prefs.getString("default_lang", null));
		assertEquals("http://de.m.wikipedia.org/wiki/Foo", loadedUrl(activity, 0));

		// Each rewrite of multi_lang_switch leaves one entry, so choice 0 picks it. zh-tw and zh
		// both use the zh host but put different variant paths, zh-tw and zh-cn, in place of
		// /wiki/, and en returns to the /wiki/ path.
		prefs.edit().putString("multi_lang_switch", "zh-tw").commit();
		switchLanguageTo(activity, 0);
		assertEquals("zh-tw", prefs.getString("default_lang", null));
		assertEquals("http://zh.m.wikipedia.org/zh-tw/Foo", loadedUrl(activity, 0));
		prefs.edit().putString("multi_lang_switch", "zh").commit();
		switchLanguageTo(activity, 0);
		assertEquals("http://zh.m.wikipedia.org/zh-cn/Foo", loadedUrl(activity, 0));
		prefs.edit().putString("multi_lang_switch", "en").commit();
		switchLanguageTo(activity, 0);
		assertEquals("http://en.m.wikipedia.org/wiki/Foo", loadedUrl(activity, 0));
	}

	/**
	 * Opens the bookmark dialog from a menu item, types the name and picks spinner position 2,
	 * which is stored as group_id 3.
	 */
	private static AlertDialog bookmarkDialog(WikipediaActivity activity, int menuItem, String name) {
		shadowOf(activity).clickMenuItem(menuItem);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.name)).setText(name);
		((Spinner) dialog.findViewById(R.id.spinner)).setSelection(2);
		return dialog;
	}

	@Test
	public void favoriteStoresAnOnlineEntryInTheChosenGroup() {
		WikipediaActivity activity = start(new Intent("load_online")
				.putExtra("url", "http://en.m.wikipedia.org/wiki/Foo"));
		// A name of only spaces saves nothing, so the single row asserted below comes from the
		// second dialog, whose name is stored trimmed.
		click(bookmarkDialog(activity, R.id.menu_favorite, "  "), AlertDialog.BUTTON_POSITIVE);
		click(bookmarkDialog(activity, R.id.menu_favorite, " Foo page "), AlertDialog.BUTTON_POSITIVE);

		Cursor entries = resolver.query(Wikipedia.WikipediaColumns.CONTENT_URI, new String[] {
				"title", "list_type", "online_url", "group_id" }, null, null, null);
		assertEquals(1, entries.getCount());
		entries.moveToFirst();
		assertEquals("Foo page", entries.getString(0));
		// list_type 2 marks a favorite, where a saved offline page has 1.
		assertEquals(2, entries.getInt(1));
		assertEquals("http://en.m.wikipedia.org/wiki/Foo", entries.getString(2));
		assertEquals(3, entries.getInt(3));
	}

	@Test
	public void windowsDrawerAndLinkContextMenu() {
		WikipediaActivity activity = start(new Intent("load_online")
				.putExtra("url", "http://en.m.wikipedia.org/wiki/Foo"));
		ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
		// Drawer item 0 opens a new window on the en mobile main page and makes it current, so
		// refresh reaches window 1. The drawer then holds 3 items: that entry plus one per window.
		drawer.performItemClick(null, 0, 0);
		assertEquals("http://en.m.wikipedia.org/", loadedUrl(activity, 1));
		shadowOf(activity).clickMenuItem(R.id.menu_refresh);
		assertEquals("the new window is the current one", 1, shadowOf(webView(activity, 1)).getReloadInvocations());
		assertEquals(3, drawer.getCount());

		// Items 1 and 2 select the first and second window, and the action bar title becomes that
		// window's URL.
		drawer.performItemClick(null, 1, 1);
		assertEquals("http://en.m.wikipedia.org/wiki/Foo", activity.getSupportActionBar().getTitle());
		drawer.performItemClick(null, 2, 2);
		assertEquals("http://en.m.wikipedia.org/", activity.getSupportActionBar().getTitle());

		WebView window = webView(activity, 1);
		// The context menu for an anchor hit has two actions: id 0 loads the link in the current
		// window, which item 2 made window 1, and id 1 opens it in a new window 2, so the drawer
		// grows to 4.
		shadowOf(window).setHitTestResult(ShadowWebView.createHitTestResult(
				WebView.HitTestResult.SRC_ANCHOR_TYPE, "http://en.m.wikipedia.org/wiki/Link"));
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		window.createContextMenu(menu);
		menu.performIdentifierAction(0, 0);
		assertEquals("http://en.m.wikipedia.org/wiki/Link", loadedUrl(activity, 1));
		menu.performIdentifierAction(1, 0);
		assertEquals("http://en.m.wikipedia.org/wiki/Link", loadedUrl(activity, 2));
		assertEquals(4, drawer.getCount());
	}

	@Test
	public void ratingPromptOnTheStartAfterEveryFifth() {
		String[] expected = { null, "market://details?id=org.belroto.wikipedia.key",
				"market://details?id=org.belroto.wikipedia" };
		int[] buttons = { AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL,
				AlertDialog.BUTTON_POSITIVE };
		for (int i = 0; i < buttons.length; i++) {
			prefs.edit().putInt("usingCount", 5).commit();
			WikipediaActivity activity = start(new Intent());
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(dialog.isShowing());
			click(dialog, buttons[i]);
			Intent market = shadowOf(activity).getNextStartedActivity();
			assertEquals(expected[i], market == null ? null : market.getDataString());
			assertEquals(6, prefs.getInt("usingCount", 0));
		}
		// Clearing the recorded dialogs first makes a null latest dialog mean none was shown on
		// this start.
		ShadowAlertDialog.reset();
		prefs.edit().putInt("usingCount", 10).commit();
		start(new Intent());
		assertNull("rated once, asked no more", ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void upgradeAndExit() {
		prefs.edit().putBoolean("last_visited_remember", true).commit();
		WikipediaActivity activity = start(new Intent("load_online")
				.putExtra("url", "http://en.m.wikipedia.org/wiki/Foo"));
		// The upgrade menu item opens the market URI of the .key package.
		shadowOf(activity).clickMenuItem(R.id.menu_upgrade);
		assertEquals("market://details?id=org.belroto.wikipedia.key",
				shadowOf(activity).getNextStartedActivity().getDataString());

		shadowOf(activity).clickMenuItem(R.id.menu_exit);
		// Confirming exit finishes the activity, stores the current page as last_visted_url
		// because last_visited_remember is on, and starts a home-category intent.
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
		assertEquals("http://en.m.wikipedia.org/wiki/Foo", prefs.getString("last_visted_url", null));
		assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
	}
}
