/*
 * Wraps one user certificate, held as DER bytes plus a CertUtil parser built from them, and offers
 * identity checks, validity checks and field getters on it, most of which turn exceptions into
 * false or null and write log lines. A certificate comes in as PEM through a constructor, or from
 * a directory server through getCert, which replaces the bytes, parser and cached DN that the
 * other methods read. Validation picks a path by certificate: government-organisation certificates
 * go to VrfGccCert or VrfGccUserID, the rest to CertUtil, with endpoints and lists read from Secu.
 * isValidEPost and isValidNafis leave a result message that getErrorMsg and printLoginInfo read
 * later, so they must run first.
 */
package secu.lib;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;

import secu.dbaccess.DBAccessMgr;

import signgate.crypto.util.Base64Util;
import signgate.crypto.util.CertUtil;
import signgate.crypto.util.LDAPUtil;

/**
 * Instances carry state between calls: byteCertificate, certUtil, DN and the result message change
 * as methods run, so a call's outcome depends on which certificate the earlier calls left loaded.
 */
public class CertInfo {

	private Secu secu = null;
	private PrintWriter outLog, errLog;
	private boolean bOut, bErr;
	/**
	 * Parser for byteCertificate; the two are set together in the constructors and getCert, and
	 * most methods test only byteCertificate before calling into it.
	 */
	private CertUtil	certUtil	= null;
	private byte[] byteCertificate 	= null;
	/**
	 * DN of the certificate last fetched by getCert; isValid(String) compares against it to skip a
	 * repeat directory lookup.
	 */
	private String DN		= null;
	/**
	 * Holds "|field1|subjectDN|serial|" plus error text after isValidEPost, or plain failure text
	 * after isValidNafis; getErrorMsg returns it in preference to CertUtil's message.
	 */
	private String strIsValidErrMsg = null;	// isValidEPost() strIsValidErrMsg
	/**
	 * printLoginInfo reads this to decide whether to add its generic failure suffix.
	 */
	private boolean bGetErrorMsg = false;	// isValidEPost()에서 strIsValidErrMsg 안에 getErrorMsg() 결과가 들어갔으면 true
	/**
	 * Compared with the first 18 characters of the certificate's policy OID, which is each entry's
	 * length; a shorter OID makes substring throw, and the caller returns false. Index i pairs
	 * with the 1-based secu.getCertIP(i+1) and getCertPORT(i+1).
	 */
	private final String[] CERTORG = {"1.2.410.200004.5.2","1.2.410.200004.5.3","1.2.410.200004.5.1","1.2.410.200004.5.3","1.2.410.200004.5.4"};
	/**
	 * Issuer names matched, lower-cased, against the o= component of a DN in getCert; ORGLDAP at
	 * the same index gives the directory host to query.
	 */
	private final String[] ORGNAME = {"kica","yessign","signkorea","ncasign","crosscert"};
	private final String[] ORGLDAP = {"ldap.signgate.com","203.233.91.35","dir.signkorea.com","ds.nca.or.kr","dir.crosscert.com"};

/**
* CertInfo()
* 초기화
*/
	public CertInfo(Secu secu, String strCert)
	{
		// Logging needs secu, so it is set first; a PEM parse failure is only logged, leaving
		// byteCertificate null (or certUtil null if only the parser fails), and most later calls
		// then report failure instead of throwing.
		this.secu = secu;
		initLog(this.secu.getLogNO());

		try
		{
			byteCertificate	= CertUtil.pemToDer(strCert);
			certUtil = new CertUtil(byteCertificate);
		}
		catch(Exception e)
		{
			log("CertInfo Construct Exception.");
			errlog(e,"CertInfo Construct Exception.");
		}
	}

	public CertInfo(Secu secu)
	{
		// Creates an instance with no certificate; one must be loaded through getCert or
		// isValid(String) before the other checks can succeed.
		this.secu = secu;
		initLog(this.secu.getLogNO());
	}

/*
* CertInfo()
* 초기화
*/
	public CertInfo(Secu secu, String strCert, int logNo)
	{
		// Same as the first constructor except that log settings come from the given logNo instead
		// of secu.getLogNO().
		this.secu = secu;
		initLog(logNo);

		try
		{
			byteCertificate	= CertUtil.pemToDer(strCert);
			certUtil = new CertUtil(byteCertificate);
		}
		catch(Exception e)
		{
			log("CertInfo Construct Exception.");
			errlog(e,"CertInfo Construct Exception.");
		}
	}

	private void initLog(int logNo) {

		// Path and flags for logNo come from Secu; the flags decide which writers open, and outLog
		// or errLog stays null when its flag is off.
		String logFilePath = secu.getLogFilePath(logNo);
		bOut = secu.getOutFlag(logNo);
		bErr = secu.getErrFlag(logNo);

		// Creates the directory named by the path minus its last 9 characters, then the full path;
		// mkdir makes a single level each time.
		File fileLoc = new File(logFilePath.substring(0, logFilePath.length()-9));
		if (fileLoc.exists() == false) fileLoc.mkdir();
		fileLoc = new File(logFilePath);
		if (fileLoc.exists() == false) fileLoc.mkdir();

		// The file base name comes from a separate Secu call; ".out" and ".err" are appended
		// below.
		logFilePath	= secu.getLogFileName(logNo);

		if (bOut == true) {
			try{
				// Opened in append mode with autoflush, so each println reaches the file at once;
				// if opening fails, output goes to stderr instead.
				outLog = new PrintWriter(new FileWriter(logFilePath + ".out", true),  true);
			}catch(IOException e){
				System.err.println("Can't open the log file: " + logFilePath);
				outLog = new PrintWriter(System.err);
			}
		}

		if (bErr == true) {
			try{
				errLog = new PrintWriter(new FileWriter(logFilePath + ".err", true),  true);
			}catch(IOException e){
				System.err.println("Can't open the log file: " + logFilePath);
				errLog = new PrintWriter(System.err);
				return;
			}
		}
	}

/**
* ValidateUserID(String ,String)
* 신원확인 검사 모듈
* boolean	= ValidateUserID(String identityValue, String  strRand) 식별번호, random값
*/
	public boolean ValidateUserID(String idn, String rand) {

		// Passes an empty name and turns the issuer endpoint lookup off, so CertUtil gets a null
		// host and port 0, and a null rand is still accepted.
		return ValidateUserID(idn,"",rand,false);
	}


/**
* ValidateUserID(String ,String ,String )
* 신원확인 검사 모듈
* boolean	= ValidateUserID(String identityValue, String name, String  strRand) 식별번호, 이름, random값
*/
	public boolean ValidateUserID(String idn, String name, String rand) {

		// Turns the endpoint lookup on, so the policy OID must match a CERTORG entry with a
		// configured host and port, and rand must be present.
		return ValidateUserID(idn,name,rand,true);
	}

/**
* ValidateUserID(String ,String ,String ,boolean )
* 신원확인 검사 모듈
* boolean	= ValidateUserID(String identityValue, String name, String  strRand, boolean bIPCheck)
*/

