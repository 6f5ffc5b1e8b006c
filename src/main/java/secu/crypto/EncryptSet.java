package secu.crypto;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import secu.lib.EnvelopedMessage;
import secu.lib.Secu;
import secu.lib.SignedMessage;

import signgate.crypto.util.Base64Util;

/**
 *    EncryptSet.java
 *
 *    암호화 및 전자서명에 필요한 값을 Setting하는 Wrapper클래스
 *    전자서명과 암호화를 동시에 수행할수 있도록 부가적인 확장 클래스
 */
public class EncryptSet extends  HttpServletRequestWrapper {
	
		
	protected Secu secu_2 = Secu.getInstance();
	protected int iLogNo = 0;

	protected EnvelopedMessage _se = null;
	protected SignedMessage _ss = null;
	
	protected boolean bEncrypted = false;
	protected boolean bSignature = false;	

	protected int iSignVerify = 0;
	/**
	 * 
	 * @param request HttpServletRequest
	 * 서명 미사용, 기본 키 차수 사용, 세션에 저장된 세션키 사용
	 */
	public EncryptSet( HttpServletRequest  request) {
		super(request);
		
		bSignature = false;

		encryptInit(2,Secu.KM,Secu.SIGN,null);

	}
	/**
	 * 
	 * @param request HttpServletRequest 
	 * @param _sessionKey 다른 링크에서 전달된 암호화된 세션키  
	 */
	public EncryptSet( HttpServletRequest  request, String _sessionKey) {
		super(request);
		
		bSignature = false;

		encryptInit(2,Secu.KM,Secu.SIGN,_sessionKey);

	}
	/**
	 * 
	 * @param request HttpServletRequest    요청객체
	 * @param bSign boolean 서명여부
	 * 
	 */
	public EncryptSet( HttpServletRequest  request, boolean bSign) {
		super(request);
		bSignature = bSign;
		encryptInit(2,Secu.KM,Secu.SIGN,null);
		
	}
	/**
	 * 
	 * @param request HttpServletRequest
	 * @param bSign boolean 서명여부 
	 * @param _sessionKey String 세션키 전달  
	 */
	public EncryptSet( HttpServletRequest  request, boolean bSign, String _sessionKey) {
		super(request);
		bSignature = bSign;

		encryptInit(2,Secu.KM,Secu.SIGN,_sessionKey);

	}
	/**
	 * 
	 * @param request HttpServletRequest
	 * @param bSign boolean 서명 사용 여부
	 * @param iKeyOrder  서명키의 차수
	 */
	public EncryptSet( HttpServletRequest  request, boolean bSign, int iKeyOrder) {
		super(request);
		bSignature = bSign;

		encryptInit(iKeyOrder,Secu.KM,Secu.SIGN,null);

	}

	/**
	 * 
	 * @param request HttpServletRequest
	 * @param bSign boolean 서명 사용 여부
	 * @param iKeyOrder  서명키의 차수
	 * @param _sessionKey 초기화 정보
	 */
	public EncryptSet( HttpServletRequest  request, boolean bSign, int iKeyOrder, String _sessionKey) {
		super(request);
		bSignature = bSign;

		encryptInit(iKeyOrder,Secu.KM,Secu.SIGN, _sessionKey);

	}

