/*
 * Tests CertInfo against certificates that setUp builds once and all tests share: a valid one, a
 * CRL-listed one, an expired one, one signed by an unrelated key, and one whose distribution point
 * has nothing stored under it. setUp signs one CRL naming only the revoked serial and places the
 * same bytes in a file under crlDir and in the test directory. Each test wraps a certificate in a
 * fresh CertInfo, from its PEM or from a DN looked up in the directory, and checks the result and
 * the start of getErrorMsg. The nafis test adds its own database row and deletes it in a finally
 * block.
 */
package secu.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.OtherName;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.BeforeClass;
import org.junit.Test;

import secu.dbaccess.DBAccessMgr;
import signgate.crypto.util.Base64Util;
import signgate.crypto.util.CertUtil;

public class CertInfoTest {

	/**
	 * IDN, RAND and NAME go into user() to build the identity value, and identityNumberCheck sends
	 * the same values back, so a change to any one of them there gives a mismatch.
	 */
	static final String IDN = "8001011234567", NAME = "Hong Gildong", KICA_OID = "1.2.410.200004.5.2.1.2";
	/**
	 * RAND is fixed so that RAND64, its Base64 form, can be passed to the ValidateUserID methods,
	 * which take the random value in that form.
	 */
	static final byte[] RAND = {7, -3, 19, 88, -120, 5, 42, 0, 1, 99, -7, 64, 12, 33, -1, 2};
	static final String RAND64 = Base64Util.encode(RAND);
	/**
	 * DP is written into four of the five certificates, and its DN part is where setUp stores the
	 * CRL; fieldsValidityAndPolicy expects getCrlDP to return it unchanged.
	 */
	static final String DP = "ldap://ldap.signgate.com:389/cn=crl1,ou=crldp,o=KICA,c=KR?certificateRevocationList;binary";
	static final String PEOPLE = ",ou=people,o=KICA,c=KR";
	static final String IP = "203.233.91.35";
	static Secu secu;
	/**
	 * These differ only in the arguments to user(): revoked is the one listed in the CRL, expired
	 * gets offsets -30 and -1, foreign is signed by a fresh key, and nafis names a distribution
	 * point that setUp stores nothing under.
	 */
	static X509Certificate user, revoked, expired, foreign, nafis;
	/**
	 * crlDir is used as a folder by the revocation tests and as the parent of ca.crl.
	 */
	static File crlDir = new File(TestPki.HOME, "crl");

	@BeforeClass
	public static void setUp() throws Exception {
		secu = TestPki.secu();
		// The directory is started before the puts below, and only the CRL and user1's certificate
		// are stored in it, so a lookup for any other DN finds nothing.
		TestLdap.start();
		PrivateKey ca = TestPki.caKey.getPrivate();
		user = user("user1", DP, ca, -1, 365);
		revoked = user("user2", DP, ca, -1, 365);
		expired = user("user3", DP, ca, -30, -1);
		foreign = user("user4", DP, TestPki.newKeyPair().getPrivate(), -1, 365);
		nafis = user("user5", "ldap://ldap.signgate.com/cn=nocrl,ou=crldp,o=KICA,c=KR", ca, -1, 365);

		// The CRL issuer comes from the CA certificate's encoded subject so that it matches the
		// issuer of certificates the CA key signs; nextUpdate is set a week ahead so the CRL is
		// current during the run.
		X509v2CRLBuilder crl = new X509v2CRLBuilder(X500Name.getInstance(TestPki.caCert.getSubjectX500Principal().getEncoded()), new Date());
		crl.setNextUpdate(new Date(System.currentTimeMillis() + 7 * TestPki.DAY));
		crl.addCRLEntry(revoked.getSerialNumber(), new Date(), CRLReason.keyCompromise);
		byte[] der = crl.build(new JcaContentSignerBuilder("SHA256withRSA").build(ca)).getEncoded();
		// The same DER goes to the file and to the directory, so the file, folder and directory
		// checks all see one CRL.
		TestPki.write(new File(crlDir, "ca.crl"), der);
		TestLdap.put("cn=crl1,ou=crldp,o=KICA,c=KR", "certificateRevocationList;binary", der);
		// Only user1 is stored, so certificateFromTheDirectoryByDN can find user1 and fail to find
		// "nobody".
		TestLdap.put("cn=user1" + PEOPLE, "userCertificate;binary", user.getEncoded());
	}

