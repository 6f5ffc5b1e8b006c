/*
 * Obtains a 14-character result string from an external program, relaunching it up to RETRY_CNT
 * times, and returns null on any failure. Each call to PS_SKTsaTime opens its own append-mode .out
 * and .err writers from Secu's log settings and closes them before returning. A run succeeds only
 * when output appears within the polling window, the process exits with 0 and the trimmed output
 * is exactly 14 characters long. The static log helpers take the writers and flags as arguments; a
 * nonzero startTime makes them also print the milliseconds elapsed since the call began.
 */
package secu.lib;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Date;

public class JSKTime
{
    /**
     * Runtime.exec(String) splits on whitespace, so this launches the first path with one argument
     * equal to its own file name.
     */
    private static final String EXEC_PATH = "/usr/bin/PS_SKTsaTime PS_SKTsaTime";
    private static final int RETRY_CNT = 3;
    /**
     * Counted in 5 ms polls, so one attempt polls for output for up to about 3 s, and three
     * failed attempts together take about 9 s.
     */
    private static final int MAX_WAITIME = 600;

    public static String PS_SKTsaTime(Secu secu)
    {
        int logNo = secu.getLogNO();

        String logFilePath = secu.getLogFilePath(logNo);
        boolean bOut = secu.getOutFlag(logNo);
        boolean bErr = secu.getErrFlag(logNo);

        // Strips nine characters to get the parent directory and creates it first, because mkdir
        // makes only one level.
        File dir = new File(logFilePath.substring(0,logFilePath.length()-9));
        if (!dir.exists()) dir.mkdir();

        dir = new File(logFilePath);
        if (!dir.exists()) dir.mkdir();

        logFilePath = secu.getLogFileName(logNo);
        PrintWriter outLog, errLog;
        try
        {
            outLog = new PrintWriter (new FileWriter(logFilePath+".out",true),true);
        }
        catch (IOException e)
        {
            System.err.println("Can't open the log file: "+logFilePath);
            outLog = new PrintWriter(System.err);
            return null;
        }
        // The returns in both catch blocks come before the try/finally below, so writers already
        // open are closed by hand, as outLog is at the second one.
        try
        {
            errLog = new PrintWriter (new FileWriter(logFilePath+".err",true),true);
        }
        catch (IOException e)
        {
            System.err.println("Can't open the log file: "+logFilePath);
            errLog = new PrintWriter(System.err);
            outLog.close();
            return null;
        }

        int nWaitTime = 0;
        int nRetry = 0;
        int nRstChk = 0;
        int nReturn = 0;
        Process proc = null;
        InputStream ins = null;
        byte byteRet[] = new byte[1024];
        String strResult = null;

        // A helper called with startTime 0 skips the elapsed-time line, as the per-retry message
        // does.
        long startTime = System.currentTimeMillis();
        log(0,outLog,"# PS_SKTsaTime is started");
        try
        {
            for(nRetry=0; nRetry<RETRY_CNT; nRetry++)
            {
                try
                {
                    proc = Runtime.getRuntime().exec(EXEC_PATH);
                    if(proc == null)
                    {
                        errlog(startTime,outLog,errLog,bErr,"# PS_SKTsaTime First Runtime Execute Fail. null error.");
                        return null;
                    }
                    ins = proc.getInputStream();
                }
                catch (IOException ie)
                {
                    errlog(startTime,outLog,errLog,bErr,ie,"# PS_SKTsaTime have io exeception.");
                    // A launch exception ends the whole call; only a run that gives no output
                    // within the window leads to another attempt.
                    return null;
                }
                catch (Exception e)
                {
                    errlog(startTime,outLog,errLog,bErr,e,"# PS_SKTsaTime have exeception.");
                    return null;
                }
                nWaitTime = 0;
                // 출력이 나올 때까지 5ms 간격으로 대기
                while(nWaitTime < MAX_WAITIME)
                {
                    // available() counts bytes readable without blocking; zero means no output
                    // yet, so the loop sleeps 5 ms and counts one poll.
                    if( ins.available() <= 0 )
                    {
                        Thread.sleep(5);
                        nWaitTime++;
                    }
                    else
                    {
                        try
                        {
                            // Once output has started, waiting for exit lets exitValue below
                            // return instead of throwing.
                            proc.waitFor();
                            nRstChk = 1;
                        }
                        catch(InterruptedException e )
                        {
                            errlog(startTime,outLog,errLog,bErr,e,"# PS_SKTsaTime Process Wait Fail.");
                            return null;
                        }
                        break;
                    }
                }
                if(nRstChk != 0) break;
                errlog(0,outLog,errLog,bErr,"# PS_SKTsaTime Process Fork Fail : wait "+(nRetry+1)+" retry");
                // The timed-out process is killed before the next launch, so two runs are never
                // alive at once.
                proc.destroy();
            }
            if(nRstChk == 0)
            {
                errlog(startTime,outLog,errLog,bErr,"# PS_SKTsaTime Last Process Fork Fail, too.");
                return null;
            }

            nReturn = proc.exitValue();
            slog(0,outLog,bOut,"proc.exitValue : ["+nReturn+"]");
            if(nReturn != 0)
            {
                errlog(startTime,outLog,errLog,bErr,"# PS_SKTsaTime Process exitValue none.");
                return null;
            }
            // A single read of at most 1024 bytes; only what this one read returns is used.
            ins.read(byteRet);

            // Uses the platform default charset. trim drops the trailing newline and the zero
            // bytes left in the unused buffer: 15 bytes ending in a newline, plus 1009 zeros, trim
            // to 14 characters.
            strResult = new String(byteRet).trim();
            if(strResult.length() != 14)
            {
                errlog(startTime,outLog,errLog,bErr,"# PS_SKTsaTime Process Fail. Result : ["+strResult+"]");
                return null;
            }
            log(startTime,outLog,"# PS_SKTsaTime SUCESS. Result Time:["+strResult+"]");
        }
        catch(Exception e)
        {
            errlog(startTime,outLog,errLog,bErr,e,"# PS_SKTsaTime Final Exception - unkonwn error.");
            e.printStackTrace();
            return null;
        }
        finally
        {
            // The finally block runs on every return inside the try, so the process and both
            // writers are released on success and on failure alike.
            if(proc != null) proc.destroy();
            outLog.close();
            errLog.close();
        }

        return strResult;

    }
    private static void log(long startTime, PrintWriter outLog, String msg)
    {
        System.out.println(msg);
        outLog.println("["+(new Date())+"] "+msg);

        // Elapsed time goes only to outLog, whatever bOut says.
        if(startTime != 0)
        {
            long endTime = System.currentTimeMillis();
            outLog.println("# 시점확인에 걸린 시간 : "+(endTime - startTime)+"ms");
        }
    }

