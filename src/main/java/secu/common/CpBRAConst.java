/*
 * Constants for a registration-authority client: a code file name, a session time, server paths,
 * result message texts, one-byte operation codes, and string code groups for user type, CA type,
 * user status, certificate status and revocation reason. Every code value is a String, so
 * comparisons must use String.equals, not numbers.
 */
package secu.common;

/**
 * 서버의 공통 사용변수 클래스
 */

public class CpBRAConst {

	public static final String CODEFILE_NAME = "code.properties";

	// 공통 세션타임
	public static final int SESSION_TIME = 20*60;

	// Server 위치
	public static final String SERVER_PATH = "/edudocs/webapps/sgbra/";
	public static final String COMMON_PATH = "/data3/tmax/signgate/bra/";

	// 메시지 정의
	public static final String EM000 = "성공";
	public static final String EM001 = "전문구성 실패";
	public static final String EM002 = "전문 암호화 실패";
	public static final String EM003 = "소켓 에러";
	public static final String EM004 = "전문 복호화 실패";
	public static final String EM005 = "전문 파싱 실패";
	public static final String EM006 = "기타 에러";

	/**
	 * Same byte as the first OP_CODE entry.
	 */
	public static final byte OP_SPACE = 0x32;

	/**
	 * Entries above 0x7F need a (byte) cast because Java bytes are signed.
	 */
	public static final byte[] OP_CODE ={

		0x32, (byte)0xc1, 0x24, 0x29, 0x2a, 0x26, 0x27, 0x2b, (byte)0x9a, 0x12, 0x13, 0x37,
		0x2c, 0x2d, (byte)0xC2, (byte)0xC3, (byte)0xC4, (byte)0xC6, (byte)0xC5, 0x28, (byte)0xAA, (byte)0xC8, (byte)0xc9, (byte)0xc7,
		(byte)0xd0, (byte)0xd1, (byte)0xb2, (byte)0xb3, (byte)0xb7, (byte)0xb8, (byte)0xb6, (byte)0xba, (byte)0xbb, (byte)0xe0, (byte)0xe1
	};

	/**
	 * (byte)0xc1 is stored as -63, so an int read from a stream (0 to 255) must be masked with
	 * 0xFF or cast to byte before it can equal this constant.
	 */
	public static final byte OP_BRA_LOGIN   = (byte)0xc1;

	public static final byte OP_USER_NEW    = 0x24;
	public static final byte OP_USER_MOD    = 0x29;
	public static final byte OP_USER_DEL    = 0x2a;
	public static final byte OP_USER_LIST   = 0x26;
	public static final byte OP_USER_VIEW   = 0x27;
	public static final byte OP_USER_CERT   = 0x2b;
	public static final byte OP_USER_KEYREC = (byte)0x9a;

	public static final byte OP_CERTPOL_LIST= 0x12;
	public static final byte OP_CERTPOL_VIEW= 0x13;
	public static final byte OP_CORP_LIST   = 0x37;
	public static final byte OP_USER_REV    = 0x2c;
	public static final byte OP_USER_RECOV  = 0x2d;

	public static final byte OP_USER_REG_LIST  = (byte)0xC2;
	public static final byte OP_USER_CERT_REG  = (byte)0xC3;
	public static final byte OP_CERT_BAT_REV   = (byte)0xC4;

	public static final byte OP_USER_DEL_NEW   = (byte)0xC6;
	public static final byte OP_MOD_USER_CODE  = (byte)0xC5;
	public static final byte OP_USER_ISSUE     = 0x28;
	public static final byte OP_CERTSTATUS     = (byte)0xAA;
	public static final byte OP_USER_UPDATE_CERTINFO = (byte)0xC8;
	public static final byte OP_USER_REV_NEW   = (byte)0xC9;
	public static final byte OP_USER_VIEW_CERTSTATUS = (byte)0xC7;

	public static final byte OP_AUTHREF_NO     = (byte)0xd0;
	public static final byte OP_USER_FLGUDT    = (byte)0xd1;
	public static final byte OP_KUR_FLAG_UPD   = (byte)0xb2;
	public static final byte OP_TAX_INFO_UPD   = (byte)0xb3;
	public static final byte OP_KB_CERTVIEW_SN   = (byte)0xb7;
	public static final byte OP_KB_CERTVIEW_IDN   = (byte)0xb8;

	public static final byte OP_CERTSTATUS_VIEW = (byte)0xb6;
	public static final byte OP_BANK_REPAY_DN = (byte)0xba;	
	public static final byte OP_KUR_FLAG_UPD_WOORI = (byte)0xbb;	

	public static final byte OP_USER_KEYREC_NEW = (byte)0xe0;
	public static final byte OP_USER_ISSUE_NEW  = (byte)0xe1;

	public static final byte OP_USER_NEW_BATCH  = (byte)0xc0;
	public static final byte OP_USER_MAIL       = 0x2e;

	/**
	 * Each group has a header constant holding one number-like string, followed by prefixed
	 * constants holding the group's values.
	 */
	public static final String POLICYTYPE       = "9";

	public static final String USERTYPE         = "10";
	/**
	 * Single-letter codes: "P" for personal users, "C" for company users.
	 */
	public static final String USERTYPE_PERSONAL= "P";
	public static final String USERTYPE_COMPANY = "C";

	public static final String CATYPE           = "13";
	public static final String CATYPE_STNCA     = "0";
	public static final String CATYPE_STJUNG    = "1";
	public static final String CATYPE_STKICA    = "2";

	public static final String USTATUS          = "14";
	/**
	 * The tens digit is the action (1 register, 2 modify, 3 delete) and the units digit is 1 for
	 * waiting and 2 for complete, so "21" is a modification waiting; "99" stands apart as a
	 * cancellation by the requester.
	 */
	public static final String USTATUS_REG_WAIT = "11";
	public static final String USTATUS_REG_COMP = "12";
	public static final String USTATUS_MOD_WAIT = "21";
	public static final String USTATUS_MOD_COMP = "22";
	public static final String USTATUS_DEL_WAIT = "31";
	public static final String USTATUS_DEL_COMP = "32";
	public static final String USTATUS_REQ_CANCEL = "99"; // 요청자취소

	public static final String CSTATUS          = "15";
	/**
	 * Each request code is one below its completed state, e.g. STOP_REQ "5" and STOP "6".
	 */
	public static final String CSTATUS_UNISSUED = "0";
	public static final String CSTATUS_AUTH_REQ = "1";
	public static final String CSTATUS_USING    = "2";
	public static final String CSTATUS_ABOL_REQ = "3";
	public static final String CSTATUS_ABOLISH  = "4";
	public static final String CSTATUS_STOP_REQ = "5";
	public static final String CSTATUS_STOP     = "6";
	public static final String CSTATUS_REC_REQ  = "7";
	public static final String CSTATUS_RECOVERED= "8";

	public static final String AREASON  = "20";
	/**
	 * Revocation reason codes "1" to "6", held as strings like the other groups.
	 */
	public static final String AREASON_KEY_COMPROMISE       = "1";
	public static final String AREASON_CA_COMPROMISE        = "2";
	public static final String AREASON_AFFILIATION_CHANGED  = "3";
	public static final String AREASON_CESSATION_OF_OPERATION ="4";
	public static final String AREASON_SUPERSEDED           = "5";
	public static final String AREASON_CERTIFICATE_HOLD     = "6";
} // end Class CpBRAConst
