/*
 * Tests LoginCredential. create() signs login info and validate, called on another instance,
 * returns its 14-digit time and keeps the sender's certificate, DN and serial. The form made by
 * create(slot, 0) is checked with the sender's certificate passed in and gives a boolean. Tampered
 * or foreign input gives null or false and keeps no certificate; isValid then checks the kept or
 * given certificate against the test CA.
 */
package secu.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

import signgate.crypto.util.Base64Util;

public class LoginCredentialTest {

	private static Secu secu;

	@BeforeClass
	public static void setUp() {
		secu = TestPki.secu();
	}

	/**
	 * Login info is Base64 text, and these helpers decode and re-encode it so that the tests can
	 * alter it.
	 */
	private static String decoded(String loginInfo) {
		return new String(Base64Util.decode(loginInfo));
	}

	private static String encoded(String text) {
		return Base64Util.encode(text.getBytes());
	}

	@Test
	public void createdLoginInfoValidatesToItsTimeAndKeepsTheCertificate() {
		String before = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		String info = new LoginCredential(secu).create();
		LoginCredential server = new LoginCredential(secu, 1);
		String time = server.validate(info);
		// A plain string comparison orders times correctly because both use the fixed-width
		// pattern yyyyMMddHHmmss.
		assertTrue(time.matches("\\d{14}") && time.compareTo(before) >= 0);
		// create() with no slot signs with slot 1, so slot 1's certificate and serial are the ones
		// kept.
		assertEquals(secu.getPemSignCertInfo(1), server.getLoginCert());
		assertEquals("cn=server1 sign,ou=Server,o=Test,c=KR", server.getLoginCertDN());
		assertEquals(TestPki.slotCerts[0][0].getSerialNumber().toString(), server.getLoginCertSN());
		assertTrue(server.validate(new LoginCredential(secu).create(2)).matches("\\d{14}"));
		assertEquals(secu.getPemSignCertInfo(2), server.getLoginCert());
	}

	@Test
	public void composedLoginInfoValidatesWithTheSenderCertificate() {
		String info = new LoginCredential(secu, "SHA256withRSA").create(2, 0);
		LoginCredential server = new LoginCredential(secu, "SHA256withRSA", 1);
		assertTrue(server.validate(secu.getPemSignCertInfo(2), info));
		assertEquals(secu.getPemSignCertInfo(2), server.getLoginCert());
	}

	@Test
	public void tamperedLoginInfoFails() {
		LoginCredential server = new LoginCredential(secu);
		String g2b = decoded(new LoginCredential(secu).create(1));
		// If the time follows the first '|', the character 14 positions on is its last digit;
		// flipping it between '0' and '1' changes the time by one second and breaks the signature.
		int cut = g2b.indexOf('|') + 14;
		String otherTime = g2b.substring(0, cut) + (g2b.charAt(cut) == '0' ? '1' : '0') + g2b.substring(cut + 1);
		assertNull(server.validate(encoded(otherTime)));
		assertNull(server.validate("bm90IGxvZ2luIGluZm8="));
		assertNull(server.getLoginCert());

		String info = new LoginCredential(secu).create(2, 0);
		// Using the wrong sender certificate, adding a prefix, or dropping everything up to the
		// first '|' each fail, as does null.
		assertFalse(server.validate(secu.getPemSignCertInfo(1), info));
		String composed = decoded(info);
		assertFalse(server.validate(secu.getPemSignCertInfo(2), encoded("x" + composed)));
		assertFalse(server.validate(secu.getPemSignCertInfo(2), encoded(composed.substring(composed.indexOf('|') + 1))));
		assertFalse(server.validate(secu.getPemSignCertInfo(2), null));
		assertNull(server.getLoginCert());
	}

	@Test
	public void keptCertificateIsCheckedAgainstTheTrustedCa() throws Exception {
		LoginCredential server = new LoginCredential(secu);
		// With no certificate kept, isValid() is false; after a successful validate it checks the
		// kept certificate.
		assertFalse(server.isValid());
		server.validate(new LoginCredential(secu).create());
		assertTrue(server.isValid());
		assertTrue(server.isValid(secu.getPemSignCertInfo(2)));
		assertTrue(server.isValid(secu.getDerCertInfo(2, 1)));
		assertFalse(server.isValid((String) null));

		java.security.KeyPair other = TestPki.newKeyPair();
		java.security.cert.X509Certificate foreign = TestPki.issue("c=KR,o=Test,ou=Server,cn=foreign",
				other.getPublic(), TestPki.caCert, other.getPrivate(), -1, 30);
		// This certificate names the test CA but is signed by its own key, so it fails the CA
		// check.
		assertFalse(server.isValid(foreign.getEncoded()));
	}
}
