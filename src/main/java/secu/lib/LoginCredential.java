/*
 * Creates and checks signed login tokens built from a signer certificate, private key and password
 * that the Secu object supplies for a given key order. create(int) signs the PEM certificate
 * followed by the current time and Base64-encodes "cert|time|signature"; validate(String) reverses
 * that layout and checks the signature against the certificate carried inside the token.
 * create(int,int) and validate(String,String) use a different scheme: they sign the subject DN and
 * then the time, and they package and unpack the result through compose and parse. A successful
 * validate keeps the sender certificate in strCertificate and byteCertificate, which isValid(),
 * getLoginCertDN(), getLoginCertSN() and getLoginCert() then read. Every step writes to optional
 * .out and .err log files opened once in the constructor.
 */
package secu.lib;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

import signgate.crypto.util.Base64Util;
import signgate.crypto.util.CertUtil;
import signgate.crypto.util.SignUtil;
import signgate.crypto.util.TimeUtil;
import signgate.toolkit.MsgHandler;

public class LoginCredential extends MsgHandler{
	/**
	 * Source of certificates, private keys, passwords and log settings; every constructor needs it
	 * to be non-null.
	 */
	private Secu secu = null;
	/**
	 * When null, each signer and verifier is built with SignUtil's no-argument constructor;
	 * otherwise it is built with this algorithm name.
	 */
	private String signAlgorithm = null;
	/**
	 * Created only when bOut is true, so every write to it is guarded by bOut.
	 */
	private PrintWriter outLog;
	/**
	 * Created only when bErr is true, so every write to it is guarded by bErr.
	 */
	private PrintWriter errLog;
	private boolean bOut,bErr;

	/**
	 * Built lazily from byteCertificate by isValid(), getLoginCertDN() or getLoginCertSN(), and
	 * reused after that.
	 */
	private CertUtil certUtil = null;
	/**
	 * PEM and DER forms of the last certificate that passed validate; both stay null until a
	 * validation succeeds.
	 */
	private String strCertificate = null;
	private byte[] byteCertificate = null;


	/**
	 * Uses the log number reported by secu; the other constructors differ only in an explicit log
	 * number and an explicit signature algorithm.
	 */
	public LoginCredential(Secu secuObj){
		this.secu = secuObj;
		this.initLog(secu.getLogNO());
	}

	public LoginCredential(Secu secuObj, int logNo){
		this.secu = secuObj;
		this.initLog(logNo);
	}

	public LoginCredential(Secu secuObj, String algName){
		this.secu = secuObj;
		this.signAlgorithm = algName;
		this.initLog(secu.getLogNO());
	}

	public LoginCredential(Secu secuObj, String algName, int logNo){
		this.secu = secuObj;
		this.signAlgorithm = algName;
		this.initLog(logNo);
	}

	private void initLog(int logNo){
		// The directory path and the file base name both come from secu for the same log number,
		// so they must agree with each other.
		String logFilePath = secu.getLogFilePath(logNo);
		bOut = secu.getOutFlag(logNo);
		bErr = secu.getErrFlag(logNo);

		// Make sure the parent directory and the log directory exist.
		File fileLoc = new File(logFilePath.substring(0, logFilePath.length()-9));
		if(!fileLoc.exists()){
			fileLoc.mkdir();
		}
		fileLoc = new File(logFilePath);
		if(!fileLoc.exists()){
			fileLoc.mkdir();
		}

		// From here on logFilePath holds a file base name, and the suffixes ".out" and ".err" are
		// added to it.
		logFilePath = secu.getLogFileName(logNo);

		if(bOut){
			try{
				// Opens in append mode with autoflush, so earlier runs are kept and each println
				// reaches the file at once.
				outLog = new PrintWriter(new FileWriter(logFilePath + ".out", true), true);
			}catch(IOException e){
				System.err.println("Can't open the log file: " + logFilePath);
				// If the file cannot be opened, output falls back to standard error so that later
				// log calls still have a writer.
				outLog = new PrintWriter(System.err);
			}
		}
		if(bErr){
			try{
				errLog = new PrintWriter(new FileWriter(logFilePath + ".err", true), true);
			}catch(IOException e){
				System.err.println("Can't open the log file: " + logFilePath);
				errLog = new PrintWriter(System.err);
				// After an error-log fallback the method returns here, so the banner line below is
				// not written.
				return;
			}
		}

		log("\n################################ LoginCredential ################################");
	}

