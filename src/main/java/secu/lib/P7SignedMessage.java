/*
 * Creates and checks PKCS#7 SignedData messages through PKCS7Util, taking the private key,
 * certificate and password from the Secu object it is built with. Signing works on a string or on
 * a file's bytes; the message is returned, written to a save file, or kept for getP7SignedMessage.
 * Verification works on a message string or a message file; the signed content is returned,
 * written to a target file, or kept for the getOrgData and getMsgData getters. The constructors
 * open append-mode .out and .err logs according to Secu's flags, and the create and verify steps
 * catch exceptions, log them and return null or false.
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

import signgate.crypto.util.PKCS7Util;

/**
 * PKCS#7 전자서명 메시지 생성 및 검증
 * 
 */
public class P7SignedMessage {
	private Secu secu = null;
	private String signAlgorithm = null;
	private String envelopAlgorithm = null;
	private PrintWriter outLog,errLog;
	private boolean bOut,bErr;

	/**
	 * Set only by the file-variant create when no save file name is given; stays null otherwise.
	 */
	private String p7SignedMsg = null;
	private byte[] byteMsg = null;	// verify from memory


	/**
	 * Uses the log number the Secu object itself reports, while the other constructor lets the
	 * caller pick one.
	 */
	public P7SignedMessage(Secu secuObj) {

		this.secu = secuObj;
		
		// 로그 초기화
		initLog(secu.getLogNO());
	}

	public P7SignedMessage(Secu secuObj, int logNo) {
		this.secu = secuObj;
		
		// 로그 초기화
		initLog(logNo);
	}

	/**
	 * Must run before any logging, because slog and errlog write to outLog and errLog without
	 * opening them.
	 */
	private void initLog(int logNo) {
		// 로그 초기화
		String logFilePath = secu.getLogFilePath(logNo);
		bOut = secu.getOutFlag(logNo);
		bErr = secu.getErrFlag(logNo);

		// A shorter prefix of the log path is created first because File.mkdir makes only one
		// directory level, so the full path's mkdir on the next lines needs its parent to exist.
		File fileLoc = new File(logFilePath.substring(0,logFilePath.length() - 9));
		if(!fileLoc.exists()) fileLoc.mkdir();

		fileLoc = new File(logFilePath);
		if(!fileLoc.exists()) fileLoc.mkdir();

		logFilePath = secu.getLogFileName(logNo);
		// Each writer opens in append mode with autoflush, so entries from earlier runs are kept
		// and every println reaches the file at once.
		if(bOut) {
			try {
				outLog = new PrintWriter(new FileWriter(logFilePath+".out", true),true);
			} catch (IOException e) { 
				System.err.println("Can't open the log file: " + logFilePath); 
				outLog = new PrintWriter(System.err);
			}
		}
		
		if(bErr) {
			try {
				errLog = new PrintWriter(new FileWriter(logFilePath+".err", true),true);
			} catch (IOException e) { 
				System.err.println("Can't open the log file: " + logFilePath); 
				errLog = new PrintWriter(System.err);
				// Returning here skips the banner line below, but only when the error log fell
				// back to standard error.
				return;
			}
		}

		slog("\n################################ P7SignedMessage ################################");
	}

	/*
	 * PKCS#7 서명 데이터 메시지(SignedData) 생성
	 */
	public String create(int iKeyOrder, int iKeyType, String strOrgData) {
		try{

			slog("# create(data) input \n" +
					"- KeyOrder:[" + iKeyOrder +
					"], KeyType:[" + iKeyOrder +
					"].\n" +
					"- 원문:[" + strOrgData + "]");

			// The password is checked before the certificate; the private key itself is not
			// checked before signing.
			if(secu.getPasswd2(iKeyOrder) == null) {
				errlog(null, "# Get Passwd Error.");
				return null;
			}
			if(secu.getDerCertInfo(iKeyOrder, iKeyType) == null) {
				errlog(null, "# Get Cert Error.");
				return null;
			}

			PKCS7Util p7 = new PKCS7Util();

			// The text is turned into bytes with the platform default charset, so verify only gets
			// back the same string when it runs with the same default.
			String signedMsg = p7.genSignedData(secu.getDerPriInfo(iKeyOrder, iKeyType),
					secu.getPasswd2(iKeyOrder),
					secu.getDerCertInfo(iKeyOrder, iKeyType),
					strOrgData.getBytes());

			if(signedMsg == null) {
				slog("@ 데이터 PKCS#7 메시지 생성 실패(NO) [" + p7.getErrorMsg() + "]...");
				return null;
			}

			slog("# 데이터 PKCS#7 메시지 생성값(signedMsg) \n[" + signedMsg + "]-[" +  signedMsg.length() + "]");

			strOrgData = null;
			return signedMsg;
		}catch (Exception e) {
			errlog(null, "# create(data) input \n" +
					"- KeyOrder:[" + iKeyOrder +
					"], KeyType:[" + iKeyOrder +
					"].\n" +
					"- 원문:[" + strOrgData + "]");
			errlog(e, "create(data) Exception");
			return null;
		}
	}

