package secu.lib;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

import signgate.crypto.util.CertUtil;
import signgate.crypto.util.KeyUtil;
import signgate.crypto.util.PKCS7Util;

/**
 * SignGate 보안모듈을 사용하여 PKCS#7 데이터 전자서명/암호화 변환을 수행하는 클래스이다.
 * 원본 데이터를 PKCS#7 데이터형식으로 전자서명 및 암호화하고 PKCS#7 데이터의 전자서명 검사 및 복호화를 수행한다.
 * 또한 원본파일을 PKCS#7 파일형식으로 전자서명 및 암호화하고 PKCS#7 파일의 전자서명 검사 및 복호화를 수행한다.
 * 
 * 보안모듈 환경설정 정보는 Secu 클래스 객체에서 얻는다.
 */
public class P7SignAndEnvMessage
{
    /**
     * 보안모듈 환경설정 파일을 읽어들여 사용하기 위한 Secu 클래스 객체.
     */
    private Secu secu = null;

    /**
     * 서명 알고리즘 (사용되지 않음).
     */
    private String signAlgorithm = null;

    /**
     * 암호화 알고리즘 (사용되지 않음).
     */
    private String envelopAlgorithm = null;

    /**
     * 화면에 표시할 결과값중 정상적인 결과값을 로그파일로 기록해 주기 위한 출력 스트림.
     */
    private PrintWriter outLog;

    /**
     * 화면에 표시할 결과값중 비정상적인 결과값을 로그파일로 기록해 주기 위한 출력 스트림.
     */
    private PrintWriter errLog;

    /**
     * 정상적인 결과값 정보를 로그파일 생성 유무를 결정하기 위한 변수.
     */
    private boolean bOut;

    /**
     * 비정상적인 결과값 정보를 로그파일 생성 유무를 결정하기 위한 변수.
     */
    private boolean bErr;

    /**
     * Result of the last create call that had no save file name, read through getP7SignAndEnvMsg.
     * All calls on one instance share it, so a later call overwrites it.
     */
    private String p7SignAndEnvMsg = null;
    /**
     * Decrypted bytes from the last verify call that took message data and no output file. It is
     * null until then, so the String getters throw NullPointerException before such a call.
     */
    private byte[] byteMsg = null;

    /**
     * 보안모듈 환경설정 정보를 담고 있는 Secu 클래스 객체를 input받아 초기화하고 Secu 객체의 기본 로그 번호에 해당하는 설정 정보에 맞게
     * 각종 정보를 설정한다.
     * 
     * @param secu
     *            보안모듈 환경설정을 위한 Secu 클래스 객체
     */
    public P7SignAndEnvMessage(Secu secu)
    {
        this.secu = secu;

        // Uses the default log number held by secu.
        initLog(secu.getLogNO());
    }

    /**
     * 보안모듈 환경설정 정보를 담고 있는 Secu 클래스 객체와 환경 설정정보 동영역의 번지를 input받아 초기화하고 환경설정 번지에
     * 맞게 각종 정보를 설정한다.
     * 
     * @param secu
     *            보안모듈 환경설정을 위한 Secu 클래스 객체
     * @param logNo
     *            로그 파일을 설정정보를 담고있는 보아모듈 환경설정 파일의 번지
     */
    public P7SignAndEnvMessage(Secu secu, int logNo)
    {
        this.secu = secu;

        initLog(logNo);
    }

    /**
     * 보안모듈 환경설정 파일의 설정 정보에 맞게 로그 파일을 생성한다.
     */
    private void initLog(int logNo)
    {
        String logFilePath = secu.getLogFilePath(logNo);
        bOut = secu.getOutFlag(logNo);
        bErr = secu.getErrFlag(logNo);

        File fileLoc;
        // The last 9 characters of the configured path are cut off to get its parent directory.
        // That parent is made first because mkdir creates only one level. For "logs/abcdefghi" (14
        // characters) this makes "logs/" and then the full path. A path shorter than 9 characters
        // throws StringIndexOutOfBoundsException from the constructor.
        fileLoc = new File(logFilePath.substring(0, logFilePath.length() - 9));
        if (!fileLoc.exists()) {
            fileLoc.mkdir();
        }
        fileLoc = new File(logFilePath);
        if (!fileLoc.exists()) {
            fileLoc.mkdir();
        }
        // From here the path is the base log file name, to which ".out" and ".err" are added.
        logFilePath = secu.getLogFileName(logNo);

        if (bOut) {
            try {
                // The log files are opened in append mode with autoflush, so earlier runs are kept
                // and each println reaches the file at once.
                outLog = new PrintWriter(new FileWriter(logFilePath
                        + ".out", true), true);
            } catch (IOException e) {
                // On failure the stream falls back to standard error; the .err stream and the
                // header line below are still set up.
                System.err.println("Can't open the log file: "
                        + logFilePath);
                outLog = new PrintWriter(System.err);
            }
        }

        if (bErr) {
            try {
                errLog = new PrintWriter(new FileWriter(logFilePath
                        + ".err", true), true);
            } catch (IOException e) {
                System.err.println("Can't open the log file: "
                        + logFilePath);
                errLog = new PrintWriter(System.err);
                return;
            }
        }
        log("\n################################ P7SignAndEnvMessage ################################");
    }

