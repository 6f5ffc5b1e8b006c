/*
 * Stand-in for the RA server that secu.bra.BRAProc / secu.bra.RACom talk to (RA server N of
 * secu.cfg; not to be had here). It speaks SocketConnect's frame both ways (int length, type byte,
 * text): the text is Base64 of the EUC-KR packet encrypted with CipherUtil's default key, as
 * secu.util.BRACipherManager makes it. It keeps registered users in memory and answers each RACom
 * operation from the request and that state, "ok$...$" or "nok$reason$", encrypted back with the
 * request's type byte. Loopback only.
 *
 *   java -cp "target/classes:$(cat target/classpath.txt)" stubs.RAServer 9004
 */
package stubs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import signgate.crypto.util.Base64Util;
import signgate.crypto.util.CipherUtil;

public class RAServer extends LoopbackServer {

	private static final String CHARSET = "EUC_KR";
	// Certificate states (secu.common.CpBRAConst CSTATUS_*) and user states (USTATUS_*).
	private static final String UNISSUED = "0", AUTH_REQ = "1", USING = "2", ABOLISH = "4", STOP = "6",
			RECOVERED = "8", REG_COMP = "12";

	private static class User {
		String dn, name, ssn, userId, type, policy, email, flag, uptae, upjong, ceoname, jijum = "", repay = "";
		String refNo, authCode, serial = "", issueDate = "", ustatus = REG_COMP, cstatus = UNISSUED;
	}

	private final Map<String, User> users = new LinkedHashMap<String, User>();
	private final SecureRandom random = new SecureRandom();
	private long counter = System.currentTimeMillis() % 100000000L;

	private RAServer(int port) throws IOException {
		super(port);
	}

