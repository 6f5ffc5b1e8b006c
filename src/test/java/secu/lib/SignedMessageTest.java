/*
 * Tests detached signing over a list of values: signInit takes a slot and key index, signUpdate
 * takes each value in order, and signFinal gives the signature. verifyInit takes the signer's PEM
 * certificate, the same values follow in the same order, and verifyFinal checks the signature; the
 * verifier logs to sub-log 1.
 */
package secu.lib;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class SignedMessageTest {

	private static Secu secu;

	@BeforeClass
	public static void setUp() {
		secu = TestPki.secu();
	}

	private static String sign(String... values) {
		SignedMessage sm = new SignedMessage(secu);
		// signInit gives false when the slot's key cannot be loaded, as for slot 3 below.
		assertTrue(sm.signInit(2, 0));
		for (String v : values) {
			sm.signUpdate(v);
		}
		return sm.signFinal();
	}

	private static boolean verify(String cert, String sig, String... values) {
		SignedMessage sm = new SignedMessage(secu, 1);
		sm.verifyInit(cert);
		for (String v : values) {
			sm.verifyUpdate(v);
		}
		return sm.verifyFinal(sig);
	}

	@Test
	public void signsValuesWithSlotKeyAndVerifiesWithItsCertificate() {
		String sig = sign("name=홍길동", "amount=1000", "account=123-45");
		assertNotNull(sig);
		assertTrue(verify(secu.getPemSignCertInfo(2), sig, "name=홍길동", "amount=1000", "account=123-45"));
	}

	@Test
	public void changedValueOtherCertificateOrMissingKeyFails() {
		String sig = sign("a", "b", "c");
		// A change of case in one value, the wrong signer's certificate, or text that is not a
		// signature each give false.
		assertFalse(verify(secu.getPemSignCertInfo(2), sig, "a", "b", "C"));
		assertFalse(verify(secu.getPemSignCertInfo(1), sig, "a", "b", "c"));
		assertFalse(verify(secu.getPemSignCertInfo(2), "not a signature", "a", "b", "c"));
		assertFalse(new SignedMessage(secu).signInit(3, 0));
	}

	@Test
	public void failureWithLoggingOffGivesFalse() {
		// Sub-log 3 has output and error logging off.
		assertFalse(new SignedMessage(secu, 3).signInit(3, 0));
	}
}