	public boolean ValidateUserID(String idn, String name, String rand, boolean bIPCheck) {
		 slog("#==================== 신원 확인 검사 모듈 ====================#");
		 slog("# ValidateUserID input \n- identity Value(idn)["+idn+"]-["+(idn == null ? 0 : idn.length())+"] \n- Name(name)["+name+"]-["+name.length()+"] \n- rand Value(rand)["+rand+"]-["+(rand == null ? 0 : rand.length())+"]");

		try {
			//use for IPCheck
			String		OID 		= null;
			String		IP 			= null;
			int		PORT 			= 0;

			// Checks run in order: certificate present, idn present and 13 or 10 characters long,
			// then (with bIPCheck) the issuer endpoint; the first failure returns false.
			if (byteCertificate == null) { //byteCertificate check
				log("# 신원확인 검사 실패(NO); byteCertificate==null");
				errlog(null,"# 신원확인 검사 실패(NO); byteCertificate==null"+" \n"
							+"- identity Value:["+idn+"]-["+idn.length()+"]\n"
								+"-rand Value:["+rand+"]-["+rand.length()+"]");

				return false;
			}

			if (idn == null) { //idn check
				log("# 신원확인 검사 입력값 오류(NO); idn==null");
				errlog(null,"# 신원확인 검사 입력값 오류(NO); byteCertificate==null"+" \n"
							+"- identity Value:["+idn+"]-["+idn.length()+"]\n"
								+"-rand Value:["+rand+"]-["+rand.length()+"]");
				return false;
			}
			else {
					 // Only lengths 13 and 10 pass; for example a 12-character value returns false
					 // here.
					 if(!(idn.length()==13||idn.length()==10)) {
							log("# 신원확인 검사 입력값 오류(NO); idn==wong data");
							errlog(null,"# 신원확인 검사 입력값 오류(NO); byteCertificate==null"+" \n"
										+"- identity Value:["+idn+"]-["+idn.length()+"]\n"
											+"-rand Value:["+rand+"]-["+rand.length()+"]");
							return false;
					 }
			}

			OID		= certUtil.getPolicyOid();

			boolean bChkValid 	= false;
			int i = 0;

			// On a match, setting i to 5 ends the loop; the increment then leaves i at 6. When
			// bIPCheck is false the loop is skipped and i stays 0, which the rand test below
			// depends on.
			if(bIPCheck) {
				for(i=0; i<5; i++ ) {
					if(CERTORG[i].equals(OID.substring(0, 18))) {
						IP = secu.getCertIP(i+1);
						PORT = Integer.parseInt(secu.getCertPORT(i+1));
						log("# 신원 확인 검사 ;[i] = "+i+";[IP]="+IP+";[PORT]="+PORT);
						i = 5;
					}
				}

				// An unmatched OID, or a port configured as 0, ends the check here.
				if(IP == null || PORT == 0) // OID check
				{
					log("# 신원확인 검사 실패(NO); OID ==wong data; "+OID);
					errlog(null,"# 신원확인 검사 실패(NO); byteCertificate==null"+" \n"
								+"- identity Value:["+idn+"]-["+idn.length()+"]\n"
									+"-rand Value:["+rand+"]-["+rand.length()+"]");
					return false;
				}
			}

			// With rand present, its Base64-decoded bytes go to CertUtil; without the endpoint
			// lookup the host and port are null and 0.
			if(rand != null) { //신규발급 인증 받았을 경우 체크
				if(bIPCheck){
					bChkValid = certUtil.ValdateUserID(idn, name, Base64Util.decode(rand), IP, PORT);
				}
				else {
					bChkValid = certUtil.ValdateUserID(idn, name, Base64Util.decode(rand), null, 0);
				}
			}
			else if(rand == null && i == 0) {
				bChkValid = certUtil.ValdateUserID(idn, name, null, IP, PORT);
			}
			else {
				log("# 신원확인 신규 발급 인증서가 아님");
				errlog(null,"# 신원확인 신규 발급 인증서가 아님; byteCertificate==null"+" \n"
							+"- identity Value:["+idn+"]-["+idn.length()+"]\n"
								+"-rand Value:["+rand+"]-["+rand.length()+"]");
				return false;
			}

			if(bChkValid)
			{ //성공
				slog("# 신원확인 성공(OK)");
				return true;
			}
			else
			{ //실패
				// The reason text is CertUtil's last error message.
				log("# 신원확인 실패(NO). Reason:["+certUtil.getErrorMsg()+"]");

				if(byteCertificate == null) {
					errlog("# 신원확인 검사 실패(NO) - byteCertificate=null;");
					errlog(null,"# 신원확인 검사 실패(NO); byteCertificate==null"+" \n"
								+"- identity Value:["+idn+"]-["+idn.length()+"]\n"
									+"-rand Value:["+rand+"]-["+rand.length()+"]");
				}
				else {
					errlog("# 신원확인 검사 실패(NO). Reason:["+certUtil.getErrorMsg()+"]");
					errlog(null,"# 신원확인 검사 실패(NO); byteCertificate==null"+" \n"
								+"- identity Value:["+idn+"]-["+idn.length()+"]\n"
									+"-rand Value:["+rand+"]-["+rand.length()+"]");
				}

				return false;
			}
		}catch(Exception e){
			 // The catch logs the certificate in PEM form and the inputs; that logging has its own
			 // try, because building these lines can throw as well.
			 try {
				if(byteCertificate != null) {
					String	pemCert	= CertUtil.derToPem(byteCertificate);
					errlog(null,"# identity confirmation chk - ValidateUserID에 사용된 PEM Type 인증서\n-[" + pemCert+"]-["+pemCert.length()+"]");
				}
				else {
					errlog(null,"# identity confirmation chk - ValidateUserID에 사용된 PEM Type 인증서 - none(null)");
				}
				errlog(null,"# identity confirmation chk - identity Value:["+idn+"]-["+idn.length()+"]\n"
							+"-rand Value:["+rand+"]-["+rand.length()+"]");
			 }catch(Exception ee){
				errlog("# The identity confirmation  chk - ValidateUserID(String, String) Exception");
			 }	

			log("ValidateUserID the identity confirmation chk Exception.");
			errlog(e,"ValidateUserID Exception - the identity confirmation chk.");
			return false;
		}
	}

