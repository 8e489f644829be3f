/*
 * Drives the camera activity against CameraStandIn, whose scene is a PNG named by a system
 * property. It fires each of four triggers in turn: the snapshot button pressed twice, a tap on
 * the surface, and two key presses. Every trigger must end in one editor whose picture keeps the
 * scene's layout, red above blue, at a quarter of the scene's size.
 */
package org.callatia.FunnyFace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.CameraStandIn;
import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {
	@After
	public void sceneBack() {
		// Cleared so later tests do not see this test's scene.
		System.clearProperty(CameraStandIn.SCENE);
	}

	@Test
	public void eachTriggerTakesThePictureUpright() throws Exception {
		// a wide scene: red above, blue below
		Bitmap scene = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
		scene.eraseColor(0xFF0000FF);
		for (int y = 0; y < 100; y++)
			for (int x = 0; x < 400; x++)
				scene.setPixel(x, y, 0xFFFF0000);
		File f = File.createTempFile("scene", ".png");
		try (FileOutputStream out = new FileOutputStream(f)) {
			scene.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.setProperty(CameraStandIn.SCENE, f.getPath());
		Host.start();

		for (int trigger = 0; trigger < 4; trigger++) {
			// Cleared so the checks below see only this trigger's picture.
			FunnyFaceImageView.bm = null;
			Host host = new Host(FunnyFaceCamera.class, null);
			FunnyFaceCamera camera = (FunnyFaceCamera) host.top();
			if (trigger == 0) {
				camera.findViewById(R.id.cmd_snapshot).performClick();
				camera.findViewById(R.id.cmd_snapshot).performClick(); // pressed again, mid-capture
			} else if (trigger == 1) {
				long t = SystemClock.uptimeMillis();
				camera.findViewById(R.id.surface).dispatchTouchEvent(
						MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
				camera.findViewById(R.id.surface).dispatchTouchEvent(
						MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, 50, 0));
			} else {
				int key = trigger == 2 ? KeyEvent.KEYCODE_DPAD_CENTER : 27;
				camera.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
			}
			if (trigger < 2) {
				// a double press, or a tap's press and release, opens one editor (handed back to the host)
				Intent editor = shadowOf(camera).getNextStartedActivity();
				assertNull(shadowOf(camera).peekNextStartedActivity());
				camera.startActivity(editor);
			}
			// Once rotate is false, showPicture has already turned bm upright, so bm can be read.
			assertTrue(host.until(() -> host.top() instanceof FunnyFaceImageView
					&& ((FunnyFaceImageView) host.top()).findViewById(R.id.sv).getWidth() > 0
					&& !FunnyFaceImageView.rotate, 10000));
			Bitmap bm = FunnyFaceImageView.bm;
			// 400 by 200 shrinks to 100 by 50, still wider than tall.
			assertEquals(100, bm.getWidth());
			assertEquals(50, bm.getHeight());
			// The OR sets the low four bits of each colour byte, so small colour errors pass:
			// 0xFFFA0203 becomes 0xFFFF0F0F. Row 10 lies in the red half, row 40 in the blue half.
			assertEquals(0xFFFF0F0F, bm.getPixel(50, 10) | 0x0F0F0F);
			assertEquals(0xFF0F0FFF, bm.getPixel(50, 40) | 0x0F0F0F);
		}
	}
}
