/*
 * Signs and envelopes data with a per-session seed key, and verifies and opens such data on the
 * other side. On the sending side, encryptInit sets up a SignUtil signer from a private key that
 * Secu holds. It also keys a CipherUtil cipher with either a new random seed key, which is
 * RSA-wrapped with the receiver's certificate and returned, or a seed key recovered from a given
 * encKey. Each encryptUpdate then feeds plaintext to both the signer and the cipher, and
 * encryptFinal returns the Base64 signature. The receiving side mirrors this: decryptInit or
 * decryptInitEP, then decryptUpdate, then decryptFinal. The su and cu fields carry the session
 * between these calls, so an init must come first and a final ends it. Failures come back as null
 * or false, or are only logged, through per-log-number .out and .err files opened in the
 * constructor.
 */
package secu.lib;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

import signgate.crypto.util.Base64Util;
import signgate.crypto.util.CertUtil;
import signgate.crypto.util.CipherUtil;
import signgate.crypto.util.KeyUtil;
import signgate.crypto.util.RandomUtil;
import signgate.crypto.util.SignUtil;

/**
 * Holds one session at a time: every init call replaces su and cu, and every final call sets them
 * to null.
 */
public class SignAndEnvMessage {
	// 선언
	private Secu secu = null;
	/**
	 * Signer on the sending side and verifier on the receiving side; created by an init method and
	 * dropped by the matching final method.
	 */
	private SignUtil su = null;
	/**
	 * Cipher keyed with the session seed key; it has the same lifecycle as su.
	 */
	private CipherUtil cu = null;
	/**
	 * When null, the default SignUtil constructor is used; otherwise this name is passed with a
	 * false flag.
	 */
	private String signAlgorithm = null;
	/**
	 * When null, the default CipherUtil constructor is used.
	 */
	private String envelopAlgorithm = null;

	// 로깅관련 변수 선언
	private PrintWriter outLog, errLog;
	/**
	 * Copied from Secu for the log number; when a flag is false its writer is never opened, and
	 * every log method checks the flag before using it.
	 */
	private boolean bOut, bErr;

	// 생성자
	public SignAndEnvMessage(Secu secu) {
		// Constructors without logNo take the log settings from secu.getLogNO(); those without
		// algorithm names leave the algorithm fields null so library defaults apply.
		this.secu = secu;
		initLog(secu.getLogNO());
	}

	public SignAndEnvMessage(Secu secu, int logNo) {
		this.secu = secu;
		initLog(logNo);
	}

	public SignAndEnvMessage(Secu secu, String algName) {
		this.secu = secu;
		// Only the signature algorithm is set here; the envelope cipher keeps its default.
		this.signAlgorithm = algName;
		initLog(secu.getLogNO());
	}

	public SignAndEnvMessage(Secu secu, String algName, int logNo) {
		this.secu = secu;
		this.signAlgorithm = algName;
		initLog(logNo);
	}

	public SignAndEnvMessage(Secu secu, String signAlgName, String envAlgName) {
		this.secu = secu;
		this.signAlgorithm = signAlgName;
		this.envelopAlgorithm = envAlgName;
		initLog(secu.getLogNO());
	}

	public SignAndEnvMessage(Secu secu, String signAlgName, String envAlgName, int logNo) {
		this.secu = secu;
		this.signAlgorithm = signAlgName;
		this.envelopAlgorithm = envAlgName;
		initLog(logNo);
	}

	// 로깅 초기화
	private void initLog(int logNo) {
		// The path is first used as a directory to create; the file name comes separately from
		// getLogFileName below.
		String logFilePath = secu.getLogFilePath(logNo);

		bOut = secu.getOutFlag(logNo);
		bErr = secu.getErrFlag(logNo);

		// Cuts the last nine characters to get the parent directory and creates it first, since
		// mkdir creates only one level. For example "/logs/sec/12345678" gives "/logs/sec". A path
		// shorter than nine characters makes substring throw.
		File fileLoc = new File(logFilePath.substring(0, logFilePath.length() - 9));
		if (!fileLoc.exists()) {
			fileLoc.mkdir();
		}
		// 디렉토리 확인 및 없으면 생성
		fileLoc = new File(logFilePath);
		if (!fileLoc.exists()) {
			fileLoc.mkdir();
		}

		// Base name to which ".out" and ".err" are appended.
		logFilePath = secu.getLogFileName(logNo);

		if (bOut) {
			try {
				// FileWriter in append mode keeps earlier entries; PrintWriter autoflush flushes
				// on each println.
				outLog = new PrintWriter(new FileWriter(logFilePath + ".out", true), true);
			} catch (IOException e) {
				System.err.println("Can't open the log file: " + logFilePath);
				// Falls back to System.err so later println calls still have a target.
				outLog = new PrintWriter(System.err);
			}
		}
		if (bErr) {
			try {
				errLog = new PrintWriter(new FileWriter(logFilePath + ".err", true), true);
			} catch (IOException e) {
				System.err.println("Can't open the log file: " + logFilePath);
				errLog = new PrintWriter(System.err);
				// Returning here skips the banner line below.
				return;
			}
		}
		slog("\n################################ SignAndEnvMessage ################################");
	}