	/** Listens on 127.0.0.1:port in a daemon thread. */
	public static RAServer start(int port) throws IOException {
		RAServer ra = new RAServer(port);
		ra.startAccepting("RAServer-" + port);
		return ra;
	}

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		start(port);
		System.out.println("RA server stand-in on 127.0.0.1:" + port);
		Thread.currentThread().join();
	}

	/** Answers frames on one connection until the client closes it. */
	protected void serve(Socket s) throws IOException {
		DataInputStream in = new DataInputStream(s.getInputStream());
		DataOutputStream out = new DataOutputStream(s.getOutputStream());
		while (true) {
			int len = in.readInt();
			byte type = in.readByte();
			byte[] body = new byte[len];
			in.readFully(body);
			String reply;
			try {
				reply = answer(type, crypt(false, Base64Util.decode(new String(body, "ISO-8859-1"))));
			} catch (Exception e) {
				reply = nok("bad request");
			}
			byte[] enc = Base64Util.encode(crypt(true, reply.getBytes(CHARSET))).replace("\n", "")
					.getBytes("ISO-8859-1");
			out.writeInt(enc.length);
			out.writeByte(type);
			out.write(enc);
			out.flush();
		}
	}

	private static byte[] crypt(boolean encrypt, byte[] data) throws IOException {
		CipherUtil c = new CipherUtil();
		byte[] r;
		if (encrypt) {
			c.encryptInit();
			r = c.encryptUpdate(data);
		} else {
			c.decryptInit();
			r = c.decryptUpdate(data);
		}
		if (r == null) {
			throw new IOException("cipher failed");
		}
		return r;
	}

	private static String nok(String reason) {
		return "nok$" + reason + "$";
	}

	private static String ok(String... values) {
		StringBuffer b = new StringBuffer("ok$");
		for (String v : values) {
			b.append(v).append('$');
		}
		return b.toString();
	}

	/** The packet is "2$field$...$" as BRAProc joins RACom's text; f[0] is that leading "2". */
	synchronized String answer(byte op, byte[] packet) throws IOException {
		String text = new String(packet, CHARSET);
		if (!text.endsWith("$")) {
			return nok("bad request");
		}
		String[] f = text.substring(0, text.length() - 1).split("\\$", -1);
		int[] sizes = {0x24, 22, 0x9a, 4, 0x28, 9, 0x2a, 3, 0xaa, 3, 0x2c, 6, 0x2d, 5, 0xb7, 2, 0xb8, 3, 0xb2, 9,
				0xb6, 3, 0xba, 3, 0xbb, 11};
		int size = -1;
		for (int i = 0; i < sizes.length; i += 2) {
			if ((byte) sizes[i] == op) {
				size = sizes[i + 1];
			}
		}
		if (size < 0) {
			return nok("unknown operation " + (op & 0xff));
		}
		if (f.length != size) {
			return nok("bad request");
		}
		switch (op & 0xff) {
		case 0x24: // new user: name, ssn, email, tel, fax, hp, zip, addr, company, dept, c_addr, userid,
					// ename, P|C, policy, ip, challenge, flag, uptae, upjong, ceoname
			if (blank(f[1]) || !f[2].matches("\\d{10,13}") || blank(f[12]) || !f[14].matches("[PC]")) {
				return nok("bad request");
			}
			User u = new User();
			u.name = f[1];
			u.ssn = f[2];
			u.email = f[3];
			u.userId = f[12];
			u.type = f[14];
			u.policy = f[15];
			setFlags(u, f, 18);
			u.dn = "cn=" + u.name + "(" + u.userId + "),ou=" + ("P".equals(u.type) ? "personal" : "corporation")
					+ ",o=ra,c=kr";
			if (users.containsKey(u.dn)) {
				return nok("user already registered");
			}
			newCodes(u);
			users.put(u.dn, u);
			return ok(u.dn, u.refNo, u.authCode);
		case 0xb7: // certificate by serial
			for (User v : users.values()) {
				if (v.serial.equals(f[1]) && !blank(f[1])) {
					return ok(v.serial, v.dn, v.cstatus, v.issueDate);
				}
			}
			return nok("unknown serial");
		case 0xb8: // certificates by identity number and policy
			List<String> found = new ArrayList<String>();
			for (User v : users.values()) {
				if (v.ssn.equals(f[1]) && !blank(v.serial) && (blank(f[2]) || f[2].equals(v.policy))) {
					found.addAll(Arrays.asList(v.serial, v.dn, v.cstatus));
				}
			}
			if (found.isEmpty()) {
				return nok("no certificate");
			}
			found.add(0, Integer.toString(found.size() / 3));
			return ok(found.toArray(new String[0]));
		case 0xba: // bank repay: dn, yyyyMMdd
			u = users.get(f[1]);
			if (u == null) {
				return nok("unknown user");
			}
			if (!f[2].matches("\\d{8}")) {
				return nok("bad date");
			}
			u.repay = f[2];
			return ok(u.dn, u.repay);
		}
		// The rest name the user by dn and identity number.
		User u = users.get(f[1]);
		int ssnAt = (op == 0x28 || op == (byte) 0xb2 || op == (byte) 0xbb) ? 3 : 2;
		if (u == null) {
			return nok("unknown user");
		}
		if (!u.ssn.equals(f[ssnAt])) {
			return nok("identity number mismatch");
		}
		if (ssnAt == 3 && !u.userId.equals(f[2])) {
			return nok("user id mismatch");
		}
		switch (op & 0xff) {
		case 0x9a: // renew: fresh codes for a new key pair
			if (blank(u.serial)) {
				return nok("no certificate issued");
			}
			newCodes(u);
			u.cstatus = AUTH_REQ;
			return ok(u.dn, u.refNo, u.authCode);
		case 0x28: // issue
			if (!UNISSUED.equals(u.cstatus) && !AUTH_REQ.equals(u.cstatus)) {
				return nok("certificate already issued");
			}
			setFlags(u, f, 5);
			u.serial = Long.toString(++counter);
			u.issueDate = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
			u.cstatus = USING;
			return ok(u.dn, u.serial, u.issueDate);
		case 0x2a: // delete
			users.remove(u.dn);
			return ok(u.dn);
		case 0xaa: // certificate status
			return ok(u.dn, u.cstatus, u.serial);
		case 0xb6: // registration and certificate status
			return ok(u.dn, u.ustatus, u.cstatus, u.serial, u.issueDate);
		case 0x2c: // revoke (reason 5, 7) or suspend (reason 6)
		case 0x2d: // recover a suspended certificate
			if (blank(u.serial) || !u.serial.equals(f[3])) {
				return nok("unknown serial");
			}
			boolean inUse = USING.equals(u.cstatus) || RECOVERED.equals(u.cstatus);
			if (op == 0x2d) {
				if (!STOP.equals(u.cstatus)) {
					return nok("certificate not suspended");
				}
				u.cstatus = RECOVERED;
			} else if ("6".equals(f[4]) && inUse) {
				u.cstatus = STOP;
			} else if (("5".equals(f[4]) || "7".equals(f[4])) && (inUse || STOP.equals(u.cstatus))) {
				u.cstatus = ABOLISH;
			} else {
				return nok("bad revocation request");
			}
			return ok(u.dn, u.serial, u.cstatus);
		case 0xbb: // flags, e-mail and branch
			u.email = f[9];
			u.jijum = f[10];
			setFlags(u, f, 5);
			return ok(u.dn, u.flag, u.jijum);
		default: // 0xb2: flags
			setFlags(u, f, 5);
			return ok(u.dn, u.flag);
		}
	}

	private static void setFlags(User u, String[] f, int at) {
		u.flag = f[at];
		u.uptae = f[at + 1];
		u.upjong = f[at + 2];
		u.ceoname = f[at + 3];
	}

	private void newCodes(User u) {
		u.refNo = String.format("%08d", ++counter % 100000000L);
		StringBuffer code = new StringBuffer();
		for (int i = 0; i < 16; i++) {
			code.append(random.nextInt(10));
		}
		u.authCode = code.toString();
	}

	private static boolean blank(String s) {
		return s == null || s.trim().length() == 0;
	}
}
