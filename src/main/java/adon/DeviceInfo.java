package adon;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

/**
 * What the ad server is told about the device
 */
final class DeviceInfo {
	private DeviceInfo() {
	}

	static String getImei(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			return tm.getDeviceId();
		} catch (Exception e) {
			// no phone, or no permission to read its id
			return null;
		}
	}

	static String getDeviceName() {
		return Build.MODEL;
	}

	static String getOsVersion() {
		return Build.VERSION.RELEASE;
	}

	static IntPair getScreenSize(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		IntPair size = new IntPair();
		size.first = dm.widthPixels;
		size.second = dm.heightPixels;
		return size;
	}
}
