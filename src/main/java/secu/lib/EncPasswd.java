/*
 * Reads one password line from standard input, encrypts it twice with CipherUtil, Base64-encoding
 * each result, and writes the final text to a file named "passwd" in the working directory. Any
 * failure prints a message and exits with -1.
 */
package secu.lib;

import java.io.DataInputStream;
import java.io.FileWriter;

import signgate.crypto.util.Base64Util;
import signgate.crypto.util.CipherUtil;

public class EncPasswd
{
	public static void main(String args[]) throws Exception
	{
    	// 입력 받을 데이타를 위한 스트림 생성
    	DataInputStream stdin=new DataInputStream(System.in);

		System.out.println("비밀번호를 입력하고 엔터를 치세요.");
    	// 표준입력스트림으로 부터 한줄을 읽는다.
        String strOrg=stdin.readLine();

		System.out.println("------------------------------------");
		System.out.println("입력한 데이터 : [" + strOrg + "]-[" + strOrg.length() + "]");
		System.out.println("------------------------------------");

		// Empty, so the check below always picks the no-argument CipherUtil constructor.
		String strCertAlgorithm = "";
 		String encData = null;

  		try {
		  	CipherUtil cu = null;

			if(strCertAlgorithm.equals("SHA1withRSA"))
			    cu = new CipherUtil("SHA1withRSA");
			else
				cu = new CipherUtil();

			cu.encryptInit();

			encData = Base64Util.encode(cu.encryptUpdate(strOrg.getBytes()));
 			// The second pass encrypts the Base64 text of the first in the same encryptInit
 			// session, so the file holds Base64(encrypt(Base64(encrypt(password)))).
 			encData = Base64Util.encode(cu.encryptUpdate(encData.getBytes()));

			if(encData == null) {
				System.out.println("# 데이터 암호화 실패");
				System.exit(-1);
			}
			System.out.println("# 암호화 데이터(encData) : \n[" + encData + "]-[" + encData.length() + "]\n");
 			cu.encryptFinal();
 		}
 		catch (Exception e) {
			System.out.println("# 데이터 암호화 Exception");
			e.printStackTrace();
			System.exit(-1);
    	}

		// false means overwrite, so an existing file is replaced, not appended to.
		FileWriter fw = new FileWriter("passwd", false);

		try {
			fw.write(encData);
			fw.flush();
			fw.close();
			System.out.println("파일 저장 성공");
		}
		catch(Exception e) {
			System.out.println("파일 쓰기 Exception" + e);
			e.printStackTrace();
			System.exit(-1);
		}
	}
}