	/*
	멤버함수 create는 입력받은 인증서 및 개인키 정보를 이용하여 로그인 정보를 생성하는 함수이다.
	즉 로그인할 때 사용할 인증서, 전자서명값, 전자서명시간을 생성하는 함수이다.
	Base64 인코딩 값을 리턴한다. 만일 오류가 발생하면 null을 리턴한다.
	*/

	public String create(){
		return this.create(1);
	}

	/**
	 * The key type is fixed to Secu.SIGN. On any exception the failure is logged and null is
	 * returned; nothing is thrown to the caller.
	 */
	public String create(int iCertOrder){
		String strLoginInfo = null;

		try{
			slog("# G2B Login create input \n- KeyOrder:[" + iCertOrder + "]");
			// Only the parse matters here: a malformed certificate throws now, before any signing
			// happens. The object itself is discarded.
			CertUtil certInfo = new CertUtil(secu.getDerCertInfo(iCertOrder, Secu.SIGN));
			String strTime = TimeUtil.getTime();
			certInfo = null;

			SignUtil signer = null;
			if(this.signAlgorithm == null) signer = new SignUtil();
			else signer = new SignUtil(this.signAlgorithm, false);

			signer.signInit(secu.getDerPriInfo(iCertOrder, Secu.SIGN), secu.getPasswd2(iCertOrder));
			// The signed bytes are the PEM certificate text followed directly by the time string,
			// with no separator; validate(String) rebuilds exactly this concatenation to verify
			// it.
			signer.signUpdate((secu.getPemCertInfo(iCertOrder, Secu.SIGN) + strTime).getBytes());
			String signData = Base64Util.encode(signer.signFinal());
			if(signData == null){
				errlog("# 로그인 정보의 전자서명 생성(signFinal) 에러");
				return null;
			}
			slog("# 로그인 정보의 전자서명값(signData) \n[" + signData + "]-[" + signData.length() + "]");

			// Layout is PEM|time|Base64 signature. The signature is Base64, whose alphabet has no
			// '|', so the last field can be split off cleanly.
			strLoginInfo = secu.getPemCertInfo(iCertOrder, Secu.SIGN) + "|" + strTime + "|" + signData;
			strLoginInfo = Base64Util.encode(strLoginInfo.getBytes());

			signer = null;
			strTime = null;
			signData = null;

			if(strLoginInfo == null){
				log("# 로그인 정보 생성(create) 에러");
				errlog("# 로그인 정보 생성(create) 에러");
				return null;
			}

		}catch(Exception e){
			errlog(null, "# G2B Login create input \n- KeyOrder:[" + iCertOrder + "]");
			errlog(e, "create Exception");
			return null;
		}
		return strLoginInfo;
	}

