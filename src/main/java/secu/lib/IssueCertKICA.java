/*
 * Registers a certificate applicant with a registration-agent admin server through the RaAdmin
 * library, and returns the user DN, reference number and authorization code that the server
 * issues. A constructor reads the log settings from Secu, creates the log directories and opens
 * append-mode writers, so it must run before regNewUser. regNewUser logs in with the server
 * address and key and certificate paths held in Secu fields, registers the user under the fixed
 * certPolicy and certPolicyOid, reorders the result, then logs out. On failure it returns null and
 * keeps the server's message for getErrMsg, and log lines show the SSN masked.
 */
package secu.lib;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

import signgate.pkix.opp.RaAdmin;

// KICA 인증서 발급용 사용자 등록대행
public class IssueCertKICA
{
    private Secu secu = null;
    /**
     * Replaced with a new instance on each regNewUser call; it is a field so the catch block can
     * still read its error message.
     */
    private RaAdmin admin = null;

    /***사용자 등록대행 서버정보*/
    private static final String IP = "203.0.113.10";
    private static final int PORT = 4501;
    private static final String keyFilePath = "/app/secu/svr_cert/KICA/ra.key";
    private static final String certFilePath = "/app/secu/svr_cert/KICA/ra.cert";

    /***KICA 제공 CERT_POLICY 값*/
    public static final String certPolicy = "1등급 인증서";
    public static final String certPolicyOid = "1.2.410.200004.5.2.1.1";


    /**
     * Each writer stays null when its flag is off; log checks outLog for null, while slog and
     * errlog check the flags instead.
     */
    private PrintWriter outLog;
    private PrintWriter errLog;

    private boolean bOut, bErr;

    /**
     * Holds the most recent failure message; a later successful call does not clear it.
     */
    private String strErr = null;
    // ============================================ Constructor
    public IssueCertKICA(Secu secu)
    {
        this.secu = secu;
        // Uses Secu's default log number; the other constructor lets the caller choose one.
        initLog(secu.getLogNO());
    }

    public IssueCertKICA(Secu secu,int logNo)
    {
        this.secu = secu;
        initLog(logNo);
    }

    private void initLog(int logNo)
    {
        String logFilePath = secu.getLogFilePath(logNo);
        bOut = secu.getOutFlag(logNo);
        bErr = secu.getErrFlag(logNo);

        // Dropping the last nine characters gives the parent directory, and File.mkdir creates
        // only one level. The parent must therefore exist before the full path can be made: a path
        // ending in "/12345678" has that segment stripped first.
        File dir = new File(logFilePath.substring(0,logFilePath.length()-9));
        if (!dir.exists())
        {
            dir.mkdir();
        }

        dir = new File(logFilePath);
        if (!dir.exists())
        {
            dir.mkdir();
        }

        // The directory and the file base name come from separate Secu calls; ".out" and ".err"
        // are appended to the base name.
        logFilePath = secu.getLogFileName(logNo);
        if (bOut)
        {
            try
            {
                // Append mode keeps earlier runs' lines, and autoflush writes each println at
                // once.
                outLog = new PrintWriter (new FileWriter(logFilePath+".out",true),true);
            }
            catch (IOException e)
            {
                System.err.println("Can't open the log file: "+logFilePath);
                // Falls back to standard error, so slog, which only checks bOut, still has a
                // writer.
                outLog = new PrintWriter(System.err);
            }
        }
        if (bErr)
        {
            try
            {
                errLog = new PrintWriter (new FileWriter(logFilePath+".err",true),true);
            }
            catch (IOException e)
            {
                System.err.println("Can't open the log file: "+logFilePath);
                errLog = new PrintWriter(System.err);
                // Returning here skips the banner line below.
                return;
            }
        }

        log("\n################################ IssueCertKICA ################################");
    }
    // =========================================== Method

