/*
 * Runs an external verification program on one file and returns its trimmed output, or null on any
 * failure. Each call makes the log directories, opens append-mode .out and .err writers from the
 * Secu settings, starts the program with a replacement environment, polls for output, waits for
 * exit and checks the exit code. Every exit path closes both writers. The bOut and bErr flags are
 * static, so each call resets them for the whole class.
 */
package secu.lib;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Date;

public class VrfGccP7 {
	/******************************************************
	 * java가 gcc를 수행할때 필요한 정보기 때문에 수정하지맙니다.
	 ******************************************************/
	private static final String[] ENVS = new String[] {
		"LD_LIBRARY_PATH=/app/secu/GCC_LIB/LIB",	
		"SHLIB_PATH=/app/secu/GCC_LIB/LIB"};
	/**
	 * With 5 ms sleeps, 600 polls give roughly 3 seconds (600 × 5 ms); the later waitFor still
	 * waits past that.
	 */
	private static final int MAX_WAITIME = 600;              // gcc 출력 대기 최대 횟수 (5ms 간격)
	
	private static boolean bOut = false;                     // log out 여부 플래그
	private static boolean bErr = false;                     // error log 여부 플래그	

	public static String vrfP7(Secu secu, String p7File) {
		/**
		 * 0. Properties Loading 값 기본 세팅
		 */
		int logNo = secu.getLogNO();
		String logFilePath = secu.getLogFilePath(logNo);
		
		bOut = secu.getOutFlag(logNo);
		bErr = secu.getErrFlag(logNo);

		File fileLoc;
        // Drops the last nine characters of the configured path and creates that directory first,
        // because File.mkdir makes only one level and the next mkdir needs the parent to exist.
        fileLoc = new File(logFilePath.substring(0,logFilePath.length()-9));
        if(!fileLoc.exists()) {
        	fileLoc.mkdir();
        }
		
		fileLoc = new File(logFilePath);
		if(!fileLoc.exists()){
			fileLoc.mkdir();
		}
		logFilePath = secu.getLogFileName(logNo);

        PrintWriter outLog;
        try {
            outLog = new PrintWriter(new FileWriter(logFilePath + ".out", true), true);
        } catch(IOException e) {
            System.err.println("Can't open the log file: " + logFilePath);
            outLog = new PrintWriter(System.err);
            return null;
        }
        PrintWriter errLog;
        try {
        	errLog = new PrintWriter(new FileWriter(logFilePath + ".err", true), true);
        } catch(IOException e) {
            System.err.println("Can't open the log file: " + logFilePath);
            errLog = new PrintWriter(System.err);
            // Closes the already opened .out writer so a failed .err open leaves no file handle
            // behind.
            outLog.close();
            return null;
        }			
		
		int nWaitTime = 0;
		int nReturn = 0;
		Process proc = null;
		InputStream ins = null;
		byte[] byteRet = new byte[1024];
		String strResult = null;

		String[] cmdArgs = new String[2];
		cmdArgs[0] = "/app/secu/GCC_LIB/BIN/SG_GCC_VrfP7";
		cmdArgs[1] = p7File;
		
        try {
			// 1. 프로세스 선언
    		// ENVS replaces the child's entire environment.
    		proc = Runtime.getRuntime().exec(cmdArgs, ENVS);					
    		if(proc == null) {
    			errlog(outLog, errLog, bErr,"# VrfGccP7 Error proc에서 null값이 되었습니다.");
    			outLog.close(); errLog.close();
                return null;
            }
    		// 2. 결과를 받을 Stream 선언
    		ins = proc.getInputStream();
    		nWaitTime = 0;

    	} catch ( IOException ie ) {
    		errlog(outLog, errLog, bErr, ie, "# VrfGccP7 have io exeception.");
    		outLog.close(); errLog.close();
        	return null;
    	} catch ( Exception e ) {
    		errlog(outLog, errLog, bErr, e, "# VrfGccP7 have exeception.");
    		outLog.close(); errLog.close();
        	return null;
    	}
        
        try {
        	// 3. 출력이 생길 때까지 대기한 뒤 프로세스 종료를 기다린다
        	while(nWaitTime < MAX_WAITIME) {
        		// available() counts bytes readable without blocking; the first output ends
        		// polling, and waitFor then blocks with no time limit.
        		if(ins.available() > 0) {
        			try {
        				proc.waitFor();
        			} catch(InterruptedException e) {
        				errlog(outLog, errLog, bErr,e, "# VrfGccP7 Process Wait Fail.");
        				// This return still passes through the finally block, which destroys the
        				// process and closes both logs.
        				return null;
        			}
                	break;
                } else {
                	Thread.sleep(5);
                	nWaitTime++;
                }
			}
        	
        	// 4. 프로세스 리턴값 점검 - 출력 없이 오래 걸리는 경우에도 종료를 기다린다
        	nReturn = proc.waitFor();
        	// One read fills at most 1024 bytes and may return fewer than were written. trim
        	// removes every char up to U+0020, zero bytes included, so output "OK\n" becomes "OK".
        	ins.read(byteRet);
        	strResult = new String(byteRet).trim();
                        
            // A nonzero exit code discards the output just read and gives null.
            if (nReturn != 0) {
            	errlog(outLog, errLog, bErr,"# GCC_CertVerify Process exitValue none[nReturn]. - " + nReturn);
            	errlog(outLog, errLog, bErr, "# GCC_CertVerify Process exitValue none[strResult]. - " + strResult);
               	return null;
			} 
		} catch(Exception e) {
			errlog(outLog, errLog, bErr, e, "# VrfGccP7 Final Exception - unkonwn error.");
			e.printStackTrace();
			return null;	
		} finally {
			proc.destroy();
			outLog.close();
			errLog.close();
		}
		return strResult;		
	}
	
	private static void log(PrintWriter outLog, String msg) {
		if(bOut) {
			outLog.println("["+new Date() + "] " +msg);
        }
	}
	
	private static void slog(PrintWriter outLog, boolean bOut, String msg) {
		if(bOut) {
			outLog.println("[" + new Date() + "] " + msg);
		}
    }
	
	/**
	 * Always echoes to standard output; the .err file gets the message only when bErr is set.
	 */
	private static void errlog(PrintWriter outLog, PrintWriter errLog, boolean bErr,String msg) {
		System.out.println(msg + "(Error-VrfGccP7)");
		if(bErr) {
	    	errLog.println("["+new Date() + "] " + msg);
		}
	}

	/**
	 * The message reaches the .err file whatever bErr is; bErr only adds the stack trace and
	 * exception echo. A null Throwable skips standard output.
	 */
	private static void errlog (PrintWriter outLog, PrintWriter errLog, boolean bErr, Throwable e, String msg) {	    
		if(e == null){
			errLog.println("["+new Date() + "] Error-VrfGccP7 " + msg);
			return ;
		}
		System.out.println(msg);
		errLog.println("[" + new Date() + "] Error-VrfGccP7 " + msg);
	    if (bErr) {
	    	System.out.println(e);
	    	e.printStackTrace(errLog);
	    }
	}	
}
