package adon;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.webkit.WebView;

/**
 * The web view that shows an ad's page in the banner
 */
public final class AdWebView extends WebView {
	public AdResponse adResponse;
	// runs the banner's next ad request on the main thread
	final Handler callback;

	public AdWebView(Context context) {
		super(context);
		callback = new Handler();
	}

	/** The distance from location to the ad's place, as the page's distance div */
	String getDistanceHtml(Location location) {
		float[] results = new float[1];
		Location.distanceBetween(location.getLatitude(), location.getLongitude(),
				adResponse.lat, adResponse.lon, results);
		return "<div id=\"distance\">" + String.format("%.1f km", results[0] / 1000f) + "</div>";
	}
}
