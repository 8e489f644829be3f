package adon;

import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.vpon.adon.android.AdView;

final class AdHtmlRenderTask implements Runnable {
    private final AdView adView;
    private final AdResponse response;

    AdHtmlRenderTask(AdController controller, AdView adView, AdResponse response) {
        this.adView = adView;
        this.response = response;
    }

    @Override
    public final void run() {
        AdView adView = this.adView;
        AdResponse param = this.response;
        if (param == null) {
            adView.handleLoadFailure();
        } else {
            adView.adResponse = param;
            try {
                adView.adWebView = new AdWebView(adView.context);
                adView.adWebView.setLayoutParams(
                        new RelativeLayout.LayoutParams(adView.adResponse.width, adView.adResponse.height));
                AdWebView adWebView = adView.adWebView;
                AdResponse param2 = adView.adResponse;
                adWebView.adResponse = param2;
                WebViewClient webViewClient =
                        new AdWebViewClient(adView, param2, adWebView.callback);
                adWebView.setWebViewClient(webViewClient);
                String html = "html: " + param2.body;
                String htmlData = param2.body;
                // fill in the distance placeholder when distance data is present
                htmlData =
                        param2.trackingInfo.location != null ? htmlData.replace("<div id=\"distance\"></div>",
                                adWebView.getDistanceHtml(param2.trackingInfo.location)) : htmlData;
                adWebView.loadDataWithBaseURL(null,
                        htmlData, "text/html", "utf-8", null);
            } catch (Exception exception) {
                AdController
                        .getInstance(adView.context).reportError(adView,
                        exception.getMessage());
                adView.handleLoadFailure();
            }
        }
    }
}
