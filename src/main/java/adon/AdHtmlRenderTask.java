/*
 * Builds the web view for one ad response on its AdView, or reports a load failure when there is
 * no response. The new AdWebView is sized from the response's width and height. It gets an
 * AdWebViewClient bound to the view, the response and the web view's callback. The response body
 * is loaded as UTF-8 HTML with no base URL. Any exception during setup is reported through the
 * AdController singleton and then handled as a load failure, so the view ends up in the same state
 * as when the response is null.
 */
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
        // A null response means no ad arrived, so the view's failure path runs and no web view is
        // created.
        if (response == null) {
            adView.handleLoadFailure();
        } else {
            adView.adResponse = response;
            try {
                adView.adWebView = new AdWebView(adView.context);
                adView.adWebView.setLayoutParams(
                        new RelativeLayout.LayoutParams(adView.adResponse.width, adView.adResponse.height));
                AdWebView adWebView = adView.adWebView;
                adWebView.adResponse = response;
                WebViewClient webViewClient =
                        new AdWebViewClient(adView, response, adWebView.callback);
                adWebView.setWebViewClient(webViewClient);
                String htmlData = response.body;
                // fill in the distance placeholder when distance data is present
                htmlData =
                        response.trackingInfo.location != null ? htmlData.replace("<div id=\"distance\"></div>",
                                adWebView.getDistanceHtml(response.trackingInfo.location)) : htmlData;
                adWebView.loadDataWithBaseURL(null,
                        htmlData, "text/html", "utf-8", null);
            } catch (Exception exception) {
                // The singleton is looked up from the view's context rather than taken from the
                // constructor argument, then the failure handler runs as in the null case.
                AdController
                        .getInstance(adView.context).reportError(adView,
                        exception.getMessage());
                adView.handleLoadFailure();
            }
        }
    }
}
