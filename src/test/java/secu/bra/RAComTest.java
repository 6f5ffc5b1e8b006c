/*
 * Runs every RACom operation against a fresh RAServer stub, which is started before and stopped
 * after each test, so no registration carries from one test to the next. The long test chains the
 * calls in the order the stub's state needs: register, view, issue, status changes, certificate
 * lookups, renewal, reissue, flag and repay updates, then delete. The other test stops the stub
 * first to get the failure vector.
 */
package secu.bra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import secu.lib.TestPki;
import stubs.RAServer;

public class RAComTest {

	private static final String IP = "127.0.0.1", SSN_A = "8001011234567", SSN_B = "1234567890";
	private RAServer server;

	@BeforeClass
	public static void setUpClass() {
		TestPki.secu();
	}

	@Before
	public void startServer() throws Exception {
		server = RAServer.start(TestPki.raPort);
	}

	@After
	public void stopServer() throws Exception {
		server.stop();
	}

	/**
	 * Every contact and company field is fixed, and only name, SSN, ID and type vary. Type "1"
	 * gives an ou=personal DN and type "C" an ou=corporation DN.
	 */
	static Vector register(RACom ra, String name, String ssn, String id, String type) {
		return ra.registerNewUser(name, ssn, "m@test.kr", "02-1", "02-2", "010-3", "04500", "addr", "Acme", "dept",
				"c_addr", id, "ename", type, "pol", IP, "N", "uptae", "upjong", "ceo", "challenge");
	}

	@Test
	public void everyOperationIsARoundTripToRAServer4() {
		RACom ra = new RACom();
		Vector a = register(ra, "홍길동", SSN_A, "hong", "1");
		String dnA = "cn=홍길동(hong),ou=personal,o=ra,c=kr";
		assertEquals(Arrays.asList("ok", dnA), a.subList(0, 2));
		assertEquals(4, a.size());
		Vector b = register(ra, "Acme", SSN_B, "acme", "C");
		String dnB = (String) b.get(1);
		assertEquals("cn=Acme(acme),ou=corporation,o=ra,c=kr", dnB);
		// Each registration gets its own third reply field, so the two users differ there.
		assertNotEquals(a.get(2), b.get(2));
		assertEquals(Arrays.asList("ok", dnA, "0", ""), ra.ViewCertStatus(dnA, SSN_A));

		Vector issued = ra.registerIssueUser(dnA, "hong", SSN_A, IP, "Y", "u", "j", "ceo");
		String serial = (String) issued.get(2);
		// Once issued, the view shows "2" and the serial from the issue reply. Each
		// modifyCertStatus then echoes the serial with the stub's new state: 40 gives 6, 41 gives
		// 8, and 30 gives 4.
		assertEquals(Arrays.asList("ok", dnA, "2", serial), ra.ViewCertStatus(dnA, SSN_A));
		assertEquals(Arrays.asList("ok", dnA, serial, "6"), ra.modifyCertStatus(dnA, SSN_A, serial, "40", IP, "N"));
		assertEquals(Arrays.asList("ok", dnA, serial, "8"), ra.modifyCertStatus(dnA, SSN_A, serial, "41", IP, "N"));
		assertEquals(Arrays.asList("ok", dnA, serial, "4"), ra.modifyCertStatus(dnA, SSN_A, serial, "30", IP, "Y"));
		assertEquals(Arrays.asList("ok", serial, dnA, "4", issued.get(3)), ra.viewCertificate("pol", "1", serial));
		// A lookup by type "3" with the SSN gives "1" first and then serial, DN and state, an
		// order unlike the type "1" lookup by serial.
		assertEquals(Arrays.asList("ok", "1", serial, dnA, "4"), ra.viewCertificate("pol", "3", SSN_A));

		Vector renewed = ra.registerRenewUser(dnA, SSN_A, IP);
		assertEquals(Arrays.asList("ok", dnA), renewed.subList(0, 2));
		assertNotEquals(a.get(2), renewed.get(2));
		String serial2 = (String) ra.registerIssueUser(dnA, "hong", SSN_A, IP, "Y", "u", "j", "ceo").get(2);
		assertNotEquals(serial, serial2);
		assertEquals(Arrays.asList("ok", dnA, "12", "2", serial2), ra.ViewCertStatusCertReg(dnA, SSN_A).subList(0, 5));

		assertEquals(Arrays.asList("ok", dnB, "Y"), ra.KurFlagUpd(dnB, "acme", SSN_B, IP, "Y", "u", "j", "ceo"));
		assertEquals(Arrays.asList("ok", dnB, "N", "branch"),
				ra.KurFlagUpdWooRi(dnB, "acme", SSN_B, IP, "N", "u", "j", "ceo", "e@test.kr", "branch"));
		assertEquals(Arrays.asList("ok", dnB, "20240131"), ra.UpdBankRepay(dnB, "20240131"));
		assertEquals(Arrays.asList("ok", dnB), ra.deleteUser(dnB, SSN_B));
		// After deleteUser the stub no longer knows the DN, so the view returns a two-element nok
		// vector.
		assertEquals(Arrays.asList("nok", "unknown user"), ra.ViewCertStatus(dnB, SSN_B));
	}

	@Test
	public void serverDownGivesTheNokErrorVector() throws Exception {
		server.stop();
		// With the stub down, registration returns rather than throws: one element starting with
		// nok$ that asks to check the RA server.
		Vector v = register(new RACom(), "Kim", SSN_A, "kim", "P");
		assertEquals(1, v.size());
		assertTrue(((String) v.get(0)).startsWith("nok$"));
		assertTrue(((String) v.get(0)).contains("Check the RA Server"));
	}
}