    /**
     * 데이터에 대한 PKCS#7형식의 전자서명 및 암호화 데이터를 생성한다.
     * 
     * @param iKeyOrder
     *            : 서명할 인증서, 암호화할 공개키는 인증서를 담고있는 Secu에 설정된 인증서들의 위치.
     * @param iKeyType
     *            : 서명할 인증서, 암호화할 공개키는 인증서를 담고있는 Secu에 설정된 인증서들 중에 실제 사용되는 서명용인지 암호용인지 여부
     * @param strRcvCert
     *            : 수신자 인증서 정보(PEM형식).
     * @param strOrgData
     *            : 전자서명과 암호화할 대상이 되는 원문.
     * @return String : PKCS#7 데이터 전자서명 및 암호문. 실패일 경우 null.
     */
    public String create(int iKeyOrder, int iKeyType, String strRcvCert,
            String strOrgData)
    {

        try {
            slog("# create(data) input \n- KeyOrder:[" + iKeyOrder
                    + "], KeyType:[" + iKeyType
                    + "], \n- 수신자 인증서(RcvCert):" + strRcvCert
                    + ".\n- 원문:[****]");

            PKCS7Util p7 = new PKCS7Util();
            // The private key and certificate are picked by order and type, but the password by
            // order alone, so both key types of one order share getPasswd2(iKeyOrder). The text is
            // encoded with the platform default charset and verify decodes with it, so both ends
            // need the same default. A null strOrgData throws here and ends as null from the catch
            // below.
            String signedAndEnvelopedMsg = p7
                    .genSignedAndEnvelopedData(secu.getDerPriInfo(iKeyOrder,
                            iKeyType), secu.getPasswd2(iKeyOrder), secu
                            .getDerCertInfo(iKeyOrder, iKeyType),
                            CertUtil.pemToDer(strRcvCert), strOrgData.getBytes());
            if (signedAndEnvelopedMsg == null) {
                log("@ 데이터 PKCS#7 메시지 생성 실패(NO)");
                errlog("@ 데이터 PKCS#7 메시지 생성 실패(NO)");
                return null;
            }
            slog("# 데이터 PKCS#7 메시지 생성값(signedAndEnvelopedMsg) \n["
                    + signedAndEnvelopedMsg + "]-["
                    + signedAndEnvelopedMsg.length() + "]");

            strRcvCert = null;
            strOrgData = null;
            return signedAndEnvelopedMsg;
        } catch (Exception e) {
            errlog(null, "# create(data) input \n- KeyOrder:["
                    + iKeyOrder + "], KeyType:[" + iKeyType
                    + "], \n- 수신자 인증서(RcvCert):" + strRcvCert
                    + ".\n- 원문:[****]");
            errlog(e, "create(data) Exception");
            return null;
        }
    }

    /**
     * 데이터에 대한 PKCS#7형식의 전자서명 검사 및 복호화를 수행한다.
     * 
     * @param iKeyOrder
     *            : 복호화할 개인키는 인증서를 담고있는 Secu에 설정된 인증서들의 위치.
     * @param iKeyType
     *            : 복호화할 개인키는 인증서를 담고있는 Secu에 설정된 인증서들 중에 실제 사용되는 서명용인지 암호용인지 여부
     * @param signedAndEnvelopedMsg
     *            : 전자서명 원소 PKCS#7 데이터.
     * @return String : 검증 및 복호문. 실패일 경우 null.
     */
    public String verify(int iKeyOrder, int iKeyType,
            String signedAndEnvelopedMsg)
    {

        try {
            slog("# verify(data) input \n- KeyOrder:[" + iKeyOrder
                    + "], KeyType:[" + iKeyType
                    + "], \n- PKCS#7DataMsg:[" + signedAndEnvelopedMsg
                    + "]");

            PKCS7Util p7 = new PKCS7Util();
            // The private key is chosen by order and type, its password by order alone. A false
            // result and any exception both end as null.
            boolean bChkSign = p7.verify(signedAndEnvelopedMsg, secu
                    .getDerPriInfo(iKeyOrder, iKeyType), secu
                    .getPasswd2(iKeyOrder));
            if (bChkSign) {
                log("# 데이터 PKCS#7 메시지 검사 성공(OK)");
                signedAndEnvelopedMsg = null;
                // The decrypted bytes are turned into text with the platform default charset.
                return new String(p7.getRecvData());
            } else {
                log("@ 데이터 PKCS#7 메시지 검사 실패(NO)");
                errlog("@ 데이터 PKCS#7 메시지 검사 실패(NO)");
                return null;
            }

        } catch (Exception e) {
            errlog(null, "# verify(data) input \n- KeyOrder:["
                    + iKeyOrder + "], KeyType:[" + iKeyType
                    + "], \n- PKCS#7DataMsg:[" + signedAndEnvelopedMsg
                    + "]");
            errlog(e, "verify(data) Exception");
            return null;
        }
    }
    
