/*
 * Encrypts and decrypts data with a symmetric seed key through CipherUtil, and wraps or unwraps
 * that key with RSA using either a recipient certificate or the server private key and password
 * held by the Secu object. Callers either use the one-shot encrypt and decrypt under secu's own
 * seed key, or run a session. In a session, an init overload puts a new CipherUtil into the shared
 * cu field, update calls process Base64 chunks, and the matching final call closes and clears it.
 * Errors become null or silent returns, with details sent to the console and the .out and .err
 * files that initLog opens.
 */
package secu.lib;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

import signgate.crypto.util.Base64Util;
import signgate.crypto.util.CertUtil;
import signgate.crypto.util.CipherUtil;
import signgate.crypto.util.RandomUtil;

/**
 * Every public method catches its own exceptions except encryptFinal and decryptFinal, so callers
 * detect failure by a null return; the void init methods give no signal and leave the outcome
 * visible only in the logs and in whether later update calls succeed.
 */
public class EnvelopedMessage {
    private Secu secu = null;
    /**
     * The cipher session shared by every init, update and final call; each init overload or
     * key-unwrapping method replaces it with a fresh CipherUtil, so an unfinished session is
     * dropped and one instance runs only one session at a time.
     */
    private CipherUtil cu = null;

    /**
     * Null selects the CipherUtil no-argument constructor; otherwise the name is passed to the
     * CipherUtil(String) constructor each time a session starts.
     */
    private String envelopAlgorithm = null;

    private PrintWriter outLog;
    private PrintWriter errLog;
    /**
     * Copied from secu for the chosen log number; bOut gates slog entirely, and bErr gates the
     * file lines of errlog(String) and the stack trace in errlog(Throwable, String).
     */
    private boolean bOut;
    private boolean bErr;

    /**
     * Uses the log number secu itself reports; the other constructors let the caller pick a log
     * number, a cipher algorithm or both.
     */
    public EnvelopedMessage(Secu secuObj) {
        secu = secuObj;
        initLog(secu.getLogNO());
    }

    public EnvelopedMessage(Secu secuObj, int logNo) {
        secu = secuObj;
        initLog(logNo);
    }

    public EnvelopedMessage(Secu secuObj, String algName) {
        this.secu = secuObj;
        this.envelopAlgorithm = algName;
        initLog(this.secu.getLogNO());
    }

    public EnvelopedMessage(Secu secuObj, String algName, int logNo) {
        this.secu = secuObj;
        this.envelopAlgorithm = algName;
        initLog(logNo);
    }

    /**
     * Builds the log directories, then opens append-mode writers with autoflush, so each println
     * reaches the file at once and repeated runs add to the same files.
     */
    private void initLog(int logNo) {
        String logFilePath = secu.getLogFilePath(logNo);
        bOut = secu.getOutFlag(logNo);
        bErr = secu.getErrFlag(logNo);
        // Creates the directory named by the log path minus its last nine characters, then the
        // full path as a directory; mkdir builds a single level and its boolean result is not
        // checked, so a failure here shows up only when the writers below cannot open.
        File fileLoc = new File(logFilePath.substring(0, logFilePath.length() - 9));

        if (!fileLoc.exists()) {
            fileLoc.mkdir();
        }

        fileLoc = new File(logFilePath);
        if (!fileLoc.exists()) {
            fileLoc.mkdir();
        }

        // The file base name comes from getLogFileName rather than the directory path just
        // created; .out and .err are appended to it below.
        logFilePath = secu.getLogFileName(logNo);

        if (bOut) {
            try {
                outLog = new PrintWriter(new FileWriter(logFilePath + ".out", true), true);
            }
            catch (IOException e) {
                System.err.println("Can't open the log file: " + logFilePath);
                // If the file cannot be opened, output falls back to standard error so later
                // println calls still have a writer instead of a null reference.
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
                // This return skips the banner line below, so when the error file fails to open
                // the .out log gets no section header for this instance.
                return;
            }
        }

        // Written only when bOut is set, marking where this instance's entries start in a shared
        // append-mode file.
        slog("\n################################ EnvelopedMessage ################################");
    }

