/*
 * Drives the app's launcher activity through Robolectric and checks what the camera screen does:
 * the preview, a picture, a ten-second scan, the stamp verdict, keys, the menu, and pause and
 * resume. Each test starts from a fresh, resumed activity made in launch(). Launch.showSurface
 * stands in for the window system, because the preview only starts once its surface exists. The
 * helpers read the activity's private fields "camera" and "soundPool" by reflection, so renaming
 * either field breaks these tests.
 */
package ElraVo.Chinese;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.hardware.Camera;
import android.media.SoundPool;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.domob.android.ads.DomobAdView;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ElraVoActivityTest {
	/**
	 * Kept so that tests can drive pause and resume on the same activity that launch() made.
	 */
	private ActivityController<? extends Activity> controller;
	private Activity activity;

	@Before
	public void launch() throws Exception {
		controller = Launch.start();
		activity = controller.get();
	}

	@Test
	public void theLauncherOpensTheCameraScreenAndTheUpdateInfoShowsOnce() throws Exception {
		assertShowsThePreview();
		// The ad banner must be the first child of ad_zone.
		assertTrue(((ViewGroup) activity.findViewById(R.id.ad_zone)).getChildAt(0) instanceof DomobAdView);
		AlertDialog update = assertDialog(R.string.update_info);
		// A second launch must show no newer dialog, so the update info is seen only on the first
		// run.
		Launch.start();
		assertSame(update, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void thePreviewStartsTurnedAtTheSizeOfEachPass() {
		Camera camera = preview();
		assertPreviewing(camera);
		assertSame(((SurfaceView) activity.findViewById(R.id.camera_area)).getHolder(),
				shadowOf(camera).getPreviewDisplay());
		// 90 turns the landscape camera image upright in the portrait screen.
		assertEquals(90, shadowOf(camera).getDisplayOrientation());
		// For 800x480: pass one keeps the ratio, pass two drops it, pass three drops the width cap.
		assertPreviewSize(camera, "800x480", 640, 480, 800, 480);
		// The surface is 800x480 (ratio 1.67); neither 1600x480 (3.33) nor 640x360 (1.78) matches
		// that ratio, and 1600 is wider than 800, so only 640x360 passes the second pass.
		assertPreviewSize(camera, "640x360", 1600, 480, 640, 360);
		// Both sizes have ratio 3.33 and are wider than 800, so no size passes before the third
		// pass, which picks 1600x480 over 2000x600.
		assertPreviewSize(camera, "1600x480", 2000, 600, 1600, 480);
	}

	@Test
	@Config(shadows = NoCamera.class)
	public void aCameraThatCantBeHadIsToldAndClosesTheScreen() {
		preview();
		// When Camera.open throws, the user gets a toast and the screen finishes.
		assertEquals(activity.getString(R.string.cannot_connect_camera), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void theButtonTakesAPictureAndScansItForTenSeconds() {
		Camera camera = preview();
		click();
		assertTrue(sounds().wasResourcePlayed(R.raw.camera));
		assertEquals(View.GONE, visibility(R.id.camera_area));
		assertEquals(View.VISIBLE, visibility(R.id.photo_area));
		assertNotNull(((ImageView) activity.findViewById(R.id.photo_area)).getDrawable());
		// The camera is released once the picture is taken, and the still photo replaces the live
		// preview.
		assertTrue(shadowOf(camera).isReleased());
		assertEquals(View.VISIBLE, visibility(R.id.laser));
		assertNotNull(activity.findViewById(R.id.laser).getAnimation());
		// The sounds are cleared so that the next check sees only what the second click plays.
		sounds().clearPlayed();
		click();
		// A click during a scan plays nothing, so it is ignored.
		assertFalse(sounds().wasResourcePlayed(R.raw.camera) || sounds().wasResourcePlayed(R.raw.menu_btn));
		// At nine seconds the stamp is still hidden; it shows only when the tenth second has
		// passed.
		ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
		assertEquals(View.INVISIBLE, visibility(R.id.result_area));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(View.INVISIBLE, visibility(R.id.laser));
		assertTrue(sounds().wasResourcePlayed(R.raw.stamp));
		assertEquals(View.VISIBLE, visibility(R.id.result_area));
		// With no volume key pressed, the verdict is fake.
		assertEquals(R.drawable.fake, stamp());
	}

	@Test
	public void theVolumeKeysSetTheVerdictAndBackCloses() throws Exception {
		// Volume up is consumed even before any preview, and it makes the next stamp genuine.
		assertTrue(press(KeyEvent.KEYCODE_VOLUME_UP));
		preview();
		scan();
		assertEquals(R.drawable.genuine, stamp());
		// A fresh activity, so this part does not depend on the verdict left by the first half.
		activity = Launch.start().get();
		press(KeyEvent.KEYCODE_VOLUME_UP);
		// Volume down after volume up wins, which gives the fake stamp below.
		assertTrue(press(KeyEvent.KEYCODE_VOLUME_DOWN));
		preview();
		scan();
		assertEquals(R.drawable.fake, stamp());
		// The camera key is not consumed and does not close the screen.
		assertFalse(press(KeyEvent.KEYCODE_CAMERA));
		assertFalse(activity.isFinishing());
		assertTrue(press(KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void theButtonOnAStampGoesBackToTheCamera() {
		preview();
		scan();
		sounds().clearPlayed();
		// A click on a shown stamp plays the menu sound rather than the shutter sound.
		click();
		assertTrue(sounds().wasResourcePlayed(R.raw.menu_btn));
		assertShowsThePreview();
		// The camera was released for the picture, so a new surface must come before previewing
		// again.
		assertPreviewing(preview());
		click();
		assertTrue(sounds().wasResourcePlayed(R.raw.camera));
		assertEquals(View.VISIBLE, visibility(R.id.laser));
	}

	@Test
	public void theAboutItemShowsWhatTheAppIs() {
		RoboMenu menu = new RoboMenu(activity);
		assertTrue(activity.onCreateOptionsMenu(menu));
		activity.onOptionsItemSelected(menu.findItem(R.id.menu_about));
		assertDialog(R.string.about_info);
	}

	@Test
	public void aPausedScanStartsItsTenSecondsAgainAndTheCameraComesBackAfter() {
		preview();
		click();
		controller.pause();
		assertEquals(View.INVISIBLE, visibility(R.id.laser));
		assertNull(activity.findViewById(R.id.laser).getAnimation());
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		assertEquals(View.INVISIBLE, visibility(R.id.result_area));
		controller.resume();
		assertEquals(View.VISIBLE, visibility(R.id.laser));
		ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
		assertEquals(View.INVISIBLE, visibility(R.id.result_area));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(View.VISIBLE, visibility(R.id.result_area));
		click();
		assertPreviewing(preview());
	}

	@Test
	public void pausingReleasesTheCameraAndResumingOnAStampShowsThePreview() {
		Camera camera = preview();
		controller.pause();
		assertTrue(shadowOf(camera).isReleased());
		controller.resume();
		preview();
		scan();
		controller.pause();
		controller.resume();
		assertShowsThePreview();
		assertPreviewing(preview());
	}

	/** A device without a camera. */
	@Implements(Camera.class)
	public static class NoCamera extends ShadowCamera {
		@Implementation
		protected static Camera open() {
			throw new RuntimeException("no camera");
		}
	}

	/** The surface comes and is sized; returns the camera that the activity holds then. */
	private Camera preview() {
		// The surface is portrait, 480 wide and 800 high, as on a phone held upright.
		Launch.showSurface(activity, 480, 800);
		return ReflectionHelpers.getField(activity, "camera");
	}

	/** Preview visible; photo, laser and stamp hidden. */
	private void assertShowsThePreview() {
		assertEquals(View.VISIBLE, visibility(R.id.camera_area));
		assertEquals(View.INVISIBLE, visibility(R.id.photo_area));
		assertEquals(View.INVISIBLE, visibility(R.id.laser));
		assertEquals(View.INVISIBLE, visibility(R.id.result_area));
	}

	private void assertPreviewing(Camera camera) {
		assertFalse(shadowOf(camera).isReleased());
		assertTrue(shadowOf(camera).isPreviewing());
	}

	/** The camera offers the given sizes (w, h pairs) and the surface changes to 800x480. */
	private void assertPreviewSize(Camera camera, String expected, int... sizes) {
		Camera.Parameters parameters = camera.getParameters();
		// Starts an empty list of sizes, so that each call offers only its own sizes.
		shadowOf(parameters).initSupportedPreviewSizes();
		for (int i = 0; i < sizes.length; i += 2)
			shadowOf(parameters).addSupportedPreviewSize(sizes[i], sizes[i + 1]);
		camera.setParameters(parameters);
		((SurfaceHolder.Callback) activity).surfaceChanged(null, 0, 800, 480);
		Camera.Size size = camera.getParameters().getPreviewSize();
		assertEquals(expected, size.width + "x" + size.height);
	}

	private AlertDialog assertDialog(int message) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getText(message), shadowOf(dialog).getMessage());
		// The dialog's only button must be labelled with str_ok.
		assertEquals(activity.getText(R.string.str_ok), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		return dialog;
	}

	private void click() {
		activity.findViewById(R.id.camera_button).performClick();
	}

	private void scan() {
		click();
		// Ten seconds is the whole scan, so the stamp is shown when this returns.
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
	}

	private boolean press(int keyCode) {
		// Returns whether the activity consumed the key.
		return activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
	}

	private int visibility(int id) {
		return activity.findViewById(id).getVisibility();
	}

	private int stamp() {
		// The resource the stamp drawable was made from tells genuine from fake.
		return shadowOf(((ImageView) activity.findViewById(R.id.result_area)).getDrawable()).getCreatedFromResId();
	}

	private ShadowSoundPool sounds() {
		return shadowOf((SoundPool) ReflectionHelpers.getField(activity, "soundPool"));
	}
}
