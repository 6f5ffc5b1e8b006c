/*
 * Exercises the GCC verifier classes (VrfGccCert, VrfGccMD, VrfGccSign, VrfGccP7) and
 * CertInfo.isValidGCC against the verifier programs under /app/secu/GCC_LIB. setUp loads that
 * folder's CA certificate and PKCS#8 key, issues a user certificate and key pair with them, and
 * writes a data file under TestPki.HOME. Every test shares these statics and the Secu from
 * TestPki.secu(), so setUp must run first. Certificates signed by TestPki's own root supply the
 * negative cases.
 */
package secu.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Collections;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.junit.BeforeClass;
import org.junit.Test;

import signgate.crypto.util.Base64Util;
import signgate.crypto.util.CertUtil;

/**
 * The GCC verifier programs, as stubs/install.sh installs them under /app/secu/GCC_LIB.
 * The user certificate is issued with the stand-ins' CA key; the slot certificates of TestPki come
 * from another CA and stand for foreign ones.
 */
public class VrfGccTest {

	private static Secu secu;
	private static KeyPair userKey;
	private static X509Certificate user;
	private static File data;
	private static X509Certificate caCert;
	private static PrivateKey caKey;

	@BeforeClass
	public static void setUp() throws Exception {
		// TestPki.secu() writes the test home, secu.cfg and user.home before Secu is first
		// created, so it has to come before anything that reads the configuration.
		secu = TestPki.secu();
		File ca = new File("/app/secu/GCC_LIB/CA");
		FileInputStream in = new FileInputStream(new File(ca, "ca.pem"));
		caCert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		in.close();
		// ca.key is PEM text: the regex strips the BEGIN/END armour and Base64Util.decode skips
		// the remaining line breaks, leaving PKCS#8 DER, which is read as an RSA key only.
		String pem = new String(Files.readAllBytes(new File(ca, "ca.key").toPath()), "US-ASCII");
		caKey = KeyFactory.getInstance("RSA").generatePrivate(
				new PKCS8EncodedKeySpec(Base64Util.decode(pem.replaceAll("-----[A-Z ]+-----", ""))));
		userKey = TestPki.newKeyPair();
		// Passing caCert as the issuer makes the issuer DN equal the GCC CA's subject, and the
		// validity period starts one day back so the certificate is already valid when checked.
		user = TestPki.issue("c=KR,o=Gov,ou=People,cn=gcc user", userKey.getPublic(), caCert, caKey, -1, 30);
		data = new File(TestPki.HOME, "gcc/original.txt");
		TestPki.write(data, "original text".getBytes("UTF-8"));
	}

	@Test
	public void vrfCertTrustsOnlyTheGccCa() throws Exception {
		// The slot sign certificate was issued by TestPki's root, not by the GCC CA, so the
		// verifier must reject it.
		assertTrue(VrfGccCert.vrfCert(secu, CertUtil.derToPem(user.getEncoded())));
		assertFalse(VrfGccCert.vrfCert(secu, CertUtil.derToPem(TestPki.slotCerts[0][0].getEncoded())));
	}

	@Test
	public void vrfMDChecksTheFilesDigest() throws Exception {
		java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
		// The digest goes in as Base64 of SHA-256 over the file's bytes; the second call hashes
		// other text, so its digest cannot match the file.
		assertTrue(VrfGccMD.vrfMD(secu, Base64Util.encode(md.digest(Files.readAllBytes(data.toPath()))), data.getPath()));
		assertFalse(VrfGccMD.vrfMD(secu, Base64Util.encode(md.digest("other text".getBytes("UTF-8"))), data.getPath()));
	}

	/** A verifier that is slow to answer (over the 3 s it is given to start writing) is waited for. */
	@Test
	public void vrfMDWaitsForASlowVerifier() throws Exception {
		File program = new File("/app/secu/GCC_LIB/BIN/SG_GCC_VRFMD");
		byte[] real = Files.readAllBytes(program.toPath());
		java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
		try {
			// replaceFirst puts "/bin/sleep 4" right after the script's first line, so the program
			// pauses 4 s, past the 3 s start window, before it runs. The finally restores the
			// original bytes so later tests see the normal program.
			Files.write(program.toPath(), new String(real, "US-ASCII").replaceFirst("\n", "\n/bin/sleep 4\n").getBytes("US-ASCII"));
			assertTrue(VrfGccMD.vrfMD(secu, Base64Util.encode(md.digest(Files.readAllBytes(data.toPath()))), data.getPath()));
		} finally {
			Files.write(program.toPath(), real);
		}
	}

