package secu.lib;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Date;

/**
 * Runs the external SG_GCC_VrfSign program with the signer certificate, the signed data and the
 * original file. Returns true only when the program exits with status zero.
 */
public class VrfGccSign {
	/******************************************************
	 * java가 gcc를 수행할때 필요한 정보기 때문에 수정하지맙니다.
	 ******************************************************/
	private static final String[] ENVS = new String[] {
			"LD_LIBRARY_PATH=/app/secu/GCC_LIB/LIB",
			"SHLIB_PATH=/app/secu/GCC_LIB/LIB"
	};
	/**
	 * 600 polls × 5 ms is about 3 seconds to wait for the first output.
	 */
	private static final int MAX_WAITIME = 600;              // gcc 출력 대기 최대 횟수 (5ms 간격)
	
	private static boolean bOut = false;                     // log out 여부 플래그
	private static boolean bErr = false;                     // error log 여부 플래그	

	/**
     * 전자서명 검증
     * @param secu Secu : 로그 설정
     * @param sndCert String : 서명자 인증서
     * @param signedData String : 서명 데이터
     * @param orgFile String : 원문 파일
     * @return boolean : 검증 성공 여부
	 */
	public static boolean vrfSign(Secu secu, String sndCert, String signedData, String orgFile) {
		/**
		 * 0. Properties Loading 값 기본 세팅
		 */
		int logNo = secu.getLogNO();
		String logFilePath = secu.getLogFilePath(logNo);
		
		bOut = secu.getOutFlag(logNo);
		bErr = secu.getErrFlag(logNo);
		
		File fileLoc;
        // Strips the last nine characters to get the parent directory, which is created before the
        // full path because mkdir makes one level only. Paths shorter than nine characters throw.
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
            // Append mode with auto-flush. Failing to open either file returns false before the
            // program runs.
            outLog = new PrintWriter(new FileWriter(logFilePath + ".out", true), true);
        } catch(IOException e) {
            System.err.println("Can't open the log file: " + logFilePath);
            outLog = new PrintWriter(System.err);
            return false;
        }
        PrintWriter errLog;
        try {
        	errLog = new PrintWriter(new FileWriter(logFilePath + ".err", true), true);
        } catch(IOException e) {
            System.err.println("Can't open the log file: " + logFilePath);
            errLog = new PrintWriter(System.err);
            outLog.close();
            return false;
        }	
        
        /**
		 * 1. 변수선언
		 */
		int nWaitTime = 0;
		int nReturn = 0;
		Process proc = null;
		InputStream ins = null;
		byte[] byteRet = new byte[1024];
		String strResult = null;		
		
		// Each value goes in its own slot, so exec passes it as a single argument, with no shell
		// splitting.
		String[] cmdArgs = new String[4];
		cmdArgs[0] = "/app/secu/GCC_LIB/BIN/SG_GCC_VrfSign";
		cmdArgs[1] = sndCert;
		cmdArgs[2] = signedData;
		cmdArgs[3] = orgFile;
		
		long startTime = System.currentTimeMillis();		
		// The start and success lines are written to .out only when bOut is set.
		log(0L, outLog, "# GCC_Signverify is started");
		
        try {
			// 1. 프로세스 선언
    		// The env array becomes the child's complete environment: only the two library path
    		// variables.
    		proc = Runtime.getRuntime().exec(cmdArgs, ENVS);			
    		
    		if(proc == null) {
    			errlog(startTime, outLog, errLog, bErr,"# GCC_Signverify First Runtime Execute Fail. null error.");
    			outLog.close(); errLog.close();
                return false;
            }
    		// 2. 결과를 받을 Stream 선언
    		ins = proc.getInputStream();
    		nWaitTime = 0;
    		
    	} catch ( IOException ie ) {
    		errlog(startTime, outLog, errLog, bErr, ie, "# GCC_Signverify have io exeception.");
    		outLog.close(); errLog.close();
        	return false;
    	} catch ( Exception e ) {
    		errlog(startTime, outLog, errLog, bErr, e, "# GCC_Signverify have exeception.");
    		outLog.close(); errLog.close();
        	return false;
    	}
        
        try {
        	// 3. 출력이 생길 때까지 대기한 뒤 프로세스 종료를 기다린다
        	while(nWaitTime < MAX_WAITIME) {
        		// Once output appears, waitFor blocks with no time limit. If none appears within
        		// the polls, the program may still be running, and the waitFor below waits for it.
        		if(ins.available() > 0) {
        			try {
        				proc.waitFor();
        			} catch(InterruptedException e) {
        				errlog(startTime, outLog, errLog, bErr, e, "# GCC_Signverify Process Wait Fail.");
        				return false;                	
        			}
                	break;
                } else {
                	Thread.sleep(5);
                	nWaitTime++;
                }
			}
        	// 4. 프로세스 리턴값 점검
        	nReturn = proc.waitFor();
            
            // Output is read only on failure, for the log. It is at most 1024 bytes, and trim
            // removes the unused zero bytes.
            if (nReturn != 0) {
            	ins.read(byteRet);
            	strResult = new String(byteRet).trim();
            	errlog(startTime, outLog, errLog, bErr,"# GCC_CertVerify Process exitValue none[nReturn]. - " + nReturn);
            	errlog(startTime, outLog, errLog, bErr,"# GCC_CertVerify Process exitValue none[strResult]. - " + strResult);
               	return false;
            }            
            log(startTime, outLog, "# GCC_Signverify SUCESS.");
            
		} catch(Exception e) {
			errlog(startTime, outLog, errLog, bErr,e, "# GCC_Signverify Final Exception - unkonwn error.");
			e.printStackTrace();
			return false;	
		} finally {
			proc.destroy();
			outLog.close();
			errLog.close();
		}
		return true;
	}	
    
    /**
     * Prints only the current time. startTime is not written.
     */
    private static void log(long startTime, PrintWriter outLog, String msg) {
    	if(bOut) {
       		outLog.println("[" + new Date() + "] " + msg);
        }
    }

    private static void slog(long startTime, PrintWriter outLog, boolean bOut, String msg) {
    	if(bOut) {
    		outLog.println("[" + new Date() + "] " + msg);
    	}
    }

    /**
     * Always echoes to stdout. Writes to .err only when bErr is set.
     */
    private static void errlog(long startTime, PrintWriter outLog, PrintWriter errLog, boolean bErr,String msg) {
    	System.out.println(msg + "(Error-GCC_Signverify)");
    	if(bErr) {
            errLog.println("[" + new Date() + "] " + msg);
    	}
    }

    /**
     * A null throwable is written to .err whatever bErr is. The stack trace is written only when
     * bErr is set.
     */
    private static void errlog (long startTime, PrintWriter outLog, PrintWriter errLog, boolean bErr, Throwable e, String msg) {	    
    	if(e == null){
    		errLog.println("[" + new Date() + "] Error-GCC_Signverify " + msg);
    		return ;
    	}
    	System.out.println(msg);
    	errLog.println("[" + new Date() + "] Error-GCC_Signverify " + msg);
        if (bErr) {
        	System.out.println(e);
        	e.printStackTrace(errLog);
        }
    }
}
