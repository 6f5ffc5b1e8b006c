/*
 * Stand-in for the outside toolkit's signgate.crypto.util.CertUtil (not to be had here).
 * PEM "CERTIFICATE" armour, and the fields of one X.509 certificate read through the JDK and
 * BouncyCastle. DNs come as lowercase attribute names in RFC 2253 order: cn=..,ou=..,o=..,c=..
 *
 * Checks (each sets getErrorMsg() to the reason when it fails, null when it passes):
 * - isValid(...): the validity period, then the issuer's signature: the issuer must be one of the
 *   trusted CA certificates (DER or PEM files) in the folder named by the Java system property
 *   "signgate.cadir" (default ~/signgate/secu/ca), itself in its validity period. Then revocation:
 *   - isValid(): against the CRL file or folder of the system property "signgate.crl" when it is
 *     set, else no revocation check;
 *   - isValid(crlPath): against the CRLs in a file or in every file of a folder;
 *   - isValid(ldapIP, crl): against the CRL file or folder crl, or, when crl is null, the CRL read
 *     through LDAPUtil from the directory ldapIP ("host" or "host:port") at the certificate's CRL
 *     distribution point (an ldap:// URL "ldap://host:port/DN?attribute" or a directory name;
 *     attribute certificateRevocationList;binary by default; URL host when ldapIP is null);
 *   - isValid(skipCrl, path, gubun, ldapIP): no revocation check when skipCrl; else the directory
 *     when ldapIP is given, else path, a CRL file (gubun 0) or a folder of CRL files (gubun 1).
 *   A CRL counts only when its issuer is the certificate's issuer and its signature verifies with
 *   the trusted CA's key; none found, or one past its next update, fails the check.
 * - isValidPolicyOid(list): a policy OID of the certificate is in the list.
 * - ValdateUserID(idn, name, rand, ip, port): the identity value (VID) is kept in subjectAltName as
 *   an otherName of type 1.2.410.200004.10.1.1 whose value (this replacement's own layout) is
 *   SEQUENCE { realName UTF8String, vid OCTET STRING }, with
 *   vid = SHA-256( SHA-256( idn as UTF-8 bytes || rand ) ).
 *   The check recomputes vid from the identity number and the random value and compares it; a
 *   non-empty name must equal realName. Without a random value it fails with the reason (this
 *   replacement asks no identity service at ip:port).
 */
package signgate.crypto.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.OtherName;
import org.bouncycastle.asn1.x509.PolicyInformation;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;

public class CertUtil {

	static final String PEM_NAME = "CERTIFICATE";
	/** otherName type of the identity value in subjectAltName. */
	public static final String VID_OID = "1.2.410.200004.10.1.1";
	static final String CRL_ATTR = "certificateRevocationList;binary";

	protected X509Certificate cert;
	protected String errorMsg = null;
	/** The trusted CA certificate that issued cert, found by the last trust check. */
	private X509Certificate issuerCert;

	public CertUtil(byte[] der) throws Exception {
		cert = toX509(der);
	}

	public String getSubjectDN() {
		return dn(cert.getSubjectX500Principal().getEncoded());
	}

	public String getIssuerDN() {
		return dn(cert.getIssuerX500Principal().getEncoded());
	}

	public String getSerialNumber() {
		return cert.getSerialNumber().toString();
	}

	public String getNotBefore() {
		return date(cert.getNotBefore());
	}

	public String getNotAfter() {
		return date(cert.getNotAfter());
	}

	/** The first certificate policy OID, or null when the certificate has none. */
	public String getPolicyOid() {
		String[] oids = policyOids();
		return oids.length == 0 ? null : oids[0];
	}