    /**
     * One-shot encryption under the seed key held by secu: a fresh cipher is built, initialised,
     * fed the whole text and closed, and the result is Base64-encoded. The text becomes bytes in
     * the platform default charset, so decrypt restores it only when both sides share that
     * charset; for example, a five-character ASCII string becomes five bytes before encryption.
     */
    public String encrypt(String strOrgData) {
        try {
            slog("# encrypt input \n- 원문데이터(strOrgData):[****]");

            if (this.envelopAlgorithm == null) {
                cu = new CipherUtil();
            } else {
                cu = new CipherUtil(this.envelopAlgorithm);
            }

            byte[] ssKey = secu.getSSKey();
            if (ssKey == null) {
                log("# 시드키 없음(NO) - Seedkey null.");
                errlog("# 시드키 없음(NO) - Seedkey null.");
                return null;
            }

            boolean bRslt = cu.encryptInitBySeed(ssKey);
            if (!bRslt) {
                log("# 시드키 암호화 실패(NO) - Client Seedkey used");
                errlog("# 시드키 암호화 실패(NO) - Client Seedkey used");
                return null;
            }

            // The returned text comes from encryptUpdate alone; encryptFinal below is called to
            // end the session and nothing it produces is added to encData.
            String encData = Base64Util.encode(cu.encryptUpdate(strOrgData.getBytes()));
            if (encData == null) {
                log("# 데이터 암호화 실패(NO)");
                errlog("# 데이터 암호화 실패(NO)");
                return null;
            }

            slog("# 암호화 데이터(encData) \n[" + encData + "]-[" + encData.length() + "]");

            // Clearing cu afterwards means a later encryptUpdate on this instance needs a new init
            // first.
            cu.encryptFinal();
            cu = null;
            strOrgData = null;

            return encData;
        } catch (Exception e) {
            errlog(null, "# encrypt input \n- 원문데이터(strOrgData):[****]");
            errlog(e, "encrypt Exception");
            return null;
        }
    }

    /**
     * Mirror of encrypt: Base64-decodes the input, decrypts it under secu's seed key and builds a
     * String in the default charset, returning null when no key is set, decryption yields null, or
     * any step throws.
     */
    public String decrypt(String encData) {
        try {
            slog("# decrypt input \n- 원문데이터(encData):[" + encData + "]");

            if (this.envelopAlgorithm == null) {
                cu = new CipherUtil();
            } else {
                cu = new CipherUtil(this.envelopAlgorithm);
            }

            byte[] ssKey = secu.getSSKey();
            if (ssKey == null) {
                log("# 시드키 없음(NO) - Seedkey null.");
                errlog("# 시드키 없음(NO) - Seedkey null.");
                return null;
            }

            cu.decryptInit(ssKey);
            byte[] byteOrg = cu.decryptUpdate(Base64Util.decode(encData));
            if (byteOrg == null) {
                log("# 데이터 복호화 실패(NO)");
                errlog("# 데이터 복호화 실패(NO)");
                return null;
            }

            String strOrg = new String(byteOrg);
            slog("# 복호화 원문(strOrg) \n[****]-[" + strOrg.length() + "]");

            encData = null;

            cu.decryptFinal();
            cu = null;
            encData = null;

            return new String(byteOrg);
        } catch (Exception e) {
            errlog(null, "# decrypt input \n- 원문데이터(encData):[" + encData + "]");
            errlog(e, "decrypt Exception");
            return null;
        }
    }

    /**
     * Starts an envelope for a recipient: a random seed key from RandomUtil opens the session,
     * then is RSA-encrypted with the public key in the PEM certificate. The caller sends the
     * returned wrapped key alongside the encryptUpdate output and later calls encryptFinal; the
     * receiving side unwraps it with decryptKey or decryptInit(int, int, String).
     */
    public String encryptInit(String strRcvCert) {
        String encKey = null;

        try {
            slog("# encryptInit input \n- 수신자 인증서(RcvCert):[" + strRcvCert + "]");

            if (this.envelopAlgorithm == null) {
                cu = new CipherUtil();
            } else {
                cu = new CipherUtil(this.envelopAlgorithm);
            }

            byte[] seedKey = RandomUtil.genRand();
            boolean bRslt = false;

            // An exception from the init is swallowed here and leaves bRslt false, so it reaches
            // the single failure branch below rather than the outer catch.
            try {
                bRslt = cu.encryptInitBySeed(seedKey);
            } catch (Exception e) {
            }

            if (seedKey == null || !bRslt) {
                log("# 시드키 생성 실패(NO)");
                errlog("# 시드키 생성 실패(NO)");
                return null;
            }

            // pemToDer converts the certificate text before RSA wrapping; any exception here ends
            // in the outer catch, which writes the certificate and encKey, still null if wrapping
            // failed, to the error log.
            encKey = cu.encryptRSA(CertUtil.pemToDer(strRcvCert), seedKey);
            if (encKey == null) {
                log("# 시드키 암호화 실패(NO)");
                errlog("# 시드키 암호화 실패(NO)");
                return null;
            }

            slog("#  암호화 시드키(encKey) \n[" + encKey + "]-[" + encKey.length() + "]");
            strRcvCert = null;

            return encKey;
        } catch (Exception e) {
            errlog(null,
                    "# encryptInit input \n- 수신자 인증서(RcvCert):[" + strRcvCert + "],\n- 암호화된 시드키(encSeedKey):[" + encKey + "]");
            errlog(e, "encryptInit Exception");
            return null;
        }
    }

