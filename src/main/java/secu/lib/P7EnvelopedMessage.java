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
import signgate.crypto.util.PKCS7Util;

/** P7 Enveloped Message를 위한 Class
 * <p/>PKCS#7 Envelope Data 생성 및 검증 관련 라이브러리.
 * <br/>- PKCS#7 Envelope 생성 : 수신자 공개키(인증서)를 이용해 원문을 Envelope 형태로 생성한다 <br/>
 * <br/>- PKCS#7 Envelope 검증 : 수신자 개인키를 이용해 Envelope을 복화화 한다.
 * <pre><code>
 *   P7EnvelopedMessage pkcs7 = new P7EnvelopedMessage(secu);
 * </code></pre>
 * @see Secu
 */
public class P7EnvelopedMessage {
	private Secu secu = null;
	private String signAlgorithm = null;
	private String envelopAlgorithm = null;
	private PrintWriter outLog;
	private PrintWriter errLog;
	private boolean bOut, bErr;
	/**
	 * Last envelope produced by create with a null save file name. It is null until then.
	 */
	private String p7EnvelopedMsg = null;
	private byte byteMsg[] = null;

	/** P7EnvelopedMessage 객체를 생성자
	 * @param secu Secu Object
	 * @see Secu
	 */
	public P7EnvelopedMessage(Secu secu) {
		this.secu = secu;
		this.initLog(this.secu.getLogNO());

	}

	/** P7EnvelopedMessage 객체를 생성자
	 * @param secu Secu Object
	 * @param logNo SeedPlus.ini 로그정보 번호
	 * @see Secu
	 */
	public P7EnvelopedMessage(Secu secu, int logNo) {
		this.secu = secu;
		this.initLog(logNo);

	}

	private void initLog(int logNo) {
		String logFilePath = secu.getLogFilePath(logNo);
		bOut = secu.getOutFlag(logNo);
		bErr = secu.getErrFlag(logNo);


		// Strips the last 9 characters to get the parent folder, e.g. "logs/abcdefghi" (14 chars)
		// becomes "logs/". A path shorter than 9 characters throws
		// StringIndexOutOfBoundsException. mkdir creates one level only, so the folder above must
		// already exist.
		File fileLoc = new File(logFilePath.substring(0, logFilePath.length() - 9));

		if (!fileLoc.exists()) {
			fileLoc.mkdir();
		}

		fileLoc = new File(logFilePath);
		if (!fileLoc.exists()) {
			fileLoc.mkdir();
		}

		logFilePath = secu.getLogFileName(logNo);
		if (bOut) {
			try {
				// Append mode keeps earlier entries, and autoflush writes each println at once.
				outLog = new PrintWriter(new FileWriter(logFilePath + ".out", true), true);
			} catch (IOException e) {
				System.err.println("Can't open the log file: " + logFilePath);
				outLog = new PrintWriter(System.err);
			}
		}
		if (bErr) {
			try {
				errLog = new PrintWriter(new FileWriter(logFilePath + ".err", true), true);
			} catch (IOException e) {
				System.err.println("Can't open the log file: " + logFilePath);
				errLog = new PrintWriter(System.err);
				return;
			}
		}

		slog("\n################################ P7EnvelopedMessage ################################");

	}

