/*
 * Tests the streaming sign-and-envelope API. send has slot 1 make a session key for slot 2's km
 * certificate, encrypt a string and a file, then sign. The receiver calls decryptInit or
 * decryptInitEP with the encrypted key and the sender's certificate, then decryptUpdate for each
 * piece in the same order, then decryptFinal with the signature. Every piece given to
 * encryptUpdate counts toward the signature, so an extra piece changes it. Files go to a shared
 * sae folder under TestPki.HOME.
 */
package secu.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import secu.util.StringUtil;
import signgate.crypto.util.CipherUtil;

public class SignAndEnvMessageTest {

	/**
	 * Korean text makes sure non-ASCII strings survive the round trip.
	 */
	private static final String TEXT = "계좌=123-45;금액=1000";
	private static Secu secu;
	private static File dir;
	private static byte[] fileData;

	@BeforeClass
	public static void setUp() throws Exception {
		secu = TestPki.secu();
		dir = new File(TestPki.HOME, "sae");
		dir.mkdirs();
		// The cast to byte wraps i*7, so the 2500 bytes cover every byte value and are not valid
		// text; 2500 is not a multiple of 8 or 16.
		fileData = new byte[2500];
		for (int i = 0; i < fileData.length; i++) {
			fileData[i] = (byte) (i * 7);
		}
		Files.write(new File(dir, "org.bin").toPath(), fileData);
	}

	/**
	 * Slot 1 signs a string, a file and any extra strings for slot 2's km certificate:
	 * {encKey, encText, signature}.
	 */
	private static String[] send(String tag, String... extra) {
		SignAndEnvMessage sender = new SignAndEnvMessage(secu);
		// The result is the encrypted session key, which the receiver needs to open everything
		// else.
		String encKey = sender.encryptInit(1, 0, secu.getPemKmCertInfo(2), null);
		assertNotNull(encKey);
		String encText = sender.encryptUpdate(TEXT);
		// Deleting first lets the call below use replace false without being refused because of a
		// file left by an earlier run.
		new File(dir, tag + ".enc").delete();
		assertTrue(sender.encryptUpdate(new File(dir, "org.bin").getPath(), new File(dir, tag + ".enc").getPath(), false));
		for (String s : extra) {
			sender.encryptUpdate(s);
		}
		// encryptFinal returns the signature over every piece given to encryptUpdate since the
		// init call.
		return new String[] {encKey, encText, sender.encryptFinal()};
	}

	/** What a client sends: slot 2's km key password RSA-encrypted to that key, '|', the key PEM on one line. */
	private static String keyInfo() {
		// Unlike the P7 helper, the key here is slot 2's own km private key, and its password is
		// encrypted to slot 2's km certificate.
		return CipherUtil.encryptRSA(secu.getDerCertInfo(2, 1), TestPki.PASSWORD.getBytes()) + "|"
				+ StringUtil.chngNewLine(secu.getPemPriInfo(2, 1));
	}

	/** Opens what send gave with the receiver set up by init; true when the signature holds. */
	private static boolean open(SignAndEnvMessage receiver, String tag, String encText, String signature)
			throws Exception {
		assertEquals(TEXT, receiver.decryptUpdate(encText));
		File out = new File(dir, tag + ".out");
		// Replace is true, so running the same tag again can overwrite the earlier output.
		assertTrue(receiver.decryptUpdate(new File(dir, tag + ".enc").getPath(), out.getPath(), true));
		assertEquals(new String(fileData, "ISO-8859-1"), new String(Files.readAllBytes(out.toPath()), "ISO-8859-1"));
		// The signature only checks out when every piece was decrypted in the order it was sent.
		return receiver.decryptFinal(signature);
	}

	@Test
	public void signsAndEnvelopesStringAndFileForTheReceiver() throws Exception {
		String[] m = send("a");
		SignAndEnvMessage receiver = new SignAndEnvMessage(secu, 1);
		// Slot 2's km key (index 1) opens the session key, and slot 1's sign certificate checks
		// the signature.
		receiver.decryptInit(2, 1, m[0], secu.getPemSignCertInfo(1));
		assertTrue(open(receiver, "a", m[1], m[2]));
	}

