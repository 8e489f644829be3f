/*
 * Stand-in for the platform's face detector under Robolectric, which has none: a shadow of the
 * native part of android.media.FaceDetector (fft_detect, fft_get_face) that hands the bitmap to
 * OpenCV's Haar face cascade (Debian's libopencv-java and opencv-data) and fills each Face's eye
 * mid point and eye distance from the box that it finds. The platform's own findFaces stays.
 */
package standin;

import android.graphics.Bitmap;
import android.media.FaceDetector;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfRect;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.objdetect.CascadeClassifier;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@Implements(FaceDetector.class)
public class FaceDetectorStandIn {
	private static final String CASCADE =
			"/usr/share/opencv4/haarcascades/haarcascade_frontalface_default.xml";
	private static CascadeClassifier cascade;

	private Rect[] found = new Rect[0];

	@Implementation
	protected int fft_detect(Bitmap bitmap) {
		synchronized (FaceDetectorStandIn.class) {
			if (cascade == null) {
				System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
				cascade = new CascadeClassifier(CASCADE);
			}
		}
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		byte[] gray = new byte[w * h];
		for (int i = 0; i < pixels.length; i++) {
			int c = pixels[i];
			gray[i] = (byte) ((299 * ((c >> 16) & 255) + 587 * ((c >> 8) & 255) + 114 * (c & 255)) / 1000);
		}
		Mat mat = new Mat(h, w, CvType.CV_8UC1);
		mat.put(0, 0, gray);
		MatOfRect faces = new MatOfRect();
		cascade.detectMultiScale(mat, faces, 1.1, 5, 0, new Size(w / 8.0, w / 8.0), new Size());
		found = faces.toArray();
		return found.length;
	}

	@Implementation
	protected void fft_get_face(FaceDetector.Face face, int i) {
		// where the eyes lie in the cascade's face box
		Rect r = found[i];
		ReflectionHelpers.setField(face, "mMidPointX", (float) (r.x + r.width / 2.0));
		ReflectionHelpers.setField(face, "mMidPointY", (float) (r.y + r.height * 0.4));
		ReflectionHelpers.setField(face, "mEyesDist", (float) (r.width * 0.4));
		ReflectionHelpers.setField(face, "mConfidence", 0.6f);
	}
}
