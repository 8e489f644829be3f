/*
 * Stand-in for the camera under Robolectric, whose own takePicture hands an empty picture: hands
 * the JPEG callback the picture file that the system property funnyface.camera names (the scene
 * in front of the lens), turned a quarter anticlockwise, as the landscape sensor of a phone held
 * upright records it. With no scene set it hands an empty picture, as before.
 */
package standin;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;

import java.io.ByteArrayOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class CameraStandIn extends ShadowCamera {
	public static final String SCENE = "funnyface.camera";

	@RealObject private Camera camera;

	@Implementation
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
			Camera.PictureCallback jpeg) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		String scene = System.getProperty(SCENE);
		if (scene != null) {
			Bitmap b = BitmapFactory.decodeFile(scene);
			Matrix m = new Matrix();
			m.postRotate(-90);
			Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true)
					.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		if (shutter != null) {
			shutter.onShutter();
		}
		if (jpeg != null) {
			jpeg.onPictureTaken(out.toByteArray(), camera);
		}
	}
}