	/**
	 * Unlike create(int), this signs the subject DN and then the time as two updates, and the
	 * result is built by compose. Exceptions are logged and null is returned.
	 */
	public String create(int iKeyOrder, int iKeyType){
		String strLoginInfo = null;

		try{
			slog("# Login create input \n- KeyOrder:[" + iKeyOrder + "], KeyType:[" + iKeyType + "]");
			CertUtil certInfo = new CertUtil(secu.getDerCertInfo(iKeyOrder, iKeyType));
			String strDN = certInfo.getSubjectDN();
			String strSN = certInfo.getSerialNumber();
			String strTime = TimeUtil.getTime();
			certInfo = null;

			SignUtil signer = null;
			if(this.signAlgorithm == null) signer = new SignUtil();
			else signer = new SignUtil(this.signAlgorithm, false);

			// The password is looked up by key order alone, whatever the key type is.
			signer.signInit(secu.getDerPriInfo(iKeyOrder, iKeyType), secu.getPasswd2(iKeyOrder));
			signer.signUpdate(strDN.getBytes());
			signer.signUpdate(strTime.getBytes());
			String signData = Base64Util.encode(signer.signFinal());
			if(signData == null){
				errlog("# 로그인 정보의 전자서명 생성(signFinal) 에러");
				return null;
			}
			slog("# 로그인 정보의 전자서명값(signData) \n[" + signData + "]-[" + signData.length() + "]");

			// Its signature data must match what validate(String,String) later verifies: the DN
			// bytes followed by the time bytes.
			strLoginInfo = this.compose(strDN, signData, strTime, strSN);

			signer = null;
			strDN = null;
			strSN = null;
			strTime = null;
			signData = null;

			if(strLoginInfo == null){
				log("# 로그인 정보 생성(create) 에러");
				errlog("# 로그인 정보 생성(create) 에러");
			}
		}catch(Exception e){
			errlog(null, "# Login create input \n- KeyOrder:[" + iKeyOrder + "], KeyType:[" + iKeyType + "]");
			errlog(e, "create Exception");
		}
		return strLoginInfo;
	}

	/*
	멤버함수 validate는 입력받은 로그인 정보의 전자서명을 검증하여 로그인 정보가 위/변조되었는지를
	검사하는 멤버함수이다. 전자서명 검증에 성공하면 인증서를 보관하고 로그인 정보의 시간값(TimeStamp)을
	리턴하고, 만일 오류가 발생하거나 로그인 정보를 검증에 실패하면, null 값을 리턴한다.
	*/

	public String validate(String strLoginInfo){
		String decoded = "";
		String strSendCert = "";
		String strTimeStamp = "";
		String signData = "";

		try{
			if(strLoginInfo == null || strLoginInfo.trim().equals("")){
				log("# G2B validate - 로그인 정보 없음");
				errlog("# G2B validate - 로그인 정보 없음");
				return null;
			}
			slog("# G2B validate input \n- \n로그인 정보(loginInfo):[" + strLoginInfo + "]" + "-[" + strLoginInfo.length() + "]");

			byte[] signedMsg = Base64Util.decode(strLoginInfo);
			decoded = new String(signedMsg);

			slog("# Before Parsing, Base64 Decoded LoginInfo : \n[" + decoded + "]-[" + decoded.length() + "]");

			// Worked example: the decoded text "A|T|S" gives firstSep 1 and certificate "A". The
			// rest is "T|S", which gives secondSep 1, time "T" and signature "S". If no '|' is
			// found, indexOf returns -1, substring throws, and the catch returns null.
			int firstSep = decoded.indexOf('|');
			slog("# 1st Parsing Position : " + Integer.toString(firstSep));

			strSendCert = decoded.substring(0, firstSep);
			slog("# After Parsing, Certificate of the Sender : \n[" + strSendCert + "]-[" + strSendCert.length() + "]");

			decoded = decoded.substring(firstSep+1);
			slog("# After Parsing, rest LoginInfo : \n[" + decoded + "]-[" + decoded.length() + "]");

			int secondSep = decoded.indexOf('|');
			slog("# 2nd Parsing Position : " + Integer.toString(secondSep));

			strTimeStamp = decoded.substring(0, secondSep );
			slog("# After Parsing, TimeStamp : [" + strTimeStamp + "]");

			signData = decoded.substring(secondSep+1);
			slog("# After Parsing, SignValue : [" + signData + "]-[" + signData.length() + "]");

			SignUtil signer = null;
			if(this.signAlgorithm == null) signer = new SignUtil();
			else signer = new SignUtil(this.signAlgorithm, false);

			byte[] byteSendCert = CertUtil.pemToDer(strSendCert);

			signer.verifyInit(byteSendCert);
			// This must rebuild exactly the cert-plus-time bytes that create(int) signed. Any
			// change to either side breaks verification.
			signer.verifyUpdate((strSendCert + strTimeStamp).getBytes());

			boolean bChkSign = signer.verifyFinal(Base64Util.decode(signData));
			if(bChkSign){
				log("# G2B 로그인 정보 검사 성공(OK)");
				// The certificate is stored only after a successful verification, which is what
				// the certificate getters and isValid() depend on.
				this.strCertificate = strSendCert;
				this.byteCertificate = byteSendCert;

				signer = null;
				strSendCert = null;
				byteSendCert = null;

				return strTimeStamp;
			}else{
				log("# G2B 로그인 정보 검사 실패(NO)");
				errlog(null, "# 로그인 정보 Decode 값 : [" + decoded + "]-[" + decoded.length() + "]");
				errlog(null, "# 인증서 정보 : [" + strSendCert + "]-[" + strSendCert.length() + "]");
				errlog(null, "# 시간 정보 : [" + strTimeStamp + "]-[" + strTimeStamp.length() + "]");
				errlog(null, "# 전자서명 값 : [" + signData + "]-[" + signData.length() + "]");
				errlog("# 로그인 정보 검사 실패(NO)");
				return null;
			}
		}catch(Exception e){
			errlog(null, "# G2B validate input \n- \n로그인 정보(loginInfo):[" + strLoginInfo + "]" + "-[" + strLoginInfo.length() + "]");
			errlog(null, "# 로그인 정보 Decode 값 : [" + decoded + "]-[" + decoded.length() + "]");
			errlog(null, "# 인증서 정보 : [" + strSendCert + "]-[" + strSendCert.length() + "]");
			errlog(null, "# 시간 정보 : [" + strTimeStamp + "]-[" + strTimeStamp.length() + "]");
			errlog(null, "# 전자서명 값 : [" + signData + "]-[" + signData.length() + "]");
			errlog(e, "validate Exception");
			return null;
		}
	}

