/*
 * Stand-in for the SK registration server that secu.lib.IssueCertSK talks to (secu.cfg SKIP and
 * SKPORT; not to be had here). Frames are an int length then that many bytes, the first of which
 * is the message code. Login 0x0A is answered 0x0B "ok". Registration 0x14 carries
 * "$name$userID$ssn$...$etcetera$ $ $" and is answered 0x14 "ok$DN$serial$date$", the DN built
 * from the request, a fresh serial and the current time (yyyyMMddHHmmss), or "nok$reason$" for a
 * bad request or a user ID already registered. Text in the platform charset, as IssueCertSK
 * writes and reads it. Loopback only.
 *
 *   java -cp "target/classes:$(cat target/classpath.txt)" stubs.SKServer 9200
 */
package stubs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Set;

public class SKServer extends LoopbackServer {

	private static final int LOGIN_REQUEST = 0x0A, LOGIN_RESPONSE = 0x0B, REGISTRATION = 0x14;

	private final Set<String> userIds = new HashSet<String>();
	private long serial = System.currentTimeMillis();

	private SKServer(int port) throws IOException {
		super(port);
	}

	/** Listens on 127.0.0.1:port in a daemon thread. */
	public static SKServer start(int port) throws IOException {
		SKServer sk = new SKServer(port);
		sk.startAccepting("SKServer-" + port);
		return sk;
	}

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		start(port);
		System.out.println("SK registration server stand-in on 127.0.0.1:" + port);
		Thread.currentThread().join();
	}

	/** One login, then registrations, until the client closes the connection. */
	protected void serve(Socket s) throws IOException {
		DataInputStream in = new DataInputStream(s.getInputStream());
		DataOutputStream out = new DataOutputStream(s.getOutputStream());
		byte[] login = read(in);
		boolean ok = login.length == 1 && login[0] == LOGIN_REQUEST;
		write(out, LOGIN_RESPONSE, ok ? "ok" : "nok");
		while (ok) {
			byte[] msg = read(in);
			String reply = (msg[0] == REGISTRATION) ? register(new String(msg, 1, msg.length - 1))
					: "nok$unknown message$";
			write(out, REGISTRATION, reply);
		}
	}

	private static byte[] read(DataInputStream in) throws IOException {
		int len = in.readInt();
		if (len < 1) {
			throw new IOException("bad length " + len);
		}
		byte[] b = new byte[len];
		in.readFully(b);
		return b;
	}

	private static void write(DataOutputStream out, int code, String text) throws IOException {
		byte[] b = text.getBytes();
		out.writeInt(b.length + 1);
		out.writeByte(code);
		out.write(b);
		out.flush();
	}

	/** Fields: "", name, userID, ssn, email, phone, cell, fax, zip, addr, company, dept, work address, ... */
	synchronized String register(String text) {
		String[] f = text.split("\\$", -1);
		int n = f.length;
		// At least the empty first field, 12 caller fields, "etcetera", " ", " " and the end.
		if (n < 17 || f[0].length() > 0 || !"etcetera".equals(f[n - 4]) || f[n - 1].length() > 0) {
			return "nok$bad request$";
		}
		String name = f[1].trim(), id = f[2].trim(), company = f[10].trim();
		if (name.length() == 0 || id.length() == 0 || !f[3].matches("\\d{10,13}")) {
			return "nok$bad request$";
		}
		if (!userIds.add(id)) {
			return "nok$user already registered$";
		}
		String dn = "cn=" + name + "(" + id + ")" + (company.length() > 0 ? ",ou=" + company : "") + ",o=sk,c=kr";
		return "ok$" + dn + "$" + (++serial) + "$" + new SimpleDateFormat("yyyyMMddHHmmss").format(new java.util.Date())
				+ "$";
	}
}
