package secu.lib;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

/** Trusted time from /usr/bin/PS_SKTsaTime, as stubs/install.sh installs it. */
public class CheckTimeTest {

	private static final File PROGRAM = new File("/usr/bin/PS_SKTsaTime");
	private static Secu secu;

	@BeforeClass
	public static void setUp() {
		secu = TestPki.secu();
	}

	@Test
	public void bothClientsGiveTheCurrentTime() throws Exception {
		assertNow(CheckTime.getTime(secu));
		assertNow(JSKTime.PS_SKTsaTime(secu));
	}

	/** Each call closes the two log files it opens: repeated calls leave no more files open. */
	@Test
	public void repeatedCallsLeaveNoLogFilesOpen() throws Exception {
		int before = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 5; i++) {
			CheckTime.getTime(secu);
			JSKTime.PS_SKTsaTime(secu);
		}
		int after = new File("/proc/self/fd").list().length;
		assertTrue(before + " -> " + after, after < before + 5);
	}

	/** A failing time program (non-zero exit, or output that is not 14 characters) gives null. */
	@Test
	public void bothClientsRefuseABadAnswer() throws Exception {
		assumeTrue(PROGRAM.canWrite());
		byte[] real = Files.readAllBytes(PROGRAM.toPath());
		try {
			for (String body : new String[] {"echo time server unreachable; exit 1", "echo 2024010112"}) {
				Files.write(PROGRAM.toPath(), ("#!/bin/sh\n" + body + "\n").getBytes("US-ASCII"));
				assertNull(body, CheckTime.getTime(secu));
				assertNull(body, JSKTime.PS_SKTsaTime(secu));
			}
		} finally {
			Files.write(PROGRAM.toPath(), real);
		}
	}

	private static void assertNow(String time) throws Exception {
		long at = new SimpleDateFormat("yyyyMMddHHmmss").parse(time).getTime();
		assertTrue(time, time.matches("\\d{14}") && Math.abs(at - new Date().getTime()) < 60000);
	}
}