	/**
	 * Verifies a token made by create(int,int) against a certificate the caller supplies. The DN,
	 * timestamp and signature are read through getters after parse(strLoginInfo). Every failure
	 * yields false.
	 */
	public boolean validate(String strSendCert, String strLoginInfo){
		try{
			slog("# validate input \n- \n송신자 서명용 인증서(SenderCert):" + strSendCert + "\n로그인 정보(loginInfo):[" + strLoginInfo + "]" + "-[" + strLoginInfo.length() + "]");
			this.parse(strLoginInfo);

			SignUtil signer = null;
			if(this.signAlgorithm == null) signer = new SignUtil();
			else signer = new SignUtil(this.signAlgorithm, false);

			byte[] byteSendCert = CertUtil.pemToDer(strSendCert);

			signer.verifyInit(byteSendCert);
			// The update order, DN and then timestamp, must match the signing order in
			// create(int,int).
			signer.verifyUpdate(this.getSignerDN().getBytes());
			signer.verifyUpdate(this.getTimeStamp().getBytes());

			boolean bChkSign = signer.verifyFinal(Base64Util.decode(this.getSignature()));
			if(bChkSign){
				log("# 로그인 정보 검사 성공(OK)");
				this.strCertificate = strSendCert;
				this.byteCertificate = byteSendCert;

				signer = null;
				strSendCert = null;
				return bChkSign;
			}else{
				log("# 로그인 정보 검사 실패(NO)");
				errlog("# 로그인 정보 검사 실패(NO)");
				return false;
			}
		}catch(Exception e){
			errlog(null, "# validate input \n- \n송신자 서명용 인증서(SenderCert):" + strSendCert + "\n로그인 정보(loginInfo):[" + strLoginInfo + "]" + "-[" + (strLoginInfo == null ? 0 : strLoginInfo.length()) + "]");
			errlog(e, "validate Exception");
			return false;
		}
	}

/*
멤버함수 isValid()는 로그인한 인증서가 유효기간이 유호하고, 폐지된 인증서인지 아닌지를 검사하는 멤버함수이다.
*/