	/*
	 * PKCS#7 서명 데이터 메시지(SignedData) 검증
	 */
	public String verify(int iKeyOrder, int iKeyType, String signedMsg) {
		// iKeyOrder, iKeyType는 쓰이지 않음
		return verify(signedMsg);
	}

	public String verify(String signedMsg) {
		try{
			slog("# verify(data) input \n" +
					"- PKCS#7DataMsg:[" + signedMsg + "]");

			PKCS7Util p7 = new PKCS7Util();
			boolean bChkSign = p7.verify(signedMsg, null, null);
			if(bChkSign) {
				log("# 데이터 PKCS#7 메시지 검사 성공(OK)");
				signedMsg = null;
				// The recovered bytes are decoded with the platform default charset.
				return new String(p7.getRecvData());
			} else {
				log("@ 데이터 PKCS#7 메시지 검사 실패(NO)");
				errlog("@ 데이터 PKCS#7 메시지 검사 실패(NO)");
				return null;
			}
		}catch (Exception e) {
			errlog(null, "# verify(data) input \n" +
					"- PKCS#7DataMsg:[" + signedMsg + "]");
			errlog(e, "verify(data) Exception");
			return null;
		}

	}

	/*
	 * PKCS#7 서명 데이터 메시지(SignedData) 생성 - 원문 또는 원문 파일 대상
	 */
	public boolean create(int iKeyOrder, int iKeyType, String strOrgFileNm, String strSaveFileNm, boolean bExist) {
		// Passing null as the in-memory data makes the full create read and sign the contents of
		// strOrgFileNm.
		return create(iKeyOrder, iKeyType, null, strOrgFileNm, strSaveFileNm, bExist);
	}