    /**
     * Starts an encryption session with a caller-supplied raw seed key; a failed init is only
     * logged, so the caller sees trouble only when encryptUpdate later returns null.
     */
    public void encryptInit(byte[] byteKey) {
        try {
            slog("# encryptInit input - 시드키(SeedKey):[****]");
            if (this.envelopAlgorithm == null) {
                cu = new CipherUtil();
            } else {
                cu = new CipherUtil(this.envelopAlgorithm);
            }

            boolean bRslt = cu.encryptInitBySeed(byteKey);
            if (!bRslt) {
                log("# 시드키 암호화 실패(NO) - Client Seedkey used");
                errlog("# 시드키 암호화 실패(NO) - Client Seedkey used");
            }
        } catch (Exception e) {
            errlog(null, "# encryptInit input - 시드키(SeedKey):[****]");
            errlog(e, "encryptInit Exception");
        }
    }

    /**
     * Same as the one-key form but passes an explicit initialisation vector to
     * CipherUtil.encryptInit instead of calling encryptInitBySeed; the vector, not the key, is
     * written to the log in Base64.
     */
    public void encryptInit(byte[] byteKey, byte[] byteInitVector) {
        try {
            slog("# encryptInit input - 시드키(SeedKey):[****],\nInitial Vector:[" +
                    Base64Util.encode(byteInitVector) + "]");
            if (this.envelopAlgorithm == null) {
                cu = new CipherUtil();
            } else {
                cu = new CipherUtil(this.envelopAlgorithm);
            }

            boolean bRslt = cu.encryptInit(byteKey, byteInitVector);
            if (!bRslt) {
                log("# 시드키 암호화 실패(NO) - Client Seedkey used");
                errlog("# 시드키 암호화 실패(NO) - Client Seedkey used");
            }
        } catch (Exception e) {
            errlog(null, "# encryptInit input - 시드키(SeedKey):[****],\nInitial Vector:[" +
                    Base64Util.encode(byteInitVector) + "]");
            errlog(e, "encryptInit Exception");
        }
    }

    /**
     * Recovers a seed key that was RSA-wrapped to this server's key pair, chosen by key order and
     * type from secu, and starts encryption under it, so outgoing data uses the same key as the
     * sender's envelope. Returns the wrapped key unchanged on success, or null on failure.
     */
    public String encryptInit(int iKeyOrder, int iKeyType, String encKey) {
        try {
            slog("# encryptInit input - KeyOrder:[" + iKeyOrder + "], KeyType:[" + iKeyType +
                    "],\n- 암호화된 시드키(encSeedKey):[" + encKey + "]");

            if (this.envelopAlgorithm == null) {
                cu = new CipherUtil();
            } else {
                cu = new CipherUtil(this.envelopAlgorithm);
            }

            byte[] seedKey = cu.decryptRSA(secu.getDerPriInfo(iKeyOrder, iKeyType), secu.getPasswd2(iKeyOrder), encKey);
            boolean bRslt = cu.encryptInitBySeed(seedKey);
            if (!bRslt) {
                log("# 시드키 암호화 실패(NO) - Client Seedkey used");
                errlog("# 시드키 암호화 실패(NO) - Client Seedkey used");
                return null;
            }

            return encKey;
        } catch (Exception e) {
            errlog(null, "# encryptInit input - KeyOrder:[" + iKeyOrder + "], KeyType:[" + iKeyType +
                    "],\n- 암호화된 시드키(encSeedKey):[" + encKey + "]");
            errlog(e, "encryptInit Exception");
            return null;
        }
    }