	// 본인확인 모듈
	public boolean ValidateUserIDGCC(String idn, String name, String rand) {
		log("#==================== 신원 확인 검사 모듈 ==============================#");

		boolean bChkValid 	= false;
		boolean bChkGcc		= false;
		String	OID		= null;
		int i;
		try {
			String	IP 	= null;
			int		PORT 			= 0;

			if(byteCertificate == null) {
				log("# 신원확인 검사 실패(NO); byteCertificate==null");
				errlog(null,"# 신원확인 검사 실패(NO); byteCertificate==null"+" \n"
							+"- identity Value:["+idn+"]-["+idn.length()+"]\n"
									+"-rand Value:["+rand+"]-["+rand.length()+"]");

				return false;
			}
			// 인증기관 체크
			bChkGcc		= getCertInfoDN();
			// Certificates whose subject organisation passes getCertInfoDN go to VrfGccUserID with
			// the PEM and idn only, so name and rand are unused on that path; all others take the
			// CertUtil path below.
			if(!bChkGcc){
				//use for IPCheck
				slog("# ValidateUserID input \n- identity Value(idn)["+idn+"]-["+idn.length()+"] \n- Name(name)["+name+"]-["+name.length()+"] \n- rand Value(rand)["+rand+"]-["+(rand == null ? 0 : rand.length())+"]");

				if(idn == null) { //idn check
					log("# 신원확인 검사 입력값 오류(NO); idn==null");
					errlog(null,"# 신원확인 검사 입력값 오류(NO); byteCertificate==null"+" \n"
								+"- identity Value:["+idn+"]-["+idn.length()+"]\n"
										+"-rand Value:["+rand+"]-["+rand.length()+"]");
					return false;
				}
				OID		= certUtil.getPolicyOid();

				// Here the loop breaks on a match, so i is the matched index 0–4, or 5 when
				// nothing matches.
				for(i=0; i<5; i++ ) {
					if(CERTORG[i].equals(OID.substring(0, 18))) {
						IP = secu.getCertIP(i+1);
						PORT = Integer.parseInt(secu.getCertPORT(i+1));
						log("# 신원 확인 검사 ;[i] = "+i+";[IP]="+IP+";[PORT]="+PORT);
						break;
					}
				}

				// Unlike ValidateUserID, a missing endpoint does not fail; CertUtil is then called
				// with a null host and port 0.
				if(IP==null||PORT==0) // OID check
				{
					IP = null;
					PORT = 0;
				}

				// A null rand is accepted only when the OID matched the first CERTORG entry (i ==
				// 0); for example a match at index 2 with a null rand returns false, while a
				// present rand is decoded and used for any i.
				if(rand==null&&i!=0) {
					log("# 신원확인 신규 발급 인증서가 아님");
					errlog(null,"# 신원확인 신규 발급 인증서가 아님; byteCertificate==null"+" \n"
								+"- identity Value:["+idn+"]-["+idn.length()+"]\n"
									+"-rand Value:["+rand+"]-["+rand.length()+"]");
					return false;
				}
				else if(rand == null) {
					bChkValid = certUtil.ValdateUserID(idn, name, null, IP, PORT);
				}
				else {
					bChkValid = certUtil.ValdateUserID(idn, name, Base64Util.decode(rand), IP, PORT);
				}
			}
			else{
				VrfGccUserID vGcc = new VrfGccUserID(secu);
				bChkValid = vGcc.ValidateUserID(CertUtil.derToPem(byteCertificate),idn);
			}

			if(bChkValid)
			{ //성공
				log("# 신원확인 성공(OK)");
				return true;
			}
			else
			{ //실패
				log("# 신원확인 실패(NO). Reason:["+certUtil.getErrorMsg()+"]");

				if(byteCertificate == null) {
					errlog("# 신원확인 검사 실패(NO) - byteCertificate=null;");
				}
				else {
					errlog("# 신원확인 검사 실패(NO). Reason:["+certUtil.getErrorMsg()+"]");
				}
				return false;
			}
		}
		catch(Exception e){
			try {
				if(byteCertificate != null) {
					String	pemCert	= CertUtil.derToPem(byteCertificate);
					errlog(null,"# identity confirmation chk - ValidateUserID에 사용된 PEM Type 인증서\n-[" + pemCert+"]-["+pemCert.length()+"]");
				}
				else {
					errlog(null,"# identity confirmation chk - ValidateUserID에 사용된 PEM Type 인증서 - none(null)");
				}
				// Inputs are logged only on the CertUtil path, the same path that logged them on
				// entry.
				if(!bChkGcc){
				errlog(null,"# identity confirmation chk - identity Value:["+idn+"]-["+idn.length()+"]\n"
							+"-rand Value:["+rand+"]-["+rand.length()+"]");
				}
			}catch(Exception ee){
				errlog("# The identity confirmation  chk - ValidateUserID(String, String) Exception");
			}

			log("ValidateUserID the identity confirmation chk Exception.");
			errlog(e,"ValidateUserID Exception - the identity confirmation chk.");
			return false;
		}
	}
	// 본인확인 모듈

/**
* isValid
* 인증서 유효성 검사 모듈
* boolean	= isValid()
*/

	public boolean isValid() {
		try {
			if(byteCertificate == null) { //byteCertificate check
				 log("# 인증서 유효성 검사 실패(NO); byteCertificate==null");
				 errlog("# 인증서 유효성 검사 실패(NO); byteCertificate==null");
				 return false;
			}
			// Uses CertUtil.isValid() with no arguments; success goes only through slog, so
			// nothing is written unless the out flag is on.
			boolean bChkValid = certUtil.isValid();
			if(bChkValid)
			{ //성공
				slog("# 인증서 유효성 검사 성공(OK)");
				return true;
			}
			else
			{ //실패
				log("# 인증서 유효성 검사 실패(NO). Reason:["+certUtil.getErrorMsg()+"]");

				if(byteCertificate == null) {
					errlog("# 인증서 유효성 검사 실패(NO) - byteCertificate=null;");
				}
				else {
					errlog("# 인증서 유효성 검사 실패(NO). Reason:["+certUtil.getErrorMsg()+"]");
				}

				return false;
			}
		}catch(Exception e){
			try {
				if(byteCertificate != null) {
					String	pemCert	= CertUtil.derToPem(byteCertificate);
					errlog(null,"# Certificate validation chk - isValid에 사용된 PEM Type 인증서 \n-[" + pemCert+"]-["+pemCert.length()+"]");
				}
				else {
					errlog(null,"# Certificate validation chk - isValid에 사용된 PEM Type 인증서 - none(null)");
				}
			} catch (Exception ee) {
				errlog("# Certificate validation chk - isValid(DER Type 인증서) Exception");
			}

			log("isValid Certificate validation chk Exception.");
			errlog(e,"isValid Exception - Certificate validation chk.");
			return false;
		}
	}

