/*
 * Stand-in for the outside toolkit's signgate.crypto.util.TimeUtil (not to be had here).
 * The current local time as 14 digits, yyyyMMddHHmmss.
 */
package signgate.crypto.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtil {

	public static String getTime() {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	}
}