	// 암호화 함수
	public String encryptInit(int iKeyOrder, int iKeyType, String strRcvCert, String encKey) {
		// Starts a sending session and returns the encrypted seed key string to send with the
		// data: a new one when encKey is null, or the caller's encKey unchanged. It returns null
		// on any failure. iKeyType selects which private key of slot iKeyOrder signs.
		try {
			slog(
					"# encryptInit input " + "\n- KeyOrder:[" + iKeyOrder + "]" + ", KeyType:[" + iKeyType + "]"
							+ ", " + "\n- 수신자 인증서(RcvCert):" + strRcvCert + "." + ", \n- 암호화된 시드키(encKey):"
							+ encKey + ".");
			// 서명 알고리즘
			if (this.signAlgorithm == null) {
				this.su = new SignUtil();
			} else {
				this.su = new SignUtil(this.signAlgorithm, false);
			}
			byte[] priKey = secu.getDerPriInfo(iKeyOrder, iKeyType);
			String passwd = secu.getPasswd2(iKeyOrder);
			// Signing needs both the DER private key and a non-empty password.
			if (priKey == null || passwd == null || passwd.equals("")) {
				log("# 서버의 개인키 정보 읽기 실패!!!");
				errlog("# 서버의 개인키 정보 읽기 실패!!!");
				return null;
			}
			this.su.signInit(priKey, passwd);

			// 암호 알고리즘
			if (this.envelopAlgorithm == null) {
				this.cu = new CipherUtil();
			} else {
				this.cu = new CipherUtil(this.envelopAlgorithm);
			}

			// 전달받은 시드키가 없으면 시드키 생성
			if (encKey == null) {
				// SeedKey 생성 및 수신자 인증서로 암호화
				byte[] seedKey = RandomUtil.genRand();
				// Starts false, so an exception swallowed inside encryptInitBySeed counts as
				// failure.
				boolean bRslt = false;
				try {
					bRslt = this.cu.encryptInitBySeed(seedKey);
				} catch (Exception e) {
				}
				// Either a null random key or a failed cipher setup ends the call with null.
				if (seedKey == null || bRslt == false) {
					log("# 시드키 생성 실패(NO)");
					errlog("# 시드키 생성 실패(NO)");
					return null;
				}

				// The receiver's PEM certificate is converted to DER and its public key wraps the
				// seed key. Only the matching private key can unwrap it, as decryptInit does with
				// decryptRSA.
				encKey = CipherUtil.encryptRSA(CertUtil.pemToDer(strRcvCert), seedKey);
				if (encKey == null) {
					log("# 시드키 암호화 실패(NO)");
					errlog("# 시드키 암호화 실패(NO)");
					return null;
				}
				log("#  암호화 시드키(encKey) \n[" + encKey + "]" + "-[" + encKey.length() + "]");
			} else {
				// 전달받은 시드키 복호화
				byte[] seedKey = CipherUtil.decryptRSA(secu.getDerPriInfo(iKeyOrder, Secu.KM), secu.getPasswd2(iKeyOrder), encKey);
				// The seed key here is always decrypted with key type Secu.KM, whatever iKeyType is. The
				// five-argument overload lets the caller choose this key type.
				if (this.cu.encryptInitBySeed(seedKey) == false) {
					// Unlike the generation branch, an exception from encryptInitBySeed here is
					// not swallowed locally; it reaches the outer catch and returns null.
					log("# 시드키 암호화 실패(NO) - Client Seedkey used");
					errlog("# 시드키 암호화 실패(NO) - Client Seedkey used");
					return null;
				}
			}
		} catch (Exception e) {
			// The input dump goes only to the .err file, because errlog with a null Throwable
			// skips the console.
			errlog(null,
					"# encryptInit input " + "\n- KeyOrder:[" + iKeyOrder + "]" + ", KeyType:[" + iKeyType + "]"
							+ ", " + "\n- 수신자 인증서(RcvCert):" + strRcvCert + "." + ", \n- 암호화된 시드키(encKey):"
							+ encKey + ".");
			errlog(e, "encryptInit Exception");
			return null;
		}
		strRcvCert = null;
		// The caller gets either the new wrapped key or its own encKey back.
		return encKey;
	}

