/*
 * Loads one configuration file into a single object that other code queries by slot number for
 * certificate and key material, passwords, cert-org and RA endpoints, policy OIDs and log
 * settings. `init` reads the properties, reads the scalar settings and the array sizes, opens the
 * main log writer if either main log flag is on, sizes every array in `initCert`, and then fills
 * them in `loadCertInfo`. That fill step reads certificate and key files from disk and converts
 * them to PEM and display forms. The getters only read these arrays afterwards, except that the
 * log-path and log-name getters recompute today's date on each call. `GetFileName` and `DataSave`
 * write timestamped files under `GCCFilePath`.
 */
package secu.lib;

import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

import signgate.crypto.util.Base64Util;
import signgate.crypto.util.CertUtil;
import signgate.crypto.util.CipherUtil;
import signgate.crypto.util.FileUtil;
import signgate.crypto.util.KeyUtil;


/**
 * Holds settings read from secu.cfg: certificate and key material per slot, cert-org and RA
 * endpoints, and sub-log settings. Every slot getter takes a 1-based number and reads slot
 * number minus one.
 */
public class Secu {

/**
 * Set once by whichever `getInstance` overload runs first; its config number sticks, and a later
 * call with another number still returns this instance.
 */
private static Secu instance; //For Singleton Pattern
/**
 * Built per instance from the `user.home` system property, so the path is fixed when the object is
 * created.
 */
private final String CONFIG_FILE = System.getProperty("user.home")+"/signgate/secu/secu.cfg";
private Properties props = null;
/**
 * Created in `init` only when a main log flag is on; the private log helpers check the same flags
 * before touching it.
 */
public PrintWriter log;

public static final int USR = 1;
public static final int WEB = 2;
public static final int DB = 3;
public static final int SE4 = 4;
public static final int SE5 = 5;
public static final int SE6 = 6;

public static final int KICA = 0;
public static final int KISA = 1;
public static final int SIGNKOREA = 2;
public static final int YESSIGN = 3;
public static final int GCC = 4;

public static final int ZZ = 0;
public static final int UM = 1;
public static final int LG = 2;
public static final int EV = 3;
public static final int EP = 4;
public static final int EI = 5;
public static final int EF = 6;
public static final int LS = 7;
public static final int EY = 8;
public static final int EA = 9;
public static final int PT = 10;
public static final int ED = 11;
public static final int CS = 12;
public static final int TA = 13;
public static final int IM = 14;
public static final int IC = 15;

/**
 * SE is 20, the position of "SE" in `logFileName`; positions 16 to 19 hold empty names.
 */
public static final int SE = 20;

public static final int RA1 = 1;
public static final int RA2 = 2;
public static final int RA3 = 3;
public static final int RA4 = 4;

/**
 * Used as the gubun argument of the pair getters; SIGN picks the sign arrays and any other value
 * picks the km arrays.
 */
public static final int SIGN = 0;
public static final int KM = 1;

public static final String OID = "SG_G2B";
public static final String CLASSID = "CLSID:C72FE09E-C288-4BC2-8427-49C739916F20";
/**
 * Passed through `getG2BCode` three times by `getPasswdPE`.
 */
private static final String G2B_CODE = "dMK7c0iFeyy9/sJtcFzcZqxgKxHGgt3GmQtF9Oo5UEAo7CVq5CZvkiTBpmJXVLoD";

/**
 * Two entries, returned as raw bytes by the `getSSKey` overloads.
 */
private static final String SSKey[] = {
	 "lxQq8LP8WuIajNzTYCqBiFvbdFAMSxfGpVgGQg3WIfwxKlrNXvBEJgkx78BVT5bF\n"+
	 "McjQItJ9Gzcd663K9Bk79FPmhAKxdptdMDRHXu6MyeqtFCreFqm6fHPblIfyyxsq\n"+
	 "hr+fRzmhsqmgMoQu6M414laBayrfTI2jCI8nXTDheS4=\n",
	 "iRPvvbp4sdS189XeulaXWGGT+Ecr80PMMk71dqCXF2cvyEoGRKxc0QX6Elm8ZHqm\n"+
	 "P0eTgVghX69VGCe0AcrMwoQeNzDUhFVi8PPwmISlwvymhD7VR0buxNPA0ItXV3zw\n"+
	 "ad20HzMBEPXfiBUBdjrguQwfBHpKdqQaZ+EzAgHPKmc=\n"
};


	private String version = null;
	private String codebase = null;

	
	//Log
	private String logFileName[] = {"ZZ", "UM", "LG", "EV", "EP", "EI", "EF", "LS", "EY", "EA", "PT", "ED", "CS", "TA", "IM", "IC", "","","","","SE"};
	/**
	 * Joins every path this class builds; it is read from `fileDelimeter` and defaults to "/".
	 */
	public String delimeter = null;
	public String mainLogfile = null;
	/**
	 * Fixed from `loadDate` in `init`, so the main log directory keeps the load day, while sub-log
	 * paths are recomputed per call.
	 */
	public String mainLogfilePath = null ;
	public boolean mainLogFlagOut = false;
	public boolean mainLogFlagErr = false;
	/**
	 * Eight digits (year, two-digit month, two-digit day); the log paths split it into a six-digit
	 * month folder and the day.
	 */
	public String loadDate = null;
	public String loadTime = null;

