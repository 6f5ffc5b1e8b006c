/*
 * Stand-in for the outside toolkit's signgate.crypto.util.PKCS7Util (not to be had here).
 * PKCS#7 / CMS through BouncyCastle (bcpkix): SignedData (SHA256withRSA, content and signer
 * certificate inside), EnvelopedData (RSA key transport, AES-256-CBC), and signed-and-enveloped
 * data as an EnvelopedData whose content is a SignedData. Messages are Base64 text ending in "\n".
 * verify / verifyFromFile take any of the three kinds, check every signature, decrypt with an
 * encrypted PKCS#8 key and its password, and keep the content for getRecvData.
 */
package signgate.crypto.util;

import java.io.FileOutputStream;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;

import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EnvelopedData;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.Store;

public class PKCS7Util {

	static {
		KeyUtil.addBouncyCastle();
	}

	private byte[] recvData = null;
	private String errorMsg = null;

	public String genSignedData(byte[] encKeyDER, String password, byte[] certDER, byte[] data) {
		try {
			return Base64Util.encode(signedData(encKeyDER, password, certDER, data));
		} catch (Exception e) {
			return fail("SignedData: " + e);
		}
	}

	public String genEnvelopedData(byte[] rcvCertDER, byte[] data) {
		try {
			return Base64Util.encode(envelope(rcvCertDER, CMSObjectIdentifiers.data, data));
		} catch (Exception e) {
			return fail("EnvelopedData: " + e);
		}
	}

	public String genSignedAndEnvelopedData(byte[] encKeyDER, String password, byte[] certDER, byte[] rcvCertDER,
			byte[] data) {
		try {
			return Base64Util.encode(envelope(rcvCertDER, CMSObjectIdentifiers.signedData,
					signedData(encKeyDER, password, certDER, data)));
		} catch (Exception e) {
			return fail("SignedAndEnvelopedData: " + e);
		}
	}

	/** Any of the three kinds; the key and password are needed only for enveloped ones. */
	public boolean verify(String msg, byte[] encKeyDER, String password) {
		recvData = null;
		try {
			ContentInfo info = ContentInfo.getInstance(Base64Util.decode(msg));
			if (CMSObjectIdentifiers.signedData.equals(info.getContentType())) {
				recvData = checkSigned(info.getEncoded());
			} else if (CMSObjectIdentifiers.envelopedData.equals(info.getContentType())) {
				byte[] content = open(new CMSEnvelopedData(info), encKeyDER, password);
				boolean signed = CMSObjectIdentifiers.signedData.equals(
						EnvelopedData.getInstance(info.getContent()).getEncryptedContentInfo().getContentType());
				recvData = signed ? checkSigned(content) : content;
			} else {
				errorMsg = "unsupported content type " + info.getContentType();
			}
		} catch (Exception e) {
			errorMsg = "verify: " + e;
		}
		return recvData != null;
	}

	/** verify on the file's text; the content goes to outFile when one is named. n is accepted as passed. */
	public boolean verifyFromFile(String msgFile, String outFile, byte[] encKeyDER, String password, int n) {
		try {
			if (!verify(FileUtil.readStringFromFileName(msgFile), encKeyDER, password)) {
				return false;
			}
			if (outFile != null) {
				FileOutputStream out = new FileOutputStream(outFile);
				out.write(recvData);
				out.close();
			}
			return true;
		} catch (Exception e) {
			errorMsg = "verifyFromFile: " + e;
			return false;
		}
	}

	public byte[] getRecvData() {
		return recvData;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	private String fail(String msg) {
		errorMsg = msg;
		return null;
	}

	private static byte[] signedData(byte[] encKeyDER, String password, byte[] certDER, byte[] data) throws Exception {
		PrivateKey key = KeyUtil.decryptPrivateKey(encKeyDER, password);
		X509Certificate cert = CertUtil.toX509(certDER);
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
				new JcaDigestCalculatorProviderBuilder().setProvider("BC").build())
				.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider("BC").build(key), cert));
		gen.addCertificates(new JcaCertStore(Collections.singletonList(cert)));
		return gen.generate(new CMSProcessableByteArray(data), true).getEncoded();
	}

	private static byte[] envelope(byte[] rcvCertDER, org.bouncycastle.asn1.ASN1ObjectIdentifier type, byte[] content)
			throws Exception {
		CMSEnvelopedDataGenerator gen = new CMSEnvelopedDataGenerator();
		gen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(CertUtil.toX509(rcvCertDER)).setProvider("BC"));
		return gen.generate(new CMSProcessableByteArray(type, content),
				new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES256_CBC).setProvider("BC").build()).getEncoded();
	}

	/** The content of a SignedData whose every signer verifies with its certificate inside; else null. */
	@SuppressWarnings("unchecked")
	private byte[] checkSigned(byte[] der) throws Exception {
		CMSSignedData signed = new CMSSignedData(der);
		Store<X509CertificateHolder> certs = signed.getCertificates();
		Collection<SignerInformation> signers = signed.getSignerInfos().getSigners();
		if (signers.isEmpty() || signed.getSignedContent() == null) {
			errorMsg = "no signer or no content";
			return null;
		}
		for (SignerInformation signer : signers) {
			Collection<X509CertificateHolder> match = certs.getMatches(signer.getSID());
			if (match.isEmpty() || !signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC")
					.build(match.iterator().next()))) {
				errorMsg = "signature does not verify";
				return null;
			}
		}
		return (byte[]) signed.getSignedContent().getContent();
	}

	/** Decrypts for the first recipient the key opens. */
	private byte[] open(CMSEnvelopedData env, byte[] encKeyDER, String password) throws Exception {
		PrivateKey key = KeyUtil.decryptPrivateKey(encKeyDER, password);
		Exception last = null;
		for (RecipientInformation r : env.getRecipientInfos().getRecipients()) {
			try {
				return r.getContent(new JceKeyTransEnvelopedRecipient(key).setProvider("BC"));
			} catch (Exception e) {
				last = e;
			}
		}
		throw (last != null) ? last : new IllegalArgumentException("no recipient");
	}
}
