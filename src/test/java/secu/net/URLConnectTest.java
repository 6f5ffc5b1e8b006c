package secu.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class URLConnectTest {

	private static HttpServer server;
	private static String base;

	@BeforeClass
	public static void start() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/echo", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				InputStream in = ex.getRequestBody();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				for (int c; (c = in.read()) != -1;)
					body.write(c);
				byte[] reply = ("\n" + ex.getRequestMethod() + ":" + body.toString("ISO-8859-1") + "\n \nend\n")
						.getBytes("ISO-8859-1");
				ex.sendResponseHeaders(200, reply.length);
				OutputStream out = ex.getResponseBody();
				out.write(reply);
				out.close();
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	@Test
	public void postsDataAndKeepsTheNonBlankReplyLines() {
		URLConnect con = new URLConnect(base + "/echo", "a=1&b=\u00E9", true);
		// The empty and space-only lines are dropped and the rest are joined with no separator:
		// "POST:a=1&b=é" followed by "end".
		assertEquals("POST:a=1&b=\u00E9end", con.getRcvData());
	}

	@Test
	public void failedRequestLeavesNoReply() {
		// No context serves /missing, so the server answers 404 and getRcvData stays null.
		URLConnect con = new URLConnect(base + "/missing", "a=1", true);
		assertNull(con.getRcvData());
	}
}