	/** A KICA user certificate: policy OID, CRL DP, and the identity value of IDN/RAND/NAME. */
	static X509Certificate user(String cn, String dp, PrivateKey signer, int from, int to) throws Exception {
		// The identity value is SHA-256 of the SHA-256 of IDN's UTF-8 bytes followed by RAND; it
		// is put with NAME into a sequence in an otherName subject alternative name, where
		// ValidateUserID looks for it.
		java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
		md.update(IDN.getBytes("UTF-8"));
		md.update(RAND);
		byte[] vid = java.security.MessageDigest.getInstance("SHA-256").digest(md.digest());
		ASN1Encodable id = new DERSequence(new ASN1Encodable[] {new DERUTF8String(NAME), new DEROctetString(vid)});
		GeneralNames dpName = new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, dp));
		// Each call makes a new key pair, and only the signer argument sets foreign apart from the
		// valid certificates; all three extensions are non-critical.
		return TestPki.sign(TestPki.builder("c=KR,o=KICA,ou=people,cn=" + cn, TestPki.newKeyPair().getPublic(), null, from, to)
				.addExtension(Extension.certificatePolicies, false,
						new CertificatePolicies(new PolicyInformation(new ASN1ObjectIdentifier(KICA_OID))))
				.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] {
						new DistributionPoint(new DistributionPointName(dpName), null, null)}))
				.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(
						GeneralName.otherName, new OtherName(new ASN1ObjectIdentifier("1.2.410.200004.10.1.1"), id)))),
				signer);
	}

	/**
	 * CertInfo takes PEM text, and fieldsValidityAndPolicy compares getCertificate with this same
	 * conversion.
	 */
	static String pem(X509Certificate c) throws Exception {
		return CertUtil.derToPem(c.getEncoded());
	}

	static CertInfo info(X509Certificate c) throws Exception {
		return new CertInfo(secu, pem(c));
	}

	@Test
	public void fieldsValidityAndPolicy() throws Exception {
		// The builder's subject "c=KR,o=KICA,ou=people,cn=user1" is expected back in reversed
		// order with lower-case keys, "cn=user1,ou=people,o=KICA,c=KR"; the dates are expected in
		// the local-time pattern below.
		CertInfo ci = info(user);
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		assertEquals("cn=user1" + PEOPLE, ci.getSubjectDN());
		assertEquals("cn=user1" + PEOPLE, ci.getCertDN());
		assertEquals(user.getSerialNumber(), new BigInteger(ci.getSerialNumber()));
		assertEquals("cn=Test Root CA,ou=Test CA,o=Test,c=KR", ci.getIssuerDN());
		assertEquals(f.format(user.getNotBefore()), ci.getNotBefore());
		assertEquals(f.format(user.getNotAfter()), ci.getNotAfter());
		assertEquals(KICA_OID, ci.getPolicyOid());
		assertEquals(DP, ci.getCrlDP());
		assertEquals(pem(user), ci.getCertificate());
		assertFalse(ci.getCertInfoDN());
		assertTrue(ci.isValid());
		assertTrue(ci.isValidPolicyOid(secu.getCertOID()));
		// A list without KICA_OID is refused, and the error message names the policy OID as the
		// cause.
		assertFalse(ci.isValidPolicyOid(new String[] {"1.2.410.200004.5.1.1.5"}));
		assertTrue(ci.getErrorMsg(), ci.getErrorMsg().contains("policy OID"));
	}

	@Test
	public void revocationFromCrlFileAndDirectory() throws Exception {
		// Revocation is checked with an explicit CRL file, with a null path, and with the folder
		// plus a trailing 1; the revoked certificate fails in all three.
		String crlFile = new File(crlDir, "ca.crl").getPath();
		CertInfo ok = info(user), bad = info(revoked);
		assertTrue(ok.isValid(IP, crlFile));
		assertTrue(ok.isValid(IP, null));
		assertTrue(ok.isValid(IP, crlDir.getPath(), 1));
		assertTrue(ok.isValidGCC());
		assertFalse(bad.isValid(IP, crlFile));
		assertTrue(bad.getErrorMsg(), bad.getErrorMsg().startsWith("certificate revoked"));
		assertFalse(bad.isValid(IP, null));
		assertTrue(bad.getErrorMsg(), bad.getErrorMsg().startsWith("certificate revoked"));
		assertFalse(bad.isValid(IP, crlDir.getPath(), 1));
		assertFalse(bad.isValidGCC());
	}

	@Test
	public void ePostKeepsItsMessageForPrintLoginInfo() throws Exception {
		// The valid certificate passes the same call, so the revoked one fails only because of the
		// CRL.
		assertTrue(info(user).isValidEPost(null, crlDir.getPath(), 1, 1));
		CertInfo bad = info(revoked);
		// Through the directory of org 1, then again from the CRL folder: revoked both times.
		assertFalse(bad.isValidEPost(null, crlDir.getPath(), 1, 1));
		// The message is captured before printLoginInfo, which must write it unchanged to the .err
		// log of the current log number; the expected form is |GO_KICA|subject DN|serial|reason.
		String msg = bad.getErrorMsg();
		assertTrue(msg, msg.startsWith("|GO_KICA|cn=user2" + PEOPLE + "|" + revoked.getSerialNumber() + "|certificate revoked"));
		bad.printLoginInfo("");
		String err = new String(Files.readAllBytes(new File(secu.getLogFileName(secu.getLogNO()) + ".err").toPath()), "UTF-8");
		assertTrue(err.contains(msg));
	}

	@Test
	public void certificateFromTheDirectoryByDN() throws Exception {
		// getCert returns the PEM of the certificate stored in setUp, and a DN that is not in the
		// directory gives null.
		assertEquals(pem(user), new CertInfo(secu).getCert("cn=user1" + PEOPLE));
		assertTrue(new CertInfo(secu).isValid("cn=user1" + PEOPLE));
		assertNull(new CertInfo(secu).getCert("cn=nobody" + PEOPLE));
		assertFalse(new CertInfo(secu).isValid("cn=nobody" + PEOPLE));
		// A certificate already held is not validated in place of the missing one.
		assertFalse(info(user).isValid("cn=nobody" + PEOPLE));
	}

	@Test
	public void identityNumberCheck() throws Exception {
		CertInfo ci = info(user);
		// The two- and three-argument forms and the GCC form all accept the values user() hashed.
		assertTrue(ci.ValidateUserID(IDN, RAND64));
		assertTrue(ci.ValidateUserID(IDN, NAME, RAND64));
		assertTrue(ci.ValidateUserIDGCC(IDN, NAME, RAND64));
		// Changing only the last digit changes both hashes, so the message reports a mismatch; a
		// 12-digit number, another name or a null number is also refused.
		assertFalse(ci.ValidateUserID("8001011234568", RAND64));
		assertTrue(ci.getErrorMsg(), ci.getErrorMsg().contains("identity value mismatch"));
		assertFalse(ci.ValidateUserID("8001011234568", NAME, RAND64));
		assertFalse(ci.ValidateUserIDGCC("8001011234568", NAME, RAND64));
		assertFalse(ci.ValidateUserID("800101123456", RAND64));
		assertFalse(ci.ValidateUserID(IDN, "Kim Cheolsu", RAND64));
		assertFalse(ci.ValidateUserID(null, RAND64));
		// No random value: the identity service branch is taken (the stand-in asks none), no exception.
		ci = info(user);
		// A new CertInfo keeps the earlier error message from carrying over, and String.valueOf
		// keeps a null message from throwing.
		assertFalse(ci.ValidateUserIDGCC(IDN, NAME, null));
		assertTrue(String.valueOf(ci.getErrorMsg()).startsWith("no random value given"));
		assertFalse(ci.ValidateUserID(IDN, null));
	}

	@Test
	public void logsOffOrOutFileUnopenable() throws Exception {
		// Sub-log 3: both logs off.
		assertNull(new CertInfo(secu, "not a certificate", 3).getCertDN());
		// Sub-log 2 whose .out file can't be opened: the .err file is still opened.
		File out = TestPki.blockOutLog(secu, 2);
		// The finally block removes the blocking file so that later uses of sub-log 2 can open
		// their .out log.
		try {
			assertNull(new CertInfo(secu, "not a certificate", 2).getCertDN());
		} finally {
			out.delete();
		}
	}

	@Test
	public void expiredAndForeignCertificates() throws Exception {
		// Expiry and a bad signature give different reasons at the start of getErrorMsg.
		CertInfo ci = info(expired);
		assertFalse(ci.isValid());
		assertTrue(ci.getErrorMsg(), ci.getErrorMsg().startsWith("certificate expired"));
		ci = info(foreign);
		assertFalse(ci.isValid());
		assertTrue(ci.getErrorMsg(), ci.getErrorMsg().startsWith("signature does not verify"));
	}

	@Test
	public void nafisFallsBackToTheRegisteredCertificate() throws Exception {
		String dn = "cn=user5" + PEOPLE;
		// With a null path the nafis certificate fails, because nothing is stored under its
		// distribution point.
		assertFalse(info(nafis).isValid(IP, null));
		DBAccessMgr db = DBAccessMgr.getInstance();
		Connection conn = db.getConnection("ora");
		try {
			// The row is deleted first, so a row left by an earlier run does not block the insert.
			sql(conn, "DELETE FROM SG_BRA_USER_INFO WHERE DN = ?", dn);
			sql(conn, "INSERT INTO SG_BRA_USER_INFO (DN, SIGN_CERT, PROC_STAT) VALUES (?, ?, 'UR01')", dn,
					Base64Util.encode(nafis.getEncoded()));
			// It passes when SIGN_CERT holds the Base64 DER of the same certificate, and fails
			// once the row holds user's certificate instead.
			assertTrue(info(nafis).isValidNafis(IP));
			sql(conn, "UPDATE SG_BRA_USER_INFO SET SIGN_CERT = ? WHERE DN = ?", Base64Util.encode(user.getEncoded()), dn);
			CertInfo ci = info(nafis);
			assertFalse(ci.isValidNafis(IP));
			assertEquals("인증서 검사 실패 (등록된 인증서와 맞지 않습니다)", ci.getErrorMsg());
		} finally {
			sql(conn, "DELETE FROM SG_BRA_USER_INFO WHERE DN = ?", dn);
			db.free("ora", conn);
		}
	}

	/**
	 * Each value is bound as a string to the placeholders in order, starting at index 1, and the
	 * statement runs as a single update.
	 */
	static void sql(Connection conn, String sql, String... values) throws Exception {
		PreparedStatement ps = conn.prepareStatement(sql);
		for (int i = 0; i < values.length; i++) {
			ps.setString(i + 1, values[i]);
		}
		ps.executeUpdate();
		ps.close();
	}
}
