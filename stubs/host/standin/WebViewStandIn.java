/*
 * Stand-in for the web renderer under Robolectric, whose own WebView never tells its client that
 * a page has loaded: every page handed to a WebView loads, and its WebViewClient hears
 * onPageStarted and onPageFinished on the main thread. Nothing is drawn.
 */
package standin;

import android.webkit.WebView;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class WebViewStandIn extends ShadowWebView {
	public WebViewStandIn() {
		performSuccessfulPageLoadClientCallbacks();
	}
}