    private static void slog(long startTime, PrintWriter outLog, boolean bOut, String msg)
    {
        if(bOut) outLog.println("["+(new Date())+"] "+msg);

        if(startTime != 0)
        {
            long endTime = System.currentTimeMillis();
            outLog.println("# 시점확인에 걸린 시간 : "+(endTime - startTime)+"ms");
        }
    }

    private static void errlog(long startTime, PrintWriter outLog, PrintWriter errLog, boolean bErr, String msg)
    {
        System.out.println(msg+"(Error-JSKTime)");
        if(bErr) errLog.println("["+(new Date())+"] "+msg);

        if(startTime != 0)
        {
            long endTime = System.currentTimeMillis();
            errLog.println("# 시점확인에 걸린 시간 : "+(endTime - startTime)+"ms");
            outLog.println("# 시점확인에 걸린 시간 : "+(endTime - startTime)+"ms");
        }
    }

    /**
     * Unlike the other overload, the message always goes to errLog whatever bErr says; only the
     * stack trace depends on bErr.
     */
    private static void errlog(long startTime, PrintWriter outLog, PrintWriter errLog, boolean bErr, Throwable t, String msg)
    {
        if (t == null)
        {
            errLog.println("["+(new Date())+"] Error-JSKTime "+msg);
        }
        else
        {
            System.out.println(msg);
            errLog.println("["+(new Date())+"] Error-JSKTime "+msg);

            if (bErr) {
                System.out.println(t);
                t.printStackTrace(errLog);
            }
        }

        if(startTime != 0)
        {
            long endTime = System.currentTimeMillis();
            errLog.println("# 시점확인에 걸린 시간 : "+(endTime - startTime)+"ms");
            outLog.println("# 시점확인에 걸린 시간 : "+(endTime - startTime)+"ms");
        }
    }

}
