/*
 * Stand-in for the outside toolkit's signgate.toolkit.MsgHandler (not to be had here), the base
 * class of secu.lib.LoginCredential. compose joins the signer's DN, the Base64 signature, the
 * 14-digit time and the certificate serial as "dn|signature|time|serial" and gives it Base64
 * encoded; parse takes such text apart (from the end, so a '|' inside the DN does no harm) and
 * keeps the parts for the getters. Malformed text makes parse throw.
 */
package signgate.toolkit;

import signgate.crypto.util.Base64Util;

public class MsgHandler {

	private String signerDN;
	private String signature;
	private String timeStamp;

	public String compose(String dn, String signature, String time, String serial) {
		return Base64Util.encode((dn + "|" + signature + "|" + time + "|" + serial).getBytes());
	}

	public void parse(String loginInfo) {
		String text = new String(Base64Util.decode(loginInfo));
		int serialSep = text.lastIndexOf('|');
		int timeSep = text.lastIndexOf('|', serialSep - 1);
		int signSep = text.lastIndexOf('|', timeSep - 1);
		signerDN = text.substring(0, signSep);
		signature = text.substring(signSep + 1, timeSep);
		timeStamp = text.substring(timeSep + 1, serialSep);
	}

	public String getSignerDN() {
		return signerDN;
	}

	public String getTimeStamp() {
		return timeStamp;
	}

	public String getSignature() {
		return signature;
	}
}
