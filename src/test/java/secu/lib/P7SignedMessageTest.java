/*
 * Tests attached signatures: create(slot, key, ...) signs the data, and verify returns the signed
 * content. It also holds the static write and read helpers that the other P7 tests import; both
 * use the platform default charset. The tests cover strings, files, in-object results and their
 * getters, refusal to overwrite, missing input files, tampering, and logging turned off.
 */
package secu.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.jcajce.JcaSignerId;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import signgate.crypto.util.Base64Util;

public class P7SignedMessageTest {

	private static Secu secu;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void setUp() {
		secu = TestPki.secu();
	}

	/**
	 * Writes the text in the platform default charset and returns the same file, so a call can sit
	 * inside another call's arguments.
	 */
	static File write(File f, String text) throws Exception {
		Files.write(f.toPath(), text.getBytes());
		return f;
	}

	static String read(File f) throws Exception {
		// Decodes with the same default charset that write uses, so text written and read back
		// compares equal.
		return new String(Files.readAllBytes(f.toPath()));
	}

	@Test
	public void signsStringsAndFilesAndVerifiesThemBack() throws Exception {
		P7SignedMessage p7 = new P7SignedMessage(secu);
		String msg = p7.create(1, 0, "order 42: pay 1000");
		assertTrue(msg.endsWith("\n"));
		// Looks up the signer whose id matches slot 1's sign certificate, which shows that the key
		// at (1, 0) signed the message.
		assertNotNull(new CMSSignedData(Base64Util.decode(msg)).getSignerInfos()
				.get(new JcaSignerId(TestPki.slotCerts[0][0])));
		assertEquals("order 42: pay 1000", p7.verify(msg));
		// A message signed by slot 1 still opens through verify(2, 0, ...) on a sub-log 1
		// instance.
		assertEquals("order 42: pay 1000", new P7SignedMessage(secu, 1).verify(2, 0, msg));

		File org = write(tmp.newFile("org.txt"), "file contents\nline 2\n");
		File save = new File(tmp.getRoot(), "msg.p7");
		File out = new File(tmp.getRoot(), "out.txt");
		// The file form writes the Base64 message to the save path; verify then writes the
		// recovered content to the out path.
		assertTrue(p7.create(1, 0, org.getPath(), save.getPath(), false));
		assertTrue(p7.verify(save.getPath(), out.getPath(), false));
		assertArrayEquals(Files.readAllBytes(org.toPath()), Files.readAllBytes(out.toPath()));

		// With null paths the results stay in the object, and getOrgData, getMsgData and
		// getOrgDataBytes all give the signed text.
		assertTrue(p7.create(1, 0, "kept in memory", null, null, false));
		assertTrue(p7.verify(p7.getP7SignedMessage(), null, null, false));
		assertEquals("kept in memory", p7.getOrgData());
		assertEquals("kept in memory", p7.getMsgData());
		assertArrayEquals("kept in memory".getBytes(), p7.getOrgDataBytes());
	}

	@Test
	public void existingTargetFilesAreRefusedUnlessReplacingIsAllowed() throws Exception {
		P7SignedMessage p7 = new P7SignedMessage(secu);
		File org = write(tmp.newFile("org.txt"), "signed file");
		File save = write(tmp.newFile("msg.p7"), "old message");
		File out = write(tmp.newFile("out.txt"), "old original");

		assertFalse(p7.create(1, 0, org.getPath(), save.getPath(), false));
		assertEquals("old message", read(save));
		assertTrue(p7.create(1, 0, org.getPath(), save.getPath(), true));
		assertEquals("signed file", p7.verify(read(save)));

		assertFalse(p7.verify(save.getPath(), out.getPath(), false));
		assertEquals("old original", read(out));
		assertTrue(p7.verify(save.getPath(), out.getPath(), true));
		assertEquals("signed file", read(out));

		// A missing input file makes both create and verify give false.
		assertFalse(p7.create(1, 0, new File(tmp.getRoot(), "none").getPath(), null, false));
		assertFalse(p7.verify(new File(tmp.getRoot(), "none").getPath(), null, false));
	}

	@Test
	public void tamperedMessageFails() throws Exception {
		P7SignedMessage p7 = new P7SignedMessage(secu);
		byte[] der = Base64Util.decode(p7.create(1, 0, "transfer 100 won"));
		String s = new String(der, "ISO-8859-1");
		// ISO-8859-1 offsets equal byte offsets, so this changes exactly one byte of the signed
		// content.
		der[s.indexOf("100 won")] = '9';
		String tampered = Base64Util.encode(der);
		assertNull(p7.verify(tampered));

		File msg = write(tmp.newFile("msg.p7"), tampered);
		File out = new File(tmp.getRoot(), "out.txt");
		assertFalse(p7.verify(msg.getPath(), out.getPath(), false));
		// A failed verify must not create the output file.
		assertFalse(out.exists());
		// The four-argument verify takes message text, not a path, and rejects the altered message
		// too.
		assertFalse(p7.verify(tampered, null, null, false));
		assertNull(p7.verify("not a message"));
	}

	@Test
	public void failuresWithLoggingOffGiveNull() {
		// Sub-log 3 has output and error logging off; slot 3 has no password.
		P7SignedMessage p7 = new P7SignedMessage(secu, 3);
		// Slot 3 has no password, so create fails; with logging off the failure shows up as null,
		// not as an exception.
		assertNull(p7.create(3, 0, "text"));
		assertNull(p7.verify("not a message"));
	}
}
