/*
 * Checks CryptoUtil three ways: sealing an ItemBag and unsealing it with the same key, reading
 * Base64 DESede text, and encrypting RSA chunks that a raw decryption with the private key turns
 * back into the input.
 */
package adon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.LinkedList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SealedObject;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CryptoUtilTest {
	/**
	 * 24 ASCII chars give the 24 key bytes that DESede uses.
	 */
	private static final String KEY = "0123456789abcdefghijklmn";

	@Test
	public void sealAndUnsealNeedA24ByteKey() {
		ItemBag bag = new ItemBag(new LinkedList<>(List.of("one", "two")));
		SealedObject sealed = CryptoUtil.sealObject(KEY, bag);
		assertEquals(List.of("one", "two"), CryptoUtil.unseal(KEY, sealed).list);

		// With a 9-byte key, sealing returns null and unsealing yields an empty list rather than
		// throwing.
		assertNull(CryptoUtil.sealObject("short key", bag));
		assertTrue(CryptoUtil.unseal("short key", sealed).list.isEmpty());
	}

	@Test
	public void decryptDesReadsDesedeInBase64() throws Exception {
		Cipher c = Cipher.getInstance("DESede");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY.getBytes("UTF-8"), "DESede"));
		String text = Base64.getEncoder().encodeToString(c.doFinal("hello, adon".getBytes("UTF-8")));
		assertEquals("hello, adon", CryptoUtil.decryptDes(KEY, text));
	}

	@Test
	public void cipherInChunksDecryptsBackWithThePrivateKey() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		KeyPair pair = g.generateKeyPair();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; sb.length() < 600; i++)
			sb.append("chunk ").append(i).append("; ");
		byte[] data = sb.toString().getBytes("UTF-8");

		byte[] sealed = CryptoUtil.cipherInChunks(data,
				CryptoUtil.createRsaCipher(CryptoUtil.toPublicKey(pair.getPublic().getEncoded())));
		// A 2048-bit modulus gives 256-byte blocks, and just over 600 bytes of input take three of
		// them.
		assertEquals(3 * 256, sealed.length);

		// Raw RSA with no padding returns each block exactly as it was encrypted, so the assertion
		// only holds if cipherInChunks adds no padding.
		Cipher d = Cipher.getInstance("RSA/NONE/NoPadding", "BC");
		d.init(Cipher.DECRYPT_MODE, pair.getPrivate());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int off = 0; off < sealed.length; off += 256) {
			byte[] block = d.doFinal(sealed, off, 256);
			int start = 0;
			// A chunk shorter than the block comes back with leading zero bytes; the text has no
			// leading zeros of its own to lose.
			while (block[start] == 0)
				start++;
			out.write(block, start, block.length - start);
		}
		assertArrayEquals(data, out.toByteArray());
	}
}