	/**
	 * 
	 * @param request HttpServletRequest
	 * @param bSign boolean 서명 사용 여부
	 * @param iKeyOrder  서명키의 차수
	 * @param iKMKeyType 세션키 복호화에 사용할 키 구분
	 */
	public EncryptSet( HttpServletRequest  request, boolean bSign, int iKeyOrder,  int iKMKeyType) {
		super(request);
		bSignature = bSign;

		encryptInit(iKeyOrder,iKMKeyType,Secu.SIGN,null);

	}
	/**
	 * 
	 * @param request HttpServletRequest
	 * @param bSign boolean 서명 사용 여부
	 * @param iKeyOrder  서명키의 차수
	 * @param iKMKeyType 세션키 복호화에 사용할 키 구분
	 * @param _sessionKey 초기화정보 
	 * 
	 */
	public EncryptSet( HttpServletRequest  request, boolean bSign, int iKeyOrder,  int iKMKeyType, String _sessionKey) {
		super(request);
		bSignature = bSign;

		encryptInit(iKeyOrder,iKMKeyType,Secu.SIGN, _sessionKey );

	}
	/**
	 * 
	 * @param request HttpServletRequest
	 * @param bSign boolean 서명 사용 여부
	 * @param iKeyOrder  서명키의 차수
	 * @param iKMKeyType 세션키 복호화에 사용할 키 구분
	 * @param iSignKeyType 서명에 사용할 키 구분
	 * 
	 */
	public EncryptSet( HttpServletRequest  request, boolean bSign, int iKeyOrder,  int iKMKeyType, int iSignKeyType) {
		super(request);
		bSignature = bSign;

		encryptInit(iKeyOrder,iKMKeyType,iSignKeyType,null);

	}
	/**
	 * 
	 * @param request HttpServletRequest
	 * @param bSign boolean 서명 사용 여부
	 * @param iKeyOrder  서명키의 차수
	 * @param iKMKeyType 세션키 복호화에 사용할 키 구분
	 * @param iSignKeyType 서명에 사용할 키 구분
	 * @param _sessionKey 초기화 정보
	 * 
	 */
	public EncryptSet( HttpServletRequest  request, boolean bSign, int iKeyOrder,  int iKMKeyType, int iSignKeyType, String _sessionKey) {
		super(request);
		bSignature = bSign;

		encryptInit(iKeyOrder,iKMKeyType,iSignKeyType, _sessionKey);

	}

	/*****************************************************************************/
	/*****************************디버깅 모드**************************************/
	/*****************************************************************************/
	/**
	 * 
	 * @param iLogValue 로그 번호
	 * @param request HttpServletRequest
	 * 서명 미사용, 기본 키 차수 사용, 세션에 저장된 세션키 사용
	 */
	public EncryptSet(int iLogValue, HttpServletRequest  request) {
		super(request);
		
		bSignature = false;
		iLogNo = iLogValue;

		encryptInit(2,Secu.KM,Secu.SIGN,null);

	}
	/**
	 * 
	 * @param iLogValue 로그 번호
	 * @param request HttpServletRequest 
	 * @param _sessionKey 다른 링크에서 전달된 암호화된 세션키  
	 */
	public EncryptSet(int iLogValue,  HttpServletRequest  request, String _sessionKey) {
		super(request);
		
		bSignature = false;
		iLogNo = iLogValue;

		encryptInit(2,Secu.KM,Secu.SIGN,_sessionKey);

	}
	/**
	 * 
	 * @param iLogValue 로그 번호
	 * @param request HttpServletRequest    요청객체
	 * @param bSign boolean 서명여부
	 * 
	 */
	public EncryptSet(int iLogValue,  HttpServletRequest  request, boolean bSign) {
		super(request);
		bSignature = bSign;
		iLogNo = iLogValue;

		encryptInit(2,Secu.KM,Secu.SIGN,null);
		
	}
	/**
	 * 
	 * @param iLogValue 로그 번호
	 * @param request HttpServletRequest
	 * @param bSign boolean 서명여부 
	 * @param _sessionKey String 세션키 전달  
	 */
	public EncryptSet(int iLogValue, HttpServletRequest  request, boolean bSign, String _sessionKey) {
		super(request);
		bSignature = bSign;
		iLogNo = iLogValue;

		encryptInit(2,Secu.KM,Secu.SIGN,_sessionKey);

	}
	/**
	 * 
	 * @param iLogValue 로그 번호
	 * @param request HttpServletRequest
	 * @param bSign boolean 서명 사용 여부
	 * @param iKeyOrder  서명키의 차수
	 */
	public EncryptSet(int iLogValue, HttpServletRequest  request, boolean bSign, int iKeyOrder) {
		super(request);
		bSignature = bSign;
		iLogNo = iLogValue;

		encryptInit(iKeyOrder,Secu.KM,Secu.SIGN,null);

	}

