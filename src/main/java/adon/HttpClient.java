/*
 * Keeps one client for the whole process. The first getInstance reads the server's key bytes from
 * the classpath. Each post then encrypts its JSON with that key, sends it over plain HTTP with the
 * SDK name and version headers, and either returns a fully read 200 response or throws.
 */
package adon;

import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;
import java.util.Properties;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;

/**
 * Posts a request to the ad server: the JSON encrypted with the server's RSA
 * public key (server.properties, adServerPublicKey)
 */
final class HttpClient {
	/**
	 * Set once by getInstance and never cleared, so the key file is read only on the first call
	 * that succeeds.
	 */
	private static HttpClient instance;

	// plain HTTP, proxy from the system's settings; no SSL socket factory: the
	// platform holds older org.apache.http.conn.ssl classes of the same names
	private final CloseableHttpClient client = HttpClients.custom().useSystemProperties()
			.setConnectionManager(new PoolingHttpClientConnectionManager(RegistryBuilder
					.<ConnectionSocketFactory>create()
					.register("http", PlainConnectionSocketFactory.getSocketFactory()).build()))
			.build();
	private final byte[] serverKey;

	/**
	 * If the properties can't be loaded this throws, so getInstance throws too and leaves instance
	 * null for the next try.
	 */
	private HttpClient() throws IOException {
		InputStream in = getClass().getResourceAsStream("/server.properties");
		Properties prop = new Properties();
		try {
			prop.load(in);
		} finally {
			in.close();
		}
		serverKey = Base64.decode(prop.getProperty("adServerPublicKey"), Base64.DEFAULT);
	}

	static synchronized HttpClient getInstance() throws IOException {
		if (instance == null) {
			instance = new HttpClient();
		}
		return instance;
	}

	HttpResponse post(String json, String url, String sdkName, String sdkVersion)
			throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException,
			NoSuchPaddingException, InvalidKeySpecException, IllegalBlockSizeException,
			BadPaddingException, IOException, URISyntaxException, AdSdkException {
		// A new cipher is built for each call from the stored key bytes, so concurrent posts share
		// no cipher state.
		Cipher cipher = CryptoUtil.createRsaCipher(CryptoUtil.toPublicKey(serverKey));
		// The UTF-8 bytes are encrypted block by block and the blocks joined; with a 2048-bit key,
		// about 600 bytes of JSON become three 256-byte blocks.
		byte[] body = CryptoUtil.cipherInChunks(json.getBytes("UTF-8"), cipher);

		HttpPost post = new HttpPost(new URI(url));
		post.setHeader("X-ADON-SDK_NAME", sdkName);
		post.setHeader("X-ADON-SDK_VERSION", sdkVersion);
		post.setEntity(new ByteArrayEntity(body));
		HttpResponse response = client.execute(post);
		int status = response.getStatusLine().getStatusCode();
		// Any status but 200 drains the body so the pooled connection is freed, then throws
		// AdSdkException naming the status and URL.
		if (status != HttpStatus.SC_OK) {
			EntityUtils.consume(response.getEntity());
			throw new AdSdkException("HTTP status " + status + " from " + url);
		}
		// read the answer whole, so that the connection goes back to the pool
		if (response.getEntity() != null) {
			// The buffered entity is repeatable, so the caller may read the body after the
			// connection has gone back.
			response.setEntity(new BufferedHttpEntity(response.getEntity()));
		}
		return response;
	}
}