	private int iSessionKeyLen = 16;
	/**
	 * Sizes all per-slot certificate arrays; valid slot numbers are 1 through this value.
	 */
	private int certificateNo = 2;
	private int certorgNo = 5;
	private int raSvrNo = 4;
	/**
	 * Sizes the sub-log flag and path arrays; `logFileName` has its own fixed length of 21.
	 */
	private int subLogNo = 20;
	/**
	 * Only read back by `getLogNO` and used as the `logFileName` index in the fallback of
	 * `getLogFileName`.
	 */
	private int userCfgNo = 0;
	private int OIDCnt = 0;

	//KICA Class
	public String KICAkeyFilePath = null;
	public String KICAcertFilePath = null;
	public String KICAIP = null;
	public int KICAPORT = 0;
	public String KICAPOLICY = null;
	public String KICAPOLICYOID = null;
	public String SKIP = null;
	public int SKPORT = 0;
	/**
	 * Root folder for the month and day folders that `GetFileName` creates.
	 */
	public String GCCFilePath = null;

    public String crlPath = null;

	/**
	 * Sized by `OIDCnt`; entries whose `oid*.no` never matched stay null.
	 */
	private String[] OIDInfo;

	/**
	 * Full file paths, built as the slot's filepath, the delimiter and a file name.
	 */
	private String[] signCert;
	private String[] signPri;
	private String[] kmCert;
	private String[] kmPri;
	private String[] passwd;
	private String[] pemSignCert;
	private String[] pemSignPri;
	private String[] pemKmCert;
	private String[] pemKmPri;
	private String[] pemPasswd;
	/**
	 * Holds the slot password after `getG2BCode` is applied twice; null when the password file was
	 * not read.
	 */
	private String[] pemPasswd2;
	/**
	 * PEM text in which each newline is written as a backslash and n, so the certificate fits on
	 * one line.
	 */
	private String[] disSignCert;
	private String[] disKmCert;

	//Cert Organization Info
	private String[] certorgIP;
	private String[] certorgPORT;

	//RA Environment Info
	private String[] raSvrIP;
	private String[] raSvrPORT;
	private String[] raSvrTIME;

	/**
	 * Raw file contents; a slot stays null when its file was missing.
	 */
	private byte[][] derSignCert;
	private byte[][] derSignPri;
	private byte[][] derKmCert;
	private byte[][] derKmPri;

	/**
	 * Indexed by sub-log item minus one, and holds the configured strings; any value other than
	 * "0" counts as on.
	 */
	private String[] outFlag;
	private String[] errFlag;
	private String[] logFilePath;

	/**
	 * Uses config number 0; public constructors build a separate object outside the singleton.
	 */
	public Secu() {
		init();
	}

	public Secu(int no) {
		this.userCfgNo = no;
		init();
	}
    
	/**
	 * Synchronized so concurrent first callers cannot each create an instance.
	 */
	public static synchronized Secu getInstance(){
		if (instance == null){
			instance = new Secu(0);
		}
		return instance;
	}
    
