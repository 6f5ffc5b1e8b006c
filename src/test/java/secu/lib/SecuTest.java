/*
 * Checks the Secu configuration facade over the TestPki home: slot passwords, certificates and
 * keys by slot and kind, server endpoints and OIDs, per-day log paths and flags, the object tag
 * strings, and DataSave. One test edits the shared SecuReadCfg properties in place and puts them
 * back in a finally block, because other tests in the same JVM read them.
 */
package secu.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

import signgate.crypto.util.CertUtil;
import signgate.crypto.util.KeyUtil;

public class SecuTest {

	private static Secu secu;

	@BeforeClass
	public static void setUp() {
		secu = TestPki.secu();
	}

	@Test
	public void encPasswdFileIsWhatSecuDecryptsBack() throws Exception {
		String written = new String(Files.readAllBytes(new File(TestPki.HOME, "cert/slot2/passwd").toPath()));
		// The passwd file holds the encrypted form; getPasswd returns it as stored, and getPasswd2
		// decrypts it back to the password.
		assertEquals(written, secu.getPasswd(2));
		assertNotEquals(TestPki.PASSWORD, written);
		assertEquals(TestPki.PASSWORD, secu.getPasswd2(2));
		assertEquals(TestPki.PASSWORD, secu.getPasswd2(1));
	}

	@Test
	public void slotsGiveTheirCertificatesAndKeys() throws Exception {
		byte[] kmDer = TestPki.slotCerts[1][1].getEncoded();
		// slotCerts[1][1] is slot 2's km certificate, so slotCerts is indexed by slot minus one,
		// then by kind.
		assertArrayEquals(kmDer, secu.getDerCertInfo(2, Secu.KM));
		assertArrayEquals(TestPki.slotCerts[0][0].getEncoded(), secu.getDerCertInfo(1, Secu.SIGN));
		assertEquals(CertUtil.derToPem(kmDer), secu.getPemKmCertInfo(2));
		assertEquals(secu.getPemSignCertInfo(1), secu.getPemCertInfo(1, Secu.SIGN));
		// getKmCertInfo gives the PEM on one line, and StrUtil.changeHF puts the line breaks back.
		String oneLine = secu.getKmCertInfo(2);
		assertFalse(oneLine.contains("\n"));
		assertEquals(secu.getPemKmCertInfo(2), StrUtil.changeHF(oneLine));
		// The PEM and DER forms of the private key must carry the same bytes.
		assertArrayEquals(secu.getDerPriInfo(2, Secu.KM), KeyUtil.pemToDer(secu.getPemPriInfo(2, Secu.KM)));
	}

	@Test
	public void slotWithMissingFilesOrOutOfRangeGivesNulls() {
		// Slot 3 lacks its files, and slots 4 and 0 are out of range; each gives null rather than
		// throwing.
		assertNull(secu.getDerCertInfo(3, Secu.SIGN));
		assertNull(secu.getPemSignCertInfo(3));
		assertNull(secu.getPasswd2(3));
		assertNull(secu.getDerCertInfo(4, Secu.SIGN));
		assertNull(secu.getPemSignCertInfo(0));
	}

	@Test
	public void endpointsOidsAndLogSettings() {
		assertEquals("127.0.0.1", secu.getCertIP(1));
		// getCertPORT returns a string while getRASvrPORT returns an int; an unset RA port reads 0
		// and an unset cert IP reads null.
		assertEquals(Integer.toString(TestPki.ldapPort), secu.getCertPORT(5));
		assertNull(secu.getCertIP(6));
		assertEquals("127.0.0.1", secu.getRASvrIP(4));
		assertEquals(TestPki.raPort, secu.getRASvrPORT(4));
		assertEquals(30000, secu.getRASvrTIME(4));
		assertEquals(0, secu.getRASvrPORT(5));
		assertArrayEquals(new String[] {"1.2.410.200004.5.2.1.2", "1.2.410.200004.5.2.1.1"}, secu.getCertOID());

		String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		String logs = new File(TestPki.HOME, "logs").getPath();
		// The log path is the logs folder, then a yyyyMM folder, then a yyyyMMdd folder for today.
		assertEquals(logs + "/" + today.substring(0, 6) + "/" + today, secu.getLogFilePath(Secu.UM));
		assertEquals(secu.getLogFilePath(Secu.UM) + "/UM_" + today, secu.getLogFileName(Secu.UM));
		assertTrue(secu.getOutFlag(Secu.UM));
		assertFalse(secu.getOutFlag(3));
	}

	@Test
	public void unopenableLogFileOrTheSELogWithoutSublogNo() {
		// The properties are changed in place on the singleton, so the clone is the only way back;
		// clear followed by putAll restores exactly the saved keys.
		Properties props = SecuReadCfg.getInstance(null).getProperties();
		Properties saved = (Properties) props.clone();
		try {
			// The main log file is a folder: logging goes to stderr, the settings are still read.
			props.setProperty("logfile", TestPki.HOME.getPath());
			// A new Secu reads the settings when it is built, so the changed values take effect
			// from here.
			assertEquals(secu.getPemSignCertInfo(1), new Secu().getPemSignCertInfo(1));
			// No sublogNo, and the SE log (20) set up.
			props.remove("sublogNo");
			props.setProperty("slog20.item", "20");
			props.setProperty("slog20.out", "1");
			assertTrue(new Secu().getOutFlag(Secu.SE));
		} finally {
			props.clear();
			props.putAll(saved);
		}
	}

	@Test
	public void objectCodes() {
		assertTrue(secu.getObjectCodeWithVersion().endsWith("#VERSION=1,0,0,1\"></OBJECT>"));
		assertFalse(Secu.getObjectCode().contains("CODEBASE"));
	}

	@Test
	public void dataSaveWritesUnderTheDayFolder() throws Exception {
		// DataSave returns the path of the file it wrote, under gcc/yyyyMM/yyyyMMdd for today.
		String path = secu.DataSave("data to keep".getBytes());
		String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		assertTrue(path.startsWith(new File(TestPki.HOME, "gcc/" + today.substring(0, 6) + "/" + today).getPath()));
		assertEquals("data to keep", new String(Files.readAllBytes(new File(path).toPath())));
	}
}