    /**
     * 데이터에 대한 PKCS#7형식의 전자서명 검사 및 복호화를 수행한다. 개인키와 비밀번호는 전달받은 개인키 정보를 DecryptEP로
     * 복호화하여 얻는다.
     * 
     * @param priKeyInfo
     *            : DecryptEP로 복호화하여 개인키(PEM)와 비밀번호를 얻을 개인키 정보.
     * @param signedAndEnvelopedMsg
     *            : 전자서명 원소 PKCS#7 데이터.
     * @return String : 검증 및 복호문. 실패일 경우 null.
     */
    public String verify(String priKeyInfo,
            String signedAndEnvelopedMsg)
    {

        try {
            // Only the private key information is masked; the PKCS#7 message is written to the log
            // in full.
            slog("# verify(data) input \n- PriKeyInfo:\n[***"
                    + "], \n- PKCS#7DataMsg:[" + signedAndEnvelopedMsg
                    + "]");

            DecryptEP ep = new DecryptEP(secu);
            String[] strKeyData = ep.decryptEP(priKeyInfo);
            if (strKeyData == null) {
                log("# 수신된 개인키 관련 정보가 얻기에 실패했습니다.");
                errlog("# 수신된 개인키 관련 정보가 얻기에 실패했습니다.");
                errlog("# 수신된 개인키 관련 정보가 얻기에 실패했습니다.");
                return null;
            } else if (strKeyData[0].equals("") || strKeyData[1].equals("")) {
                log("# 수신된 개인키 관련 정보가 얻기에 실패했습니다.");
                errlog("# 수신된 개인키 관련 정보가 얻기에 실패했습니다.");
                errlog("# 수신된 개인키 관련 정보가 얻기에 실패했습니다.");
                return null;
            }

            PKCS7Util p7 = new PKCS7Util();
            boolean bChkSign = p7
                    .verify(signedAndEnvelopedMsg, KeyUtil.pemToDer(strKeyData[0]), strKeyData[1]);
            if (bChkSign) {
                log("# 데이터 PKCS#7 메시지 검사 성공(OK)");
                signedAndEnvelopedMsg = null;
                return new String(p7.getRecvData());
            } else {
                log("@ 데이터 PKCS#7 메시지 검사 실패(NO)");
                errlog("@ 데이터 PKCS#7 메시지 검사 실패(NO)");
                return null;
            }

        } catch (Exception e) {
            errlog(null, "# Chodal verify(data) input \n- PriKeyInfo:\n[***"
                    + "], \n- PKCS#7DataMsg:["
                    + signedAndEnvelopedMsg + "]");
            errlog(e, "Chodal verify(data) Exception");
            return null;
        }
    }

    /**
     * 파일에 대한 PKCS#7형식의 전자서명 및 암호화 데이터를 생성하여 파일로 저장한다.
     * 
     * @param iKeyOrder
     *            : 서명할 인증서, 암호화할 공개키는 인증서를 담고있는 Secu에 설정된 인증서들의 위치.
     * @param iKeyType
     *            : 서명할 인증서, 암호화할 공개키는 인증서를 담고있는 Secu에 설정된 인증서들 중에 실제 사용되는 서명용인지 암호용인지 여부
     * @param strRcvCert
     *            : 수신자 인증서 정보(PEM형식).
     * @param strOrgFileNm
     *            : 전자서명과 암호화할 대상이 되는 원문파일의 위치 및 파일명.
     * @param strSaveFileNm
     *            : PKCS#7형식의 전자서명과 암호화된 데이터를 저장할 대상파일의 위치 및 파일명.
     * @param bExist
     *            : 저장할 대상파일이 이미 존재 할경우 덮어쓸지 말지 결정. true-덮어쓰기, false-취소.
     * @return boolean : PKCS#7 파일 전자서명 및 암호문 작성 성공 결과, 실패시 false, 성공시 true 반환
     */
    public boolean create(int iKeyOrder, int iKeyType, String strRcvCert,
            String strOrgFileNm, String strSaveFileNm, boolean bExist)
    {
        // Passing null string data makes the file named by strOrgFileNm the source.
        return create(iKeyOrder, iKeyType, strRcvCert, null, strOrgFileNm,
                strSaveFileNm, bExist);
    }

