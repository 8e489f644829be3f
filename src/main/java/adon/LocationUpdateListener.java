package adon;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.vpon.adon.android.AdView;

import java.util.Iterator;

final class LocationUpdateListener implements LocationListener {
    private AdController adManager;

    LocationUpdateListener(AdController adManager){
        this.adManager = adManager;
    }
	public final void onLocationChanged(Location location) {
		adManager.lastLocation = location;
        adManager.latitude = location.getLatitude();
        adManager.longitude = location.getLongitude();
		Iterator iterator = adManager.pendingViews.iterator();
		while (iterator.hasNext()) {

			AdView wrapper = (AdView) iterator.next();
			if (wrapper != null) {
			    AdWebView webView = wrapper.adWebView;
				if (webView != null) {
					if (location != null && webView.adResponse != null) {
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
