package secu.lib;

import secu.util.StringUtil;

/**
 * String helpers for the secu.lib classes.
 */
public class StrUtil {

	/**
	 * Restores text sent on one line: each two-character sequence backslash and n, as
	 * StringUtil.chngNewLine writes it, becomes a newline again.
	 */
	public static String changeHF(String strOrg) {
		return StringUtil.changeChars(strOrg, "\\n", "\n");
	}
}