    /**
     * 데이터나 파일에 대한 PKCS#7형식의 전자서명 및 암호화 데이터를 생성한다. strSaveFileNm이 null이면 결과는
     * getP7SignAndEnvMsg()로 얻을 수 있다.
     * 
     * @param iKeyOrder
     *            : 서명할 인증서, 암호화할 공개키는 인증서를 담고있는 Secu에 설정된 인증서들의 위치.
     * @param iKeyType
     *            : 서명할 인증서, 암호화할 공개키는 인증서를 담고있는 Secu에 설정된 인증서들 중에 실제 사용되는 서명용인지 암호용인지 여부
     * @param strRcvCert
     *            : 수신자 인증서 정보(PEM형식).
     * @param strOrgData
     *            : 전자서명과 암호화할 대상이 되는 원문문자열. 값이 null이면 strOrgFileNm으로 지정된 값이 원문이 된다.
     * @param strOrgFileNm
     *            : 전자서명과 암호화할 대상이 되는 원문파일의 위치 및 파일명.
     * @param strSaveFileNm
     *            : PKCS#7형식의 전자서명과 암호화된 데이터를 저장할 대상파일의 위치 및 파일명.
     * @param bExist
     *            : 저장할 대상파일이 이미 존재 할경우 덮어쓸지 말지 결정. true-덮어쓰기, false-취소.
     * @return boolean : PKCS#7 파일 전자서명 및 암호문 작성 성공 결과, 실패시 false, 성공시 true 반환
     */
    public boolean create(int iKeyOrder, int iKeyType, String strRcvCert,
            String strOrgData, String strOrgFileNm, String strSaveFileNm,
            boolean bExist)
    {

        slog("# create(file) input \n- KeyOrder:[" + iKeyOrder
                + "], KeyType:[" + iKeyType + "], \n- 원문:[****"
                + "],\n- 수신자 인증서(RcvCert):" + strRcvCert
                + ".\n- 원문파일명:[" + strOrgFileNm
                + "], - Msg저장파일명:[" + strSaveFileNm + "]");

        try {
            // The source file is checked only when no string data is given; with strOrgData set,
            // strOrgFileNm is not used.
            if (strOrgData == null) {
                File orgFile = new File(strOrgFileNm);
                if (!orgFile.isFile()) {
                    log("# 원본 파일이 존재하지 않습니다. file name=[" + strOrgFileNm
                            + "]");
                    errlog("# 원본 파일이 존재하지 않습니다.");
                    return false;
                }
            }
            // A null save file name keeps the result in memory for getP7SignAndEnvMsg instead of
            // writing a file.
            if (strSaveFileNm != null) {
                File saveFile = new File(strSaveFileNm);
                if (saveFile.isFile()) {
                    log("# 메시지 저장 파일이 존재합니다. file name=[" + strSaveFileNm
                            + "]");
                    if (!bExist) {
                        log("# 메시지 저장 파일이 존재합니다. file name=["
                                + strSaveFileNm + "]");
                        errlog("# 메시지 저장 파일이 존재합니다. file name=["
                                + strSaveFileNm + "]");
                        return false;
                    } else {
                        log("# 메시지 저장 파일이 존재합니다. 덮어씌웁니다.");
                        // Deleting and recreating leaves an empty file. The writer below opens
                        // with append false, so the result holds only the new message either way.
                        saveFile.delete();
                        saveFile.createNewFile();
                    }
                }
            }
        } catch (Exception e) {
            errlog(null, "# create(file) input \n- KeyOrder:["
                    + iKeyOrder + "], KeyType:[" + iKeyType
                    + "], \n- 원문:[****],\n- 수신자 인증서(RcvCert):"
                    + strRcvCert + ".\n- 원문파일명:[" + strOrgFileNm
                    + "], - Msg저장파일명:[" + strSaveFileNm + "]");
            errlog(e, "create(file) File Check Exception");
            return false;
        }

        byte[] buffer = new byte[1024];

        if (strOrgData == null) {
            long startTime = System.currentTimeMillis();
            try {
                FileInputStream fi = new FileInputStream(strOrgFileNm);
                long fileSize = fi.available();
                int iBuf = 1024;
                buffer = new byte[(int) fileSize];

                slog("# 원본 파일 크기 : [" + fi.available() + "]byte");

                // The file is copied into one array sized by available(), in 1024-byte steps. For
                // 2500 bytes, steps 0 and 1 fill bytes 0–2047, and step 2 reads the remaining 452
                // bytes and ends the loop. When the size is an exact multiple, such as 2048, the
                // last step reads 0 bytes. An empty file gives an empty array.
                int i = 0;
                boolean bExit = false;
                while (!bExit) {
                    if ((i + 1) * iBuf <= fileSize)
                        fi.read(buffer, i * iBuf, iBuf);
                    else {
                        int iRest = (int) fileSize - i * iBuf;
                        fi.read(buffer, i * iBuf, iRest);
                        bExit = true;
                    }
                    i++; // 버퍼 인덱스 증가
                }
                fi.close();
            } catch (Exception e) {
                errlog(null, "# create(file) input \n- KeyOrder:["
                        + iKeyOrder + "], KeyType:[" + iKeyType
                        + "], \n- 원문:[****"
                        + "],\n- 수신자 인증서(RcvCert):" + strRcvCert
                        + ".\n- 원문파일명:[" + strOrgFileNm
                        + "], - Msg저장파일명:[" + strSaveFileNm + "]");
                errlog(e, "create(file) File Read Exception");
                return false;
            }
            long endTime = System.currentTimeMillis();
            slog("# 원본파일 읽는 데 걸린 시간 : "
                    + (endTime - startTime) + "ms");
        }

        long startTime = System.currentTimeMillis();
        String signedAndEnvelopedMsg = null;
        try {
            // PKCS#7데이터의 전자서명+암호화 데이터 생성
            PKCS7Util p7 = new PKCS7Util();
            signedAndEnvelopedMsg = p7.genSignedAndEnvelopedData(secu
                    .getDerPriInfo(iKeyOrder, iKeyType), secu
                    .getPasswd2(iKeyOrder), secu.getDerCertInfo(iKeyOrder,
                    iKeyType), CertUtil.pemToDer(strRcvCert), (strOrgData == null ? buffer
                    : strOrgData.getBytes()));
            if (signedAndEnvelopedMsg == null) {
                log("# create(file) 파일 PKCS#7 메시지 생성 실패(NO)");
                errlog("# create(file) 파일 PKCS#7 메시지 생성 실패(NO)");
                return false;
            }

        } catch (Exception e) {
            errlog(null, "# create(file) input \n- KeyOrder:["
                    + iKeyOrder + "], KeyType:[" + iKeyType
                    + "], \n- 원문:[****"
                    + "],\n- 수신자 인증서(RcvCert):" + strRcvCert
                    + ".\n- 원문파일명:[" + strOrgFileNm
                    + "], - Msg저장파일명:[" + strSaveFileNm + "]");
            errlog(e, "create(file) PKCS#7 메시지 생성 Exception");
            return false;
        }
        long endTime = System.currentTimeMillis();
        slog("# PKCS#7 파일 암호화-전자서명 생성하는 데 걸린 시간 : "
                + (endTime - startTime) + "ms");

        if (strSaveFileNm != null) {
            startTime = System.currentTimeMillis();
            try {
                // 전자서명+암호화된 메시지를 File에 write한다.
                BufferedWriter fo = new BufferedWriter(new FileWriter(
                        strSaveFileNm, false));
                fo.write(signedAndEnvelopedMsg, 0, signedAndEnvelopedMsg
                        .length() - 1); // 마지막 한 문자는 쓰지 않는다
                fo.flush();
                fo.close();
            } catch (Exception e) {
                errlog(null, "# create(file) input \n- KeyOrder:["
                        + iKeyOrder + "], KeyType:[" + iKeyType
                        + "], \n- 원문:[****"
                        + "],\n- 수신자 인증서(RcvCert):" + strRcvCert
                        + ".\n- 원문파일명:[" + strOrgFileNm
                        + "], - Msg저장파일명:[" + strSaveFileNm + "]");
                errlog(e, "create(file) PKCS#7 Message File Save Exception");
                return false;
            }
            endTime = System.currentTimeMillis();
            slog("# PKCS#7 메시지 파일로 저장하는 데 걸린 시간 : "
                    + (endTime - startTime) + "ms");
        } else {
            // Only the in-memory path sets this field. A run that saves to a file leaves the
            // previous message in place, so getP7SignAndEnvMsg reflects the last run without a
            // save file name.
            p7SignAndEnvMsg = signedAndEnvelopedMsg;
        }

        signedAndEnvelopedMsg = null;
        return true;
    }

