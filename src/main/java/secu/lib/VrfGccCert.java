package secu.lib;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Date;

public class VrfGccCert {
	/// 실행시 필요한 환경 변수
	private static final String[] ENVS = {"LD_LIBRARY_PATH=/app/secu/GCC_LIB/LIB",		//Solaris / Linux 64Bit
										  "SHLIB_PATH=/app/secu/GCC_LIB/LIB"};		//HP 64Bit	
	/// 명령 출력 기다리는 횟수 - (max * 5ms ) - 5ms * 600 = 3000ms
	private static final int MAX_WAITIME = 600;
	
	/// Output Flag
	private static boolean bOut;
	/// Error Flag
	private static boolean bErr;
	
	/**
	 * GCC 라이브러리의 명령행 프로그램을 별도 프로세스로 실행하여
	 * 인증시스템에서 발급된 인증서의 유효성을 검증한다.
	 * 
	 * @param secu
	 * @param sndCert
	 * @return 
	 * <code>true</code> 인증서의 유효성 검증이 성공한 경우 <br>
	 * <code>false</code> 인증서의 유효성 검증이 실패한 경우.<br>
	 */
	public static boolean vrfCert(Secu secu, String sndCert) {
		// Both log files must open before verification is attempted. Either failure returns false
		// without running the command.
		int iLogNo    =  secu.getLogNO(); 				//log number.
		
		String log_path  =  secu.getLogFilePath(iLogNo);
		bOut = secu.getOutFlag(iLogNo); 					//output flag
		bErr = secu.getErrFlag(iLogNo); 					//Error flag
		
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
		
		log_path = secu.getLogFileName(iLogNo); //log file path, name
		
		PrintWriter outLog;
		//1. Output Log file 설정.
		try{
			//Append option = true;
			outLog = new PrintWriter(new FileWriter(log_path+".out",true), true);
		} catch (IOException e) {
			System.err.println("Can't open the log file: " +log_path);
			outLog = new PrintWriter(System.err);
			//Log 파일을 쓰는데 문제가 생긴 경우, 화면 로그라도 남기고
			//여기서 더이상 실행하지 않고, Return 한다.
			return false;
		}
		
		PrintWriter errLog;
		//1. ERR Output Log file 설정.
		try{
			//Append option = true;
			errLog = new PrintWriter(new FileWriter(log_path+".err",true), true);
		} catch (IOException e) {
			System.err.println("Can't open the log file: " +log_path);
			errLog = new PrintWriter(System.err);
			//Log 파일을 쓰는데 문제가 생긴 경우, 화면 로그라도 남기고
			//여기서 더이상 실행하지 않고, Return 한다.
			outLog.close();
			return false;
		}
		
		// Process 프로세스
		Process proc = null;
		InputStream ins = null;
		
		//Local Variable
		byte[]	byteRet	= new byte[(1024)];
		int nWaitTime = 0;
		String strResult = null;	
		int nReturn = 0;
		
		//2. 프로세스 시작
		/// 명령행 파라메터 - 배열 크기는 2 (명령행 + 인증서 값)
		String[] cmdArgs = new String[2];
		cmdArgs[0] = "/app/secu/GCC_LIB/BIN/SG_GCC_VrfCert";
		cmdArgs[1] = sndCert; 	//Certificate;
		
		long startTime = System.currentTimeMillis();
		log(0L, outLog, "# GCC_CertVerify is started");
		
		try{
			try{
				//3. 프로세스 실행 
				// Because an environment array is given, the child sees only these two variables
				// and none of the parent's. The certificate goes in as one argument with no shell,
				// so spaces in it are not split.
				proc =  Runtime.getRuntime().exec(cmdArgs, ENVS);
				//4. 프로세스 실행 결과 처리.
				if (proc == null) {
					errlog(startTime, outLog, errLog, bErr, "# GCC_CertVerify First Runtime Execute Fail. null error.");
					return false;
				}
				// This reads the child's standard output; its standard error is not read.
				ins = proc.getInputStream();	//Output	
				nWaitTime = 0;
			} catch (IOException ie) {
				errlog(startTime, outLog, errLog, bErr, ie, "# GCC_CertVerify have io exeception.");
				return false;
			} catch (Exception e) {
				errlog(startTime, outLog, errLog, bErr, e, "# GCC_CertVerify have exeception.");
				return false;
			}

			//5. process wait.
			for(nWaitTime = 0; nWaitTime < MAX_WAITIME; nWaitTime++){
				if(ins.available() > 0){
					try{
						proc.waitFor();
					}catch(InterruptedException e){
						errlog(startTime, outLog, errLog, bErr, e, "# GCC_CertVerify Process Wait Fail.");
						return false;
					}
					break;							
				} else {
					Thread.sleep(5);
				}
			}

			//6. process 수행결과 이상 체크 - 출력 없이 오래 걸리는 경우에도 종료를 기다린다.
			nReturn = proc.waitFor();
			// Only exit code 0 counts as success, and stdout content is otherwise ignored. On
			// failure up to 1024 bytes of stdout are read as the reason, decoded with the platform
			// default charset.
			if(nReturn != 0) {
				ins.read(byteRet);
				strResult = new String(byteRet).trim();
				errlog(startTime, outLog, errLog, bErr, "# GCC_CertVerify Process exitValue none[nReturn]. - "+nReturn);
				errlog(startTime, outLog, errLog, bErr, "# GCC_CertVerify Process exitValue none[strResult]. - "+strResult);
				return false;
			}
			log(startTime, outLog, "# GCC_CertVerify SUCESS.");

		}catch(Exception e){
			errlog(startTime, outLog, errLog, bErr, e, "# GCC_CertVerify Final Exception - unkonwn error.");
			e.printStackTrace();
			return false;
		}finally{
			//12. Process destroy. 성공, 실패 모두 프로세스와 로그 파일을 닫는다.
			if(proc != null) proc.destroy();
			outLog.close();
			errLog.close();
		}
		return true;	//서버 인증서 검증 성공.
	}
	
