/*
 * Stand-in for the sites that the app talks to, one small HTTP server on a loopback port: the vote
 * site (www.vote-host.example) and the ad network's servers (tw. and cn.adserver.example). The
 * JVM's proxy settings (http.proxyHost, http.proxyPort) point the app's fixed addresses at it.
 * The vote site keeps its entries and follows its rules; the ad site is plain: it decrypts what
 * comes with the private half of server.properties' adServerPublicKey, serves one ad page and
 * records the clicks and SDK errors that come.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Sites {
	private static final String AD_SERVER_PRIVATE_KEY = "MIIEvQIBADANBgkqhkiG9w0BAQEFAASCBKcwggSjAgEAAoIBAQC79WdPEiOWo2O7oI0hI5h373hxEyYcqJMl6mnhyjJOGnFD9m/WDuitw14vSZnCQQTiI6CeI9LYlOuDKtW+8U5hClFcle8u/bGpbG/dKvYb1P+ReRsrIlPEa5PByiI3/0seXH1QR3+cngfgt/hBWTB3eggiJXzSgYXp/jwgi9JSyMev/fS7K0B/MgPh9exQs3w4DwKMH1BCj9jK3dskP6UECQp6fV9MQVHVLyjgRnZrClAYioJPmS33eUldYsca8bvJx9ZYF2neBTyHjw9lXPx74G77FC7eOSiOXEkVmpMBseJCk41CLs77LgXpg70yJUFGheLwIg8cg+xZ21v3ddPlAgMBAAECggEAE0wUMbWKitY2kJZgtvTJHBMteep94LZb+SoSediBBqzHUTN1cvQv5lsnCdLUIvH69t6yiFnkNVFAxsQ4krSCmArvpIJOPrRUL7FO4NWe0+ev33cgF3McR4/F6UD/92DSDQlw4jOdAe7lnyg0KD1ocPPJ7vuLT691mLr94FeKne4KqRylge3i44fOa2MOB+houUkc5Qwky/K/hsF3JQ/7YqW8TbSmh1yk79eoSxUUDvCJYXSGY7LN/cgaRWTp0YI1WhpndFjCXbEmUVcuaXC7uaLD19TtH0Ui9MLNJf7/zTJc8yPn/ahbOyPFYjlZbs9Z6aq4tip0nvJZTTC56i3f0QKBgQD+7lN4XO2KTJOX7bgifWXEJGHb3LDWeas4bjqZUa49xYUNnMRl79xVCtGK2agtbNBz/M+o6ceyxXzBtlfKo+K1B/MTHHl5shNOPvpnG8w+tulr4u2hniA3YgmFiM/NQPoTa0oqMeZYXX0wv93dbahJqEen5ZSgGuyQXW1pK7o5+QKBgQC8vy5j/v6A290uq/2pwMvDneODeeD3JX9/hu1qK6GmwkmC3soktxK8vRpJqpF1ON89CJ1jO+ILJKqX6vMy2zxYhw6+hka54VpjhqxyPJ+03xDKMPJyr59pNzbInjFpicWOcjNypDdO7thc25+b/+NONnIJUWPMljkzyaxv0n6ETQKBgBFfSEzheEZ+ZWhrCKtBBFhTal/DMEHNVL+ps1CTYl5PQXvl/PQ9XjRlYlYl8vH1glcFGVmXZMZn8tJ4jI8AkAhqHERnIlgKrIoefI3eNRLpAAscEbl7vxJHGgMBibeg/+mm3Az4DYxkAo355TKbsGYkk417dZ9bdld4JmaOVkhxAoGBAI/Ls0MZfLmdR5gMDjgqmtKQUknTK9H+bnEw0WVmkkQilrCunSB1nT/Pbdybpy/AQUsVahq0/5Rvvcv5gojHP+VOF6yNTgrFJgDXFD//8chxfTAdNEithew51XHoG0sFXE4WsR1xAHYRPyMXazUFMR5gGmcA6+Bsvm23Ark6i4qtAoGANKWNrQfeu2dLIZ6fhcloIzyjJ7F11rceCWKmglU/yj6YIkFBpsaT6AnyOhRdfJpE33W8KNqIBzwkOycIvdn9HYSdDQC4YWf76Ka6gNLqgwx0H1vtqvuOJoCcqTJ3BjDTdeetjRFocWReFEUqb4lxaHjnltg3YrJ13MLO0mVOrLE=";
	// the ad's place
	private static final double AD_LAT = 25.0339;
	private static final double AD_LON = 121.5645;

	static final class Entry {
		byte[] jpeg;
		int votes;
		int stars;

		double average() {
			return votes == 0 ? 0 : (double) stars / votes;
		}
	}

	private static final Map<String, Entry> entries = new LinkedHashMap<>();
	/** What the ad site has received: each click's adId and licence key, each error's text */
	public static final List<String[]> adClicks = new CopyOnWriteArrayList<>();
	public static final List<String> sdkErrors = new CopyOnWriteArrayList<>();
	private static int adCount = 0;
	private static HttpServer server;

	/** Starts the server once and points the JVM's HTTP proxy at it */
	public static synchronized void start() throws IOException {
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", Sites::handle);
			server.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r);
				t.setDaemon(true);
				return t;
			}));
			server.start();
		}
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	private static void handle(HttpExchange ex) throws IOException {
		URI uri = ex.getRequestURI();
		String host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host");
		byte[] body = ex.getRequestBody().readAllBytes();
		try {
			if ("www.vote-host.example".equals(host)) {
				voteSite(ex, uri, body);
			} else if (host != null && host.endsWith("adserver.example")) {
				adSite(ex, host, body);
			} else {
				send(ex, 404, "text/plain", "Error: unknown host " + host);
			}
		} catch (Exception e) {
			send(ex, 500, "text/plain", "Error: " + e);
		}
	}

	private static synchronized void voteSite(HttpExchange ex, URI uri, byte[] body) throws IOException {
		String path = uri.getPath();
		Map<String, String> q = query(uri.getRawQuery());
		String name = q.getOrDefault("n", "").trim();
		Entry e = entries.get(name);
		if (path.equals("/FunnyFace/android_upload.php")) {
			boolean jpeg = body.length > 2 && body[0] == (byte) 0xFF && body[1] == (byte) 0xD8;
			if (name.isEmpty() || !jpeg) {
				send(ex, 400, "text/plain", "Error: an entry needs a name and a JPEG picture");
				return;
			}
			if (e == null) {
				e = new Entry();
				entries.put(name, e);
			}
			e.jpeg = body;
			send(ex, 200, "text/plain", "Upload OK: " + name + " is in the ranking now.");
		} else if (path.startsWith("/FunnyFace/android/")) {
			e = entries.get(path.substring("/FunnyFace/android/".length()));
			if (e == null) {
				send(ex, 404, "text/plain", "Error: no such entry");
			} else {
				send(ex, 200, "image/jpeg", e.jpeg);
			}
		} else if (path.equals("/FunnyFace/android_vote.php")) {
			String r = q.getOrDefault("r", "");
			if (e == null) {
				send(ex, 200, "text/plain", "Error: no entry named " + name);
			} else if (!r.matches("[1-5]")) {
				send(ex, 200, "text/plain", "Error: a vote is 1 to 5 stars");
			} else {
				e.votes++;
				e.stars += Integer.parseInt(r);
				send(ex, 200, "text/plain", "Thank you! " + name + " has " + e.votes + " votes now.");
			}
		} else if (path.equals("/FunnyFace/android_rank.php")) {
			List<Map.Entry<String, Entry>> list = new ArrayList<>(entries.entrySet());
			list.sort((a, b) -> Double.compare(b.getValue().average(), a.getValue().average()));
			List<String> lines = new ArrayList<>();
			for (Map.Entry<String, Entry> x : list) {
				lines.add(x.getKey() + "#" + x.getValue().votes + "#"
						+ String.format("%.1f", x.getValue().average()));
			}
			send(ex, 200, "text/plain", String.join("\r\n", lines));
		} else {
			send(ex, 404, "text/plain", "Error: not found");
		}
	}

	private static void adSite(HttpExchange ex, String host, byte[] body) throws Exception {
		JSONObject json = new JSONObject(decrypt(body));
		String method = json.getString("method");
		int status = 0;
		if (method.equals("webviewAdReq")) {
			if (json.optString("licensekey").isEmpty()) {
				status = -8;
			} else {
				String adId;
				synchronized (Sites.class) {
					adId = "ad" + (++adCount);
				}
				ex.getResponseHeaders().add("X-ADON-AD_ID", adId);
				ex.getResponseHeaders().add("X-ADON-AD_WIDTH", "320");
				ex.getResponseHeaders().add("X-ADON-AD_HEIGHT", "50");
				ex.getResponseHeaders().add("X-ADON-REFRESH_TIME", "30");
				ex.getResponseHeaders().add("X-ADON-LAT", String.valueOf(AD_LAT));
				ex.getResponseHeaders().add("X-ADON-LON", String.valueOf(AD_LON));
				ex.getResponseHeaders().add("X-ADON-STATUS", "0");
				send(ex, 200, "text/html", "<html><body><a href=\"http://" + host + "/landing/" + adId
						+ "\">Try the FunnyFace ad!</a><div id=\"distance\"></div></body></html>");
				return;
			}
		} else if (method.equals("adClick")) {
			JSONArray items = json.getJSONArray("adClickItemList");
			List<String[]> clicks = new ArrayList<>();
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = items.getJSONObject(i);
				clicks.add(new String[] { item.optString("adId"), item.optString("licensekey") });
				if (item.optString("licensekey").isEmpty()) {
					status = -8;
				}
			}
			if (status == 0) {
				adClicks.addAll(clicks);
			}
		} else if (method.equals("sdkError")) {
			sdkErrors.add(json.getString("error"));
		} else {
			status = -1;
		}
		ex.getResponseHeaders().add("X-ADON-STATUS", String.valueOf(status));
		send(ex, 200, "text/plain", "");
	}

	// the body comes RSA-encrypted in 256-byte blocks, each of at most 245 bytes of text
	private static String decrypt(byte[] body) throws Exception {
		PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(
				new PKCS8EncodedKeySpec(Base64.getDecoder().decode(AD_SERVER_PRIVATE_KEY)));
		Cipher cipher = Cipher.getInstance("RSA/NONE/NoPadding", "BC");
		cipher.init(Cipher.DECRYPT_MODE, key);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int off = 0; off < body.length; off += 256) {
			byte[] block = cipher.doFinal(body, off, 256);
			int start = 0;
			while (start < block.length && block[start] == 0) {
				start++;
			}
			out.write(block, start, block.length - start);
		}
		return out.toString("UTF-8");
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> q = new HashMap<>();
		if (raw != null) {
			for (String kv : raw.split("&")) {
				int eq = kv.indexOf('=');
				if (eq > 0) {
					q.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return q;
	}

	private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
		send(ex, code, type + "; charset=UTF-8", text.getBytes("UTF-8"));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		ex.getResponseBody().write(data);
		ex.close();
	}
}
