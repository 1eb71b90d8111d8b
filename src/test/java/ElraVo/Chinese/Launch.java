/*
 * Launches the app for ElraVoActivityTest and plays the window system's part for its preview
 * surface. Its own test renders the launched screen to a PNG file.
 */
package ElraVo.Chinese;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in Robolectric, its Android host here: `mvn -B test -Dtest=Launch`. It plays the
 * window system's part for the preview surface and saves the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Launch {
	/** Starts the manifest's MAIN/LAUNCHER activity as the launcher does: create, start, resume. */
	static ActivityController<? extends Activity> start() throws ClassNotFoundException {
		Context context = RuntimeEnvironment.getApplication();
		// The launcher intent comes from the manifest, so no test names the activity class.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class), intent).setup();
	}

	/** The window system's part: the preview surface is created, then sized. */
	static void showSurface(Activity activity, int width, int height) {
		SurfaceView view = activity.findViewById(R.id.camera_area);
		// Each callback gets its creation before its size, in the order a real surface gives them.
		for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(view.getHolder());
			callback.surfaceChanged(view.getHolder(), PixelFormat.OPAQUE, width, height);
		}
	}

	@Test
	public void launch() throws Exception {
		Activity activity = start().get();
		View preview = activity.findViewById(R.id.camera_area);
		// Uses the preview view's laid-out size, which follows from the screen qualifiers above.
		showSurface(activity, preview.getWidth(), preview.getHeight());
		View screen = activity.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		// Real pixels are drawn only because of the NATIVE graphics mode set on this class.
		screen.draw(new Canvas(picture));
		// The path is relative to the working directory, which Maven sets to the project root.
		File file = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality argument of 100 has no effect.
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("The screen is saved in " + file.getAbsolutePath());
	}
}