	/**
	 * Log Output 함수 - Output Flag에 따라서 log파일에 출력한다.
	 *
	 * @param msg
	 */	
	private static void log(long startTime, PrintWriter outLog, String msg){
		if(bOut) {
			outLog.println("[" + new java.util.Date() + "] " + msg);		//log파일에 출력.
		}
	}
	private static void slog(long startTime, PrintWriter outLog, boolean bOut, String msg){
		if(bOut){
			outLog.println("[" + new java.util.Date() + "] " + msg);
		}
	}
	private static void errlog(long startTime, PrintWriter outLog, PrintWriter errLog, boolean bErr, String msg){
		System.out.println(msg+"(Error-GCC_CertVerify)");	//	에러 메시지는 꼭 출력한다.- Application console에 출력
		if(bErr) {
			errLog.println("[" + new java.util.Date() + "] " + msg);	//log파일에 출력.
		}
	}	
	/**
	 * In this variant the message line goes to the error file whether or not bErr is set. Only the
	 * console exception text and the stack trace depend on it. With a null Throwable nothing goes
	 * to the console.
	 */
	private static void errlog(long startTime, PrintWriter outLog, PrintWriter errLog, boolean bErr, Throwable e, String msg){
		if(e == null) {
			errLog.println("[" + new java.util.Date() + "] Error-GCC_CertVerify " + msg);
		} else {
			System.out.println(msg);	//	에러 메시지는 꼭 출력한다.- Application console에 출력
			errLog.println("[" + new java.util.Date() + "] Error-GCC_CertVerify " + msg);	//log파일에 출력.
			if(bErr) {
				//2. Exception log 용으로 출력.
				System.out.println(e);	//Application console에 출력
				e.printStackTrace(errLog);
			}
		}
	}
}
