/*
 * Runs an external program to get a 14-character time string and returns it, or returns null on
 * any failure. getTime reads the log settings for the Secu object's current log number and opens
 * append-mode .out and .err writers. It then launches the process up to three times, polling its
 * output every 5 ms until something appears. Once output is seen, it waits for the process to
 * exit, requires exit code 0 and reads up to 1024 bytes. The log, slog and errlog helpers write
 * timestamped lines, and add the elapsed milliseconds when given a nonzero start time; the finally
 * block destroys the process and closes both writers.
 */
package secu.lib;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Date;

public class CheckTime
{
	/**
	 * Holds the program path followed by one argument; Runtime.exec(String) splits it on
	 * whitespace.
	 */
	private static final String EXEC_PATH = "/usr/bin/PS_SKTsaTime PS_SKTsaTime";	// 시점확인 실행파일
	private static final int RETRY_CNT = 3;			// 실행 실패시 재시도 횟수
	/**
	 * 600 polls with a 5 ms sleep each give an attempt roughly 3 seconds before it counts as
	 * failed.
	 */
	private static final int MAX_WAITIME = 600;		// 결과처리 대기 횟수 (5ms 단위)

	/**
	* secu 객체를 인자로 받아서 getTime 메소드를 지원한다.
	* 내부 로그(CheckTime)와 관련해서 인자로 넘어온 secu객체만 이용한다.
	*/
	public static String getTime(Secu secu)
	{
		int logNo = secu.getLogNO();

		String logFilePath = secu.getLogFilePath(logNo);
		boolean bOut = secu.getOutFlag(logNo);
		boolean bErr = secu.getErrFlag(logNo);

		// Dropping the last 9 characters gives the parent directory, which is created first
		// because mkdir creates only one level and the full path needs its parent to exist.
		File fileLoc = new File(logFilePath.substring(0, logFilePath.length() - 9));
		if(!fileLoc.exists())
			fileLoc.mkdir();
		fileLoc = new File(logFilePath);
		if(!fileLoc.exists())
			fileLoc.mkdir();

		logFilePath = secu.getLogFileName(logNo);
        PrintWriter outLog;
        try {
            // Append mode keeps earlier runs, and autoflush true pushes each println to the file
            // at once.
            outLog = new PrintWriter( new FileWriter(logFilePath + ".out", true), true);
        } catch(IOException e) {
			System.err.println("Can't open the log file: " + logFilePath);


            outLog = new PrintWriter(System.err);
			return null;
        }

        PrintWriter errLog;
        try {
            errLog = new PrintWriter( new FileWriter(logFilePath + ".err", true), true);
        } catch(IOException e) {
			System.err.println("Can't open the log file: " + logFilePath);


            errLog = new PrintWriter(System.err);
            // The .out writer is already open at this point, so it is closed before returning.
            outLog.close();
			return null;
        }


		int	nWaitTime			    =   0;		// 결과 처리 대기시간값
		int	nRetry					=	0;		// Retry Loop In Process Execute
		// Becomes 1 only when output was seen and waitFor returned; an attempt that times out
		// leaves it at 0.
		int	nRstChk					=	0;		// Result of Process Execute, 0:fail
		int	nReturn					=	0;		// return[process return value]

		Process proc 				= 	null;
		InputStream ins				=	null;

		byte[] byteRet 				=	new byte[1024];
		String strResult			=	null;
		long startTime = System.currentTimeMillis();

		log(0, outLog, "# CheckTime is started");

		try
		{
			for(nRetry=0; nRetry < RETRY_CNT; nRetry++)
			{
				try {
					proc = Runtime.getRuntime().exec(EXEC_PATH);
					if(proc == null)
					{
						errlog(startTime, outLog, errLog, bErr, "# CheckTime First Runtime Execute Fail. null error.");
						return null;
					}

					ins = proc.getInputStream();
					// 대기시간 초기화
					nWaitTime = 0;
				}
				catch (IOException ie) {
					errlog(startTime, outLog, errLog, bErr, ie, "# CheckTime have io exeception.");
					return null;
				}
				catch (Exception e) {
					errlog(startTime, outLog, errLog, bErr, e, "# CheckTime have exeception.");
					return null;
				}

				// Polls available() instead of blocking on read, so a process that never writes
				// cannot hang the call; output that appears after 12 ms is picked up on about the
				// third poll.
				while(nWaitTime < MAX_WAITIME)
				{
					if(ins.available() > 0)
					{
						try {
							proc.waitFor(); nRstChk = 1;
						}
						catch (InterruptedException e) {
							errlog(startTime, outLog, errLog, bErr, e, "# CheckTime Process Wait Fail.");
							return null;
						}
						break;
					}
					Thread.sleep(5);
					nWaitTime++;
				}

				// The empty branch means the attempt did not succeed, so control falls through to
				// log it and destroy the process; on success the loop breaks and proc is kept for
				// exitValue.
				if(nRstChk == 0)
					;
				else
					break;
				// A start time of 0 keeps per-attempt messages free of elapsed-time lines.
				errlog(0, outLog, errLog, bErr, "# CheckTime Process Fork Fail : wait " + (nRetry+1) + " retry");
				proc.destroy();
			}
			if(nRstChk == 0)
			{
				errlog(startTime, outLog, errLog, bErr, "# CheckTime Last Process Fork Fail, too.");
				return null;
			}

			// exitValue does not throw here because waitFor has already returned on this path.
			nReturn = proc.exitValue();
			slog(0, outLog, bOut, "proc.exitValue : [" + nReturn + "]");
			if(nReturn != 0)
			{
				errlog(startTime, outLog, errLog, bErr, "# CheckTime Process exitValue none.");
				return null;
			}

			// The buffer is read once; new String covers all 1024 bytes, and trim removes the
			// unused trailing zero characters and any line ending.
			ins.read(byteRet);
			strResult = new String(byteRet).trim();


			// 14자리가 아닌경우 실패로 처리
			if(strResult.length() != 14) {
				errlog(startTime, outLog, errLog, bErr, "# CheckTime Process Fail. Result : [" + strResult + "]");
				return null;
			}
			log(startTime, outLog, "# CheckTime SUCESS. Result Time:[" + strResult + "]");

		}
		catch(Exception e)
		{
			errlog(startTime, outLog, errLog, bErr, e, "# CheckTime Final Exception - unkonwn error." );
			e.printStackTrace();
			return null;
		}
		finally
		{
			// 성공, 실패 모두 프로세스와 로그 파일을 닫는다.
			if(proc != null) proc.destroy();
			outLog.close();
			errLog.close();
		}

		// Reached only after the 14-character check passes; every failure path returns null
		// earlier.
		return strResult;
	}