	public static synchronized Secu getInstance(int no){
		if (instance == null){
			instance = new Secu(no);
		}
		return instance;
	}

	
    /**
     * The order matters: the counts must be parsed before `initCert` sizes the arrays, and `log`
     * must exist before `loadCertInfo` logs errors into it.
     */
    private void init(){
		SecuReadCfg secu_cfg = SecuReadCfg.getInstance(CONFIG_FILE);
		props = secu_cfg.getProperties();
	
		int iYear;
		int iMon;
		int iDay;
		int iAMPM;
		int iHour;
		int iMin;
		int iSec;
		int iMSec;

		Calendar calendar = Calendar.getInstance();

		iYear = calendar.get(Calendar.YEAR);
		iMon = calendar.get(Calendar.MONTH) + 1;
		iDay = calendar.get(Calendar.DAY_OF_MONTH);
		iAMPM = calendar.get(Calendar.AM_PM);
		// HOUR runs 0 to 11, so adding 12 for PM gives 0 to 23.
		iHour = calendar.get(Calendar.HOUR) + (iAMPM == Calendar.PM ? 12 : 0);
		iMin = calendar.get(Calendar.MINUTE);
		iSec = calendar.get(Calendar.SECOND);
			iMSec = calendar.get(Calendar.MILLISECOND);

		// Every part except milliseconds is padded; month 3 and day 7 become "03" and "07", while
		// 5 ms stays "5".
		loadTime = Integer.toString(iYear) + "-" + 
				     ((iMon < 10) ? ("0" + Integer.toString(iMon)) : Integer.toString(iMon)) + "-" +
				     ((iDay < 10) ? ("0" + Integer.toString(iDay)) : Integer.toString(iDay)) + " " +
				     ((iHour < 10) ? ("0" + Integer.toString(iHour)) : Integer.toString(iHour)) + ":" +
				     ((iMin < 10) ? ("0" + Integer.toString(iMin)) : Integer.toString(iMin)) + ":" +
				     ((iSec < 10) ? ("0" + Integer.toString(iSec)) : Integer.toString(iSec)) + " " +
				     Integer.toString(iMSec);

		loadDate = Integer.toString(iYear) + 
				      ((iMon < 10) ? ("0" + Integer.toString(iMon)) : Integer.toString(iMon)) +
				      ((iDay < 10) ? ("0" + Integer.toString(iDay)) : Integer.toString(iDay)); 

		version = props.getProperty("version","");
		codebase = props.getProperty("codebase","");

		mainLogfile = props.getProperty("logfile","Secu.log");
		delimeter = props.getProperty("fileDelimeter","/");
		// With logfilePath "/logs", the result is "/logs", the delimiter, the first six digits of
		// `loadDate` (year and month), the delimiter, then the full eight-digit date.
		mainLogfilePath = props.getProperty("logfilePath","") + delimeter + loadDate.substring(0, 6) + delimeter + loadDate;
		// Only the exact string "1", after trimming, turns a flag on.
		mainLogFlagOut = props.getProperty("logflagOut","0").trim().equals("1");
		mainLogFlagErr = props.getProperty("logflagErr","0").trim().equals("1");

		// An unparseable number leaves the field initializer in place. A missing key parses the
		// default string instead, so a missing sublogNo gives 20, enough for the SE log.
		try{OIDCnt = Integer.parseInt(props.getProperty("OIDCnt","0"));}catch(Exception ex){}

		KICAkeyFilePath = props.getProperty("KICAkeyFilePath","");
		KICAcertFilePath = props.getProperty("KICAcertFilePath","");
		KICAIP = props.getProperty("KICAIP","");
		try{KICAPORT = Integer.parseInt(props.getProperty("KICAPORT","0"));}catch(Exception ex){}
                KICAPOLICY = props.getProperty("KICAPOLICY","");
                KICAPOLICYOID = props.getProperty("KICAPOLICYOID","");
		SKIP = props.getProperty("SKIP","");
		try{SKPORT = Integer.parseInt(props.getProperty("SKPORT","0"));}catch(Exception ex){}
        
        crlPath = props.getProperty("crlpath","");
		GCCFilePath = props.getProperty("GCCFilePath","");
		
		// These parsed counts decide the array sizes in `initCert`, so they must be read before it
		// runs.
		try{iSessionKeyLen = Integer.parseInt(props.getProperty("sskey_length","16"));}catch(Exception ex){}
		try{certificateNo = Integer.parseInt(props.getProperty("certificateNo","2"));}catch(Exception ex){}
		try{certorgNo = Integer.parseInt(props.getProperty("orgNo","5"));}catch(Exception ex){}
		try{raSvrNo = Integer.parseInt(props.getProperty("raSvrNo","4"));}catch(Exception ex){}
		try{subLogNo = Integer.parseInt(props.getProperty("sublogNo","20"));}catch(Exception ex){}
		
		if(mainLogFlagOut || mainLogFlagErr){
			try{
				// The file is opened by its configured name alone, in append mode, and the writer
				// flushes on each println.
				log = new PrintWriter(new FileWriter(mainLogfile, true), true);
			}catch(IOException e){
				System.out.println("Can't open the log file: " + mainLogfile);
				// Fallback that keeps later log calls from failing on a null writer.
				log = new PrintWriter(System.err);
			}
		}	
		/*
		 * Import .cfg values 
		 */
		initCert();
		loadCertInfo();
	}

	/**
	 * Every array is replaced with a new empty one sized from the parsed counts, so this must run
	 * before `loadCertInfo` writes by index.
	 */
	private void initCert(){
		OIDInfo = new String[OIDCnt];

		signCert = new String[certificateNo];
		signPri = new String[certificateNo];
		kmCert = new String[certificateNo];
		kmPri = new String[certificateNo];
		passwd = new String[certificateNo];
		pemSignCert = new String[certificateNo];
		pemSignPri = new String[certificateNo];
		pemKmCert = new String[certificateNo];
		pemKmPri = new String[certificateNo];
		pemPasswd = new String[certificateNo];
		pemPasswd2 = new String[certificateNo];
		disSignCert = new String[certificateNo];
		disKmCert = new String[certificateNo];

		// Only the outer dimension is allocated; each inner array is the byte array read from a
		// file.
		derSignCert = new byte[certificateNo][];
		derSignPri = new byte[certificateNo][];
		derKmCert = new byte[certificateNo][];
		derKmPri = new byte[certificateNo][];
				
		certorgIP = new String[certorgNo];
		certorgPORT = new String[certorgNo];
		raSvrIP = new String[raSvrNo];
		raSvrPORT = new String[raSvrNo];
		raSvrTIME = new String[raSvrNo];

		outFlag = new String[subLogNo];
		errFlag = new String[subLogNo];
		logFilePath = new String[subLogNo];
	
	}
	
