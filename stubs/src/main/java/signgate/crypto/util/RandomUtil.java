/*
 * Stand-in for the outside toolkit's signgate.crypto.util.RandomUtil (not to be had here).
 * Fresh random seed bytes from the JDK's SecureRandom: 16 bytes of key and 16 of IV.
 */
package signgate.crypto.util;

import java.security.SecureRandom;

public class RandomUtil {

	private static final SecureRandom random = new SecureRandom();

	public static byte[] genRand() {
		byte[] seed = new byte[32];
		random.nextBytes(seed);
		return seed;
	}
}
