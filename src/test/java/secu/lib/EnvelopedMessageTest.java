/*
 * Tests EnvelopedMessage in each of its modes: a session-key round trip, a client envelope whose
 * key is wrapped to slot 2's km certificate, separate key unwrapping, data encrypted with RSA
 * alone, a raw key and IV, and failures that return null. clientEnvelope plays the client and
 * returns the wrapped key followed by two encrypted pieces. An object is set up with encryptInit
 * or decryptInit before its Update calls.
 */
package secu.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

import signgate.crypto.util.Base64Util;
import signgate.crypto.util.CipherUtil;

public class EnvelopedMessageTest {

	/**
	 * KO has multi-byte characters and ASCII has single-byte ones, and clientEnvelope sends one as
	 * a String and the other as bytes.
	 */
	private static final String KO = "전자봉투 시험 문장입니다";
	private static final String ASCII = "plain ascii text, 0123456789";

	private static Secu secu;

	@BeforeClass
	public static void setUp() {
		secu = TestPki.secu();
	}

	/** The client's side: an envelope to the km certificate of slot 2, two pieces. */
	private static String[] clientEnvelope() {
		// The array order is the wrapped key, then the KO piece, then the ASCII piece, and the
		// tests index it that way.
		EnvelopedMessage client = new EnvelopedMessage(secu);
		String encKey = client.encryptInit(secu.getPemKmCertInfo(2));
		String[] out = {encKey, client.encryptUpdate(KO), client.encryptUpdate(ASCII.getBytes())};
		client.encryptFinal();
		return out;
	}

	@Test
	public void sessionKeyRoundTrip() {
		EnvelopedMessage em = new EnvelopedMessage(secu);
		for (String text : new String[] {KO, ASCII}) {
			String enc = em.encrypt(text);
			// The ciphertext must not contain the text, and a separate instance decrypts it, so
			// decrypt does not depend on the encrypting object.
			assertFalse(new String(Base64Util.decode(enc)).contains(text));
			assertEquals(text, new EnvelopedMessage(secu).decrypt(enc));
		}
	}

	@Test
	public void clientEnvelopeOpenedWithSlotKeyAndAnsweredUnderTheSameKey() {
		String[] env = clientEnvelope();
		EnvelopedMessage server = new EnvelopedMessage(secu);
		server.decryptInit(2, 1, env[0]);
		assertEquals(KO, server.decryptUpdate(env[1]));
		assertArrayEquals(ASCII.getBytes(), server.decryptUpdateBytes(env[2]));
		server.decryptFinal();

		// encryptInit given the client's wrapped key returns that key unchanged, and the client
		// opens the reply with it, so both sides use one session key.
		assertEquals(env[0], server.encryptInit(2, 1, env[0]));
		String reply = server.encryptUpdate("답장 reply");
		server.encryptFinal();
		EnvelopedMessage client = new EnvelopedMessage(secu);
		client.decryptInit(2, 1, env[0]);
		assertEquals("답장 reply", client.decryptUpdate(reply));
	}

	@Test
	public void unwrappedKeyOpensTheEnvelope() {
		String[] env = clientEnvelope();
		EnvelopedMessage server = new EnvelopedMessage(secu);
		// decryptKey and decryptKeyBytes return the unwrapped key in a form that decryptInit
		// accepts in place of a slot and wrapped key.
		server.decryptInit(server.decryptKey(2, env[0]));
		assertEquals(KO, server.decryptUpdate(env[1]));
		server.decryptInit(server.decryptKeyBytes(2, 1, env[0]));
		assertEquals(ASCII, server.decryptUpdate(env[2]));
	}

	@Test
	public void rsaOnlyDataToTheKmCertificate() {
		String data = CipherUtil.encryptRSA(secu.getDerCertInfo(2, 1), KO.getBytes());
		assertEquals(KO, new EnvelopedMessage(secu).decrypt(2, 1, data));
	}

	@Test
	public void rawKeyAndInitVector() {
		byte[] key = "0123456789abcdef".getBytes();
		byte[] iv = "fedcba9876543210".getBytes();
		EnvelopedMessage em = new EnvelopedMessage(secu);
		em.encryptInit(key, iv);
		String enc = em.encryptUpdate(KO);
		em.encryptFinal();
		em.decryptInit(key, iv);
		assertEquals(KO, em.decryptUpdate(enc));
		em.decryptInit(key, "another.iv.value".getBytes());
		// A different IV gives different text back, not null.
		assertFalse(KO.equals(em.decryptUpdate(enc)));
	}

	@Test
	public void wrongKeyTamperedPieceOrSlotWithoutPasswordGiveNull() {
		String[] env = clientEnvelope();
		EnvelopedMessage em = new EnvelopedMessage(secu);
		// Wrapped to slot 2's km key, opened with slot 1's.
		assertNull(em.decryptKey(1, env[0]));
		em.decryptInit(1, 1, env[0]);
		assertNull(em.decryptUpdate(env[1]));
		assertNull(em.decrypt(1, 1, CipherUtil.encryptRSA(secu.getDerCertInfo(2, 1), KO.getBytes())));

		// A 16-byte piece ends in a block of padding only; changing the block before it breaks that.
		em.encryptInit(2, 1, env[0]);
		byte[] piece = Base64Util.decode(em.encryptUpdate("sixteen bytes..."));
		piece[15] ^= (byte) 0xff;
		em.decryptInit(2, 1, env[0]);
		assertNull(em.decryptUpdate(Base64Util.encode(piece)));

		// Slot 3 has no password, so each of these calls gives null, and encryptUpdate after that
		// failed encryptInit gives null as well.
		assertNull(em.decryptKey(3, 1, env[0]));
		assertNull(em.decryptKeyBytes(3, env[0]));
		assertNull(em.decrypt(3, 1, env[0]));
		assertNull(em.encryptInit(3, 1, env[0]));
		assertNull(em.encryptUpdate(ASCII));
	}

	@Test
	public void failuresWithLoggingOffGiveNull() {
		// Sub-log 3 has output and error logging off.
		EnvelopedMessage em = new EnvelopedMessage(secu, 3);
		// encryptUpdate with no earlier init returns null instead of throwing, even with nothing
		// logged.
		assertNull(em.encryptUpdate(ASCII));
		assertNull(em.decryptKey(3, 1, "no key for slot 3"));
	}
}
