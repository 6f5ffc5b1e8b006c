/*
 * Keeps one socket connection to an RA server and exchanges encrypted "$"-separated messages over
 * it. Every constructor and init sets the server IP, port and socket timeout, from the Secu
 * configuration, from arguments or from a DNS lookup, and then calls connect. sendData joins the
 * fields, encrypts them with the BRACipherManager singleton, sends them with an opcode from
 * CpBRAConst.OP_CODE, then decrypts the reply and splits it. The log flags and receive encoding
 * are copied into the SocketConnect only inside connect, so changing them later reaches the socket
 * only after the next connect.
 */
package secu.bra;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Vector;

import secu.common.CpBRAConst;
import secu.lib.Secu;
import secu.net.SocketConnect;
import secu.util.BRACipherManager;
import secu.util.StringUtil;

public class BRAProc 
{
    private boolean VERBOSE= false; // WAS 콘솔에서 로깅 개수 조절
    private boolean SYSLOG= false; // syslog에서 로깅 개수 조절

    /**
     * Set only from the result of sc.connect(), so it is true only while sc holds a connected
     * socket; connect and sendData check it before using sc.
     */
    private boolean bsocket = false;
    private SocketConnect sc = null;

    // RA server - information (default IP, PORT)
    private String ra_svr_ip = "127.0.0.1";
    /**
     * These defaults are overwritten by every init except init(String, int), which keeps
     * ra_sock_time; in init with a domain, a failed lookup leaves the IP as it was.
     */
    private int ra_svr_port  = 6688;
    private int ra_sock_time = 3000; 

    public BRAProc() {
        init();
    }
    
    public BRAProc(int raSvrNo) {
        init(raSvrNo);
    }

    /**
     * With flag 1 the IP comes from the configured entry; any other flag resolves domain through
     * DNS.
     */
    public BRAProc(int raSvrNo, String filename, String domain, int flag) {
        init( raSvrNo, filename, domain, flag);
    }
    
    /* 로그 여부 설정 */
	public void setLog(boolean bVerbose, boolean bSyslog) {
		VERBOSE= bVerbose;	// 로깅 여부
		SYSLOG= bSyslog;	// 로깅 여부

		// Only prints the server settings; the SocketConnect created by the constructor keeps the
		// flags it got in connect until connect runs again.
		if (SYSLOG)
			System.out.println("# BRAProc.init() SERVER Info - ["+ ra_svr_ip+ "]:["+ ra_svr_port+ "]-["+ ra_sock_time+ "]/3000 min");
	}

    /**
     * Read by connect for the socket and by sendData for decryption.
     */
    private String braRcvDataEncoding = "EUC_KR";
    /**
     * sendData uses the new value for decryption at once, but the socket gets it only on the next
     * connect.
     */
    public void setBRARcvDataEncoding(String encoding) {
      this.braRcvDataEncoding = encoding;
    }
    public String getBRARcvDataEncoding() {
      return this.braRcvDataEncoding;
    }

    /**
     * Uses the configured RA1 entry, as the no-argument constructor does.
     */
    public void init() {
        Secu secu = Secu.getInstance();
        ra_svr_ip = secu.getRASvrIP(Secu.RA1);
        ra_svr_port = secu.getRASvrPORT(Secu.RA1);
        ra_sock_time = secu.getRASvrTIME(Secu.RA1);// socket time out
		connect();
    }
    
    public void init(int raSvrNo) {
		Secu secu = Secu.getInstance();
        ra_svr_ip = secu.getRASvrIP(raSvrNo);
		ra_svr_port = secu.getRASvrPORT(raSvrNo);
		ra_sock_time = secu.getRASvrTIME(raSvrNo);// socket time out
		connect();
    }
    
    /**
     * Keeps the current ra_sock_time, the value the constructor's or a later init set.
     */
    public void init(String svrIP, int svrPort) {
		ra_svr_ip = svrIP;
		ra_svr_port = svrPort;
		connect();
    }
        
    public void init(String svrIP, int svrPort, int cntTime) {
		ra_svr_ip = svrIP;
		ra_svr_port = svrPort;
		ra_sock_time = cntTime;// socket time out
		connect();
    }