    /**
     * P7SignAndEnvMessage를 얻고자 하면 해당 함수를 사용.
     * 
     * @return String : PKSC#7 데이터 전자서명 및 암호화 문자열.
     */
    public String getP7SignAndEnvMsg()
    {
        return p7SignAndEnvMsg;
    }

    /**
     * 파일에 대한 PKCS#7형식의 전자서명 검사 및 복호화를 수행하고 복호문을 파일로 저장한다.
     * 
     * @param iKeyOrder
     *            : 복호화할 개인키는 인증서를 담고있는 Secu에 설정된 인증서들의 위치.
     * @param iKeyType
     *            : 복호화할 개인키는 인증서를 담고있는 Secu에 설정된 인증서들 중에 실제 사용되는 서명용인지 암호용인지 여부
     * @param strMsgFileNm
     *            : 전자서명과 암호화된 메세지 파일의 위치 및 파일명.
     * @param strOrgFileNm
     *            : 검증과 복호화한 데이터를 저장할 파일의 위치 및 파일명
     * @param bExist
     *            : 저장할 대상파일이 이미 존재 할경우 덮어쓸지 말지 결정. true-덮어쓰기, false-취소.
     * @return boolean : PKCS#7 파일 전자서명 검사 및 복호문 작성 성공 결과, 실패시 false, 성공시 true 반환
     */
    public boolean verify(int iKeyOrder, int iKeyType, String strMsgFileNm,
            String strOrgFileNm, boolean bExist)
    {
        // Passing null message data makes strMsgFileNm the source, so verifyFromFile writes
        // straight to strOrgFileNm and byteMsg is not changed.
        return verify(iKeyOrder, iKeyType, null, strMsgFileNm, strOrgFileNm,
                bExist);
    }

