/*
 * Envelopes data to a slot's km certificate and opens it with a slot number and key index, in
 * three forms: plain strings, file to file with a replace flag, and null paths, where the result
 * stays in the object for getOrgData. The read and write helpers come from P7SignedMessageTest,
 * and each test gets a fresh TemporaryFolder.
 */
package secu.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

public class P7EnvelopedMessageTest {

	private static Secu secu;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void setUp() {
		secu = TestPki.secu();
	}

	@Test
	public void envelopesToTheKmCertificateAndOpensWithTheSlotKey() throws Exception {
		P7EnvelopedMessage p7 = new P7EnvelopedMessage(secu);
		String msg = p7.create(secu.getPemKmCertInfo(2), "card no 1234-5678");
		assertTrue(msg.endsWith("\n"));
		// Decoding as ISO-8859-1 maps each byte to one char, so searching the raw DER for the card
		// number shows whether the content was left in the clear.
		assertFalse(new String(signgate.crypto.util.Base64Util.decode(msg), "ISO-8859-1").contains("1234-5678"));
		// Slot 2 with key index 1 opens it, matching the km certificate of slot 2 used to envelope
		// it.
		assertEquals("card no 1234-5678", p7.verify(2, 1, msg));

		File org = write(tmp.newFile("org.bin"), "file to seal\n");
		File save = new File(tmp.getRoot(), "msg.p7");
		File out = new File(tmp.getRoot(), "out.bin");
		assertTrue(p7.create(secu.getPemKmCertInfo(2), org.getPath(), save.getPath(), false));
		assertTrue(p7.verify(2, 1, save.getPath(), out.getPath(), false));
		assertArrayEquals(Files.readAllBytes(org.toPath()), Files.readAllBytes(out.toPath()));

		// With null paths the envelope stays in the object: getP7EnvelopedMessage feeds it to
		// verify, and getOrgData then returns the opened text.
		assertTrue(p7.create(secu.getPemKmCertInfo(2), "kept", null, null, false));
		assertTrue(p7.verify(2, 1, p7.getP7EnvelopedMessage(), null, null, false));
		assertEquals("kept", p7.getOrgData());
	}

	@Test
	public void anotherSlotsKeyCannotOpenIt() throws Exception {
		P7EnvelopedMessage p7 = new P7EnvelopedMessage(secu);
		String msg = p7.create(secu.getPemKmCertInfo(2), "for slot 2 only");
		// A wrong slot, a wrong key index and slot 3 each give null rather than throwing.
		assertNull(p7.verify(1, 1, msg));
		assertNull(p7.verify(2, 0, msg));
		assertNull(p7.verify(3, 1, msg));

		File save = write(tmp.newFile("msg.p7"), msg);
		File out = new File(tmp.getRoot(), "out.txt");
		assertFalse(p7.verify(1, 1, save.getPath(), out.getPath(), false));
		// A failed open must not leave an output file behind.
		assertFalse(out.exists());
	}

	@Test
	public void existingTargetFilesAreRefusedUnlessReplacingIsAllowed() throws Exception {
		P7EnvelopedMessage p7 = new P7EnvelopedMessage(secu);
		File save = write(tmp.newFile("msg.p7"), "old message");
		File out = write(tmp.newFile("out.txt"), "old original");
		// With replace false an existing save file is refused and left unchanged, and true
		// overwrites it; the verify calls below follow the same rule for the output file.
		assertFalse(p7.create(secu.getPemKmCertInfo(2), "new", null, save.getPath(), false));
		assertEquals("old message", read(save));
		assertTrue(p7.create(secu.getPemKmCertInfo(2), "new", null, save.getPath(), true));
		assertFalse(p7.verify(2, 1, save.getPath(), out.getPath(), false));
		assertEquals("old original", read(out));
		assertTrue(p7.verify(2, 1, save.getPath(), out.getPath(), true));
		assertEquals("new", read(out));
	}
}
