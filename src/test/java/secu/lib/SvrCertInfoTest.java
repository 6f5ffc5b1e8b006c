/*
 * Reads a slot's server certificate fields through SvrCertInfo and checks what happens when a slot
 * lacks its files while the out log cannot be opened.
 */
package secu.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class SvrCertInfoTest {

	@Test
	public void slotTwoServerCertificate() throws Exception {
		SvrCertInfo s = new SvrCertInfo(TestPki.secu(), 2, 0);
		// DNs come back with lower-case attribute names, joined by commas without spaces.
		assertEquals("cn=server2 sign,ou=Server,o=Test,c=KR", s.getCertDN());
		assertEquals(TestPki.slotCerts[1][0].getSerialNumber().toString(), s.getSerialNumber());
		assertEquals("cn=Test Root CA,ou=Test CA,o=Test,c=KR", s.getIssuerDN());
		assertTrue(s.isValid());
	}

	@Test
	public void missingSlotWithOutFileUnopenable() throws Exception {
		TestPki.setUp();
		// A Secu of its own on sub-log 2, whose .out file blockOutLog makes unopenable; the
		// finally block deletes the blocker so later tests can log again.
		Secu secu = new Secu(2);
		File out = TestPki.blockOutLog(secu, 2);
		try {
			assertNull(new SvrCertInfo(secu, 3, 0).getCertDN());
		} finally {
			out.delete();
		}
	}
}