    /**
     * 데이터나 파일에 대한 PKCS#7형식의 전자서명 검사 및 복호화를 수행한다. strOrgFileNm이 null이면 복호문은
     * getOrgData() 등으로 얻을 수 있다.
     * 
     * @param iKeyOrder
     *            : 복호화할 개인키는 인증서를 담고있는 Secu에 설정된 인증서들의 위치.
     * @param iKeyType
     *            : 복호화할 개인키는 인증서를 담고있는 Secu에 설정된 인증서들 중에 실제 사용되는 서명용인지 암호용인지 여부
     * @param strMsgData
     *            : 전자서명과 암호화된 메세지. 값이 null이면 strMsgFileNm으로 지정된 파일이 메세지가 된다.
     * @param strMsgFileNm
     *            : 전자서명과 암호화된 메세지 파일의 위치 및 파일명.
     * @param strOrgFileNm
     *            : 검증과 복호화한 데이터를 저장할 파일의 위치 및 파일명
     * @param bExist
     *            : 저장할 대상파일이 이미 존재 할경우 덮어쓸지 말지 결정. true-덮어쓰기, false-취소.
     * @return boolean : PKCS#7 파일 전자서명 검사 및 복호문 작성 성공 결과, 실패시 false, 성공시 true 반환
     */
    public boolean verify(int iKeyOrder, int iKeyType, String strMsgData,
            String strMsgFileNm, String strOrgFileNm, boolean bExist)
    {

        slog("# verify(file) input \n- KeyOrder:[" + iKeyOrder
                + "], KeyType:[" + iKeyType + "],\n- P7SignEnvMsg:["
                + strMsgData + "],\n- Msg파일명:[" + strMsgFileNm
                + "], - 원본저장파일명:[" + strOrgFileNm + "]");

        try {
            if (strMsgData == null) {
                File orgFile = new File(strMsgFileNm);
                if (!orgFile.isFile()) {
                    log("# PKCS#7 Message 파일이 존재하지 않습니다. file name=["
                            + strMsgFileNm + "]");
                    errlog("# PKCS#7 Message 파일이 존재하지 않습니다. file name=["
                            + strMsgFileNm + "]");
                    return false;
                }
            }
            // With a null output name, the decrypted data of the in-memory path is kept in
            // byteMsg.
            if (strOrgFileNm != null) {
                File saveFile = new File(strOrgFileNm);
                if (saveFile.isFile()) {
                    System.out.println("# 원본을 저장할 파일이 존재합니다. file name=["
                            + strOrgFileNm + "]");
                    if (!bExist) {
                        System.out.println("# 원본을 저장할 파일이 존재합니다. file name=["
                                + strOrgFileNm + "]");
                        errlog("# 원본을 저장할 파일이 존재합니다. file name=["
                                + strOrgFileNm + "]");
                        return false;
                    } else {
                        log("# 원본을 저장할 파일이 존재합니다. 덮어씌웁니다.");
                        errlog("# 원본을 저장할 파일이 존재합니다. 덮어씌웁니다.");
                        // Emptying the target here matters because the write below opens it in
                        // append mode when bExist is true, and verifyFromFile is given the same
                        // path.
                        saveFile.delete();
                        saveFile.createNewFile();
                    }
                }
            }
        } catch (Exception e) {
            errlog(null, "# verify(file) input \n- KeyOrder:["
                    + iKeyOrder + "], KeyType:[" + iKeyType
                    + "],\n- P7SignEnvMsg:[" + strMsgData
                    + "],\n- Msg파일명:[" + strMsgFileNm + "], - 원본저장파일명:["
                    + strOrgFileNm + "]");
            errlog(e, "verify(file) File Check Exception");
            return false;
        }

        boolean bChkSign = false;
        PKCS7Util p7 = null;
        long startTime = System.currentTimeMillis();
        try {
            // 전자서명의 검사 및 복호화 수행
            p7 = new PKCS7Util();
            if (strMsgData == null) {
                // On the file path strOrgFileNm goes to verifyFromFile, which writes the output
                // itself. The data path verifies in memory and writes below.
                bChkSign = p7.verifyFromFile(strMsgFileNm, strOrgFileNm, secu
                        .getDerPriInfo(iKeyOrder, iKeyType), secu
                        .getPasswd2(iKeyOrder), 0);
            } else {
                bChkSign = p7.verify(strMsgData, secu.getDerPriInfo(
                        iKeyOrder, iKeyType), secu.getPasswd2(iKeyOrder));
            }
            if (!bChkSign) {
                log("# 파일 PKCS#7 메시지 검사 실패(NO)");
                errlog("# 파일 PKCS#7 메시지 검사 실패(NO)");
                strMsgData = null;
                return false;
            } else {
                log("# 파일 PKCS#7 메시지 검사 성공(OK)" + " (Msg 파일명 : ["
                        + strMsgFileNm + "])");
                // When the message came from a file, verifyFromFile already wrote the decrypted
                // data to strOrgFileNm, so this returns at once. The timing log is skipped, and
                // byteMsg keeps whatever an earlier call left in it.
                if (strMsgData == null) {
                    return true;
                } else {
                    strMsgData = null;
                }
            }
        } catch (Exception e) {
            errlog(null, "# verify(file) input \n- KeyOrder:["
                    + iKeyOrder + "], KeyType:[" + iKeyType
                    + "],\n- P7SignEnvMsg:[" + strMsgData
                    + "],\n- Msg파일명:[" + strMsgFileNm + "], - 원본저장파일명:["
                    + strOrgFileNm + "]");
            errlog(e, "verify(file) PKCS#7 Verification Exception");
            return false;
        }
        long endTime = System.currentTimeMillis();
        slog("# PKCS#7 메시지 파일 복호화하는 데 걸린 시간 : "
                + (endTime - startTime) + "ms");

        if (bChkSign && p7 != null) {
            // Only the strMsgData path reaches this point, so the decrypted bytes come from
            // p7.verify.
            if (strOrgFileNm == null) {
                // 저장할 파일이 없으면 복호문을 byteMsg에 보관한다
                byteMsg = p7.getRecvData();
                return true;
            }
            startTime = System.currentTimeMillis();
            try {
                // The target was emptied above if it existed and bExist was true, so appending
                // with bExist still leaves only the decrypted bytes. When bExist is false the file
                // did not exist, so it is created.
                FileOutputStream fo = new FileOutputStream(strOrgFileNm,
                        bExist);
                fo.write(p7.getRecvData());
                fo.flush();
                fo.close();
            } catch (Exception e) {
                errlog(null, "# verify(file) input \n- KeyOrder:["
                        + iKeyOrder + "], KeyType:[" + iKeyType
                        + "],\n- P7SignEnvMsg:[" + strMsgData
                        + "],\n- Msg파일명:[" + strMsgFileNm
                        + "], - 원본저장파일명:[" + strOrgFileNm + "]");
                errlog(e, "verify(file) PKCS#7 Verification File Save Exception");
                return false;
            }
            endTime = System.currentTimeMillis();
            slog("# PKCS#7 메시지 파일 쓰는 데 걸린 시간 : "
                    + (endTime - startTime) + "ms");
        }
        return true;
    }

