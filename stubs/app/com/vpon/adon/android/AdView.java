/*
 * Stand-in for the ad network's banner view (com.vpon.adon.android.AdView), compiled with the app:
 * only the members that adon and the editor use. On creation it registers with AdController and
 * asks it for an ad; a failure leaves the banner empty. Ad services are not rebuilt here.
 */
package com.vpon.adon.android;

import adon.AdController;
import adon.AdResponse;
import adon.AdWebView;
import android.content.Context;
import android.os.Handler;
import android.widget.RelativeLayout;

public class AdView extends RelativeLayout {
	public enum Platform { TW, CN }

	public final Context context;
	public AdResponse adResponse;
	public AdWebView adWebView;
	private final String licenseKey;
	private final Platform platform;

	public AdView(Context context, String licenseKey, Platform platform) {
		super(context);
		this.context = context;
		this.licenseKey = licenseKey;
		this.platform = platform;
		AdController controller = AdController.getInstance(context);
		controller.registerView(this);
		controller.requestAd(this, new Handler());
	}

	public String getLicenseKey() {
		return licenseKey;
	}

	public Platform getPlatform() {
		return platform;
	}

	public void handleLoadFailure() {
		removeAllViews();
		adWebView = null;
	}
}
