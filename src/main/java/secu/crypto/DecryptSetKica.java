/*
 * Wraps a servlet request so that parameter reads return decrypted values and feed a signature
 * verifier. Construction gets a 16-byte key and IV in one of two ways: it Base64-decodes them from
 * session attributes, or it unwraps a passed session key with EnvelopedMessage. If CERT_FIELDS is
 * present, construction then prepares a decryptor. If signing is requested and SIGN_FIELDS is
 * present, it prepares a verifier for the certificate. The comma lists in CERT_FIELDS and
 * SIGN_FIELDS decide which parameters getParameter and getParameterValues decrypt and which they
 * add to the verification data, in the order they are read. verify() then checks SIGN_DATAS
 * against that accumulated data and caches the outcome.
 */
package secu.crypto;

import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import secu.lib.EnvelopedMessage;
import secu.lib.Secu;
import secu.lib.SignedMessage;
import secu.util.StringUtil;

import signgate.crypto.util.Base64Util;

/**
 * HttpServletRequestWrapper를 상속 받는다.
 * <p>
 * 요청된 값을 서명검증, 복호화를 하여 return 해준다.
 * <p>
 */

public class DecryptSetKica extends HttpServletRequestWrapper {
	protected HttpServletRequest	_request;
	protected String				_needEncryptNames[]	= {};
	protected String				_needSignedNames[]	= {};
	protected String				encNames[]			= null;
	/**
	 * Shared instance passed to every EnvelopedMessage and SignedMessage this class creates.
	 */
	protected Secu 					secu				= Secu.getInstance();
	/**
	 * Zero selects the EnvelopedMessage and SignedMessage constructors without a log number. Only
	 * a nonzero value passes it on.
	 */
	protected int					iLogNo				= 0;
	protected EnvelopedMessage		_se					= null;
	protected SignedMessage			_ss					= null;
	protected boolean				bEncrypted			= false;
	protected boolean				bSignature			= false;
	protected boolean				bSignBase64			= true;
	protected int					iSignVerify			= 0;				//	0:미확인,	-1:확인불가,	1:인증,
	protected String				strSignedData		= null;
	protected StringBuffer			strSignedName		= new StringBuffer("");
	protected StringBuffer			strSignedText		= new StringBuffer("");
	protected StringBuffer 			strSSkey			= new StringBuffer("");
	protected StringBuffer 			strInitVector		= new StringBuffer("");
	protected StringBuffer 			strCert				= new StringBuffer("");
	protected boolean 				bCheckNull			= true;				//	getParameter() 사용시 null일 경우 ""를 return한다.
	protected boolean				bEncoding			= false;
	protected boolean				bDecoding			= false;
	protected String				preEncoder			= "8859_1";			//	문자열을 인코딩하는 방식
	protected String				postEncoder			= "KSC5601";		//	문자열을 인코딩시키고자 하는 방식
	protected String				preDecoder			= "KSC5601";		//	문자열을 디코딩하는 방식
	protected String				postDecoder			= "8859_1";			//	문자열을 디코딩시키고자 하는 방식
	/**
	 * Key and IV buffers are filled by decryptInit. A failed unwrap sets both to null.
	 */
	protected byte					byteSSKey[]			= new byte[16];
	protected byte					byteInitVector[]	= new byte[16];