    /**
     * 복호화된 문자열 반환 메소드. 데이터나 위의 메모리를 이용한 메소드를 수행하고 난후에 결과를 반환하는 메소드 이다.
     * 
     * @return String : 검증 및 복호문.
     */
    public String getOrgData()
    {
        // new String(byteMsg) uses the platform default charset and throws NullPointerException
        // while byteMsg is still null.
        return new String(byteMsg);
    }

    /**
     * 복호화된 데이터의 byte 배열 반환 메소드. 데이터나 위의 메모리를 이용한 메소드를 수행하고 난후에 결과를 반환하는 메소드 이다.
     * 
     * @return byte[] : 검증 및 복호문.
     */
    public byte[] getOrgDataBytes()
    {
        // Returns the field itself, not a copy, so changes made by the caller show in later getter
        // calls.
        return byteMsg;
    }

    /**
     * 복호화된 데이터의 byte 배열 반환 메소드.
     * 
     * @param msg
     *            : 사용되지 않음
     * @return byte[] : 검증 및 복호문.
     */
    public byte[] getOrgData(String msg)
    {
        return byteMsg;
    }

    /**
     * 복호화된 문자열 반환 메소드. 데이터나 위의 메모리를 이용한 메소드를 수행하고 난후에 결과를 반환하는 메소드 이다.
     * 
     * @return String : 검증 및 복호문.
     */
    public String getMsgData()
    {
        return new String(byteMsg);
    }

    /**
     * 복호화된 데이터의 byte 배열 반환 메소드. 데이터나 위의 메모리를 이용한 메소드를 수행하고 난후에 결과를 반환하는 메소드 이다.
     * 
     * @return byte[] : 검증 및 복호문.
     */
    public byte[] getMsgDataBytes()
    {
        return byteMsg;
    }

    /**
     * 복호화된 데이터의 byte 배열 반환 메소드. 데이터나 위의 메모리를 이용한 메소드를 수행하고 난후에 결과를 반환하는 메소드 이다.
     * 
     * @param msg
     *            : 사용되지 않음
     * @return byte[] : 검증 및 복호문
     */
    public byte[] getMsgData(String msg)
    {
        return byteMsg;
    }

