package adon;

import android.util.Base64;

/**
 * The text form of cipher bytes: Base64
 */
final class TextCodec {
	private TextCodec() {
	}

	static byte[] decode(String text) {
		return Base64.decode(text, Base64.DEFAULT);
	}
}
