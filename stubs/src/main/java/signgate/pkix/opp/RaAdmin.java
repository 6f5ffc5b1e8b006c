/*
 * Stand-in for the outside toolkit's signgate.pkix.opp.RaAdmin (not to be had here): a plain
 * stand-in for a CA's user-registration service, with no network. login checks that the operator
 * key file (DER PKCS#8, unencrypted) and certificate file (DER or PEM) exist and form a pair;
 * regNewUser validates the input and gives {reference number, authorization code, DN} computed
 * from it; getErrMsg says why the last call failed.
 */
package signgate.pkix.opp;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.concurrent.atomic.AtomicLong;

import signgate.crypto.util.FileUtil;

public class RaAdmin {

	private static final AtomicLong refNo = new AtomicLong(System.currentTimeMillis() % 100000000L);
	private static final SecureRandom random = new SecureRandom();

	private boolean loggedIn = false;
	private String[] result = null;
	private String errMsg = null;

	/** Checks the operator key and certificate pair; ip and port name the service. */
	public boolean login(String ip, int port, String keyFile, String certFile) {
		loggedIn = false;
		if (!new File(keyFile).isFile()) {
			return fail("operator key file not found: " + keyFile);
		}
		if (!new File(certFile).isFile()) {
			return fail("operator certificate file not found: " + certFile);
		}
		try {
			X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(FileUtil.readBytesFromFileName(certFile)));
			cert.checkValidity();
			byte[] keyDer = FileUtil.readBytesFromFileName(keyFile);
			String alg = cert.getPublicKey().getAlgorithm();
			PrivateKey key = KeyFactory.getInstance(alg).generatePrivate(new PKCS8EncodedKeySpec(keyDer));
			byte[] challenge = new byte[32];
			random.nextBytes(challenge);
			String sigAlg = "EC".equals(alg) ? "SHA256withECDSA" : "SHA256with" + alg;
			Signature s = Signature.getInstance(sigAlg);
			s.initSign(key);
			s.update(challenge);
			byte[] sig = s.sign();
			s.initVerify(cert.getPublicKey());
			s.update(challenge);
			if (!s.verify(sig)) {
				return fail("operator key does not match the operator certificate");
			}
		} catch (Exception e) {
			return fail("operator key or certificate unreadable: " + e);
		}
		loggedIn = true;
		return true;
	}

	public boolean regNewUser(String policy, String name, String id, String ssn, String email, String phone,
			String cell, String fax, String zip, String addr, String company, String altName, String policyOid) {
		result = null;
		if (!loggedIn) {
			return fail("not logged in");
		}
		if (isBlank(name) || isBlank(id)) {
			return fail("user name and user ID are required");
		}
		if (ssn == null || !ssn.matches("\\d{13}")) {
			return fail("identity number must be 13 digits");
		}
		if (isBlank(policy) || policyOid == null || !policyOid.matches("\\d+(\\.\\d+)+")) {
			return fail("bad certificate policy: " + policy + " / " + policyOid);
		}
		if (email != null && email.length() > 0 && email.indexOf('@') < 1) {
			return fail("bad e-mail address: " + email);
		}
		StringBuffer dn = new StringBuffer("cn=").append(name).append('(').append(id).append(')');
		if (!isBlank(company)) {
			dn.append(",ou=").append(company);
		}
		dn.append(",o=ca,c=kr");
		StringBuffer authCode = new StringBuffer();
		for (int i = 0; i < 16; i++) {
			authCode.append(random.nextInt(10));
		}
		result = new String[] {String.format("%08d", refNo.incrementAndGet() % 100000000L), authCode.toString(),
				dn.toString()};
		return true;
	}

	/** {reference number, authorization code, DN} of the last successful regNewUser. */
	public String[] getNewUserResult() {
		return result;
	}

	public String getErrMsg() {
		return errMsg;
	}

	public void logout() {
		loggedIn = false;
	}

	private boolean fail(String msg) {
		errMsg = msg;
		return false;
	}

	private static boolean isBlank(String s) {
		return s == null || s.trim().length() == 0;
	}
}
