/*
 * Receives location fixes for AdController and copies the latest fix, latitude and longitude into
 * the controller's fields. On each fix it walks the controller's registered views. For each view
 * whose web view holds an ad response, it reloads the ad HTML with the distance placeholder div
 * replaced by distance HTML for the new location. The other provider callbacks do nothing.
 */
package adon;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.vpon.adon.android.AdView;

import java.util.Iterator;

final class LocationUpdateListener implements LocationListener {
    private AdController controller;

    LocationUpdateListener(AdController controller){
        this.controller = controller;
    }
	/**
	 * The constructor also calls this directly with the last known location, before any live
	 * update arrives.
	 */
	public final void onLocationChanged(Location location) {
		controller.lastLocation = location;
        controller.latitude = location.getLatitude();
        controller.longitude = location.getLongitude();
		Iterator iterator = controller.pendingViews.iterator();
		while (iterator.hasNext()) {

			AdView adView = (AdView) iterator.next();
			if (adView != null) {
			    AdWebView webView = adView.adWebView;
				if (webView != null) {
					if (location != null && webView.adResponse != null) {
                        // The HTML is rebuilt from the original response body each time, so
                        // repeated fixes keep finding the placeholder div to replace.
                        webView.loadDataWithBaseURL(null,
                                webView.adResponse.body.replace("<div id=\"distance\"></div>",
                                        webView.getDistanceHtml(location)),
                                "text/html", "utf-8", null);
					}
				}
			}

		}
	}
	public final void onProviderDisabled(String provider) {
	}
	public final void onProviderEnabled(String provider) {
	}
	public final void onStatusChanged(String provider, int status, Bundle extras) {
	}	
}
