package adon;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.LinkedList;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SealedObject;
import javax.crypto.spec.SecretKeySpec;

/**
 * 암호와 관련된 유틸 메서드들
 *
 */
public final class CryptoUtil {

	/** 형식이 NoPadding 이면 padding 하지 않겠다 */
	private static String rsaTransform = "RSA/NONE/NoPadding";

	private static String provider = "BC";

	public static ItemBag unseal(String key,SealedObject sealedObject) {

		ItemBag itemBag = null;

		SecretKeySpec keySpec;

		try {
			byte[] keyBytes = key.getBytes("UTF-8");
			// 키 바이트가 24 바이트보다 짧으면 예외가 발생하여 빈 ItemBag 을 돌려준다.
			byte[] desKey = new byte[24];
			System.arraycopy(keyBytes,0,desKey,0,24);

			keySpec = new SecretKeySpec(desKey,"DESede");

			Cipher cipher = Cipher.getInstance("DESede");
			cipher.init(Cipher.DECRYPT_MODE,keySpec);
			itemBag = (ItemBag)sealedObject.getObject(cipher);

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			itemBag = new ItemBag(new LinkedList<>());

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			itemBag = new ItemBag(new LinkedList<>());

		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
			itemBag = new ItemBag(new LinkedList<>());

		} catch (InvalidKeyException e) {
			e.printStackTrace();
			itemBag = new ItemBag(new LinkedList<>());

		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
			itemBag = new ItemBag(new LinkedList<>());

		} catch (BadPaddingException e) {
			e.printStackTrace();
			itemBag = new ItemBag(new LinkedList<>());

		} catch (IOException e) {
			e.printStackTrace();
			itemBag = new ItemBag(new LinkedList<>());

		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			itemBag = new ItemBag(new LinkedList<>());

		} catch (Exception e) {
			e.printStackTrace();
			itemBag = new ItemBag(new LinkedList<>());

		}


		return itemBag;
	}

	public static String decryptDes (String key, String encodeStr)
			throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {



		byte[] keyBytes = key.getBytes("UTF-8");
		byte[] desKey = new byte[24];
		System.arraycopy(keyBytes,0,desKey,0,24);



		SecretKeySpec keySpec = new SecretKeySpec(desKey,"DESede");

		Cipher cipher = Cipher.getInstance("DESede"); // transformation of the algorithm
		cipher.init(Cipher.DECRYPT_MODE,keySpec);

		byte[] newPlainText = cipher.doFinal(Base64.decode(encodeStr, Base64.DEFAULT));

		return new String(newPlainText, "UTF-8");
	}

	/**
	 * X509 형태로 인코딩된 공개키를 읽어들여서 공개키를 만들어낸다.
	 *
	 * @param pubKey
	 *            [in] X509 형태의 공개키
	 * @return 생성된 공개키.
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeySpecException
	 */
	public static PublicKey toPublicKey (byte[] pubKey) throws NoSuchAlgorithmException, InvalidKeySpecException {
		// create public key with pub key bytes.
		X509EncodedKeySpec keySpec = new X509EncodedKeySpec(pubKey);
		KeyFactory factory = KeyFactory.getInstance("RSA");
		return factory.generatePublic(keySpec);
	}

	/**
	 * RSA 알고리즘의 암호화용 Cipher 객체를 생성.
	 *
	 * @param key
	 *            [in] 데이터를 암호화하기 위한 공개키
	 * @return 생성된 Cipher 객체
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchProviderException
	 * @throws NoSuchPaddingException
	 */
	public static Cipher createRsaCipher(PublicKey key) throws InvalidKeyException, NoSuchAlgorithmException,
			NoSuchProviderException, NoSuchPaddingException {
		Cipher cipher = Cipher.getInstance(rsaTransform, provider);
		cipher.init(Cipher.ENCRYPT_MODE, key);
		return cipher;
	}

	/**
	 * SealedObject 를 생성한다. 그리고, 이 메서드는 에러가 발생하면 null을 반환한다.
	 *
	 * @param target .이 인자 객체는 Serializable interface를 구현하고 있어야 한다.
	 * @return 생성된 SealedObject 객체
	 */
	public static SealedObject sealObject(String key,ItemBag target) {

		SealedObject sealedObject = null;

		SecretKeySpec keySpec;

		try {
			byte[] keyBytes = key.getBytes("UTF-8");
			// 키 바이트가 24 바이트보다 짧으면 예외가 발생하여 null 을 돌려준다.
			byte[] desKey = new byte[24];
			System.arraycopy(keyBytes,0,desKey,0,24);

			keySpec = new SecretKeySpec(desKey,"DESede");

			Cipher cipher = Cipher.getInstance("DESede");
			cipher.init(Cipher.ENCRYPT_MODE,keySpec);
			sealedObject = new SealedObject(target,cipher);

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();

		} catch (NoSuchPaddingException e) {
			e.printStackTrace();

		} catch (InvalidKeyException e) {
			e.printStackTrace();

		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();

		} catch (IOException e) {
			e.printStackTrace();

		} catch (Exception e) {
			e.printStackTrace();

		}


		return sealedObject;
	}

	/**
	 * 큰 데이터를 245 바이트 단위로 나누어 Cipher 객체로 처리할 때의 도움 메서드
	 *
	 * @param data
	 *            [in] 암호화(혹은 복호화)될 데이터
	 * @param cipher
	 *            [in, out] 사용할 Cipher 객체
	 * @return 수신 데이터가 암화/복호화 된 데이터
	 * @throws IOException
	 * @throws BadPaddingException
	 * @throws IllegalBlockSizeException
	 */
	public static byte[] cipherInChunks (byte[] data, Cipher cipher) throws IOException, BadPaddingException,
			IllegalBlockSizeException {
		int offset = 0;
		int len = 0;
		ByteArrayOutputStream bo = new ByteArrayOutputStream(53);

		final int chunkSize = 245;

		while (offset < data.length) {
			if (data.length - offset <= chunkSize) {
				len = data.length - offset;
			} else {
				len = chunkSize;
			}
			byte[] chunk = cipher.doFinal(data, offset, len);
			bo.write(chunk);
			offset += chunkSize;
		}
		return bo.toByteArray();
	}
}
