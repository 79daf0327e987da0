package org.belroto.wikipedia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.belroto.wikipedia.v2.GwikiMainActivity;
import org.belroto.wikipedia.v2.RandomArticleListActivty;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import standin.WikipediaStandIn;

/**
 * A launch example, not a test: starts the app in its host, Robolectric, as Android would start
 * it from the launcher, prints what the start screen shows and saves it as target/launch.png.
 * The stand-in Wikipedia serves stubs/wikipedia/articles meanwhile, and the random article list
 * is opened on it too. Run with: mvn -q test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

	private static void print(View view) {
		if (view instanceof TextView && view.isShown()) {
			System.out.println("  [" + ((TextView) view).getText() + "]");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	@Test
	public void launch() throws Exception {
		WikipediaStandIn wikipedia = new WikipediaStandIn(new File("stubs/wikipedia/articles"));
		wikipedia.start();
		try {
			Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
					.getLaunchIntentForPackage("org.belroto.wikipedia");
			Activity main = Robolectric.buildActivity(GwikiMainActivity.class, launcher).setup().get();
			View screen = main.getWindow().getDecorView();
			System.out.println("Start screen (" + launcher.getComponent().getShortClassName() + "):");
			print(screen);
			Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(shot));
			try (OutputStream out = new FileOutputStream("target/launch.png")) {
				shot.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screenshot: target/launch.png");

			RandomArticleListActivty random = Robolectric.setupActivity(RandomArticleListActivty.class);
			for (int i = 0; i < 50 && random.adapter.isEmpty(); i++) {
				Thread.sleep(100);
				shadowOf(Looper.getMainLooper()).idle();
			}
			System.out.println("Random articles from the stand-in Wikipedia:");
			for (int i = 0; i < random.adapter.getCount(); i++) {
				System.out.println("  " + random.adapter.getItem(i).getTitle());
			}
		} finally {
			wikipedia.stop();
		}
	}
}
