/*
 * Stand-in for the outside toolkit's signgate.crypto.util.Base64Util (not to be had here).
 * Real Base64 through the JDK: encode gives lines of 64 characters, each ending in "\n";
 * decode ignores whitespace.
 */
package signgate.crypto.util;

import java.util.Base64;

public class Base64Util {

	public static String encode(byte[] data) {
		if (data == null) {
			return null;
		}
		String text = Base64.getEncoder().encodeToString(data);
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < text.length(); i += 64) {
			buf.append(text, i, Math.min(i + 64, text.length())).append('\n');
		}
		return buf.toString();
	}

	public static byte[] decode(String text) {
		if (text == null) {
			return null;
		}
		return Base64.getDecoder().decode(text.replaceAll("\\s", ""));
	}
}