    /**
     * Encrypts one more chunk in the session opened by an init call and returns it Base64-encoded;
     * each chunk is encoded on its own, so the receiver decodes them one at a time through
     * decryptUpdate in the same order. With no init, cu is null and the resulting
     * NullPointerException ends in the catch as a null return.
     */
    public String encryptUpdate(String strOrgData) {
        try {
            slog("# encryptUpdate input \n- 원문:[****]-[" + strOrgData.length() + "]");

            String encData = Base64Util.encode(cu.encryptUpdate(strOrgData.getBytes()));
            if (encData == null) {
                log("# 데이터 암호화 실패(NO)");
                errlog("# 데이터 암호화 실패(NO)");
                return null;
            }

            slog("# 암호화 데이터(encData) \n[" + encData + "]-[" + encData.length() + "]");

            strOrgData = null;

            return encData;
        } catch (Exception e) {
            errlog(null, "# encryptUpdate input \n- 원문:[****]-[" + strOrgData.length() + "]");
            errlog(e, "encryptUpdate Exception");
            return null;
        }
    }

    /**
     * Byte-array form that skips the charset conversion of the String form; the log records only
     * that the input was bytes.
     */
    public String encryptUpdate(byte[] byteOrgData) {
        try {
            slog("# encryptUpdate input \n- 원문:[byte type]");

            String encData = Base64Util.encode(cu.encryptUpdate(byteOrgData));
            if (encData == null) {
                log("# 데이터 암호화 실패(NO)");
                errlog("# 데이터 암호화 실패(NO)");
                return null;
            }

            slog("# 암호화 데이터(encData) \n[" + encData + "]-[" + encData.length() + "]");

            byteOrgData = null;

            return encData;
        } catch (Exception e) {
            errlog(null, "# encryptUpdate input \n- 원문:[byte type]");
            errlog(e, "encryptUpdate Exception");
            return null;
        }
    }

    /**
     * No try block here: before any init or after a final, cu is null and the call throws
     * NullPointerException to the caller. Clearing cu ends the session, so a later update needs a
     * new init.
     */
    public void encryptFinal() {
        cu.encryptFinal();
        cu = null;
    }

    /**
     * Decrypts data that was RSA-encrypted directly with this server's public key, with no seed
     * key involved, and converts it with the default charset. An empty password is refused before
     * decryptRSA runs. It also sets cu to null, discarding any session this instance had in
     * progress.
     */
    public String decrypt(int iKeyOrder, int iKeyType, String encData) {
        try {
            slog("# decrypt input - KeyOrder:[" + iKeyOrder + "], KeyType:[" + iKeyType +
                    "],\n- EncData(encData)\n[" + encData + "]");
            byte[] priKey = secu.getDerPriInfo(iKeyOrder, iKeyType);
            String passwd = secu.getPasswd2(iKeyOrder);

            if (priKey == null || passwd == null || passwd.equals("")) {
                log("# 서버의 개인키 정보 읽기 실패!!!");
                errlog("# 서버의 개인키 정보 읽기 실패!!!");
                return null;
            }

            byte[] byteOrg = CipherUtil.decryptRSA(priKey, passwd, encData);
            if (byteOrg == null) {
                log("# 암호화 데이터 복호화 실패(PE-NO)");
                errlog("# 암호화 데이터 복호화 실패(PE-NO)");
                return null;
            }

            cu = null;
            encData = null;

            slog("# 암호화 데이터 복호화 성공(PE-OK)");

            return new String(byteOrg);
        } catch (Exception e) {
            errlog(null, "# decrypt inputz - KeyOrder:[" + iKeyOrder + "], KeyType:[" + iKeyType +
                    "],\n- EncData(encData)\n[" + encData + "]");
            errlog(e, "decrypt Exception");
            return null;
        }
    }

