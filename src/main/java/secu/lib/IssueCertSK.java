/*
 * Registers a user with a remote registration server over a plain TCP socket and returns the
 * issued certificate details, logging each step to .out and .err files. Both constructors read the
 * server address and port from the shared Secu object and open the log writers through initLog, so
 * logging works before addUser runs. addUser logs in, sends one '$'-joined registration request
 * and parses a '$'-separated reply. Every reply it reads goes through readMessage, which expects a
 * four-byte length prefix counting the code byte plus the payload. Any failure is logged and
 * reported to the caller as null.
 */
package secu.lib;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;


public class IssueCertSK {

    private Secu secu = null;

    private String ip = "";

    private int port = 0;

    /**
     * Opened by initLog; bOut gates log and slog, and bErr gates errlog(String), so either stream
     * can be silenced per log number.
     */
    private PrintWriter outLog;
    private PrintWriter errLog;
    private boolean bOut;
    private boolean bErr;

    /**
     * Takes the log number from Secu itself; the other constructor lets the caller choose which
     * log configuration to use.
     */
    public IssueCertSK(Secu secu) {
        this.secu = secu;
        this.ip = secu.SKIP;
        this.port = secu.SKPORT;


        initLog(secu.getLogNO());
    }

    public IssueCertSK(Secu secu, int logNo) {
        this.secu = secu;
        this.ip = secu.SKIP;
        this.port = secu.SKPORT;
        initLog(logNo);
    }

    private void initLog(int logNo) {
        String logFilePath = secu.getLogFilePath(logNo);
        bOut = secu.getOutFlag(logNo);
        bErr = secu.getErrFlag(logNo);

        // Strips the last nine characters of the log path to get its parent, and creates that
        // first because mkdir makes only one directory level, so the full path below can only be
        // created once its parent exists.
        File parentDir = new File(logFilePath.substring(0, logFilePath.length()-9));
        if(!parentDir.exists()) {
            parentDir.mkdir();
        }
        File dir = new File(logFilePath);
        if(!dir.exists()) {
            dir.mkdir();
        }

        String logFileName = secu.getLogFileName(logNo);

        // Both files are opened in append mode with autoflush. If either open fails, that writer
        // falls back to stderr; a failed .err open also skips the opening banner.
        try {
            outLog = new PrintWriter(new FileWriter(logFileName+".out", true), true);
        }
        catch(IOException e) {
            System.err.println("Can't open the log file: " + logFileName);
            outLog = new PrintWriter(System.err);
        }

        try {
            errLog = new PrintWriter(new FileWriter(logFileName+".err", true), true);
        }
        catch(IOException e) {
            System.err.println("Can't open the log file: " + logFileName);
            errLog = new PrintWriter(System.err);
            return;
        }

        log("\n################################ IssueCertSK ################################");
    }