    /**
     * Port and timeout always come from the configured raSvrNo entry, even when the IP comes from
     * DNS.
     */
    public void init(int raSvrNo, String filename, String domain, int flag) {
        InetAddress address = null;
        Secu secu = Secu.getInstance();
        
        if ( flag == 1 ) {
            ra_svr_ip = secu.getRASvrIP(raSvrNo);
        } else {
            String temp_ip = "";
            try
            {
                address = InetAddress.getByName((domain).trim());
                temp_ip = address.getHostAddress();
            }
            catch (UnknownHostException e)
            {
                System.out.println(" #### [ "+domain+" ] 해당 도메인을 찾을 수가 없습니다.");
                System.out.println(" DNS 서비스 및 /etc/hosts 파일에 해당 domain이 등록되어 있는지 확인바랍니다.");
                System.err.println("Error unknown host: " + e.getMessage());
            }
            
            // After an UnknownHostException temp_ip is still "", so this branch also runs and the
            // message prints a second time; ra_svr_ip is left unchanged.
            if ( temp_ip == null || temp_ip.equals("") ) {
                System.out.println(" #### [ "+domain+" ] 해당 도메인을 찾을 수가 없습니다.");
                System.out.println(" DNS 서비스 및 /etc/hosts 파일에 해당 domain이 등록되어 있는지 확인바랍니다.");
            } else {
                // For example, domain " host " is trimmed before lookup, and the resolved dotted
                // address is stored.
                ra_svr_ip = temp_ip.trim();
            }
        }

        ra_svr_port = secu.getRASvrPORT(raSvrNo);
        ra_sock_time = secu.getRASvrTIME(raSvrNo);// socket time out
        connect();
    }

    /**
     * Closes any open socket first, then builds a fresh SocketConnect from the current fields;
     * errors are logged and leave bsocket false instead of being thrown.
     */
    public void connect() {
        if (this.bsocket) this.sc.disconnect();
        
        if (SYSLOG) System.out.println("# BRAProc.connect() SERVER Info - ["+ra_svr_ip+"]:["+ra_svr_port+"]-["+ra_sock_time+"]/3000 min");
        
        // The encoding and log flags must be copied before sc.connect() so that the new socket
        // uses the current settings.
        sc = new SocketConnect(ra_svr_ip, ra_svr_port, ra_sock_time);
        sc.setBRARcvDataEncoding( this.getBRARcvDataEncoding() );
        sc.setLogFlag(VERBOSE, SYSLOG);

        try {
            this.bsocket = sc.connect();
            
		} catch(Exception e) {	
            this.bsocket = false;
            System.out.println("* ERROR MSG - BRAProc.connect() SERVER Exception - ["+e+"]");
            e.printStackTrace();            
        }
    }
    
    /**
     * Closes the current socket without changing bsocket.
     */
    public void disconnect() {
        this.sc.disconnect();
    }
    