    /**
     * Unwraps a seed key and returns the raw bytes. It replaces cu with a fresh, uninitialised
     * CipherUtil, so a session in progress is lost and decryptUpdate still needs a decryptInit
     * afterwards.
     */
    public byte[] decryptKeyBytes(int iKeyOrder, String encKey) {
        try {
            slog("# decryptKeyBytes input - KeyOrder:[" + iKeyOrder + "],\n- 암호화된 시드키(encSeedKey)\n[" + encKey + "]");

            if (this.envelopAlgorithm == null) {
                cu = new CipherUtil();
            } else {
                cu = new CipherUtil(this.envelopAlgorithm);
            }

            // Key type is fixed at Secu.KM in this overload; use the three-argument form for other
            // types.
            byte[] priKey = secu.getDerPriInfo(iKeyOrder, Secu.KM);
            String passwd = secu.getPasswd2(iKeyOrder);

            if (priKey == null || passwd == null || passwd.equals("")) {
                log("# 서버의 개인키 정보 읽기 실패!!!");
                errlog("# 서버의 개인키 정보 읽기 실패!!!");
                return null;
            }

            byte[] seedKey = CipherUtil.decryptRSA(priKey, passwd, encKey);
            if (seedKey == null) {
                log("# 시드키 복호화 실패(NO)");
                errlog("# 시드키 복호화 실패(NO)");
                return null;
            }

            encKey = null;

            slog("# decryptKeyBytes Value : [****]");

            return seedKey;
        } catch (Exception e) {
            errlog(null, "# decryptKeyBytes input \n- KeyOrder:[" + iKeyOrder + "],\n- 암호화된 시드키(encSeedKey)\n[" + encKey + "]");
            errlog(e, "decryptKeyBytes Exception");
            return null;
        }
    }

    /**
     * Same as the two-argument form except that the caller chooses the key type.
     */
    public byte[] decryptKeyBytes(int iKeyOrder, int iKeyType, String encKey) {
        byte[] seedKey;

        try {
            slog("# decryptKeyBytes input - KeyOrder:[" + iKeyOrder + "], KeyType:[" + iKeyType +
                    "],\n- 암호화된 시드키(encSeedKey)\n[" + encKey + "]");
            if (this.envelopAlgorithm == null) {
                cu = new CipherUtil();
            } else {
                cu = new CipherUtil(this.envelopAlgorithm);
            }

            byte[] priKey = secu.getDerPriInfo(iKeyOrder, iKeyType);
            String passwd = secu.getPasswd2(iKeyOrder);

            if (priKey == null || passwd == null || passwd.equals("")) {
                log("# 서버의 개인키 정보 읽기 실패!!!");
                errlog("# 서버의 개인키 정보 읽기 실패!!!");
                return null;
            }

            seedKey = CipherUtil.decryptRSA(priKey, passwd, encKey);

            if (seedKey == null) {
                log("# 시드키 복호화 실패(NO)");
                errlog("# 시드키 복호화 실패(NO)");
                return null;
            }

            encKey = null;

            slog("# decryptKeyBytes Value : [****]");

            return seedKey;
        } catch (Exception e) {
            errlog(null, "# decryptKey input \n- KeyOrder:[" + iKeyOrder + "], KeyType:[" + iKeyType +
                    "],\n- 암호화된 시드키(encSeedKey)\n[" + encKey + "]");
            errlog(e, "decryptKeyBytes Exception");
            return null;
        }
    }

    /**
     * Returns the unwrapped seed key Base64-encoded, a form decryptInit(String) accepts directly;
     * decoding it there gives back the same bytes decryptKeyBytes would return.
     */
    public String decryptKey(int iKeyOrder, String encKey) {
        byte[] seedKey;

        try {
            slog("# decryptKey input - KeyOrder:[" + iKeyOrder + "],\n- 암호화된 시드키(encSeedKey)\n[" + encKey + "]");
            if (this.envelopAlgorithm == null) {
                cu = new CipherUtil();
            } else {
                cu = new CipherUtil(this.envelopAlgorithm);
            }

            byte[] priKey = secu.getDerPriInfo(iKeyOrder, Secu.KM);
            String passwd = secu.getPasswd2(iKeyOrder);

            if (priKey == null || passwd == null || passwd.equals("")) {
                log("# 서버의 개인키 정보 읽기 실패!!!");
                errlog("# 서버의 개인키 정보 읽기 실패!!!");
                return null;
            }

            seedKey = CipherUtil.decryptRSA(priKey, passwd, encKey);

            if (seedKey == null) {
                log("# 시드키 복호화 실패(NO)");
                errlog("# 시드키 복호화 실패(NO)");
                return null;
            }

            encKey = null;

            slog("# decryptKey Value : [****]");

            return Base64Util.encode(seedKey);
        } catch (Exception e) {
            errlog(null, "# decryptKey input \n- KeyOrder:[" + iKeyOrder + "],\n- 암호화된 시드키(encSeedKey)\n[" + encKey + "]");
            errlog(e, "decryptKey Exception");
            return null;
        }
    }

