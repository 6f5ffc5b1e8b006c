/*
 * Tests messages signed by one slot's key and enveloped to another slot's km certificate. They are
 * opened either with a local slot key or with key information sent by a client: an RSA-encrypted
 * password, '|', then a one-line key PEM. The tests cover string, file and in-object forms,
 * refusal to overwrite, a SignedData altered inside a valid envelope, and whether the plaintext
 * reaches the sub-log output file.
 */
package secu.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static secu.lib.P7SignedMessageTest.read;
import static secu.lib.P7SignedMessageTest.write;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;

import secu.util.StringUtil;
import signgate.crypto.util.Base64Util;
import signgate.crypto.util.CipherUtil;
import signgate.crypto.util.KeyUtil;

public class P7SignAndEnvMessageTest {

	private static Secu secu;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void setUp() {
		secu = TestPki.secu();
	}

	/** What a client sends: its password RSA-encrypted to encryptTo (the server's km certificate), '|', its key PEM on one line. */
	static String keyInfo(byte[] encryptTo, String password) throws Exception {
		// The key is the km private key at slotKeys[0][1], the one matching slot 1's km
		// certificate that the messages below are enveloped to, stored encrypted under the
		// password; the receiver must RSA-decrypt the password before it can unlock the key.
		byte[] key = TestPki.encryptKey(TestPki.slotKeys[0][1].getPrivate(), password);
		// The password is encrypted to encryptTo, and chngNewLine flattens the PEM so the whole
		// value stays on one line.
		return CipherUtil.encryptRSA(encryptTo, password.getBytes()) + "|"
				+ StringUtil.chngNewLine(KeyUtil.derToPem(key));
	}

	@Test
	public void signsWithSlot2AndOpensWithTheRecipientSlot() throws Exception {
		P7SignAndEnvMessage p7 = new P7SignAndEnvMessage(secu);
		String msg = p7.create(2, 0, secu.getPemKmCertInfo(1), "contract text");
		assertTrue(msg.endsWith("\n"));
		assertEquals("contract text", p7.verify(1, 1, msg));
		// Slot 2 signed the message but it is enveloped to slot 1, so slot 2's km key cannot open
		// it.
		assertNull(p7.verify(2, 1, msg));

		File org = write(tmp.newFile("org.txt"), "contract file\n");
		File save = new File(tmp.getRoot(), "msg.p7");
		File out = new File(tmp.getRoot(), "out.txt");
		assertTrue(p7.create(2, 0, secu.getPemKmCertInfo(1), org.getPath(), save.getPath(), false));
		assertTrue(p7.verify(1, 1, save.getPath(), out.getPath(), false));
		assertArrayEquals(Files.readAllBytes(org.toPath()), Files.readAllBytes(out.toPath()));

		assertTrue(p7.create(2, 0, secu.getPemKmCertInfo(1), "kept", null, null, false));
		assertTrue(p7.verify(1, 1, p7.getP7SignAndEnvMsg(), null, null, false));
		assertEquals("kept", p7.getOrgData());
	}

	@Test
	public void opensWithKeyInformationSentByTheClient() throws Exception {
		P7SignAndEnvMessage p7 = new P7SignAndEnvMessage(secu);
		// The password is encrypted to slot 2's km certificate, which acts as the server here,
		// while the key inside is the one the envelope targets.
		String info = keyInfo(secu.getDerCertInfo(2, 1), "client-pass");
		String msg = p7.create(2, 0, secu.getPemKmCertInfo(1), "bid 5000");
		assertEquals("bid 5000", p7.verify(info, msg));

		File save = write(tmp.newFile("msg.p7"), msg);
		File out = new File(tmp.getRoot(), "out.txt");
		assertTrue(p7.verify(info, save.getPath(), out.getPath(), false));
		assertEquals("bid 5000", read(out));
	}

