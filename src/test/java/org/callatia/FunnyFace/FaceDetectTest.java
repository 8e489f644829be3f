/*
 * Checks FaceDetect against the bundled test photo and a plain gray image. The photo must give
 * exactly one face, with the eye mid point inside its box and near the expected spot. The gray
 * image must give null. scaleBitmapImg must return exactly the width and height it was asked for.
 */
package org.callatia.FunnyFace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FaceDetectTest {
	static Bitmap face() {
		return BitmapFactory.decodeStream(FaceDetectTest.class.getResourceAsStream("/face.jpg"));
	}

	@Test
	public void detectFaceFindsTheFaceAndItsEyes() {
		PointF mid = new PointF();
		// Android's FaceDetector only accepts RGB_565 bitmaps, hence the copy. mid goes in empty
		// and is read afterwards, so detectFace reports the eye mid point through it.
		Rect[] faces = FaceDetect.detectFace(face().copy(Bitmap.Config.RGB_565, false), mid);
		assertEquals(1, faces.length);
		assertTrue(faces[0].contains((int) mid.x, (int) mid.y));
		// the eyes of the test photo lie near (112, 52)
		assertEquals(112, mid.x, 12);
		assertEquals(52, mid.y, 12);

		Bitmap plain = Bitmap.createBitmap(256, 256, Bitmap.Config.RGB_565);
		plain.eraseColor(0xFF808080);
		// A uniform image gives null rather than an empty array.
		assertNull(FaceDetect.detectFace(plain, new PointF()));
	}

	@Test
	public void scaleBitmapImgGivesTheSizeAsked() {
		Bitmap b = FaceDetect.scaleBitmapImg(face(), 100, 40);
		assertEquals(100, b.getWidth());
		assertEquals(40, b.getHeight());
	}
}
