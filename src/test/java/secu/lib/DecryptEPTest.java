package secu.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

import secu.util.StringUtil;
import signgate.crypto.util.CipherUtil;
import signgate.crypto.util.KeyUtil;

public class DecryptEPTest {

	private static Secu secu;
	private static byte[] clientKey;
	private static String oneLineKey;

	@BeforeClass
	public static void setUp() throws Exception {
		secu = TestPki.secu();
		// The client's own key (here slot 1's km pair), encrypted under its password, sent on one line.
		clientKey = TestPki.encryptKey(TestPki.slotKeys[0][1].getPrivate(), "client-pw 비밀");
		oneLineKey = StringUtil.chngNewLine(KeyUtil.derToPem(clientKey));
	}

	@Test
	public void envelopeGivesKeyPemAndPassword() throws Exception {
		String encPassword = CipherUtil.encryptRSA(secu.getDerCertInfo(2, 1), "client-pw 비밀".getBytes());
		String[] r = new DecryptEP(secu).decryptEP(encPassword + "|" + oneLineKey);
		assertArrayEquals(clientKey, KeyUtil.pemToDer(r[0]));
		assertEquals("client-pw 비밀", r[1]);
		// The two open what was sent to the client's certificate.
		String toClient = CipherUtil.encryptRSA(TestPki.slotCerts[0][1].getEncoded(), "data".getBytes());
		assertArrayEquals("data".getBytes(), CipherUtil.decryptRSA(KeyUtil.pemToDer(r[0]), r[1], toClient));
	}

	@Test
	public void noSeparatorWrongKeyOrNoInputGivesNull() {
		DecryptEP ep = new DecryptEP(secu);
		String encPassword = CipherUtil.encryptRSA(secu.getDerCertInfo(2, 1), "pw".getBytes());
		assertNull(ep.decryptEP(encPassword + oneLineKey));
		// Encrypted to slot 1's km certificate; DecryptEP opens with slot 2's.
		assertNull(ep.decryptEP(CipherUtil.encryptRSA(secu.getDerCertInfo(1, 1), "pw".getBytes()) + "|" + oneLineKey));
		assertNull(ep.decryptEP(null));
	}
}