	/**
	 * Properties enumerate in hash order, so each entry's position comes from its .item or .no
	 * value, not from its place in the file.
	 */
	private void loadCertInfo(){
			
		String certDir = null;
		int certCount = 0;
		Enumeration en = props.propertyNames();
		while(en.hasMoreElements()){
			String key = (String)en.nextElement();

			// For a key like "cert1.item", keyPrefix is "cert1", and the slot's other keys are
			// read as "cert1.filepath", "cert1.signCert" and so on.
			if(!key.startsWith("#") && key.startsWith("cert") && key.endsWith(".item")){
				String keyPrefix = key.substring(0, key.lastIndexOf("."));
				// certCount stays 0, so an unparseable .item number writes the entry into slot 0.
				int iCount = certCount;
				try{
					// An .item value must lie in 1..certificateNo; the assignments below are
					// outside any try, so an out-of-range slot throws out of the constructor.
					iCount = Integer.parseInt(props.getProperty(keyPrefix + ".item", " ")) - 1;
				}catch(Exception ex){
					log("Cert Order Error");
				}

				// A missing filepath leaves only the delimiter, so with "/" the default names
				// resolve under the filesystem root.
				certDir = props.getProperty(keyPrefix + ".filepath","") + delimeter;
				signCert[iCount] = certDir + props.getProperty(keyPrefix + ".signCert","signCert");
				signPri[iCount] = certDir + props.getProperty(keyPrefix + ".signPri","signPri");
				kmCert[iCount] = certDir + props.getProperty(keyPrefix + ".kmCert","kmCert");
				kmPri[iCount] = certDir + props.getProperty(keyPrefix + ".kmPri","kmPri");
				passwd[iCount] = certDir + props.getProperty(keyPrefix + ".passwd","passwd");

				// A failed read skips the rest of this block; for example, a missing sign
				// certificate leaves all four DER entries of the slot null.
				try{
					derSignCert[iCount] = FileUtil.readBytesFromFileName(signCert[iCount]);
					derSignPri[iCount] = FileUtil.readBytesFromFileName(signPri[iCount]);
					derKmCert[iCount] = FileUtil.readBytesFromFileName(kmCert[iCount]);
					derKmPri[iCount] = FileUtil.readBytesFromFileName(kmPri[iCount]);
				}catch(FileNotFoundException fe){
				}catch(IOException eop){	
					log(eop, "Can't Read a DER type certificate file. Check the PEM type certificate.");
				}
				
				// If the first conversion fails, the later ones in this block are not attempted
				// and stay null.
				try{
					pemSignCert[iCount] = CertUtil.derToPem(derSignCert[iCount]);
					pemSignPri[iCount] = KeyUtil.derToPem(derSignPri[iCount]);
					pemKmCert[iCount] = CertUtil.derToPem(derKmCert[iCount]);
					pemKmPri[iCount] = KeyUtil.derToPem(derKmPri[iCount]);
				}catch(Exception eop){	
					log(eop, "Can't Read a PEM type certificate file. Check the DER type certificate.");
				}

				// A null PEM string makes `chngNewLine` throw, which this catch absorbs.
				try{	
					disSignCert[iCount] = chngNewLine(pemSignCert[iCount]);
					disKmCert[iCount] = chngNewLine(pemKmCert[iCount]);
				}catch(Exception eop){	
					log(eop, "Can't change a PEM type certificate file with newline char. Check the PEM type certificate.");
				}				

				String passwdTemp = null;
				try{					
					// A missing password file is ignored silently and leaves passwdTemp null.
					passwdTemp = FileUtil.readStringFromFileName(passwd[iCount]);
				}catch(FileNotFoundException fe){
				}catch(IOException eop){
					System.out.println("Read ???? Error");
					log(eop, "Read ???? Error");
				}
				
				if(passwdTemp == null){
					pemPasswd[iCount] = null;
					pemPasswd2[iCount] = null;
				}else{
					pemPasswd[iCount] = passwdTemp;
					// `getG2BCode` is applied twice here; `getPasswd2` later returns this value.
					pemPasswd2[iCount] = getG2BCode( getG2BCode(passwdTemp) );
				}
				// Printed to standard output whether or not logging is on.
				if(pemPasswd[iCount] == null){
					System.out.println("A. Secu Failure ???? : ["+iCount+"]-["+pemPasswd[iCount]+"]");
				}

			}else if(!key.startsWith("#") && key.startsWith("org") && key.endsWith(".no")){
				String keyPrefix = key.substring(0, key.lastIndexOf("."));
				int iCount = certCount;
				try{
					iCount = Integer.parseInt(props.getProperty(keyPrefix + ".no", " ")) - 1;
				}catch(Exception ex){
					log("Cert Order Error");
				}

				// Unlike the cert branch, an out-of-range .no here throws inside the try and is
				// only logged.
				try{
					certorgIP[iCount] = props.getProperty(keyPrefix + ".IP","");	
					certorgPORT[iCount] = props.getProperty(keyPrefix + ".PORT","");
				}catch(Exception eop){	
					log(eop, "Can't Read a Cert Organization Info. Check the Cert Organization Info.");
				}
			}else if(!key.startsWith("#") && key.startsWith("ra") && key.endsWith(".no")){
				String keyPrefix = key.substring(0, key.lastIndexOf("."));
				int iCount = certCount;
				try{
					iCount = Integer.parseInt(props.getProperty(keyPrefix + ".no", " ")) - 1;
				}catch(Exception ex){
					log("Cert Order Error");
				}

				// Values are kept as strings; `getRASvrPORT` and `getRASvrTIME` parse them when
				// asked.
				try{
					raSvrIP[iCount] = props.getProperty(keyPrefix + ".IP","");	
					raSvrPORT[iCount] = props.getProperty(keyPrefix + ".PORT","");
					raSvrTIME[iCount] = props.getProperty(keyPrefix + ".TIME","");
				}catch(Exception eop){	
					log(eop, "Can't Read a RA environment Info. Check the RA environment Info.");
				}
			}else if(!key.startsWith("#") && key.startsWith("oid") && key.endsWith(".no")){
				String keyPrefix = key.substring(0, key.lastIndexOf("."));
				int iCount = certCount;
				try{
					iCount = Integer.parseInt(props.getProperty(keyPrefix + ".no", " ")) - 1;
				}catch(Exception ex){
					log("Cert Order Error");
				}

				// `OIDInfo` is sized by `OIDCnt`, so a .no above it is logged here and the entry
				// is skipped.
				try{
					OIDInfo[iCount] = props.getProperty(keyPrefix + ".OID","");
				}catch(Exception eop){	
					log(eop, "Can't Read a Cert Policy OID Info. Check the Cert Policy OID Info.");
				}
			}else if(!key.startsWith("#") && key.startsWith("slog") && key.endsWith(".item")){
				// The flags and path go to position item minus one, but the name goes to position
				// item, so item n lines up with `getLogFileName(n)`.
				String keyPrefix = key.substring(0, key.lastIndexOf("."));
				int iCount = certCount;
				try{
					iCount = Integer.parseInt(props.getProperty(keyPrefix + ".item", " ")) - 1;
				}catch(Exception ex){
					log("Cert Order Error");
				}
	
				// These assignments are not inside a try, so an item outside 1..subLogNo throws
				// out of the constructor.
				outFlag[iCount] = props.getProperty(keyPrefix + ".out", "0");
				errFlag[iCount] = props.getProperty(keyPrefix + ".err", "0");
				logFilePath[iCount] = props.getProperty(keyPrefix + ".filepath", ".");
				// A matched sublog without a filename key replaces the default name at that
				// position with an empty string.
				logFileName[iCount+1] = props.getProperty(keyPrefix + ".filename", "" );
			}
		}
	}