	// 암호화 함수 - 시드키 복호화용 키 타입 지정
	public String encryptInit(int iKeyOrder, int iKeyType, int iCertType, String strRcvCert, String encKey) {
		// Same flow as the four-argument encryptInit, except that the key that unwraps a supplied
		// encKey is chosen by iCertType and is checked for presence before use.
		try {
			slog( "# encryptInit input " + "\n- KeyOrder:[" + iKeyOrder + "]" + ", KeyType:[" + iKeyType + "]"
					+ ", " + "\n- 수신자 인증서(RcvCert):" + strRcvCert + "." + ", \n- 암호화된 시드키(encKey):"
					+ encKey + ".");
			// 서명 알고리즘
			if (this.signAlgorithm == null) {
				this.su = new SignUtil();
			} else {
				this.su = new SignUtil(this.signAlgorithm, false);
			}
			byte[] priKey = secu.getDerPriInfo(iKeyOrder, iKeyType);
			String passwd = secu.getPasswd2(iKeyOrder);
			if (priKey == null || passwd == null || passwd.equals("")) {
				log("# 서버의 개인키 정보 읽기 실패!!!");
				errlog("# 서버의 개인키 정보 읽기 실패!!!");
				return null;
			}
			this.su.signInit(priKey, passwd);

			// Cleared after signInit; both locals are reassigned in the decryption branch below.
			priKey = null;
			passwd = null;

			// 암호 알고리즘
			if (this.envelopAlgorithm == null) {
				this.cu = new CipherUtil();
			} else {
				this.cu = new CipherUtil(this.envelopAlgorithm);
			}

			// 전달받은 시드키가 없으면 시드키 생성
			if (encKey == null) {
				// SeedKey 생성 및 수신자 인증서로 암호화
				byte[] seedKey = RandomUtil.genRand();
				boolean bRslt = false;
				try {
					bRslt = this.cu.encryptInitBySeed(seedKey);
				} catch (Exception e) {
				}
				if (seedKey == null || bRslt == false) {
					log("# 시드키 생성 실패(NO)");
					errlog("# 시드키 생성 실패(NO)");
					return null;
				}

				encKey = CipherUtil.encryptRSA(CertUtil.pemToDer(strRcvCert), seedKey);
				if (encKey == null) {
					log("# 시드키 암호화 실패(NO)");
					errlog("# 시드키 암호화 실패(NO)");
					return null;
				}
				// Uses slog, so the wrapped key reaches only the log file, not the console as in
				// the other overload.
				slog("#  암호화 시드키(encKey) \n[" + encKey + "]" + "-[" + encKey.length() + "]");
			} else {

				// 전달받은 시드키 복호화
				priKey = secu.getDerPriInfo(iKeyOrder, iCertType);
				passwd = secu.getPasswd2(iKeyOrder);
				// The same presence check as for the signing key, applied to the iCertType key.
				if (priKey == null || passwd == null || passwd.equals("")) {
					log("# 서버의 개인키 정보 읽기 실패!!!");
					errlog("# 서버의 개인키 정보 읽기 실패!!!");
					return null;
				}
				byte[] seedKey = CipherUtil.decryptRSA(priKey, passwd, encKey);
				if (this.cu.encryptInitBySeed(seedKey) == false) {
					log("# 시드키 암호화 실패(NO) - Client Seedkey used");
					errlog("# 시드키 암호화 실패(NO) - Client Seedkey used");
					return null;
				}

			}

		} catch (Exception e) {
			errlog(null,
					"# encryptInit input " + "\n- KeyOrder:[" + iKeyOrder + "]" + ", KeyType:[" + iKeyType + "]"
							+ ", " + "\n- 수신자 인증서(RcvCert):" + strRcvCert + "." + ", \n- 암호화된 시드키(encKey):"
							+ encKey + ".");
			errlog(e, "encryptInit Exception");
			return null;
		}
		strRcvCert = null;
		return encKey;
	}
	
	
	