	public boolean isValidGCC(){
		try {
			if(byteCertificate == null) { //byteCertificate check
				 log("# 인증서 유효성 검사 실패(NO); byteCertificate==null");
				 errlog("# 인증서 유효성 검사 실패(NO); byteCertificate==null");
				 return false;
			}

			boolean bChkValid 	= false;
			// The subject organisation picks the checker: VrfGccCert with Secu and the PEM for the
			// government organisation, otherwise CertUtil against the CRL location in
			// secu.crlPath.
			boolean bChkGcc		= getCertInfoDN();
			if(bChkGcc){
				bChkValid	= VrfGccCert.vrfCert(secu,CertUtil.derToPem(byteCertificate));
			}
			else{
				bChkValid	= certUtil.isValid(secu.crlPath);
			}

			// The PEM form and DN are logged on every outcome that does not throw, before the
			// result is tested.
			String	tmpCert	= CertUtil.derToPem(byteCertificate);
			log("# certificate validation chk - isValid에 사용된 PEM Type 인증서 -\n ["+tmpCert+"]-["+tmpCert.length()+"]");
			log("# certificate validation chk - isValid에 사용된 USER DN - ["+getCertDN()+"]");

			if(bChkValid)
			{ //성공
				log("# 인증서 유효성 검사 성공(OK)");


				// 정책 OID 유효성 검사

				String[] OID	= secu.getCertOID();
				// A valid certificate must also carry one of the policy OIDs configured in Secu;
				// isValidPolicyOid logs its own failure details.
				boolean bChkOIDValid = isValidPolicyOid(OID);

				if(!bChkOIDValid) {
					return false;
				}
				return true;
			}
			else
			{ //실패
				log("# 인증서 유효성 검사 실패(NO). Reason:["+certUtil.getErrorMsg()+"]");

				if(byteCertificate == null) {
					errlog("# 인증서 유효성 검사 실패(NO) - byteCertificate=null;");
				}
				else {
					errlog("# 인증서 유효성 검사 실패(NO). Reason:["+certUtil.getErrorMsg()+"]");
					errlog("# 인증서 유효성 검사 실패(NO) PEM Type 인증서 -\n ["+tmpCert+"]-["+tmpCert.length()+"]");
					errlog("# 인증서 유효성 검사 실패(NO) USER DN - ["+getCertDN()+"]");
				}

				return false;
			}
		}catch(Exception e){
			try {
				if(byteCertificate != null) {
					String	pemCert	= CertUtil.derToPem(byteCertificate);
					errlog(null,"# Certificate validation chk - isValid에 사용된 PEM Type 인증서 \n-[" + pemCert+"]-["+pemCert.length()+"]");
				}
				else {
					errlog(null,"# Certificate validation chk - isValid에 사용된 PEM Type 인증서 - none(null)");
				}
			} catch (Exception ee) {
				errlog("# Certificate validation chk - isValid(DER Type 인증서) Exception");
			}

			log("isValid Certificate validation chk Exception.");
			errlog(e,"isValid Exception - Certificate validation chk.");
			return false;
		}
	}

/**
* isValid(String, String)
* 인증서 유효성 검사 모듈
* boolean	= isValid(String strLDAP_IP, String strCRL)
*/

	public boolean isValid(String strLDAP_IP, String strCRL) {
		try {
			if(byteCertificate == null) { //byteCertificate check
				 log("# 인증서 유효성 검사 실패(NO); byteCertificate==null");
				 errlog("# 인증서 유효성 검사 실패(NO); byteCertificate==null");
				 return false;
			}

			// Host and CRL arguments go to CertUtil unchanged; unlike isValid(), an exception here
			// is logged without its stack trace.
			boolean bChkValid = certUtil.isValid(strLDAP_IP, strCRL);

			if(bChkValid)
			{ //성공
				log("# 인증서 유효성 검사 성공(OK)");
				return true;
			}
			else
			{ //실패
				log("# 인증서 유효성 검사 실패(NO). Reason:["+certUtil.getErrorMsg()+"]");

				if(byteCertificate == null) {
					errlog("# 인증서 유효성 검사 실패(NO) - byteCertificate=null;");
				}
				else {
					errlog("# 인증서 유효성 검사 실패(NO). Reason:["+certUtil.getErrorMsg()+"]");
				}

				return false;
			}
		}catch(Exception e){
			try {
				if(byteCertificate != null) {
					String	pemCert	= CertUtil.derToPem(byteCertificate);
					errlog(null,"# Certificate validation chk - isValid에 사용된 PEM Type 인증서 \n-[" + pemCert+"]-["+pemCert.length()+"]");
				}
				else {
					errlog(null,"# Certificate validation chk - isValid에 사용된 PEM Type 인증서 - none(null)");
				}
			} catch (Exception ee) {
				errlog("# Certificate validation chk - isValid(DER Type 인증서) Exception");
			}

			log("isValid Certificate validation chk Exception.");
			return false;
		}
	}

	/**
	* isValid(String, String, int)
	* 인증서 유효성 검사 모듈
	* boolean	= isValid(String strLDAP_IP, String strFilePath, int iGubun)
	*/

		public boolean isValid(String strLDAP_IP, String strFilePath,int iGubun) {
			try {
				if(byteCertificate == null) { //byteCertificate check
					 log("# 인증서 유효성 검사 실패(NO); byteCertificate==null");
					 errlog("# 인증서 유효성 검사 실패(NO); byteCertificate==null");
					 return false;
				}

				log("# dsIP : ["+strLDAP_IP+"]");

				// The path, iGubun and host go to CertUtil as given, with false as the first
				// argument; a failure reason is taken from CertUtil.
				boolean bChkValid = certUtil.isValid(false, strFilePath, iGubun, strLDAP_IP);

				if(bChkValid)
				{ //성공
					log("# 인증서 유효성 검사 성공(OK)");
					return true;
				}
				else
				{ //실패
					log("# 인증서 유효성 검사 실패(NO).. Reason:["+certUtil.getErrorMsg()+"]");

					if(byteCertificate == null) {
						errlog("# 인증서 유효성 검사 실패(NO) - byteCertificate=null;");
					}
					else {
						errlog("# 인증서 유효성 검사 실패(NO). Reason:["+certUtil.getErrorMsg()+"]");
					}

					return false;
				}
			}catch(Exception e){
				try {
					if(byteCertificate != null) {
						String	pemCert	= CertUtil.derToPem(byteCertificate);
						errlog(null,"# Certificate validation chk - isValid에 사용된 PEM Type 인증서 \n-[" + pemCert+"]-["+pemCert.length()+"]");
					}
					else {
						errlog(null,"# Certificate validation chk - isValid에 사용된 PEM Type 인증서 - none(null)");
					}
				} catch (Exception ee) {
					errlog("# Certificate validation chk - isValid(DER Type 인증서) Exception");
				}

				log("isValid Certificate validation chk Exception.");
				return false;
			}
		}

	/**
	* isValidEPost(String, String, int, int)
	* 인증서 유효성 검사 모듈 -- ePost용 --
	* boolean	= isValidEPost(String strLdapIp, String strFilePath, int iGubun, int iReadCfg)
	*/

