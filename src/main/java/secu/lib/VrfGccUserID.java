/*
 * Checks whether a PEM certificate matches the one published for its subject in an LDAP directory:
 * it reads the subject DN, fetches the signing certificate stored under that DN, and compares the
 * two serial numbers. The constructor opens the append-mode .out and .err writers and sets the
 * bOut and bErr flags that every method logs through, so it must complete before any check. A
 * separate lookup returns the oucode attribute for a DN. Failures are logged and come back as
 * false or null instead of being thrown.
 */
package secu.lib;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

import signgate.crypto.util.CertUtil;
import signgate.crypto.util.LDAPUtil;

public class VrfGccUserID {
		/******************************************************
		 *  gcc 사용자 검증 Class
		 ******************************************************/
		private Secu secu = null;
		private PrintWriter outLog;
	    private PrintWriter errLog;
	    
		private boolean bOut = false;                     // log out 여부 플래그
		private boolean bErr = false;                     // error log 여부 플래그
		/**
		 * Directory host used with port 389 by both lookups; each lookup opens its own LDAPUtil
		 * connection.
		 */
		private final String IP="ldap.gcc.go.kr";	
		
		public VrfGccUserID(Secu secu){
			this.secu = secu;
			initLog(this.secu.getLogNO());
		}
		private void initLog (int logNo){
			
			String logFilePath = secu.getLogFilePath(logNo);
			
			bOut = secu.getOutFlag(logNo);
			bErr = secu.getErrFlag(logNo);
			
			File fileLoc;
	        // Drops the last nine characters and creates that directory first, because File.mkdir
	        // makes only one level.
	        fileLoc = new File(logFilePath.substring(0,logFilePath.length()-9));
	        if(!fileLoc.exists()) {
	        	fileLoc.mkdir();
	        }
			
			fileLoc = new File(logFilePath);
			if(!fileLoc.exists()){
				fileLoc.mkdir();
			}
			logFilePath = secu.getLogFileName(logNo);
			
			
			try {
			    // Append mode with auto-flush. If opening fails, output goes to System.err.
			    outLog = new PrintWriter(new FileWriter(logFilePath + ".out", true), true);
			} catch(IOException e) {
			    System.err.println("Can't open the log file: " + logFilePath);
			    outLog = new PrintWriter(System.err);
			}
			// If the .err writer cannot be opened, it falls back to System.err and returns before
			// the banner is logged.
			try {
				errLog = new PrintWriter(new FileWriter(logFilePath + ".err", true), true);
			} catch(IOException e) {
			    System.err.println("Can't open the log file: " + logFilePath);
			    errLog = new PrintWriter(System.err);
			    return;
			}
			
			// The banner is written only when bOut is set.
			log("\n################################ GccVrfUserID ################################");
		}		
	    /**
		 *  GCC_UserID 검증
		 */
		
	    public boolean ValidateUserID(String cert, String code) {
	    	// cert and code must be non-null: their lengths are taken here, outside any try, so a
	    	// null throws out of this method instead of returning false.
	    	slog("# GCC ValidateUserID input " +
    	          "\n- certificate(cert)[" + cert + "]-[" + cert.length()+ "] " + "\n- org code(code)[" + code + "]-[" + code.length()+"]");

	    	log("#==================== GCC 신원 확인 검사 모듈 ==============================#");
	    	byte[] byteCert = null;
	    	CertUtil cu = null;
	    	String certDN = null;
	    	try {
	    		// Converts PEM to DER and parses it; any failure here returns false before the
	    		// directory is queried.
	    		byteCert = CertUtil.pemToDer(cert);
	    		cu = new CertUtil(byteCert);
	    		certDN = cu.getSubjectDN();
	    		log("# Certificate get CertDN(DN) : [" + certDN +"]");
	    	} catch (Exception e) {
	    		log("# Certificate get CertDN(DN)  - Failure");
	    		errlog(e,"getCertDN Exception - Certificate get CertDN(DN).");
	    		return false;
	    	}
	    	try {
	    		String SN = getSerialNumber(cert);
	    		
	    		// Looks up the directory copy by subject DN; this is null when the lookup fails,
	    		// and any exception getSerialNumber then raises is caught there and yields null.
	    		String dirCert = getCert(certDN);
	    		
	    		String dirSN = getSerialNumber(dirCert);
	    		
	    		// True only when the two serial numbers are equal. A null SN throws into the catch
	    		// and gives false. A null dirSN compares unequal.
	    		if(SN.equals(dirSN)){
	    			return true;
	    		}else{
	    			return false;
	    		}
			} catch (Exception e) {
				log("# GCC ValidateUserID - Exception" + e);
				errlog("# GCC ValidateUserID - Exception" + e);
				return false;
			}
	    }
	    
	    
	    /**
	     * 인증서로부터 시리얼 번호를 가져온다.
	     */
	    public String getSerialNumber(String cert) {
	    	CertUtil cu = null;
	    	String SN = null;
	    	try {
	    		// Parses the PEM text anew on each call; a parse failure is logged and null is
	    		// returned rather than thrown.
	    		cu = new CertUtil(CertUtil.pemToDer(cert));
	    		SN = cu.getSerialNumber();
	    		log("# Certificate get SerialNumber(SN) : " + SN);	    		
	    		return SN;
	    	} catch (Exception e) {
	    		log("# Certificate get SerialNumber(SN)  - Failure");
	    		errlog(e,"getSerialNumber Exception - Certificate get SerialNumber(SN).");
	    		return null;
	    	}
	    }

