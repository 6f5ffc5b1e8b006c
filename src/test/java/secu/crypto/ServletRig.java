package secu.crypto;

import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import secu.lib.TestPki;

/**
 * An embedded Jetty on 127.0.0.1 (a free port) with sessions and one servlet that runs the
 * current test's page code on the real request; a failure there is thrown again by post().
 */
final class ServletRig {

	interface Page {
		void run(HttpServletRequest req, HttpServletResponse res) throws Exception;
	}

	/** The session key and IV a key-exchange page leaves; fresh on each run. */
	static final byte[] KEY = new byte[16], IV = new byte[16];

	private static Server server;
	private static volatile Page page;
	private static volatile Throwable failure;

	static void start() throws Exception {
		new SecureRandom().nextBytes(KEY);
		new SecureRandom().nextBytes(IV);
		TestPki.secu();
		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.addServlet(new ServletHolder(new HttpServlet() {
			protected void service(HttpServletRequest req, HttpServletResponse res) {
				try {
					page.run(req, res);
				} catch (Throwable t) {
					failure = t;
				}
			}
		}), "/*");
		server.setHandler(context);
		server.start();
	}

	static void stop() throws Exception {
		server.stop();
	}

	/** POSTs the body to /page?query and runs p on the request the container makes of it. */
	static void post(String query, String contentType, byte[] body, Page p) throws Throwable {
		page = p;
		failure = null;
		int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/page?" + query).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", contentType);
		OutputStream out = c.getOutputStream();
		out.write(body);
		out.close();
		assertEquals(200, c.getResponseCode());
		if (failure != null) {
			throw failure;
		}
	}

	/** POSTs name, value, name, value... as an urlencoded form. */
	static void form(Page p, String... pairs) throws Throwable {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < pairs.length; i += 2) {
			b.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
		}
		post("", "application/x-www-form-urlencoded", b.toString().getBytes("UTF-8"), p);
	}
}
