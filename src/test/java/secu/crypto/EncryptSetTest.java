/*
 * Tests what EncryptSet and EncryptSetKica write by opening it the browser's way. open takes the
 * quoted script value, turns escaped newlines back, Base64-decodes it and decrypts with KEY,
 * adding the IV for EncryptSetKica. Signatures from getSignedData are checked against slot 2's
 * sign certificate through SignedMessage. The last test leaves the session empty so the plain-text
 * path is taken.
 */
package secu.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static secu.crypto.ServletRig.IV;
import static secu.crypto.ServletRig.KEY;

import javax.servlet.http.HttpServletRequest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import secu.lib.SignedMessage;
import secu.lib.TestPki;
import signgate.crypto.util.Base64Util;
import signgate.crypto.util.CertUtil;
import signgate.crypto.util.CipherUtil;

/** EncryptSet (key only, from SIGNGATE_SE) and EncryptSetKica (key and IV). */
public class EncryptSetTest {

	@BeforeClass
	public static void setUp() throws Exception {
		ServletRig.start();
	}

	@AfterClass
	public static void tearDown() throws Exception {
		ServletRig.stop();
	}

	/** The browser's side: the quoted value of a script (or the bare value) opened with the key. */
	static String open(String written, byte[] iv) {
		// A string with no quote is taken whole as the Base64 value, since getSignedData(String)
		// and getEncryptData return it bare.
		int q = written.indexOf('\'');
		String b64 = q < 0 ? written : written.substring(q + 1, written.lastIndexOf('\''));
		CipherUtil cu = new CipherUtil();
		if (iv == null) {
			cu.decryptInit(KEY);
		} else {
			cu.decryptInit(KEY, iv);
		}
		// The script form writes Base64 line breaks as backslash and n, so these are turned back
		// into newlines before decoding.
		return new String(cu.decryptUpdate(Base64Util.decode(b64.replace("\\n", "\n"))));
	}

	static boolean signedBySlot2(String signature, String text) throws Exception {
		SignedMessage sm = new SignedMessage(TestPki.secu());
		// slotCerts[1][0] is slot 2's sign certificate.
		sm.verifyInit(CertUtil.derToPem(TestPki.slotCerts[1][0].getEncoded()));
		sm.verifyUpdate(text);
		return sm.verifyFinal(signature);
	}

	static void session(HttpServletRequest req, boolean withIv) {
		req.getSession().setAttribute("SIGNGATE_SE", Base64Util.encode(KEY));
		if (withIv) {
			req.getSession().setAttribute("SIGNGATE_IV", Base64Util.encode(IV));
		}
	}

	@Test
	public void encryptSetWritesWhatTheSessionKeyOpensAndSigns() throws Throwable {
		ServletRig.form((req, res) -> {
			session(req, false);
			EncryptSet es = new EncryptSet(req, true);
			String page = es.getEncryptedData("alpha");
			// The page is passed as the assertion message, so a failure shows what was written.
			assertTrue(page, page.startsWith("<script>decryptPrint('") && page.endsWith("');</script>"));
			assertEquals("alpha", open(page, null));
			page = es.getEncryptedData("f.x", "beta");
			assertTrue(page, page.startsWith("<script>decryptedData(f.x, '"));
			assertEquals("beta", open(page, null));
			assertEquals("gamma", open(es.getSignedData("gamma"), null));
			assertEquals("delta", open(es.getEncryptData("delta"), null));
			// getSignedData() gives the signature of the text last passed to
			// getSignedData(String), here "gamma", even with getEncryptData called in between.
			assertTrue(signedBySlot2(es.getSignedData(), "gamma"));
		});
	}

	@Test
	public void encryptSetKicaWritesWhatSessionKeyAndIvOpenAndSigns() throws Throwable {
		ServletRig.form((req, res) -> {
			session(req, true);
			EncryptSetKica es = new EncryptSetKica(req, true);
			String page = es.getEncryptedData("alpha");
			// EncryptSetKica's script must hold no escaped newline.
			assertTrue(page, page.startsWith("<script>decryptPrint('") && page.indexOf("\\n") < 0);
			assertEquals("alpha", open(page, IV));
			page = es.getEncryptedData("f.x", "beta");
			assertTrue(page, page.startsWith("<script>decryptedData(f.x, '"));
			assertEquals("beta", open(page, IV));
			assertEquals("gamma", open(es.getSignedData("gamma"), IV));
			assertTrue(signedBySlot2(es.getSignedData(), "gamma"));
		});
	}

	@Test
	public void keyWrappedToSlot2KmCert() throws Throwable {
		String wrapped = DecryptSetKicaTest.wrap(KEY, IV, 2);
		ServletRig.form((req, res) -> {
			// With the key wrapped to slot 2, EncryptSet also encrypts with the unwrapped IV, as
			// opening with IV shows.
			assertEquals("w1", open(new EncryptSet(req, wrapped).getEncryptData("w1"), IV));
			assertEquals("w2", open(new EncryptSetKica(req, wrapped).getEncryptData("w2"), IV));
		});
	}

	@Test
	public void withoutSessionKeyPlainTextComesBack() throws Throwable {
		ServletRig.form((req, res) -> {
			EncryptSet es = new EncryptSet(req, true);
			assertEquals("a<b", es.getEncryptedData("a<b"));
			assertEquals("<script>f.x.value='it\\'s \\u003Cb\\u003E';</script>", es.getEncryptedData("f.x", "it's <b>"));
			assertEquals("m", es.getSignedData("m"));
			assertTrue(signedBySlot2(es.getSignedData(), "m"));
			EncryptSetKica esk = new EncryptSetKica(req);
			assertEquals("a<b", esk.getEncryptedData("a<b"));
			// EncryptSetKica's plain script keeps a newline as an escaped \n. With nothing passed
			// to getSignedData(String), getSignedData() is null.
			assertEquals("<script>f.x.value='x\\n';</script>", esk.getEncryptedData("f.x", "x\n"));
			assertNull(esk.getSignedData());
		});
	}
}