	    /**
	     * LDAP에서 인증서를 리턴한다.
	     *
	     * @param DN Certificate DN
	     * @return Certificate
	     */
	    public String getCert(String DN) {	    	
	    	slog("# getCert input \n- Cert DN(DN)[" + DN + "]-[" + DN.length()+ "]");
	    	LDAPUtil ldapUtil = null;
	    	String pemCert = null;
	    	byte[] byteCert = null;

	    	try {
	    		// 389 is the standard unencrypted LDAP port.
	    		ldapUtil = new LDAPUtil(IP, 389);

	    		try {
	    			// Asks first for the attribute with the ;binary option and, if that throws,
	    			// retries with the plain name; if both throw, byteCert stays null and is still
	    			// passed to derToPem.
	    			byteCert = ldapUtil.getContentFromDS(DN, "(objectclass=*)", "signCertificate;binary");
	    		} catch (Exception e) {	    			
	    			try {
	    				byteCert = ldapUtil.getContentFromDS(DN, "(objectclass=*)", "signCertificate");
	    			} catch (Exception ae) {
	    				log("Get Certificate form Ldap Server Exception.");
		    	        errlog(e, "getCert Exception - Get Certificate form Ldap Server.");
	    			}
	    		}
	    		pemCert = CertUtil.derToPem(byteCert);	    		
	    		ldapUtil.disconnect();
	    		// pemCert.length() throws when pemCert is null, which lands in the catch below and
	    		// returns null.
	    		log("# Certificate validation chk - isValid에 사용된 PEM Type 인증서 \n-[" + pemCert+ "]-[" + pemCert.length()+"]");
	    		return pemCert;

	    	} catch (Exception e) {
	    		log("Get Certificate form Ldap Server Exception.");
	    		errlog(e, "getCert Exception - Get Certificate form Ldap Server." + e);
	    		return null;
	    	}
	    }
	    
	    /**
	     * LDAP에서 기관코드(oucode)를 리턴한다.
	     *
	     * @return 기관코드
	     */
	    public byte[] getCode(String DN) {	    	
	    	slog("# getCert input \n- Cert DN(DN)[" + DN + "]-[" + DN.length()+ "]");
	    	try {
	    	String pemCert = null;
	    	byte[] code = null;
	    	LDAPUtil ldapUtil = new LDAPUtil(IP, 389);

			try {
				// Same binary-then-plain fallback as getCert; if both attempts throw, code stays
				// null and null is returned.
				code = ldapUtil.getContentFromDS(DN, "(objectclass=*)", "oucode;binary");
			} catch (Exception e) {	    			
				try {
					code = ldapUtil.getContentFromDS(DN, "(objectclass=*)", "oucode");
				} catch (Exception ae) {
					log("Get Certificate form Ldap Server Exception.");
    	        	errlog(e, "getCert Exception - Get Certificate form Ldap Server.");
				}
			}
			ldapUtil.disconnect();
			// Prints 0 as the length when no code was found.
			log("# Certificate validation chk - isValid에 사용된 DER Type 인증서 \n-[" + pemCert+ "]-[" + (code == null ? 0 : code.length)+"]");
			return code;
			
	    	} catch(Exception e) {
	    		log("Get Certificate form Ldap Server Exception.");
	    		errlog(e, "getCert Exception - Get Certificate form Ldap Server.");
	    		return null;
	    	}
	    }
	    
	    
	    private void log(String msg) {
			if(bOut) {
				outLog.println("[" + new Date() + "] " + msg);
	        }
		}
		
		/**
		 * Same output rule as log: written only when bOut is set.
		 */
		private void slog(String msg) {
			if(bOut) {
				outLog.println("[" + new Date() + "] " + msg);
			}
	    }
		
		/**
		 * Always echoes to standard output with the CertInfo suffix; the .err file gets the
		 * message only when bErr is set.
		 */
		private void errlog(String msg) {
			System.out.println(msg + "(Error-CertInfo)");
			if(bErr) {
		    	errLog.println("[" + new Date() + "] " + msg);
			}
		}

		/**
		 * The message is written to the .err file whatever bErr is; the stack trace and exception
		 * echo need bErr.
		 */
		private void errlog (Throwable e, String msg) {	    
			if(e == null){
				errLog.println("[" + new Date() + "] Error-CertInfo " + msg);
				return ;
			}
			System.out.println(msg);
			errLog.println("[" + new Date() + "] Error-CertInfo " + msg);
		    if (bErr) {
		    	System.out.println(e);
		    	e.printStackTrace(errLog);
		    }
		}		

}