		public boolean isValidEPost(String strLdapIp, String strFilePath, int iGubun, int iReadCfg) {
			// Writes no log lines itself; each outcome is recorded only in strIsValidErrMsg and
			// bGetErrorMsg, for printLoginInfo or getErrorMsg to read.
			try {
				if(byteCertificate == null) { //byteCertificate check
					 strIsValidErrMsg = "||||인증서가 없습니다.(Null Error)";
					 return false;
				}

				// The issuer test is a case-insensitive suffix match, done by upper-casing the
				// subject DN first.
				String strDn = certUtil.getSubjectDN().toUpperCase();
				boolean bChkKica = false;
				try{
					if(strDn.endsWith("O=KICA,C=KR")){
						bChkKica = true;
					}

					// A nonzero iReadCfg replaces the caller's host with Secu's entry at that
					// 1-based index; an empty configured value becomes null, which sends such a
					// certificate down the no-directory path.
					if(iReadCfg != 0){
						strLdapIp = secu.getCertIP(iReadCfg); // 이 정보가 넘어오면, 이 값을 최우선으로 해서 유효성 검사한다. 단, 아래 조건 충족해야 함.
						if("".equals(strLdapIp)) strLdapIp = null;
					}
				}
				catch(Exception de) {
					strIsValidErrMsg = "||||"+de.toString();

					return false;
				}

				// The message starts as "|field1|subjectDN|serial|", where field1 is a fixed
				// marker for other issuers or the directory host for the matched issuer; error
				// text is later appended after the last pipe.
				if(!bChkKica){
					strIsValidErrMsg = "|NO_KICA|"+certUtil.getSubjectDN()+"|"+certUtil.getSerialNumber()+"|";
				}
				else{
					strIsValidErrMsg = "|"+strLdapIp+"|"+certUtil.getSubjectDN()+"|"+certUtil.getSerialNumber()+"|";
				}

				// Other issuers, and the matched issuer with no host, are checked once with a null
				// host and no retry.
				if((strLdapIp==null&&bChkKica)||!bChkKica){// LDAP DS IP가 없는 KICA 인증서이거나, CA가 KICA가 아니면 DS 없이 검사
					try {
						boolean bChkValid = certUtil.isValid(false, strFilePath, iGubun,null);

						if(bChkValid)
						{ //성공
							return true;
						}
						else
						{ //실패
							// Appending CertUtil's message sets bGetErrorMsg, which stops
							// printLoginInfo from adding its generic suffix.
							strIsValidErrMsg = strIsValidErrMsg+certUtil.getErrorMsg();

							bGetErrorMsg = true;

							return false;
						}
					}
					catch(Exception e) {
						if(strIsValidErrMsg==null) {
							strIsValidErrMsg = "||||"+e.toString();
						}
						else {
							strIsValidErrMsg = strIsValidErrMsg+e.toString();
						}
						return false;
					}
				}
				else {
					try {
						boolean bChkValid = certUtil.isValid(false, strFilePath, iGubun,strLdapIp);

						if(bChkValid) {
							return true;
						}
						// 지정된 DS로 검사에 실패하면 DS 없이 다시 검사
						else {
							// A failed directory check is retried once without a directory, after
							// the first field is swapped for a retry marker.
							try {
								try {
									// Searching from index 2 skips the leading pipe and finds the
									// one closing the first field; for example "|host|CN=x|7|"
									// gives 5, leaving the marker followed by "|CN=x|7|".
									int i = strIsValidErrMsg.indexOf('|',2);
									strIsValidErrMsg = "|GO_KICA"+strIsValidErrMsg.substring(i);
								} catch(Exception ee) {
									// 구분자가 없으면 메시지를 그대로 둔다
								}

								bChkValid = certUtil.isValid(false, strFilePath, iGubun,null);

								if(bChkValid) {
									return true;
								}
								else {
									strIsValidErrMsg = strIsValidErrMsg+certUtil.getErrorMsg();

									bGetErrorMsg = true;

									return false;
								}
							} catch(Exception ee) {
								if(strIsValidErrMsg == null) {
									strIsValidErrMsg = "||||"+ee.toString();
								}
								else {
									strIsValidErrMsg = strIsValidErrMsg+ee.toString();
								}

								return false;
							}
						}
					} catch (Exception e) {
						if(strIsValidErrMsg == null) {
							strIsValidErrMsg = "||||"+e.toString();
						}
						else {
							strIsValidErrMsg = strIsValidErrMsg+e.toString();
						}

						// An exception from the directory check is appended to the message, then
						// the same marker swap and no-directory retry run; a failed retry falls
						// through to the final return false.
						try
						{
							try {
								int i = strIsValidErrMsg.indexOf('|',2);
								strIsValidErrMsg = "|GO_KICA"+strIsValidErrMsg.substring(i);
							} catch(Exception ee) {
								// 구분자가 없으면 메시지를 그대로 둔다
							}

							boolean bChkValid = certUtil.isValid(false, strFilePath, iGubun,null);

							if(bChkValid)
							{ //성공
								return true;
							}
							else
							{ //실패
								strIsValidErrMsg = strIsValidErrMsg+certUtil.getErrorMsg();
								bGetErrorMsg = true;
							}
						}
						catch(Exception ee) {
							if(strIsValidErrMsg == null) {
								strIsValidErrMsg = "||||"+ee.toString();
							}
							else {
								strIsValidErrMsg = strIsValidErrMsg+ee.toString();
							}

							return false;
						}
					}
					return false;
				}
			}
			catch(Exception e){
				if(strIsValidErrMsg == null) {
					strIsValidErrMsg = "||||"+e.toString();
				}
				else {
					strIsValidErrMsg = strIsValidErrMsg+e.toString();
				}

				return false;
			}
		}

	/**
	* isValidEPost()에서 남긴 검사 결과 메시지를 로그에 기록한다.
	*/
		public void printLoginInfo(String strErrMessage) {
			// Three cases by argument: null writes the stored message to the normal log, an empty
			// string writes it to the error log, and other text is appended to it in the error
			// log; a null stored message means isValidEPost set none, and a notice is written
			// instead.
			if(strErrMessage == null) {
				if(strIsValidErrMsg == null) {
					log("||||isValidEPost() is not call for Test. Check APP Code!");
				}
				else {
					log(strIsValidErrMsg);
				}
			}
			else if(strErrMessage.equals("")) {
				if(strIsValidErrMsg == null) {
					errlog("||||인증서 검사 실패(에러None)");
				}
				else {
					// When no CertUtil message was appended, a generic failure note is added so
					// the line still ends with a reason.
					if(bGetErrorMsg) {
						errlog(strIsValidErrMsg);
					}
					else {
						errlog(strIsValidErrMsg+"인증서 검사 실패(에러None)");
					}
				}
			}
			else {
				if(strIsValidErrMsg == null) {
					errlog("||||"+strErrMessage+". isValidEPost() is not call for Test. Check APP Code!");
				}
				else {
					errlog(strIsValidErrMsg+strErrMessage);
				}
			}
		}

