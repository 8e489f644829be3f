/*
 * Stand-in for the Android host around the app under Robolectric: it starts the sites' stand-in
 * and points the proxy at it, mounts the SD card, sets the scene in front of the camera, and keeps
 * the activity stack as the platform would (Robolectric only records startActivity): a started
 * activity is created and shown on top, a finished one goes and the one below comes back, and a
 * SurfaceView's callbacks are called once it is shown.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;

public final class Host {
	private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();

	/** The sites up, the SD card in, the camera's scene set (the test face unless one is given) */
	public static void start() throws Exception {
		Sites.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		if (System.getProperty(CameraStandIn.SCENE) == null) {
			System.setProperty(CameraStandIn.SCENE,
					new File(Host.class.getResource("/face.jpg").toURI()).getPath());
		}
	}

	public Host(Class<? extends Activity> first, Intent intent) {
		show(Robolectric.buildActivity(first, intent).setup());
	}

	public Activity top() {
		return stack.peek().get();
	}

	/**
	 * Runs the main thread's queue and follows the activities started and finished
	 * until done says so, or the time is up (background threads answer meanwhile)
	 */
	public boolean until(BooleanSupplier done, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			follow();
			if (done.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(20);
		}
	}

	private void follow() {
		for (boolean changed = true; changed && !stack.isEmpty();) {
			changed = false;
			ActivityController<? extends Activity> top = stack.peek();
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null && next.getComponent() != null) {
				top.pause().stop();
				try {
					show(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
							.asSubclass(Activity.class), next).setup());
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
				changed = true;
			} else if (top.get().isFinishing()) {
				stack.pop();
				top.pause().stop().destroy();
				while (!stack.isEmpty() && stack.peek().get().isFinishing()) {
					stack.pop().destroy();
				}
				if (!stack.isEmpty()) {
					stack.peek().restart().resume();
				}
				changed = true;
			}
		}
	}

	private void show(ActivityController<? extends Activity> c) {
		stack.push(c);
		shadowOf(Looper.getMainLooper()).idle();
		surfaces(c.get().getWindow().getDecorView());
	}

	private static void surfaces(View v) {
		if (v instanceof SurfaceView) {
			ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) v).getFakeSurfaceHolder();
			for (SurfaceHolder.Callback cb : holder.getCallbacks()) {
				cb.surfaceCreated(holder);
			}
			holder.emitSurfaceChanged(0, v.getWidth(), v.getHeight());
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				surfaces(((ViewGroup) v).getChildAt(i));
			}
		}
	}

	/** Writes a PNG of what the top activity shows */
	public File screenshot(String name) throws Exception {
		View decor = top().getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
				Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(b));
		File f = new File("target", name + ".png");
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}
}