	// 생성자
	public DecryptSetKica(HttpServletRequest request) {
		super(request);
		_request 	= request;
		bSignature	= false;
		// Key order 2 and key type Secu.KM are the defaults used by every constructor that takes
		// no key order or key type.
		decryptInit(2,Secu.KM,null,null);
	}
	// 생성자
	public DecryptSetKica(HttpServletRequest request,String _sessionKey) {
		super(request);
		_request 	= request;
		bSignature	= false;
		decryptInit(2, Secu.KM,_sessionKey,null);
	}
	// 생성자
	public DecryptSetKica(HttpServletRequest request,boolean bSign) {
		super(request);
		_request 	= request;
		bSignature	= bSign;
		decryptInit(2,Secu.KM,null,null);
	}
	// 생성자
	public DecryptSetKica(HttpServletRequest request,boolean bSign,String _sessionKey,String _sessionCet) {
		super(request);
		_request 	= request;
		// When no certificate argument is given, signing is turned off here, so decryptInit does
		// not fall back to the session certificate. Constructors without this check, passing null,
		// do fall back to it.
		bSignature	= _sessionCet==null ? false : bSign;
		decryptInit(2,Secu.KM,_sessionKey,_sessionCet);
	}
	// 생성자
	public DecryptSetKica(HttpServletRequest request,boolean bSign,int iKeyOrder) {
		super(request);
		_request 	= request;
		bSignature	= bSign;
		decryptInit(iKeyOrder,Secu.KM,null,null);
	}
	// 생성자
	public DecryptSetKica(HttpServletRequest request,boolean bSign,int iKeyOrder,String _sessionKey,String _sessionCet) {
		super(request);
		_request 	= request;
		bSignature	= bSign;
		decryptInit(iKeyOrder,Secu.KM,_sessionKey,_sessionCet);
	}
	// 생성자
	public DecryptSetKica(HttpServletRequest request,boolean bSign,int iKeyOrder,int iKeyType) {
		super(request);
		_request 	= request;
		bSignature	= bSign;
		decryptInit(iKeyOrder,iKeyType,null,null);
	}
	// 생성자
	public DecryptSetKica(HttpServletRequest request,boolean bSign,int iKeyOrder,int iKeyType,String _sessionKey,String _sessionCet) {
		super(request);
		_request 	= request;
		bSignature	= bSign;
		decryptInit(iKeyOrder,iKeyType,_sessionKey,_sessionCet);
	}
	// 생성자
	public DecryptSetKica(int iLogValue, HttpServletRequest request) {
		super(request);
		_request 	= request;
		bSignature	= false;
		iLogNo		= iLogValue;
		decryptInit(2,Secu.KM,null,null);
	}
	// 생성자
	public DecryptSetKica(int iLogValue, HttpServletRequest request,String _sessionKey) {
		super(request);
		_request 	= request;
		bSignature	= false;
		iLogNo		= iLogValue;
		decryptInit(2, Secu.KM,_sessionKey,null);
	}
	// 생성자
	public DecryptSetKica(int iLogValue, HttpServletRequest request,boolean bSign) {
		super(request);
		_request 	= request;
		bSignature	= bSign;
		iLogNo		= iLogValue;
		decryptInit(2,Secu.KM,null,null);
	}
	// 생성자
	public DecryptSetKica(int iLogValue, HttpServletRequest request,boolean bSign,String _sessionKey,String _sessionCet) {
		super(request);
		_request 	= request;
		bSignature	= _sessionCet==null ? false : bSign;
		iLogNo		= iLogValue;
		decryptInit(2,Secu.KM,_sessionKey,_sessionCet);
	}
	// 생성자
	public DecryptSetKica(int iLogValue, HttpServletRequest request,boolean bSign,int iKeyOrder) {
		super(request);
		_request 	= request;
		bSignature	= bSign;
		iLogNo		= iLogValue;
		decryptInit(iKeyOrder,Secu.KM,null,null);
	}
	// 생성자
	public DecryptSetKica(int iLogValue, HttpServletRequest request,boolean bSign,int iKeyOrder,String _sessionKey,String _sessionCet) {
		super(request);
		_request 	= request;
		bSignature	= bSign;
		iLogNo		= iLogValue;
		decryptInit(iKeyOrder,Secu.KM,_sessionKey,_sessionCet);
	}
	// 생성자
	public DecryptSetKica(int iLogValue, HttpServletRequest request,boolean bSign,int iKeyOrder,int iKeyType) {
		super(request);
		_request 	= request;
		bSignature	= bSign;
		iLogNo		= iLogValue;
		decryptInit(iKeyOrder,iKeyType,null,null);
	}
	// 생성자
	public DecryptSetKica(int iLogValue, HttpServletRequest request,boolean bSign,int iKeyOrder,int iKeyType,String _sessionKey,String _sessionCet) {
		super(request);
		_request 	= request;
		bSignature	= bSign;
		iLogNo		= iLogValue;
		decryptInit(iKeyOrder,iKeyType,_sessionKey,_sessionCet);
	}