	public boolean isValid(){
		// Checks the certificate stored by the last successful validate. It returns false when no
		// certificate has been stored yet or when an exception occurs.
		boolean bChkValid = false;

		try{
			if(byteCertificate == null){
				log("# 로그인한 인증서 정보가 없습니다. 로그인 정보의 인증서 유효성 검사 실패(NO); byteCertificate==null");
				return false;
			}

			if(certUtil == null) certUtil = new CertUtil(byteCertificate);
			bChkValid = certUtil.isValid();
			if(bChkValid){
				log("# 로그인 정보의 인증서 유효성 검사 성공(OK)");
				return true;
			}else{
				log("# 로그인 정보의 인증서 유효성 검사 실패(NO). Reason:[" + certUtil.getErrorMsg() + "]");
				if(byteCertificate == null) errlog("# 로그인 정보의 인증서 유효성 검사 실패(NO) - byteCertificate=null;");
				else errlog("# 로그인 정보의 인증서 유효성 검사 실패(NO) - isValid(DER Type 인증서) ; \n" + CertUtil.derToPem(byteCertificate) + "]\nReason:[" + certUtil.getErrorMsg() + "]");
				return false;
			}
		}catch(Exception e){
			try{
				errlog(null, "# Login Certificate validation chk - isValid(DER Type 인증서) : \n[" + CertUtil.derToPem(byteCertificate) + "]");
			}catch(Exception ee){
				errlog("# Login Certificate validation chk - isValid(DER Type 인증서) Exception");
			}
			log("isValid Login Certificate validation chk Exception.");
			errlog(e, "isValid Exception - Login Certificate validation chk.");
			return false;
		}
	}

/*
멤버함수 getErrorMsg()는 isValid()에서 오류가 발생할 경우, 오류메세지를 반환한다.
*/

	public String getErrorMsg(){
		// This reads certUtil, which only isValid(), getLoginCertDN() or getLoginCertSN() create.
		// If none of them has run, the call throws inside the try and null is returned.
		try{
			if(byteCertificate == null){
				log("# 로그인한 인증서 정보가 없습니다. 로그인 정보의 인증서 유효성 검사 실패(NO); byteCertificate==null");
				return null;
			}else return certUtil.getErrorMsg();
		}catch (Exception e){
			log("# Certificate getErrorMsg - Failure");
			errlog(e, "getErrorMsg Exception - Certificate getErrorMsg.");
			return null;
		}
	}

/*
멤버함수 getLoginCertDN()는 로그인한 인증서의 SubjectDN 정보를 돌려주는 멤버함수이다.
*/

	public String getLoginCertDN(){
		// Needs a prior successful validate. Otherwise it returns null; it also builds certUtil if
		// it does not exist yet.
		try{
			if(byteCertificate == null){
				log("# 로그인한 인증서 정보가 없습니다. 인증서의 SubjectDN 얻기 실패(NO); byteCertificate==null");
				return null;
			}else{
				if(certUtil == null) certUtil = new CertUtil(byteCertificate);
				return certUtil.getSubjectDN();
			}
		}catch(Exception e){
			log("# Login Certificate get SubjectDN  - Failure");
			errlog(e, "getLoginCertDN Login Certificate get SubjectDN Exception");
			return null;
		}
	}

/*
멤버함수 getLoginCertSN()는 로그인한 인증서의 SerialNumber 정보를 돌려주는 멤버함수이다.
*/

	public String getLoginCertSN(){
		try{
			if(byteCertificate == null){
				log("# 로그인한 인증서 정보가 없습니다. 인증서의 SerialNumber(SN) 얻기 실패(NO); byteCertificate==null");
				return null;
			}else{
				if(certUtil == null) certUtil = new CertUtil(byteCertificate);
				return certUtil.getSerialNumber();
			}
		}catch(Exception e){
			log("# Login Certificate get SerialNumber(SN)  - Failure");
			errlog(e, "getLoginCertSN Exception - Login Certificate get SerialNumber(SN).");
			return null;
		}
	}

/*
멤버함수 getLoginCert()는 로그인한 인증서 값(PEM)을 구한다.
*/