	/** 데이터 PKCS#7 암호화-전자서명 생성-검증 함수.
	 * @param strRcvCert 공개키 인증서
	 * @param strOrgData 원문
	 * @return 생성된 PKCS#7 메시지 값
	 */
	public String create(String strRcvCert, String strOrgData) {
		String envMsg = null;

		try {
			slog("# create(data) input \n" + "-수신자 인증서(RcvCert):" + strRcvCert +
					".\n- 원문 길이:[" + dataLength(strOrgData) + "]");

			PKCS7Util p7 = new PKCS7Util();
			// getBytes() uses the platform default charset. The decrypting side builds its String
			// with the default charset too, so both ends must share it.
			envMsg = p7.genEnvelopedData(CertUtil.pemToDer(strRcvCert), strOrgData.getBytes());

			if (envMsg == null) {
				log("@ 데이터 PKCS#7 메시지 생성 실패(NO)");
				errlog("@ 데이터 PKCS#7 메시지 생성 실패(NO)");
				return null;
			} else {


				slog("# 데이터 PKCS#7 메시지 생성값(envelopedMsg) \n[" + envMsg + "]-["
						+ envMsg.length() + "]");

			}

		} catch (Exception e) {
			errlog(null, "# create(data) input \n" + "- 수신자 인증서(RcvCert):" + strRcvCert + ".\n- 원문 길이:[" + dataLength(strOrgData) + "]");

			errlog(e, "create(data) Exception");
			return null;
		}
		strRcvCert = null;
		strOrgData = null;
		return envMsg;
	}

	/** 데이터 PKCS#7 암호화-전자서명 생성-검증 함수.
	 * @param iKeyOrder 수신자 공개키 순서번호
	 * @param iKeyType 수신자 개인키 타입
	 * @param envMsg PKCS#7 Envelope Data
	 * @return 복호화된 원문
	 */
	public String verify(int iKeyOrder, int iKeyType, String envMsg) {

		try {
			slog("# verify(data) input \n- KeyOrder:[" + iKeyOrder + "], KeyType:[" + iKeyType +
					"], \n- PKCS#7DataMsg:[" + envMsg + "]");

			PKCS7Util p7 = new PKCS7Util();
			// iKeyOrder selects both the private key and its password. iKeyType selects only the
			// key.
			boolean bChkSign = p7.verify(envMsg, secu.getDerPriInfo(iKeyOrder, iKeyType), secu.getPasswd2(iKeyOrder));

			if (bChkSign) {
				log("# 데이터 PKCS#7 메시지 검사 성공(OK)");

				envMsg = null;
				// Decoded with the platform default charset, matching getBytes() in create.
				return new String(p7.getRecvData());
			} else {
				log("@ 데이터 PKCS#7 메시지 검사 실패(NO)");
				errlog("@ 데이터 PKCS#7 메시지 검사 실패(NO)");
				return null;
			}
		} catch (Exception e) {
			errlog(null, "# verify(data) input \n" +
					"- KeyOrder:[" + iKeyOrder + "]" + ", KeyType:[" + iKeyType + "]" +
					", \n- PKCS#7DataMsg:[" + envMsg + "]");

			errlog(e, "verify(data) Exception");
			return null;
		}
	}

	/**
	파일 PKCS#7 암호화-전자서명 생성
	 @param  strRcvCert  공개키 인증서
	 @param  strOrgFileNm   원본 파일 이름
	 @param  strSaveFileNm  생성된 PKCS#7 메시지를 저장할 파일 이름(NULL일때 생수값이 P7EnvelopedMessage로 저장)
	 @return  성공시 true, 실패시 false
	 */
	public boolean create(String strRcvCert, String strOrgFileNm, String strSaveFileNm, boolean bExist) {

		// Passing null data makes the five-argument create read the plaintext from strOrgFileNm.
		return this.create(strRcvCert, null, strOrgFileNm, strSaveFileNm, bExist);
	}