	/**
	 * 초기화
	 */
	public void decryptInit(int iKeyOrder,int iKeyType,String _sessionKey,String _sessionCet) {
		String _sessionIv = null;
		// An empty or null session key means both the key and the IV come Base64-encoded from the
		// session. Otherwise the passed key is unwrapped.
		if(_sessionKey==null || _sessionKey.equals("")) {
			_sessionKey	= (String)getSession().getAttribute("SIGNGATE_SE");
			_sessionIv	= (String)getSession().getAttribute("SIGNGATE_IV");
			// Decode failures, such as missing session attributes, are ignored. The buffers then
			// keep their earlier contents.
			try {
				byteSSKey 		= Base64Util.decode(_sessionKey);
				byteInitVector 	= Base64Util.decode(_sessionIv);
			} catch(Exception e)
			{
			}
		} else {
			EnvelopedMessage se = new EnvelopedMessage(secu);
			_sessionKey = StringUtil.insertNewLine(_sessionKey);
			// The unwrapped bytes must hold at least 32 bytes. Anything shorter, or null, is
			// treated as a failure.
			byte[] seedData = se.decryptKeyBytes(iKeyOrder,iKeyType,_sessionKey);
			// 앞 16바이트는 대칭키, 다음 16바이트는 IV
			if(seedData!=null && seedData.length>=32) {
				System.arraycopy( seedData, 0,  byteSSKey, 0, 16);
				System.arraycopy( seedData, 16, byteInitVector, 0, 16);
			} else {
				System.out.println("DecryptSetKica(Signature) Initialized Error...");
				System.out.println("대칭키 복호화 실패...");
				// After a failed unwrap, both buffers are null. Those nulls are what
				// _se.decryptInit receives below if CERT_FIELDS is present.
				byteSSKey 		= null;
				byteInitVector 	= null;
			}
			se = null;
		}

		// Without an explicit certificate, a signing request reads SIGNGATE_CT from the session.
		// Otherwise an empty string is stored.
		if(_sessionCet==null)	_sessionCet	= bSignature ? (String)getSession().getAttribute("SIGNGATE_CT") : "";
		strCert.append(_sessionCet);

		try {
			// Decryption is enabled only when a session key exists (passed or from the session)
			// and the request carries CERT_FIELDS. Otherwise bEncrypted stays false and every
			// value passes through undecrypted.
			if(_sessionKey!=null && !_sessionKey.equals("") && _request.getParameter("CERT_FIELDS")!=null) {
				_se = iLogNo==0 ? new EnvelopedMessage(secu) : new EnvelopedMessage(secu, iLogNo);
				_se.decryptInit(this.byteSSKey, this.byteInitVector);
				bEncrypted = true;
			}
			if(bSignature) {
				// If signing is requested but SIGN_FIELDS is absent or empty, signing is switched
				// off. verify() then returns 0.
				if(_request.getParameter("SIGN_FIELDS")!=null && !"".equals(_request.getParameter("SIGN_FIELDS")))	{
					_ss = iLogNo==0 ? new SignedMessage(secu) : new SignedMessage(secu, iLogNo);
					_ss.verifyInit(_sessionCet);
				} else {
					bSignature = false;
				}
			}
		} catch(Exception e) {
			System.out.println("DecryptSetKica(Signature) Initialized Exception [" + e + "]");
			e.printStackTrace();
			// Any failure during setup is rethrown unchecked, so the constructor that called
			// decryptInit fails too.
			throw new RuntimeException("DecryptSetKica(Signature) Initialized Exception [" + e + "]", e);
		}
		// When neither mode is active, both name lists stay empty, so needEncrypt and needSigned
		// always answer false.
		if(bEncrypted || bSignature)	setNeedEncryptNames();
	}

