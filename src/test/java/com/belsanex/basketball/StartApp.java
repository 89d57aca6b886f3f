package com.belsanex.basketball;

import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.preference.PreferenceManager;

import com.belsanex.basketball.activities.GamesList;
import com.belsanex.shared.activities.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as a user would: mvn -q test -Dtest=StartApp [-Dstart.db=file.db]
 * [-Dstart.team=teamSeasonGuid] [-Dstart.player=playerGuid] [-Dstart.png=target/start.png].
 * Prints the texts the start screen shows and saves a screenshot of it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class StartApp {

	@Test
	public void start() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		final String db = System.getProperty("start.db", "");
		if (!db.isEmpty()) {
			// The app opens its database on the first screen, so the file is in place before.
			final File target = app.getDatabasePath("basketball.db");
			target.getParentFile().mkdirs();
			Files.copy(new File(db).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			new File(target.getPath() + "-journal").delete();
			new File(target.getPath() + "-wal").delete();
		}
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(Preferences.KEY_TEAM_CREATOR_GUID, System.getProperty("start.team", ""))
				.putString(Preferences.KEY_PLAYER_CREATOR_GUID, System.getProperty("start.player", ""))
				.commit();

		final GamesList activity = Robolectric.buildActivity(GamesList.class).setup().get();
		waitForLoaders(activity);

		final View decor = activity.getWindow().getDecorView();
		final List<String> texts = visibleTexts(decor);
		System.out.println("Screen " + activity.getClass().getSimpleName() + " shows:");
		for (String text : texts) {
			System.out.println("  " + text);
		}
		final File png = new File(System.getProperty("start.png", "target/start.png"));
		screenshot(decor, png);
		System.out.println("Screenshot: " + png.getAbsolutePath());
		assertFalse(texts.isEmpty());
	}

	/**
	 * Runs the main looper until every started loader of the activity has delivered once (10 s at most).
	 */
	public static void waitForLoaders(FragmentActivity activity) throws InterruptedException {
		idleUntil(() -> !LoaderManager.getInstance(activity).hasRunningLoaders());
	}

	/**
	 * Runs the main looper, letting background work go on, until done says so (10 s at most).
	 */
	public static void idleUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			ShadowLooper.idleMainLooper();
			if (done.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
	}

	/**
	 * The texts of the shown TextViews, in layout order.
	 */
	public static List<String> visibleTexts(View view) {
		final List<String> texts = new ArrayList<>();
		collect(view, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	public static void screenshot(View view, File png) throws Exception {
		final Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		png.getAbsoluteFile().getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