    /**
     * Writes to the .out file whatever the out flag says, and also echoes to standard output.
     */
    private static void log(long startTime, PrintWriter outLog, String msg)
    {
		System.out.println(msg);
		outLog.println("[" + new Date() + "] " + msg);
		if(startTime != 0) {
			long endTime=System.currentTimeMillis();
			outLog.println("# 시점확인에 걸린 시간 : " + (endTime-startTime) + "ms");
		}
    }

    /**
     * The message goes to the file only when bOut is set, but the elapsed-time line is written
     * whenever startTime is nonzero.
     */
    private static void slog(long startTime, PrintWriter outLog, boolean bOut, String msg)
    {
		if(bOut)	{
				outLog.println("[" + new Date() + "] " + msg);
		}
		if(startTime != 0)	{
			long endTime=System.currentTimeMillis();
			outLog.println("# 시점확인에 걸린 시간 : " + (endTime-startTime) + "ms");
		}
    }

    /**
     * The console copy gets a suffix; the .err copy is written only when bErr is set, while
     * elapsed time goes to both files.
     */
    private static void errlog(long startTime, PrintWriter outLog, PrintWriter errLog, boolean bErr, String msg)
    {
		System.out.println(msg + "(Error-CheckTime)");
		if(bErr)	{
				errLog.println("[" + new Date() + "] " + msg);
		}
		if(startTime != 0)	{
			long endTime=System.currentTimeMillis();
			errLog.println("# 시점확인에 걸린 시간 : " + (endTime-startTime) + "ms");
			outLog.println("# 시점확인에 걸린 시간 : " + (endTime-startTime) + "ms");
		}
    }

    /**
     * With a null throwable the message goes to .err without checking bErr; with a throwable, the
     * stack trace reaches .err only when bErr is set.
     */
    private static void errlog(long startTime, PrintWriter outLog, PrintWriter errLog, boolean bErr, Throwable e, String msg)
    {
	if(e == null)
	  	errLog.println("[" + new Date() + "] Error-CheckTime " + msg);
	else {
		System.out.println(msg);
		errLog.println("[" + new Date() + "] Error-CheckTime " + msg);
		if(bErr)	{
			System.out.println(e);
			e.printStackTrace(errLog);
		}
	}
	if(startTime != 0)	{
		long endTime=System.currentTimeMillis();
		errLog.println("# 시점확인에 걸린 시간 : " + (endTime-startTime) + "ms");
		outLog.println("# 시점확인에 걸린 시간 : " + (endTime-startTime) + "ms");
	}
    }

}
