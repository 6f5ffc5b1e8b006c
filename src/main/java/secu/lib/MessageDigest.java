/*
 * Computes Base64-encoded message digests of strings through MDUtil and checks them against
 * expected Base64 values, logging inputs and results. Each constructor builds the MDUtil, then
 * opens per-log-number output and error files named by Secu. Data can be hashed in one call
 * (create, or verify with two arguments), or fed through update and finished with digest(),
 * digest(String) or verify(String), all sharing one MDUtil. Every public method catches its own
 * exceptions and returns null or false instead.
 */
package secu.lib;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

import signgate.crypto.util.Base64Util;
import signgate.crypto.util.MDUtil;

public class MessageDigest 
{
	private Secu		secu = null;
    private MDUtil      md = null;
	private String		mdAlgorithm = null;
	private PrintWriter outLog;
	private PrintWriter errLog;
	
	private boolean	bOut;
	private boolean bErr;

	/**
	 * If MDUtil construction throws, the return skips initLog, so md, outLog and errLog stay null
	 * and both flags stay false; later calls then fail inside their try blocks and only reach
	 * standard output.
	 */
	public MessageDigest(Secu secuRef)
	{
		secu = secuRef;
		try {
			md = new MDUtil();
		}catch (Exception e) {
			errlog(e, "MessageDigest constructor Exception");
			return;
		}
		initLog(secu.getLogNO());
	}

	public MessageDigest(Secu secuRef, int logNo)
	{
		secu = secuRef;
		try {
			md = new MDUtil();
		}catch (Exception e) {
			errlog(e, "MessageDigest constructor Exception");
			return;
		}
		initLog(logNo);
	}

	public MessageDigest(Secu secuRef, String algName)
	{
		secu = secuRef;
        mdAlgorithm = algName;
		try {
			md = new MDUtil(algName);
		}catch (Exception e) {
			errlog(e, "MessageDigest constructor Exception");
			return;
		}
		initLog(secu.getLogNO());
    }
    
	public MessageDigest(Secu secuRef, String algName, int logNo)
	{
		secu = secuRef;
        mdAlgorithm = algName;
		try {
			md = new MDUtil(algName);
		}catch (Exception e) {
			errlog(e, "MessageDigest constructor Exception");
			return;
		}
		initLog(logNo);
    }
    
	/**
	 * Creates the directory named by the log path minus its last nine characters, then the full
	 * path itself; mkdir makes one level each, and a path shorter than nine characters throws
	 * uncaught from here.
	 */
	private void	initLog(int logNo)
	{
		String	logFilePath = secu.getLogFilePath(logNo);
		this.bOut = secu.getOutFlag(logNo);
		this.bErr = secu.getErrFlag(logNo);
		
		File	fileLoc = new File(logFilePath.substring(0, logFilePath.length()-9));
		if (!fileLoc.exists())
			fileLoc.mkdir();
		fileLoc = new File(logFilePath);
		if (!fileLoc.exists())
			fileLoc.mkdir();

		logFilePath = secu.getLogFileName(logNo);

		if(bOut) {
			try {
				// Appends to any existing file, and autoflush writes each println at once.
				this.outLog = new PrintWriter(new FileWriter(logFilePath+".out", true), true);
			}catch (IOException e) {
				System.err.println("Can't open the log file: " + logFilePath);
				this.outLog = new PrintWriter(System.err);
			}
		}
		if(bErr) {
			try {
				this.errLog = new PrintWriter(new FileWriter(logFilePath+".err", true), true);
			}catch (IOException e) {
				System.err.println("Can't open the log file: " + logFilePath);
				this.errLog = new PrintWriter(System.err);
				// This return means a failed error file also skips the banner line below.
				return;
			}
		}
		log("\n################################ MessageDigest ################################");
	}

    /**
     * Input goes through getBytes with the platform default charset, so the same text can hash
     * differently across platforms; a null input throws at length() and yields null.
     */
    public String create(String strOrgData)
    {
        try {
			this.slog("# create input \n- 원문:["+strOrgData+"]-["+strOrgData.length()+"]");
            md.update(strOrgData.getBytes());
			strOrgData = null;
            // Standard Base64 turns a 32-byte digest into 44 characters, which is the length the
            // mismatch logs show in brackets.
            return Base64Util.encode(md.digest());
        } catch(Exception e) {
			errlog(e, "create Exception");
			return null;
        }
    }