	/**
	 * 
	 * @param iLogValue 로그 번호
	 * @param request HttpServletRequest
	 * @param bSign boolean 서명 사용 여부
	 * @param iKeyOrder  서명키의 차수
	 * @param _sessionKey 초기화 정보
	 */
	public EncryptSet(int iLogValue, HttpServletRequest  request, boolean bSign, int iKeyOrder, String _sessionKey) {
		super(request);
		bSignature = bSign;
		iLogNo = iLogValue;

		encryptInit(iKeyOrder,Secu.KM,Secu.SIGN, _sessionKey);

	}

	/**
	 * 
	 * @param iLogValue 로그 번호
	 * @param request HttpServletRequest
	 * @param bSign boolean 서명 사용 여부
	 * @param iKeyOrder  서명키의 차수
	 * @param iKMKeyType 세션키 복호화에 사용할 키 구분
	 */
	public EncryptSet(int iLogValue, HttpServletRequest  request, boolean bSign, int iKeyOrder,  int iKMKeyType) {
		super(request);
		bSignature = bSign;
		iLogNo = iLogValue;

		encryptInit(iKeyOrder,iKMKeyType,Secu.SIGN,null);

	}
	/**
	 * 
	 * @param iLogValue 로그 번호
	 * @param request HttpServletRequest
	 * @param bSign boolean 서명 사용 여부
	 * @param iKeyOrder  서명키의 차수
	 * @param iKMKeyType 세션키 복호화에 사용할 키 구분
	 * @param _sessionKey 초기화정보 
	 * 
	 */
	public EncryptSet(int iLogValue, HttpServletRequest  request, boolean bSign, int iKeyOrder,  int iKMKeyType, String _sessionKey) {
		super(request);
		bSignature = bSign;
		iLogNo = iLogValue;

		encryptInit(iKeyOrder,iKMKeyType,Secu.SIGN, _sessionKey );

	}
	/**
	 * 
	 * @param iLogValue 로그 번호
	 * @param request HttpServletRequest
	 * @param bSign boolean 서명 사용 여부
	 * @param iKeyOrder  서명키의 차수
	 * @param iKMKeyType 세션키 복호화에 사용할 키 구분
	 * @param iSignKeyType 서명에 사용할 키 구분
	 * 
	 */
	public EncryptSet(int iLogValue, HttpServletRequest  request, boolean bSign, int iKeyOrder,  int iKMKeyType, int iSignKeyType) {
		super(request);
		bSignature = bSign;
		iLogNo = iLogValue;

		encryptInit(iKeyOrder,iKMKeyType,iSignKeyType,null);

	}
	/**
	 * 
	 * @param iLogValue 로그 번호
	 * @param request HttpServletRequest
	 * @param bSign boolean 서명 사용 여부
	 * @param iKeyOrder  서명키의 차수
	 * @param iKMKeyType 세션키 복호화에 사용할 키 구분
	 * @param iSignKeyType 서명에 사용할 키 구분
	 * @param _sessionKey 초기화 정보
	 * 
	 */
	public EncryptSet(int iLogValue, HttpServletRequest  request, boolean bSign, int iKeyOrder,  int iKMKeyType, int iSignKeyType, String _sessionKey) {
		super(request);
		bSignature = bSign;
		iLogNo = iLogValue;

		encryptInit(iKeyOrder,iKMKeyType,iSignKeyType, _sessionKey);

	}

