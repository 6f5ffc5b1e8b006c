package secu.lib;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

import signgate.crypto.util.CertUtil;

/**
 *  서버 인증서를 다루는 클래스. 
 *
 */
public class SvrCertInfo{

	/**
	 * Secu module Use. (not null)
	 */
	private Secu secu	= null;	
	/// Output Log
	private PrintWriter outLog;	
	/// Error Log
	private PrintWriter errLog;	
	/// Output Flag
	private boolean	bOut;
	/// Error Flag
	private boolean	bErr;
	
	/**
	 * If getDerCertInfo returns but the CertUtil constructor throws, byteCertificate is set while
	 * certUtil stays null. The getters then pass their null check, fail inside the try and return
	 * null.
	 */
	private CertUtil certUtil	= null;
	private byte[] byteCertificate = null;
	
 	/**
	 * 생성자로 Log, SVR인증서 조회. 
	 * 
	 * @param secu - Secu
	 * @param iKeyOrder - 체번키 차수
	 * @param iKeyType - 체번키 타입
	 */
	public SvrCertInfo(Secu secu, int iKeyOrder, int iKeyType) {
		
		// secu must be non-null. initLog uses it before the try, so a null secu throws out of the
		// constructor instead of being logged.
		this.secu = secu;
		//1. Log 생성
		initLog(this.secu.getLogNO());
		
		// Certificate lookup or parse failures are only logged here. The object is still built,
		// and such failures surface later as false or null results.
		try{
			//2. 서버 인증서(DER) 데이터 조회.
			
			byteCertificate = secu.getDerCertInfo(iKeyOrder, iKeyType);
			certUtil = new CertUtil(byteCertificate);
			
		}catch(Exception e){
			log("CertInfo Construct Exception.");	
			errlog(e, "CertInfo Construct Exception.");
		}
		
	}

	/**
	 * Log File을 생성한다.
	 * @param int iLogNo - Log NO
	 */
	private void initLog(int iLogNo) {
		String log_path  = secu.getLogFilePath(iLogNo);
		bOut = secu.getOutFlag(iLogNo); 	//output flag
		bErr = secu.getErrFlag(iLogNo); 	//Error flag
		
		// The parent directory is the log path minus its last 9 characters. It is created before
		// the full path because mkdir makes only one level. A path shorter than 9 characters
		// throws StringIndexOutOfBoundsException.
		File fileLoc;
		
		//1. Log 저장할 Directory 생성. - Log Path 저장.
		fileLoc = new File(log_path.substring(0, (log_path.length()-9)));
		if(!fileLoc.exists()){
			fileLoc.mkdir();
		}
		//1. Log 저장할 Directory 생성. - Log Path TODAY 폴더 추가.
		fileLoc = new File(log_path);
		if(!fileLoc.exists()){
			fileLoc.mkdir();
		}
		
		// From here log_path holds the base file name, to which ".out" and ".err" are appended.
		log_path = secu.getLogFileName(iLogNo); //log file path, name
		
		//1. Output Log file 설정.
		if(bOut){
			// Opened in append mode with autoflush, so each println reaches the file at once and
			// output from earlier runs is kept.
			try{
				//Append option = true;
				outLog = new PrintWriter(new FileWriter(log_path+".out",true), true);
			} catch (IOException e) {
				// Falls back to System.err; the error log below is still set up.
				System.err.println("Can't open the log file: " +log_path);
				outLog = new PrintWriter(System.err);
			}
		}
		
		//1. ERR Output Log file 설정.
		if(bErr){
			try{
				//Append option = true;
				errLog = new PrintWriter(new FileWriter(log_path+".err",true), true);
			} catch (IOException e) {
				System.err.println("Can't open the log file: " +log_path);
				errLog = new PrintWriter(System.err);
				return;
			}
		}
		
		log("\n################################ SvrCertInfo ################################");		
	}
	
	
	/**
	 * 인증시스템에서 발급된 인증서의 유효값을 Verify한다.
	 * @return 
	 * <code>true</code> 유효한 경우. <br>
	 * <code>false</code> 유효하지 않은 경우. <br>
	 */
	public boolean isValid() {

		boolean bChkValid = false;
		try{
			//1. Param  check
			if (byteCertificate == null) {
				log("# 인증서 유효성 검사 실패(NO); byteCertificate==null");
				errlog("# 인증서 유효성 검사 실패(NO); byteCertificate==null");
				return false;	// byteCertificate value가 null일경우
			}
			
			//2. Certificate valid chk
			bChkValid = certUtil.isValid();
			if (bChkValid) {
				log("# 인증서 유효성 검사 성공(OK)");
				return true;	// 정상적인 인증서일경우
			} else {
				log("# 인증서 유효성 검사 실패(NO). Reason:[" + certUtil.getErrorMsg() + "]");
				if(byteCertificate == null){
					errlog("# 인증서 유효성 검사 실패(NO) - byteCertificate=null;");
				}else{
					errlog("# 인증서 유효성 검사 실패(NO). Reason:[" + certUtil.getErrorMsg() + "]");
				}				
				return false;	// 유효성을 발생하였을경우 실패와 메시지값.
			}

		}catch(Exception e){
			// The certificate is dumped as PEM to the error file only, since errlog with a null
			// Throwable skips the console. The nested try keeps a conversion failure from hiding
			// the original exception, which is logged afterwards.
			try{
				if(byteCertificate != null){
					String pemCert = CertUtil.derToPem(byteCertificate);
					errlog(null, "# Certificate validation chk - isValid에 사용된 DER Type 인증서 " +
							"\n-["+pemCert+"]-[" + pemCert.length() + "]");								
				} else {
					errlog(null, "# Certificate validation chk - isValid에 사용된 DER Type 인증서 " +
							"- none(null)");
				}
			}catch(Exception ee){
				errlog("# Certificate validation chk - isValid(DER Type 인증서) Exception");
			}
			log("isValid Certificate validation chk Exception.");			
			errlog(e, "isValid Exception - Certificate validation chk.");
			return false;	// Exception 발생
		}
	}