    /**
     * 파일에 대한 PKCS#7형식의 전자서명 검사 및 복호화를 수행하고 복호문을 파일로 저장한다. 개인키와 비밀번호는 전달받은 개인키
     * 정보를 DecryptEP로 복호화하여 얻는다.
     * 
     * @param priKeyInfo
     *            : DecryptEP로 복호화하여 개인키(PEM)와 비밀번호를 얻을 개인키 정보.
     * @param strMsgFileNm
     *            : 전자서명과 암호화된 메세지 파일의 위치 및 파일명.
     * @param strOrgFileNm
     *            : 검증과 복호화한 데이터를 저장할 파일의 위치 및 파일명
     * @param bExist
     *            : 저장할 대상파일이 이미 존재 할경우 덮어쓸지 말지 결정. true-덮어쓰기, false-취소.
     * @return boolean : 실패시 false, 성공시 true 반환
     */
    public boolean verify(String priKeyInfo, String strMsgFileNm,
            String strOrgFileNm, boolean bExist)
    {

        slog("# Chodal verify(file) input \n- PriKeyInfo:\n[***"
                + "], \n- Msg파일명:[" + strMsgFileNm + "], - 원본저장파일명:["
                + strOrgFileNm + "]");

        try {
            File orgFile = new File(strMsgFileNm);
            if (!orgFile.isFile()) {
                log("# PKCS#7 Message 파일이 존재하지 않습니다. file name=["
                        + strMsgFileNm + "]");
                errlog("# PKCS#7 Message 파일이 존재하지 않습니다. file name=["
                        + strMsgFileNm + "]");
                return false;
            }

            // Unlike the other file verify, strOrgFileNm is required here. A null name throws from
            // the File constructor, and the catch turns that into false.
            File saveFile = new File(strOrgFileNm);
            if (saveFile.isFile()) {
                System.out.println("# 원본을 저장할 파일이 존재합니다. file name=["
                        + strOrgFileNm + "]");
                if (!bExist) {
                    System.out.println("# 원본을 저장할 파일이 존재합니다. file name=["
                            + strOrgFileNm + "]");
                    errlog("# 원본을 저장할 파일이 존재합니다. file name=["
                            + strOrgFileNm + "]");
                    return false;
                } else {
                    log("# 원본을 저장할 파일이 존재합니다. 덮어씌웁니다.");
                    errlog("# 원본을 저장할 파일이 존재합니다. 덮어씌웁니다.");
                    saveFile.delete();
                    saveFile.createNewFile();
                }
            }
        } catch (Exception e) {
            errlog(null, "# Chodal verify(file) input \n- PriKeyInfo:\n[***"
                    + "], \n- Msg파일명:[" + strMsgFileNm
                    + "], - 원본저장파일명:[" + strOrgFileNm + "]");
            errlog(e, "Chodal verify(file) File Check Exception");
            return false;
        }

        byte[] buffer = new byte[1024];

        long startTime = System.currentTimeMillis();
        try {
            FileInputStream fi = new FileInputStream(strMsgFileNm);
            long fileSize = fi.available();
            int iBuf = 1024;
            buffer = new byte[(int) fileSize];

            slog("# 메시지 파일 크기 : [" + fi.available() + "]");

            int i = 0;
            boolean bExit = false;

            // Same chunked copy as in create: each step fills the next 1024 bytes until fewer
            // remain.
            while (!bExit) {
                if ((i + 1) * iBuf <= fileSize) // 남은 크기가 버퍼 사이즈 이상인 동안
                    fi.read(buffer, i * iBuf, iBuf); // 버퍼 사이즈만큼 읽음
                else {
                    int iRest = (int) fileSize - (i * iBuf);
                    fi.read(buffer, i * iBuf, iRest);
                    bExit = true;
                }
                i++; // 버퍼 인덱스 증가
            }
            fi.close();
        } catch (Exception e) {
            errlog(null, "# Chodal verify(file) input \n- PriKeyInfo:\n[***"
                    + "], \n- Msg파일명:[" + strMsgFileNm
                    + "], - 원본저장파일명:[" + strOrgFileNm + "]");
            errlog(e, "Chodal verify(file) Msg File Read Exception");
            return false;
        }
        long endTime = System.currentTimeMillis();
        slog("# 메시지 파일 읽는 데 걸린 시간 : " + (endTime - startTime) + "ms");

        DecryptEP ep = new DecryptEP(secu);
        String[] strKeyData = ep.decryptEP(priKeyInfo);
        if (strKeyData == null) {
            log("# 수신된 개인키 관련 정보가 얻기에 실패했습니다.");
            errlog("# 수신된 개인키 관련 정보가 얻기에 실패했습니다.");
            errlog("# 수신된 개인키 관련 정보가 얻기에 실패했습니다.");
            return false;
        } else if (strKeyData[0].equals("") || strKeyData[1].equals("")) {
            log("# 수신된 개인키 관련 정보가 얻기에 실패했습니다.");
            errlog("# 수신된 개인키 관련 정보가 얻기에 실패했습니다.");
            errlog("# 수신된 개인키 관련 정보가 얻기에 실패했습니다.");
            return false;
        }

        startTime = System.currentTimeMillis();
        boolean bChkSign;
        try {
            PKCS7Util p7 = new PKCS7Util();
            // verifyFromFile reads the message from strMsgFileNm and writes the result to
            // strOrgFileNm itself. The PEM key from DecryptEP is converted to DER first.
            bChkSign = p7.verifyFromFile(strMsgFileNm, strOrgFileNm, KeyUtil.pemToDer(strKeyData[0]), strKeyData[1], 0);

            if (!bChkSign) {
                log("# 파일 PKCS#7 메시지 검사 실패(NO)");
                errlog("# 파일 PKCS#7 메시지 검사 실패(NO)");
                return false;
            } else
                log("# 파일 PKCS#7 메시지 검사 성공(OK)" + " (Msg 파일명 : ["
                        + strMsgFileNm + "])");
        } catch (Exception e) {
            errlog(null, "# Chodal verify(file) input \n- PriKeyInfo:\n[***"
                    + "], \n- Msg파일명:[" + strMsgFileNm
                    + "], - 원본저장파일명:[" + strOrgFileNm + "]");
            errlog(e, "Chodal verify(file) PKCS#7 Verification Exception");
            return false;
        }
        endTime = System.currentTimeMillis();
        slog("# PKCS#7 메시지 파일 복호화하는 데 걸린 시간 : "
                + (endTime - startTime) + "ms");

        return true;
    }

    /**
     * You can write the specified message string to the "output log file".
     * 
     * @param msg
     *            Message string to write
     */
    private void log(String msg)
    {
        // Always printed to standard output; the timestamped line goes to outLog when it is open.
        System.out.println(msg);
        if (outLog != null)
            outLog.println("[" + new Date() + "] " + msg);
    }

    /**
     * You can write the specified message string to the "output log file".
     * 
     * @param msg
     *            Message string to write
     */
    private void slog(String msg)
    {
        // Written only to the .out file and only when output logging is on; nothing is printed.
        if (bOut)
        {
            outLog.println("[" + new Date() + "] " + msg);
        }
    }

    /**
     * You can write the specified message string to the "error log file".
     * 
     * @param msg
     *            Message string to write
     */
    private void errlog(String msg)
    {
        // Always printed with the class suffix; written to the .err file only when error logging
        // is on.
        System.out.println(msg + "(Error-P7SignAndEnvMessage)");
        if (bErr)
        {
            errLog.println("[" + new Date() + "] " + msg);
        }
    }

    /**
     * You can write the specified exception and message string to the "error
     * log file".
     * 
     * @param e
     *            Any exception class
     * @param msg
     *            Message string to write
     */
    private void errlog(Throwable e, String msg)
    {
        // With no exception only the file line is written, when errLog is open. With one, the
        // message is also printed, and the exception and stack trace are added only when error
        // logging is on.
        if (e == null)
        {
            if (errLog != null)
                errLog.println("[" + new Date() + "] Error-P7SignAndEnvMessage "
                        + msg);
        }
        else
        {
            System.out.println(msg);
            if (errLog != null)
                errLog.println("[" + new Date() + "] Error-P7SignAndEnvMessage "
                        + msg);
            if (bErr)
            {
                System.out.println(e);
                e.printStackTrace(errLog);
            }
        }
    }
}