	protected void setNeedEncryptNames() {
		String strCertFields = NVL(_request.getParameter("CERT_FIELDS"));
		// StringTokenizer skips empty tokens. For example, "a,,b" yields two names, a and b.
		StringTokenizer token = new StringTokenizer(strCertFields,",");
		_needEncryptNames = new String[token.countTokens()];
		int n = 0;
		while(token.hasMoreTokens()) {
			_needEncryptNames[n] = token.nextToken();
			n++;
		}
		// SIGN_FIELDS is parsed only while signing is active. Turning signing on afterwards leaves
		// the signed-name list empty.
		if(bSignature) {
			String strSignFields = NVL(_request.getParameter("SIGN_FIELDS"));
			token = new StringTokenizer(strSignFields,",");
			_needSignedNames = new String[token.countTokens()];
			int signN = 0;
			while(token.hasMoreTokens()) {
				_needSignedNames[signN] = token.nextToken();
				signN++;
			}
		}
	}

	/**
	 * String이 Null인 경우 ""로 return해 주고, not Null인 경우에는 String을 return한다.
	 *
	 * @param String 값
	 */
	public String NVL(String s) {
		return s==null ? "" : s;
	}

	/**
	 * 요청 파라미터의 값을 서명검증, 복호화를 하고 return한다.
	 * <br>주의) 보안을 위해 하나의 name에 유일 파라미터 전송이 가능함.
	 *
	 * @param String name
	 */
	public String getParameter(String name) {
		// When a name has several values, all of them are decrypted and verified through
		// getParameterValues, and only the first is returned.
		String[] values = _request.getParameterValues(name);
		if(values!=null && values.length>1) {
			System.out.println( "# [" + name + "] has the many parameter values. (ValuesCnt=" + Integer.toString(values.length) + ")." );
			values = getParameterValues(name);
			return values[0];
		}
		// An absent parameter gives "" when bCheckNull is set, else null. With bEncoding set,
		// present values are first re-encoded by u2k.
		String value = _request.getParameter(name)==null
						? bCheckNull ? "" : null
						: bEncoding  ? u2k(_request.getParameter(name)) : _request.getParameter(name);
		//해당 name이 암호화 되었고 value값이 null 과 ""이 아니면 복호화 진행
		if(bEncrypted && needEncrypt(name) && (value!=null && !"".equals(value)))
		{
			try{
				if(bSignature)
				{
					// needSigned(name) erases the name from the signed list. A second read of the
					// same name therefore does not add it to the verification data again.
					if (bSignature && needSigned(name))
						verifyUpdate(decodeBytes(value), name);
					return decode(value);
				}
				else
				{
					return decode(value);
				}
			}catch(Exception e){return "";}
		}
		// 서명 대상일 경우 서명검증 데이터에 추가
		if(bSignature && needSigned(name) && value!=null && !"".equals(value)) {
			// Unencrypted signed values are added as bytes in the platform default charset.
			verifyUpdate(value.getBytes(), name);
		}

		return value;
	}