	/**
	* isValidNafis(String)
	* 인증서 유효성 검사 모듈 -- NAFIS용 --
	* isValidNafis(String strLDAP_IP)
	*/
	public boolean isValidNafis(String strLDAP_IP) {
		boolean bRslt 		= false;

		try {
			// The directory check runs first with a null CRL argument; only its failure leads to
			// the database comparison below.
			bRslt = this.isValid(strLDAP_IP, null);
		}
		catch(Exception e) {
			bRslt = false;
		}

		if (bRslt == false) {
			// The connection comes from the "ora" pool entry and is handed back with free after
			// the try block, whether the query succeeded or threw.
			DBAccessMgr connMgr = DBAccessMgr.getInstance();
			Connection conn = connMgr.getConnection("ora");
			// Only rows with the subject DN whose PROC_STAT starts with UR or UA count, and only
			// the first such row is read.
			String sql = "SELECT SIGN_CERT FROM SG_BRA_USER_INFO WHERE DN = ? AND (PROC_STAT LIKE 'UR%' OR PROC_STAT LIKE 'UA%')";

			try {
				PreparedStatement pstmt = conn.prepareStatement(sql);
				pstmt.setString(1, getSubjectDN());
				ResultSet rSet = pstmt.executeQuery();

				if (rSet.next()) {
					String strDBCert = (rSet.getString("SIGN_CERT") == null) ? "" : rSet.getString("SIGN_CERT");
					// The client certificate is Base64-encoded from its DER bytes and must equal
					// the stored SIGN_CERT text exactly, so any difference in line breaks or
					// spacing fails; a null column is treated as "".
					String strLoginCert = Base64Util.encode(byteCertificate);

					log("# Cert in DN = ["+getSubjectDN()+"]");
					log("# Cert in LDAPDB = ["+strDBCert+"]-["+strDBCert.length()+"]");
					log("# Cert in CLIENT = ["+strLoginCert+"]-["+strLoginCert.length()+"]");

					if (strDBCert.equals(strLoginCert)) {
						bRslt = true;
					}
					else {
						bRslt = false;
						// These messages are plain text without the pipe fields that isValidEPost
						// writes.
						strIsValidErrMsg = "인증서 검사 실패 (등록된 인증서와 맞지 않습니다)";
					}
				}
				else {
					bRslt = false;
					strIsValidErrMsg = "인증서 검사 실패 (등록된 사용자 인증서가 없습니다)";
				}

				rSet.close();
				pstmt.close();
			}
			catch (Exception e) {
				bRslt = false;
				strIsValidErrMsg = "인증서 검사 실패 (등록된 인증서가 없습니다.-Exception)";
			}

			connMgr.free("ora", conn);
		}

		return bRslt;
	}

/**
* isValid(String)
* DN으로 LDAP서버에서 인증서를 받아 유효성 검사
* boolean	= isValid(String dn)
* Cert DN(dn)
*/

	public boolean isValid(String dn) {
		 slog("# isValid input \n- Cert DN(DN)["+dn+"]-["+dn.length()+"]");

		log("#=============== DN으로 인증서 유효성 검사 ================#");
		try {
			String cert	= null;
			boolean bChkValid = false;

			// A new or changed DN triggers a fetch through getCert, which replaces
			// byteCertificate, certUtil and DN; the same DN reuses the loaded certificate unless
			// none is loaded.
			if(DN == null || !DN.equals(dn)) {
				cert = getCert(dn);

				if(cert == null) {
					log("# DN 인증서 유효성 검사 실패(NO); byteCertificate==null");
					errlog("# DN 인증서 유효성 검사 실패(NO); byteCertificate==null");

					return false;
				}
			}
			else if(byteCertificate == null) {
				// Here success is judged by byteCertificate, which getCert sets, not by the PEM it
				// returns.
				cert = getCert(dn);
				if(byteCertificate == null) {
					log("# DN 인증서 유효성 검사 실패(NO); byteCertificate==null");
					errlog("# DN 인증서 유효성 검사 실패(NO); byteCertificate==null");

					return false;
				}
			}

			// The check itself is the parameterless isValid(), run on whatever certificate is now
			// loaded.
			bChkValid	= isValid(); //dn은 절대로 null값이 들어올수없으므로 체크안한다

			if(!bChkValid){
				return false;
			}

			return true;
		}
		catch(Exception e){
			try {
				if(byteCertificate != null) {
					String	pemCert	= CertUtil.derToPem(byteCertificate);
					errlog(null,"# DN Certificate validation chk - isValid에 사용된 PEM Type 인증서 \n-[" + pemCert+"]-["+pemCert.length()+"]");
				}
				else {
					errlog(null,"# DN Certificate validation chk - isValid에 사용된 PEM Type 인증서 - none(null)");
				}

			}catch (Exception ee) {
				errlog("# DN Certificate validation chk - isValid(DER Type 인증서) Exception");
			}
			log("isValid Certificate validation chk Exception.");
			errlog(e,"isValid Exception - Certificate validation chk.");
			return false;
		}
	}

/**
* isValidPolicyOid
* 인증서 정책명 유효성 검사 모듈
* boolean	= isValidPolicyOid(String[] OID)
*/

	public boolean isValidPolicyOid(String[] OID) {
		try
		{
			if(byteCertificate == null) { //byteCertificate check
				 log("# 인증서 정책명 유효성 검사 실패(NO); byteCertificate==null");
				 errlog("# 인증서 정책명 유효성 검사 실패(NO); byteCertificate==null");
				 return false;
			}

			// The accepted OID list is whatever the caller passes; isValidGCC passes the list
			// configured in Secu.
			boolean bChkValid = certUtil.isValidPolicyOid(OID);

			if(bChkValid)
			{ //성공
				log("# 인증서 정책명 유효성 검사 성공(OK)");
				return true;
			}
			else
			{ //실패
				log("# 인증서 정책명 유효성 검사 실패(NO). Reason:["+certUtil.getErrorMsg()+"]");

				if(byteCertificate == null) {
					errlog("# 인증서 정책명 유효성 검사 실패(NO) - byteCertificate=null;");
				}
				else {
					// On failure the PEM and subject DN are logged so the rejected certificate can
					// be identified.
					String	pemCert	= CertUtil.derToPem(byteCertificate);
					errlog("# 인증서 정책명 유효성 검사 실패(NO). Reason:["+certUtil.getErrorMsg()+"]");
					errlog("# 인증서 정책명 유효성 검사 실패(NO) PEM Type 인증서  - \n["+pemCert+"]-["+pemCert.length()+"]");
					errlog("# 인증서 정책명 유효성 검사 실패(NO) USER DN - ["+getCertDN()+"]");
				}

				return false;
			}
		}catch(Exception e){
			try {
				if(byteCertificate != null) {
					String	pemCert	= CertUtil.derToPem(byteCertificate);
					errlog(null,"# PolicyOId of the Certificate validation chk - isValidPolicyOid에 사용된 PEM Type 인증서 \n-[" + pemCert+"]-["+pemCert.length()+"]");
				}else {
					errlog(null,"# PolicyOId of the Certificate validation chk - isValidPolicyOid에 사용된 PEM Type 인증서 - none(null)");
				}

			}catch (Exception ee) {
				errlog("# PolicyOId of the Certificate validation chk - isValidPolicyOid(DER Type 인증서) Exception");
			}
			log("isValidPolicyOid PolicyOId of Certificate validation chk Exception.");
			errlog(e,"isValidPolicyOid Exception - Certificate validation chk.");
			return false;

		}
	}

/**
* getCert
* LDAP서버에서 인증서 받기 모듈
* String = getCert(String dn)
* Cert DN(dn)
*/

