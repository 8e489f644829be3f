/*
 * Finds up to five faces in a bitmap with the platform FaceDetector and turns each one into a
 * bounding Rect, clipped to the bitmap. Each box is derived from the face's eye midpoint and eye
 * distance. As a side effect the caller's PointF is overwritten with a face's eye midpoint. A
 * separate helper rescales a bitmap to an exact width and height.
 */
package org.callatia.FunnyFace;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.media.FaceDetector;
import android.util.Log;

/**
 * FaceDetect: Detect the Faces from a bitmap
 * 
 */
public class FaceDetect {
	private static final boolean debug = false;
	private static final String TAG = "FunnyFace";
	/**
	 * Returns null when no face is found, otherwise an array with one Rect per detected face.
	 * After the loop, eyeMidPoint holds the midpoint of the last face in the array.
	 */
	public static Rect[] detectFace(Bitmap bm, PointF eyeMidPoint) {
		if (debug)
			Log.e(TAG, "mBitmap.getWidth()=" + bm.getWidth()
					+ " mBitmap.getHeight()=" + bm.getHeight());

		Rect[] bmFaces = null;

		int MAX_FACES = 5;
		FaceDetector.Face[] faces = new FaceDetector.Face[MAX_FACES];

		FaceDetector myFaceDetector = new FaceDetector(bm.getWidth(), bm
				.getHeight(), MAX_FACES);
		int ret = myFaceDetector.findFaces(bm, faces);

		String text = "Face(s) found=" + ret;
		if (ret > 0) {
			bmFaces = new Rect[ret];
			for (int i = 0; i < ret; i++) {
				text = text + "\n" + faces[i].confidence()
						+ " eyeDis="
						+ faces[i].eyesDistance()
						+ " Pose("
						+ faces[i].pose(FaceDetector.Face.EULER_X) + ","
						+ faces[i].pose(FaceDetector.Face.EULER_Y) + ","
						+ faces[i].pose(FaceDetector.Face.EULER_Z)
						+ ")";

				PointF midP = new PointF();
				faces[i].getMidPoint(midP);

				if (debug)
					Log.e(TAG, "eyeMidPoint=" + midP.x + " X "
							+ midP.y);
				// The box is two eye distances wide and 8/3 eye distances tall, centred on the eye
				// midpoint. Example: distance 30 at (100,80) gives left 70, top 40, width 60,
				// height 80.
				int w_half = (int) faces[i].eyesDistance();
				int h_half = (int) (faces[i].eyesDistance() * 4 / 3);
				int posX = (int) midP.x - w_half;
				int posY = (int) midP.y - h_half;

				// Clamping the left or top edge moves the box but keeps its width and height: a
				// midpoint of (20,30) at distance 30 gives (0,0) rather than (-10,-10).
				if (posX < 0)
					posX = 0;

				if (posY < 0)
					posY = 0;

				int w = w_half * 2;
				int h = h_half * 2;
				// Only the right and bottom edges shrink the box. For a 120-pixel-wide bitmap,
				// left 70 plus width 60 overflows, so the width becomes 50.
				if (posX + w > bm.getWidth())
					w = bm.getWidth() - posX;

				if (posY + h > bm.getHeight()) {
					h = bm.getHeight() - posY;
				}

				// Rect takes right and bottom coordinates, so width and height are turned into
				// edge positions here: (70,40) with 60x80 becomes Rect(70,40,130,120).
				w = posX + w;
				h = posY + h;

				bmFaces[i] = new Rect(posX, posY, w, h);

				eyeMidPoint.x = midP.x;
				eyeMidPoint.y = midP.y;
			}

			if (debug) {
				Log.e(TAG, text);
				Log.e(TAG, "DETECTED!");
			}
			return bmFaces;
		}
		return bmFaces;
	}

	public static Bitmap scaleBitmapImg(Bitmap bitmapOrg, int width, int height) {
		int w = bitmapOrg.getWidth();
		int h = bitmapOrg.getHeight();
		// Separate x and y factors let the aspect ratio change. Example: 400x300 to 200x100 scales
		// by 0.5 and about 0.33.
		float scaleWidth = ((float) width) / w;
		float scaleHeight = ((float) height) / h;
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		Bitmap resizedBitmap = Bitmap.createBitmap(bitmapOrg, 0, 0, w, h,
				matrix, true);
		return resizedBitmap;
	}

}