	@Test
	public void repliesUnderTheReceivedKeyWithFiveArgumentInit() {
		String encKey = send("b")[0];
		SignAndEnvMessage replier = new SignAndEnvMessage(secu);
		// The five-argument init reuses the received session key and returns it unchanged, so the
		// reply goes under the same key and is signed with slot 2's key 0.
		assertEquals(encKey, replier.encryptInit(2, 0, 1, null, encKey));
		String encReply = replier.encryptUpdate("reply");
		String sig = replier.encryptFinal();
		SignAndEnvMessage reader = new SignAndEnvMessage(secu);
		// The reader checks against slot 2's sign certificate, because slot 2 signed the reply.
		reader.decryptInit(2, 1, encKey, secu.getPemSignCertInfo(2));
		assertEquals("reply", reader.decryptUpdate(encReply));
		assertTrue(reader.decryptFinal(sig));
	}

	@Test
	public void opensWithKeyInformationSentByTheClient() throws Exception {
		String[] m = send("c");
		SignAndEnvMessage receiver = new SignAndEnvMessage(secu);
		receiver.decryptInitEP(keyInfo(), m[0], secu.getPemSignCertInfo(1));
		assertTrue(open(receiver, "c", m[1], m[2]));
	}

	@Test
	public void tamperedDataOrWrongSenderFails() throws Exception {
		String[] m = send("d");
		String[] other = send("e", "dropped piece");
		SignAndEnvMessage receiver = new SignAndEnvMessage(secu);
		receiver.decryptInit(2, 1, m[0], secu.getPemSignCertInfo(1));
		// The other message's signature also covers an extra piece, so it cannot match these
		// pieces.
		assertFalse(open(receiver, "d", m[1], other[2]));
		// The right signature with the wrong sender's certificate must also fail.
		receiver.decryptInit(2, 1, m[0], secu.getPemSignCertInfo(2));
		assertFalse(open(receiver, "d", m[1], m[2]));
		// d.out already exists from the opens above and replace is false, so this call must give
		// false.
		assertFalse(receiver.decryptUpdate(new File(dir, "org.bin").getPath(), new File(dir, "d.out").getPath(), false));
		// Slot 3 has no password, so encryptInit gives null.
		assertNull(new SignAndEnvMessage(secu).encryptInit(3, 0, secu.getPemKmCertInfo(2), null));
	}

	@Test
	public void namedEnvelopeAlgorithmOpensWithBothInits() {
		// The third constructor argument names the envelope algorithm, and sender and receiver
		// both name it.
		SignAndEnvMessage sender = new SignAndEnvMessage(secu, null, "ARIA");
		String encKey = sender.encryptInit(1, 0, secu.getPemKmCertInfo(2), null);
		String encText = sender.encryptUpdate(TEXT);
		String signature = sender.encryptFinal();
		SignAndEnvMessage receiver = new SignAndEnvMessage(secu, null, "ARIA");
		receiver.decryptInit(2, 1, encKey, secu.getPemSignCertInfo(1));
		assertEquals(TEXT, receiver.decryptUpdate(encText));
		assertTrue(receiver.decryptFinal(signature));
		receiver.decryptInitEP(keyInfo(), encKey, secu.getPemSignCertInfo(1));
		assertEquals(TEXT, receiver.decryptUpdate(encText));
	}

	@Test
	public void missingSeedKeyOrSenderCertificateIsRefusedWithoutThrowing() {
		String encKey = send("f")[0];
		SignAndEnvMessage receiver = new SignAndEnvMessage(secu);
		// A null session key or a null sender certificate must not throw at init, and decryptFinal
		// then gives false.
		receiver.decryptInitEP(keyInfo(), null, secu.getPemSignCertInfo(1));
		receiver.decryptInitEP(keyInfo(), encKey, null);
		receiver.decryptInit(2, 1, encKey, null);
		assertFalse(receiver.decryptFinal("no signature"));
	}

	@Test
	public void unopenableOutLogStillOpensTheErrorLog() {
		// Log 2 has both logs on; a directory where its .out file goes makes that file unopenable.
		File out = TestPki.blockOutLog(secu, 2);
		try {
			// Without an init, decryptFinal gives false even though the out log cannot be opened.
			assertFalse(new SignAndEnvMessage(secu, 2).decryptFinal("no init"));
		} finally {
			out.delete();
		}
	}
}