    /***
     * 사용자 등록대행(관리자서버)
     * @param userName 사용자 이름
     * @param userID 사용자 ID
     * @param ssn 주민번호
     * @param email E-Mail
     * @param phone 유선전화번호
     * @param cellPhone 무선전화번호
     * @param fax 팩스번호
     * @param zipcode 우편번호
     * @param addr 상세주소
     * @param company 회사정보
     * @param altName 부가정보1(ex:어플리케이션인증서 발급 참조)
     * @return 사용자 DN, 참조번호, 인가코드 (실패 시 null)
     */
    public String[] regNewUser(String userName,
				               String userID,
				               String ssn,
				               String email,
				               String phone,
				               String cellPhone,
				               String fax,
				               String zipcode,
				               String addr,
				               String company,
				               String altName){
        try{
	        // If email is null, email.length() throws here, and the catch block logs the same
	        // input with a null-safe length.
	        slog("# regNewUser input "+
	        		"\n- userName:[" + userName +
	        		"]; userID:[" + userID +
	        		"]; ssn:["+ maskSsn(ssn) +
	        		"]; email:["+email +
	        		"]; phone:["+ phone + "]+["+ email.length() +
	        		"]; cellPhone:["+cellPhone +
	        		"]; fax:["+fax +
	        		"]; zipcode:["+zipcode +
	        		"]; addr:["+addr +
	        		"]; company:["+company +
	        		"]; altName:["+ altName+ "]");

        	admin = new RaAdmin();

	        // 등록대행 관리자 서버에 관리자 로그인.
	        if (!admin.login( secu.KICAIP, secu.KICAPORT, secu.KICAkeyFilePath, secu.KICAcertFilePath) )
	        {
	            log("# 정보인증 사용자등록 대행 실패(NO)!!!");
	            strErr = admin.getErrMsg();
	            errlog("# 정보인증 사용자등록 대행 실패(NO) - "+ strErr);
	            errlog("# 정보인증 사용자등록 대행 실패(NO) - userName:["+ userName + "]; userID:[" + userID + "]; ssn:["+
				               maskSsn(ssn) + "]; email:["+email +
				               "]; phone:["+ phone + "]+["+ email.length() +
				               "]; cellPhone:["+cellPhone +
				               "]; fax:["+fax +
				               "]; zipcode:["+zipcode +
				               "]; addr:["+addr +
				               "]; company:["+company +
				               "]; altName:["+ altName + "]");
	            return null;
	        }
	        if ( !admin.regNewUser(certPolicy, userName,userID,ssn,email,phone,cellPhone,fax,zipcode,addr,company,altName,certPolicyOid) )
	        {
	            log("# 정보인증 사용자등록 대행 실패(NO)!!!");
	            strErr = admin.getErrMsg();
	            errlog("# 정보인증 사용자등록 대행 실패(NO) - "+ strErr);
	            errlog("# 정보인증 사용자등록 대행 실패(NO) - userName:["+ userName + "]; userID:[" + userID + "]; ssn:["+
	            	           maskSsn(ssn) + "]; email:["+email +
	    		               "]; phone:["+ phone + "]+["+ email.length() +
	    		               "]; cellPhone:["+cellPhone +
	    		               "]; fax:["+fax +
	    		               "]; zipcode:["+zipcode +
	    		               "]; addr:["+addr +
	    		               "]; company:["+company +
	    		               "]; altName:["+ altName + "]");
	            return null;
	        }

	        // The reordering shows the library's array holds reference number, authorization code,
	        // DN, while callers receive DN, reference number, authorization code.
	        String[] regInfo = admin.getNewUserResult();

	        String res[] = new String[3];
	        res[0] = regInfo[2];
	        res[1] = regInfo[0];
	        res[2] = regInfo[1];

	        log("# ============== 사용자 등록 대행 결과값 ==================");
	        log("# 사용자 DN = "+res[0]);
	        log("# 참조번호  = "+res[1]);
	        // The authorization code itself is never written to any log.
	        log("# 인가코드  = ****");

	        admin.logout();

	        return res;
        }
        catch(Exception e)
        {
        	log("# 정보인증 사용자등록 대행 실패(NO)!!!");
        	// admin can still be null if the exception came from the input log line before the
        	// first RaAdmin was created.
        	if (admin != null) strErr = admin.getErrMsg();
        	errlog("# 정보인증 사용자등록 대행 실패(NO) - "+ strErr);
        	errlog("# 정보인증 사용자등록 대행 실패(NO) - userName:["+ userName + "]; userID:[" + userID + "]; ssn:["+
                	           maskSsn(ssn) + "]; email:["+email +
        		               "]; phone:["+ phone + "]+["+ (email == null ? 0 : email.length()) +
        		               "]; cellPhone:["+cellPhone +
        		               "]; fax:["+fax +
        		               "]; zipcode:["+zipcode +
        		               "]; addr:["+addr +
        		               "]; company:["+company +
        		               "]; altName:["+ altName + "]");
        	return null;
        }
    }

    public String getErrMsg(){ return strErr; }

    // 로그 출력용 주민번호 (생년월일 이후 자리는 * 처리)
    private static String maskSsn(String ssn)
    {
        // Keeps the first six characters only when the value is longer than six; a 13-character
        // value becomes six characters and 7 asterisks, and "12345" becomes "*****".
        if (ssn == null) return null;
        int keep = ssn.length() > 6 ? 6 : 0;
        StringBuilder sb = new StringBuilder(ssn.substring(0, keep));
        for (int i = keep; i < ssn.length(); i++) sb.append('*');
        return sb.toString();
    }

    // =========== Log Method
    private void log(String msg)
    {
        System.out.println(msg);
        // Always echoes to stdout; the file line is added only when the .out writer was opened.
        if (outLog != null) outLog.println("["+(new Date())+"] "+msg);
    }

    private void slog(String msg)
    {
        // Relies on initLog giving outLog a writer, the file or the standard-error fallback,
        // whenever bOut is set.
        if (bOut)   outLog.println("["+(new Date())+"] "+msg);
    }

    private void errlog(String msg)
    {
        // The console always gets the message with a class suffix; the .err file gets it only when
        // bErr is set.
        System.out.println(msg+"(Error-IssueCertKICA)");
        if (bErr) errLog.println("["+(new Date())+"] "+msg);
    }

    /**
     * With a throwable, the message goes to the console and errLog, and the stack trace to errLog
     * only when bErr is set. Without one, only errLog is written.
     */
    private void errlog(Throwable t, String msg)
    {
        if (t == null)
        {
            if (errLog != null) errLog.println("["+(new Date())+"] Error-IssueCertKICA "+msg);
        }
        else
        {
            System.out.println(msg);
            if (errLog != null) errLog.println("["+(new Date())+"] Error-IssueCertKICA "+msg);

            if (bErr) {
                System.out.println(t);
                t.printStackTrace(errLog);
            }
        }
    }
}
