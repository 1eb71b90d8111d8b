/*
 * Runs a one-screen camera app whose verdict ignores the picture. It previews the camera, takes a
 * photo on tap, plays a 10-second laser animation over it, then stamps a fake or genuine image
 * chosen by the last volume key pressed. currentState drives the flow: surface callbacks open the
 * camera and enter STATE_PREVIEW, onClick enters STATE_TAKING_PHOTO, the picture callback starts
 * scanning, finishScanning enters STATE_SHOW_RESULT, and a later tap or resume returns to the
 * camera. onPause and onResume interrupt and restart a running scan and unregister or re-register
 * the surface callback.
 */
package ElraVo.Chinese;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.Size;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import cn.domob.android.ads.DomobAdView;

import com.mobclick.android.MobclickAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class ElraVoActivity extends Activity implements
		SurfaceHolder.Callback, android.view.View.OnClickListener {
	public final String TAG = "ElraVo";
	/**
	 * Positions in SOUND must match MENU_SOUND, CAMERA_SOUND and STAMP_SOUND, because initSounds
	 * keys each loaded sound by its array index.
	 */
	private final int[] SOUND = { R.raw.menu_btn, R.raw.camera, R.raw.stamp };
	/**
	 * showResult picks a random entry of FAKE or GENUINE; with one drawable in each, the pick is
	 * always index 0.
	 */
	private final int[] FAKE = { R.drawable.fake };
	private final int[] GENUINE = { R.drawable.genuine };
	private Random RNG = new Random();
	private final int MENU_SOUND = 0;
	private final int CAMERA_SOUND = 1;
	private final int STAMP_SOUND = 2;

	private SurfaceView camera_area;
	private SurfaceHolder camera_area_holder;
	private Camera camera;
	private ImageView laser;
	private Bitmap photo;
	private ImageView photo_area;
	private ImageView result_area;

	private final int STATE_INITIAL = 0;
	private final int STATE_PREVIEW = 1;
	private final int STATE_TAKING_PHOTO = 2;
	private final int STATE_SCANNING = 3;
	private final int STATE_SHOW_RESULT = 4;
	/**
	 * STATE_SCANNING_PAUSED is set only by onPause when it interrupts a scan, so that onResume
	 * knows to restart the scan.
	 */
	private final int STATE_SCANNING_PAUSED = 5;

	private int currentState;
	private Handler handler = new Handler();
	// debug
	private boolean badResult = true;
	/**
	 * Holds the "Show_update" preference read in onCreate; true means the update dialog has not
	 * been shown yet.
	 */
	private boolean showUpdate=true;
	/**
	 * This runs 10 s after beginScanning. onPause removes it when it moves the state to
	 * STATE_SCANNING_PAUSED, and the resumed scan posts it again.
	 */
	private Runnable finishScanning = new Runnable() {
		public void run() {
			if (currentState == STATE_SCANNING) {
				stopScanning();
				showResult();
			}
		}
	};
	private SoundPool soundPool;
	private HashMap<Integer, Integer> soundPoolMap;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.main);
		setState(STATE_INITIAL);

		initSounds();

		camera_area = (SurfaceView) findViewById(R.id.camera_area);
		camera_area_holder = camera_area.getHolder();
		findViewById(R.id.camera_button).setOnClickListener(this);
		laser = (ImageView) findViewById(R.id.laser);

		photo_area = (ImageView) findViewById(R.id.photo_area);
		result_area = (ImageView) findViewById(R.id.result_area);
		// only show the update info once
		showUpdate=PreferenceManager.getDefaultSharedPreferences(this).getBoolean("Show_update", true);
		// The preference defaults to true, so the dialog appears on first launch. Writing false
		// and committing it keeps the dialog from showing on later launches.
		if(showUpdate)
		{
			popDialog(R.string.update_info);
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
			editor.putBoolean("Show_update", false);
			editor.commit();
		}
		
		FrameLayout ad_zone = (FrameLayout) findViewById(R.id.ad_zone);
		DomobAdView adview = new DomobAdView(
				this,"YOUR_DOMOB_PUBLISHER_ID","320x50");
		ad_zone.addView(adview);

	}

	@Override
	public void onResume() {
		super.onResume();
		// Before a photo is taken, re-registering the surface callback is enough, because
		// surfaceCreated and surfaceChanged reopen the camera and restart the preview.
		if (currentState == STATE_INITIAL || currentState == STATE_PREVIEW
				|| currentState == STATE_TAKING_PHOTO) {
			// when resume,should take these steps
			initCamera();
		} else if (currentState == STATE_SCANNING_PAUSED) {
			// The scan restarts from the beginning, so finishScanning waits a full 10 s again.
			initCamera();
			beginScanning();
		} else if (currentState == STATE_SHOW_RESULT) {
			// A result still on screen is dropped on resume: the photo bitmap is recycled and the
			// view goes back to the camera surface.
			photo_area.setVisibility(View.INVISIBLE);
			photo.recycle();
			result_area.setVisibility(View.INVISIBLE);
			initCamera();
			camera_area.setVisibility(View.VISIBLE);
		}
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (currentState == STATE_SCANNING) {
			// Removing the pending finishScanning first keeps it from firing while paused. The
			// state change then tells onResume that a scan was interrupted.
			handler.removeCallbacks(finishScanning);
			stopScanning();
			setState(STATE_SCANNING_PAUSED);
		}
		// Unregistering keeps surface events from reopening the camera while paused; initCamera in
		// onResume registers the callback again.
		camera_area_holder.removeCallback(this);
		if (camera != null)
			camera.release();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		soundPool.release();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// badResult starts true, so without a key press the result is fake. Volume up selects
		// genuine and volume down selects fake for the next result. Returning true for these keys
		// and for Back consumes them, so the volume keys do not change the volume.
		boolean supressed = true;
		// if pressing volumn up -> a genuine
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			badResult = false;
		}
		// if pressing volumn down -> a fake
		else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			badResult = true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		} else
			supressed = false;

		return supressed;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_about:
			popDialog(R.string.about_info);
			break;
		default:
			break;
		}
		return true;
	}

	private void initSounds() {
		// Only one stream plays at a time. Each SOUND[i] is stored under key i, so playSound takes
		// the same constants as indexes.
		soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 100);
		soundPoolMap = new HashMap<Integer, Integer>();
		for (int i = 0; i < SOUND.length; i++) {
			soundPoolMap
					.put(i, Integer.valueOf(soundPool.load(this, SOUND[i], 1)));
		}
	}

	private void playSound(int sound) {
		AudioManager mgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		float streamVolumeCurrent = mgr
				.getStreamVolume(AudioManager.STREAM_MUSIC);
		float streamVolumeMax = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Scales playback to the music stream level. For example, a current level of 7 out of a
		// maximum of 15 gives about 0.47 on both channels.
		float volume = streamVolumeCurrent / streamVolumeMax;
		soundPool.play(soundPoolMap.get(sound), volume, volume, 1, 0, 1f);
	}

	private void initCamera() {
		Log.i(TAG, "init camera");
		camera_area_holder.addCallback(this);
		camera_area_holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// If opening the camera or attaching the preview fails, a toast is shown and the
			// activity finishes.
			camera = Camera.open();
			camera.setPreviewDisplay(holder);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.cannot_connect_camera,
					Toast.LENGTH_LONG).show();
			finish();
		}
		Log.i(TAG, "finish creating surface");
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		if (camera != null) {
			startCamera(holder, width, height);
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	private void setState(int CurrentState) {
		this.currentState = CurrentState;
	}

	private void popDialog(int resource_id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setPositiveButton(getResources().getText(R.string.str_ok), null);
		builder.setMessage(getResources().getText(resource_id));
		builder.show();
	}

	/**
	 * Chooses a preview size in up to three passes, each taking the size whose height is closest
	 * to h. The first pass allows only sizes at most 1.5 times as wide as w and within 0.1 of the
	 * w/h ratio; the second drops the ratio test; the third also drops the width limit. Example:
	 * w=480 and h=800 give a ratio of 0.6; with sizes 640x480 and 320x240, neither ratio fits, so
	 * the second pass picks 640x480 (height off by 320 against 560).
	 */
	private Size getOptimalPreviewSize(List<Size> sizes, int w, int h) {
		final double ASPECT_TOLERANCE = 0.1;
		final double OVER_SIZE = 1.5;
		double targetRatio = (double) w / h;
		// A null list yields null, and startCamera then skips the preview.
		if (sizes == null)
			return null;

		Size optimalSize = null;
		double minDiff = Double.MAX_VALUE;

		int targetHeight = h;

		for (Size size : sizes) {
			Log.i(TAG, "w:" + size.width + "  h:" + size.height);
			double ratio = (double) size.width / size.height;
			if ((double) size.width / w > OVER_SIZE)
				continue;
			if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE)
				continue;
			if (Math.abs(size.height - targetHeight) < minDiff) {
				optimalSize = size;
				minDiff = Math.abs(size.height - targetHeight);
			}
		}

		if (optimalSize == null) {
			minDiff = Double.MAX_VALUE;
			for (Size size : sizes) {
				if ((double) size.width / w > OVER_SIZE)
					continue;
				if (Math.abs(size.height - targetHeight) < minDiff) {
					optimalSize = size;
					minDiff = Math.abs(size.height - targetHeight);
				}
			}
		}

		if (optimalSize == null) {
			minDiff = Double.MAX_VALUE;
			for (Size size : sizes) {
				if (Math.abs(size.height - targetHeight) < minDiff) {
					optimalSize = size;
					minDiff = Math.abs(size.height - targetHeight);
				}
			}
		}
		Log.i(TAG, "ow:" + optimalSize.width + " oh:" + optimalSize.height);
		return optimalSize;
	}

	private void startCamera(SurfaceHolder sh, int width, int height) {
		Parameters parameters = camera.getParameters();
		List<Size> mSupportedPreviewSizes = parameters
				.getSupportedPreviewSizes();
		Size mPreviewSize = getOptimalPreviewSize(mSupportedPreviewSizes,
				width, height);
		// The preview starts, and STATE_PREVIEW is entered, only when a size was chosen.
		if (mPreviewSize != null) {
			parameters.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
			
			setCameraOrientation();
			camera.setParameters(parameters);
			camera.startPreview();
			setState(STATE_PREVIEW);
		}
		Log.i(TAG, "start preview");
	}
	
	private void setCameraOrientation() {
		try {
			// Build.VERSION.SDK holds the API level as a string. The 90-degree preview rotation is
			// tried only from FROYO on, and any exception is only printed.
			if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.FROYO) {
				camera.setDisplayOrientation(90);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void beginScanning() {
		laser.setVisibility(View.VISIBLE);
		Animation animation = AnimationUtils.loadAnimation(this,
				R.anim.laser_anim);
		laser.startAnimation(animation);
		// The state is set before posting, so the STATE_SCANNING check in finishScanning passes
		// when it fires.
		setState(STATE_SCANNING);
		handler.postDelayed(finishScanning, 10000);
	}

	private void stopScanning() {
		laser.clearAnimation();
		laser.setVisibility(View.INVISIBLE);
	}

	private void showResult() {
		playSound(STAMP_SOUND);
		result_area.setVisibility(View.VISIBLE);
		// badResult reflects the last volume key pressed, not the photo.
		if(badResult)
		{
			result_area.setImageResource(FAKE[RNG.nextInt(FAKE.length)]);
			
		}
		else
		{
			result_area.setImageResource(GENUINE[RNG.nextInt(GENUINE.length)]);
		}
		setState(STATE_SHOW_RESULT);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.camera_button:
			// 在预览状态点击
			if (currentState == STATE_PREVIEW) {
				playSound(CAMERA_SOUND);
				// take a photo
				setState(STATE_TAKING_PHOTO);
				camera.takePicture(null, null, new PictureCallback() {
					public void onPictureTaken(byte[] data, Camera camera) {
						if (data != null) {
							Log.i(TAG, "picture taken");
							photo = BitmapFactory.decodeByteArray(data, 0,
									data.length);
							// Setting the camera surface to GONE destroys it; the photo takes its
							// place, and the camera is released before the scan begins.
							camera_area.setVisibility(View.GONE);
							photo_area.setImageBitmap(photo);
							photo_area.setVisibility(View.VISIBLE);
							camera.release();
							beginScanning();
						}
					}
				});
			}
			// 在显示结果态点击
			else if (currentState == STATE_SHOW_RESULT) {
				// Clears the photo and result and shows the camera surface again. Recreating the
				// surface runs surfaceCreated and surfaceChanged, which reopen the camera and
				// return to STATE_PREVIEW.
				playSound(MENU_SOUND);
				photo_area.setVisibility(View.INVISIBLE);
				photo.recycle();
				result_area.setVisibility(View.INVISIBLE);
				camera_area.setVisibility(View.VISIBLE);
			}
			break;
		}
	}
}
