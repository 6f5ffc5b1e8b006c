/*
 * Checks DateUtil.getToday for each type from YYYY to YYYYMMDDHHMINSSMS, which the loop takes to
 * be 1 to 7 in that order so that shapes[type - 1] gives each one's expected form.
 */
package secu.util;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;

import org.junit.Test;

public class DateUtilTest {

	@Test
	public void todayHasTheFieldsOfEachType() throws Exception {
		String[] shapes = {"\\d{4}", "\\d{4}/\\d\\d", "\\d{4}/\\d\\d/\\d\\d", "\\d{4}/\\d\\d/\\d\\d/\\d\\d",
				"\\d{4}/\\d\\d/\\d\\d/\\d\\d:\\d\\d", "\\d{4}/\\d\\d/\\d\\d/\\d\\d:\\d\\d:\\d\\d",
				"\\d{4}/\\d\\d/\\d\\d/\\d\\d:\\d\\d:\\d\\d:\\d{1,3}"};
		for (int type = DateUtil.YYYY; type <= DateUtil.YYYYMMDDHHMINSSMS; type++) {
			String s = DateUtil.getToday(type, "/", ":");
			assertTrue(type + ": " + s, s.matches(shapes[type - 1]));
		}
		long now = System.currentTimeMillis();
		// Parsing the seconds-level result back and comparing it with currentTimeMillis within
		// 2000 ms shows the value is the local time now; dropping the milliseconds alone accounts
		// for up to 999 ms.
		long got = new SimpleDateFormat("yyyy/MM/dd/HH:mm:ss")
				.parse(DateUtil.getToday(DateUtil.YYYYMMDDHHMINSS, "/", ":")).getTime();
		assertTrue(Math.abs(got - now) < 2000);
	}

	@Test
	public void unknownTypeGivesNull() {
		// 0 and 8 lie just outside the range 1 to 7.
		assertNull(DateUtil.getToday(0, "/", ":"));
		assertNull(DateUtil.getToday(8, "/", ":"));
	}
}
