/*
 * Static holder for the Handler that AdController creates on first construction.
 */
package adon;

import android.os.Handler;

public final class MainHandlerHolder {

	public static Handler mainHandler;

	private MainHandlerHolder() {
	}
}
