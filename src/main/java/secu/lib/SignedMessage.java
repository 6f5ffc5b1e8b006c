/*
 * Signs data with a certificate slot's private key and checks signatures against a sender's PEM
 * certificate, as Base64 text. Each side is a three-step stream that must run in order: an init
 * call builds the SignUtil held in su, update calls feed it the data, and the final call produces
 * or checks the signature and clears su. The constructors open append-mode log files from the Secu
 * log settings for the chosen log number. Log output goes to those files and, for failures, to the
 * console.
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

/**
 * Signs with a slot's key and verifies with a sender's PEM certificate, through one SignUtil.
 * Public methods catch their exceptions and report failure by returning null or false.
 */
public class SignedMessage {
    private Secu secu = null;
    /**
     * Holds the signature state between an init call, its update calls and the matching final
     * call. Every init call replaces it, so one instance can carry only one stream at a time.
     */
    private SignUtil su = null;

    private PrintWriter outLog;
    private PrintWriter errLog;
    private boolean bOut;
    private boolean bErr;

    public SignedMessage(Secu secuObj) {
        secu = secuObj;
        initLog(secu.getLogNO());
    }

    public SignedMessage(Secu secuObj, int logNo) {
        secu = secuObj;
        initLog(logNo);
    }

    private void initLog(int logNo) {
        String logFilePath = secu.getLogFilePath(logNo);
        bOut = secu.getOutFlag(logNo);
        bErr = secu.getErrFlag(logNo);
        // Cuts the last nine characters off the log path to make the parent folder first, because
        // mkdir creates only one level.
        File fileLoc = new File(logFilePath.substring(0, logFilePath.length() - 9));

        if (!fileLoc.exists()) {
            fileLoc.mkdir();
        }

        fileLoc = new File(logFilePath);
        if (!fileLoc.exists()) {
            fileLoc.mkdir();
        }

        logFilePath = secu.getLogFileName(logNo);

        if (bOut) {
            try {
                // Opened in append mode with autoflush, so each println reaches the file at once.
                outLog = new PrintWriter(new FileWriter(logFilePath + ".out", true), true);
            }
            catch (IOException e) {
                System.err.println("Can't open the log file: " + logFilePath);
                outLog = new PrintWriter(System.err);
            }
        }

        if (bErr) {
            try {
                errLog = new PrintWriter(new FileWriter(logFilePath + ".err", true), true);
            }
            catch (IOException e) {
                System.err.println("Can't open the log file: " + logFilePath);
                errLog = new PrintWriter(System.err);
                return;
            }
        }

        slog("\n################################# SignedMessage #################################");
    }

    public boolean signInit(int iKeyOrder, int iKeyType) {
        try {
            slog("# signInit input \n- iKeyOrder:[" + iKeyOrder + "], iKeyType:[" + iKeyType + "]");

            // Both the slot's key and its password are needed; with either missing, su stays null,
            // later update calls only log an exception and signFinal returns null.
            byte[] priKey = secu.getDerPriInfo(iKeyOrder, iKeyType);
            String passwd = secu.getPasswd2(iKeyOrder);
            if (priKey == null || passwd == null) {
                log("# 서명키 없음(NO) - Private key or password null.");
                errlog("# 서명키 없음(NO) - Private key or password null.");
                su = null;
                return false;
            }

            su = new SignUtil();
            su.signInit(priKey, passwd);
            return true;
        } catch (Exception e) {
            su = null;
            errlog(e, "signInit Exception");
            return false;
        }
    }

    public void signUpdate(String strOrgData) {
        try {
            // The data itself is masked in the log; only the call is recorded.
            slog("# signUpdate input \n- 원문데이터(strOrgData):[****]");
            // getBytes uses the platform default charset, so the verifier must run under the same
            // charset to hash the same bytes; for example, Korean text gives different bytes under
            // UTF-8 and EUC-KR.
            su.signUpdate(strOrgData.getBytes());
        } catch (Exception e) {
            errlog(e, "signUpdate Exception");
        }
    }

    public String signFinal() {
        try {
            // The Base64 text has a line break after every 64 characters; verifyFinal's
            // Base64Util.decode drops whitespace, so the text can be passed back unchanged.
            String signData = Base64Util.encode(su.signFinal());
            slog("# 서명 데이터(signData) \n[" + signData + "]");
            // Cleared so that a further signUpdate needs a new signInit instead of feeding a
            // finished stream.
            su = null;
            return signData;
        } catch (Exception e) {
            errlog(e, "signFinal Exception");
            return null;
        }
    }

    public boolean verifyInit(String strSendCert) {
        try {
            slog("# verifyInit input \n- 인증서(strSendCert):[" + strSendCert + "]");

            su = new SignUtil();
            // pemToDer takes either armoured PEM text or a bare Base64 body.
            su.verifyInit(CertUtil.pemToDer(strSendCert));
            return true;
        } catch (Exception e) {
            su = null;
            errlog(e, "verifyInit Exception");
            return false;
        }
    }

    public void verifyUpdate(String strOrgData) {
        try {
            slog("# verifyUpdate input \n- 원문데이터(strOrgData):[****]");
            su.verifyUpdate(strOrgData.getBytes());
        } catch (Exception e) {
            errlog(e, "verifyUpdate Exception");
        }
    }

    public boolean verifyFinal(String strSignData) {
        try {
            slog("# verifyFinal input \n- 서명데이터(strSignData):[" + strSignData + "]");

            boolean bChkSign = su.verifyFinal(Base64Util.decode(strSignData));
            // Cleared on a true or a false result; when decoding or checking throws, su is kept.
            su = null;
            if (!bChkSign) {
                log("# 서명 검증 실패(NO)");
                errlog("# 서명 검증 실패(NO)");
            }
            return bChkSign;
        } catch (Exception e) {
            errlog(e, "verifyFinal Exception");
            return false;
        }
    }

    /**
     * Always prints to the console, then writes to outLog when it is open (bOut set).
     */
    private void log(String msg) {
        System.out.println(msg);
        if (outLog != null) {
            outLog.println("[" + new Date() + "] " + msg);
        }
    }

    /**
     * Writes only to the file and never to the console; bOut set means outLog exists, either the
     * file or the System.err fallback.
     */
    private void slog(String msg) {
        if (bOut) {
            outLog.println("[" + new Date() + "] " + msg);
        }
    }

    /**
     * Always prints to the console with an added marker; the file line is written only when bErr
     * is set.
     */
    private void errlog(String msg) {
        System.out.println(msg + "(Error-SignedMessage)");
        if (bErr) {
            errLog.println("[" + new Date() + "] " + msg);
        }
    }

    private void errlog(Throwable e, String msg) {
        // With no exception given, only the file line is written and nothing goes to the console.
        // The file line needs an open errLog (bErr set); the stack trace is added only when bErr
        // is set.
        if (e == null) {
            if (errLog != null) {
                errLog.println("[" + new Date() + "] Error-SignedMessage " + msg);
            }
        } else {
            System.out.println(msg);
            if (errLog != null) {
                errLog.println("[" + new Date() + "] Error-SignedMessage " + msg);
            }
            if (bErr) {
                System.out.println(e);
                e.printStackTrace(errLog);
            }
        }
    }
}
