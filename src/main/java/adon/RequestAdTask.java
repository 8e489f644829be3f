/*
 * Runs on a worker thread to fetch one ad, holding the shared AdController lock for the whole
 * exchange. It sends a webviewAdReq JSON to the platform's endpoint and reads the X-ADON-STATUS
 * header. Only status 0 builds an AdResponse, from the body and X-ADON headers plus the
 * controller's cell and location data as tracking info. Any other status, a missing URL, or any
 * exception posts null through postResult, so the handler gets a callback on each of these paths.
 */
package adon;

import android.os.Handler;
import android.util.Log;

import com.vpon.adon.android.AdView;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

final class RequestAdTask implements Runnable {
    private AdController controller;
    private final AdView view;
    private final Handler handler;

    RequestAdTask(AdController controller, AdView view, Handler handler){
        this.controller = controller;
        this.view = view;
        this.handler = handler;
    }
	public final void run() {
		// Same monitor as sendAdClicks, so ad requests and click uploads are never in flight
		// together.
		synchronized (AdController.instance) {
			try {
				JSONObject json = new JSONObject();
				json.put("method", "webviewAdReq");
				json.put("imei", controller.imei);
				json.put("licensekey", view.getLicenseKey());
				json.put("screenHeight", String.valueOf(controller.screenSize.second));
				json.put("screenWidth", String.valueOf(controller.screenSize.first));

				json.put("sdkName", controller.sdkName);
				json.put("sdkVersion", AdController.SDK_VERSION);
                json.put("deviceName", controller.deviceName);
                json.put("deviceOsName", controller.deviceOsName);
                json.put("deviceOsVersion", controller.deviceOsVersion);

				json.put("lat", String.valueOf(controller.latitude));
				json.put("lon", String.valueOf(controller.longitude));
				json.put("cellId", controller.cellId);
				json.put("lac", controller.lac);
				json.put("mcc", controller.mcc);
				json.put("mnc", controller.mnc);
				json.put("ts", 0);

				String webviewAdUrl = null;
				switch (view.getPlatform()) {
				case TW:
					webviewAdUrl = controller.adReqUrlTw;
					break;
				case CN:
					webviewAdUrl = controller.adReqUrlCn;
					break;
				}

				// A platform other than TW or CN reports an error and posts null without
				// contacting the server.
				if (webviewAdUrl == null) {
					
					String msg = view.getLicenseKey()
							+ " : platform error";
					
					controller.reportError(view, msg);
					controller.postResult(view, handler, null);
					return;
				}
				HttpResponse response = HttpClient.getInstance().post(
						json.toString(), webviewAdUrl, controller.sdkName, AdController.SDK_VERSION);

				Header errorHeader = response.getLastHeader("X-ADON-STATUS");
				// A missing header makes getValue throw; the catch at the end then posts null.
				int errorCode = Integer.valueOf(errorHeader.getValue());

				String errorMsg = null;
				boolean isAccessible = false;
				// Codes -10 to -5 only pick a log message; any other code apart from 0, for
				// example -4 or 1, gives no message and no ad.
				switch (errorCode) {
				case -10:
					errorMsg = "application is using wrong license key";
					break;
				case -9:
					errorMsg = "license key is blocked administratively";
					break;
				case -8:
					errorMsg = "application is using unknown license key";
					break;
				case -7:
					errorMsg = "application is not sending the (Lat,Lon) pair or cellId pair to server";
					break;
				case -6:
					errorMsg = "device not support";
					break;
				case -5:
					errorMsg = "application is using deprecated version of sdk";
					break;
				case 0:
					isAccessible = true;
					break;
				}

				if (errorMsg != null) {
					Log.d("AdOn SDK error", errorMsg);
				}

				if (isAccessible) {
					HttpEntity entity = response.getEntity();
					// Reads the whole response body as the ad's HTML.
					String htmlStr = EntityUtils.toString(entity);

					AdResponse ar = new AdResponse();
					ar.body = htmlStr;

					// The ad id, height, width and refresh time headers must all be present and
					// numeric, or the request falls through to a null result.
					ar.adId = response.getLastHeader("X-ADON-AD_ID").getValue();
					ar.height = Integer.valueOf(response.getLastHeader("X-ADON-AD_HEIGHT")
									.getValue()).intValue();
					ar.width = Integer.valueOf(response.getLastHeader("X-ADON-AD_WIDTH")
									.getValue()).intValue();
					ar.refreshTime = Integer.valueOf(response.getLastHeader("X-ADON-REFRESH_TIME")
									.getValue()).intValue();

					// Latitude and longitude headers are optional; when absent, those AdResponse
					// fields are not set.
					if (response.getLastHeader("X-ADON-LAT") != null) {
						ar.lat = Double.valueOf(response.getLastHeader("X-ADON-LAT")
								.getValue()).doubleValue();
					}
					if (response.getLastHeader("X-ADON-LON") != null) {
						ar.lon = Double.valueOf(response.getLastHeader("X-ADON-LON")
								.getValue()).doubleValue();
					}

					// Copies the controller's current identity, cell and location values, so the
					// ad keeps the data that was in effect when it was fetched.
					AdTrackingInfo trackingInfo = new AdTrackingInfo();
					trackingInfo.adId = ar.adId;
					trackingInfo.cellId = controller.cellId;
					trackingInfo.imei = controller.imei;
					trackingInfo.lac = controller.lac;
					trackingInfo.lat = controller.latitude;
					trackingInfo.licenseKey = view.getLicenseKey();
					trackingInfo.lon = controller.longitude;
					trackingInfo.mcc = controller.mcc;
					trackingInfo.mnc = controller.mnc;
					trackingInfo.location = controller.lastLocation;

					ar.trackingInfo = trackingInfo;

					controller.postResult(view, handler, ar);
				} else {
					controller.postResult(view, handler, null);
				}
			} catch (JSONException e) {
				controller.postResult(view, handler, null);
			} catch (InvalidKeyException e) {
				controller.postResult(view, handler, null);
			} catch (ParseException e) {
				controller.postResult(view, handler, null);
			} catch (NoSuchAlgorithmException e) {
				controller.postResult(view, handler, null);
			} catch (NoSuchPaddingException e) {
				controller.postResult(view, handler, null);
			} catch (InvalidKeySpecException e) {
				controller.postResult(view, handler, null);
			} catch (IllegalBlockSizeException e) {
				controller.postResult(view, handler, null);
			} catch (BadPaddingException e) {
				controller.postResult(view, handler, null);
			} catch (NoSuchProviderException e) {
				controller.postResult(view, handler, null);
			} catch (IOException e) {
				controller.postResult(view, handler, null);
			} catch (AdSdkException e) {
				controller.postResult(view, handler, null);
			} catch (URISyntaxException e) {
                controller.postResult(view, handler, null);
            } catch (Exception e) {
                controller.postResult(view, handler, null);
            }
        }
	}
}