	/** Each call closes the two log files it opens: repeated calls leave no more files open. */
	@Test
	public void repeatedCallsLeaveNoLogFilesOpen() throws Exception {
		String pem = CertUtil.derToPem(user.getEncoded());
		String signature = sign(userKey.getPrivate());
		// Counts this JVM's open descriptors through /proc/self/fd, which exists on Linux only.
		// Five rounds of four calls, each leaking two log files, would add 40, so allowing fewer
		// than 5 extra tolerates unrelated descriptors and still catches a per-call leak.
		int before = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 5; i++) {
			VrfGccCert.vrfCert(secu, pem);
			// The results are not checked here; only the descriptor count afterwards matters.
			VrfGccMD.vrfMD(secu, signature, data.getPath());
			VrfGccSign.vrfSign(secu, pem, signature, data.getPath());
			VrfGccP7.vrfP7(secu, data.getPath());
		}
		int after = new File("/proc/self/fd").list().length;
		assertTrue(before + " -> " + after, after < before + 5);
	}

	@Test
	public void vrfSignChecksTheHoldersSignature() throws Exception {
		String pem = CertUtil.derToPem(user.getEncoded());
		assertTrue(VrfGccSign.vrfSign(secu, pem, sign(userKey.getPrivate()), data.getPath()));
		// The signature is made with a slot key rather than the user's key, so it cannot verify
		// against the user certificate.
		assertFalse(VrfGccSign.vrfSign(secu, pem, sign(TestPki.slotKeys[0][0].getPrivate()), data.getPath()));
	}

	@Test
	public void vrfP7ReturnsTheContentOfAnUntamperedMessage() throws Exception {
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		gen.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA",
				userKey.getPrivate(), user));
		gen.addCertificates(new JcaCertStore(Collections.singletonList(user)));
		// Passing true encapsulates the content in the message, so vrfP7 can return it from the
		// saved file alone.
		byte[] der = gen.generate(new CMSProcessableByteArray("signed content".getBytes("UTF-8")), true).getEncoded();
		assertEquals("signed content", VrfGccP7.vrfP7(secu, saveP7("good.p7", der)));

		// ISO-8859-1 maps each byte to one char and back, so the replace changes exactly those
		// content bytes and keeps the length; the signature over the original content then fails
		// and vrfP7 gives null.
		String text = new String(der, "ISO-8859-1");
		byte[] tampered = text.replace("signed content", "signed CONTENT").getBytes("ISO-8859-1");
		assertNull(VrfGccP7.vrfP7(secu, saveP7("tampered.p7", tampered)));
	}

	@Test
	public void isValidGCCChecksGovernmentCertificatesWithTheVerifierAndThePolicyList() throws Exception {
		// Three cases: policy OID getCertOID()[1] from the GCC CA passes; the literal OID, assumed
		// absent from the accepted list, fails; OID [0] signed by TestPki's root (null issuer and
		// key) fails at the verifier.
		assertTrue(new CertInfo(secu, CertUtil.derToPem(gov(secu.getCertOID()[1], caCert, caKey).getEncoded())).isValidGCC());
		assertFalse(new CertInfo(secu, CertUtil.derToPem(gov("1.2.410.200004.5.1.1.5", caCert, caKey).getEncoded())).isValidGCC());
		assertFalse(new CertInfo(secu, CertUtil.derToPem(gov(secu.getCertOID()[0], null, null).getEncoded())).isValidGCC());
	}

	/** A "Government of Korea" user certificate with one policy OID, from the given CA. */
	private static X509Certificate gov(String oid, X509Certificate ca, PrivateKey key) throws Exception {
		// With ca null, TestPki.builder takes TestPki.caCert as issuer name, and TestPki.sign uses
		// TestPki.caKey when key is null.
		return TestPki.sign(TestPki.builder("c=KR,o=Government of Korea,ou=MOIS,cn=gcc user", userKey.getPublic(), ca, -1, 30)
				.addExtension(Extension.certificatePolicies, false,
						new CertificatePolicies(new PolicyInformation(new ASN1ObjectIdentifier(oid)))), key);
	}

	/** Base64 SHA256withRSA signature over the data file, laid out as SignUtil's callers get it. */
	private static String sign(PrivateKey key) throws Exception {
		Signature s = Signature.getInstance("SHA256withRSA");
		s.initSign(key);
		s.update(Files.readAllBytes(data.toPath()));
		// Base64Util.encode ends every 64-character line with "\n"; a 256-byte signature from a
		// 2048-bit key gives 344 characters, so six lines.
		return Base64Util.encode(s.sign());
	}

	/** Saved as P7SignedMessage does: Base64 text without its last newline. */
	private static String saveP7(String name, byte[] der) throws Exception {
		String b64 = Base64Util.encode(der);
		File f = new File(TestPki.HOME, "gcc/" + name);
		// Cutting one character drops the "\n" that Base64Util.encode always appends after the
		// last line of non-empty data.
		TestPki.write(f, b64.substring(0, b64.length() - 1).getBytes("US-ASCII"));
		return f.getPath();
	}
}