	/**
	 * 인증서에서 DN을 얻는다.
	 * @return 
	 * <code>String</code> SubjectDN<br>
	 * <code>null</code> 이면 에러.<br>
	 */	
	public String getCertDN() {
		// Like the other getters, this returns null both when no certificate was loaded and on any
		// exception, so callers cannot tell the two apart.
		try{
			if (byteCertificate == null) {
				log("# 인증서 정보가 없습니다. 인증서의 DN 얻기 실패(NO); byteCertificate==null");
				errlog("# 인증서 정보가 없습니다. 인증서의 DN 얻기 실패(NO); byteCertificate==null");
				return null;	// byteCertificate value가 null일경우
			}
			
			//2. Certificate get DN.
			return certUtil.getSubjectDN();
		
		}catch(Exception e){
			log("# Certificate get SubjectDN  - Failure");
			errlog(e, "getCertDN Certificate get SubjectDN Exception");
			return null;	// Exception 발생
		}
	}	
	
	/**
	 * 인증서에서 SerialNumber(SN)을 얻는다.
	 * @return 
	 * <code>String</code> SerialNumber(SN)<br>
	 * <code>null</code> 이면 에러.<br>
	 */		
	public String getSerialNumber() {
		try{
			if (byteCertificate == null) {
				log("# 인증서 정보가 없습니다. 인증서의 SerialNumber(SN) 얻기 실패(NO); byteCertificate==null");
				errlog("# 인증서 정보가 없습니다. 인증서의 SerialNumber(SN) 얻기 실패(NO); byteCertificate==null");
				return null;	// byteCertificate value가 null일경우
			}
			
			//2. Certificate get SerialNumber(SN).
			return certUtil.getSerialNumber();
		
		}catch(Exception e){
			log("# Certificate get SerialNumber(SN)  - Failure");
			errlog(e, "getSerialNumber Exception - Certificate get SerialNumber(SN).");
			return null;	// Exception 발생
		}
	}		
	
