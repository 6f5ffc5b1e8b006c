/*
 * Stand-in for the outside toolkit's signgate.crypto.util.MDUtil (not to be had here).
 * Message digest through the JDK (BouncyCastle registered for more algorithm names): SHA-256 by
 * default or a named algorithm; update feeds data, digest gives the value and starts anew.
 */
package signgate.crypto.util;

import java.security.MessageDigest;


public class MDUtil {

	private static final String DEFAULT_ALGORITHM = "SHA-256";

	static {
		KeyUtil.addBouncyCastle();
	}

	private MessageDigest md;

	public MDUtil() throws Exception {
		this(DEFAULT_ALGORITHM);
	}

	public MDUtil(String algorithm) throws Exception {
		md = MessageDigest.getInstance(algorithm);
	}

	public void update(byte[] data) {
		md.update(data);
	}

	public byte[] digest() {
		return md.digest();
	}
}
