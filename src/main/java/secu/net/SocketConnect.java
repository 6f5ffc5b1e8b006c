package secu.net;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.BindException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.UnknownHostException;

/*****************************************************************
 *
 *	Filename :	SocketConnect
 *	Description : Server Socket C/S 연결 처리 Class
 *
 * ***************************************************************/
public class SocketConnect 
{
	private Socket			thisSocket 			= null;
	/**
	 * Set only by connect and cleared only by disconnect. It does not notice the peer closing the
	 * socket.
	 */
	private boolean			bSocketConnected	= false;								// 현재 Connect 상태 Flag

	private DataOutputStream to 				= null;
	private DataInputStream from				= null;
	private BufferedReader from_br				= null;

	// 디버깅 관련 변수들
	private boolean			VERBOSE				= false;
	private boolean			SYSLOG				= false;

	private String			SVR_IP				= "127.0.0.1";							// Server IP
	private int				SVR_PORT			= 8091;										// Server Port번호
	private int				SOCK_TIME			= 60000;									// Socket 읽기 TimeOut 시간(ms)

	/*****************************************************************
	 *
	 *	Filename :	SocketConnect()
	 *	Description : SocketConnect 기본생성자
	 *
	 * ***************************************************************/
	public SocketConnect()
	{
	}

	/*****************************************************************
	 *
	 *	Filename :	SocketConnect(int)
	 *	Description : SocketConnect 생성자
	 * @param	svrPort(포트번호)
	 *
	 * ***************************************************************/
	public SocketConnect(int svrPort)
	{
		SVR_PORT = svrPort;
	}


	/*****************************************************************
	 *
	 *	Filename :	SocketConnect(String, int)
	 *	Description : SocketConnect 생성자
	 * @param	svrIP(접속할 서버IP주소), svrPort(포트번호)
	 *
	 * ***************************************************************/
	public SocketConnect(String svrIP, int svrPort)
	{
		SVR_IP = svrIP;
 		SVR_PORT = svrPort;
	}

	/*****************************************************************
	 *
	 *	Filename :	SocketConnect(String, int, int)
	 *	Description : SocketConnect 생성자
	 * @param	svrIP(접속할 서버IP주소), svrPort(서버포트번호), cntTime(TimeOut 처리시간)
	 *
	 * ***************************************************************/
	public SocketConnect(String svrIP, int svrPort, int cntTime)
	{
		SVR_IP = svrIP;
		SVR_PORT = svrPort;
		SOCK_TIME = cntTime;
	}


	/**
	 * Charset of the text of a frame, sent (sendMesg with msgType) and received (binary-mode
	 * recvMesg). An unsupported name makes sendMesg throw UnsupportedEncodingException, an
	 * IOException, and makes recvMesg catch it as an IOException and return null.
	 */
	private String braRcvDataEncoding = "EUC_KR";

	public void setBRARcvDataEncoding(String encoding){
		this.braRcvDataEncoding = encoding;
	}

	public String getBRARcvDataEncoding(){
		return this.braRcvDataEncoding;
	}

	/*****************************************************************
	 *
	 *	Filename :	setLogFlag(boolean, boolean)
	 *	Description : Debug 출력여부 설정 메서드
	 * @param	verbose(boolean), syslog(boolean)
	 *
	 * ***************************************************************/
	public void setLogFlag(boolean verbose, boolean syslog){
		this.VERBOSE = verbose;
		this.SYSLOG = syslog;

		if(SYSLOG)
			System.out.println(new StringBuffer().append("# SocketConnect.connect() SERVER Info - ").append("[").append(SVR_IP).append("]:[").append(SVR_PORT).append("]-[").append(SOCK_TIME).append("]/3000 min").toString());
	}


	/*****************************************************************
	 *
	 *	Filename :	getConnStatus()
	 *	Description : 현재 연결상태 조회 메서드
	 * @return		boolean(연결 여부)
	 *
	 * ***************************************************************/
	public boolean getConnStatus(){
		return this.bSocketConnected;
	}