    /**
     * On success it returns the decrypted reply split on "$" by StringUtil.parseString; after any
     * handled failure it returns one element holding "nok$" plus each error text; an unhandled
     * exception, such as a null dataVector or a non-String element, returns null.
     */
    public Vector sendData(int iOPCode, Vector dataVector) {
        boolean bFailure = false;
        // Error texts are appended one after another with no separator, so the element can hold
        // several messages.
        StringBuffer strErrMsg = new StringBuffer("nok$");
        
        try {
            StringBuffer sbPacket  = new StringBuffer();
            byte opcode = CpBRAConst.OP_SPACE;
            String strEncPacket = null;
            String strRcvData = null;
            String strRecvPacket = null;
            BRACipherManager cipherManager = null;
            
            try {
                // A bad index leaves opcode at OP_SPACE. The steps below still run, and bFailure
                // decides the result at the end.
                opcode = CpBRAConst.OP_CODE[iOPCode];
                
            } catch (Exception e) {	
                bFailure = true;
                strErrMsg.append("* ERROR MSG - BRAProc.sendData() OP_CODE Index out of Bound Exception !!");
                System.out.println("* ERROR MSG - BRAProc.sendData() OP_CODE Index out of Bound Exception !!");
            }
            
            if (SYSLOG) System.out.println("# BRAProc.sendData() OP_CODE : ["+opcode+"]");
            
            // Every field is followed by "$": ["a", "b"] becomes "a$b$", and an empty vector sends
            // "".
            for (int i=0; i<dataVector.size(); i++) 
                sbPacket.append( (String)dataVector.elementAt(i) ).append("$");
            
            if (VERBOSE) System.out.println("# BRAProc.sendData() Sending MSG : ["+sbPacket.toString()+"]-["+Integer.toString(sbPacket.toString().length())+"]");
            
            // ==============================================================================
            // 송신 데이터 암호화
            try {
                // If encryption throws, strEncPacket stays null and is still sent when bsocket is
                // true; bFailure already ensures the error vector is returned.
                strEncPacket = BRACipherManager.getInstance().doIt(BRACipherManager.ENCRYPT, sbPacket.toString());
            } catch (Exception e) {	
                bFailure = true;
                strErrMsg.append("* ERROR MSG - BRAProc.sendData() Encryption Exception - ["+e+"]");
                System.out.println("* ERROR MSG - BRAProc.sendData() Encryption Exception - ["+e+"]");
                e.printStackTrace();            
            }
            
            if (SYSLOG) System.out.println("# BRAProc.sendData() Encrypted Sending MSG : ["+strEncPacket+"]-["+Integer.toString(strEncPacket == null ? 0 : strEncPacket.length())+"]");
            
            try {
                if ( bsocket ) {
                    // Sends and reads on the same connection, so the reply belongs to this
                    // request.
                    sc.sendMesg(strEncPacket, opcode, true);
                    strRcvData = sc.recvMesg(false);

                    if ( sc == null ) {
                        if ( SYSLOG ) System.out.println("* ERROR MSG - BRAProc.sendData(). Socket is null.");
                    } else {
                        if ( strRcvData == null) {
                            bFailure = true;
                            strErrMsg.append("* ERROR MSG - BRAProc.sendData(). Recieved Data is null.");
                            if ( SYSLOG ) System.out.println("* ERROR MSG - BRAProc.sendData(). Recieved Data is null.");
                        }
                    }
                } else {
                    bFailure = true;
                    strErrMsg.append("* ERROR MSG - BRAProc.sendData() Please, Check the RA Server.");
                    System.err.println("* ERROR MSG - BRAProc.sendData() Please, Check the RA Server.");
                }
            } catch (Exception e) {	
                bFailure = true;
                strErrMsg.append("* ERROR MSG - BRAProc.sendData() Please, Check the RA Server or the CA.");
                System.out.println("* ERROR MSG - BRAProc.sendData() Please, Check the RA Server or the CA.");
                // Clearing the reply skips decryption, because the send or receive did not
                // complete.
                strRcvData = null;
                e.printStackTrace();            
            }
            
            if (SYSLOG) System.out.println("# BRAProc.sendData() Encrypted Recieved MSG : ["+strRcvData+"]-["+Integer.toString(strRcvData == null ? 0 : strRcvData.length())+"]");
            
            // ==============================================================================
            // 수신 데이터 복호화
            if (strRcvData != null) {
                // Decryption runs only when a reply arrived.
                try {
                    cipherManager = BRACipherManager.getInstance();
                    // The cipher is a shared singleton, so its encoding is set again on each call
                    // to match this instance's current setting.
                    cipherManager.setBRARcvDataEncoding(this.getBRARcvDataEncoding() );
                    strRecvPacket = cipherManager.doIt(BRACipherManager.DECRYPT, strRcvData);
                    
                    if (VERBOSE) System.out.println("# DecPacket Len : ["+strRecvPacket+"]");
                    if (SYSLOG) System.out.println("# DecPacket     : ["+strRecvPacket+"]");
                } catch (Exception e) {	
                    bFailure = true;
                    strErrMsg.append("* ERROR MSG - BRAProc.sendData() Decryption Exception - ["+e+"]");
                    System.out.println("* ERROR MSG - BRAProc.sendData() Decryption Exception - ["+e+"]");
                    e.printStackTrace();
                    strRecvPacket = null;        
                }
                
                // Catches both a thrown decryption error and a null result.
                if (strRecvPacket == null) {
                    bFailure = true;
                    strErrMsg.append("* ERROR MSG - BRAProc.sendData() Decryption Data NULL.");
                    System.out.println("* ERROR MSG - BRAProc.sendData() Decryption Data NULL.");
                }
            }
            // ==============================================================================
            
            if (VERBOSE) System.out.println("# BRAProc.sendData() Recieved MSG : ["+strRecvPacket+"]-["+Integer.toString(strRecvPacket == null ? 0 : strRecvPacket.length())+"]");
            
            // Any earlier failure, such as a bad opcode index, returns the error vector even if
            // the reply decrypted without error.
            if ( bFailure ) {
                Vector errVector = new Vector(1);
                errVector.addElement(strErrMsg.toString());

                return errVector;
            }
            return StringUtil.parseString(strRecvPacket, "$");
	
        } catch(Exception e) {	
            // Reached only for exceptions outside the inner try blocks, such as a null dataVector
            // or a ClassCastException from a non-String element.
            System.out.println("* ERROR MSG : Exception-File Read Error. "+e);
            return null;
        }
    }
}