    /**
     * Expects at least twelve String entries in the order getParam labels them. Returns
     * {issueDate, DN, serial} on success and null on any failure. After a successful login it
     * changes the caller's Vector in place, adding one entry at the front and three at the end.
     */
    public String[] addUser(Vector accountDetailInfo) {
        // Request and response codes for registration share the value 0x14, so the reply's first
        // byte is checked against the same value that was sent.
        final int LRA_LOGIN_REQUEST  				= 0x0A;
        final int LRA_LOGIN_RESPONSE 				= 0x0B;
        final int LRA_USER_REGISTRATION_REQUEST 	= 0x14;
        final int LRA_USER_REGISTRATION_RESPONSE 	= 0x14;
        final String RESULT_CODE_OK 				= "ok";
        final String RESULT_CODE_NOK 				= "nok";

        String resultCode 				= null;
        String accountDN 				= null;
        String serialNum 				= null;
        String issueDate 				= null;

        String paramLog	= getParam(accountDetailInfo);

        if (paramLog == null) {
            log("# 한국증권전산 사용자등록 대행 실패(NO)!!!");
            errlog("# 한국증권전산 사용자등록 대행 실패(NO) - Parameter NULL");
        }

        slog("# regNewUser input \n- " + paramLog);

        Socket socket 					= null;
        DataOutputStream out 			= null;
        DataInputStream is 				= null;
        // The login frame's length counts only the code byte, so the wire carries 00 00 00 01
        // followed by 0A.
        int loginLen = 1;

        try {
            socket = new Socket(ip, port);
            out = new DataOutputStream(socket.getOutputStream());
            is = new DataInputStream(socket.getInputStream());
        } catch (UnknownHostException e) {
            log("# 한국증권전산 사용자등록 대행 실패(NO)!!!");
            errlog("# 한국증권전산 사용자등록 대행 실패(NO) - Don't know about host:" + ip);
            errlog("# 한국증권전산 사용자등록 대행 실패(NO) - "+ paramLog);
            return null;
        } catch (IOException e) {
            log("# 한국증권전산 사용자등록 대행 실패(NO)!!!");
            errlog("# 한국증권전산 사용자등록 대행 실패(NO) - Couldn't get I/O for the connection to:" + ip);
            errlog("# 한국증권전산 사용자등록 대행 실패(NO) - "+ paramLog);
            return null;
        }
        try {
            // Login: int length, then the request code byte
            out.writeInt(loginLen);
            out.writeByte(LRA_LOGIN_REQUEST);
            out.flush();

            // readMessage returns at least one byte, so index 0 always exists. Login succeeds only
            // when that byte is the login response code and bytes 1 and 2 decode to "ok".
            byte receivedLoginDataBuff[] = readMessage(is);
            int receivedLoginDataSize = receivedLoginDataBuff.length;

            if(receivedLoginDataBuff[0] == LRA_LOGIN_RESPONSE) {
                if (receivedLoginDataSize >= 3 && new String(receivedLoginDataBuff, 1, 2).equals(RESULT_CODE_OK)) {
                } else {
                    log("# 한국증권전산 사용자등록 대행 실패(NO)!!!");
                    errlog("# 한국증권전산 사용자등록 대행 실패(NO) - lras login error 2");
                    errlog("# 한국증권전산 사용자등록 대행 실패(NO) - "+ paramLog);

                    out.close();
                    is.close();
                    socket.close();
                    return null;
                }
            } else {
                log("# 한국증권전산 사용자등록 대행 실패(NO)!!!");
                errlog("# 한국증권전산 사용자등록 대행 실패(NO) - lras login error 1");
                errlog("# 한국증권전산 사용자등록 대행 실패(NO) - "+ paramLog);

                out.close();
                is.close();
                socket.close();
                return null;
            }

            // A twelve-entry vector becomes sixteen fields: an empty leading field, the caller's
            // twelve, then "etcetera" and two single spaces. Because each field is followed by
            // '$', the text starts with "$" and ends with "$ $ $".
            accountDetailInfo.add(0, "");
            accountDetailInfo.add("etcetera");
            accountDetailInfo.add(" ");
            accountDetailInfo.add(" ");

            // Registration request: fields joined with '$'
            StringBuffer buffer= new StringBuffer();

            for ( int i = 0 ; i < accountDetailInfo.size() ; i++ )
                buffer.append( (String)accountDetailInfo.get(i) + "$" ) ;

            // Uses the platform default charset. The length is taken from the encoded bytes, not
            // the string, so multibyte characters are counted correctly in the frame length.
            byte reqBytes[] = buffer.toString().getBytes();

            int buffLen = reqBytes.length;


            // The +1 accounts for the code byte written ahead of the payload, matching the length
            // rule readMessage applies to replies.
            out.writeInt(buffLen + 1);
            out.writeByte(LRA_USER_REGISTRATION_REQUEST);
            out.write(reqBytes, 0, buffLen);
            out.flush();

            byte receivedDataBuff[] = readMessage(is);
            int receivedDataSize = receivedDataBuff.length;


            if(receivedDataBuff[0] == LRA_USER_REGISTRATION_RESPONSE) {
                // Decodes everything after the code byte. readMessage guarantees a size of at
                // least 1, so the length here is zero or more.
                String recvDataString = new String(receivedDataBuff, 1, receivedDataSize - 1);

                StringTokenizer tk = new StringTokenizer(recvDataString, "$");

                // StringTokenizer skips empty tokens between adjacent '$' delimiters, so a reply
                // with an empty field yields fewer than four tokens and is rejected here.
                if(tk.countTokens()!=4) {
                    log("# 한국증권전산 사용자등록 대행 실패(NO)!!!");
                    errlog("# 한국증권전산 사용자등록 대행 실패(NO) - recv reg result error 2");
                    errlog("# 한국증권전산 사용자등록 대행 실패(NO) - "+ paramLog);

                    out.close();
                    is.close();
                    socket.close();
                    return null;
                }
                resultCode = tk.nextToken();
                accountDN = tk.nextToken();
                serialNum = tk.nextToken();
                issueDate = tk.nextToken();

                if (!resultCode.equals(RESULT_CODE_OK)) {
                    log("# 한국증권전산 사용자등록 대행 실패(NO)!!!");
                    errlog("# 한국증권전산 사용자등록 대행 실패(NO) - recv reg result error 3");
                    errlog("# 한국증권전산 사용자등록 대행 실패(NO) - "+ paramLog);

                    out.close();
                    is.close();
                    socket.close();
                    return null;
                }
            } else {
                log("# 한국증권전산 사용자등록 대행 실패(NO)!!!");
                errlog("# 한국증권전산 사용자등록 대행 실패(NO) - recv reg result error 1");
                errlog("# 한국증권전산 사용자등록 대행 실패(NO) - "+ paramLog);

                out.close();
                is.close();
                socket.close();
                return null;
            }

            // Order differs from the reply's order: issue date first, then DN, then serial number.
            String result[] = new String[3];
            result[0] = issueDate;
            result[1] = accountDN;
            result[2] = serialNum;


            out.close();
            is.close();
            socket.close();

            log("# 한국증권전산 사용자등록 대행 성공(OK)!!!");
            log("# ============== 사용자 등록 대행 결과값 ==================");
            log("# 사용자 DN = " + result[0]);

            return result;

        } catch (IOException e) {
            e.printStackTrace();
            log("# 한국증권전산 사용자등록 대행 실패(NO)!!!");
            errlog("# 한국증권전산 사용자등록 대행 실패(NO) Exception - " + e);
            errlog("# 한국증권전산 사용자등록 대행 실패(NO) - "+ paramLog);
            return null;
        }


    }

