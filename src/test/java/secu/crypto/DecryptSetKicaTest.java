/*
 * Tests DecryptSetKica inside ServletRig handlers with form values built as a browser builds them.
 * Each CERT_FIELDS value is encrypted under the shared KEY and IV, and SIGN_DATAS is slot 1's
 * sign-key signature over the signed values. The session helper sets the attributes a key-exchange
 * page leaves, while wrap gives the KEY form that carries key and IV wrapped to a slot's km
 * certificate. The last test uses a plain form to cover charset handling and the empty-string
 * default for missing parameters.
 */
package secu.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static secu.crypto.ServletRig.IV;
import static secu.crypto.ServletRig.KEY;

import java.net.URLEncoder;
import java.security.Signature;

import javax.servlet.http.HttpSession;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import secu.lib.TestPki;
import secu.util.StringUtil;
import signgate.crypto.util.Base64Util;
import signgate.crypto.util.CertUtil;
import signgate.crypto.util.CipherUtil;

public class DecryptSetKicaTest {

	@BeforeClass
	public static void setUp() throws Exception {
		ServletRig.start();
	}

	@AfterClass
	public static void tearDown() throws Exception {
		ServletRig.stop();
	}

	/** What the browser sends: a value under the session key. */
	static String enc(String value) {
		CipherUtil cu = new CipherUtil();
		cu.encryptInit(KEY, IV);
		return Base64Util.encode(cu.encryptUpdate(value.getBytes()));
	}

	/** The user's signature (slot 1's sign key) over the Base64 lines of the signed values. */
	static String sign(String... values) throws Exception {
		Signature s = Signature.getInstance("SHA256withRSA");
		s.initSign(TestPki.slotKeys[0][0].getPrivate());
		for (String v : values) {
			// Each value is Base64-encoded and ended with a newline before it is fed to the
			// signature, and the signature itself is sent as Base64.
			s.update((Base64Util.encode(v.getBytes()) + "\n").getBytes());
		}
		return Base64Util.encode(s.sign());
	}

	/** The session a key-exchange page leaves: key, IV and the user's certificate. */
	static void session(HttpSession s) throws Exception {
		s.setAttribute("SIGNGATE_SE", Base64Util.encode(KEY));
		s.setAttribute("SIGNGATE_IV", Base64Util.encode(IV));
		s.setAttribute("SIGNGATE_CT", CertUtil.derToPem(TestPki.slotCerts[0][0].getEncoded()));
	}

	/** Key and IV as one seed, RSA-wrapped to the slot's km certificate, on one line. */
	static String wrap(byte[] key, byte[] iv, int slot) throws Exception {
		// The 32-byte seed is the 16-byte key followed by the 16-byte IV, and eraseNewLine puts
		// the wrapped result on one line for a form field.
		byte[] seed = new byte[32];
		System.arraycopy(key, 0, seed, 0, 16);
		System.arraycopy(iv, 0, seed, 16, 16);
		// slotCerts is indexed by slot minus one, and index 1 in the inner array is the km
		// certificate, so slot 2 reads slotCerts[1][1].
		return StringUtil.eraseNewLine(CipherUtil.encryptRSA(TestPki.slotCerts[slot - 1][1].getEncoded(), seed));
	}

	@Test
	public void sessionKeyDecryptsCertFieldsAndSignatureVerifies() throws Throwable {
		ServletRig.form((req, res) -> {
			session(req.getSession());
			DecryptSetKica d = new DecryptSetKica(req, true);
			assertEquals("Hong", d.getParameter("name"));
			assertArrayEquals(new String[] {"1", "2"}, d.getParameterValues("acct"));
			assertEquals("plain memo", d.getParameter("memo"));
			assertEquals(1, d.verify());
			// Only SIGN_FIELDS count. getSignedName lists name and memo, each followed by a
			// semicolon, and getSignedText holds their values, decrypted or plain, each ending in
			// a newline. acct is encrypted but not signed, so it is left out.
			assertEquals("name;memo;", d.getSignedName());
			assertEquals("Hong\nplain memo\n", d.getSignedText());
		}, "CERT_FIELDS", "name,acct", "SIGN_FIELDS", "name,memo", "name", enc("Hong"), "acct", enc("1"), "acct",
				enc("2"), "memo", "plain memo", "SIGN_DATAS", sign("Hong", "plain memo"));
	}

	@Test
	public void changedSignedFieldFailsVerification() throws Throwable {
		ServletRig.form((req, res) -> {
			session(req.getSession());
			DecryptSetKica d = new DecryptSetKica(req, true);
			// Both signed fields are read first, as in the passing test. The memo differs from the
			// signed text only in its last letter, so verify gives -1.
			d.getParameter("name");
			d.getParameter("memo");
			assertEquals(-1, d.verify());
		}, "CERT_FIELDS", "name", "SIGN_FIELDS", "name,memo", "name", enc("Hong"), "memo", "plain memO", "SIGN_DATAS",
				sign("Hong", "plain memo"));
	}

	@Test
	public void signedFieldsWithoutCertFieldsVerify() throws Throwable {
		ServletRig.form((req, res) -> {
			session(req.getSession());
			DecryptSetKica d = new DecryptSetKica(req, true);
			assertEquals("plain memo", d.getParameter("memo"));
			assertEquals(1, d.verify());
		}, "SIGN_FIELDS", "memo", "memo", "plain memo", "SIGN_DATAS", sign("plain memo"));
	}

	@Test
	public void keyWrappedToSlot2KmCertDecrypts() throws Throwable {
		// This key is wrapped to slot 1's km certificate, which the decrypting side, using slot 2,
		// cannot open.
		String wrongSlot = wrap(KEY, IV, 1);
		ServletRig.form((req, res) -> {
			DecryptSetKica d = new DecryptSetKica(req, req.getParameter("KEY"));
			assertEquals("Hong", d.getParameter("name"));
			assertArrayEquals(new String[] {"1", "2"}, d.getParameterValues("acct"));
			// A key slot 2 cannot open gives no value, never the cipher text.
			assertNull(new DecryptSetKica(req, wrongSlot).getParameter("name"));
		}, "KEY", wrap(KEY, IV, 2), "CERT_FIELDS", "name,acct", "name", enc("Hong"), "acct", enc("1"), "acct", enc("2"));
	}

	@Test
	public void encodingAndCheckNull() throws Throwable {
		// The body holds the KSC5601 percent-encoding while the header names ISO-8859-1, and the
		// Korean text is checked only after setEncoding.
		byte[] body = ("kor=" + URLEncoder.encode("한글", "KSC5601")).getBytes();
		ServletRig.post("", "application/x-www-form-urlencoded; charset=ISO-8859-1", body, (req, res) -> {
			DecryptSetKica d = new DecryptSetKica(req);
			// A missing parameter gives an empty string until setCheckNull(false), and null after
			// it.
			assertEquals("", d.getParameter("none"));
			d.setCheckNull(false);
			assertNull(d.getParameter("none"));
			d.setEncoding();
			assertEquals("한글", d.getParameter("kor"));
			assertEquals("한글", d.getParameterValues("kor")[0]);
		});
	}
}
