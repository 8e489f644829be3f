/*
 * Shows a landscape camera preview and takes a JPEG picture when the surface is touched, the
 * snapshot button is pressed, or the DPAD_CENTER or CAMERA key is pressed. The surface callbacks
 * control the camera's lifetime: surfaceCreated opens it, surfaceChanged starts the preview, and
 * surfaceDestroyed stops and releases it. isPreviewRunning is the shared gate: every trigger
 * checks it and clears it before takePicture, so only one capture is in flight at a time. The JPEG
 * callback decodes the image into FunnyFaceImageView's static bitmap and switches to that
 * activity. If there is no data or memory runs out, it restarts the preview instead.
 */
package org.callatia.FunnyFace;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

/**
 * FunnyFaceCamera: Takes a picture and handover the image to FunnyFaceImageView
 * for further processing 
 */
public class FunnyFaceCamera extends Activity implements
		SurfaceHolder.Callback {

	private Camera camera;
	/**
	 * True only between a successful startPreview and the next capture or surface teardown;
	 * capture triggers do nothing while it is false.
	 */
	private boolean isPreviewRunning = false;
	private SurfaceView surfaceView;
	private SurfaceHolder surfaceHolder;

	private boolean debug=false;

	/**
	 * On success the activity finishes after starting the viewer. The preview is restarted,
	 * reopening the gate, only on the two failure paths.
	 */
	Camera.PictureCallback mPictureCallbackJpeg = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera c) {
			if (debug) {
				Log.e(getString(R.string.app_name), "TFM: "
						+ Runtime.getRuntime().freeMemory());
			}

			System.gc();
			Runtime.getRuntime().gc();

			if (debug) {
				Log.e(getString(R.string.app_name), "TFM: "
						+ Runtime.getRuntime().freeMemory());
			}

			if (data != null) {
				if (debug) {
					Log.e(getString(R.string.app_name), "JPEG data.length = "
							+ data.length);
				}
				try {

					BitmapFactory.Options options = new BitmapFactory.Options();
					// Decodes at 1/4 of each dimension to keep the full-size JPEG out of memory.
					options.inSampleSize = 4;
					FunnyFaceImageView.bm = BitmapFactory.decodeByteArray(data, 0, data.length, options);
					// Marks the handed-over bitmap as a camera shot, unlike the browser's path,
					// which leaves this flag untouched.
					FunnyFaceImageView.rotate = true;
					if (debug) {
						Log.e(getString(R.string.app_name),
								FunnyFaceImageView.bm.getWidth() + " x "
										+ FunnyFaceImageView.bm.getHeight());
					}

					Intent i = new Intent(FunnyFaceCamera.this,
							FunnyFaceImageView.class);

					startActivity(i);

					finish();
				} catch (OutOfMemoryError oe) {
					MyUtil.showAlert(FunnyFaceCamera.this, "Error: ",
							0, oe.toString(), "[ OK ]", false);
					// The capture stopped the preview, so it must be restarted here or every
					// trigger would stay blocked.
					camera.startPreview();
					isPreviewRunning = true;
				}
			} else {
				camera.startPreview();
				isPreviewRunning = true;
			}
		}
	};

	View.OnTouchListener mTouchListener = new View.OnTouchListener() {

		public boolean onTouch(View v, MotionEvent e) {
			// Only the initial press starts a capture. Returning true consumes the whole gesture.
			if (e.getAction() == MotionEvent.ACTION_DOWN && isPreviewRunning) {
				isPreviewRunning = false; // the capture stops the preview
				camera.takePicture(null, null, mPictureCallbackJpeg);
			}
			return true;
		}
	};

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Toast.makeText(this,
				getResources().getString(R.string.info3),
				Toast.LENGTH_SHORT).show();

		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		setContentView(R.layout.camera);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		surfaceView = (SurfaceView) findViewById(R.id.surface);
		surfaceView.setOnTouchListener(mTouchListener);
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);
		// Push buffers are the surface type camera preview needs on older platform releases.
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		Button snapshot = (Button) findViewById(R.id.cmd_snapshot);
		snapshot.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (isPreviewRunning) {
					isPreviewRunning = false; // the capture stops the preview
					camera.takePicture(null, null, mPictureCallbackJpeg);
				}
			}
		});


	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// BACK gets the default behaviour; DPAD_CENTER and CAMERA take a picture; all other keys
		// are reported as unhandled.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			result = super.onKeyDown(keyCode, event);
		} else if (KeyEvent.KEYCODE_DPAD_CENTER == keyCode
				|| KeyEvent.KEYCODE_CAMERA == keyCode
		) {
			if (isPreviewRunning) {
				isPreviewRunning = false; // the capture stops the preview
				camera.takePicture(null, null, mPictureCallbackJpeg);
			}
			result = true;
		} else {
			result = false;
		}
		return result;
	}

	@Override
	protected void onResume() {
		surfaceView.requestFocus();
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * The camera is opened here and released in surfaceDestroyed, so each surface lifetime owns
	 * exactly one camera instance.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		if (!isPreviewRunning) {
			camera = Camera.open();
		}
	}

	/**
	 * A running preview is stopped before the display is rebound. If rebinding throws, an alert is
	 * shown and isPreviewRunning stays false, which leaves the capture triggers blocked.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		if (isPreviewRunning) {
			camera.stopPreview();
		}

		try {
			if (debug) {
				Log.e(getString(R.string.app_name), w + " X " + h);
			}
			// Read the picture and preview sizes for logging
			Camera.Parameters p = camera.getParameters();
			// The picture and preview sizes are read only for the debug log and never applied.
			Camera.Size pictureSize = p.getPictureSize();
			Camera.Size previewSize = p.getPreviewSize();

			if (debug) {
				Log.e(getString(R.string.app_name), w + " x " + h
						+ " getPictureSize:" + pictureSize.width + "X" + pictureSize.height
						+ " getPreviewSize:" + previewSize.width + "X" + previewSize.height);
			}

			camera.setPreviewDisplay(holder);

			camera.startPreview();
			isPreviewRunning = true;
		} catch (Exception e) {
			if (debug) {
				Log.e(getString(R.string.app_name), "surfaceChanged: "
						+ e.toString());
			}
			MyUtil.showAlert(FunnyFaceCamera.this, "Error: ", 0,
					e.toString(), "[ OK ]", false);
		}

	}

	/**
	 * The preview is stopped and the camera released on every teardown, so the next surfaceCreated
	 * must open it again.
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (debug) {
			Log.e(getString(R.string.app_name), "surfaceDestroyed ");
		}
		camera.stopPreview();
		isPreviewRunning = false;
		camera.release();
	}
}