	// 암호화 함수 - File
		public boolean encryptUpdate(String strOrgFileNm, String strSaveFileNm, boolean bExist) {
			// Encrypts a whole file in memory: it signs the plaintext bytes once and writes the
			// Base64 ciphertext as text to strSaveFileNm. bExist decides whether an existing
			// output file may be replaced. It needs a prior encryptInit, and encryptFinal
			// afterwards yields the signature.
			slog( "# encryptUpdate(FILE) input "+"\n- 원문파일명:["+strOrgFileNm+"], - encData저장파일명:["+strSaveFileNm+"]");

			try{
				// 파일 확인
				File orgFile = new File(strOrgFileNm);
	
				// isFile is false both for a missing path and for a directory.
				if(!orgFile.isFile()){
					log("# 원본 파일이 존재하지 않습니다. file name=["+strOrgFileNm+"]");
					errlog("# 원본 파일이 존재하지 않습니다.");
					return false;
				}
				
				File saveFile = new File(strSaveFileNm);
				if(saveFile.isFile()){
					log("# 메시지 저장 파일이 존재합니다. file name=["+strSaveFileNm+"]");
					if(!bExist){
						log("# 메시지 저장 파일이 존재합니다. file name=["+strSaveFileNm+"]");
						errlog("# 메시지 저장 파일이 존재합니다. file name=["+strSaveFileNm+"]");
						return false;
					}else{
						log("# 메시지 저장 파일이 존재합니다. 덮어씌웁니다.");
						// Delete and recreate; the FileWriter below also truncates, since it opens
						// with append false.
						saveFile.delete();
						saveFile.createNewFile();
					}
				}
			}catch(Exception e) {
				errlog( null, "# encryptUpdate(FILE) input "+"\n- 원문파일명:["+strOrgFileNm+"], - encData저장파일명:["+strSaveFileNm+"]");
				errlog( e, "encryptUpdate(FILE) File Check Exception");
				return false;
			}
	
			byte[] buffer = new byte[1024];
			long startTime = System.currentTimeMillis();
			try{
				FileInputStream fi = new FileInputStream(strOrgFileNm);
				
				// available() is taken as the file size, and the whole file is held in one array
				// whose size is cast to int.
				long fileSize = fi.available();
				int iBuf = 1024;
				buffer = new byte[(int)fileSize];
				slog("# 원본 파일 크기 : ["+fi.available()+"]byte");
				int i=0;
				boolean bExit=false;
				while(!bExit){
					// Reads in 1024-byte steps. For a 2500-byte file, steps 0 and 1 fill bytes
					// 0–2047; at step 2, 3072 > 2500, so the last 452 bytes are read and the loop
					// exits. An empty file reads 0 bytes once.
					if((i+1)*iBuf <= fileSize){
						fi.read(buffer, i*iBuf, iBuf);
					}else{
						int iRest = (int)fileSize - i*iBuf;
						fi.read(buffer, i*iBuf, iRest);
						bExit = true;
					}
					i++;
				}
				fi.close();
			}catch(Exception e) {
				errlog( null, "# encryptUpdate(FILE) input "+"\n- 원문파일명:["+strOrgFileNm+"], - encData저장파일명:["+strSaveFileNm+"]");
				errlog( e, "encryptUpdate(FILE) File Read Exception");
				return false;
			}	
			long endTime = System.currentTimeMillis();
			slog("# 원본파일 읽는 데 걸린 시간 : "+(endTime-startTime)+"ms");
	
			// 데이터 암호화
			String encData = null;
			try{
				// The signature covers the plaintext, not the ciphertext, so the receiver verifies
				// after decrypting.
				this.su.signUpdate(buffer);
				encData = Base64Util.encode(this.cu.encryptUpdate(buffer));
				if (encData == null) {
					log("# 데이터 암호화 실패(NO)");
					errlog("# 데이터 암호화 실패(NO)");
					return false;
				}
				slog( "# 암호화 데이터(encData) \n["+encData+"]"+"-["+encData.length()+"]");
				buffer= null;
			}catch(Exception e) {
				errlog( null, "# encryptUpdate(FILE) input "+"\n- 원문파일명:["+strOrgFileNm+"], - encData저장파일명:["+strSaveFileNm+"]");
				errlog( e, "encryptUpdate(FILE) Exception");
				return false;
			}
	
			try{
				// Base64 text is pure ASCII, so the default charset writes it unchanged.
				BufferedWriter fo = new BufferedWriter(new FileWriter(strSaveFileNm, false));
				fo.write(encData, 0, encData.length());
				fo.flush();
				fo.close();
			}catch(Exception e) {
				errlog( null, "# encryptUpdate(FILE) input "+"\n- 원문파일명:["+strOrgFileNm+"], - encData저장파일명:["+strSaveFileNm+"]");
				errlog( e, "encryptUpdate(FILE) Encryted DataFile Save Exception");
				return false;
			}
	
			endTime = System.currentTimeMillis();
			// startTime is not reset, so this figure covers reading, encryption and writing
			// together.
			slog( "# Encryted Data를 파일로 저장하는 데 걸린 시간 : "+(endTime-startTime)+"ms");
			
			encData = null;
			return true;
		}
		