	/*****************************************************************
	 *
	 *	Filename :	connect()
	 *	Description : SocketConnect 접속 메서드
	 * @return		boolean(접속성공 여부)
	 *
	 * ***************************************************************/
	public boolean connect()
		throws NoRouteToHostException, ConnectException, BindException, UnknownHostException, IOException, Exception
	{
		boolean bsocket = false;

		try {
			// 1> 현재 접속 체크
			if(bSocketConnected) 
				disconnect();

			// 2> 서버와 SOCKET 연결
			thisSocket = new Socket(SVR_IP, SVR_PORT);
			// Reads that wait longer than SOCK_TIME ms (60000 by default) throw
			// SocketTimeoutException. recvMesg catches it as an IOException and returns null.
			thisSocket.setSoTimeout(SOCK_TIME); // 읽기 대기 timeout 설정
			bSocketConnected = true;
			bsocket = true;
		} catch(Exception e) {
			// Failures are printed and reported as a false return, not thrown.
			System.out.println(new StringBuffer().append("* ERROR MSG : SocketConnect-").append(e).toString());
		} catch(Throwable t) {
		}

		return bsocket;
	}

	/*****************************************************************
	 *
	 *	Filename :	sendMesg(String)
	 *	Description : String형 Data를 서버에 전송
	 * @param		strSendData(전송할 String)
	 *
	 * ***************************************************************/
	public void sendMesg(String strSendData) 
		throws NoRouteToHostException, ConnectException, BindException, UnknownHostException, IOException, Exception
	{
		to = null;

		try {
			if(bSocketConnected)
			{
				// A new wrapper is made on every call over the same socket stream. The old one is
				// dropped, not closed, because closing it would close the socket.
				to = new DataOutputStream(new BufferedOutputStream(thisSocket.getOutputStream()));
				to.write(strSendData.getBytes());	// recvMesg(true)와 같은 platform default charset
				to.flush();

				if(SYSLOG)
					System.out.println(new StringBuffer().append("# strSndData : [").append(Integer.toString(strSendData.length())).append("]-[").append(strSendData).append("]").toString());
			}
			else
			{
				System.out.println("* ERROR MSG : sendMesg()-서버와 연결이 안된 상태에서는 Message를 전송할 수 없습니다.");
			}
		} catch(BindException e) {
			System.out.println("* ERROR MSG : sendMesg()-포트가 사용중입니다.");
		} catch(ConnectException e) {
			System.out.println("* ERROR MSG : sendMesg()-호스트에 프로세스가 없습니다.");
		} catch(NoRouteToHostException e) {
			System.out.println("* ERROR MSG : sendMesg()-연결서버의 Routing 실패입니다.");
		} catch(UnknownHostException e) {
			System.out.println("* ERROR MSG : sendMesg()-연결서버의 이름이 틀리거나, 서버가 작동하고 있지 않습니다.");
		} catch(IOException e) {
			System.out.println("* ERROR MSG : sendMesg()-Socket이 열리지 않습니다.");
			throw e;
		} catch(Exception e) {
			System.out.println("* ERROR MSG : sendMesg()-기타 사항으로 서버와의 연결에 실패했습니다.");
		}
	}

