package org.callatia.FunnyFace;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.vpon.adon.android.AdView;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * FunnyFaceImageView: the editor. Shows the picture handed over in bm, finds
 * the face and lets the user pull it out of shape, blow the head up, undo,
 * save and upload it
 */
public class FunnyFaceImageView extends Activity {
	// the picture handed over by the camera or the file browser
	public static Bitmap bm = null;
	// set by the camera: its pictures come from a landscape sensor
	public static boolean rotate = false;
	// set while the file browser is open: it opens its pick in a new editor
	public static boolean exit = false;

	private static final String ADON_KEY = "FunnyFace-adon-key";
	private static final String UPLOAD_URL = "http://www.vote-host.example/FunnyFace/android_upload.php?n=";

	private SampleView sv;
	private Button cmd_reset;
	private Button cmd_undo;
	private Button cmd_auto;
	private Button cmd_rank;
	private Button cmd_load;
	private Button cmd_save;
	private Button cmd_upload;

	private Bitmap orgBm = null; // the picture as it came, scaled to the view
	private Bitmap curBm = null; // the picture as edited
	private Bitmap lastBm = null; // what Undo (or Redo) brings back
	private boolean undone = false;
	private Rect faceRect = null;
	private Point from = null;
	private boolean debug = false;

	View.OnTouchListener mTouchListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent e) {
			if (curBm == null) {
				return false;
			}
			Point p = new Point((int) e.getX(), (int) e.getY());
			switch (e.getAction()) {
			case MotionEvent.ACTION_DOWN:
				from = p;
				break;
			case MotionEvent.ACTION_MOVE:
				if (from != null) {
					sv.setPoints(from, p);
					sv.invalidate();
				}
				break;
			case MotionEvent.ACTION_UP:
				if (from != null) {
					// the picture is drawn centred at the top of the view
					int offX = (sv.getWidth() - curBm.getWidth()) / 2;
					setPicture(distort(curBm, from.x - offX, from.y,
							Math.max(curBm.getWidth(), curBm.getHeight()) / 6f,
							p.x - from.x, p.y - from.y, 0), curBm);
					from = null;
				}
				break;
			}
			return true;
		}
	};

	View.OnClickListener buttonListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (cmd_reset == v) {
				setPicture(orgBm.copy(Bitmap.Config.ARGB_8888, true), null);
			} else if (cmd_undo == v) {
				if (lastBm != null) {
					Bitmap b = curBm;
					curBm = lastBm;
					lastBm = b;
					undone = !undone;
					cmd_undo.setText(undone ? R.string.redo : R.string.undo);
					sv.setBM(curBm);
					sv.invalidate();
				}
			} else if (cmd_auto == v) {
				if (faceRect == null) {
					showError(R.string.err_prompt1);
				} else {
					setPicture(distort(curBm, faceRect.exactCenterX(), faceRect.exactCenterY(),
							Math.max(faceRect.width(), faceRect.height()) / 2f, 0, 0, 0.3f), curBm);
				}
			} else if (cmd_rank == v) {
				exit = false;
				startActivity(new Intent(FunnyFaceImageView.this, TopRankActivity.class));
			} else if (cmd_load == v) {
				exit = true;
				Intent i = new Intent(FunnyFaceImageView.this, FileBrowser.class);
				i.putExtra("CURRENT_DIR", Environment.getExternalStorageDirectory().getPath());
				startActivity(i);
			} else if (cmd_save == v) {
				savePicture();
			} else if (cmd_upload == v) {
				final EditText name = new EditText(FunnyFaceImageView.this);
				new AlertDialog.Builder(FunnyFaceImageView.this).setTitle(R.string.info2)
						.setView(name).setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface d, int which) {
										upload(name.getText().toString().trim());
									}
								}).show();
			}
		}
	};

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);

		sv = (SampleView) findViewById(R.id.sv);
		sv.setOnTouchListener(mTouchListener);
		cmd_reset = (Button) findViewById(R.id.cmd_reset);
		cmd_undo = (Button) findViewById(R.id.cmd_undo);
		cmd_auto = (Button) findViewById(R.id.cmd_auto);
		cmd_rank = (Button) findViewById(R.id.cmd_rank);
		cmd_load = (Button) findViewById(R.id.cmd_load);
		cmd_save = (Button) findViewById(R.id.cmd_save);
		cmd_upload = (Button) findViewById(R.id.cmd_upload);
		for (Button b : new Button[] { cmd_reset, cmd_undo, cmd_auto, cmd_rank,
				cmd_load, cmd_save, cmd_upload }) {
			b.setOnClickListener(buttonListener);
		}

		((ViewGroup) findViewById(R.id.adonContainerView)).addView(new AdView(this,
				ADON_KEY, AdView.Platform.TW));

		// the view has its size once it is laid out
		sv.post(new Runnable() {
			public void run() {
				showPicture();
			}
		});
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// the file browser opened its pick in a new editor
		if (exit) {
			finish();
		}
	}

	private void showPicture() {
		if (rotate) {
			if (bm != null) {
				Matrix m = new Matrix();
				m.postRotate(90);
				bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
			}
			rotate = false;
		}
		Bitmap pic = (bm != null) ? bm : BitmapFactory.decodeResource(getResources(), R.drawable.ff);
		float scale = Math.min((float) sv.getWidth() / pic.getWidth(),
				(float) sv.getHeight() / pic.getHeight());
		orgBm = FaceDetect.scaleBitmapImg(pic, Math.round(pic.getWidth() * scale),
				Math.round(pic.getHeight() * scale)).copy(Bitmap.Config.ARGB_8888, true);
		if (debug) {
			Log.e(getString(R.string.app_name), orgBm.getWidth() + " x " + orgBm.getHeight());
		}
		setPicture(orgBm.copy(Bitmap.Config.ARGB_8888, true), null);

		Shape shape;
		if (bm == null) {
			// the sample face and its points
			shape = new Shape(false);
			shape.context = this;
			shape.readDataFromFile(R.raw.ff);
			shape.ScaleXY(scale, scale);
			RectF r = new RectF(shape.m_vPoint[0].x, shape.m_vPoint[0].y,
					shape.m_vPoint[0].x, shape.m_vPoint[0].y);
			for (PointF p : shape.m_vPoint) {
				r.union(p.x, p.y);
			}
			faceRect = new Rect();
			r.round(faceRect);
		} else {
			shape = findFace();
		}
		if (shape == null) {
			showError(R.string.err_prompt1);
		} else {
			sv.setShape(shape, faceRect);
			Toast.makeText(this, R.string.info1, Toast.LENGTH_SHORT).show();
		}
	}

	// Fits the default shape to the face that the detector finds, null if none
	private Shape findFace() {
		// the platform's detector takes RGB_565 pictures of even width
		Bitmap b565 = Bitmap.createBitmap(orgBm, 0, 0, orgBm.getWidth() & ~1,
				orgBm.getHeight()).copy(Bitmap.Config.RGB_565, false);
		PointF eyeMid = new PointF();
		Rect[] faces = FaceDetect.detectFace(b565, eyeMid);
		if (faces == null) {
			return null;
		}
		// eyeMid is the last face's
		faceRect = faces[faces.length - 1];
		// the rect reaches one eye distance to each side of the mid point
		// where the picture's edge does not cut it
		float eyeDist = Math.max(eyeMid.x - faceRect.left, faceRect.right - eyeMid.x);
		Shape shape = new Shape(true);
		double s = eyeDist / shape.getDistance(31, 36);
		shape.ScaleXY(s, s);
		PointF p = shape.getEyeMidPoint();
		shape.Translate(eyeMid.x - p.x, eyeMid.y - p.y);
		return shape;
	}

	// Shows b; last is what Undo brings back (null: nothing to undo)
	private void setPicture(Bitmap b, Bitmap last) {
		curBm = b;
		lastBm = last;
		undone = false;
		cmd_undo.setText(R.string.undo);
		sv.setBM(curBm);
		sv.invalidate();
	}

	/*
	 * Moves the pixels within r of (cx, cy), less and less toward the edge:
	 * by (mx, my) (a drag), and outward from the middle by grow (a bulge)
	 */
	static Bitmap distort(Bitmap src, float cx, float cy, float r, float mx, float my, float grow) {
		int w = src.getWidth();
		int h = src.getHeight();
		int[] in = new int[w * h];
		src.getPixels(in, 0, w, 0, 0, w, h);
		int[] out = in.clone();
		double r2 = r * r;
		for (int y = Math.max(0, (int) (cy - r)); y < Math.min(h, cy + r); y++) {
			for (int x = Math.max(0, (int) (cx - r)); x < Math.min(w, cx + r); x++) {
				double dx = x - cx;
				double dy = y - cy;
				double d2 = dx * dx + dy * dy;
				if (d2 >= r2) {
					continue;
				}
				double k = (r2 - d2) / (r2 - d2 + mx * mx + my * my);
				double g = grow * (1 - d2 / r2);
				int sx = (int) Math.round(x - k * k * mx - g * dx);
				int sy = (int) Math.round(y - k * k * my - g * dy);
				out[y * w + x] = in[Math.min(h - 1, Math.max(0, sy)) * w
						+ Math.min(w - 1, Math.max(0, sx))];
			}
		}
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.setPixels(out, 0, w, 0, 0, w, h);
		return b;
	}

	private void showError(int msgId) {
		MyUtil.showAlert(this, getString(R.string.errortitle), 0,
				getString(msgId), getString(R.string.ok), false);
	}

	private void savePicture() {
		try {
			if (!FileBrowser.isSdPresent()) {
				throw new IOException("no SD card");
			}
			File f = new File(Environment.getExternalStorageDirectory(), "FunnyFace_"
					+ System.currentTimeMillis() + ".jpg");
			FileOutputStream fos = new FileOutputStream(f);
			curBm.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			fos.close();
			Toast.makeText(this, getString(R.string.save_success) + " " + f.getPath(),
					Toast.LENGTH_LONG).show();
		} catch (IOException e) {
			Toast.makeText(this, R.string.save_failed, Toast.LENGTH_LONG).show();
		}
	}

	private void upload(String name) {
		if (name.length() == 0) {
			showError(R.string.err_prompt2);
			return;
		}
		ProgressDialog pd = ProgressDialog.show(this, getString(R.string.upload),
				getString(R.string.loading), true, false);
		try {
			String res = uploadToServer(name);
			TopRankActivity.needLoadData = true;
			pd.dismiss();
			MyUtil.showAlert(this, getString(R.string.upload), 0, res,
					getString(R.string.ok), false);
		} catch (Exception e) {
			pd.dismiss();
			MyUtil.showAlert(this, getString(R.string.errortitle), 0,
					getString(R.string.err_prompt3) + " " + e.toString(),
					getString(R.string.ok), false);
		}
	}

	// POSTs the picture as a JPEG to the vote site under name; returns its answer
	private String uploadToServer(String name) throws IOException {
		URL aURL = new URL(UPLOAD_URL + URLEncoder.encode(name, "UTF-8"));
		HttpURLConnection con = (HttpURLConnection) aURL.openConnection();
		con.setDoOutput(true);
		con.setRequestMethod("POST");
		con.setRequestProperty("Content-Type", "image/jpeg");
		OutputStream os = con.getOutputStream();
		curBm.compress(Bitmap.CompressFormat.JPEG, 90, os);
		os.close();
		int rc = con.getResponseCode();
		if (debug) Log.e(getString(R.string.app_name), "responseCode: " + rc);
		if (rc != HttpURLConnection.HTTP_OK
				&& rc != 100)
			throw new IOException("HTTP response code: " + rc);
		DataInputStream dis = new DataInputStream(con.getInputStream());
		StringBuffer sb = new StringBuffer();
		for (;;) {
			int ch = dis.read();
			if (ch < 0)
				break;
			sb.append((char) ch);
		}
		dis.close();
		con.disconnect();
		return sb.toString();
	}
}
