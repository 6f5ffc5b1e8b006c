/*
 * Deployment constants: separators repeated from Common, RA and switching-server endpoints with
 * socket times, certificate policy identifiers, switching-stream markers, a web endpoint, update
 * result tags, shell script paths with run times, data file locations and names, and paired string
 * and int keys for user-registration steps. All are compile-time constants, so callers get them
 * inlined and must be rebuilt when a value changes.
 */
package secu.common;

/**
 * 서버의 공통 사용변수 클래스
 */

public class MilBRAConst {

	public final static String DOT       = ".";

	public final static String QUOTE     = "'";

	//	UNIX 구분자
	public final static String SEPARATE = "/";
	public final static String SEPARATOR = "/";
	/**
	 * Same derivation as Common.ISEPARATOR, giving the char code of '/' with SEPARATOR as written.
	 */
	public final static int    ISEPARATOR=
		SEPARATOR.equals("/")? '/':
			SEPARATOR.equals("\\")? '\\':
				0;

	public final static String FS = "$";

	public final static String ERROR_MSG = "ERROR_MSG";

	public static final byte OP_SPACE = 0x32;

	// RA 서버 IP 정의
	public static final String RA_SVR1_IP = "203.0.113.1";
	public static final int RA_SVR1_PORT = 8091;
	public static final String RA_SVR2_IP = "203.0.113.2";
	public static final int RA_SVR2_PORT = 9091;

	public static final int RA_SOCK_TIME = 60000;

	// 정책 ID 정의
	public static final String POLICY_ID_C = "1.2.410.200004.5.3.1.1";
	public static final String POLICY_ID_P = "1.2.410.200004.5.3.1.4";
	public static final String POLICY_ID_T = "1.2.410.200004.5.3.1.5";

	// RA 서버 SWITCHING 정의
	public static final String SWITCH_IP = "127.0.0.1";
	public static final int SWITCH_PORT = 6688;
	public static final int SWITCH_SOCK_TIME = 60000;
	/**
	 * Each marker ends with "\n", so a line-based reader sees it as one complete line; the IN and
	 * EX pairs differ only in their last two letters.
	 */
	public static final String SWITCH_STR_INT = "PKI_START_IN\n";
	public static final String SWITCH_END_INT = "PKI_END_IN\n";
	public static final String SWITCH_STR_EXT = "PKI_START_EX\n";
	public static final String SWITCH_END_EXT = "PKI_END_EX\n";
	public static final String SWITCH_NET_ST = "NET_ST\n";

	// WWW 서버 IP 정의
	public static final String WWW_SVR_IP = "http://203.0.113.3";
	public static final int WWW_SVR_PORT = 80;
	public static final String WWW_APP_NAME = "/eCross/BRAProc";

	// 메시지 정의
	public static final String OP_STRING = "OP=";
	/**
	 * Both begin with "_", so they can be appended to another name, e.g. a name followed by
	 * UPDATE_OK.
	 */
	public static final String UPDATE_OK = "_UPDATE_OK";
	public static final String UPDATE_NO = "_UPDATE_NO";
	public static final int RETRY_CNT = 1;

	// 런타임 관련 정의
	public static final int LDAP_RUN_TIME = 360000;
	/**
	 * Each shell path ends with a space, so an argument can be concatenated directly to form a
	 * command line.
	 */
	public static final String LDAP_SHELL_PATH_IN = "/opt/mailhub/bin/runTimeProcIn.sh ";
	public static final String LDAP_SHELL_PATH_O1 = "/opt/mailhub/bin/runTimeProcO1.sh ";
	public static final String LDAP_SHELL_PATH_O2 = "/opt/mailhub/bin/runTimeProcO2.sh ";
	public static final int ISSUE_RUN_TIME = 30000;
	public static final String ISSUE_SHELL_PATH = "/home/signgate/bra_issue/nca.sh ";

	public static final String RA_SERVER_IP = "203.0.113.4";
	public static final String RA_SERVER_IP1 = "203.0.113.5";
	public static final String RA_SERVER_IP2 = "203.0.113.6";
	public static final String ISSUER_PC_IP = "203.0.113.7";

	/**
	 * Two Unix absolute paths and two drive-letter paths with forward slashes, which Java file
	 * APIs accept on Windows; all end with "/".
	 */
	public static final String DATA_FILEPATH_ABS_WEB = "/data/pki_data/ISSUE_CERTS/";
	public static final String DATA_FILEPATH_ABS = "/data/pki_data/ISSUE_CERTS/";
	public static final String DATA_FILEPATH_WEB = "D:/_C_/_work7/secu_pro/data/";
	public static final String DATA_FILEPATH = "D:/_C_/_work7/secu_pro/data/";
	/**
	 * The two-digit suffixes 11, 12, 21, 22 and 32 are the same strings as CpBRAConst's USTATUS
	 * values.
	 */
	public static final String UR_PROC_00_FILE = "UR_PROC_00.dat";
	public static final String UR_PROC_11_FILE = "UR_PROC_11.dat";
	public static final String UR_PROC_12_FILE = "UR_PROC_12.dat";
	public static final String UR_PROC_21_FILE = "UR_PROC_21.dat";
	public static final String UR_PROC_22_FILE = "UR_PROC_22.dat";
	public static final String UR_PROC_32_FILE = "UR_PROC_32.dat";

	// 폴더와 파일명 정의
	public static final String LOG_FILE = "ERROR";

	/**
	 * Each name key is paired with the int of the same suffix, numbered 0 to 4 in the same order,
	 * so a new step needs both a string and the next index.
	 */
	public static final String USER_GET_TOTAL_CNT = "USER_GET_TOTAL_CNT";
	public static final String USER_REG_GET_DATA = "USER_REG_GET_DATA";
	public static final String USER_REG_UPT_DATA = "USER_REG_UPT_DATA";
	public static final String USER_REG_POK_DATA = "USER_REG_POK_DATA";
	public static final String USER_REG_NOK_DATA = "USER_REG_NOK_DATA";
	public static final int iUSER_GET_TOTAL_CNT = 0;
	public static final int iUSER_REG_GET_DATA = 1;
	public static final int iUSER_REG_UPT_DATA = 2;
	public static final int iUSER_REG_POK_DATA = 3;
	public static final int iUSER_REG_NOK_DATA = 4;

} // end MilBRAConst.java