	public String getCert(String dn) {
		 slog("# getCert input \n- Cert DN(DN)["+dn+"]-["+dn.length()+"]");

		try
		{
			String 		orgName 	= null;
			String 		IP 			= null;
			String 		pemCert 	= null;
			int			i =0;

			if (dn == null) {
				errlog("# Certificate Validate chk - isValid에 입력된 DN - none(null)");
			}

			// The issuer name is the text between ",o=" and ",c=", both matched in lower case; for
			// example "cn=a,ou=b,o=Org,c=kr" yields "Org", which is lower-cased and looked up in
			// ORGNAME. Without these exact markers there is no match or an exception, and null is
			// returned.
			orgName = dn.substring(dn.indexOf(",o=")+3, dn.indexOf(",c="));

			log("# Get Certificate form Ldap Server - 추출한 인증기관명(orgName) - ["+orgName+"]");

			for(i=0; i<5; i++ ) {
				if(ORGNAME[i].equals(orgName.toLowerCase())){
					IP = ORGLDAP[i];
					log("# Get Certificate form Ldap Server ;[i] = "+i+";[IP]="+IP);
					break;
				}
			}

			if(IP == null) {
				log("# DN을 통한 인증서 추출 실패(NO); orgName ==wong data; ["+orgName+"]");
				errlog(null,"# DN을 통한 인증서 추출 실패(NO)"+" - DN -["+dn+"]");
				return null;
			}

			// 389 is the standard LDAP port; the host comes from ORGLDAP at the matched index.
			LDAPUtil ldapUtil = new LDAPUtil(IP ,  389);

			// Overwrites this object's certificate and parser, so later calls check the fetched
			// certificate instead of any certificate given to the constructor.
			byteCertificate = ldapUtil.getCertFromDS(dn);
			certUtil = new CertUtil(byteCertificate);


			pemCert = CertUtil.derToPem(byteCertificate);
			log("# Certificate validation chk - isValid에 사용된 DER Type 인증서 \n-[" + pemCert+"]-["+pemCert.length()+"]");

			// DN is recorded only after a successful fetch, so isValid(String) can skip the lookup
			// next time for the same DN.
			this.DN = dn;
			return pemCert;
		}catch (Exception e){
			try {
				if(byteCertificate != null) {
					String	pemCert	= CertUtil.derToPem(byteCertificate);
					errlog(null,"# Get Certificate form Ldap Server - getCert에 사용된 PEM Type 인증서 \n-[" + pemCert+"]-["+pemCert.length()+"]");
				}
				else {
					errlog(null,"# Get Certificate form Ldap Server - getCert에 사용된 PEM Type 인증서 - none(null)");
				}
			} catch (Exception ee) {
				errlog("# Get Certificate form Ldap Server - getCert(DN) Exception");
			}

			log("Get Certificate form Ldap Server Exception.");
			errlog(e,"getCert Exception - Get Certificate form Ldap Server.");
			return null;
		}
	}

/**
* getCertDN
* 사용자 인증서에서 가입자의 DN을 문자열로 반환
* String = getCertDN()
*/

	public String getCertDN() {
		try
		{
			if(byteCertificate == null) { //byteCertificate check
				log("# 인증서 정보가 없습니다. 인증서의 DN 얻기 실패(NO); byteCertificate==null");
				errlog("# 인증서 정보가 없습니다. 인증서의 DN 얻기 실패(NO); byteCertificate==null");
				return null;
			}
			return certUtil.getSubjectDN();

		} catch (Exception e){
			log("# Certificate get SubjectDN  - Failure");
			errlog(e,"getCertDN Certificate get SubjectDN Exception");
			return null;
		}
	}

/**
* getSubjectDN
* 사용자 인증서에서 가입자의 DN을 문자열로 반환
* String = getSubjectDN()
*/

public String getSubjectDN() {
	try
	{
		if(byteCertificate == null) { //byteCertificate check
			log("# 인증서 정보가 없습니다. 인증서의 DN 얻기 실패(NO); byteCertificate==null");
			errlog("# 인증서 정보가 없습니다. 인증서의 DN 얻기 실패(NO); byteCertificate==null");
			return null;
		}
		// Same result as getCertDN; only the logged method name differs.
		return certUtil.getSubjectDN();

	} catch (Exception e){
		log("# Certificate get SubjectDN  - Failure");
		errlog(e,"getSubjectDN Certificate get SubjectDN Exception");
		return null;
	}
}

/**
* getSerialNumber
* 사용자 인증서에서 가입자의 serialNumber를 문자열로 반환
* String = getSerialNumber()
*/

	public String getSerialNumber() {
		try
		{
			if(byteCertificate == null) { //byteCertificate check
				log("# 인증서 정보가 없습니다. 인증서의 SerialNumber(SN) 얻기 실패(NO); byteCertificate==null");
				errlog("# 인증서 정보가 없습니다. 인증서의 SerialNumber(SN) 얻기 실패(NO); byteCertificate==null");
				return null;
			}
			return certUtil.getSerialNumber();

		}catch(Exception e){
			log("# Certificate get SerialNumber(SN)  - Failure");
			errlog(e,"getSerialNumber Exception - Certificate get SerialNumber(SN).");
			return null;
		}
	}

/**
* getIssuerDN
* 사용자 인증서에서 가입자의 인증서를 발급한 발급기관(CA)의 DN을 문자열로 반환
* String = getIssuerDN()
*/

	public String getIssuerDN() {
		try{
			if(byteCertificate == null) { //byteCertificate check
				log("# 인증서 정보가 없습니다. 인증서의 발급자의 DN 얻기 실패(NO); byteCertificate==null");
				errlog("# 인증서 정보가 없습니다. 인증서의 발급자의 DN 얻기 실패(NO); byteCertificate==null");
				return null;
			}
			return certUtil.getIssuerDN();
		}catch(Exception e){
			log("# Certificate getIssuerDN - Failure");
			errlog(e,"getIssuerDN Exception - Certificate getIssuerDN.");
			return null;
		}
	}

/**
* getNotBefore
* 사용자 인증서에서 가입자의 인증서의 유효기간 시작 시점을 문자열로 반환
* String = getNotBefore()
*/

	public String getNotBefore() {
		try{
			if(byteCertificate == null) { //byteCertificate check
				log("# 인증서 정보가 없습니다. 인증서의 유효기간 시작 시점 얻기 실패(NO); byteCertificate==null");
				errlog("# 인증서 정보가 없습니다. 인증서의 유효기간 시작 시점 얻기 실패(NO); byteCertificate==null");
				return null;
			}

			return certUtil.getNotBefore();
		}catch(Exception e){
			log("# Certificate getNotBefore - Failure");
			errlog(e,"getNotBefore Exception - Certificate getNotBefore.");
			return null;
		}
	}

/**
* getNotAfter
* 사용자 인증서에서 가입자의 인증서의 유효기간 종료 시점을 문자열로 반환
* String = getNotAfter()
*/

	public String getNotAfter() {
		try{

			if(byteCertificate == null) { //byteCertificate check
				log("# 인증서 정보가 없습니다. 인증서의 유효기간 종료 시점 얻기 실패(NO); byteCertificate==null");
				errlog("# 인증서 정보가 없습니다. 인증서의 유효기간 종료 시점 얻기 실패(NO); byteCertificate==null");
				return null;
			}

			return certUtil.getNotAfter();
		}catch(Exception e){
			log("# Certificate getNotAfter - Failure");
			errlog(e,"getNotAfter Exception - Certificate getNotAfter.");
			return null;
		}
	}

/**
* getPolicyOid
* 사용자 인증서에서 가입자의 인증서의 정책 Oid를 문자열로 반환
* String = getPolicyOid()
*/