	/**
	 * 
	 * @param iKeyOrder
	 * @param iKMKeyType
	 * @param iSignKeyType
	 * @param _sessionKey
	 * encrypt 초기화  세션 정보를 확인여부를 판단 
	 * 1. 별도의 초기화 값이 전달될 경우 초기화 값 사용
	 * 2. Session정보 사용 
	 */
	public void encryptInit(int iKeyOrder,int iKMKeyType, int iSignKeyType, String _sessionKey) {
		
		if (( _sessionKey !=  null ) && !_sessionKey.equals("")){	

			EnvelopedMessage se = new EnvelopedMessage(secu_2);

			_sessionKey =  se.decryptKey(iKeyOrder, iKMKeyType, _sessionKey);

			se = null;	

		} else {
		
			_sessionKey = (String) getSession().getAttribute("SIGNGATE_SE");

		}			


		try {

			if (( _sessionKey !=  null ) && !_sessionKey.equals("")){

				_se =  (iLogNo == 0) ? new EnvelopedMessage(secu_2)  : new EnvelopedMessage(secu_2,iLogNo);
				_se.encryptInit(	Base64Util.decode(_sessionKey) );
				bEncrypted = true;
			}
			
			if ( bSignature ) {
				_ss =  (iLogNo == 0) ? new SignedMessage(secu_2)  : new SignedMessage(secu_2,iLogNo);
				_ss.signInit( iKeyOrder, iSignKeyType);
			}
		} catch(Exception e) {
			System.out.println( "EncryptSet Initialized Exception [" + e + "]");	
			e.printStackTrace();
			throw new RuntimeException( "EncryptSet Initialized Exception [" + e + "]", e);
		} 	

		_sessionKey = null;

	}

	/**
	 * 
	 * @param str String
	 * @return String 암호화된 값
	 * 
	 */
	public String getEncryptData(String str) {
		
		if (( str == null ) || str.equals("")){	
			return  str;
			
		} else {
			return getSignedData(false,str);
		}		
	}

	private static final String[] SCRIPT_HEAD1 = {"<script>decryptPrint('",
	"');</script>"};

	/**
	 * 
	 * @param str String
	 * @return String 암호화된 값
	 * 
	 */
	public String getEncryptedData(String str) {
		
		if (( str == null ) || str.equals("")){	
			return  str;
			
		} else {
			if ( bEncrypted ) {
				return  SCRIPT_HEAD1[0] + chngNewLine(getSignedData(false,str)) + SCRIPT_HEAD1[1];
			} else {
				return  str;
			}
		}		
	}

	private static final String[] SCRIPT_HEAD2 = {"<script>decryptedData(",   ", '",
	"');</script>"};

	private static final String[] SCRIPT_HEAD3 = {"<script>",   ".value='",
	"';</script>"};

	/**
	 * 
	 * @param frmObj String
	 * @param str String
	 * @return String 암호화된 값 프린트
	 * 
	 */