	/**
	* 서버로 데이터를 전송함
	* @param strSendData 전송 데이터 문자열
	* @param msgType 메시지 구분자
	* @param bHeader 헤더(데이터길이, 구분자) 전송 여부
	*/
	public void sendMesg(String strSendData, byte msgType, boolean bHeader)
			throws NoRouteToHostException, ConnectException, BindException, UnknownHostException, IOException, Exception {
		
		// '\n' characters are removed before the length is taken, so the header counts the
		// stripped string.
		strSendData = validRsString(strSendData);
		
		to = null;
		
		try {
			if (bSocketConnected && thisSocket != null) {
				to = new DataOutputStream(new BufferedOutputStream(thisSocket.getOutputStream()));
				byte[] sendBytes = strSendData.getBytes(getBRARcvDataEncoding());
				if (bHeader) {
					// The header length is the byte count of the text in braRcvDataEncoding, as
					// recvMesg reads it. Example: "ABC" with type 1 is sent as 00 00 00 03 01 41 42 43.
					to.writeInt(sendBytes.length);		// 데이터길이
					to.write(msgType);					// 구분자
				}
				
				to.write(sendBytes);
				to.flush();
				
				if (SYSLOG) {
					System.out.println(new StringBuffer()
									.append(" \n# Msg Type      : [").append(msgType)
									.append("]\n# strSndData    : [").append(Integer.toString(strSendData.length())).append("]-[").append(strSendData)
									.append("]").toString());
				}
			} else {
				System.out.println("* ERROR MSG : sendMesg()-서버와 연결이 안된 상태에서는 Message를 전송할 수 없습니다.");
			}
		} catch(BindException e) {
			System.out.println("* ERROR MSG : sendMesg()-포트가 사용중입니다.");
		} catch(ConnectException e) {
			System.out.println("* ERROR MSG : sendMesg()-호스트에 프로세스가 없습니다.");
		} catch(NoRouteToHostException e) {
			System.out.println("* ERROR MSG : sendMesg()-연결서버의 Routing 실패입니다.");
		} catch(UnknownHostException e) {
			System.out.println("* ERROR MSG : sendMesg()-연결서버의 이름이 틀리거나, 서버가 작동하고 있지 않습니다.");
		} catch(IOException e) {
			System.out.println("* ERROR MSG : sendMesg()-Socket이 열리지 않습니다.");
			e.printStackTrace();
			throw e;
		} catch(Exception e) {
			System.out.println("* ERROR MSG : sendMesg()-기타 사항으로 서버와의 연결에 실패했습니다.");
			e.printStackTrace();
		}
	}


	/*****************************************************************
	 *
	 *	Filename :	recvMesg(bReadString)
	 *	Description : 서버로부터 Message를 수신받음
	 * @return		String(서버로부터 수신받은 String)
	 *
	 * ***************************************************************/
	public String recvMesg(boolean bReadString)
		throws NoRouteToHostException, ConnectException, BindException, UnknownHostException, IOException, Exception
	{
		String strRcvData	= null;

		try {
			// 1> Recieve Data 수신
			if(!bSocketConnected ){
				System.out.println("* ERROR MSG : recvMesg()-서버와 연결이 되어있지 않습니다.");
			}

			if (bReadString) {
				if(bSocketConnected && thisSocket != null)
				{
					// Text mode decodes with the platform default charset, not braRcvDataEncoding.
					// readLine returns null at end of stream. One reader per connection, so lines
					// it has buffered are read by the next call.
					if (from_br == null)
						from_br = new BufferedReader(new InputStreamReader(thisSocket.getInputStream()));

					strRcvData = from_br.readLine();

					if(SYSLOG)
					{
						System.out.println(new StringBuffer().append("\n# strRcvData    : [").append(Integer.toString(strRcvData.length())).append("]-[").append(strRcvData).append("]").toString());
					}
					return strRcvData;
				}
				else
				{
					System.out.println("* ERROR MSG : recvMesg()-서버와 연결이 안된 상태에서는 Message를 수신할 수 없습니다.");
				}
			} else {
				if(bSocketConnected && thisSocket != null) {
					// One stream per connection, so bytes of the next frame it has buffered are kept.
					if (from == null)
						from = new DataInputStream(new BufferedInputStream(thisSocket.getInputStream()));
					
					// Binary frame: a 4-byte big-endian length, a 1-byte type, then len bytes
					// decoded with braRcvDataEncoding. The length counts bytes. A length of zero
					// or less returns null and reads nothing further.
					int len = from.readInt();
					
					if(len>0)
					{
						byte msgType = from.readByte();
						byte[] strBytes = readBytes(from, len);
						strRcvData = new String(strBytes, getBRARcvDataEncoding());
						
						if (SYSLOG) {
							System.out.println(new StringBuffer().append(" \n# Msg Type      : [").append(msgType)
											.append("]\n# strRcvData    : [").append(Integer.toString(len)).append("]-[").append(strRcvData)
											.append("]").toString());
						}
						return strRcvData;
					}
					else
						return null;
				} else {
					System.out.println("* ERROR MSG : recvMesg()-서버와 연결이 안된 상태에서는 Message를 수신할 수 없습니다.");
				}				
			}
		} catch(BindException e) {
			System.out.println("* ERROR MSG : recvMesg()-포트가 사용중입니다.");			
		} catch(ConnectException e) {
			System.out.println("* ERROR MSG : recvMesg()-호스트에 프로세스가 없습니다.");
		} catch(NoRouteToHostException e) {
			System.out.println("* ERROR MSG : recvMesg()-연결서버의 Routing 실패입니다.");
		} catch(UnknownHostException e) {
			System.out.println("* ERROR MSG : recvMesg()-연결서버의 이름이 틀리거나 서버가 작동하고 있지 않습니다.");
		} catch(IOException e) {
			System.err.println("* ERROR MSG : recvMesg()-Socket이 열리지 않습니다.!!");
			e.printStackTrace();
		} catch(Exception e) {
			System.err.println(new StringBuffer().append("* ERROR MSG : recvMesg()-서버로부터 응답을 받을 수 없습니다.: ").append(e.getMessage()).toString());
			e.printStackTrace();
		}

		return null;
	}