	/****************************************** Secu Returning Function ***************************************/
    public String getObjectCodeWithVersion(){
		// Codebase and version are empty strings when their keys are missing, which leaves
		// "#VERSION=" with nothing after it.
		return "<OBJECT ID =\"" + 
				OID + 
				"\" CLASSID=\"" + 
				CLASSID + 
				"\" CODEBASE=\"" + 
				this.codebase + 
				"#VERSION=" + 
				this.version + 
				"\"></OBJECT>";
	}

	/**
	 * Static, so it uses only the constants and needs no loaded configuration.
	 */
	public static String getObjectCode(){
		return "<OBJECT ID =\"" + 
				OID + 
				"\" CLASSID=\"" + 
				CLASSID + 
				"\"></OBJECT>";
	}

	// Decrypts a Base64-encoded value
	protected String getG2BCode(String text){

	// The Base64-decoded input goes through CipherUtil's init, update and final calls, and the
	// bytes from update become a string in the platform default charset.
	try{
		CipherUtil cu = new CipherUtil();
		cu.decryptInit();
		// A null from update ends the call with null before `decryptFinal` runs.
		byte[] byteOrg = cu.decryptUpdate(Base64Util.decode(text));
	
		if (byteOrg == null) {
			System.out.println("# Crypto ???? Secu Failure.");
			return null;
		}	
		

		cu.decryptFinal();
		cu = null;

		// Any exception in the sequence, including a bad Base64 decode, is caught below and gives
		// null.
		return new String(byteOrg);
	}catch(Exception e){
		System.err.println("# Crypto ???? Secu Failure.");
		return null;
	}

	}

	/**
	 * From `sskey_length`, 16 unless the config sets a parseable value.
	 */
	public int getSessionKeyLength(){
		return iSessionKeyLen;
	}

	/**
	 * gubun SIGN selects the sign pair and any other value the km pair. Only the upper bound
	 * is checked; a count of 0 or less throws inside the try and returns null.
	 */
	protected String getPemCertInfo(int count, int gubun){
		try{
			// Same bound rule as `getPemCertInfo`; count 0 or less throws inside the try and gives
			// null.
			if(count-1 >= this.certificateNo){
				log("# getPemCertInfo null return.");
				return null;
			}
		
			return ((gubun == SIGN) ? this.pemSignCert[count-1] : this.pemKmCert[count-1]);
		}catch(Exception ex){
			log("# Exception(Null) : getPemCertInfo");
			return null;
		}
	}

	protected String getPemPriInfo(int count, int gubun){
		try{
			if(count-1 >= this.certificateNo){
				log("# getPemPriInfo null return.");
				return null;
			}
		
			return ((gubun == SIGN) ? this.pemSignPri[count-1] : this.pemKmPri[count-1]);
		}catch(Exception ex){
			log("# Exception(Null) : getPemPriInfo");
			return null;
		}
	}

	/**
	 * Returns the stored array itself, so a caller that changes it changes the loaded data.
	 */
	public byte[] getDerCertInfo(int count, int gubun){
		try{
			if(count-1 >= this.certificateNo){
				log("# getDerCertInfo null return.");
				return null;
			}
		
			return ((gubun == SIGN) ? this.derSignCert[count-1] : this.derKmCert[count-1]);
		}catch(Exception ex){
			log("# Exception(Null) : getDerCertInfo");
			return null;
		}
	}

	public byte[] getDerPriInfo(int count, int gubun){
		try{
			if(count-1 >= this.certificateNo){
				log("# getDerPriInfo null return.");
				return null;
			}
		
			return ((gubun == SIGN) ? this.derSignPri[count-1] : this.derKmPri[count-1]);
		}catch(Exception ex){
			log("# Exception(Null) : getDerPriInfo");
			return null;
		}
	}

	/**
	 * Returns the one-line display form built by `chngNewLine`; null when the PEM conversion
	 * failed.
	 */
	public String getSignCertInfo(int count){
		try{
			if(count-1 >= this.certificateNo){
				log("# getSignCertInfo null return.");
				return null;
			}
		
			return this.disSignCert[count-1];
		}catch(Exception ex){
			log("# Exception(Null) : getSignCertInfo");
			return null;
		}
	}