	/** 파일 PKCS#7 암호화-전자서명 생성
	 @param  strRcvCert  수신자 공개키 인증서
	 @param  strOrgData  데이터 원문(String) or 원본 파일 이름
	 @param  strOrgFileNm   원본 파일 이름 (원문 입력시 파일 이름 ignore)
	 @param  strSaveFileNm  생성된 PKCS#7 메시지를 저장할 파일 이름(NULL일때 생수값이 P7EnvelopedMessage로 저장)
	 @return  성공시 true, 실패시 false
	 */
	public boolean create(String strRcvCert, String strOrgData, String strOrgFileNm, String strSaveFileNm, boolean bExist) {
		slog("# create(file) input \n" + "- 수신자 인증서(RcvCert):" + strRcvCert +
				".\n- 원문 길이:[" + dataLength(strOrgData) + "],\n- 원문파일명:[" + strOrgFileNm + "]" +
				", - Msg저장파일명:[" + strSaveFileNm + "]");
		//file 존재 여부 확인  & 파일 overwrite 확인
		try {

			// When strOrgData is given, strOrgFileNm is never checked or read.
			if (strOrgData == null) {
				File orgFile = new File(strOrgFileNm);
				if (!orgFile.isFile()) {

					log("# 원본 파일이 존재하지 않습니다. file name=[" + strOrgFileNm + "]");
					errlog("# 원본 파일이 존재하지 않습니다.");
					return false;
				}
			}

			if (strSaveFileNm != null) {
				File saveFile = new File(strSaveFileNm);
				if (saveFile.isFile()) {
					log("# 메시지 저장 파일이 존재합니다. file name=[" + strSaveFileNm + "]");

					if (!bExist) {
						log("# 메시지 저장 파일이 존재합니다. file name=[" + strSaveFileNm + "]");
						errlog("# 메시지 저장 파일이 존재합니다. file name=[" + strSaveFileNm + "]");
						return false;
					} else {
						log("# 메시지 저장 파일이 존재합니다. 덮어씌웁니다.");
						// The existing file is emptied before encryption runs, so if a later step
						// fails an empty file is left behind.
						saveFile.delete();
						saveFile.createNewFile();
					}
				}
			}
		} catch (Exception e) {
			errlog(null, "# create(file) input \n" + "-수신자 인증서(RcvCert):" + strRcvCert +
					".\n- 원문 길이:[" + dataLength(strOrgData) + "],\n- 원문파일명:[" + strOrgFileNm + "]" +
					", - Msg저장파일명:[" + strSaveFileNm + "]");

			errlog(e, "create(file) File Check Exception");
			return false;
		}

		// This 1024-byte array is replaced when a file is read. It is only passed to encryption
		// when strOrgData is null.
		byte[] buffer = new byte[1024];
		if (strOrgData == null) {
			//-----------------------------------------
			// 원본파일 읽어오기
			//-----------------------------------------
			long startTime = System.currentTimeMillis();
			try {

				FileInputStream fi = new FileInputStream(strOrgFileNm);
				// available() is used as the file size. The int cast limits input to int range.
				// With 2500 bytes, passes 0 and 1 read 1024 bytes each, and pass 2 reads the
				// remaining 452 and stops. With 0 bytes, the first pass reads 0 and stops.
				long fileSize = fi.available();

				int iBuf = 1024;

				buffer = new byte[(int) fileSize];
				slog("# 원본 파일 크기 : [" + fi.available() + "]byte");

				boolean bExit = false;
				for (int i = 0; !bExit; i++) {

					if ((i + 1) * iBuf <= fileSize) {
						fi.read(buffer, i * iBuf, iBuf);
					} else {
						int iRest = (int) fileSize - i * iBuf;
						fi.read(buffer, i * iBuf, iRest);
						bExit = true;
					}
				}
				fi.close();

			} catch (Exception e) {
				errlog(null, "# create(file) input \n" + "- 수신자 인증서(RcvCert):" + strRcvCert +
						".\n- 원문 길이:[" + dataLength(strOrgData) + "],\n- 원문파일명:[" + strOrgFileNm + "]" +
						", - Msg저장파일명:[" + strSaveFileNm + "]");

				errlog(e, "create(file) File Read Exception");
				return false;
			}
			long endTime = System.currentTimeMillis();
			slog("# 원본파일 읽는 데 걸린 시간 : " + (endTime - startTime) + "ms");
		}


		//-----------------------------------------
		// PKCS#7 파일 암호화-전자서명 생성
		//-----------------------------------------
		long startTime = System.currentTimeMillis();
		String envelopedMsg = null;
		try {

			PKCS7Util p7 = new PKCS7Util();
			envelopedMsg = p7.genEnvelopedData(CertUtil.pemToDer(strRcvCert),
					(strOrgData == null) ? buffer : strOrgData.getBytes());
			if (envelopedMsg == null) {
				log("# create(file) 파일 PKCS#7 메시지 생성 실패(NO)");
				errlog("# create(file) 파일 PKCS#7 메시지 생성 실패(NO)");
				return false;
			}
		} catch (Exception e) {
			errlog(null, "# create(file) input \n" + "- 수신자 인증서(RcvCert):" + strRcvCert +
					".\n- 원문 길이:[" + dataLength(strOrgData) + "],\n- 원문파일명:[" + strOrgFileNm + "]" +
					", - Msg저장파일명:[" + strSaveFileNm + "]");


			errlog(e, "create(file) PKCS#7 메시지 생성 Exception");
			return false;

		}

		long endTime = System.currentTimeMillis();
		slog("# PKCS#7 파일 암호화-전자서명 생성하는 데 걸린 시간 : " + (endTime - startTime) + "ms");
		//-----------------------------------------
		// PKCS#7 메시지 파일로 저장
		//            (파일 저장값이 null일 때는 P7EnvelopedMessage 값을 세팅한다.)
		//-----------------------------------------
		if (strSaveFileNm != null) {
			startTime = System.currentTimeMillis();
			try {

				BufferedWriter fo = new BufferedWriter(new FileWriter(strSaveFileNm, false));
				// Writes envelopedMsg without its last character: length() - 1 characters go to
				// the file.
				fo.write(envelopedMsg, 0, envelopedMsg.length() - 1);
				fo.flush();
				fo.close();

			} catch (Exception e) {
				errlog(null, "# create(file) input \n" + "- 수신자 인증서(RcvCert):" + strRcvCert +
						".\n- 원문 길이:[" + dataLength(strOrgData) + "],\n- 원문파일명:[" + strOrgFileNm + "]" +
						", - Msg저장파일명:[" + strSaveFileNm + "]");

				errlog(e, "create(file) PKCS#7 Message File Save Exception");
				return false;
			}

			endTime = System.currentTimeMillis();
			slog("# PKCS#7 메시지 파일로 저장하는 데 걸린 시간 : " + (endTime - startTime) + "ms");

		} else {
			// Without a save file name, the result is kept for getP7EnvelopedMessage(). A file
			// save leaves any earlier value in place.
			p7EnvelopedMsg = envelopedMsg;
		}

		envelopedMsg = null;
		return true;
	}

