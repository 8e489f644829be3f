package adon;

import android.location.Location;

/**
 * Where and on which device an ad was asked for
 */
public final class AdTrackingInfo {
	public String adId;
	public String cellId;
	public String imei;
	public String lac;
	public double lat;
	public String licenseKey;
	public double lon;
	public String mcc;
	public String mnc;
	public Location location;
}
