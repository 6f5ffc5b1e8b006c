/*
 * Shared string constants for path separators, quoting, a dollar-sign field separator and an
 * error-message key.
 */
package secu.common;

/**
 * 서버의 공통 사용변수 클래스
 */

public class Common {

	public final static String DOT       = ".";

	public final static String QUOTE     = "'";

	public final static String SEPARATOR = "/";

	/**
	 * Char code of SEPARATOR: '/' as written here, '\\' for a backslash, otherwise 0.
	 */
	public final static int    ISEPARATOR= 
		SEPARATOR.equals("/")? '/':
			SEPARATOR.equals("\\")? '\\':
				0;

	public final static String SEPARATE = "/";
	
	public final static String FS = "$";

	public final static String ERROR_MSG = "ERROR_MSG";

}