	/*****************************************************************
	 *
	 *	Filename :	disconnect()
	 *	Description : 서버와 접속을 끊음
	 *
	 * ***************************************************************/
	public void disconnect()
	
	{
		try {
			// With no socket, nothing is done, so repeated calls have no effect.
			if(thisSocket == null) {
				return;
			}

			// Closing the socket also closes its streams. The stream closes below only clear the
			// references.
			thisSocket.close();
			thisSocket 		= null;
			bSocketConnected = false;
			
			if (to != null)
			{
				to.close();
				to = null;
			}

			if (from != null)
			{
				from.close();
				from = null;
			}

			if (from_br != null)
			{
				from_br.close();
				from_br = null;
			}

			if(SYSLOG) System.out.println("# disconnect() MSG : 서버와 연결종료(disconnect) 성공");
				return;
		} catch(Exception e) {
			System.err.println("* ERROR MSG : disconnect()-서버와 연결종료(disconnect) 실패");
			return;
		}
	}

	/**
	 * Reads exactly len bytes or throws EOFException if the stream ends first, since a single read
	 * may return fewer bytes than asked. Example: len 20000 is read in chunks of at most 8192,
	 * such as 8192, 8192 and 3616. The buffer's starting capacity is capped at 8192, so a large
	 * declared length does not reserve memory before any data arrives.
	 */
	private static byte[] readBytes(DataInputStream in, int len) throws IOException {
		byte[] buf = new byte[8192];
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(len, buf.length));
		int remaining = len;
		while (remaining > 0) {
			int n = in.read(buf, 0, Math.min(buf.length, remaining));
			if (n < 0)
				throw new EOFException();
			out.write(buf, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	/**
	 * A null input becomes "". A string with neither '\n' nor '\r' is returned as is. Otherwise it
	 * is copied with every '\n' dropped and any '\r' kept.
	 */
	public String validRsString(String str) {
		if (str == null) 
			return "";
		if (str.indexOf('\n') == -1 && str.indexOf('\r') == -1)
			return str;
		StringBuffer sb = new StringBuffer();
		int l = str.length(); char c;
		for (int i=0; i<l; i++) {
			if ((c = str.charAt(i)) == '\n') 
				sb.append("");
			else 
				sb.append(c);
		}
		return sb.toString();
	}	
}