	public boolean create(int iKeyOrder, int iKeyType, 
						  String strOrgData, String strOrgFileNm, String strSaveFileNm, boolean bExist) {

		slog("# create(file) input \n" +
				"- KeyOrder:[" + iKeyOrder +
				"], KeyType:[" + iKeyOrder +
				"], \n" +
				"- 원문:[" + strOrgData + "]," + 
				"\n- 원문파일명:[" + strOrgFileNm + "]," +
				" - Msg저장파일명:[" + strSaveFileNm + "]");

		// 1. Check file
		try {
			// With in-memory data the original file name is never checked or read, and the data is
			// signed as given.
			if(strOrgData == null) {
				File orgFile = new File(strOrgFileNm);
	
				if(orgFile.isFile() == false) {
					log("# 원본 파일이 존재하지 않습니다. file name=[" + strOrgFileNm + "]");
					errlog("# 원본 파일이 존재하지 않습니다.");
					return false;
				}
			}

			if(strSaveFileNm != null) {
				File saveFile = new File(strSaveFileNm);

				// An existing save file fails the call when bExist is false; when it is true the
				// file is deleted and recreated empty before signing.
				if(saveFile.isFile() == true) {
					log("# 메시지 저장 파일이 존재합니다. file name=[" + strSaveFileNm + "]");
					
					if(bExist == false) {
						log("# 메시지 저장 파일이 존재합니다. file name=[" + strSaveFileNm + "]");
						errlog("# 메시지 저장 파일이 존재합니다. file name=[" + strSaveFileNm + "]");
						return false;
					} else {
						log("# 메시지 저장 파일이 존재합니다. 덮어씌웁니다.");

						saveFile.delete();
						saveFile.createNewFile();
					}
				}
			}
		} catch (Exception e) {
			errlog(null, "# create(file) input \n" +
					"- KeyOrder:[" + iKeyOrder +
					"], KeyType:[" + iKeyOrder +
					"], \n" +
					"- 원문:[" + strOrgData + "]," + 
					"\n- 원문파일명:[" + strOrgFileNm + "]," +
					" - Msg저장파일명:[" + strSaveFileNm + "]");
			errlog(e, "create(file) File Check Exception");

			return false;
		}

		// 2. 파일을 읽는다.
		byte[] buffer = new byte[1024];
		// The whole file is loaded into one array sized by available(), read in 1024-byte chunks.
		// For a 2500-byte file: i=0 fills bytes 0 to 1023, i=1 fills 1024 to 2047, and at i=2 the
		// bound 3072 exceeds 2500, so iRest = 2500 - 2048 = 452 bytes go in at offset 2048 and the
		// loop stops.
		if(strOrgData == null) {
			long startTime = System.currentTimeMillis();
			try {
				FileInputStream fi = new FileInputStream(strOrgFileNm);
				long fileSize = fi.available();
				int iBuf = 1024;
				buffer = new byte[(int)fileSize];

				slog("# 원본 파일 크기 : [" + fi.available() + "]byte");

				for(int i = 0, iRest = 0; ; i++) {
					if((i + 1)*(iBuf) <= fileSize)
						fi.read(buffer, i*iBuf, iBuf);
					else {
						iRest = (int)fileSize -  i*iBuf;
						fi.read(buffer, i*iBuf, iRest);
						break;
					}
				}
				fi.close();
			} catch (Exception e) {
				errlog(null, "# create(file) input \n" +
						"- KeyOrder:[" + iKeyOrder +
						"], KeyType:[" + iKeyOrder +
						"], \n" +
						"- 원문:[" + strOrgData + "]," + 
						"\n- 원문파일명:[" + strOrgFileNm + "]," +
						" - Msg저장파일명:[" + strSaveFileNm + "]");
				errlog(e, "create(file) File Read Exception");

				return false;
			}
			long endTime = System.currentTimeMillis();
			slog("# 원본파일 읽는 데 걸린 시간 : " + (endTime - startTime) + "ms");
		}

		String signedMsg = null;

		// 3. 전자서명
		long startTime = System.currentTimeMillis();
		try {
			PKCS7Util p7 = new PKCS7Util();
			// Signs either the file bytes read above or the in-memory string's default-charset
			// bytes, with the same key material as the single-string create.
			signedMsg = p7.genSignedData(secu.getDerPriInfo(iKeyOrder, iKeyType),
					secu.getPasswd2(iKeyOrder),
					secu.getDerCertInfo(iKeyOrder, iKeyType),
					strOrgData == null ? buffer : strOrgData.getBytes());

			if(signedMsg == null) {
				log("# create(file) 파일 PKCS#7 메시지 생성 실패(NO)");
				errlog("# create(file) 파일 PKCS#7 메시지 생성 실패(NO)");

				return false;
			}
		}catch (Exception e) {
			errlog(null, "# create(file) input \n" +
					"- KeyOrder:[" + iKeyOrder +
					"], KeyType:[" + iKeyOrder +
					"], \n" +
					"- 원문:[" + strOrgData + "]," + 
					"\n- 원문파일명:[" + strOrgFileNm + "]," +
					" - Msg저장파일명:[" + strSaveFileNm + "]");
			errlog(e, "create(file) PKCS#7 메시지 생성 Exception");

			return false;
		}
		long endTime = System.currentTimeMillis();
		slog("# PKCS#7 파일 전자서명 생성하는 데 걸린 시간 : " + (endTime - startTime) + "ms");

		// 4. 파일 저장
		if(strSaveFileNm != null) {
			startTime = System.currentTimeMillis();
			try {
				// The writer opens with append false, so the save file is always replaced rather
				// than extended.
				BufferedWriter fo = new BufferedWriter(new FileWriter(strSaveFileNm, false));
				fo.write(signedMsg, 0, signedMsg.length()-1);
				fo.flush();
				fo.close();
			} catch (Exception e) {
				errlog(null, "# create(file) input \n" +
						"- KeyOrder:[" + iKeyOrder +
						"], KeyType:[" + iKeyOrder +
						"], \n" +
						"- 원문:[" + strOrgData + "]," + 
						"\n- 원문파일명:[" + strOrgFileNm + "]," +
						" - Msg저장파일명:[" + strSaveFileNm + "]");
				errlog(e, "create(file) PKCS#7 Message File Save Exception");

				return false;
			}
			endTime = System.currentTimeMillis();
			slog("# PKCS#7 메시지 파일로 저장하는 데 걸린 시간 : " + (endTime - startTime) + "ms");

		} else {
			// Without a save file the message is kept in this object, so a caller must use
			// getP7SignedMessage after a true result to get it.
			p7SignedMsg = signedMsg;
		}
		
		signedMsg = null;

		return true;
	}

