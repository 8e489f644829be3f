package adon;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.vpon.adon.android.AdView;

/**
 * Shows the loaded ad in its banner, asks for the next one after the ad's
 * refresh time, and records a tap on the ad's link
 */
final class AdWebViewClient extends WebViewClient {
	private final AdView adView;
	private final AdResponse response;
	private final Handler callback;

	AdWebViewClient(AdView adView, AdResponse response, Handler callback) {
		this.adView = adView;
		this.response = response;
		this.callback = callback;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		if (view.getParent() != null) {
			// reloaded in place (distance filled in)
			return;
		}
		adView.removeAllViews();
		adView.addView(view);
		callback.postDelayed(new Runnable() {
			public void run() {
				AdController.getInstance(adView.context).requestAd(adView, callback);
			}
		}, response.refreshTime * 1000L);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		AdController.getInstance(adView.context).loadAd(adView, response);
		adView.context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		return true;
	}
}
