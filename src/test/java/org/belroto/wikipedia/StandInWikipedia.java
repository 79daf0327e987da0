/*
 * JUnit rule that, before each test, routes AsyncTask work to a paused executor, creates a
 * temporary folder and starts a WikipediaStandIn on it; after the test it stops the server and
 * shuts the executor down. Tests add pages with article() and must call finishBackgroundWork() for
 * queued app tasks to run.
 */
package org.belroto.wikipedia;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.rules.ExternalResource;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.WikipediaStandIn;

/**
 * The stand-in Wikipedia on a folder of the test's own articles, and the app's background tasks
 * run when the test says so.
 */
public class StandInWikipedia extends ExternalResource {
	private final PausedExecutorService background = new PausedExecutorService();
	private File articles;
	private WikipediaStandIn server;

	@Override
	protected void before() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(background);
		articles = Files.createTempDirectory("articles").toFile();
		server = new WikipediaStandIn(articles);
		server.start();
	}

	@Override
	protected void after() {
		server.stop();
		background.shutdown();
	}

	public void article(String title, String body) throws Exception {
		Files.write(new File(articles, title + ".html").toPath(), body.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Idling the main looper first lets posted work queue its tasks, and idling again delivers
	 * their results back on the main thread.
	 */
	public void finishBackgroundWork() {
		shadowOf(Looper.getMainLooper()).idle();
		background.runAll();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