    /**
     * Caller chooses the key type; otherwise identical to decryptKey(int, String).
     */
    public String decryptKey(int iKeyOrder, int iKeyType, String encKey) {
        byte[] seedKey;

        try {
            slog("# decryptKey input - KeyOrder:[" + iKeyOrder + "], KeyType:[" + iKeyType +
                    "],\n- 암호화된 시드키(encSeedKey)\n[" + encKey + "]");
            if (this.envelopAlgorithm == null) {
                cu = new CipherUtil();
            } else {
                cu = new CipherUtil(this.envelopAlgorithm);
            }

            byte[] priKey = secu.getDerPriInfo(iKeyOrder, iKeyType);
            String passwd = secu.getPasswd2(iKeyOrder);

            if (priKey == null || passwd == null || passwd.equals("")) {
                log("# 서버의 개인키 정보 읽기 실패!!!");
                errlog("# 서버의 개인키 정보 읽기 실패!!!");
                return null;
            }

            seedKey = CipherUtil.decryptRSA(priKey, passwd, encKey);

            if (seedKey == null) {
                log("# 시드키 복호화 실패(NO)");
                errlog("# 시드키 복호화 실패(NO)");
                return null;
            }

            encKey = null;

            slog("# decryptKey Value : [****]");

            return Base64Util.encode(seedKey);
        } catch (Exception e) {
            errlog(null, "# decryptKey input \n- KeyOrder:[" + iKeyOrder + "], KeyType:[" + iKeyType +
                    "],\n- 암호화된 시드키(encSeedKey)\n[" + encKey + "]");
            errlog(e, "decryptKey Exception");
            return null;
        }
    }

    /**
     * Decodes the Base64 key and hands it to the byte-array form, whose own catch logs cipher
     * errors; this catch is reached only by exceptions outside that call, such as from decoding.
     */
    public void decryptInit(String strKey) {
        try {
            slog("# decryptInit input - 시드키(SeedKey):[****]");
            decryptInit(Base64Util.decode(strKey));
            strKey = null;
        } catch (Exception e) {
            errlog(null, "# decryptInit input - 시드키(SeedKey):[****]");
            errlog(e, "decryptInit Exception");
        }
    }

    public void decryptInit(byte[] byteKey) {
        try {
            slog("# decryptInit input - 시드키(SeedKey):[****]");

            if (this.envelopAlgorithm == null) {
                cu = new CipherUtil();
            } else {
                cu = new CipherUtil(this.envelopAlgorithm);
            }

            cu.decryptInit(byteKey);
            byteKey = null;
        } catch (Exception e) {
            errlog(null, "# decryptInit input - 시드키(SeedKey):[****]");
            errlog(e, "decryptInit Exception");
        }
    }

    /**
     * Explicit-vector counterpart of decryptInit(byte[]); on failure the input line goes through
     * slog, so it reaches only the .out file when bOut is set, while the exception goes to errlog.
     */
    public void decryptInit(byte[] byteKey, byte[] byteInitVector) {
        try {
            slog("# decryptInit input - 시드키(SeedKey):[****],\nInitial Vector:[" +
                    Base64Util.encode(byteInitVector) + "]");

            if (this.envelopAlgorithm == null) {
                cu = new CipherUtil();
            } else {
                cu = new CipherUtil(this.envelopAlgorithm);
            }

            cu.decryptInit(byteKey, byteInitVector);
            byteKey = null;
            byteInitVector = null;
        } catch (Exception e) {
            slog("# decryptInit input - 시드키(SeedKey):[****],\nInitial Vector:[" +
                    Base64Util.encode(byteInitVector) + "]");
            errlog(e, "decryptInit Exception");
        }
    }