	// 암호화 함수
	public String encryptUpdate(String strOrgData) {
		// May be called repeatedly between encryptInit and encryptFinal; each call returns its own
		// Base64 chunk and adds its bytes to the running signature.
		try {
			slog( "# encryptUpdate input " + "\n- 원문 길이:[" + strOrgData.length() + "]");
			// 데이터 암호화
			this.su.signUpdate(strOrgData.getBytes());
			String encData = Base64Util.encode(this.cu.encryptUpdate(strOrgData.getBytes()));
			if (encData == null) {
				log("# 데이터 암호화 실패(NO)");
				errlog("# 데이터 암호화 실패(NO)");
				return null;
			}
			slog( "# 암호화 데이터(encData) \n[" + encData + "]" + "-[" + encData.length() + "]");
			strOrgData = null;
			return encData;
		} catch (Exception e) {
			errlog( null, "# encryptUpdate input " + "\n- 원문 길이:[" + strOrgData.length() + "]");
			errlog( e, "encryptUpdate Exception");
			return null;
		}
	}

	// 전자서명값 생성
	public String encryptFinal() {
		// Ends the sending session; the signature covers all bytes passed to every encryptUpdate
		// since encryptInit.
		try {
			// 원문 서명값 생성
			String signData = Base64Util.encode(this.su.signFinal());
			if (signData == null) {
				errlog( "# 전자서명 생성(encryptFinal) 에러");
				return null;
			}
			slog( "# 전자서명값(signData) \n[" + signData + "]" + "-[" + signData.length() + "]");
			// After this, an update call without a new init hits a null field; the resulting
			// exception is caught and it returns null or false.
			this.su = null;
			this.cu.encryptFinal();
			this.cu = null;
			return signData;
		} catch (Exception e) {
			errlog( e, "encryptFinal Exception");
			return null;
		}
	}
	// 복호화 초기화 함수 - EP
	public void decryptInitEP(String strKeyInfo, String encKey, String strSendCert) {
		// Starts a receiving session with a private key and password taken from strKeyInfo through
		// DecryptEP instead of from Secu's store. It returns nothing; on a failure it only logs,
		// and su and cu keep their previous values.
		try {
			slog( 
					"# decryptInitEP input " +"\n- PriKeyInfo 길이:[" + (strKeyInfo == null ? 0 : strKeyInfo.length()) + "], "
							+ "\n- 시드키(encSeedKey)\n[" + encKey + "]-["
							+ (encKey == null ? 0 : encKey.length()) + "]" + "\n- 송신자 인증서(SenderCert):[" + strSendCert + "]-["
							+ (strSendCert == null ? 0 : strSendCert.length()) + "]");
			// 서버의 개인키 정보 추출
			DecryptEP ep = new DecryptEP(this.secu);
			// Index 0 holds the PEM private key and index 1 its password, as used for decryptRSA
			// below.
			String[] strKeyData = ep.decryptEP(strKeyInfo);
			
			if (strKeyData == null) {
				log("# 수신된 개인키 관련 정보가 얻기에 실패했습니다.");
				errlog("# 수신된 개인키 관련 정보가 얻기에 실패했습니다.");
				errlog("# 수신된 개인키 관련 정보가 얻기에 실패했습니다.");
				return;
			} else if (strKeyData[0].equals("") || strKeyData[1].equals("")) {
				log("# 수신된 개인키 관련 정보가 얻기에 실패했습니다.");
				errlog("# 수신된 개인키 관련 정보가 얻기에 실패했습니다.");
				errlog("# 수신된 개인키 관련 정보가 얻기에 실패했습니다.");				
				return;
			}
			
			// 복호화 작업
			// 시드키 존재 확인
			if (encKey == null || encKey.equals("")) {
				log("# 암호화된 시드키가 없습니다. (decryptInitEP)");
				errlog("# 암호화된 시드키가 없습니다. (decryptInitEP)");
				return;
			}

			// 시드키 복호화
			byte[] seedKey = CipherUtil.decryptRSA(KeyUtil.pemToDer(strKeyData[0]), strKeyData[1], encKey);
			if (seedKey == null) {
				log("# 시드키 복호화 실패(NO)");
				errlog("# 시드키 복호화 실패(NO)");
				return;
			}

			// 복호화객체 생성
			if (this.envelopAlgorithm == null) {
				this.cu = new CipherUtil();
			} else {
				this.cu = new CipherUtil(this.envelopAlgorithm);
			}
			// The cipher is built and keyed only after the seed key has been recovered.
			this.cu.decryptInit(seedKey);
			if (this.signAlgorithm == null) {
				this.su = new SignUtil();
			} else {
				this.su = new SignUtil(this.signAlgorithm, false);
			}
			// The sender's certificate is the verification key for the signature checked in
			// decryptFinal.
			this.su.verifyInit(CertUtil.pemToDer(strSendCert));

			encKey = null;
			strSendCert = null;
		} catch (Exception e) {
			errlog( null,
					"# decryptInitEP input " +"\n- PriKeyInfo 길이:[" + (strKeyInfo == null ? 0 : strKeyInfo.length()) + "], "
							+ "\n- 시드키(encSeedKey)\n[" + encKey + "]-["
							+ (encKey == null ? 0 : encKey.length()) + "]" + "\n- 송신자 인증서(SenderCert):[" + strSendCert + "]-["
							+ (strSendCert == null ? 0 : strSendCert.length()) + "]");
			errlog( e, "decryptInitEP Exception");
		}
	}
	// 복호화 초기화 함수
	public void decryptInit(int iKeyOrder, int iKeyType, String encKey, String strSendCert) {
		// Same receiving setup, with the private key drawn from Secu's store by iKeyOrder and
		// iKeyType. cu is replaced before the key checks, so on an early return it holds a new
		// cipher while su keeps its previous value.
		try {
			slog( 	"# decryptInit input " +"\n- KeyOrder:[" + iKeyOrder + "]"+ ", KeyType:[" + iKeyType + "]"
								+ ", " +"\n- 시드키(encSeedKey)\n[" + encKey + "]-[" + (encKey == null ? 0 : encKey.length()) + "]"
								+ "\n- 송신자 인증서(SenderCert):[" + strSendCert + "]-[" + (strSendCert == null ? 0 : strSendCert.length()) + "]");
			// 암호 알고리즘
			if (this.envelopAlgorithm == null) {
				this.cu = new CipherUtil();
			} else {
				this.cu = new CipherUtil(this.envelopAlgorithm);
			}

			// 개인키 정보 추출
			
			byte[] priKey = secu.getDerPriInfo(iKeyOrder, iKeyType);
			String passwd = secu.getPasswd2(iKeyOrder);
			if (priKey == null || passwd == null || passwd.equals("")) {
				log("# 서버의 개인키 정보 읽기 실패!!!");
				errlog("# 서버의 개인키 정보 읽기 실패!!!");
				return;
			}

			// 시드키 복호화
			byte[] seedKey = CipherUtil.decryptRSA(priKey, passwd, encKey);
			// A null seed key ends setup before the cipher is keyed or the verifier is made.
			if (seedKey == null) {
				log("# 시드키 복호화 실패(NO)");
				errlog("# 시드키 복호화 실패(NO)");
				return;
			}
			
			// 복호화객체 생성
			this.cu.decryptInit(seedKey);
			if (this.signAlgorithm == null) {
				this.su = new SignUtil();
			} else {
				this.su = new SignUtil(this.signAlgorithm, false);
			}
			this.su.verifyInit(CertUtil.pemToDer(strSendCert));

			encKey = null;
			strSendCert = null;
		} catch (Exception e) {
			errlog( null,
					"# decryptInit input "+ "\n- KeyOrder:[" + iKeyOrder + "]"+ ", KeyType:[" + iKeyType + "]"
								+ ", " +"\n- 시드키(encSeedKey)\n[" + encKey + "]-[" + (encKey == null ? 0 : encKey.length()) + "]" 
								+ "\n- 송신자 인증서(SenderCert):[" + strSendCert + "]-[" + (strSendCert == null ? 0 : strSendCert.length()) + "]");
			errlog( e, "decryptInit Exception");
		}
	}
	
