/*
 * Tests IssueCertKICA.regNewUser with operator key and certificate files that writeOperatorFiles
 * rewrites at the start of each test. A success returns the DN, an 8-digit reference and a
 * 16-digit authorization code, and a failure returns null with getErrMsg giving the cause.
 */
package secu.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.security.KeyPair;

import org.junit.BeforeClass;
import org.junit.Test;

public class IssueCertKICATest {

	private static Secu secu;

	@BeforeClass
	public static void setUp() {
		secu = TestPki.secu();
	}

	private static String[] register(IssueCertKICA kica, String ssn) {
		return kica.regNewUser("Park", "park01", ssn, "p@test.kr", "02-1", "010-2", "02-3", "04500", "addr", "Acme",
				"alt");
	}

	/**
	 * The private key is written in its encoded form and the certificate as DER, at the paths secu
	 * names; each test rewrites both because one test deletes the key file.
	 */
	private static void writeOperatorFiles() throws Exception {
		KeyPair kp = TestPki.newKeyPair();
		TestPki.write(new File(secu.KICAkeyFilePath), kp.getPrivate().getEncoded());
		TestPki.write(new File(secu.KICAcertFilePath),
				TestPki.issue("c=KR,o=Test,ou=RA,cn=operator", kp.getPublic(), null, null, -1, 365).getEncoded());
	}

	@Test
	public void regNewUserGivesDnReferenceAndAuthorizationCode() throws Exception {
		writeOperatorFiles();
		String[] r = register(new IssueCertKICA(secu), "8001011234567");
		// The DN is built as cn=name(id) and ou=organization, followed by o=ca,c=kr.
		assertEquals("cn=Park(park01),ou=Acme,o=ca,c=kr", r[0]);
		assertTrue(r[1].matches("\\d{8}"));
		assertTrue(r[2].matches("\\d{16}"));
	}

	@Test
	public void failuresGiveNullAndGetErrMsgSaysWhy() throws Exception {
		writeOperatorFiles();
		IssueCertKICA kica = new IssueCertKICA(secu);
		// A five-digit identity number is refused, a missing key file gives a message naming its
		// path, and a null e-mail also gives null.
		assertNull(register(kica, "12345"));
		assertTrue(kica.getErrMsg().contains("identity number"));
		new File(secu.KICAkeyFilePath).delete();
		assertNull(register(kica, "8001011234567"));
		assertTrue(kica.getErrMsg().contains(secu.KICAkeyFilePath));
		assertNull(new IssueCertKICA(secu).regNewUser("Park", "park01", "8001011234567", null, "02-1", "010-2", "02-3",
				"04500", "addr", "Acme", "alt"));
	}

	@Test
	public void logsOffOrOutFileUnopenable() throws Exception {
		writeOperatorFiles();
		// Sub-log 3: both logs off.
		assertNull(register(new IssueCertKICA(secu, 3), "12345"));
		// Sub-log 2 whose .out file can't be opened: the .err file is still opened.
		File out = TestPki.blockOutLog(secu, 2);
		try {
			assertNull(register(new IssueCertKICA(secu, 2), "12345"));
		} finally {
			out.delete();
		}
	}
}