	public String getPolicyOid() {
		try{
			if(byteCertificate == null) { //byteCertificate check
				log("# 인증서 정보가 없습니다. 인증서의 정책 Oid 얻기 실패(NO); byteCertificate==null");
				errlog("# 인증서 정보가 없습니다. 인증서의 정책 Oid 얻기 실패(NO); byteCertificate==null");
				return null;
			}

			return certUtil.getPolicyOid();

		}catch(Exception e){
			log("# Certificate getPolicyOid - Failure");
			errlog(e,"getPolicyOid Exception - Certificate getPolicyOid.");
			return null;
		}
	}

/**
* getCrlDP
* 사용자 인증서에서 가입자의 인증서의 폐지 목록(CRL)의 배포점을 문자열로 반환
* String = getCrlDP()
*/

	public String getCrlDP() {
		try {
			if(byteCertificate == null) { //byteCertificate check
				log("# 인증서 정보가 없습니다. 인증서의 폐지 목록(CRL)의 배포점 얻기 실패(NO); byteCertificate==null");
				errlog("# 인증서 정보가 없습니다. 인증서의 폐지 목록(CRL)의 배포점 얻기 실패(NO); byteCertificate==null");
				return null;
			}

			return certUtil.getCrlDP();
		}catch (Exception e) {
			log("# Certificate getCrlDP - Failure");
			errlog(e,"getCrlDP Exception - Certificate getCrlDP.");
			return null;
		}
	}

/**
* getErrorMsg
* 가장 최근에 수행한 인증서 유효성 검사 모듈 결과 메시지 반환.
* String = getErrorMsg()
*/

	public String getErrorMsg() {
		try
		{
			if(byteCertificate == null) { //byteCertificate check
				log("# 인증서 정보가 없습니다. 인증서 유효성 검사 결과메시지 얻기 실패(NO); byteCertificate==null");
				errlog("# 인증서 정보가 없습니다. 인증서 유효성 검사 결과메시지 얻기 실패(NO); byteCertificate==null");
				return null;
			}

			// Prefers the message left by isValidEPost or isValidNafis; once set, it is returned
			// even after later CertUtil checks, since nothing here clears it.
			if(strIsValidErrMsg==null) {
				return certUtil.getErrorMsg();
			}
			else {
				return strIsValidErrMsg;
			}

		} catch (Exception e) {
			log("# Certificate getErrorMsg - Failure");
			errlog(e,"getErrorMsg Exception - Certificate getErrorMsg.");
			return null;
		}
	}

/**
* getErrorMessage
* 가장 최근에 수행한 인증서 유효성 검사 모듈 결과 메시지 반환.
* String = getErrorMessage()
*/

	public String getErrorMessage() {
		try
		{
			if(byteCertificate == null) { //byteCertificate check
				log("# 인증서 정보가 없습니다. 인증서 유효성 검사 결과메시지 얻기 실패(NO); byteCertificate==null");
				errlog("# 인증서 정보가 없습니다. 인증서 유효성 검사 결과메시지 얻기 실패(NO); byteCertificate==null");
				return null;
			}

			// Always CertUtil's own last message, ignoring strIsValidErrMsg.
			return certUtil.getErrorMsg();

		} catch (Exception e) {
			log("# Certificate getErrorMsg - Failure");
			errlog(e,"getErrorMsg Exception - Certificate getErrorMsg.");
			return null;
		}
	}

/**
* getCertificate
* 사용자로부터 수신한 인증서값을 PEM 형태의 문자열로 반환
* String = getCertificate()
*/
	public String getCertificate() {
		try
		{
			if(byteCertificate == null) { //byteCertificate check
				log("# 인증서 정보가 없습니다. 인증서의 Certificate 얻기 실패(NO); byteCertificate==null");
				errlog("# 인증서 정보가 없습니다. 인증서의 Certificate 얻기 실패(NO); byteCertificate==null");
				return null;
			}

			return CertUtil.derToPem(byteCertificate);

		} catch (Exception e){
			log("# Certificate get Certificate  - Failure");
			errlog(e,"getCertificate Exception - Certificate get Certificate.");
			return null;
		}
	}

	/**
	 * Returns true only when the subject organisation equals a fixed government name; that result
	 * sends isValidGCC and ValidateUserIDGCC to the VrfGcc checkers.
	 */
	public boolean getCertInfoDN() {

		try
		{
			if(byteCertificate == null) { //byteCertificate check
				log("# 인증서 정보가 없습니다. 인증서의 Certificate 얻기 실패(NO); byteCertificate==null");
				errlog("# 인증서 정보가 없습니다. 인증서의 Certificate 얻기 실패(NO); byteCertificate==null");
				return false;
			}

			String subjectDN = getCertDN();

			// Takes the first lower-case "o=" and the value up to the next comma; for example
			// "cn=a,o=X,c=kr" gives "X". If there is no "o=", or no comma follows it, substring
			// throws and false is returned.
			int iPos = subjectDN.indexOf("o=");

			String org = subjectDN.substring(iPos, subjectDN.length());
			iPos = org.indexOf(",");

			org = org.substring(2,iPos);

			if(!org.equals("Government of Korea")) {
				return false;
			}

			return true;

		} catch (Exception e){
			log("# Certificate get Certificate Info DN - Failure");
			errlog(e,"getCertInfoDN Exception - Certificate get Certificate.");
			return false;
		}
	}

//private method

	private void log(String msg) {
		// Always prints to stdout, and to outLog only when it was opened.
		System.out.println(msg);
		if (outLog != null) outLog.println("["+new Date()+"] "+msg);
	}

	// slog 는 bOut 플래그가 켜져 있을 때만 문자열을 log 파일에 출력합니다.
	private void slog(String msg) {
		// outLog is non-null whenever bOut is true, because initLog opens either the file or a
		// stderr fallback.
		if (bOut == true) outLog.println("["+new Date()+"] "+msg);
	}

	// errlog는 bErr 플래그가 켜져 있을 때만 문자열을 error log 파일에 출력합니다.
	private void errlog(String msg) {
		// The console line is printed whatever the value of bErr; only the file write depends on
		// it.
		System.out.println(msg+"(Error-CertInfo)");
		if (bErr == true) errLog.println("["+new Date()+"] "+msg);
	}

	/**
	 * With a null Throwable only the error log gets the message, not the console; with one, the
	 * stack trace goes to errLog only when bErr is set.
	 */
	private void errlog(Throwable e, String msg) {
		if (e == null) { // 스로저블 객체가 없을 경우 에러메시지만 출력
			if (errLog != null) errLog.println("["+new Date()+"] Error-CertInfo "+msg);
		}
		else
		{
			System.out.println(msg);
			if (errLog != null) errLog.println("["+new Date()+"] Error-CertInfo "+msg);
			if(bErr == true){
				System.out.println(e);
				e.printStackTrace(errLog);
			}
		}
	}
}