	// 복호화 함수 - File
	public boolean decryptUpdate(String strEncFileNm, String strSaveFileNm, boolean bExist) {
		// Opens a file made by the file encryptUpdate: it decodes and decrypts the Base64 text,
		// feeds the plaintext to the verifier and writes the raw bytes out. The output is written
		// before decryptFinal checks the signature.
		slog( "# decryptUpdate(FILE) input "+"\n- encData파일명:["+strEncFileNm+"], - 원문파일명:["+strSaveFileNm+"]");

		try{
			// 파일 확인
			File encFile = new File(strEncFileNm);
			if(!encFile.isFile()){
				log("# 암호화된 데이터의 파일이 존재하지 않습니다. file name=["+strEncFileNm+"]");
				errlog("# 암호화된 데이터의 파일이 존재하지 않습니다.");
				return false;
			}

			File saveFile = new File(strSaveFileNm);
			if(saveFile.isFile()){
				log("# 원본 저장 파일이 존재합니다. file name=["+strSaveFileNm+"]");
				if(!bExist){
					log("# 원본 저장 파일이 존재합니다. file name=["+strSaveFileNm+"]");
					errlog("# 원본 저장 파일이 존재합니다. file name=["+strSaveFileNm+"]");
					return false;
				}else{
					log("# 원본 저장 파일이 존재합니다. 덮어씌웁니다.");
					saveFile.delete();
					saveFile.createNewFile();
				}
			}
		}catch(Exception e) {
			errlog( null, "# decryptUpdate(FILE) input "+"\n- encData파일명:["+strEncFileNm+"], - 원문파일명:["+strSaveFileNm+"]");
			errlog( e, "decryptUpdate(FILE) File Check Exception");
			return false;
		}

		byte[] buffer = new byte[1024];
		long startTime = System.currentTimeMillis();
		try{
			FileInputStream fi = new FileInputStream(strEncFileNm);
			
			long fileSize = fi.available();
			int iBuf = 1024;
			buffer = new byte[(int)fileSize];
			// The same size and chunked-read logic as in the file encryptUpdate.
			slog("# 암호화된 데이터의 파일 크기 : ["+fi.available()+"]byte");
			int i=0;
			boolean bExit=false;
			while(!bExit){
				if((i+1)*iBuf <= fileSize){
					fi.read(buffer, i*iBuf, iBuf);
				}else{
					int iRest = (int)fileSize - i*iBuf;
					fi.read(buffer, i*iBuf, iRest);
					bExit = true;
				}
				i++;
			}
			fi.close();
		}catch(Exception e) {
			errlog( null, "# decryptUpdate(FILE) input "+"\n- encData파일명:["+strEncFileNm+"], - 원문파일명:["+strSaveFileNm+"]");
			errlog( e, "decryptUpdate(FILE) File Read Exception");
			return false;
		}	
		long endTime = System.currentTimeMillis();
		slog("# 암호화된 데이터의 파일 읽는 데 걸린 시간 : "+(endTime-startTime)+"ms");
		

		// 복호화 작업
		byte[] byteOrg = null;
		try {
			// The whole file must be one Base64 text, as the file encryptUpdate writes it.
			byteOrg = this.cu.decryptUpdate(Base64Util.decode(new String(buffer)));
			if (byteOrg == null) {
				errlog("# 데이터 복호화 실패(NO)");
				return false;
			}
			buffer = null;
			// The verifier receives plaintext, matching signUpdate on the sending side.
			this.su.verifyUpdate(byteOrg);
		} catch (Exception e) {
			errlog( null, "# decryptUpdate(FILE) input "+"\n- encData파일명:["+strEncFileNm+"], - 원문파일명:["+strSaveFileNm+"]");
			errlog( e, "decryptUpdate(FILE) Exception");
			return false;
		}
		
		try{
			// Raw bytes go out through FileOutputStream, with no charset step.
			FileOutputStream fo = new FileOutputStream(strSaveFileNm, false);
			fo.write(byteOrg);
			fo.flush();
			fo.close();
		}catch(Exception e) {
			errlog( null, "# decryptUpdate(FILE) input "+"\n- encData파일명:["+strEncFileNm+"], - 원문파일명:["+strSaveFileNm+"]");
			errlog( e, "decryptUpdate(FILE) Encryted DataFile Save Exception");
			return false;
		}

		endTime = System.currentTimeMillis();
		slog( "# 원본 Data를 파일로 저장하는 데 걸린 시간 : "+(endTime-startTime)+"ms");
		
		byteOrg = null;
		return true;
	}
	// 복호화 함수
	public String decryptUpdate(String encData) {
		// Each call decrypts one Base64 chunk from encryptUpdate and adds its plaintext to the
		// running verification.
		try {
			slog( 	"# decryptUpdate input " + "\n- 암호화데이터(encData)\n[" + encData + "]-["+ encData.length() + "]");
			
			byte[] byteOrg = this.cu.decryptUpdate(Base64Util.decode(encData));
			
			if (byteOrg == null) {
				errlog("# 데이터 복호화 실패(NO)");
				return null;
			}
			
			// strOrg serves only for the logged length; the return value builds a new String from
			// the same bytes.
			String strOrg = new String(byteOrg);
			slog( "# 복호화 원문 길이(strOrg) -["+strOrg.length()+"]");
			encData = null;
			
			this.su.verifyUpdate(byteOrg);
			return new String(byteOrg);
		} catch (Exception e) {
			errlog( null, 	"# decryptUpdate input " + "\n- 암호화데이터(encData)\n[" + encData + "]-["+ encData.length() + "]");
			errlog( e, "decryptUpdate Exception");
			return null;
		}
	}

