package secu.net;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.URL;
import java.net.URLConnection;

/*****************************************************************
 *
 *	Filename :	URLConnect
 *	Description : URL 연결 및 데이터 송수신 처리 Class
 *
 * ***************************************************************/
public class URLConnect
{
	private String strURL			= null;
	private String strSndData		= null;
	private StringBuffer strRcvData	= null;

	// 디버깅 관련 변수들
	private boolean	VERBOSE	= false;
	private boolean	SYSLOG	= false;

	/*****************************************************************
	 *
	 *	Filename :	URLConnect(String, boolean)
	 *	Description : URLConnect 생성자
	 * @param	strURL(접속하려는 URL), bConnect(Connect여부 설정)
	 *
	 * ***************************************************************/
	public URLConnect(String strURL, boolean bConnect)
	{
		this.strURL = strURL;

		if(bConnect) connect(true);
	}

	/*****************************************************************
	 *
	 *	Filename :	URLConnect(String, String, boolean)
	 *	Description : URLConnect 생성자
	 * @param	strURL(접속하려는 URL), strData(연결 서비스호출 파라미터), bConnect(Connect여부 설정)
	 *
	 * ***************************************************************/
	public URLConnect(String strURL, String strData, boolean bConnect)
	{
		this.strURL = strURL;
		strSndData = strData;
		if(bConnect) 
			connect(true);
	}

	/*****************************************************************
	 *
	 *	Filename :	setLogFlag(boolean, boolean)
	 *	Description : 로그 출력 구분 Flag 설정 메서드
	 *
	 * ***************************************************************/
	public void setLogFlag(boolean verbose, boolean syslog)
	{
		this.VERBOSE = verbose;
		this.SYSLOG = syslog;
	}

	public void setSndData(String strData)
	{
		strSndData = strData;
	}

	public String getRcvData()
	{
		if(strRcvData == null) return null;
		return strRcvData.toString();
	}

	public void connect()
	{
		connect(true);
	}

	/**
	 * Errors are printed, not thrown. strRcvData is reset only once the response stream opens, so
	 * after an earlier failure it keeps its previous value, or null.
	 */
	public void connect(boolean bDoOutput)
	{
		try {
			// 0. 접속할 URL 설정
			URL url = new URL(strURL);

			// 1. URLConnection 구함
			URLConnection connection = url.openConnection();

			// 2. Parameter전송할 수 있도록 설정
			connection.setDoOutput(bDoOutput);

			// 3. Parameter 전송
			if(strSndData != null)
			{
				// If bDoOutput is false this throws, and the catch below prints the error.
				OutputStream out = connection.getOutputStream();
				// latin1 writes one byte per char. A char above U+00FF becomes '?'.
				Writer writer = new OutputStreamWriter(out, "latin1");
				writer.write(strSndData);
				writer.close();
			}

			// 4. 서버로부터 전송받은 문서 처리
			InputStream in = connection.getInputStream();
			Reader reader = new InputStreamReader(in, "latin1");
			BufferedReader bufferedReader = new BufferedReader(reader);
			String line;

			strRcvData = new StringBuffer("");

			// Blank and whitespace-only lines are dropped and line breaks are not kept. Example:
			// "a\n\nb\n" becomes "ab".
			while((line = bufferedReader.readLine()) != null) 
				if(!line.trim().equals("")) strRcvData.append(line);

			bufferedReader.close();
			in.close();

			if(VERBOSE)
			{
				System.out.println(new StringBuffer().append("# Recieved Data from WWW : [").append(strRcvData.toString()).append("]").toString());
			}
		} catch(Exception e) {
			System.out.println(new StringBuffer().append("* ERROR MSG : URLConnect-").append(e).toString());
		}
	}
}