	/**
	 * 요청 파라미터의 값들을 서명검증, 복호화를 하고 array로 return한다.
	 *
	 * @param String name
	 */
	public String[] getParameterValues(String name) {
		String[] values = _request.getParameterValues(name);
		// Re-encoding with u2k is applied to every element before any decryption. Empty elements
		// stay "".
		if(bEncoding && values!=null) {
			int len = values.length;
			for(int n=0; n<len; n++) {
				values[n] = "".equals(values[n]) ? "" : u2k(values[n]);
			}
		}
		if(bEncrypted && values!=null && needEncrypt(name)) {
			String[] decValues = new String[values.length];
			int len = values.length;
			for(int n=0; n<len; n++) {
				if(values[n]!=null && values[n].length()>0) {
					decValues[n] = decode(values[n]);
					// needSigned(name, false) is used inside the loop so the name is not erased
					// until every value has been added.
					if(bSignature && needSigned(name, false))  verifyUpdate(decodeBytes(values[n]), name);
				}
				else
					decValues[n] = "";
			}
			if(bSignature && needSigned(name, false))
				needSigned(name);
			return decValues;
		}
		// 서명 대상일 경우 서명검증 데이터에 추가
		if(bSignature && values!=null && needSigned(name)) {
			int len = values.length;
			for(int n=0; n<len; n++)
			{
				if(values[n]!=null && !"".equals(values[n]))	verifyUpdate(values[n].getBytes(), name);
			}
			return values;
		}
		
		return values;
	}

	protected boolean needEncrypt(String name) {
		int len = _needEncryptNames.length;
		for(int n=0; n<len; n++) {
			// Matching is exact and case-sensitive against the names parsed from CERT_FIELDS.
			if(_needEncryptNames[n].equals(name)) return true;
		}
		return false;
	}

	protected boolean needSigned(String name) {
		return needSigned(name, true);
	}

	protected boolean needSigned(String name, boolean bEraser) {
		if(bSignature) {
			int len = _needSignedNames.length;
			for(int n=0; n<len; n++) {
				if(_needSignedNames[n].equals(name)) {
					// The entry is blanked rather than removed. For example, with SIGN_FIELDS
					// "a,b", after reading a the list is ["", "b"].
					if(bEraser) _needSignedNames[n] = "";
					return true;
				}
			}
			
			return false;
		} else {
			return false;
		}
	}

	protected String decode(String enc) {
		try {
			if(enc==null || "".equals(enc))
				return "";
			// When no decryptor exists, the input comes back unchanged. When bDecoding is set, the
			// plaintext is passed through k2u.
			return _se==null ? enc : bDecoding  ? k2u(_se.decryptUpdate(enc)) : _se.decryptUpdate(enc);
		} catch(Exception e) {
			System.out.println("EncryptRequest.decode() e [" + e + "]");
			e.printStackTrace();
		}
		// On a decryption error, the ciphertext itself is returned.
		return enc;
	}

	protected byte[] decodeBytes(String enc) {
		try {
			if(enc==null || "".equals(enc))
				return null;
			// Returns null when no decryptor exists or on failure. verifyUpdate ignores null
			// input.
			return _se==null ? null : _se.decryptUpdateBytes(enc);
		} catch(Exception e) {
			System.out.println("EncryptRequest.decode() e [" + e + "]");
			e.printStackTrace();
		}
		return null;
	}

	protected void verifyUpdate(byte[] org, String name) {
		try{
			if(_ss!=null && org!=null) {
				// The name is recorded with a ";" after it and the text with a newline. For
				// example, reading name a with plaintext x gives a; and "x\n".
				String strOrg = new String(org);
				strSignedName.append(name).append(";");
				strSignedText.append(strOrg).append("\n");
				// In Base64 mode, each value goes to the verifier as its Base64 encoding plus a
				// newline. In raw mode, the string goes in with no separator.
				if(bSignBase64)
					_ss.verifyUpdate(Base64Util.encode(org) + "\n");
				else
					_ss.verifyUpdate(strOrg);
			}
		}catch(Exception e) {
			System.out.println("EncryptRequest.verifyUpdate() e [" + e + "]");
			e.printStackTrace();
		}
	}

