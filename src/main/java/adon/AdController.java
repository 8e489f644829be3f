/*
 * Central controller of an ad SDK that gathers device, cell and location data once and shares it
 * with background tasks for ad requests, click uploads and error reports. getInstance builds a
 * single controller whose constructor reads endpoint URLs from a properties resource, reads device
 * details, seeds and subscribes to location updates, and reads the operator and cell codes. Ad
 * clicks are appended to an encrypted list in a file in the app's data directory and uploaded
 * together. The list is emptied once the server reports a non-negative status. requestAd, loadAd
 * and reportError each start a task on a new thread, and ad results return through postResult onto
 * a caller-supplied Handler.
 */
package adon;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import com.vpon.adon.android.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.net.URISyntaxException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SealedObject;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AdController {
	private static int sequence = 0;

	static final String SDK_VERSION = "2.0.2";

	/**
	 * Set once by getInstance; RequestAdTask locks on this object, the same monitor that
	 * sendAdClicks takes with synchronized (this).
	 */
	static AdController instance;
	// the key that seals the cache file: CryptoUtil takes 24 bytes
	private static final String CACHE_KEY = "adon-click-cache-key-024";
	/**
	 * Defaults only: the constructor overwrites every endpoint from server.properties, and
	 * Properties.getProperty returns null for a missing key, which makes the matching send skip.
	 */
	String adReqUrlTw = "http://tw.adserver.example/api/webviewAdReq";
	String sdkErrorUrlTw = "http://tw.adserver.example/api/webviewSdkError";
	private String adClickUrlTw = "http://tw.adserver.example/api/webviewAdClick";

	String adReqUrlCn = "http://cn.adserver.example/api/webviewAdReq";
    String sdkErrorUrlCn = "http://cn.adserver.example/api/swebviewSdkError";
    private String adClickUrlCn = "http://cn.adserver.example/api/webviewAdClick";

    private Context context;
	String imei;
    String deviceName;
    String deviceOsName = "Android";
    String deviceOsVersion;
    IntPair screenSize;
	/**
	 * The cell fields lac, cellId, mcc and mnc stay null when the telephony block in the
	 * constructor fails.
	 */
	String lac;
	String cellId;
	String mcc;
	String mnc;
	String sdkName = "Android";
    /**
     * Latest fix from LocationUpdateListener; RequestAdTask copies it into each ad's tracking
     * info.
     */
    Location lastLocation;
	/**
	 * longitude and latitude are 0.0 until the first location arrives, and that is the value sent
	 * in that case.
	 */
	double longitude;
	double latitude;
	/**
	 * AdViews registered through registerView; LocationUpdateListener walks this list on each fix
	 * to redraw distance text.
	 */
	List pendingViews = new LinkedList();

	/**
	 * Writes the whole bag as one SealedObject, replacing the file's previous contents; I/O errors
	 * are printed and not rethrown.
	 */
	private void saveAdList(ItemBag bag) {
		File file = new File(getCacheFilePath());
		ObjectOutputStream output = null;
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			output = new ObjectOutputStream(fos);
			SealedObject sealedObject = CryptoUtil.sealObject(
					CACHE_KEY, bag);
			output.writeObject(sealedObject);
			output.flush();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (output != null) {
					output.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (fos != null) {
						fos.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Reads back the single SealedObject written by saveAdList and unseals it with the same key. A
	 * missing file or an unreadable or unknown stream yields a new empty bag, so callers get a bag
	 * they can append to in those cases.
	 */
	final ItemBag loadAdList() {
		File file = new File(getCacheFilePath());
		ItemBag bag = null;
		ObjectInputStream input = null;
		try {
			input = new ObjectInputStream(new FileInputStream(file));
			SealedObject readObject = (SealedObject) input.readObject();
			// A null object is only logged; it is still passed to unseal.
			if(readObject == null){
				Log.i("adManger", "sealedObject null");
			}
			bag = CryptoUtil.unseal(CACHE_KEY, readObject);
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
			bag = new ItemBag(new LinkedList());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			bag = new ItemBag(new LinkedList());
		} catch (IOException e) {
			e.printStackTrace();
			bag = new ItemBag(new LinkedList());
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			bag = new ItemBag(new LinkedList());
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return bag;
	}

	/**
	 * Places appDataFile in the parent of getFilesDir, which is the app's own data directory.
	 */
	final String getCacheFilePath() {
		return context.getFilesDir().getParent() + File.separator
				+ "appDataFile";
	}

	/**
	 * The pattern gives four-digit year/month/day, 24-hour time and a zone name, in the default
	 * time zone.
	 */
	static String currentTimestamp() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss z");
		return sdf.format(Calendar.getInstance().getTime());
	}

	/**
	 * Only the first call's context is kept; later calls return the existing controller and ignore
	 * their argument.
	 */
	public static AdController getInstance(Context context) {

		if (instance == null) {
			instance = new AdController(context);
		}

		return instance;
	}

	/**
	 * new Handler() binds to the current thread's Looper, so the first construction must happen on
	 * a thread that has one.
	 */
	private AdController(Context context) {
		if (MainHandlerHolder.mainHandler == null) {
			MainHandlerHolder.mainHandler = new Handler();
		}
		this.context = context;

		// Loads server.properties from the classpath root; its values replace the default URLs
		// above.
		InputStream in = getClass().getResourceAsStream("/server.properties");
		Properties prop = new Properties();

		try {
			prop.load(in);
			adReqUrlTw = prop.getProperty("adReqUrlTW");
			sdkErrorUrlTw = prop.getProperty("sdkErrorUrlTW");
			adClickUrlTw = prop.getProperty("adClickUrlTW");

			adReqUrlCn = prop.getProperty("adReqUrlCN");
			sdkErrorUrlCn = prop.getProperty("sdkErrorUrlCN");
			adClickUrlCn = prop.getProperty("adClickUrlCN");
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

        imei = DeviceInfo.getImei(this.context);
        deviceName = DeviceInfo.getDeviceName();
        deviceOsVersion = DeviceInfo.getOsVersion();
        screenSize = DeviceInfo.getScreenSize(this.context);

        try {
            // Field initializers run before the constructor body, so this is null on every
            // construction and the block always runs.
            if (null == locationManager) {
                locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
                locationListener = new LocationUpdateListener(this);
                boolean enableGPS = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                boolean enableCell = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                // With neither provider enabled, no listener is registered and latitude and
                // longitude stay 0.0.
                if (enableGPS || enableCell) {
                    String provider = locationManager.getBestProvider(new Criteria(), true);
                    // Feeding the last known fix to the listener fills in latitude and longitude
                    // before the first live update arrives.
                    Location last = locationManager.getLastKnownLocation(provider);
                    if (last != null) {
                        locationListener.onLocationChanged(last);
                    }
                    // Asks for updates at most every 2000 ms and only after at least 10 m of
                    // movement.
                    locationManager.requestLocationUpdates(provider, 2000, 10, locationListener);
                }
            }
        } catch (Exception e) {
        }
		
        try {
			TelephonyManager telephonyManager = (TelephonyManager) this.context
					.getSystemService(Context.TELEPHONY_SERVICE);
			// The operator string holds MCC then MNC; for example, "12345" gives mcc "123" and mnc
			// "45".
			String networkOperator = telephonyManager.getNetworkOperator();
			if (networkOperator != null) {
				mcc = networkOperator.substring(0, 3);
				mnc = networkOperator.substring(3);
			}
			// On a phone whose cell location is not GSM the cast throws, and the catch leaves
			// cellId and lac null.
			GsmCellLocation gsmCellLocation = (GsmCellLocation) telephonyManager
					.getCellLocation();
			cellId = String.valueOf(gsmCellLocation.getCid());
			lac = String.valueOf(gsmCellLocation.getLac());
		} catch (Exception e) {

		}
	}

	// Stores a click on the given ad in the cache file and sends all pending clicks
	static void recordAdClick(AdController controller, AdView view, AdResponse ar) {
		AdClickRecord record = new AdClickRecord();
		record.licenseKey = view.getLicenseKey();
		record.adId = ar.adId;
		record.lat = controller.latitude;
		record.lon = controller.longitude;
		record.cellId = controller.cellId;
		record.lac = controller.lac;
		record.mcc = controller.mcc;
		record.mnc = controller.mnc;
		record.clickAt = currentTimestamp();
		// Writing an empty sealed bag first means the load below reads a real file rather than
		// falling into its missing-file path.
		if (!new File(controller.getCacheFilePath()).exists()) {
			controller.saveAdList(new ItemBag(new LinkedList()));
		}
		// The record is saved before the upload, so a failed upload keeps the click in the file
		// for the next attempt.
		controller.adClicks = controller.loadAdList().list;
		controller.adClicks.add(record);
		controller.saveAdList(new ItemBag(controller.adClicks));
		controller.sendAdClicks(view);
	}

	/**
	 * Builds one sdkError JSON report of device, cell and location data plus the message, and
	 * posts it to the endpoint for the view's platform. The response is ignored and every
	 * exception is swallowed, so the caller never sees a failure.
	 */
	static void sendSdkError(AdController controller, AdView view, String msg) {
		String error = view.getLicenseKey() + " generate error: " + msg;
		JSONObject json = new JSONObject();
		try {
			json.put("method", "sdkError");
			json.put("imei", controller.imei);
			json.put("licensekey", view.getLicenseKey());
			json.put("screenHeight", String.valueOf(controller.screenSize.second));
			json.put("screenWidth", String.valueOf(controller.screenSize.first));

			json.put("sdkName", controller.sdkName);
			json.put("sdkVersion", SDK_VERSION);
			json.put("deviceName", controller.deviceName);
			json.put("deviceOsName", controller.deviceOsName);
			json.put("deviceOsVersion", controller.deviceOsVersion);

			json.put("lat", String.valueOf(controller.latitude));
			json.put("lon", String.valueOf(controller.longitude));
			json.put("cellId", controller.cellId);
			json.put("lac", controller.lac);
			json.put("mcc", controller.mcc);
			json.put("mnc", controller.mnc);
			json.put("error", error);
			json.put("errorAt", currentTimestamp());
			json.put("ts", 0);

			String sdkErrorUrl = null;
			// Platforms other than TW and CN leave the URL null, and no request is sent.
			switch (view.getPlatform()) {
			case TW:
				sdkErrorUrl = controller.sdkErrorUrlTw;
				break;
			case CN:
				sdkErrorUrl = controller.sdkErrorUrlCn;
				break;
			}

			if (sdkErrorUrl != null) {
				HttpClient.getInstance().post(
						json.toString(), sdkErrorUrl, controller.sdkName, SDK_VERSION);
			}
		} catch (JSONException e) {
		} catch (InvalidKeyException e) {
		} catch (ParseException e) {
		} catch (NoSuchAlgorithmException e) {
		} catch (NoSuchPaddingException e) {
		} catch (InvalidKeySpecException e) {
		} catch (IllegalBlockSizeException e) {
		} catch (BadPaddingException e) {
		} catch (NoSuchProviderException e) {
		} catch (IOException e) {
		} catch (AdSdkException e) {
		} catch (URISyntaxException e) {
		} catch (Exception e) {
		}
	}

    /**
     * Views are only ever added here; LocationUpdateListener rewrites their ad HTML on each
     * location update.
     */
    public final void registerView(AdView adview) {
		pendingViews.add(adview);
	}

    /**
     * Runs an AdClickTask for this view and response on its own thread.
     */
    public final void loadAd(AdView adview, AdResponse ar) {
        AdClickTask clickTask = new AdClickTask(this, adview, ar);

		new Thread(clickTask).start();
	}

    /**
     * Starts a RequestAdTask on a new thread; its result comes back through postResult on the
     * given handler.
     */
    public final void requestAd(AdView adview, Handler handler) {
        RequestAdTask requestAdTask = new RequestAdTask(this, adview, handler);
        new Thread(requestAdTask).start();
    }

    /**
     * Sends the error through an AdFailTask on a new thread, so the caller is not blocked by the
     * network.
     */
    public final void reportError(AdView adview, String msg) {
        AdFailTask errorTask = new AdFailTask(this, adview, msg);
        new Thread(errorTask).start();
    }

    private LocationListener locationListener = null;

    private LocationManager locationManager = null;

	/**
	 * Click records not yet accepted by the server; recordAdClick refills it from the cache file
	 * before each upload.
	 */
	List adClicks;

    /**
     * Runs AdHtmlRenderTask on the handler's thread; a null response is passed to it unchanged.
     */
    final void postResult(AdView view, final Handler handler, AdResponse ar) {
        handler.post(new AdHtmlRenderTask(this, view, ar));
    }

	/**
	 * Uploads every stored click in one adClick request, holding the controller's lock so it never
	 * overlaps a RequestAdTask. The file is rewritten after each response that comes back.
	 */
	final void sendAdClicks(AdView view) {
		synchronized (this) {
			try {
				JSONObject json = new JSONObject();
				json.put("method", "adClick");
				json.put("imei", imei);
				json.put("screenHeight", String.valueOf(screenSize.second));
				json.put("screenWidth", String.valueOf(screenSize.first));

                json.put("sdkName", sdkName);
				json.put("sdkVersion", SDK_VERSION);
                json.put("deviceName", deviceName);
                json.put("deviceOsName", deviceOsName);
				json.put("deviceOsVersion", deviceOsVersion);
				json.put("ts", 0);

				JSONArray jsonArray = new JSONArray();
				// Each record becomes one JSON object, with lat and lon sent as strings.
				for (int i = 0; i < adClicks.size(); i++) {
					JSONObject jsonObj = new JSONObject();
					jsonObj.put("adId", ((AdClickRecord) adClicks.get(i)).adId);
					jsonObj.put("licensekey",
							((AdClickRecord) adClicks.get(i)).licenseKey);
					jsonObj.put("clickAt",
							((AdClickRecord) adClicks.get(i)).clickAt);
					jsonObj.put("lat",
							String.valueOf(((AdClickRecord) adClicks.get(i)).lat));
					jsonObj.put("lon",
							String.valueOf(((AdClickRecord) adClicks.get(i)).lon));
					jsonObj.put("cellId", ((AdClickRecord) adClicks.get(i)).cellId);
					jsonObj.put("lac", ((AdClickRecord) adClicks.get(i)).lac);
					jsonObj.put("mcc", ((AdClickRecord) adClicks.get(i)).mcc);
					jsonObj.put("mnc", ((AdClickRecord) adClicks.get(i)).mnc);

					jsonArray.put(jsonObj);
				}

				json.put("adClickItemList", jsonArray);

				String adClickUrl = null;
				switch (view.getPlatform()) {
				case TW:
					adClickUrl = adClickUrlTw;
					break;
				case CN:
					adClickUrl = adClickUrlCn;
				}

				// With no URL for the platform, the method returns before the file is rewritten,
				// and the records stay in it.
				if (adClickUrl == null) {
					return;
				}

				HttpResponse response = HttpClient.getInstance().post(
						json.toString(), adClickUrl, sdkName, SDK_VERSION);
				// A missing or non-numeric X-ADON-STATUS header throws; the exception is caught
				// below and the list is left as it was.
				int reStatus = Integer.valueOf(response.getLastHeader("X-ADON-STATUS").getValue());
				Log.i("AdMAnager", "reStatus: "+String.valueOf(reStatus));
				// For example, with three stored clicks a status of 0 empties the list and saves
				// an empty file, while -1 saves all three again to be resent with the next click.
				if(reStatus>=0){
					adClicks = new LinkedList();
				}
				saveAdList(new ItemBag(adClicks));
			} catch (JSONException e) {
			} catch (InvalidKeyException e) {
			} catch (ParseException e) {
			} catch (NoSuchAlgorithmException e) {
			} catch (NoSuchPaddingException e) {
			} catch (InvalidKeySpecException e) {
			} catch (IllegalBlockSizeException e) {
			} catch (BadPaddingException e) {
			} catch (NoSuchProviderException e) {
			} catch (IOException e) {
			} catch (AdSdkException e) {
			} catch (URISyntaxException e) {
			} catch (Exception e) {
			}
		}
	}

}
