/*
 * Stand-in for the outside toolkit's signgate.crypto.util.SignUtil (not to be had here).
 * Signatures through the JDK, SHA256withRSA by default: signs with an encrypted PKCS#8 key and
 * its password, verifies with a DER certificate.
 */
package signgate.crypto.util;

import java.security.Signature;

public class SignUtil {

	private static final String DEFAULT_ALGORITHM = "SHA256withRSA";

	private Signature signature;

	public SignUtil() throws Exception {
		this(DEFAULT_ALGORITHM, false);
	}

	/** A named signature algorithm; the flag is accepted as the callers pass it. */
	public SignUtil(String algorithm, boolean flag) throws Exception {
		signature = Signature.getInstance(algorithm);
	}

	public void signInit(byte[] encKeyDER, String password) throws Exception {
		signature.initSign(KeyUtil.decryptPrivateKey(encKeyDER, password));
	}

	public void signUpdate(byte[] data) throws Exception {
		signature.update(data);
	}

	public byte[] signFinal() throws Exception {
		return signature.sign();
	}

	public void verifyInit(byte[] certDER) throws Exception {
		signature.initVerify(CertUtil.toX509(certDER).getPublicKey());
	}

	public void verifyUpdate(byte[] data) throws Exception {
		signature.update(data);
	}

	public boolean verifyFinal(byte[] sig) {
		try {
			return signature.verify(sig);
		} catch (Exception e) {
			return false;
		}
	}
}
