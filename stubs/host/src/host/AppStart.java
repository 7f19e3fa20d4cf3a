/*
 * The host's part (stubs/host), not a test: starts the market server stand-in, launches the app's
 * launcher (MainTabAct, MAIN/LAUNCHER) under Robolectric with every http:// request sent to the
 * stand-in, prints the texts the first screen shows and saves a picture of it to target/screen.png.
 * Run from the project folder:
 *   mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.solrano.soft.MainTabAct;
import com.solrano.soft.ShadowTabHosting;
import com.solrano.soft.ShadowSandboxAuthority;
import com.solrano.soft.TestHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowSandboxAuthority.class, ShadowTabHosting.Host.class, ShadowTabHosting.Spec.class, ShadowTabHosting.Child.class, ShadowTabHosting.Group.class }, qualifiers = "w360dp-h640dp-hdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		// Robolectric's native graphics (bitmaps, drawing and each decode the app's images take:
		// file descriptor with bounds and pixels, stream) must load on this thread: loaded first by
		// the app's image threads, it aborts the JVM.
		Bitmap shot = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		File warm = new File("target/warm.png");
		FileOutputStream out = new FileOutputStream(warm);
		shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		try (FileInputStream in = new FileInputStream(warm)) {
			BitmapFactory.decodeFileDescriptor(in.getFD(), null, bounds);
		}
		try (FileInputStream in = new FileInputStream(warm)) {
			new Canvas(shot).drawBitmap(BitmapFactory.decodeFileDescriptor(in.getFD(), null, new BitmapFactory.Options()), new Matrix(), null);
		}
		try (FileInputStream in = new FileInputStream(warm)) {
			new Canvas(shot).drawBitmap(BitmapFactory.decodeStream(in), new Matrix(), null);
		}
		HttpServer server = TestHarness.startMarket();
		Activity app = Robolectric.buildActivity(MainTabAct.class).setup().get();
		View screen = app.getWindow().getDecorView();
		// The app loads on background threads: run the main looper until the screen stays the same for a second.
		String texts = "", last = null;
		for (int still = 0, i = 0; still < 10 && i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
			texts = texts(screen, new StringBuilder()).toString();
			still = texts.equals(last) ? still + 1 : 0;
			last = texts;
		}
		System.out.print(texts);
		shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		out = new FileOutputStream("target/screen.png");
		shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screenshot: target/screen.png");
		server.stop(0);
	}

	/** The texts of the shown TextViews, one a line, in screen order. */
	static StringBuilder texts(View v, StringBuilder sb) {
		if (!v.isShown())
			return sb;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0 && v.getGlobalVisibleRect(new Rect()))
			sb.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), sb);
		return sb;
	}
}