    /**
     * Reads one frame: a big-endian int length, then exactly that many bytes. A length below 1
     * throws IOException, and a stream ending early throws EOFException, so callers never receive
     * a short or empty buffer.
     */
    private static byte[] readMessage(DataInputStream is) throws IOException {
        int size = is.readInt();
        if (size < 1) {
            throw new IOException("Invalid message length: " + size);
        }
        byte chunk[] = new byte[8192];
        // Initial capacity is capped at the chunk size, so a large declared length does not
        // allocate its full size before any data arrives.
        ByteArrayOutputStream buf = new ByteArrayOutputStream(Math.min(size, chunk.length));
        int remaining = size;
        while (remaining > 0) {
            // read may return fewer bytes than asked, so the loop keeps going until the declared
            // size is reached. For example, a size of 10000 needs at least one 8192-byte read and
            // one read of the remaining 1808 bytes.
            int n = is.read(chunk, 0, Math.min(remaining, chunk.length));
            if (n < 0) {
                throw new EOFException();
            }
            buf.write(chunk, 0, n);
            remaining -= n;
        }
        return buf.toByteArray();
    }

    /**
     * Builds a labelled, single-line dump of the first twelve entries for logging. Vector.get
     * throws ArrayIndexOutOfBoundsException if fewer entries exist. addUser calls it before
     * modifying the vector, so the indices match the caller's order.
     */
    private String getParam(Vector accountInfo) {
        StringBuffer paramLog = new StringBuffer();

        paramLog.append("userName:["	+ (String)accountInfo.get(0) +"]; ")
                .append("userID:["	+ (String)accountInfo.get(1) +"]; ")
                .append("ssn:["	+ (String)accountInfo.get(2) +"]; ")
                .append("email:["	+ (String)accountInfo.get(3) +"]; ")
                .append("phone:["	+ (String)accountInfo.get(4) +"]; ")
                .append("cellPhone:["	+ (String)accountInfo.get(5) +"]; ")
                .append("fax:["	+ (String)accountInfo.get(6) +"]; ")
                .append("zipcode:["	+ (String)accountInfo.get(7) +"]; ")
                .append("addr:["	+ (String)accountInfo.get(8) +"]; ")
                .append("company:["	+ (String)accountInfo.get(9) +"]; ")
                .append("dept:["	+ (String)accountInfo.get(10) +"]; ")
                .append("work_address:["	+ (String)accountInfo.get(11) +"]; ");

        return paramLog.toString();
    }

    private void log(String msg) {
        if ( bOut )
            outLog.println("[" + new Date() + "] "+msg);
    }

    /**
     * Same gating and format as log; addUser uses it for the input dump.
     */
    private void slog(String msg) {
        if ( bOut )
            outLog.println("[" + new Date() + "] "+msg);
    }

    private void errlog(String msg) {
        if(bErr)
            errLog.println("[" + new Date() + "] "+msg);
    }

    /**
     * The message line is written in both branches. The throwable is printed to stdout, and its
     * stack trace to the error log, only when bErr is set.
     */
    private void errlog(Throwable t, String msg) {
        if(t == null)
            errLog.println("[" + new Date() + "] " + "Error-IssueCertSK " + msg);
        else {
            errLog.println("[" + new Date() + "] " + "Error-IssueCertSK " + msg );

            if ( bErr ) {
                System.out.println(t);
                t.printStackTrace(errLog);
            }
        }
    }
}