    public boolean verify(String strOrgData, String strDigest)
    {
        try {
			this.slog("# verify input \n- 원문:["+strOrgData+"]-["+strOrgData.length()+"]"
					+ " \n- MD값:["+strDigest+"]-["+strDigest.length()+"]");
            md.update(strOrgData.getBytes());
			strOrgData = null;
            String strMDValue = Base64Util.encode(md.digest());
			// The comparison is exact and case-sensitive on the encoded text, so a value with
			// added whitespace or line breaks fails.
			boolean bChkDigest = strDigest.equals(strMDValue);
			if (bChkDigest){
				log("# MD 검사 성공(OK)");
			}else{
				log("# MD 검사 실패(NO) \n- 생성값 : ["+strMDValue+"]-[" + strMDValue.length() + "]");
				errlog("# MD 검사 실패(NO) \n- 생성값 : ["+strMDValue+"]-[" + strMDValue.length() + "]");
			}
			return bChkDigest;
        } catch(Exception e) {
			errlog(e, "create Exception");
			return false;
		}
    }

	public void	update(String strOrgData)
	{
		try {
			this.slog("# update input \n- 원문:["+strOrgData+"]-["+strOrgData.length()+"]");
			md.update(strOrgData.getBytes());
			strOrgData = null;
		}catch(Exception e) {
			errlog(e, "update Exception");
			return;
		}
	}

	public String	digest()
	{
		try {
			return Base64Util.encode(md.digest());
		}catch(Exception e) {
			errlog(e, "digest() Exception");
			return null;
		}
	}

	/**
	 * Finishes whatever update has fed in and compares it with the expected value; verify(String)
	 * behaves the same way.
	 */
	public boolean	digest(String strDigest)
	{
		try {
			this.slog("# digest input \n- MD값:["+strDigest+"]-["+strDigest.length()+"]");
            String strMDValue = Base64Util.encode(md.digest());
			boolean bChkDigest = strDigest.equals(strMDValue);
			if (bChkDigest){
				log("# MD 검사 성공(OK)");
			}else{
				log("# MD 검사 실패(NO) \n- 생성값 : ["+strMDValue+"]-[" + strMDValue.length() + "]");
				errlog("# MD 검사 실패(NO) \n- 생성값 : ["+strMDValue+"]-[" + strMDValue.length() + "]");
			}
			return bChkDigest;
        } catch(Exception e) {
			errlog(e, "digest(String) Exception");
			return false;
		}
	}

	public boolean	verify(String strDigest)
	{
		try {
			this.slog("# verify input \n- MD값:["+strDigest+"]-["+strDigest.length()+"]");
			String strMDValue = Base64Util.encode(md.digest());
			boolean bChkDigest = strDigest.equals(strMDValue);
			if (bChkDigest){
				log("# MD 검사 성공(OK)");
			}else{
				log("# MD 검사 실패(NO) \n- 생성값 : ["+strMDValue+"]-[" + strMDValue.length() + "]");
				errlog("# MD 검사 실패(NO) \n- 생성값 : ["+strMDValue+"]-[" + strMDValue.length() + "]");
			}
			return bChkDigest;
		}catch(Exception e) {
			errlog(e, "verify(String) Exception");
			return false;
		}
	}

	private void log(String msg)
	{
		System.out.println(msg);
		if (bOut)	outLog.println("["+new Date()+"] "+msg);
	}

	/**
	 * Writes only to the output file, never the console, so raw input stays off standard output.
	 */
	private void slog(String msg)
	{
		if (bOut)	outLog.println("["+new Date()+"] "+msg);
	}

	private void errlog(String msg)
	{
		System.out.println(msg+"(Error-MessageDigest)");
		if (bErr)	errLog.println("["+new Date()+"] "+msg);
	}

	/**
	 * With a null throwable only the file line is written; the stack trace goes to errLog only
	 * when bErr is set, which happens only after initLog has given errLog a writer.
	 */
	private void errlog(Throwable e, String msg)
	{
		// errLog is not yet opened when a constructor fails before initLog
		if(e==null){
			if (errLog != null)	errLog.println("["+new Date()+"] Error-MessageDigest "+msg);
		}else { 
			System.out.println(msg);
			if (errLog != null)	errLog.println("["+new Date()+"] Error-MessageDigest "+msg);
			if(bErr){
				System.out.println(e);
				e.printStackTrace(errLog);
			}
		}
	}
}
