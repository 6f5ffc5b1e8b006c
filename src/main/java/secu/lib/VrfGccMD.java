package secu.lib;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Date;

/**
 * Runs the external digest check program on a digest value and a file, and returns true only when
 * the program exits with status zero. Each call reopens both log files in append mode.
 */
public class VrfGccMD {
	/******************************************************
	 * java가 gcc를 수행할때 필요한 정보기 때문에 수정하지맙니다.
	 ******************************************************/
	private static final String[] ENVS = new String[] {
		"LD_LIBRARY_PATH=/app/secu/GCC_LIB/LIB",	
		"SHLIB_PATH=/app/secu/GCC_LIB/LIB"};
	/**
	 * At 5 ms per poll, 600 polls give the program about 3 seconds (600 × 5 = 3000 ms) to write
	 * its first output.
	 */
	private static final int MAX_WAITIME = 600;              // gcc 출력 대기 최대 횟수 (5ms 간격)
	
	/**
	 * Both flags are set again from secu at the start of every call, and log() reads this field.
	 */
	private static boolean bOut = false;                     // log out 여부 플래그
	private static boolean bErr = false;                     // error log 여부 플래그	

	/**
     * 메시지 다이제스트 검증
     * @param secu Secu : 로그 설정
     * @param mdValue String : 다이제스트 값
     * @param mdFile String : 검증할 파일
     * @return boolean : 검증 성공 여부
	 */
	public static boolean vrfMD(Secu secu, String mdValue, String mdFile) {
		/**
		 * 0. Properties Loading 값 기본 세팅
		 */
		int logNo = secu.getLogNO();
		String logFilePath = secu.getLogFilePath(logNo);
		
		bOut = secu.getOutFlag(logNo);
		bErr = secu.getErrFlag(logNo);
		
		File fileLoc;
        // Drops the last nine characters of the log path to get its parent directory. mkdir makes
        // only one level, so the parent is created before the full path. A path shorter than nine
        // characters throws StringIndexOutOfBoundsException.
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
            // Append mode with auto-flush, so each println reaches the file at once. If either
            // file cannot be opened, the call fails before the program runs.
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
		
		String[] cmdArgs = new String[3];
		cmdArgs[0] = "/app/secu/GCC_LIB/BIN/SG_GCC_VRFMD";
		cmdArgs[1] = mdValue;
		cmdArgs[2] = mdFile;
				
        try {
			// 1. 프로세스 선언
    		// An env array replaces the child's whole environment, so only the two library path
    		// variables are set. The array form runs no shell, so each argument is passed as a
    		// single word even if it contains spaces.
    		proc = Runtime.getRuntime().exec(cmdArgs, ENVS);			
    		
    		if(proc == null) {
    			errlog(outLog, errLog, bErr, "# VrfGccMD Error proc에서 null값이 되었습니다.");
    			outLog.close(); errLog.close();
                return false;
            }
    		// 2. 결과를 받을 Stream 선언
    		ins = proc.getInputStream();
    		nWaitTime = 0;
    		
    	} catch ( IOException ie ) {
    		errlog(outLog, errLog, bErr, ie, "# VrfGccMD have io exeception.");
    		outLog.close(); errLog.close();
        	return false;
    	} catch ( Exception e ) {
    		errlog(outLog, errLog, bErr, e, "# VrfGccMD have exeception.");
    		outLog.close(); errLog.close();
        	return false;
    	}
        
        try {
        	// 3. 출력이 생길 때까지 대기한 뒤 프로세스 종료를 기다린다
        	while(nWaitTime < MAX_WAITIME) {
        		// Polls until any output appears, then waitFor blocks until exit with no time
        		// limit. A program that exits without writing anything still uses up all 600
        		// polls.
        		if(ins.available() > 0) {
        			try {
        				proc.waitFor();
        			} catch(InterruptedException e) {
        				errlog(outLog, errLog, bErr, e, "# VrfGccMD Process Wait Fail.");
        				return false;                	
        			}
                	break;
                } else {
                	Thread.sleep(5);
                	nWaitTime++;
                }
			}
        	// 4. 프로세스 리턴값 점검 - 출력 없이 오래 걸리는 경우에도 종료를 기다린다
        	nReturn = proc.waitFor();
            System.out.println("nReturn -->" + "[" + nReturn + "]");
            if (nReturn != 0) {
            	// One read of at most 1024 bytes, decoded with the platform charset. Unused zero
            	// bytes decode to U+0000, and trim removes them.
            	ins.read(byteRet);
            	strResult = new String(byteRet).trim();
            	errlog(outLog, errLog, bErr, "# VrfGccMD Process exitValue none. Error : [" + strResult + "]");
               	return false;
            }            
		} catch(Exception e) {
			errlog(outLog, errLog, bErr, e, "# VrfGccMD Final Exception - unkonwn error.");
			e.printStackTrace();
			return false;	
		} finally {
			proc.destroy();
			outLog.close();
			errLog.close();
		}
		return true;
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
	 * Always echoes to stdout. Writes to the .err file only when bErr is set.
	 */
	private static void errlog(PrintWriter outLog,  PrintWriter errLog, boolean bErr,String msg) {
		System.out.println(msg + "(Error-VrfGccMD)");
		if(bErr) {
	    	errLog.println("["+new Date() + "] " + msg);
		}
	}

	/**
	 * A null throwable writes the message to .err whatever bErr is. Otherwise the message always
	 * goes to stdout and .err, and the stack trace only when bErr is set.
	 */
	private static void errlog (PrintWriter outLog, PrintWriter errLog, boolean bErr, Throwable e, String msg) {	    
		if(e == null){
			errLog.println("[" + new Date() + "] Error-VrfGccMD " + msg);
			return ;
		}
		System.out.println(msg);
		errLog.println("[" + new Date() + "] Error-VrfGccMD " + msg);
	    if (bErr) {
	    	System.out.println(e);
	    	e.printStackTrace(errLog);
	    }
	}		
}
