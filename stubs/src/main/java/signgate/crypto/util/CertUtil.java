/*
 * Stand-in for the outside toolkit's signgate.crypto.util.CertUtil (not to be had here).
 * PEM "CERTIFICATE" armour, and the fields of one X.509 certificate read through the JDK and
 * BouncyCastle. DNs come as lowercase attribute names in RFC 2253 order: cn=..,ou=..,o=..,c=..
 */
package signgate.crypto.util;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;

public class CertUtil {

	static final String PEM_NAME = "CERTIFICATE";

	protected X509Certificate cert;
	protected String errorMsg = null;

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

	public String getErrorMsg() {
		return errorMsg;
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