	/**
	 * Like the other single-purpose getters, this is a fixed-pair form of the gubun getters, with
	 * the same 1-based bounds and null on failure.
	 */
	public String getPemSignCertInfo(int count){
		try{
			if(count-1 >= this.certificateNo){
				log("# getPemSignCertInfo null return.");
				return null;
			}
		
			return this.pemSignCert[count-1];
		}catch(Exception ex){
			log("# Exception(Null) : getPemSignCertInfo");
			return null;
		}
	}

	/**
	 * Returns the private key PEM of the sign pair; null when the file was missing or the
	 * conversion failed.
	 */
	protected String getPemSignPriInfo(int count){
		try{
			if(count-1 >= this.certificateNo){
				log("# getPemSignPriInfo null return.");
				return null;
			}
		
			return this.pemSignPri[count-1];
		}catch(Exception ex){
			log("# Exception(Null) : getPemSignPriInfo");
			return null;
		}
	}

	protected byte[] getDerSignCertInfo(int count){
		try{
			if(count-1 >= this.certificateNo){
				log("# getDerSignCertInfo null return.");
				return null;
			}
		
			return this.derSignCert[count-1];
		}catch(Exception ex){
			log("# Exception(Null) : getDerSignCertInfo");
			return null;
		}
	}

	protected byte[] getDerSignPriInfo(int count){
		try{
			if(count-1 >= this.certificateNo){
				log("# getDerSignPriInfo null return.");
				return null;
			}
		
			return this.derSignPri[count-1];
		}catch(Exception ex){
			log("# Exception(Null) : getDerSignPriInfo");
			return null;
		}
	}

	/**
	 * Reads the km counterpart of `getSignCertInfo`.
	 */
	public String getKmCertInfo(int count){
		try{
			if(count-1 >= this.certificateNo){
				log("# getKmCertInfo null return.");
				return null;
			}
		
			return this.disKmCert[count-1];
		}catch(Exception ex){
			log("# Exception(Null) : getKmCertInfo");
			return null;
		}
	}

	public String getPemKmCertInfo(int count){
		try{
			if(count-1 >= this.certificateNo){
				log("# getPemKmCertInfo null return.");
				return null;
			}
		
			return this.pemKmCert[count-1];
		}catch(Exception ex){
			log("# Exception(Null) : getPemKmCertInfo");
			return null;
		}
	}

	protected String getPemKmPriInfo(int count){
		try{
			if(count-1 >= this.certificateNo){
				log("# getPemKmPriInfo null return.");
				return null;
			}
		
			return this.pemKmPri[count-1];
		}catch(Exception ex){
			log("# Exception(Null) : getPemKmPriInfo");
			return null;
		}
	}

	protected byte[] getDerKmCertInfo(int count){
		try{
			if(count-1 >= this.certificateNo){
				log("# getDerKmCertInfo null return.");
				return null;
			}
		
			return this.derKmCert[count-1];
		}catch(Exception ex){
			log("# Exception(Null) : getDerKmCertInfo");
			return null;
		}
	}

	protected byte[] getDerKmPriInfo(int count){
		try{
			if(count-1 >= this.certificateNo){
				log("# getDerKmPriInfo null return.");
				return null;
			}
		
			return this.derKmPri[count-1];
		}catch(Exception ex){
			log("# Exception(Null) : getDerKmPriInfo");
			return null;
		}
	}

	/**
	 * Returns the password text as read from the file; the null warning goes to standard output,
	 * not the log.
	 */
	public String getPasswd(int count){	
		try{
			if(count-1 >= this.certificateNo){
				log("# B. Secu Failure ???? null return.");
				return null;
			}	
			
			// Prints a notice but still returns the null.
			if(this.pemPasswd[count-1] == null){
				System.out.println("B. Secu Failure ???? : ["+(count - 1)+"]-["+this.pemPasswd[count - 1]+"]");
			}

			return this.pemPasswd[count - 1];
		}catch(Exception ex){
			System.out.println("B. Secu Failure ???? Exception : ["+(count - 1)+"]");
			return null;
		}
	}
		
	/**
	 * Returns the value transformed twice in `loadCertInfo`; null when the password file was not
	 * read.
	 */
	protected String getPasswd2(int count){
		try{		
			if(count-1 >= this.certificateNo){
				log("# B2. Secu Failure ???? null return.");
				return null;
			}	
			
			if(this.pemPasswd2[count-1] == null){
				System.out.println("B2. Secu Failure ???? : ["+(count - 1)+"]-["+this.pemPasswd2[count - 1]+"]");
			}

			return this.pemPasswd2[count - 1];
		}catch(Exception ex){
			System.out.println("B2. Secu Failure ???? Exception : ["+(count - 1)+"]");
			return null;
		}
	}

	/**
	 * Three nested `getG2BCode` calls on the constant; a null from an inner call reaches the outer
	 * one as input.
	 */
	protected String getPasswdPE(){
		return getG2BCode( getG2BCode( getG2BCode(G2B_CODE) ) );
	}

	/**
	 * Reports the config number given to the constructor, 0 for the no-argument forms.
	 */
	public int getLogNO(){
		return userCfgNo;
	}
    
    
	/**
	 * Bounded by `certorgNo`; an `org*.no` entry never seen leaves null at its position.
	 */
	public String getCertIP(int count){
		try{
			if(count-1 >= this.certorgNo){
				log("# getCertIP null return.");
				return null;
			}
		
			return this.certorgIP[count-1];
		}catch(Exception ex){
			log("# Exception(Null) : getCertIP");
			return null;
		}
	}
    
