/*
 * Stand-in for the outside toolkit's signgate.crypto.util.CipherUtil (not to be had here).
 * Symmetric encryption through BouncyCastle, SEED/CBC/PKCS5Padding by default; every update is
 * complete on its own. The no-argument inits use this stand-in's own default key. RSA key
 * wrapping (PKCS#1 v1.5) to a certificate, and its opening with an encrypted PKCS#8 key.
 */
package signgate.crypto.util;

import java.security.PrivateKey;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;


public class CipherUtil {

	private static final String DEFAULT_ALGORITHM = "SEED/CBC/PKCS5Padding";
	private static final String RSA = "RSA/ECB/PKCS1Padding";
	// This stand-in's own default key and fixed IV.
	private static final byte[] DEFAULT_KEY = "stubs.CipherUtil".getBytes();
	private static final byte[] FIXED_IV = "stubs.fixed.iv.0".getBytes();

	static {
		KeyUtil.addBouncyCastle();
	}

	private String algorithm;
	private SecretKeySpec key = null;
	private IvParameterSpec iv = null;

	public CipherUtil() {
		this(DEFAULT_ALGORITHM);
	}

	/** A named transformation; a bare algorithm name gets CBC and PKCS5 padding. */
	public CipherUtil(String algorithm) {
		this.algorithm = (algorithm.indexOf('/') < 0) ? algorithm + "/CBC/PKCS5Padding" : algorithm;
	}

	public boolean encryptInit() {
		return init(DEFAULT_KEY, FIXED_IV);
	}

	public boolean decryptInit() {
		return init(DEFAULT_KEY, FIXED_IV);
	}

	/** The first 16 bytes are the key, the next 16 the IV when present (else a fixed IV). */
	public boolean encryptInitBySeed(byte[] seed) {
		if (seed == null || seed.length < 16) {
			return false;
		}
		return init(Arrays.copyOfRange(seed, 0, 16), seed.length >= 32 ? Arrays.copyOfRange(seed, 16, 32) : FIXED_IV);
	}

	public boolean decryptInit(byte[] seed) {
		return encryptInitBySeed(seed);
	}

	public boolean encryptInit(byte[] key, byte[] iv) {
		return init(key, iv);
	}

	public boolean decryptInit(byte[] key, byte[] iv) {
		return init(key, iv);
	}

	public byte[] encryptUpdate(byte[] data) {
		return run(Cipher.ENCRYPT_MODE, data);
	}

	public byte[] decryptUpdate(byte[] data) {
		return run(Cipher.DECRYPT_MODE, data);
	}

	public void encryptFinal() {
		key = null;
		iv = null;
	}

	public void decryptFinal() {
		encryptFinal();
	}

	/** The data encrypted to the certificate's RSA key, as Base64 text. */
	public static String encryptRSA(byte[] certDER, byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance(RSA);
			cipher.init(Cipher.ENCRYPT_MODE, CertUtil.toX509(certDER).getPublicKey());
			return Base64Util.encode(cipher.doFinal(data));
		} catch (Exception e) {
			return null;
		}
	}

	/** Opens Base64 RSA-encrypted data with an encrypted PKCS#8 key; null on failure. */
	public static byte[] decryptRSA(byte[] encKeyDER, String password, String data) {
		try {
			PrivateKey priKey = KeyUtil.decryptPrivateKey(encKeyDER, password);
			Cipher cipher = Cipher.getInstance(RSA);
			cipher.init(Cipher.DECRYPT_MODE, priKey);
			return cipher.doFinal(Base64Util.decode(data));
		} catch (Exception e) {
			return null;
		}
	}

	private boolean init(byte[] key, byte[] iv) {
		if (key == null || iv == null) {
			return false;
		}
		this.key = new SecretKeySpec(key, algorithm.substring(0, algorithm.indexOf('/')));
		this.iv = new IvParameterSpec(iv);
		return true;
	}

	private byte[] run(int mode, byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance(algorithm, "BC");
			if (algorithm.indexOf("/ECB/") > 0) {
				cipher.init(mode, key);
			} else {
				cipher.init(mode, key, iv);
			}
			return cipher.doFinal(data);
		} catch (Exception e) {
			return null;
		}
	}
}