	public String getLoginCert(){
		// Returns the PEM text stored by the last successful validate, or null before one.
		return this.strCertificate;
	}

/*
멤버함수 isValid()는 CertUtil을 이용하여 PEM 형식 인증서의 유효성을 검사하는 멤버함수이다.
*/

	public boolean isValid(String strCert){
		// Converts the PEM text to DER and delegates to isValid(byte[]), which uses its own
		// CertUtil rather than the certUtil field.
		boolean bChkValid = false;

		try{
			log("# Certificate validation chk - isValid(PEM Type 인증서) : \n[" + strCert + "]-[" + strCert.length() + "]");
			bChkValid = this.isValid(CertUtil.pemToDer(strCert));
			if(bChkValid){
				log("# 인증서 유효성 검사 성공(OK)");
				return true;
			}else{
				log("# 인증서 유효성 검사 실패(NO). Reason:[" + certUtil.getErrorMsg() + "]");
				if(strCert != null && !strCert.equals("")) errlog("# 인증서 유효성 검사 실패(NO). Reason:[" + certUtil.getErrorMsg() + "]");
				else errlog("# 인증서 유효성 검사 실패(NO) - strCert=null;");
				return false;
			}
		}catch(Exception e){
			errlog(null, "# Certificate validation chk - isValid(PEM Type 인증서) : [" + strCert + "]-[" + (strCert == null ? 0 : strCert.length()) + "]");
			errlog(e, "isValid(PEM) Exception - Certificate validation chk.");
			return false;
		}
	}

/*
멤버함수 isValid()는 CertUtil을 이용하여 DER 형식 인증서의 유효성을 검사하는 멤버함수이다.
*/

	public boolean isValid(byte[] byteCert){
		// A throw from parsing or checking gives false. The certificate is logged in PEM form when
		// it can still be converted.
		try{
			CertUtil certInfo = new CertUtil(byteCert);
			return certInfo.isValid();
		}catch(Exception e){
			try{
				errlog("# Certificate validation chk - isValid(DER Type 인증서) : \n[" + CertUtil.derToPem(byteCert) + "]");
			}catch(Exception ee){
				errlog("# Certificate validation chk - isValid(DER Type 인증서) Exception");
			}
			errlog(e, "isValid(DER) Exception - Certificate validation chk.");
			return false;
		}
	}

	/**
	 * Writes to standard output and, when enabled, to the .out file with a date prefix.
	 */
	private void log(String msg){
		System.out.println(msg);
		if(bOut) outLog.println("[" + new Date() + "] " + msg);
	}

	/**
	 * Silent variant of log: it writes only to the .out file, used for detailed trace data.
	 */
	private void slog(String msg){
		if(bOut) outLog.println("[" + new Date() + "] " + msg);
	}

	/**
	 * Echoes the message to standard output with a class tag and, when enabled, appends it to the
	 * .err file.
	 */
	private void errlog(String msg){
		System.out.println(msg + "(Error-LoginCredential)");
		if(bErr) errLog.println("[" + new Date() + "] " + msg);
	}

	/**
	 * With a null Throwable, this only writes the message to the .err file and prints nothing to
	 * the console. With a Throwable, it prints the message and, when error logging is on, also the
	 * exception and its stack trace.
	 */
	private void errlog(Throwable e, String msg){
		if(e == null){
			if(bErr) errLog.println("[" + new Date() + "] " + "Error-LoginCredential " + msg);
		}else{
			System.out.println(msg);
			if(bErr) errLog.println("[" + new Date() + "] " + "Error-LoginCredential " + msg);
			if(bErr){
				System.out.println(e);
				e.printStackTrace(errLog);
			}
		}
	}
}