	public String getCertPORT(int count){
		try{
			if(count-1 >= this.certorgNo){
				log("# getCertPORT null return.");
				return null;
			}
		
			return this.certorgPORT[count-1];
		}catch(Exception ex){
			log("# Exception(Null) : getCertPORT");
			return null;
		}
	}

	/**
	 * Returns the internal array itself; unfilled positions are null.
	 */
	public String[] getCertOID(){
		return OIDInfo;
	}

	public String getRASvrIP(int count){
		try{
			if(count-1 >= this.raSvrNo){
				log("# getRASvrIP null return.");
				return null;
			}
		
			return this.raSvrIP[count-1];
		}catch(Exception ex){
			log("# Exception(Null) : getRASvrIP");
			return null;
		}
	}
    
	/**
	 * Parses the stored string on each call; a missing, empty or non-numeric value gives 0, as
	 * does a count out of range.
	 */
	public int getRASvrPORT(int count){
		try{
			if(count-1 >= this.raSvrNo){
				log("# getRASvrPORT null return.");
				return 0;
			}
		
			return Integer.parseInt(this.raSvrPORT[count-1]);
		}catch(Exception ex){
			log("# Exception(0) : getRASvrPORT");
			return 0;
		}
	}

	/**
	 * Same parsing and 0 fallback as the port getter, applied to the TIME value.
	 */
	public int getRASvrTIME(int count){
		try{
			if(count-1 >= this.raSvrNo){
				log("# getRASvrTIME null return.");
				return 0;
			}
		
			return Integer.parseInt(this.raSvrTIME[count-1]);
		}catch(Exception ex){
			log("# Exception(0) : getRASvrTIME");
			return 0;
		}
	}

	public boolean getOutFlag(int count){ //Sub Log Out Flag
		try{
			// Count 0 means the main log; a sub-log slot never configured holds null, so `equals`
			// throws and the result is false.
			return ((count == 0) ? this.mainLogFlagOut : !(this.outFlag[count-1]).equals("0"));
		}catch(Exception ex){
			log("# False Error : ");
			return false;
		}
	}

	public boolean getErrFlag(int count){ //Sub Log Exception Flag
		try{
			return ((count == 0) ? this.mainLogFlagErr : !(this.errFlag[count-1]).equals("0"));
		}catch(Exception ex){
			log("# False Error : ");
			return false;
		}
	}

	/**
	 * Count 0 returns the path fixed at load time; other counts use today's date, so sub-log
	 * folders roll over at midnight while the main one does not.
	 */
	public String getLogFilePath(int count){ //log file path
		try{

			int iYear;
			int iMon;
			int iDay;

			Calendar calendar = Calendar.getInstance();

			iYear = calendar.get(Calendar.YEAR);
			iMon = calendar.get(Calendar.MONTH) + 1;
			iDay = calendar.get(Calendar.DAY_OF_MONTH);
			
			// Same eight-digit form as `loadDate`, for the current day.
			String today = Integer.toString(iYear) 
				+ ((iMon < 10) ? 
					("0" + Integer.toString(iMon)) 
					: Integer.toString(iMon)) 
				+ ((iDay < 10) ? 
					("0" + Integer.toString(iDay)) 
					: Integer.toString(iDay)) ;
			
			// A null path entry is concatenated as the text "null" rather than throwing; only a
			// count outside the array reaches the catch.
			return (count == 0) ? this.mainLogfilePath : (this.logFilePath[count-1]+delimeter+today.substring(0, 6)+delimeter+today);

		}catch(Exception ex){

			// The fallback uses the current directory and the load date.
			return "."+delimeter+ loadDate.substring(0, 6)+delimeter+ loadDate;
		}
	}
  
	/**
	 * Builds the directory as `getLogFilePath` does, then adds the name at position count and "_"
	 * plus today's date; for example, name "EV" gives "EV_" followed by the eight-digit date.
	 */
	public String getLogFileName(int count){ //log file name with full path
		try{

			int iYear;
			int iMon;
			int iDay;

			Calendar calendar = Calendar.getInstance();

			iYear = calendar.get(Calendar.YEAR);
			iMon = calendar.get(Calendar.MONTH) + 1;
			iDay = calendar.get(Calendar.DAY_OF_MONTH);
			
			String today = Integer.toString(iYear) 
				+ ((iMon < 10) ? 
					("0" + Integer.toString(iMon)) 
					: Integer.toString(iMon)) 
				+ ((iDay < 10) ? 
					("0" + Integer.toString(iDay)) 
					: Integer.toString(iDay)) ;

            // For count 0 the folder keeps the load date while the name suffix uses today's date.
            return ((count == 0) ? this.mainLogfilePath : (this.logFilePath[count-1]+delimeter+today.substring(0, 6)+delimeter+today))+delimeter+this.logFileName[count]+"_"+today;

		}catch(Exception ex){           

            // The fallback names the file after the constructor's config number, adding "_load_"
            // and the load date.
            return "."+delimeter+ loadDate.substring(0, 6)+delimeter+ logFileName[userCfgNo] + "_load_"+ loadDate;
		}
	}

    
	/**
	 * Returns the stored text's characters as bytes in the default charset, without decoding them.
	 */
	protected byte[] getSSKey(){
		try{
			return SSKey[0].getBytes();
		}catch(Exception ex){
			return null;
		}
	}
	