	public String getP7SignedMessage() {
		return p7SignedMsg;
	}

	/**
	 * The key order and type are ignored; this and the next overloads only choose which arguments
	 * reach the four-argument verify.
	 */
	public boolean verify(int iKeyOrder, int iKeyType, String strMsgFileNm, String strOrgFileNm, boolean bExist) {
		return verify(null, strMsgFileNm, strOrgFileNm, bExist);
	}

	public boolean verify(int iKeyOrder, int iKeyType, String strOrgData, String strMsgFileNm, String strOrgFileNm, boolean bExist) {
		return verify(strOrgData, strMsgFileNm, strOrgFileNm, bExist);
	}

	public boolean verify(String strMsgFileNm, String strOrgFileNm, boolean bExist) {
		return verify(null, strMsgFileNm, strOrgFileNm, bExist);
	}

	public boolean verify(String strMsgData, String strMsgFileNm, String strOrgFileNm, boolean bExist) {
		slog("# verify(file) input \n" +
				"- P7SignedMsg:[" + strMsgData + "],\n" +
				"- Msg파일명:[" + strMsgFileNm + "], " +
				"- 원본저장파일명:[" + strOrgFileNm + "]");

		// 1. Check file
		try {
			// A message file is only required when no message string is given; with a string,
			// strMsgFileNm is used only in log text.
			if(strMsgData == null) {
				File orgFile = new File(strMsgFileNm);

				if(orgFile.isFile() == false) {
					log("# PKCS#7 Message 파일이 존재하지 않습니다. file name=[" + strMsgFileNm + "]");
					errlog("# PKCS#7 Message 파일이 존재하지 않습니다. file name=[" + strMsgFileNm + "]");
					return false;
				}
			}

			if(strOrgFileNm != null) {
				File saveFile = new File(strOrgFileNm);

				// An existing target file fails the call unless bExist is true, in which case it
				// is deleted and recreated empty.
				if(saveFile.isFile() == true) {
					System.out.println("# 원본을 저장할 파일이 존재합니다. file name=[" + strOrgFileNm + "]");
					
					if(bExist == false) {
						System.out.println("# 원본을 저장할 파일이 존재합니다. file name=[" + strOrgFileNm + "]");
						errlog("# 원본을 저장할 파일이 존재합니다. file name=[" + strOrgFileNm + "]");
						return false;
					} else {
						log("# 원본을 저장할 파일이 존재합니다. 덮어씌웁니다.");
						errlog("# 원본을 저장할 파일이 존재합니다. 덮어씌웁니다.");

						saveFile.delete();
						saveFile.createNewFile();
					}
				}
			}
		} catch (Exception e) {
			errlog(null, "# verify(file) input \n" +
					"- P7SignedMsg:[" + strMsgData + "],\n" +
					"- Msg파일명:[" + strMsgFileNm + "], " +
					"- 원본저장파일명:[" + strOrgFileNm + "]");
			errlog(e, "verify(file) File Check Exception");

			return false;
		}

		// 2. 전자서명 확인
		boolean bChkSign = false;
		PKCS7Util p7 = null;

		long startTime = System.currentTimeMillis();
		try {
			p7 = new PKCS7Util();

			// The file path hands both the message file and the target file name to
			// verifyFromFile, while the string path verifies in memory and keeps the content in
			// p7.
			if(strMsgData == null) {
				bChkSign = p7.verifyFromFile(strMsgFileNm, strOrgFileNm, null, null, 0);
			} else {
				bChkSign = p7.verify(strMsgData, null, null);
			}

			if (bChkSign == false) {
				log("# 파일 PKCS#7 메시지 검사 실패(NO)");
				errlog("# 파일 PKCS#7 메시지 검사 실패(NO)");
				return false;
			} else {
				log("# 파일 PKCS#7 메시지 검사 성공(OK) (Msg 파일명 : [" + strMsgFileNm +"])");

				// A verified message file returns true here, before the timing line and before
				// step 3, so byteMsg is not set on that path.
				if(strMsgData == null)
					return true;   
				else
					strMsgData = null; 
			}
		}catch (Exception e) {
			errlog(null, "# verify(file) input \n" +
					"- P7SignedMsg:[" + strMsgData + "],\n" +
					"- Msg파일명:[" + strMsgFileNm + "], " +
					"- 원본저장파일명:[" + strOrgFileNm + "]");
			errlog(e, "verify(file) PKCS#7 Verification Exception");

			return false;
		}
		long endTime = System.currentTimeMillis();
		slog("# PKCS#7 메시지 파일 복호화하는 데 걸린 시간 : " + (endTime - startTime) + "ms");

		// 3. 파일 쓰기
		if (bChkSign == true && p7 != null) {
			// With no target file the recovered bytes are kept in byteMsg for the getters.
			if(strOrgFileNm == null) {
				byteMsg = p7.getRecvData();
				return true;
			}

			startTime = System.currentTimeMillis();
			try {
				// bExist is passed as the append flag, but when it is true the existing file was
				// already emptied at the check above, so the content still starts at the beginning
				// of the file.
				FileOutputStream fo = new FileOutputStream(strOrgFileNm, bExist);
				fo.write(p7.getRecvData());
				fo.flush();
				fo.close();
			} catch (Exception e) {
				errlog(null, "# verify(file) input \n" +
						"- P7SignedMsg:[" + strMsgData + "],\n" +
						"- Msg파일명:[" + strMsgFileNm + "], " +
						"- 원본저장파일명:[" + strOrgFileNm + "]");
				errlog(e, "verify(file) PKCS#7 Verification Exception");

				return false;
			}
			endTime = System.currentTimeMillis();
			slog("# PKCS#7 메시지 파일 쓰는 데 걸린 시간 : " + (endTime - startTime) + "ms");

		}

		return true;
	}