    /**
     * Unwraps the seed key with the chosen private key and opens a decryption session under it in
     * one step. On a missing key, an empty password or a failed unwrap it returns quietly, leaving
     * cu as a fresh uninitialised cipher, so the caller learns of the failure only from the logs
     * or the later update calls.
     */
    public void decryptInit(int iKeyOrder, int iKeyType, String encKey) {
        byte[] seedKey;

        try {
            slog("# decryptInit input - KeyOrder:[" + iKeyOrder + "], KeyType:[" + iKeyType +
                    "],\n- 암호화된 시드키(encSeedKey)\n[" + encKey + "]");
            if (this.envelopAlgorithm == null) {
                cu = new CipherUtil();
            } else {
                cu = new CipherUtil(this.envelopAlgorithm);
            }

            byte[] priKey = secu.getDerPriInfo(iKeyOrder, iKeyType);
            String passwd = secu.getPasswd2(iKeyOrder);

            if (priKey == null || passwd == null || passwd.equals("")) {
                log("# 서버의 개인키 정보 읽기 실패!!!");
                errlog("# 서버의 개인키 정보 읽기 실패!!!");
                return;
            }

            seedKey = CipherUtil.decryptRSA(priKey, passwd, encKey);

            if (seedKey == null) {
                log("# 시드키 복호화 실패(NO)");
                errlog("# 시드키 복호화 실패(NO)");
                return;
            }

            cu.decryptInit(seedKey);
            encKey = null;
        } catch (Exception e) {
            errlog(null, "# decryptInit input \n- KeyOrder:[" + iKeyOrder + "], KeyType:[" + iKeyType +
                    "],\n- 암호화된 시드키(encSeedKey)\n[" + encKey + "]");
            errlog(e, "decryptInit Exception");
        }
    }

    /**
     * Decrypts one Base64 chunk in the current session and returns it as a String in the default
     * charset. The logged length counts characters, not bytes: with UTF-8 as the default, the
     * three bytes of one Korean syllable count as one.
     */
    public String decryptUpdate(String encData) {
        try {
            slog("# decryptUpdate input \n- 암호화데이터(encData)\n[" + encData + "]-[" + encData.length() + "]");

            byte[] byteOrg = cu.decryptUpdate(Base64Util.decode(encData));
            if (byteOrg == null) {
                log("# 데이터 복호화 실패(NO)");
                errlog("# 데이터 복호화 실패(NO)");
                return null;
            }

            // strOrg exists only to log its length; the returned String is built again from the
            // same bytes.
            String strOrg = new String(byteOrg);
            slog("# 복호화 원문(strOrg) \n[****]-[" + strOrg.length() + "]");

            encData = null;

            return new String(byteOrg);
        } catch (Exception e) {
            errlog(null, "# decryptUpdate input \n- 암호화데이터(encData)\n[" + encData + "]-[" + encData.length() + "]");
            errlog(e, "decryptUpdate Exception");
            return null;
        }
    }

    /**
     * Same steps as decryptUpdate but returns the raw bytes, for binary content or when the caller
     * chooses the charset.
     */
    public byte[] decryptUpdateBytes(String encData) {
        try {
            slog("# decryptUpdateBytes input \n- 암호화데이터(encData)\n[" + encData + "]-[" + encData.length() + "]");

            byte[] byteOrg = cu.decryptUpdate(Base64Util.decode(encData));
            if (byteOrg == null) {
                log("# 데이터 복호화 실패(NO)");
                errlog("# 데이터 복호화 실패(NO)");
                return null;
            }

            String strOrg = new String(byteOrg);
            slog("# 복호화 원문(strOrg) \n[****]-[" + strOrg.length() + "]");

            encData = null;

            return byteOrg;
        } catch (Exception e) {
            errlog(null, "# decryptUpdateBytes input \n- 암호화데이터(encData)\n[" + encData + "]-[" + encData.length() + "]");
            errlog(e, "decryptUpdateBytes Exception");
            return null;
        }
    }

    /**
     * Same precondition as encryptFinal: cu must have been set by an init, or this throws
     * NullPointerException.
     */
    public void decryptFinal() {
        cu.decryptFinal();
        cu = null;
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
     * Trace output only: nothing goes to the console, and when bOut is false the message is built
     * by the caller and then discarded.
     */
    private void slog(String msg) {
        if (bOut) {
            outLog.println("[" + new Date() + "] " + msg);
        }
    }

    /**
     * Always echoes to the console with a suffix naming the source class, and writes the dated
     * line to the .err file only when bErr is set.
     */
    private void errlog(String msg) {
        System.out.println(msg + "(Error-EnvelopedMessage)");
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
                errLog.println("[" + new Date() + "] Error-EnvelopedMessage " + msg);
            }
        } else {
            System.out.println(msg);
            if (errLog != null) {
                errLog.println("[" + new Date() + "] Error-EnvelopedMessage " + msg);
            }
            if (bErr) {
                // The console gets only the exception's toString; the full trace goes to errLog.
                System.out.println(e);
                e.printStackTrace(errLog);
            }
        }
    }
}