    /**
     * Only 0 and 1 are valid; any other index throws and gives null.
     */
    protected byte[] getSSKey(int i){
        try{
			return SSKey[i].getBytes();
		}catch(Exception ex){
			return null;
		}


	}
	


/**
 * Builds a timestamp of year, month, day, hour, minute and second, each two digits after the year,
 * then the unpadded milliseconds, and returns it as a path under a month and day folder.
 */
public String GetFileName() { 
try{
	String  fileName = "";

    int iYear;
    int iMon;
    int iDay;
    int iAMPM;
    int iHour;
    int iMin;
    int iSec;
    int iMSec;

    Calendar calendar = Calendar.getInstance();

    iYear = calendar.get(Calendar.YEAR);
    iMon = calendar.get(Calendar.MONTH) + 1;
    iDay = calendar.get(Calendar.DAY_OF_MONTH);
    iAMPM = calendar.get(Calendar.AM_PM);
    // Gives a 0 to 23 hour, as in `init`.
    iHour = calendar.get(Calendar.HOUR) + (iAMPM == Calendar.PM ? 12 : 0);
    iMin = calendar.get(Calendar.MINUTE);
    iSec = calendar.get(Calendar.SECOND);
    iMSec = calendar.get(Calendar.MILLISECOND);

    fileName = Integer.toString(iYear) + 
                    ((iMon < 10) ? ("0" + Integer.toString(iMon)) : Integer.toString(iMon)) +
                    ((iDay < 10) ? ("0" + Integer.toString(iDay)) : Integer.toString(iDay)) + 
                    ((iHour < 10) ? ("0" + Integer.toString(iHour)) : Integer.toString(iHour)) +
                    ((iMin < 10) ? ("0" + Integer.toString(iMin)) : Integer.toString(iMin)) +
                    ((iSec < 10) ? ("0" + Integer.toString(iSec)) : Integer.toString(iSec)) + 
					Integer.toString(iMSec);

	// The first eight characters are the date; the time digits follow.
	String today = fileName.substring(0,8);			
	java.io.File fileLoc;
	// `mkdir` creates one level only, so the month folder must exist before the day folder below
	// it; `GCCFilePath` itself must already exist.
	fileLoc = new java.io.File(GCCFilePath + delimeter + today.substring(0,6));
	if (!fileLoc.exists())  {
            fileLoc.mkdir();
	}

	// The result of `mkdir` is ignored; if the folder is missing, the later file open fails
	// instead.
	fileLoc = new java.io.File(GCCFilePath + delimeter + today.substring(0,6) + delimeter + today.substring(0,8));
	if (!fileLoc.exists())  {
		fileLoc.mkdir();
	}

	// The full timestamp becomes the file name inside the day folder.
	fileName = GCCFilePath + delimeter + today.substring(0,6) + delimeter + today.substring(0,8) + delimeter + fileName;
	return fileName;
	
}catch(Exception ex){
return "";
}
}


/**
 * Writes the bytes to a new file from `GetFileName` and returns that path, or "" on any failure.
 */
public String DataSave(byte[] dataSource) {
	
	try {

		String        fileName = GetFileName();

		// Opened with append false, so an existing file of the same name is overwritten.
		java.io.FileOutputStream mdFile = new java.io.FileOutputStream(fileName, false);

		mdFile.write(dataSource);
		mdFile.flush();
		mdFile.close();

		return fileName;

	}catch(Exception ex){
		return "";
	}
}

    /*********************************************************************************************/
	/********************************************* Log *******************************************/
	public boolean getOutFlag(){
		// Same value as `getOutFlag(0)`.
		return mainLogFlagOut;
	}

	public boolean getErrFlag(){
		return mainLogFlagErr;
	}

	public String getLogFilePath(){
		return mainLogfilePath;
	}

	/**
	 * With bStart true the line starts with a timestamp, and print adds no newline, so the caller
	 * ends the line itself.
	 */
	private void slog(String msg, boolean bStart){
		if(mainLogFlagOut){
			if(bStart){
				log.print(new Date()+": "+msg);
			}else{
				log.print(msg);
			}
		}
	}

	/**
	 * Checks the out flag, which ensures the writer exists, since it is created whenever a flag is
	 * on.
	 */
	private void log(String msg){
		if(mainLogFlagOut){
			log.println(new Date()+": "+msg);
		}
	}

	/**
	 * Logs only when the error flag is on, writing the message and then the stack trace to the
	 * same writer.
	 */
	private void log(Throwable e, String msg){
		if(mainLogFlagErr){
			log.println(new Date()+": "+msg);
			e.printStackTrace(log);
		}
	}

	// Replaces each newline with a literal "\n" sequence
	private String chngNewLine(String strOrg){
		// A null input throws here, which the caller in `loadCertInfo` catches.
		StringBuffer strBuf = new StringBuffer();
        
		// Each '\n' becomes two characters while a '\r' is kept, so "a\nb" becomes a, backslash,
		// n, b.
		for(int i=0 ; i<strOrg.length() ; i++){
			if(strOrg.charAt(i) == '\n'){
				strBuf.append("\\n");
			}else{
				strBuf.append(strOrg.charAt(i));
			}
		}
		return strBuf.toString();
	}

}
