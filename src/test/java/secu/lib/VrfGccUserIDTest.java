/*
 * Checks VrfGccUserID and CertInfo's GCC user-ID check against the in-process directory of
 * TestLdap, and VrfGccUserID's result when its output log cannot be opened. The first test
 * publishes a certificate and an oucode under one DN, then replaces the certificate to show that
 * the check matches the exact published certificate, not just its DN.
 */
package secu.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.security.cert.X509Certificate;

import org.junit.Test;

import signgate.crypto.util.CertUtil;

public class VrfGccUserIDTest {

	@Test
	public void certificateMustBeTheOnePublishedUnderItsDN() throws Exception {
		Secu secu = TestPki.secu();
		TestLdap.start();
		// The DN is written cn first, the reverse of the order passed to issue, which is the order
		// CertUtil reports DNs in.
		String dn = "cn=gcc1,ou=MOIS,o=Government of Korea,c=KR";
		X509Certificate cert = TestPki.issue("c=KR,o=Government of Korea,ou=MOIS,cn=gcc1",
				TestPki.newKeyPair().getPublic(), null, null, -1, 365);
		String pem = CertUtil.derToPem(cert.getEncoded());
		TestLdap.put(dn, "signCertificate;binary", cert.getEncoded());
		TestLdap.put(dn, "oucode", "1741000".getBytes("UTF-8"));

		VrfGccUserID v = new VrfGccUserID(secu);
		assertTrue(v.ValidateUserID(pem, "1741000"));
		assertArrayEquals("1741000".getBytes("UTF-8"), v.getCode(dn));
		CertInfo ci = new CertInfo(secu, pem);
		assertTrue(ci.getCertInfoDN());
		assertTrue(ci.ValidateUserIDGCC("1741000", "", null));

		// Reissued: the directory now holds another certificate under the same DN.
		TestLdap.put(dn, "signCertificate;binary", TestPki.issue("c=KR,o=Government of Korea,ou=MOIS,cn=gcc1",
				TestPki.newKeyPair().getPublic(), null, null, -1, 365).getEncoded());
		assertFalse(v.ValidateUserID(pem, "1741000"));
		assertFalse(ci.ValidateUserIDGCC("1741000", "", null));
	}

	@Test
	public void outFileUnopenable() throws Exception {
		TestPki.setUp();
		Secu secu = new Secu(2);
		// blockOutLog puts a directory where log 2's .out file goes, so opening it fails;
		// getSerialNumber must still return null for input that is not a certificate, and the
		// finally removes the directory.
		File out = TestPki.blockOutLog(secu, 2);
		try {
			assertNull(new VrfGccUserID(secu).getSerialNumber("not a certificate"));
		} finally {
			out.delete();
		}
	}
}
