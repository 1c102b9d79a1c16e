package com.bellania;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellania.utils.AdMobActivity;
import com.fedorvlasov.lazylist.LazyAdapter;

import effectsapi.EffectsApiServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts the app as a user would, with Robolectric as its Android host: it brings up the effects
 * API stand-in, points the code's host names at it through the JVM proxy setting, launches the
 * manifest's launcher activity, lets it load, prints what the main screen shows and writes a
 * picture of it to target/main-screen.png. Run by the README's start command; it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart {
	private static EffectsApiServer api;

	/** Starts the API stand-in once and points the proxy setting at it. */
	public static void startApi() throws Exception {
		if (api == null) {
			api = new EffectsApiServer(new File("stubs/server/catalogue.txt"));
			api.start();
		}
		pointProxyAt(api.port());
	}

	public static void pointProxyAt(final int port) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	/**
	 * Launches the manifest's launcher activity, and the AdMob activity that its onCreate starts,
	 * as Android does.
	 */
	public static ActivityController<? extends Activity> launch() throws Exception {
		// the device's card is mounted, as on a phone with storage
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, intent).create();
		Activity main = controller.get();
		Intent started = shadowOf(main).peekNextStartedActivity();
		if (started != null && started.getComponent() != null
				&& started.getComponent().getClassName().equals(AdMobActivity.class.getName())) {
			shadowOf(main).getNextStartedActivity();
			shadowOf(main).getNextStartedActivityForResult();
			Robolectric.buildActivity(AdMobActivity.class, started).create();
		}
		return controller.start().postCreate(null).resume().visible();
	}

	/** Runs the main looper, as Android would, until the condition holds or 20 s have passed. */
	public static boolean idleUntil(final Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}

	@Test
	public void start() throws Exception {
		startApi();
		final BellaNiaActivity main = (BellaNiaActivity) launch().get();
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return main.getAdapter() != null && imagesShown(main.mGrid);
			}
		});
		System.out.println("== main screen");
		System.out.println("header: " + ((TextView) main.findViewById(R.id.infoTxt)).getText());
		LazyAdapter adapter = main.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			System.out.println("  " + adapter.getItem(i) + (adapter.isMarkedNew(i) ? "  [new]" : ""));
		}
		System.out.println("favorites: " + ((TextView) main.findViewById(R.id.favoritesCount)).getText());
		View decor = main.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(picture));
		FileOutputStream out = new FileOutputStream("target/main-screen.png");
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("picture: target/main-screen.png");
	}

	private static boolean imagesShown(final GridView grid) {
		for (int i = 0; i < grid.getChildCount(); i++) {
			ImageView image = (ImageView) ((ViewGroup) grid.getChildAt(i)).getChildAt(0);
			if (!(image.getDrawable() instanceof BitmapDrawable)
					|| ((BitmapDrawable) image.getDrawable()).getBitmap() == null) {
				return false;
			}
		}
		return grid.getChildCount() > 0;
	}
}
