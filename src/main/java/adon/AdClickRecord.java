package adon;

import java.io.Serializable;

/**
 * One click on an ad, kept in the cache file until the ad server accepts it
 */
final class AdClickRecord implements Serializable {
	private static final long serialVersionUID = 1L;

	String licenseKey;
	String adId;
	double lat;
	double lon;
	String cellId;
	String lac;
	String mcc;
	String mnc;
	String clickAt;
}