	public String getEncryptedData(String frmObj, String str) {
		
		if (( str == null ) || str.equals("")){	
			return  str;
			
		} else {
			if ( bEncrypted ) {
				return  SCRIPT_HEAD2[0] +frmObj.trim()+ SCRIPT_HEAD2[1] + chngNewLine(getSignedData(false,str)) + SCRIPT_HEAD2[2];
			} else {
				return  SCRIPT_HEAD3[0] +frmObj.trim()+ SCRIPT_HEAD3[1] + escapeJsString(getSignedData(false,str)) + SCRIPT_HEAD3[2];
			}
		}		
	}
	private static String escapeJsString(String s) {
		if (s == null) return "";
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '\\': sb.append("\\\\"); break;
				case '\'': sb.append("\\'"); break;
				case '"': sb.append("\\\""); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '<': sb.append("\\u003C"); break;
				case '>': sb.append("\\u003E"); break;
				case '&': sb.append("\\u0026"); break;
				case '\u2028': sb.append("\\u2028"); break;
				case '\u2029': sb.append("\\u2029"); break;
				default:
					if (c < 0x20) {
						sb.append(c < 0x10 ? "\\u000" : "\\u00").append(Integer.toHexString(c));
					} else {
						sb.append(c);
					}
			}
		}
		return sb.toString();
	}

	/**
	 * 
	 * @param str String
	 * @return String 서명값 프린트
	 * 
	 */
	public String getSignedData(String str) {
		return getSignedData(true,str);
	}

	/**
	 * 
	 * @param bSignFlag boolean 서명여부
	 * @param str String 원문
	 * @return String 처리된 값 ( 서명 및 암호화 )
	 */
	public String getSignedData(boolean bSignFlag,String str) {

		try {

			if ( _se == null ) {
				if ( bSignFlag ) {
					if ( _ss != null )
						_ss.signUpdate(str);
				}
				return str;
			} else {

				if ( bSignFlag ) 
					if ( _ss != null )
						_ss.signUpdate(str);				

					return   ( bEncrypted ) ? _se.encryptUpdate(str) : str;
			}
		} catch( Exception e ) {
			return "";
		}
	}
	/**
	 * 로그정보를 설정
	 * @param iLogValue
	 */
	public void setLogParameter(int iLogValue) {

		iLogNo = iLogValue;
	}

	/**
	 * 암호화 여부 설정
	 *
	 */
	public void setEncryptMode() {
		bEncrypted = true;
	}
	/**
	 * 서명 여부 설정
	 *
	 */

	public void setSignedMode() {
		bSignature = true;
	}

	/**
	 * 
	 * @param encryptMode 설정값 ( 암호화 여부 )
	 *
	 */
	public void setEncryptMode(boolean encryptMode) {
		bEncrypted = encryptMode;
	}
	/**
	 * 
	 * @param signedMode 설정값( 서명 여부 )
	 * 
	 */
	public void setSignedMode(boolean signedMode) {
		bSignature = signedMode;
	}

	
	/**
	 * 
	 * @return boolean 현재 set되어 있는 암호(복호화)여부 리턴
	 * 
	 */
	public boolean getEncryptMode() {
		return bEncrypted;
	}
	/**
	 * 
	 * @return boolean 현재 set 되어있는 서명 여부 리턴
	 * 
	 */
	public boolean getSignedMode() {
		return bSignature;
	}

	/**
	 * 
	 * @return String 전자서명의 결과 String 리턴
	 * 
	 */
	public String getSignedData() {

		return    (_ss == null) ? null : _ss.signFinal();
	}

	/**
	 * process : 스트링 변환
	 * 개행문자를 javascript 문자열용 \n 으로 변환
	 * @param strOrg 변환할 스트링 
	 * return : 변환한 String (null이면 "")    
	 */

	public String chngNewLine(String strOrg) {
		if( strOrg == null ) return "";
		StringBuffer strBuf = new StringBuffer() ; 
		
		for (int i = 0; i < strOrg.length(); i++) {
			if (strOrg.charAt(i) == '\n') {
				strBuf.append("\\n");
			} else {
				strBuf.append(strOrg.charAt(i));
			}
		}

		return strBuf.toString() ;
	}
		
	
	/**
	 * process : 스트링 변환
	 * 리턴문자(\r)를 삭제
	 * @param strOrg 변환할 스트링 
	 * return : 변환한 String (null이면 "")    
	 */
	public String chngNewLine2(String strOrg) {
		if( strOrg == null ) return "";
		
		int iChr;
		StringBuffer strBuf = new StringBuffer() ; 
		
		for (int i = 0; i < strOrg.length(); i++) {
			
			iChr = strOrg.charAt(i);
			if (iChr == '\n') {
				strBuf.append("\n");
			} else if (strOrg.charAt(i) != '\r'){
				strBuf.append(strOrg.charAt(i));
			}
		}

		return strBuf.toString() ;
	}	
}
