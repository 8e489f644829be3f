package adon;

/**
 * An ad as the ad server sends it: its page and the headers that describe it
 */
public final class AdResponse {
	public String body;
	public String adId;
	public int width;
	public int height;
	public int refreshTime;
	public double lat;
	public double lon;
	public AdTrackingInfo trackingInfo;
}