	@Test
	public void keyInformationNotForThisServerOrWrongPasswordFails() throws Exception {
		P7SignAndEnvMessage p7 = new P7SignAndEnvMessage(secu);
		String msg = p7.create(2, 0, secu.getPemKmCertInfo(1), "bid 5000");
		// Encrypted to slot 1's certificate instead, the password cannot be recovered with the
		// server's key, so verify gives null.
		assertNull(p7.verify(keyInfo(secu.getDerCertInfo(1, 1), "client-pass"), msg));
		String info = keyInfo(secu.getDerCertInfo(2, 1), "client-pass");
		// The key PEM is kept by reusing everything from '|' on, and only the encrypted password
		// is swapped, so the failure comes from the wrong password alone.
		String wrongPass = CipherUtil.encryptRSA(secu.getDerCertInfo(2, 1), "other".getBytes())
				+ info.substring(info.indexOf('|'));
		assertNull(p7.verify(wrongPass, msg));
		// Without '|' the key information cannot be split, and verify gives null.
		assertNull(p7.verify("no separator", msg));

		File save = write(tmp.newFile("msg.p7"), msg);
		File out = new File(tmp.getRoot(), "out.txt");
		assertFalse(p7.verify(wrongPass, save.getPath(), out.getPath(), false));
		assertFalse(out.exists());
	}

	/** A SignedData enveloped to slot 1's km certificate outside the code under test. */
	static String envelope(byte[] signedData) throws Exception {
		CMSEnvelopedDataGenerator gen = new CMSEnvelopedDataGenerator();
		// slotCerts[0][1] is slot 1's km certificate, matching the verify(1, 1, ...) calls below.
		gen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(TestPki.slotCerts[0][1]).setProvider("BC"));
		// The content type is marked signedData, so after decryption the bytes are read as a
		// SignedData.
		return Base64Util.encode(gen.generate(new CMSProcessableByteArray(CMSObjectIdentifiers.signedData, signedData),
				new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).setProvider("BC").build()).getEncoded());
	}

	@Test
	public void tamperedInnerSignedDataFails() throws Exception {
		P7SignAndEnvMessage p7 = new P7SignAndEnvMessage(secu);
		byte[] signed = Base64Util.decode(new P7SignedMessage(secu).create(2, 0, "pay 100"));
		assertEquals("pay 100", p7.verify(1, 1, envelope(signed)));
		// ISO-8859-1 maps bytes one to one, so the index of "100" is its byte offset in the DER.
		// Changing one byte of the signed content must break the signature, while the new envelope
		// around it is still valid.
		signed[new String(signed, "ISO-8859-1").indexOf("100")] = '9';
		assertNull(p7.verify(1, 1, envelope(signed)));
	}

	@Test
	public void existingTargetFilesAreRefusedUnlessReplacingIsAllowed() throws Exception {
		P7SignAndEnvMessage p7 = new P7SignAndEnvMessage(secu);
		String info = keyInfo(secu.getDerCertInfo(2, 1), "client-pass");
		File save = write(tmp.newFile("msg.p7"), "old message");
		File out = write(tmp.newFile("out.txt"), "old original");
		assertFalse(p7.create(2, 0, secu.getPemKmCertInfo(1), "new", null, save.getPath(), false));
		assertEquals("old message", read(save));
		assertTrue(p7.create(2, 0, secu.getPemKmCertInfo(1), "new", null, save.getPath(), true));

		// Both the slot-key path and the client-key path refuse an existing output file while
		// replace is false.
		assertFalse(p7.verify(1, 1, save.getPath(), out.getPath(), false));
		assertFalse(p7.verify(info, save.getPath(), out.getPath(), false));
		assertEquals("old original", read(out));
		assertTrue(p7.verify(info, save.getPath(), out.getPath(), true));
		assertEquals("new", read(out));
	}

	@Test
	public void plaintextIsNotWrittenToTheLog() throws Exception {
		// nanoTime makes the secret unique, so text left in the log by earlier runs cannot match
		// it.
		String secret = "secret-" + System.nanoTime();
		P7SignAndEnvMessage p7 = new P7SignAndEnvMessage(secu, 1);
		assertNotNull(p7.create(2, 0, secu.getPemKmCertInfo(1), secret));
		assertTrue(p7.create(2, 0, secu.getPemKmCertInfo(1), secret, null, null, false));
		// Sub-log 1's output file is its log file name plus ".out"; both create forms have written
		// to it before this check.
		assertFalse(read(new File(secu.getLogFileName(1) + ".out")).contains(secret));
	}

	@Test
	public void failureWithLoggingOffGivesNull() {
		// Sub-log 3 has output and error logging off.
		assertNull(new P7SignAndEnvMessage(secu, 3).create(2, 0, secu.getPemKmCertInfo(1), null));
	}
}