	/**
	 * 서명 검증값을 return한다. (1:성공, -1:실패, 0:미확인)
	 */
	public int verify() {
		if(bSignature) {
			// Verification runs only while the result is still 0. Once it is 1 or -1, later calls
			// return the cached value without re-checking.
			if(iSignVerify==0) {
				strSignedData = _request.getParameter("SIGN_DATAS");
				if(strSignedData==null) {
					// When SIGN_DATAS is missing, the result stays 0, so a later call will try
					// again.
					iSignVerify = 0;
				} else {
					try {
						if(_ss.verifyFinal(strSignedData))	iSignVerify = 1;
						else								iSignVerify = -1;
					} catch(Exception e) {
						System.out.println("EncryptRequest.verify() e [" + e + "]");
						e.printStackTrace();
						// A verifier exception counts as a failed verification.
						iSignVerify = -1;
					}
				}
			}
			return iSignVerify;
		}
		return 0;
	}

	/**
	 * 서명시 넘어온 SIGN_DATAS 값을 return 한다.
	 */
	public String getSignedData() {
		return strSignedData;
	}

	/**
	 * 서명 적용된 text 를 return 한다.
	 */
	public String getSignedText() {
		return strSignedText.toString();
	}

	/**
	 * 서명 적용된 name 을 return 한다.
	 */
	public String getSignedName() {
		return strSignedName.toString();
	}

	/**
	 * standard 출력으로 서명 적용된 text를 출력한다.
	 */
	public void printSignedText() {
		System.out.println("#-------------------------------[ Signed Data ]--------------------------------\n" + strSignedText.toString() + "#------------------------------------------------------------------------------\n" );
	}

	/**
	 * Session에 저장된 자신의 Certificate를 return 한다.
	 */
	public String getSignedCert() {
		// Reads the session attribute directly, so it can differ from getCertificate(), which
		// returns the value chosen at construction.
		return (String)getSession().getAttribute("SIGNGATE_CT");
	}

	/**
	 * 로그번호를 지정한다.
	 *
	 * @param int iLogValue
	 */
	public void setLogParameter(int iLogValue) {
		// Takes effect only for message objects created later. _se and _ss are built during
		// construction.
		iLogNo = iLogValue;
	}

	/**
	 * 서명 원문의 base64 변환을 하지 않는다.
	 */
	public void setSignedNoBase64() {
		// Must be set before parameters are read, since verifyUpdate chooses the format per value.
		bSignBase64 = false;
	}

	/**
	 * 암호화를 설정한다.
	 */
	public void setEncryptMode() {
		// Only sets the flag. Without a decryptor, decode returns each value unchanged, and the
		// encrypted-name list is filled only during construction.
		bEncrypted = true;
	}

	/**
	 * 서명을 설정한다.
	 */
	public void setSignedMode() {
		// Only sets the flag. Signed names are parsed only during construction, so with no names
		// parsed, needSigned still answers false.
		bSignature = true;
	}

	/**
	 * 암호화 여부를 설정한다.
	 *
	 * @param boolean encryptMode
	 */
	public void setEncryptMode(boolean encryptMode) {
		bEncrypted = encryptMode;
	}

	/**
	 * 서명 여부를 설정한다.
	 *
	 * @param boolean signedMode
	 */
	public void setSignedMode(boolean signedMode) {
		bSignature = signedMode;
	}

	/**
	 * 암호화 여부를 return한다.
	 */
	public boolean getEncryptMode() {
		return bEncrypted;
	}

	/**
	 * 서명 여부를 return한다.
	 */
	public boolean getSignedMode() {
		return bSignature;
	}

	/**
	 * 세션복호화된 Session Key를 return한다. (Base64 Encoding 되어있음)
	 */
	public String getSessionKey() {
		return Base64Util.encode(byteSSKey);
	}

	/**
	 * 세션복호화된 IV를 return한다. (Base64 Encoding 되어있음)
	 */
	public String getSessionIV() {
		return Base64Util.encode(byteInitVector);
	}

	/**
	 * 자신의 Certificate를 return한다.
	 */
	public String getCertificate() {
		return strCert.toString();
	}