	/**
	 * 인증서에서 발급자(Issuer)의 DN을 얻는다.
	 * @return 
	 * <code>String</code> IssuerDN<br>
	 * <code>null</code> 이면 에러.<br>
	 */	
	public String getIssuerDN() {
		try{
			if (byteCertificate == null) {
				log("# 인증서 정보가 없습니다. 인증서의 발급자의 DN 얻기 실패(NO); byteCertificate==null");
				errlog("# 인증서 정보가 없습니다. 인증서의 발급자의 DN 얻기 실패(NO); byteCertificate==null");
				return null;	// byteCertificate value가 null일경우
			}
			
			//2. Certificate get IssuerDN.
			return certUtil.getIssuerDN();
		
		}catch(Exception e){
		    log("# Certificate getIssuerDN - Failure");
			errlog(e, "getIssuerDN Exception - Certificate getIssuerDN.");
			return null;	// Exception 발생
		}
	}		

	/**
	 * 인증서에서 유효기간 시작 시점을 얻는다.
	 * @return 
	 * <code>String</code> Not Before<br>
	 * <code>null</code> 이면 에러.<br>
	 */		
	public String getNotBefore() {
		try{
			if (byteCertificate == null) {
				log("# 인증서 정보가 없습니다. 인증서의 유효기간 시작 시점 얻기 실패(NO); byteCertificate==null");
				errlog("# 인증서 정보가 없습니다. 인증서의 유효기간 시작 시점 얻기 실패(NO); byteCertificate==null");
				return null;	// byteCertificate value가 null일경우
			}
			
			//2. Certificate get NotBefore.
			return certUtil.getNotBefore();
		
		}catch(Exception e){
		    log("# Certificate getNotBefore - Failure");
			errlog(e, "getNotBefore Exception - Certificate getNotBefore.");
			return null;	// Exception 발생
		}
	}
	
	/**
	 * 인증서에서 유효기간 종료 시점을 얻는다.
	 * @return 
	 * <code>String</code> Not After<br>
	 * <code>null</code> 이면 에러.<br>
	 */	
	public String getNotAfter() {
		try{
			if (byteCertificate == null) {
				log("# 인증서 정보가 없습니다. 인증서의 유효기간 종료 시점 얻기 실패(NO); byteCertificate==null");
				errlog("# 인증서 정보가 없습니다. 인증서의 유효기간 종료 시점 얻기 실패(NO); byteCertificate==null");
				return null;	// byteCertificate value가 null일경우
			}
			
			//2. Certificate get NotAfter.
			return certUtil.getNotAfter();
		
		}catch(Exception e){
		    log("# Certificate getNotAfter - Failure");
			errlog(e, "getNotAfter Exception - Certificate getNotAfter.");
			return null;	// Exception 발생
		}
	}		

	/**
	 * 인증서에서 정책 Oid를 얻는다.
	 * @return 
	 * <code>String</code> 정책 Oid<br>
	 * <code>null</code> 이면 에러.<br>
	 */		
	public String getPolicyOid() {
		try{
			if (byteCertificate == null) {
				log("# 인증서 정보가 없습니다. 인증서의 정책 Oid 얻기 실패(NO); byteCertificate==null");
				errlog("# 인증서 정보가 없습니다. 인증서의 정책 Oid 얻기 실패(NO); byteCertificate==null");
				return null;	// byteCertificate value가 null일경우
			}
			
			//2. Certificate get PolicyOid.
			return certUtil.getPolicyOid();
		
		}catch(Exception e){
		    log("# Certificate getPolicyOid - Failure");
			errlog(e, "getPolicyOid Exception - Certificate getPolicyOid.");
			return null;	// Exception 발생
		}
	}	

	/**
	 * CRLDistributionPoint를 얻는다.
	 * @return 
	 * <code>String</code> CRLDistributionPoint<br>
	 * <code>null</code> 이면 에러.<br>
	 */	
	public String getCrlDP() {
		try{
			if (byteCertificate == null) {
				log("# 인증서 정보가 없습니다. 인증서의 페지 목록(CRL)의 배포점 얻기 실패(NO); byteCertificate==null");
				errlog("# 인증서 정보가 없습니다. 인증서의 페지 목록(CRL)의 배포점 얻기 실패(NO); byteCertificate==null");
				return null;	// byteCertificate value가 null일경우
			}
			
			//2. Certificate get CrlDP.
			return certUtil.getCrlDP();
		
		}catch(Exception e){
		    log("# Certificate getCrlDP - Failure");
			errlog(e, "getCrlDP Exception - Certificate getCrlDP.");
			return null;	// Exception 발생
		}
	}
	