	/** 파일 PKCS#7 암호화-전자서명 생성에 대한 getter 함수.
	 * @return P7EnvelopedMessage 값
	 */
	public String getP7EnvelopedMessage() {
		return p7EnvelopedMsg;
	}


	/**P7 Enveloped Message 검증 함수
	 * @param  iKeyOrder  수신자 공개키 index
	 * @param  iKeyType  수신자 키타입 (0-가입자 서명용, 2-가입자 암호용)
	 * @param  strMsgFileNm   PKCS#7 메시지 파일 이름
	 * @param  strOrgFileNm  PKCS#7 서명 검증 Data 저장 파일 이름
	 * @return 성공시 true, 실패시 false
	 */
	public boolean verify(int iKeyOrder, int iKeyType, String strMsgFileNm, String strOrgFileNm, boolean bExist) {

		// Null message data makes the six-argument verify read the envelope from strMsgFileNm.
		return this.verify(iKeyOrder, iKeyType, null, strMsgFileNm, strOrgFileNm, bExist);
	}

	/** P7 Enveloped Message 검증 함수
	 * @param  iKeyOrder  수신자 공개키 index
	 * @param  iKeyType  수신자 키타입 (0-가입자 서명용, 2-가입자 암호용)
	 * @param  strMsgData  P7EnvelopedMessage 값
	 * @param  strMsgFileNm   PKCS#7 메시지 파일 이름
	 * @param  strOrgFileNm   PKCS#7 서명 검증 Data 저장 파일 이름
	 * @return 성공시 true, 실패시 false
	 */
	public boolean verify(int iKeyOrder, int iKeyType, String strMsgData, String strMsgFileNm, String strOrgFileNm, boolean bExist) {
		slog("# verify(file) input \n" +
				"- KeyOrder:[" + iKeyOrder + "], KeyType:[" + iKeyType + "]," +
				"\n- P7EnvelopedMsg:[" + strMsgData + "],\n- Msg파일명:[" + strMsgFileNm + "], - 원본저장파일명:[" + strOrgFileNm + "]");

		try {

			// 	메시지 파일 존재 여부 확인
			if (strMsgData == null) {
				File orgFile = new File(strMsgFileNm);
				if (!orgFile.isFile()) {

					log("# PKCS#7 Message 파일이 존재하지 않습니다. file name=[" + strMsgFileNm + "]");
					errlog("# PKCS#7 Message 파일이 존재하지 않습니다. file name=[" + strMsgFileNm + "]");
					return false;
				}
			}
			//-----------------------------------------
			// 파일 overwrite 확인
			//-----------------------------------------
			if (strOrgFileNm != null) {
				File saveFile = new File(strOrgFileNm);
				if (saveFile.isFile()) {

					// These notices go to standard output only, not to the log files.
					System.out.println("# 원본을 저장할 파일이 존재합니다. file name=[" + strOrgFileNm + "]");
					if (!bExist) {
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
					"- KeyOrder:[" + iKeyOrder + "], KeyType:[" + iKeyType + "]," +
					"\n- P7EnvelopedMsg:[" + strMsgData + "],\n- Msg파일명:[" + strMsgFileNm + "]" +
					", - 원본저장파일명:[" + strOrgFileNm + "]");

			errlog(e, "verify(file) File Check Exception");
			return false;
		}

		boolean bChkSign = false;
		PKCS7Util p7 = null;

		long startTime = System.currentTimeMillis();
		try {
			p7 = new PKCS7Util();

			if (strMsgData == null) {
				// The file variant receives the output file name itself. The trailing 0 is passed
				// through as is.
				bChkSign = p7.verifyFromFile(strMsgFileNm, strOrgFileNm, secu.getDerPriInfo(iKeyOrder, iKeyType), secu.getPasswd2(iKeyOrder), 0);
			} else {
				bChkSign = p7.verify(strMsgData, secu.getDerPriInfo(iKeyOrder, iKeyType), secu.getPasswd2(iKeyOrder));
			}

			if (!bChkSign) {
				log("# 파일 PKCS#7 메시지 검사 실패(NO)");
				errlog("# 파일 PKCS#7 메시지 검사 실패(NO)");
				strMsgData = null;
				return false;
			} else {
				log("# 파일 PKCS#7 메시지 검사 성공(OK) (Msg 파일명 : [" + strMsgFileNm + "])" );
			}

			// For a message read from file, the method returns here. The save block below then
			// runs only for in-memory messages, and byteMsg is not updated on this path.
			if (strMsgData == null) {
				return true;
			}
			strMsgData = null;
		} catch (Exception e) {
			errlog(null, "# verify(file) input \n" +
					"- KeyOrder:[" + iKeyOrder + "], KeyType:[" + iKeyType + "]," +
					"\n- P7EnvelopedMsg:[" + strMsgData + "],\n- Msg파일명:[" + strMsgFileNm + "]" +
					", - 원본저장파일명:[" + strOrgFileNm + "]");

			errlog(e, "verify(file) PKCS#7 Verification Exception");
			return false;
		}

		long endTime = System.currentTimeMillis();
		slog("# PKCS#7 메시지 파일 복호화하는 데 걸린 시간 : " + (endTime - startTime) + "ms");


		//-----------------------------------------
		// 원문 파일 저장
		//-----------------------------------------

		if (bChkSign && p7 != null) {
			if (strOrgFileNm == null) {
				byteMsg = p7.getRecvData();
				return true;
			} else {
				startTime = System.currentTimeMillis();
				try {

					// When bExist is true, an existing file was already deleted and recreated
					// empty above, so append mode writes into an empty file.
					FileOutputStream fo = new FileOutputStream(strOrgFileNm, bExist);

					fo.write(p7.getRecvData());
					fo.flush();
					fo.close();

				} catch (Exception e) {
					errlog(null, "# verify(file) input \n" +
							"- KeyOrder:[" + iKeyOrder + "], KeyType:[" + iKeyType + "]," +
							"\n- P7EnvelopedMsg:[" + strMsgData + "],\n- Msg파일명:[" + strMsgFileNm + "]" +
							", - 원본저장파일명:[" + strOrgFileNm + "]");

					errlog(e, "verify(file) PKCS#7 Verification File Save Exception");
					return false;
				}

				endTime = System.currentTimeMillis();
				slog("# PKCS#7 메시지 파일 쓰는 데 걸린 시간 : " + (endTime - startTime) + "ms");
			}
		}

		return true;

	}


	/** P7 Enveloped Message 검증에 대한 getter 함수.
	 * @return 원문 Data
	 */
	public String getOrgData() {
		// byteMsg is set only by the six-argument verify with an in-memory message and a null
		// output file. Before that, new String(null) throws NullPointerException.
		return new String(byteMsg);
	}

	/** P7 Enveloped Message 검증에 대한 getter 함수.
	 * @return 원문 Data Bytes
	 */
	public byte[] getOrgDataBytes() {
		return byteMsg;
	}

	/** P7 Enveloped Message 검증에 대한 getter 함수.
	 * @param msg PKCS#7 Envelope 메시지
	 * @return 원문 Data Bytes
	 */
	public byte[] getOrgData(String msg) {
		return byteMsg;
	}

	/** P7 Enveloped Message 검증에 대한 getter 함수.
	 * @return 원문 Data
	 */
	public String getMsgData() {
		return new String(byteMsg);
	}

	/** P7 Enveloped Massage 검증에 대한 Byte getter 함수.
	 * @return 원문 Data Bytes
	 */
	public byte[] getMsgDataBytes() {
		return byteMsg;
	}

	/** P7 Enveloped Massage 검증에 대한 Byte getter 함수.
	 * @param msg PKCS#7 Envelope 메시지
	 * @return 원문 Data Bytes
	 */
	public byte[] getMsgData(String msg) {
		return byteMsg;
	}

	private static String dataLength(String data) {
		// Logs the character count instead of the content. Null input is shown as "null".
		return (data == null) ? "null" : String.valueOf(data.length());
	}

	/**
	 * Prints to standard output always, and to the .out file when enabled.
	 */
	private void log(String msg) {
		System.out.println(msg);
		if (bOut) {
			outLog.println("[" + new Date() + "] " + msg);
		}
	}

	/**
	 * Writes to the .out file only, with no console output.
	 */
	private void slog(String msg) {
		if (bOut) {
			outLog.println("[" + new Date() + "] " + msg);
		}
	}

	/**
	 * Prints to standard output with a suffix, and to the .err file when enabled.
	 */
	private void errlog(String msg) {
		System.out.println(msg + "(Error-P7EnvelopedMessage)");
		if (bErr) {
			errLog.println("[" + new Date() + "] " + msg);
		}
	}

	/**
	 * With a null Throwable, the message goes only to the .err file. Otherwise it is printed to
	 * standard output, and the exception and stack trace are written only when bErr is set.
	 */
	private void errlog(Throwable e, String msg) {
		if (e == null) {
			if (bErr) {
				errLog.println("[" + new Date() + "] " + "Error-P7EnvelopedMessage " + msg);
			}
		} else {
			System.out.println(msg);
			if (bErr) {
				errLog.println("[" + new Date() + "] " + "Error-P7EnvelopedMessage " + msg);
				System.out.println(e);
				e.printStackTrace(errLog);
			}
		}
	}
}