	/**
	 * preEncoder 바이트를 postEncoder 문자열로 변경한다.
	 * default 8859_1 To KSC5601
	 *
	 * @param String Unicodestr
	 */
	private String u2k( String Unicodestr ) {
		if(Unicodestr==null) return null;
		try {
			// Takes the string's bytes in preEncoder and reads them as postEncoder. By default,
			// text that was read as 8859_1 is reinterpreted as KSC5601.
			return new String( Unicodestr.getBytes(preEncoder), postEncoder );
		} catch (java.io.UnsupportedEncodingException e) {
			System.out.println("DecryptSetKica Unicode Encode Exception [" + e + "]");
			e.printStackTrace();
			// If a charset name is unknown, the input string is returned unchanged.
			return Unicodestr;
		} catch(Exception e) {
			System.out.println("DecryptSetKica Unicode Encode Exception [" + e + "]");
			e.printStackTrace();
			return Unicodestr;
		}
	}

	/**
	 * preDecoder 바이트를 postDecoder 문자열로 변경한다.
	 * default KSC5601 To 8859_1
	 *
	 * @param String Unicodestr
	 */
	private String k2u( String Unicodestr ) {
		if(Unicodestr==null) return null;
		try {
			// Reverses u2k by default, turning KSC5601 bytes back into an 8859_1 string. It is
			// applied only to decrypted values, in decode.
			return new String( Unicodestr.getBytes(preDecoder), postDecoder );
		} catch (java.io.UnsupportedEncodingException e) {
			System.out.println("DecryptSetKica Unicode Encode Exception [" + e + "]");
			e.printStackTrace();
			return Unicodestr;
		} catch(Exception e) {
			System.out.println("DecryptSetKica Unicode Encode Exception [" + e + "]");
			e.printStackTrace();
			return Unicodestr;
		}
	}

	/**
	 * 요청 파라미터 값에 Encoder 변환(u2k)을 적용하도록 설정한다.
	 */
	public void setEncoding() {
		// Unlike setEncoding(pre, post), this leaves bDecoding as it is.
		bEncoding	= true;
	}

	/**
	 * 문자의 Encoder 설정을 한다.
	 *
	 * @param String preEncoder	: 입력된 값의 Encoder방식
	 * @param String postEncoder: 출력된 값의 Encoder방식
	 */
	public void setEncoding(String preEncoder, String postEncoder) {
		// null 또는 ""인 경우 기존 값을 유지한다.
		if(preEncoder!=null && !preEncoder.equals(""))
			this.preEncoder = preEncoder;

		if(postEncoder!=null && !postEncoder.equals(""))
			this.postEncoder = postEncoder;

		// Encoding and decoding are exclusive: setting one clears the other.
		bEncoding	= true;
		bDecoding	= false;
	}

	/**
	 * 문자의 Decoding 설정을 한다.
	 *
	 * @param String preDecoder
	 * @param String postDecoder
	 */
	public void setDecoding(String preDecoder, String postDecoder) {
		// null 또는 ""인 경우 기존 값을 유지한다.
		if(preDecoder!=null && !preDecoder.equals(""))
			this.preDecoder = preDecoder;

		if(postDecoder!=null && !postDecoder.equals(""))
			this.postDecoder = postDecoder;

		bEncoding	= false;
		bDecoding	= true;
	}

	/**
	 * getParameter() 사용시 null일 경우 ""를 return 여부
	 * default : true
	 *
	 * @param boolean bChkNVL
	 */
	public void setCheckNull(boolean bChkNVL) {
		// Affects only getParameter for absent parameters. getParameterValues still returns null
		// for them.
		bCheckNull	= bChkNVL;
	}

	/**
	 * HttpServletRequest Class
	 *
	 */
	public HttpServletRequest getHttpServletRequest() {
		// Returns the wrapped request, whose getParameter gives the raw, undecrypted values.
		return _request;
	}

}
