/*
 * Robolectric tests of the editor activity. open sets the static hand-over fields, starts the
 * editor through the host and waits until the view has a picture. The tests drive touches and
 * buttons, then read the view's private fields bm, pointTo, fShape and rect by reflection, so
 * renaming any of those fields breaks them. They cover fitting the shape to a found face, the
 * prompt when no face is found, the sample face, a status drawn with no picture, drag with undo,
 * redo and reset, the big head, saving, uploading, and the exit flag across the rank and load
 * screens.
 */
package org.callatia.FunnyFace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;

import com.vpon.adon.android.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {
	private Host host;
	private FunnyFaceImageView editor;
	private SampleView sv;

	/**
	 * The statics must be set before the editor starts, because showPicture reads them once, after
	 * the view is laid out.
	 */
	private void open(Bitmap picture) throws Exception {
		Host.start();
		FunnyFaceImageView.bm = picture;
		FunnyFaceImageView.rotate = false;
		FunnyFaceImageView.exit = false;
		host = new Host(FunnyFaceImageView.class, null);
		editor = (FunnyFaceImageView) host.top();
		sv = (SampleView) editor.findViewById(R.id.sv);
		assertTrue(host.until(() -> shown() != null, 10000));
	}

	private Bitmap shown() {
		return ReflectionHelpers.getField(sv, "bm");
	}

	private String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private void touch(int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		sv.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	/**
	 * The drag goes from (160,150) to (185,170), pulling the picture by (25,20) around the press.
	 * With r = 50, k = 2500/(2500+625+400) ≈ 0.709 and k² ≈ 0.503, so the pixel under the press
	 * takes its colour from about (12.6, 10.1) back along the drag.
	 */
	private void drag() {
		touch(MotionEvent.ACTION_DOWN, 160, 150);
		touch(MotionEvent.ACTION_MOVE, 185, 170);
		assertNotNull(ReflectionHelpers.getField(sv, "pointTo"));
		touch(MotionEvent.ACTION_UP, 185, 170);
		assertNull(ReflectionHelpers.getField(sv, "pointTo"));
	}

	private void click(int id) {
		editor.findViewById(id).performClick();
	}

	/**
	 * One flat colour, in which the detector finds no face.
	 */
	private static Bitmap plain() {
		Bitmap b = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xFF336699);
		return b;
	}

	@Test
	public void showsThePictureAndFitsTheShapeToTheFace() throws Exception {
		open(FaceDetectTest.face());
		Bitmap b = shown();
		// The picture fills the view's width and is square, so the view is at least as tall as it
		// is wide.
		assertEquals(sv.getWidth(), b.getWidth());
		assertEquals(b.getWidth(), b.getHeight());

		PointF mid = new PointF();
		// The detector is run again on the shown picture; the fitted shape's eye mid point must
		// lie within 3 px of the one the detector reports.
		FaceDetect.detectFace(b.copy(Bitmap.Config.RGB_565, false), mid);
		PointF fitted = ((Shape) ReflectionHelpers.getField(sv, "fShape")).getEyeMidPoint();
		assertEquals(mid.x, fitted.x, 3);
		assertEquals(mid.y, fitted.y, 3);
		assertEquals(text(R.string.info1), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void noFaceGivesThePrompt() throws Exception {
		open(plain());
		assertEquals(text(R.string.err_prompt1),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		Bitmap before = shown();
		// With no face rect, Big Head shows a new prompt and leaves the same bitmap in the view.
		click(R.id.cmd_auto);
		assertNotSame(first, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(text(R.string.err_prompt1),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertSame(before, shown());
	}

	@Test
	public void noPictureShowsTheSampleFaceWithItsPoints() throws Exception {
		open(null);
		// The test treats the sample picture as 160 px wide, so its points are scaled by the
		// view's width over 160.
		float scale = shown().getWidth() / 160f;
		Shape shape = ReflectionHelpers.getField(sv, "fShape");
		assertEquals(17.1f * scale, shape.m_vPoint[0].x, 0.5);
		assertEquals(122.8f * scale, shape.m_vPoint[67].y, 0.5);
	}

	@Test
	public void aStatusShowsBeforeAnyPicture() {
		SampleView view = new SampleView(RuntimeEnvironment.getApplication(), null);
		view.setStatus("Saved");
		Bitmap b = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(b));
		// Counts the pixels on row 355 that are not opaque black.
		int lit = 0;
		for (int x = 0; x < 320; x++)
			lit += b.getPixel(x, 355) == 0xFF000000 ? 0 : 1;
		assertTrue(lit > 0);
	}

	@Test
	public void dragUndoRedoAndReset() throws Exception {
		open(FaceDetectTest.face());
		Bitmap original = shown();
		int offX = (sv.getWidth() - original.getWidth()) / 2;
		Button undo = (Button) editor.findViewById(R.id.cmd_undo);

		// Before any edit there is nothing to undo, so both the picture and the button text stay
		// as they are.
		click(R.id.cmd_undo);
		assertSame(original, shown());
		assertEquals(text(R.string.undo), undo.getText().toString());

		drag();
		Bitmap dragged = shown();
		assertFalse(dragged.sameAs(original));
		// A point inside the drag's reach changes; (5,5) and (300,300) lie outside its radius and
		// keep their colour.
		assertTrue(dragged.getPixel(170 - offX, 158) != original.getPixel(170 - offX, 158));
		assertEquals(original.getPixel(5, 5), dragged.getPixel(5, 5));
		assertEquals(original.getPixel(300, 300), dragged.getPixel(300, 300));

		// Undo swaps the current and last pictures and turns the button into Redo; a second press
		// swaps them back.
		click(R.id.cmd_undo);
		assertTrue(shown().sameAs(original));
		assertEquals(text(R.string.redo), undo.getText().toString());
		click(R.id.cmd_undo);
		assertTrue(shown().sameAs(dragged));
		assertEquals(text(R.string.undo), undo.getText().toString());

		// Reset shows a new copy of the scaled original.
		click(R.id.cmd_reset);
		assertTrue(shown().sameAs(original));
	}

	@Test
	public void bigHeadChangesTheFaceOnly() throws Exception {
		open(FaceDetectTest.face());
		Bitmap original = shown();
		click(R.id.cmd_auto);
		Bitmap big = shown();
		android.graphics.Rect face = ReflectionHelpers.getField(sv, "rect");
		// A point a quarter of the face's size from its centre lies inside the bulge radius of
		// half the face's larger side; the four corners lie outside it.
		int x = face.centerX() + face.width() / 4;
		int y = face.centerY() + face.height() / 4;
		assertTrue(big.getPixel(x, y) != original.getPixel(x, y));
		int w = big.getWidth() - 1;
		int h = big.getHeight() - 1;
		for (int[] c : new int[][] { { 0, 0 }, { w, 0 }, { 0, h }, { w, h } })
			assertEquals(original.getPixel(c[0], c[1]), big.getPixel(c[0], c[1]));
		click(R.id.cmd_undo);
		assertTrue(shown().sameAs(original));
	}

	@Test
	public void saveWritesAJpegOrSaysItFailed() throws Exception {
		open(FaceDetectTest.face());
		File dir = Environment.getExternalStorageDirectory();
		click(R.id.cmd_save);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(text(R.string.save_success)));
		// Exactly one JPEG is expected, so the storage folder must hold no earlier .jpg.
		File[] saved = dir.listFiles((d, n) -> n.endsWith(".jpg"));
		assertEquals(1, saved.length);
		Bitmap b = BitmapFactory.decodeFile(saved[0].getPath());
		assertEquals(shown().getWidth(), b.getWidth());
		assertEquals(shown().getHeight(), b.getHeight());

		// With the storage marked removed, saving must report failure.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		click(R.id.cmd_save);
		assertEquals(text(R.string.save_failed), ShadowToast.getTextOfLatestToast());
	}

	private void upload(String name) {
		click(R.id.cmd_upload);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) find(ask.getWindow().getDecorView(), EditText.class)).setText(name);
		// Pressing OK runs upload; idle then runs the main thread's queued work so the resulting
		// dialog is shown.
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Searches depth first for the first view of the given type, or returns null.
	 */
	static View find(View v, Class<?> type) {
		if (type.isInstance(v))
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = find(((ViewGroup) v).getChildAt(i), type);
			if (f != null)
				return f;
		}
		return null;
	}

	static byte[] get(String url) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		try (InputStream in = con.getInputStream()) {
			return in.readAllBytes();
		}
	}

	@Test
	public void uploadSendsThePictureUnderTheName() throws Exception {
		open(FaceDetectTest.face());
		String rank = new String(get("http://www.vote-host.example/FunnyFace/android_rank.php"));
		// A blank name is trimmed to empty, so upload shows the prompt, sends nothing and leaves
		// the rank page unchanged.
		upload("  ");
		assertEquals(text(R.string.err_prompt2),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(rank, new String(get("http://www.vote-host.example/FunnyFace/android_rank.php")));

		String name = "Editor " + System.nanoTime();
		// Cleared so the check below shows that the upload set it.
		TopRankActivity.needLoadData = false;
		upload(name);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
				.contains(name));
		assertTrue(TopRankActivity.needLoadData);
		assertTrue(new String(get("http://www.vote-host.example/FunnyFace/android_rank.php"))
				.contains(name + "#0#0.0"));
		// URLEncoder writes a space as +, but a path needs %20: "Editor 12" becomes "Editor%2012".
		byte[] jpeg = get("http://www.vote-host.example/FunnyFace/android/"
				+ URLEncoder.encode(name, "UTF-8").replace("+", "%20"));
		assertEquals(shown().getWidth(), BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());

		// the site out of reach
		String port = System.getProperty("http.proxyPort");
		// The closed port makes this upload fail; the proxy port is put back straight after it.
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		}
		upload(name);
		System.setProperty("http.proxyPort", port);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
				.startsWith(text(R.string.err_prompt3)));
	}

	@Test
	public void rankAndLoadAndTheExitFlag() throws Exception {
		open(FaceDetectTest.face());
		assertTrue(((ViewGroup) editor.findViewById(R.id.adonContainerView)).getChildAt(0) instanceof AdView);
		File dir = Environment.getExternalStorageDirectory();
		try (FileOutputStream out = new FileOutputStream(new File(dir, "me.jpg"))) {
			shown().compress(Bitmap.CompressFormat.JPEG, 90, out);
		}

		// Preset to true to show that opening the rank screen clears it; so when the editor comes
		// back, onRestart leaves it open.
		FunnyFaceImageView.exit = true;
		click(R.id.cmd_rank);
		assertTrue(host.until(() -> host.top() instanceof TopRankActivity, 10000));
		assertFalse(FunnyFaceImageView.exit);
		host.top().finish();
		assertTrue(host.until(() -> host.top() == editor, 10000));
		assertFalse(editor.isFinishing());

		click(R.id.cmd_load);
		assertTrue(host.until(() -> host.top() instanceof FileBrowser, 10000));
		assertEquals(dir.getPath(), host.top().getIntent().getStringExtra("CURRENT_DIR"));
		// Load sets exit, so once the browser's pick has opened a second editor and that one
		// finishes, the first editor finishes on restart.
		assertTrue(FunnyFaceImageView.exit);
		((GridView) host.top().findViewById(R.id.grid)).performItemClick(null,
				FileBrowserTest.position(host, "me.jpg"), 0);
		assertTrue(host.until(() -> host.top() instanceof FunnyFaceImageView && host.top() != editor, 10000));
		host.top().finish();
		assertTrue(host.until(() -> editor.isFinishing(), 10000));
	}
}