	/** The first CRL distribution point (URI text or DN), or null when there is none. */
	public String getCrlDP() throws Exception {
		byte[] ext = cert.getExtensionValue(Extension.cRLDistributionPoints.getId());
		if (ext == null) {
			return null;
		}
		DistributionPoint[] dps = CRLDistPoint.getInstance(ASN1OctetString.getInstance(ext).getOctets())
				.getDistributionPoints();
		for (int i = 0; i < dps.length; i++) {
			DistributionPointName name = dps[i].getDistributionPoint();
			if (name == null || name.getType() != DistributionPointName.FULL_NAME) {
				continue;
			}
			GeneralName[] names = GeneralNames.getInstance(name.getName()).getNames();
			for (int j = 0; j < names.length; j++) {
				if (names[j].getTagNo() == GeneralName.uniformResourceIdentifier) {
					return ((ASN1String) names[j].getName()).getString();
				}
				if (names[j].getTagNo() == GeneralName.directoryName) {
					return dn(names[j].getName().toASN1Primitive().getEncoded());
				}
			}
		}
		return null;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public boolean isValid() {
		String crl = System.getProperty("signgate.crl");
		if (crl == null || crl.length() == 0) {
			return checkCert();
		}
		return isValid(crl);
	}

	public boolean isValid(String crlPath) {
		if (!checkCert()) {
			return false;
		}
		if (crlPath == null || crlPath.length() == 0) {
			errorMsg = "no CRL file or folder given";
			return false;
		}
		return checkCrl(crlsFromPath(new File(crlPath), -1), crlPath);
	}

	public boolean isValid(String ldapIP, String crl) {
		if (!checkCert()) {
			return false;
		}
		if (crl != null && crl.length() > 0) {
			return checkCrl(crlsFromPath(new File(crl), -1), crl);
		}
		return crlFromDirectory(ldapIP);
	}

	public boolean isValid(boolean skipCrl, String path, int gubun, String ldapIP) {
		if (!checkCert()) {
			return false;
		}
		if (skipCrl) {
			return true;
		}
		if (ldapIP != null) {
			return crlFromDirectory(ldapIP);
		}
		if (path == null || (gubun != 0 && gubun != 1)) {
			errorMsg = "no CRL path, or unknown path kind " + gubun + " (0 file, 1 folder)";
			return false;
		}
		return checkCrl(crlsFromPath(new File(path), gubun), path);
	}

	public boolean isValidPolicyOid(String[] oids) {
		errorMsg = null;
		String[] mine = policyOids();
		List accepted = oids == null ? new ArrayList() : Arrays.asList(oids);
		for (int i = 0; i < mine.length; i++) {
			if (accepted.contains(mine[i])) {
				return true;
			}
		}
		errorMsg = "policy OID " + Arrays.asList(mine) + " not among the accepted " + accepted;
		return false;
	}

	public boolean ValdateUserID(String idn, String name, byte[] rand, String ip, int port) {
		errorMsg = null;
		try {
			if (idn == null) {
				errorMsg = "no identity number given";
				return false;
			}
			if (rand == null) {
				errorMsg = "no random value given: the identity value can't be recomputed"
						+ (ip == null ? " and there is no identity service to ask"
								: " (no identity service at " + ip + ":" + port + " is asked)");
				return false;
			}
			ASN1Sequence id = identityData();
			if (id == null) {
				errorMsg = "the certificate holds no identity value (subjectAltName otherName " + VID_OID + ")";
				return false;
			}
			String realName = ((ASN1String) id.getObjectAt(0)).getString();
			byte[] vid = ASN1OctetString.getInstance(id.getObjectAt(1)).getOctets();
			if (name != null && name.length() > 0 && !name.equals(realName)) {
				errorMsg = "name [" + name + "] differs from the certificate's [" + realName + "]";
				return false;
			}
			if (!MessageDigest.isEqual(vid, computeVid(idn, rand))) {
				errorMsg = "identity value mismatch: wrong identity number or random value";
				return false;
			}
			return true;
		} catch (Exception e) {
			errorMsg = "identity check failed: " + e;
			return false;
		}
	}

	/** vid = SHA-256(SHA-256(idn || rand)). */
	private static byte[] computeVid(String idn, byte[] rand) throws Exception {
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		md.update(idn.getBytes("UTF-8"));
		md.update(rand);
		return MessageDigest.getInstance("SHA-256").digest(md.digest());
	}

	private ASN1Sequence identityData() {
		byte[] ext = cert.getExtensionValue(Extension.subjectAlternativeName.getId());
		if (ext == null) {
			return null;
		}
		GeneralName[] names = GeneralNames.getInstance(ASN1OctetString.getInstance(ext).getOctets()).getNames();
		for (int i = 0; i < names.length; i++) {
			if (names[i].getTagNo() == GeneralName.otherName) {
				OtherName on = OtherName.getInstance(names[i].getName());
				if (VID_OID.equals(on.getTypeID().getId())) {
					return ASN1Sequence.getInstance(on.getValue());
				}
			}
		}
		return null;
	}

	private String[] policyOids() {
		byte[] ext = cert.getExtensionValue(Extension.certificatePolicies.getId());
		if (ext == null) {
			return new String[0];
		}
		PolicyInformation[] pi = CertificatePolicies.getInstance(ASN1OctetString.getInstance(ext).getOctets())
				.getPolicyInformation();
		String[] oids = new String[pi.length];
		for (int i = 0; i < pi.length; i++) {
			oids[i] = pi[i].getPolicyIdentifier().getId();
		}
		return oids;
	}

	/** Validity period and issuer signature against the trusted CA folder. */
	private boolean checkCert() {
		errorMsg = null;
		issuerCert = null;
		Date now = new Date();
		try {
			cert.checkValidity(now);
		} catch (CertificateExpiredException e) {
			errorMsg = "certificate expired (not after " + getNotAfter() + ")";
			return false;
		} catch (CertificateNotYetValidException e) {
			errorMsg = "certificate not yet valid (not before " + getNotBefore() + ")";
			return false;
		}
		String dirName = System.getProperty("signgate.cadir");
		File dir = new File(dirName != null ? dirName : System.getProperty("user.home") + "/signgate/secu/ca");
		File[] files = dir.listFiles();
		if (files == null) {
			errorMsg = "trusted CA folder " + dir + " not found (setting signgate.cadir)";
			return false;
		}
		String reason = "issuer " + getIssuerDN() + " is not a trusted CA (none in " + dir + ")";
		for (int i = 0; i < files.length; i++) {
			X509Certificate ca;
			try {
				ca = toX509(Files.readAllBytes(files[i].toPath()));
			} catch (Exception e) {
				continue;
			}
			if (!ca.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
				continue;
			}
			try {
				cert.verify(ca.getPublicKey());
			} catch (Exception e) {
				reason = "signature does not verify with the trusted CA " + files[i].getName() + ": " + e.getMessage();
				continue;
			}
			try {
				ca.checkValidity(now);
			} catch (Exception e) {
				reason = "trusted CA certificate " + files[i].getName() + " is out of its validity period";
				continue;
			}
			issuerCert = ca;
			return true;
		}
		errorMsg = reason;
		return false;
	}

	/** CRLs in a file (kind 0), every file of a folder (kind 1) or either (kind -1). */
	private static List crlsFromPath(File path, int kind) {
		List crls = new ArrayList();
		File[] files = path.isDirectory() && kind != 0 ? path.listFiles() : (path.isFile() && kind != 1 ? new File[] {path} : new File[0]);
		for (int i = 0; i < files.length; i++) {
			try {
				crls.addAll(toCrls(Files.readAllBytes(files[i].toPath())));
			} catch (Exception e) {
				// not a CRL file
			}
		}
		return crls;
	}

	static Collection toCrls(byte[] data) throws Exception {
		return CertificateFactory.getInstance("X.509").generateCRLs(new ByteArrayInputStream(data));
	}

	private boolean crlFromDirectory(String ldapIP) {
		String host = ldapIP;
		int port = 389;
		String dn = null;
		String attr = CRL_ATTR;
		try {
			String dp = getCrlDP();
			if (dp == null) {
				errorMsg = "the certificate has no CRL distribution point to read from the directory";
				return false;
			}
			dn = dp;
			if (dp.toLowerCase().startsWith("ldap://")) {
				String rest = dp.substring(7);
				int slash = rest.indexOf('/');
				String hostPort = slash < 0 ? rest : rest.substring(0, slash);
				rest = slash < 0 ? "" : rest.substring(slash + 1);
				int q = rest.indexOf('?');
				dn = URLDecoder.decode(q < 0 ? rest : rest.substring(0, q), "UTF-8");
				if (q >= 0 && rest.length() > q + 1) {
					attr = rest.substring(q + 1).split("\\?")[0];
				}
				if (host == null) {
					host = hostPort;
				}
			}
			if (host == null || host.length() == 0) {
				errorMsg = "no directory host to read the CRL [" + dn + "] from";
				return false;
			}
			int colon = host.lastIndexOf(':');
			if (colon > 0) {
				port = Integer.parseInt(host.substring(colon + 1));
				host = host.substring(0, colon);
			}
			LDAPUtil ldap = new LDAPUtil(host, port);
			byte[] data;
			try {
				data = ldap.getContentFromDS(dn, "(objectclass=*)", attr);
			} finally {
				ldap.disconnect();
			}
			return checkCrl(new ArrayList(toCrls(data)), "directory " + host + ":" + port + " [" + dn + "]");
		} catch (Exception e) {
			errorMsg = "CRL [" + dn + "] could not be read from the directory " + host + ":" + port + ": " + e.getMessage();
			return false;
		}
	}

	private boolean checkCrl(List crls, String source) {
		Date now = new Date();
		boolean found = false;
		for (int i = 0; i < crls.size(); i++) {
			X509CRL crl = (X509CRL) crls.get(i);
			if (!crl.getIssuerX500Principal().equals(cert.getIssuerX500Principal())) {
				continue;
			}
			try {
				crl.verify(issuerCert.getPublicKey());
			} catch (Exception e) {
				continue;
			}
			if (crl.getNextUpdate() != null && crl.getNextUpdate().before(now)) {
				errorMsg = "CRL of " + getIssuerDN() + " in " + source + " is out of date (next update " + date(crl.getNextUpdate()) + ")";
				return false;
			}
			X509CRLEntry entry = crl.getRevokedCertificate(cert);
			if (entry != null) {
				errorMsg = "certificate revoked on " + date(entry.getRevocationDate())
						+ (entry.getRevocationReason() == null ? "" : " (" + entry.getRevocationReason() + ")");
				return false;
			}
			found = true;
		}
		if (!found) {
			errorMsg = "no valid CRL of " + getIssuerDN() + " in " + source;
		}
		return found;
	}

	public static String derToPem(byte[] der) {
		return armour(PEM_NAME, der);
	}

	/** Takes PEM text or a bare Base64 body. */
	public static byte[] pemToDer(String pem) {
		return unarmour(pem);
	}

	static X509Certificate toX509(byte[] der) throws Exception {
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		return (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(der));
	}

	static String dn(byte[] encodedName) {
		RDN[] rdns = X500Name.getInstance(encodedName).getRDNs();
		StringBuffer buf = new StringBuffer();
		for (int i = rdns.length - 1; i >= 0; i--) {
			String type = BCStyle.INSTANCE.oidToDisplayName(rdns[i].getFirst().getType());
			if (type == null) {
				type = rdns[i].getFirst().getType().getId();
			}
			buf.append(type.toLowerCase()).append('=').append(IETFUtils.valueToString(rdns[i].getFirst().getValue()));
			if (i > 0) {
				buf.append(',');
			}
		}
		return buf.toString();
	}

	static String date(Date d) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
	}

	static String armour(String name, byte[] der) {
		if (der == null) {
			return null;
		}
		return "-----BEGIN " + name + "-----\n" + Base64Util.encode(der) + "-----END " + name + "-----\n";
	}

	static byte[] unarmour(String pem) {
		if (pem == null) {
			return null;
		}
		return Base64Util.decode(pem.replaceAll("-----(BEGIN|END) [A-Z0-9 ]+-----", ""));
	}
}
