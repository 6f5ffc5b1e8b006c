/*
 * Stand-in for the outside toolkit's signgate.crypto.util.KeyUtil (not to be had here).
 * Private keys are DER PKCS#8 EncryptedPrivateKeyInfo (as `openssl pkcs8 -topk8 -outform DER`
 * makes them); PEM armour "ENCRYPTED PRIVATE KEY". Decryption through BouncyCastle.
 */
package signgate.crypto.util;

import java.security.PrivateKey;
import java.security.Security;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;

public class KeyUtil {

	static final String PEM_NAME = "ENCRYPTED PRIVATE KEY";

	static {
		addBouncyCastle();
	}

	/** Registers BouncyCastle once; every stub that asks for "BC" by name calls this first. */
	static synchronized void addBouncyCastle() {
		if (Security.getProvider("BC") == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
	}

	public static String derToPem(byte[] der) {
		return CertUtil.armour(PEM_NAME, der);
	}

	public static byte[] pemToDer(String pem) {
		return CertUtil.unarmour(pem);
	}

	/** The private key inside an encrypted PKCS#8 DER, opened with the password. */
	static PrivateKey decryptPrivateKey(byte[] encKeyDER, String password) throws Exception {
		PKCS8EncryptedPrivateKeyInfo info = new PKCS8EncryptedPrivateKeyInfo(encKeyDER);
		PrivateKeyInfo keyInfo = info.decryptPrivateKeyInfo(
				new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider("BC").build(password.toCharArray()));
		return new JcaPEMKeyConverter().setProvider("BC").getPrivateKey(keyInfo);
	}
}