	/**
	 * Certificate isValid()의 결과 ErrorMsg를 얻는다.(isValid()의 return flag가 false일경우 의미있음)
	 * @return 
	 * <code>String</code> ErrorMsg<br>
	 * <code>null</code> 이면 에러.<br>
	 */
	public String getErrorMsg() {
		try{
			if (byteCertificate == null) {
				log("# 인증서 정보가 없습니다. 인증서 유효성 검사 결과메시지 얻기 실패(NO); byteCertificate==null");
				errlog("# 인증서 정보가 없습니다. 인증서 유효성 검사 결과메시지 얻기 실패(NO); byteCertificate==null");
				return null;	// byteCertificate value가 null일경우
			}
			
			//2. Certificate get ErrorMsg.
			return certUtil.getErrorMsg();
		
		}catch(Exception e){
			log("# Certificate getErrorMsg - Failure");
			errlog(e, "getErrorMsg Exception - Certificate getErrorMsg.");
			return null;	// Exception 발생
		}
	}

	/**
	 * PEM 형식으로 변환하여 얻는다.
	 * @return 
	 * <code>String</code> certificate<br>
	 * <code>null</code> 이면 에러.<br>
	 */
	public String getCertificate() {
		// Converts the stored DER bytes on each call without using certUtil, so it can still
		// succeed when CertUtil construction failed.
		try{
			if (byteCertificate == null) {
				log("# 인증서 정보가 없습니다. 인증서의 Certificate 얻기 실패(NO); byteCertificate==null");
				errlog("# 인증서 정보가 없습니다. 인증서의 Certificate 얻기 실패(NO); byteCertificate==null");
				return null;	// byteCertificate value가 null일경우
			}
			
			//2. DER 인증서를 PEM형식 인증서로 변환.
			return CertUtil.derToPem(byteCertificate);
		
		}catch(Exception e){
   		    log("# Certificate get Certificate  - Failure");
			errlog(e, "getCertificate Exception - Certificate get Certificate.");
			return null;	// Exception 발생
		}
	}
	
	
	/**
	 * Log Output 함수 - console과 log파일에 출력한다.
	 *
	 * @param msg
	 */
	private void log(String msg){
		System.out.println(msg);		//Application console에 출력
		if(bOut){
			outLog.println("[" + new java.util.Date() + "] " + msg);		//log파일에 출력.
		}
	}
	/**
	 * Same as log but without the console echo.
	 */
	private void slog(String msg){
		if(bOut){
			outLog.println("[" + new java.util.Date() + "] " + msg);
		}
	}
	private void errlog(String msg){
		System.out.println(msg+"(Error-SvrCertInfo)");	//	에러 메시지는 꼭 출력한다.- Application console에 출력
		if(bErr){
			errLog.println("[" + new java.util.Date() + "] " + msg);	//log파일에 출력.
		}
	}	
	/**
	 * With a null Throwable the message goes to the error file only, never the console. With a
	 * Throwable the message always reaches the console, while the exception text and stack trace
	 * are written only when bErr is set.
	 */
	private void errlog(Throwable e, String msg){
		if(e == null) {
			if(bErr) {
				errLog.println("[" + new java.util.Date() + "] Error-SvrCertInfo " + msg);
			}
		} else {
			System.out.println(msg);	//	에러 메시지는 꼭 출력한다.- Application console에 출력
			if(bErr) {
				errLog.println("[" + new java.util.Date() + "] Error-SvrCertInfo " + msg);	//log파일에 출력.
				//2. Exception log 용으로 출력.
				System.out.println(e);	//Application console에 출력
				e.printStackTrace(errLog);
			}
		}
	}	
}
