/*
 * Robolectric tests of the ad banner inside the editor. Each test starts the host, opens the
 * editor with no picture and waits for its first ad. The tests then check the shown page and its
 * distance, what a failed ad request does to a stale ad, how clicks are stored and later sent, and
 * error reports. A site outage is made by pointing http.proxyPort at a port that has just been
 * closed; the After method puts the saved port back.
 */
package adon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.ViewGroup;
import android.webkit.WebViewClient;

import com.vpon.adon.android.AdView;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.callatia.FunnyFace.FunnyFaceImageView;
import org.callatia.FunnyFace.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Host;
import standin.Sites;

@RunWith(RobolectricTestRunner.class)
public class AdTest {
	private Host host;
	private AdView adView;
	private AdController controller;
	private String proxyPort;

	@Before
	public void editorWithItsAd() throws Exception {
		// The static controller is cleared before the editor makes its AdView, so no earlier
		// test's controller is reused.
		AdController.instance = null;
		Host.start();
		proxyPort = System.getProperty("http.proxyPort");
		FunnyFaceImageView.bm = null;
		host = new Host(FunnyFaceImageView.class, null);
		adView = (AdView) ((ViewGroup) host.top().findViewById(R.id.adonContainerView)).getChildAt(0);
		controller = AdController.getInstance(adView.context);
		// Otherwise clicks stored by an earlier test would count in pending().
		new File(controller.getCacheFilePath()).delete();
		assertTrue(host.until(() -> adView.getChildCount() > 0, 10000));
	}

	@After
	public void siteUp() {
		System.setProperty("http.proxyPort", proxyPort);
	}

	private static void siteDown() throws Exception {
		// The socket closes when the try ends, so the port it reserved refuses connections made
		// through the proxy.
		try (ServerSocket s = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(s.getLocalPort()));
		}
	}

	private int pending() {
		return controller.loadAdList().list.size();
	}

	// waits until the controller's tasks are done: they hold its lock
	private void tasksDone() {
		// An empty block only waits for a task that holds the lock right now. A task not yet
		// started is not waited for, so each call here follows a host.until on that task's effect.
		synchronized (AdController.instance) {
		}
	}

	@Test
	public void theAdIsShownAndItsDistanceFilled() throws Exception {
		AdWebView web = (AdWebView) adView.getChildAt(0);
		assertSame(adView.adWebView, web);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<a href=\"http://tw.adserver.example/"));

		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(25.0);
		here.setLongitude(121.5645);
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) adView.context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		host.until(() -> true, 0);
		// getDistanceHtml formats metres over 1000 with one decimal, so any distance from about
		// 3.75 to 3.85 km gives 3.8 km.
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<div id=\"distance\">3.8 km</div>"));
	}

	@Test
	public void noAdWhenTheKeyIsEmptyOrTheSiteIsDown() throws Exception {
		AdView noKey = new AdView(host.top(), "", AdView.Platform.TW);
		// a stale ad, which the failure takes away
		noKey.adWebView = adView.adWebView;
		assertTrue(host.until(() -> noKey.adWebView == null, 10000));
		tasksDone();

		siteDown();
		AdView down = new AdView(host.top(), adView.getLicenseKey(), AdView.Platform.TW);
		down.adWebView = adView.adWebView;
		assertTrue(host.until(() -> down.adWebView == null, 10000));
		assertEquals(0, noKey.getChildCount() + down.getChildCount());
	}

	@Test
	public void clicksStayInTheCacheUntilTheSiteTakesThem() throws Exception {
		AdWebView web = adView.adWebView;
		WebViewClient client = shadowOf(web).getWebViewClient();
		String link = "http://tw.adserver.example/landing/" + adView.adResponse.adId;
		int before = Sites.adClicks.size();

		siteDown();
		client.shouldOverrideUrlLoading(web, link);
		assertTrue(host.until(() -> pending() == 1, 10000));
		tasksDone();
		assertEquals(1, pending());
		// Read as ISO-8859-1 so each byte becomes one char; the licence key must not appear
		// anywhere in the stored bytes.
		assertFalse(new String(Files.readAllBytes(new File(controller.getCacheFilePath()).toPath()),
				"ISO-8859-1").contains(adView.getLicenseKey()));

		siteUp();
		client.shouldOverrideUrlLoading(web, link);
		assertTrue(host.until(() -> Sites.adClicks.size() == before + 2, 10000));
		tasksDone();
		assertEquals(0, pending());
		// The click stored during the outage is sent first, then the second one.
		assertEquals(adView.adResponse.adId, Sites.adClicks.get(before)[0]);
		assertEquals(adView.getLicenseKey(), Sites.adClicks.get(before + 1)[1]);

		// the site refuses a click with no licence key
		controller.loadAd(new AdView(host.top(), "", AdView.Platform.TW), adView.adResponse);
		assertTrue(host.until(() -> pending() == 1, 10000));
		tasksDone();
		assertEquals(1, pending());
		assertEquals(before + 2, Sites.adClicks.size());
	}

	@Test
	public void reportErrorReachesTheSite() throws Exception {
		String msg = "render failed " + System.nanoTime();
		controller.reportError(adView, msg);
		assertTrue(host.until(() -> Sites.sdkErrors.stream().anyMatch(e -> e.contains(msg)), 10000));
	}
}
