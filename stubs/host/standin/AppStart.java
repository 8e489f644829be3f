/*
 * The app's start under Robolectric, its host here: the stand-ins up (Host), the launcher activity
 * FunnyFaceCamera created and shown, then the steps that the system property "steps" lists, each
 * followed by what the screen shows (printed) and a PNG of it (target/start-N.png).
 * Steps, separated by ';':
 *   click:ID           a click on the view with that id (cmd_snapshot, cmd_auto, star5, ...)
 *   touch:ID           a tap on that view, press and release (the camera's preview: surface)
 *   key:CODE           a key press (23 DPAD_CENTER, 27 camera)
 *   drag:X1,Y1,X2,Y2   a drag on the editor's picture
 *   item:N / long:N    a click / long click on entry N of the list or grid
 *   text:WORDS         typed into the dialog's text field
 *   dialog:BUTTON      the dialog's button: positive, negative
 *   location:LAT,LON   a location update
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.callatia.FunnyFace.FunnyFaceCamera;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs as one Robolectric test: after the launcher is shown, each non-empty entry of the "steps"
 * property acts on the top activity or the latest dialog, then the main queue is run for the full
 * 3000 ms, since the done check never returns true, and the screen is printed. Views are found by
 * resource name in the app's package. The printout skips hidden views and their children, and
 * names only ids whose top byte is nonzero, such as resource ids. It lists texts, web page data,
 * and the size of images, lists and named views.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	private Host host;

	@Test
	public void start() throws Exception {
		Host.start();
		host = new Host(FunnyFaceCamera.class, null);
		show(0, "start");
		String[] steps = System.getProperty("steps", "").split(";");
		for (int n = 0; n < steps.length; n++) {
			if (!steps[n].isEmpty()) {
				step(steps[n]);
				show(n + 1, steps[n]);
			}
		}
	}

	private void step(String step) throws Exception {
		Activity a = host.top();
		String arg = step.substring(step.indexOf(':') + 1);
		String[] n = arg.split(",");
		Dialog d = ShadowDialog.getLatestDialog();
		switch (step.substring(0, step.indexOf(':'))) {
		case "click":
			view(a, arg).performClick();
			break;
		case "touch":
			touch(view(a, arg), MotionEvent.ACTION_DOWN, 10, 10);
			touch(view(a, arg), MotionEvent.ACTION_UP, 10, 10);
			break;
		case "key":
			a.onKeyDown(Integer.parseInt(arg), new KeyEvent(KeyEvent.ACTION_DOWN, Integer.parseInt(arg)));
			break;
		case "drag":
			View sv = view(a, "sv");
			touch(sv, MotionEvent.ACTION_DOWN, Float.parseFloat(n[0]), Float.parseFloat(n[1]));
			touch(sv, MotionEvent.ACTION_MOVE, Float.parseFloat(n[2]), Float.parseFloat(n[3]));
			touch(sv, MotionEvent.ACTION_UP, Float.parseFloat(n[2]), Float.parseFloat(n[3]));
			break;
		case "item":
		case "long":
			AdapterView<?> list = find(a.getWindow().getDecorView(), AdapterView.class);
			int pos = Integer.parseInt(arg);
			if (step.startsWith("item")) {
				list.performItemClick(null, pos, pos);
			} else {
				list.getOnItemLongClickListener().onItemLongClick(list, null, pos, pos);
			}
			break;
		case "text":
			find(d.getWindow().getDecorView(), EditText.class).setText(arg);
			break;
		case "dialog":
			((AlertDialog) d).getButton(arg.equals("positive") ? AlertDialog.BUTTON_POSITIVE
					: AlertDialog.BUTTON_NEGATIVE).performClick();
			break;
		case "location":
			Location l = new Location(LocationManager.GPS_PROVIDER);
			l.setLatitude(Double.parseDouble(n[0]));
			l.setLongitude(Double.parseDouble(n[1]));
			l.setTime(System.currentTimeMillis());
			shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
			break;
		default:
			throw new IllegalArgumentException("unknown step " + step);
		}
		host.until(() -> false, 3000);
	}

	private static View view(Activity a, String id) {
		View v = a.findViewById(a.getResources().getIdentifier(id, "id", a.getPackageName()));
		if (v == null) {
			throw new IllegalArgumentException(a.getClass().getSimpleName() + " has no view " + id);
		}
		return v;
	}

	private static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	private static <T> T find(View v, Class<T> type) {
		if (type.isInstance(v)) {
			return type.cast(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), type);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}

	private void show(int n, String step) throws Exception {
		Activity a = host.top();
		StringBuilder sb = new StringBuilder();
		sb.append("== ").append(n).append(" ").append(step).append(": ")
				.append(a.getClass().getSimpleName()).append(" ").append(a.getTitle()).append('\n');
		describe(a.getWindow().getDecorView(), "  ", sb);
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing()) {
			sb.append("  dialog:\n");
			describe(d.getWindow().getDecorView(), "    ", sb);
		}
		sb.append("  last toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
		sb.append("  picture: ").append(host.screenshot("start-" + n)).append('\n');
		System.out.print(sb);
	}

	private static void describe(View v, String indent, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		String id = v.getId() != View.NO_ID && (v.getId() >>> 24) != 0 ? v.getResources().getResourceEntryName(v.getId()) + " " : "";
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(indent).append(id).append(v.getClass().getSimpleName()).append(": ")
					.append(((TextView) v).getText()).append('\n');
		} else if (v instanceof WebView) {
			sb.append(indent).append(v.getClass().getSimpleName()).append(": ")
					.append(shadowOf((WebView) v).getLastLoadDataWithBaseURL().data).append('\n');
		} else if (v instanceof ImageView || v instanceof AdapterView || !id.isEmpty()) {
			sb.append(indent).append(id).append(v.getClass().getSimpleName()).append(" ")
					.append(v.getWidth()).append("x").append(v.getHeight()).append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				describe(((ViewGroup) v).getChildAt(i), indent, sb);
			}
		}
	}
}
