/*
 * Tests IssueCertSK.addUser against a stub SKServer that is started on TestPki.skPort for the
 * class and stopped after it. fields supplies the twelve values in the order addUser reads them. A
 * success returns a 14-digit time that starts with today's date, the DN, and a serial that differs
 * between calls.
 */
package secu.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.SKServer;

public class IssueCertSKTest {

	private static SKServer server;

	@BeforeClass
	public static void setUp() throws Exception {
		TestPki.secu();
		server = SKServer.start(TestPki.skPort);
	}

	@AfterClass
	public static void tearDown() throws Exception {
		server.stop();
	}

	private static Vector fields(String name, String id) {
		return new Vector(Arrays.asList(name, id, "8001011234567", "m@test.kr", "02-1", "010-2", "02-3", "04500",
				"addr", "Acme", "dept", "work address"));
	}

	@Test
	public void addUserGivesDateDnAndSerial() {
		IssueCertSK sk = new IssueCertSK(TestPki.secu());
		String[] r = sk.addUser(fields("Kim", "kim01"));
		// The DN is built as cn=name(id) and ou=organization, followed by o=sk,c=kr.
		assertEquals("cn=Kim(kim01),ou=Acme,o=sk,c=kr", r[1]);
		assertTrue(r[0].matches("\\d{14}") && r[0].startsWith(new SimpleDateFormat("yyyyMMdd").format(new Date())));
		String[] r2 = sk.addUser(fields("Lee", "lee01"));
		assertEquals("cn=Lee(lee01),ou=Acme,o=sk,c=kr", r2[1]);
		assertNotEquals(r[2], r2[2]);
	}

	@Test
	public void nokReplyGivesNull() {
		// An empty id gives null, and so does the same request with the .out log blocked.
		assertNull(new IssueCertSK(TestPki.secu()).addUser(fields("Park", "")));
	}

	@Test
	public void outFileUnopenable() {
		Secu secu = TestPki.secu();
		File out = TestPki.blockOutLog(secu, 2);
		// The finally block deletes the blocking file so that later uses of sub-log 2 can log.
		try {
			assertNull(new IssueCertSK(secu, 2).addUser(fields("Park", "")));
		} finally {
			out.delete();
		}
	}
}
