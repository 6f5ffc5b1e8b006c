/*
 * Opens a received envelope string of the form "encrypted data|encoded receive key". The part
 * before the first '|' is RSA-decrypted with a server private key read from Secu, and the part
 * after it is passed through StrUtil.changeHF. Each constructor stores the Secu object and an
 * optional algorithm name, then calls initLog to open append-mode .out and .err writers, each only
 * if its flag is on. decryptEP returns {receive key, decrypted text}, or null on any failure.
 */
package secu.lib;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

import signgate.crypto.util.CipherUtil;
import signgate.crypto.util.SignUtil;

public class DecryptEP
{

	private Secu secu = null;
	private SignUtil su = null;
	private CipherUtil cu = null;
    /**
     * Passed to the CipherUtil constructor at the start of decryptEP; null selects the no-argument
     * constructor.
     */
    private String envelopAlgorithm = null;
	/**
	 * Opened only when bOut is set and otherwise stays null, which is why every write checks bOut
	 * first.
	 */
	private PrintWriter outLog;
	private PrintWriter errLog;
	private boolean bOut;
	private boolean bErr;

	public DecryptEP(Secu secu)
	{
	    this.secu = secu;
	    initLog(secu.getLogNO());
	}

	public DecryptEP(Secu secu, int logNo)
	{
	    this.secu = secu;
	    initLog(logNo);
	}

	public DecryptEP(Secu secu, String algName)
	{
	    this.secu = secu;
	    this.envelopAlgorithm = algName;
	    initLog(secu.getLogNO());
	}

	public DecryptEP(Secu secu, String algName, int logNo)
	{
	    this.secu = secu;
	    this.envelopAlgorithm = algName;
	    initLog(logNo);
	}

	private void initLog(int logNo)
	{
		String logFilePath = secu.getLogFilePath(logNo);
		bOut = secu.getOutFlag(logNo);
		bErr = secu.getErrFlag(logNo);

		// Creates the parent directory first (the path minus its last 9 characters), because mkdir
		// creates only one level.
		File fileLoc = new File(logFilePath.substring(0, logFilePath.length() - 9));
		if(!fileLoc.exists())
			fileLoc.mkdir();
		fileLoc = new File(logFilePath);
		if(!fileLoc.exists())
			fileLoc.mkdir();

		logFilePath = secu.getLogFileName(logNo);
		// If a writer cannot be opened, it falls back to a writer over System.err so later writes
		// still have a target.
		if(bOut)	{
			try {
				outLog = new PrintWriter( new FileWriter(logFilePath + ".out", true), true);
			} catch(IOException e) {
				System.err.println("Can't open the log file: " + logFilePath);


				outLog = new PrintWriter(System.err);
			}
		}

		if(bErr)	{
			try {
				errLog = new PrintWriter( new FileWriter(logFilePath + ".err", true), true);
			} catch(IOException e) {
				System.err.println("Can't open the log file: " + logFilePath);


				errLog = new PrintWriter(System.err);
				return;
			}
		}

		log("\n################################ DecryptEP ################################");
	}

