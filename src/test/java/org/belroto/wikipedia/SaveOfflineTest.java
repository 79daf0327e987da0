/*
 * Robolectric tests of saving the open page for offline reading. Each test drives the save menu
 * and dialog through save(), then checks the provider rows from entries(), the index.html written
 * under external storage, and the notification and toast that report the outcome. The
 * StandInWikipedia rule serves only the article registered in setUp, Foo, and queued app tasks run
 * only when save() calls finishBackgroundWork.
 */
package org.belroto.wikipedia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SaveOfflineTest {
	@Rule
	public final StandInWikipedia wikipedia = new StandInWikipedia();

	@Before
	public void setUp() throws Exception {
		wikipedia.article("Foo", "<p>Foo body</p>");
	}

	/**
	 * Confirms the save dialog with the name Saved Foo and spinner position 1, which the first
	 * test reads back as group_id 2. A second page is loaded before the background work runs, so
	 * the asserted online_url of Foo shows the save keeps the address captured when the dialog was
	 * confirmed.
	 */
	private WikipediaActivity save(String url) {
		WikipediaActivity activity = Robolectric.buildActivity(WikipediaActivity.class,
				new Intent("load_online").putExtra("url", url)).setup().get();
		shadowOf(activity).clickMenuItem(R.id.menu_save);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.name)).setText("Saved Foo");
		((Spinner) dialog.findViewById(R.id.spinner)).setSelection(1);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		EntryActions.idle();
		// the user reads on while the page is saved
		((WebView) ((WebView) activity.findViewById(R.id.webview)).getChildAt(0))
				.loadUrl("http://en.m.wikipedia.org/wiki/Bar");
		wikipedia.finishBackgroundWork();
		return activity;
	}

	/**
	 * The tests read columns by index, so this projection order is fixed: 0 title, 1 list_type, 2
	 * locator, 3 group_id, 4 online_url.
	 */
	private Cursor entries() {
		return RuntimeEnvironment.getApplication().getContentResolver().query(Wikipedia.WikipediaColumns.CONTENT_URI,
						new String[] { "title", "list_type", "locator", "group_id", "online_url" },
						null, null, null);
	}

	@Test
	public void savedPageIsWrittenAndListed() throws Exception {
		// Storage has to be mounted before the save runs; without this line the save takes the
		// no-storage path tested below.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		WikipediaActivity activity = save("http://en.m.wikipedia.org/wiki/Foo");

		Cursor entry = entries();
		assertEquals(1, entry.getCount());
		entry.moveToFirst();
		assertEquals("Saved Foo", entry.getString(0));
		assertEquals(1, entry.getInt(1));
		assertEquals(2, entry.getInt(3));
		assertEquals("http://en.m.wikipedia.org/wiki/Foo", entry.getString(4));
		// The page is stored in a folder named after the row's locator, the same
		// droidwikipedia/<locator>/index.html layout that the load_offline intent opens.
		File page = new File(Environment.getExternalStorageDirectory(),
				"droidwikipedia/" + entry.getString(2) + "/index.html");
		String html = new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8);
		assertEquals(true, html.contains("<title>Foo</title>") && html.contains("<p>Foo body</p>"));

		NotificationManager notifications = (NotificationManager) activity
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification done = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("Page saved", shadowOf(done).getContentTitle());
		assertEquals("Page saved", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void failedSaveStoresNothing() {
		// External storage is not set to mounted for this save, and the app reports that through
		// both a toast and the first notification.
		WikipediaActivity activity = save("http://en.m.wikipedia.org/wiki/Foo");
		assertEquals("No external storage to save the page on", ShadowToast.getTextOfLatestToast());
		Notification failed = shadowOf((NotificationManager) activity.getSystemService(
				Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		assertEquals("No external storage to save the page on", shadowOf(failed).getContentTitle());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Missing was never registered with the rule, so this save fails even with storage
		// mounted; the zero row count covers both failed saves.
		save("http://en.m.wikipedia.org/wiki/Missing");
		assertEquals("The page could not be saved", ShadowToast.getTextOfLatestToast());
		assertEquals(0, entries().getCount());
	}
}