	/**
	 * byteMsg is set only by a successful in-memory verify with no target file; until then it is
	 * null.
	 */
	public String getOrgData() {
		return new String(byteMsg);
	}

	public byte[] getOrgDataBytes() {
		return byteMsg;
	}

	/**
	 * The msg argument is ignored; the stored array itself is returned.
	 */
	public byte[] getOrgData(String msg) {
		return byteMsg;
	}

	/**
	 * Gives the same result as getOrgData, over the same byteMsg.
	 */
	public String getMsgData() {
		return new String(byteMsg);
	}

	public byte[] getMsgDataBytes() {
		return byteMsg;
	}

	public byte[] getMsgData(String msg) {
		return byteMsg;
	}

	/**
	 * Always echoes to standard output, and writes to the output log as well when it is open.
	 */
	private void log (String msg) {
		System.out.println(msg);
		if(outLog != null) outLog.println("[" + new Date() + "] " + msg);
	}

	/**
	 * Writes nothing to standard output; outLog is non-null whenever bOut is true, because initLog
	 * either opens the file or falls back to standard error.
	 */
	private void slog (String msg) {
		if(bOut) outLog.println("[" + new Date() + "] " + msg);
	}

	/**
	 * Always echoes with an error suffix, and writes to the error log only when bErr is set.
	 */
	private void errlog (String msg) {
		System.out.println(msg + "(Error-P7SignedMessage)");
		if(bErr) errLog.println("[" + new Date() + "] " + msg);
	}

	/**
	 * A null throwable writes only to the error log, when it is open. With a throwable, the message
	 * is also echoed, and the stack trace goes to the error log when it is enabled.
	 */
	private void errlog (Throwable e, String msg) {
		if(e == null) {
			if(errLog != null) errLog.println("[" + new Date() + "] " + "Error-P7SignedMessage " + msg);
		} else {
			System.out.println(msg);
			if(errLog != null) errLog.println("[" + new Date() + "] " + "Error-P7SignedMessage " + msg);
			if(bErr) {
				System.out.println(e);
				e.printStackTrace(errLog);
			}
		}
	}
}
