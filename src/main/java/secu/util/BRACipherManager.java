package secu.util;

import signgate.crypto.util.Base64Util;
import signgate.crypto.util.CipherUtil;

/**
 * Encrypts the packets BRAProc sends to the RA server and decrypts its replies, through
 * CipherUtil's default key, as Base64 text on the wire. One instance is shared by every caller.
 */
public class BRACipherManager
{
	public static final int DECRYPT = 0;
	public static final int ENCRYPT = 1;

	/** Charset of the text sent to the RA server. */
	private static final String SEND_ENCODING = "EUC_KR";

	private static BRACipherManager instance = new BRACipherManager();

	/**
	 * Charset of decrypted replies. It is shared, so a caller sets it right before each
	 * decryption, as BRAProc does.
	 */
	private String braRcvDataEncoding = "EUC_KR";

	private BRACipherManager()
	{
	}

	public static BRACipherManager getInstance()
	{
		return instance;
	}

	public void setBRARcvDataEncoding(String encoding)
	{
		this.braRcvDataEncoding = encoding;
	}

	/**
	 * Mode 1 encrypts the text and gives Base64 (lines ending in "\n"); mode 0 decodes Base64,
	 * decrypts and gives the text in the receive charset, or null when it does not decrypt.
	 * Any other mode throws IllegalArgumentException.
	 */
	public String doIt(int mode, String text) throws Exception
	{
		CipherUtil cipher = new CipherUtil();
		if (mode == ENCRYPT) {
			cipher.encryptInit();
			byte[] enc = cipher.encryptUpdate(text.getBytes(SEND_ENCODING));
			cipher.encryptFinal();
			if (enc == null)
				throw new Exception("BRACipherManager: encryption failed");
			return Base64Util.encode(enc);
		}
		if (mode == DECRYPT) {
			cipher.decryptInit();
			byte[] dec = cipher.decryptUpdate(Base64Util.decode(text));
			cipher.decryptFinal();
			return (dec == null) ? null : new String(dec, braRcvDataEncoding);
		}
		throw new IllegalArgumentException("BRACipherManager: unknown mode " + mode);
	}
}