	/******************************************************
	* 전자봉투를 열어서 전부 리턴한다.
	* return : [수신 키, 복호화된 원문]
	* 실패시 null 리턴
	*******************************************************/
	public String[] decryptEP(String strKeyInfo)	{
		try	{
			// A null strKeyInfo throws here; the outer handler catches it and logs length 0.
			slog("# decryptEP input \n- PriKeyInfo length:[" + strKeyInfo.length() + "]");
			if(this.envelopAlgorithm == null)
			    cu = new CipherUtil();
			else
				cu = new CipherUtil(this.envelopAlgorithm);

			String strRcvKey = null;

			String encData = null;
			String strOrgData;
			try
			{
				slog("# 수신된 개인키 관련 정보 length\n-[" + strKeyInfo.length() + "]");
				// Only the first '|' separates the parts, so any later '|' stays in the receive
				// key. With no '|', indexOf gives -1 and substring throws, which ends in null; for
				// example, "abc|xyz" gives encData "abc" and a key built from "xyz".
				int i1st = strKeyInfo.indexOf('|');								// 구분자
				log("# 1st Parsing Position : " + Integer.toString(i1st));
				encData = strKeyInfo.substring(0, i1st);
					slog("# After Parsing, encData   \n-[" + encData + "]-[" + encData.length() + "]");
				strRcvKey = (StrUtil.changeHF(strKeyInfo.substring(i1st+1)));		// 변환된 문자열 복원
					slog("# After Parsing, encRcvKey length \n-[" + strRcvKey.length() + "]");
			}
			catch(Exception e) {
				log("# 수신된 개인키 관련 정보 읽기 실패(EP-NO)!!!");
				errlog("# 수신된 개인키 관련 정보(EP-NO) length\n-[" + strKeyInfo.length() + "]");
				errlog("# 수신된 개인키 관련 정보 읽기 실패(EP-NO)!!!");
				return null;
			}

			try
			{
				cu = new CipherUtil();
				// Key bytes and password both come from Secu index 2; a null key or a null or
				// empty password stops the call before decryption.
				byte[] priKey = secu.getDerPriInfo(2, Secu.KM);
				String passwd = secu.getPasswd2(2);

				if(priKey == null || passwd == null || passwd.equals(""))
				{
					log("# 서버의 개인키 정보 읽기 실패!!! (EP-NO)");
					errlog("# 서버의 개인키 정보 읽기 실패!!! (EP-NO)");
					return null;
				}
				// A null result from decryptRSA is treated as a failed decryption.
				byte[] byteOrgData = CipherUtil.decryptRSA(priKey, passwd, encData);
				if(byteOrgData == null)
				{
					log("# 수신된 개인키 관련 정보 복호화 실패(EP-NO)");
					errlog("# 수신된 개인키 관련 정보 복호화 실패(EP-NO)");
					return null;
				}	
				cu	= null;
				encData	= null;
				log("# 수신된 개인키 관련 정보 복호화 성공(EP-OK)");
				strOrgData = new String(byteOrgData);
				slog("# PE_Result length : " + strOrgData.length() + "\n");
			}
			catch (Exception e) {
				log("# 수신된 개인키 관련 정보 복호화 (EP-NO) Exception");
				errlog("# 수신된 개인키 관련 정보 복호화 (EP-NO) Exception\n-strRcvKeyInfo length:[" +
							strKeyInfo.length() + "]" +
							"\n-strRcvKey length:[" + strRcvKey.length() + "]");
				errlog(e, "# 수신된 개인키 관련 정보 복호화 (EP-NO) Exception");
				return null;
			} // end catch
			// Index 0 holds the receive key and index 1 holds the decrypted text.
			return new String[] {strRcvKey, strOrgData};
		} // end try
		catch(Exception e)
		{
	errlog(null, "# decryptEP input \n- PriKeyInfo length:[" + (strKeyInfo == null ? 0 : strKeyInfo.length()) + "]");
			errlog(e, "decryptEP Exception");
			return null;
		} // end catch
	}

    /**
     * Always echoes to standard output; slog below writes only to the file.
     */
    private void log(String msg) {
		System.out.println(msg);
	    	if(bOut)
	    		outLog.println("[" + new Date() + "] " + msg);
    }

    private void slog(String msg) {
	    	if(bOut)
	    		outLog.println("[" + new Date() + "] " + msg);
    }

    private void errlog(String msg)
    {
	System.out.println(msg + "(Error-SignAndEnvMessage)");
	    	if(bErr)
	    		errLog.println("[" + new Date() + "] " + msg);
    }

    /**
     * With a null throwable nothing goes to the console; with one, the message goes to standard
     * output and, when bErr is set, the message and stack trace go to .err.
     */
    private void errlog(Throwable e, String msg)
    {
	if(e == null) {
		if(bErr)
	  		errLog.println("[" + new Date() + "] Error-DecryptEP " + msg);
	}
	else {
		System.out.println(msg);
		if(bErr)
			errLog.println("[" + new Date() + "] Error-DecryptEP " + msg);
		    if(bErr) {
		    	System.out.println(e);
				e.printStackTrace(errLog);
			}
	}
    }

}
