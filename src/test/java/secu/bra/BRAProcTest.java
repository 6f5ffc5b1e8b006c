/*
 * Tests BRAProc.sendData against the RAServer stub, which is started once for the class on
 * TestPki.raPort after TestPki.secu() has run. It also tests SocketConnect, the framed socket
 * transport that sendData sends over, against bare loopback ServerSockets. Each test builds its
 * own BRAProc or SocketConnect and disconnects it at the end, and the shared stub is stopped after
 * the last test.
 */
package secu.bra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import secu.lib.TestPki;
import secu.net.SocketConnect;
import stubs.RAServer;

public class BRAProcTest {

	private static RAServer server;

	@BeforeClass
	public static void setUp() throws Exception {
		TestPki.secu();
		server = RAServer.start(TestPki.raPort);
	}

	@AfterClass
	public static void tearDown() throws Exception {
		server.stop();
	}

	@Test
	public void sendDataRoundTripsOverEveryInitForm() {
		// BRAProc(4) reaches the stub with no init call, since this first sendData must already
		// succeed before any init form is tried.
		BRAProc p = new BRAProc(4);
		String packet = new RACom().GenRegUser("Choi", "8001011234567", "", "", "", "", "", "", "", "", "", "choi",
				"", "P", "pol", "127.0.0.1", "N", "", "", "", "secret");
		Vector reply = p.sendData(2, new Vector(Arrays.asList(packet)));
		String dn = "cn=Choi(choi),ou=personal,o=ra,c=kr";
		// Only the first two reply fields are compared: "ok" and the DN the stub builds from the
		// name and ID.
		assertEquals(Arrays.asList("ok", dn), reply.subList(0, 2));

		Vector view = new Vector(Arrays.asList("2", dn, "8001011234567"));
		java.util.List expected = Arrays.asList("ok", dn, "0", "");
		// The same request is repeated after each init overload, and every one must give an
		// identical reply. This four-argument form is called with an empty string, localhost and
		// port 0, and it must still reach the stub.
		assertEquals(expected, p.sendData(20, view));
		p.init("127.0.0.1", TestPki.raPort);
		assertEquals(expected, p.sendData(20, view));
		p.init("127.0.0.1", TestPki.raPort, 5000);
		assertEquals(expected, p.sendData(20, view));
		p.init(4, "", "localhost", 0);
		assertEquals(expected, p.sendData(20, view));
		p.disconnect();
	}

	@Test
	public void opIndexOutOfRangeGivesTheNokErrorVector() {
		BRAProc p = new BRAProc(4);
		Vector fields = new Vector(Arrays.asList("2", "cn=x", "1"));
		// Both 35 and -1 are rejected without throwing, and each gives a one-element vector
		// holding the OP_CODE error text.
		for (int op : new int[] {35, -1}) {
			Vector v = p.sendData(op, fields);
			assertEquals(1, v.size());
			assertTrue(((String) v.get(0)).startsWith("nok$* ERROR MSG - BRAProc.sendData() OP_CODE"));
		}
		p.disconnect();
	}

	@Test
	public void noReplyGivesTheNokErrorVector() throws Exception {
		// Port 0 lets the system pick a free port on loopback, and the peer is then read from the
		// accepted socket.
		ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		BRAProc p = new BRAProc(4);
		p.init("127.0.0.1", ss.getLocalPort());
		Socket peer = ss.accept();
		// The peer's whole reply is a zero length prefix, which sendData reports as null received
		// data.
		new DataOutputStream(peer.getOutputStream()).writeInt(0);
		Vector v = p.sendData(20, new Vector(Arrays.asList("2", "cn=x", "1")));
		assertEquals(1, v.size());
		assertTrue(((String) v.get(0)).startsWith("nok$* ERROR MSG - BRAProc.sendData(). Recieved Data is null."));
		p.disconnect();
		ss.close();
	}

	/**
	 * SocketConnect, which sendData sends over: a frame's text goes out in the charset it is read back with, and
	 * what one recvMesg buffers of the next frame or line is left for the next call.
	 */
	@Test
	public void socketConnectSendsKoreanAndLosesNoBufferedFrameOrLine() throws Exception {
		ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		SocketConnect sc = new SocketConnect("127.0.0.1", ss.getLocalPort(), 5000);
		sc.connect();
		Socket peer = ss.accept();
		sc.sendMesg("홍길동", (byte) 1, true);
		DataInputStream in = new DataInputStream(peer.getInputStream());
		// readInt consumes the four-byte length, so the frame reserves four leading bytes to put
		// it back and reads one byte more than that length into the rest.
		byte[] frame = new byte[5 + in.readInt()];
		in.readFully(frame, 4, frame.length - 4);
		frame[3] = (byte) (frame.length - 5); // the length prefix (the text is under 256 bytes)
		// the peer echoes the frame twice, in one write
		ByteArrayOutputStream two = new ByteArrayOutputStream();
		two.write(frame);
		two.write(frame);
		peer.getOutputStream().write(two.toByteArray());
		peer.shutdownOutput();
		assertEquals("홍길동", sc.recvMesg(false));
		assertEquals("홍길동", sc.recvMesg(false));

		// connect on the same SocketConnect opens a second connection, which the next accept
		// takes.
		sc.connect();
		peer = ss.accept();
		// recvMesg(true) reads lines, returning each without its newline even though both lines
		// arrive in one write.
		peer.getOutputStream().write("one\ntwo\n".getBytes("ISO-8859-1"));
		peer.shutdownOutput();
		assertEquals("one", sc.recvMesg(true));
		assertEquals("two", sc.recvMesg(true));
		sc.disconnect();
		ss.close();
	}

	@Test
	public void socketConnectSendToAClosedPeerThrows() throws Exception {
		ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		SocketConnect sc = new SocketConnect("127.0.0.1", ss.getLocalPort(), 5000);
		sc.connect();
		ss.accept().close();
		try {
			// Writes to a closed TCP peer can succeed until the reset comes back, so up to 50
			// writes 20 ms apart are tried before failing.
			for (int i = 0; i < 50; i++) {
				sc.sendMesg("x\n");
				Thread.sleep(20);
			}
			fail("a write to a closed peer must throw");
		} catch (IOException e) {
		}
		sc.disconnect();
		ss.close();
	}
}