	// 서명 검증 및 서명 검증 결과 Return
	public boolean decryptFinal(String signData) {
		// Ends the receiving session. It returns true only when verifyFinal accepts the signature
		// over all plaintext fed through decryptUpdate, and false on a failed check or an
		// exception.
		try {
			slog( "# decryptFinal input " + "\n- 전자서명값(signData)\n[" + signData + "]-["+ signData.length() + "]");
			// The cipher is finished and released before verification, and its result is not used.
			this.cu.decryptFinal();
			this.cu = null;

			boolean bChkSign = this.su.verifyFinal(Base64Util.decode(signData));
			if (bChkSign) {
				slog( "# 전자서명 검사 성공(OK)");
			} else {
				log("# 전자서명 검사 실패(NO)");
				errlog("# 전자서명 검사 실패(NO)");
			}

			this.su = null;
			signData = null;
			return bChkSign;
		} catch (Exception e) {
			errlog( null, "# decryptFinal input " + "\n- 전자서명값(signData)\n[" + signData + "]-[" + signData.length() + "]");
			errlog( e, "decryptFinal Exception");
			return false;
		}
	}

	// Log 남기는 모듈
	private void log(String msg) {
		// Writes to the console and, when enabled, to the .out file with a timestamp.
		System.out.println(msg);
		if (this.bOut)
			this.outLog.println("[" + new Date() + "] " + msg);
	}

	private void slog(String msg) {
		// File only, so key and data dumps stay off the console.
		if (this.bOut)
			this.outLog.println("[" + new Date() + "] " + msg);
	}

	private void errlog(String msg) {
		// Prints to the console with a class suffix and also writes to the .err file when enabled.
		System.out.println(msg + "(Error-SignAndEnvMessage)");
		if (this.bErr)
			this.errLog.println("[" + new Date() + "] " + msg);
	}

	private void errlog(Throwable e, String msg) {
		// With a null Throwable, only the .err file is written; this is used for input dumps. With
		// an exception, the message goes to the console, and the exception plus its stack trace
		// are printed only when bErr is true.
		if (e == null) {
			if (this.bErr)
				this.errLog.println("[" + new Date() + "] Error-SignAndEnvMessage " + msg);
		} else {
			System.out.println(msg);
			if (this.bErr)
				this.errLog.println("[" + new Date() + "] Error-SignAndEnvMessage " + msg);
			if (this.bErr) {
				// 에러 종류 Print
				System.out.println(e);
				// error log
				e.printStackTrace(this.errLog);
			}
		}
	}
}
