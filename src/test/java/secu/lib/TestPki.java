package secu.lib;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8EncryptorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Builds, once per test JVM, a throwaway CA and two certificate slots (sign and km pairs, keys as
 * encrypted PKCS#8 DER, a passwd file written by running EncPasswd), then a secu.cfg made from the
 * shipped sample with paths and ports of this run (and sub-log 3 with logging off), under
 * target/test-home used as user.home.
 */
public final class TestPki {

	public static final File HOME = new File("target/test-home").getAbsoluteFile();
	public static final String PASSWORD = "slot-pass-1234";
	public static final long DAY = 24L * 3600 * 1000;

	public static KeyPair caKey;
	public static X509Certificate caCert;
	/** slotKeys[slot-1][type]: type 0 sign, 1 km. */
	public static KeyPair[][] slotKeys = new KeyPair[2][2];
	public static X509Certificate[][] slotCerts = new X509Certificate[2][2];
	/** Ports chosen for this run and written into secu.cfg; tests start their servers on them. */
	public static int raPort, skPort, ldapPort, kicaPort;

	private static final AtomicLong serial = new AtomicLong(System.currentTimeMillis());
	private static boolean ready = false;

	private TestPki() {
	}

	/** The process-wide Secu over this run's configuration. */
	public static synchronized Secu secu() {
		setUp();
		return Secu.getInstance();
	}

	public static synchronized void setUp() {
		if (ready) {
			return;
		}
		try {
			if (Security.getProvider("BC") == null) {
				Security.addProvider(new BouncyCastleProvider());
			}
			delete(HOME);
			new File(HOME, "signgate/secu").mkdirs();
			new File(HOME, "logs").mkdirs();
			new File(HOME, "gcc").mkdirs();
			new File(HOME, "crl").mkdirs();

			caKey = newKeyPair();
			caCert = sign(builder("c=KR,o=Test,ou=Test CA,cn=Test Root CA", caKey.getPublic(), null, 0, 3650)
					.addExtension(Extension.basicConstraints, true, new BasicConstraints(true)), null);
			// The trusted CA folder that CertUtil reads by default (setting signgate.cadir).
			write(new File(HOME, "signgate/secu/ca/ca.der"), caCert.getEncoded());
			for (int slot = 1; slot <= 2; slot++) {
				File dir = new File(HOME, "cert/slot" + slot);
				dir.mkdirs();
				String[] names = {"sign", "km"};
				for (int type = 0; type < 2; type++) {
					KeyPair kp = newKeyPair();
					X509Certificate cert = issue("c=KR,o=Test,ou=Server,cn=server" + slot + " " + names[type],
							kp.getPublic(), null, null, -1, 365);
					slotKeys[slot - 1][type] = kp;
					slotCerts[slot - 1][type] = cert;
					write(new File(dir, names[type] + "Cert.der"), cert.getEncoded());
					write(new File(dir, names[type] + "Pri.key"), encryptKey(kp.getPrivate(), PASSWORD));
				}
				runEncPasswd(dir, PASSWORD);
			}

			raPort = freePort();
			skPort = freePort();
			ldapPort = freePort();
			kicaPort = freePort();

			Properties props = new Properties();
			FileInputStream in = new FileInputStream("src/main/config/secu.cfg");
			props.load(in);
			in.close();
			String home = HOME.getPath();
			for (String key : props.stringPropertyNames()) {
				String value = props.getProperty(key);
				if (value.startsWith("/home/app/signgate")) {
					props.setProperty(key, home + value.substring("/home/app/signgate".length()));
				}
			}
			for (int i = 1; i <= 5; i++) {
				props.setProperty("org" + i + ".PORT", Integer.toString(ldapPort));
			}
			// A third slot whose files are missing.
			props.setProperty("certificateNo", "3");
			props.setProperty("cert3.item", "3");
			props.setProperty("cert3.filepath", new File(HOME, "cert/missing").getPath());
			// Sub-log 3: output and error logging off.
			props.setProperty("slog3.item", "3");
			props.setProperty("slog3.out", "0");
			props.setProperty("slog3.err", "0");
			props.setProperty("slog3.filepath", new File(HOME, "logs").getPath());
			props.setProperty("slog3.filename", "OFF");
			props.setProperty("ra4.PORT", Integer.toString(raPort));
			props.setProperty("SKPORT", Integer.toString(skPort));
			props.setProperty("KICAPORT", Integer.toString(kicaPort));
			FileOutputStream out = new FileOutputStream(new File(HOME, "signgate/secu/secu.cfg"));
			props.store(out, "secu.cfg of the test run");
			out.close();

			System.setProperty("user.home", home);
			ready = true;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static KeyPair newKeyPair() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		return kpg.generateKeyPair();
	}

	/**
	 * A certificate for the DN (BouncyCastle order, country first), signed by the issuer given or
	 * by the test CA, valid from fromDays to toDays around now.
	 */
	public static X509Certificate issue(String dn, PublicKey key, X509Certificate issuer, PrivateKey issuerKey,
			int fromDays, int toDays) throws Exception {
		return sign(builder(dn, key, issuer, fromDays, toDays), issuerKey);
	}

	public static X509v3CertificateBuilder builder(String dn, PublicKey key, X509Certificate issuer, int fromDays,
			int toDays) {
		long now = System.currentTimeMillis();
		X500Name issuerName = (issuer == null && caCert == null) ? new X500Name(dn)
				: X500Name.getInstance((issuer == null ? caCert : issuer).getSubjectX500Principal().getEncoded());
		return new JcaX509v3CertificateBuilder(issuerName, BigInteger.valueOf(serial.incrementAndGet()),
				new Date(now + fromDays * DAY), new Date(now + toDays * DAY), new X500Name(dn), key);
	}

	public static X509Certificate sign(X509v3CertificateBuilder builder, PrivateKey issuerKey) throws Exception {
		PrivateKey signer = (issuerKey == null) ? caKey.getPrivate() : issuerKey;
		return new JcaX509CertificateConverter().getCertificate(
				builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(signer)));
	}

	/** DER PKCS#8 EncryptedPrivateKeyInfo under the password. */
	public static byte[] encryptKey(PrivateKey key, String password) throws Exception {
		JceOpenSSLPKCS8EncryptorBuilder enc = new JceOpenSSLPKCS8EncryptorBuilder(JcaPKCS8Generator.AES_256_CBC);
		enc.setProvider("BC");
		enc.setPassword(password.toCharArray());
		return new JcaPKCS8Generator(key, enc.build()).generate().getContent();
	}

	/** Runs secu.lib.EncPasswd in dir as a person would, typing the password. */
	public static void runEncPasswd(File dir, String password) throws Exception {
		ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), "secu.lib.EncPasswd");
		pb.directory(dir);
		pb.redirectErrorStream(true);
		pb.redirectOutput(ProcessBuilder.Redirect.appendTo(new File(dir, "encpasswd.out")));
		Process p = pb.start();
		OutputStream stdin = p.getOutputStream();
		stdin.write((password + "\n").getBytes());
		stdin.close();
		if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0) {
			throw new IllegalStateException("EncPasswd failed in " + dir);
		}
	}

	/**
	 * Makes the .out file of log number n unopenable: a directory where it goes. The caller deletes
	 * the returned directory afterwards.
	 */
	public static File blockOutLog(Secu secu, int n) {
		File out = new File(secu.getLogFileName(n) + ".out");
		out.delete();
		if (!out.mkdirs()) {
			throw new IllegalStateException("can't make " + out);
		}
		return out;
	}

	public static void write(File file, byte[] data) throws Exception {
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
	}

	public static int freePort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	public static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				delete(c);
			}
		}
		f.delete();
	}
}
