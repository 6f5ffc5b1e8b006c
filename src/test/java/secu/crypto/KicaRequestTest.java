/*
 * Parses the same hand-built multipart body with KicaHttpServletRequest and KicaRequest, and
 * expects the same fields, file name, size and file copy from both. Each parser keeps the upload
 * in a temp file whose name ends in _up_doc.txt: KicaHttpServletRequest in UPFILE_TMP_DIR,
 * KicaRequest in the working directory. Tests count these files to show that deleteAttFile removes
 * them and that a cut-off body leaves none, and tearDown deletes any that remain. One test feeds
 * the body in two TCP writes, so parsing starts with only four bytes available.
 */
package secu.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import secu.lib.TestPki;

/** Multipart upload parsing of KicaHttpServletRequest and KicaRequest. */
public class KicaRequestTest {

	/**
	 * The content starts with a CRLF and holds a bare LF and a CRLF pair, so any trimming or line
	 * splitting changes the bytes the copies are compared with.
	 */
	static final byte[] CONTENT = "\r\nline1\r\nline2\n\r\nend".getBytes();
	static final String TYPE = "multipart/form-data; boundary=B7";
	/** KicaHttpServletRequest keeps temp files in its folder, KicaRequest in the working directory. */
	static File[] TMP_DIRS;

	@BeforeClass
	public static void setUp() throws Exception {
		ServletRig.start();
		// The upload folder is created up front because listFiles on a missing folder returns
		// null, which the counts and the sweep would fail on.
		TMP_DIRS = new File[] {new File(KicaHttpServletRequest.UPFILE_TMP_DIR), new File(".")};
		TMP_DIRS[0].mkdirs();
	}

	@AfterClass
	public static void tearDown() throws Exception {
		ServletRig.stop();
		for (File dir : TMP_DIRS) {
			for (File f : dir.listFiles((d, n) -> n.endsWith("_up_doc.txt"))) {
				f.delete();
			}
		}
	}

	/** A browser's upload: a=one, b=x, b=y, m over two lines and the file up (sent with its client path). */
	static byte[] body(byte[] content) {
		String head = "--B7\r\nContent-Disposition: form-data; name=\"";
		// Each part opens with --B7 and a Content-Disposition line. The value of m spans two
		// lines, and the file part carries a Windows client path.
		String text = head + "a\"\r\n\r\none\r\n" + head + "b\"\r\n\r\nx\r\n" + head + "b\"\r\n\r\ny\r\n" + head
				+ "m\"\r\n\r\nl1\r\nl2\r\n" + head + "up\"; filename=\"C:\\docs\\doc.txt\"\r\nContent-Type: text/plain\r\n\r\n";
		// copyOf leaves room for the content and for the eight bytes of \r\n--B7--. text.length()
		// serves as a byte count, so the head must stay single-byte ASCII.
		byte[] body = Arrays.copyOf(text.getBytes(), text.length() + content.length + 8);
		System.arraycopy(content, 0, body, text.length(), content.length);
		System.arraycopy("\r\n--B7--".getBytes(), 0, body, text.length() + content.length, 8);
		return body;
	}

	static void upload(ServletRig.Page p) throws Throwable {
		// The query q=1 comes with the multipart body, and both parsers return it among the form
		// fields.
		ServletRig.post("q=1", TYPE, body(CONTENT), p);
	}

	/** Number of upload temp files in the folder. */
	static int tmpFiles(File dir) {
		return dir.listFiles((d, n) -> n.endsWith("_up_doc.txt")).length;
	}

	@Test
	public void kicaHttpServletRequestParsesUpload() throws Throwable {
		upload((req, res) -> {
			KicaHttpServletRequest k = new KicaHttpServletRequest(req);
			assertEquals("one", k.getParameter("a"));
			assertEquals("1", k.getParameter("q"));
			// getParameter joins a repeated field's values with commas, while getParameterV lists
			// them.
			assertEquals("x,y", k.getParameter("b"));
			assertEquals(Arrays.asList("x", "y"), k.getParameterV("b"));
			assertEquals("l1\r\nl2", k.getParameter("m"));
			// The file field's parameter is the file name with the client path dropped.
			assertEquals("doc.txt", k.getParameter("up"));
			assertEquals("doc.txt", k.getAppendFileName());
			assertEquals(CONTENT.length, k.getFileSize("up"));
			File copy = new File(TestPki.HOME, "copy1");
			assertTrue(k.getFile("up", copy));
			assertArrayEquals(CONTENT, Files.readAllBytes(copy.toPath()));
			// One temp file exists while the request holds the upload, and deleteAttFile removes
			// it.
			assertEquals(1, tmpFiles(TMP_DIRS[0]));
			k.deleteAttFile();
			assertEquals(0, tmpFiles(TMP_DIRS[0]));
		});
	}

	@Test
	public void kicaRequestParsesUpload() throws Throwable {
		upload((req, res) -> {
			KicaRequest k = new KicaRequest(req, res);
			assertEquals("one", k.getParameter("a"));
			assertEquals("1", k.getParameter("q"));
			assertEquals("x,y", k.getParameter("b"));
			assertEquals(Arrays.asList("x", "y"), k.getParameterV("b"));
			assertEquals("l1\r\nl2", k.getParameter("m"));
			assertEquals("doc.txt", k.getParameter("up"));
			assertEquals(CONTENT.length, k.getFileSize("up"));
			File copy = new File(TestPki.HOME, "copy2");
			assertTrue(k.getFile("up", copy));
			assertArrayEquals(CONTENT, Files.readAllBytes(copy.toPath()));
			assertEquals(1, tmpFiles(TMP_DIRS[1]));
			k.deleteAttFile();
			assertEquals(0, tmpFiles(TMP_DIRS[1]));
		});
	}

	@Test
	public void sameNamedUploadsFromOneAddressKeepTheirOwnFiles() throws Throwable {
		KicaHttpServletRequest[] k = new KicaHttpServletRequest[2];
		KicaRequest[] r = new KicaRequest[2];
		for (int i = 0; i < 2; i++) {
			int n = i;
			// The same body, and so the same file name, is posted twice from one address to each
			// parser.
			byte[] body = body(("file " + n).getBytes());
			ServletRig.post("", TYPE, body, (req, res) -> k[n] = new KicaHttpServletRequest(req));
			ServletRig.post("", TYPE, body, (req, res) -> r[n] = new KicaRequest(req, res));
		}
		// Deleting the second upload must leave the first one's file, whose copy still reads file
		// 0.
		k[1].deleteAttFile();
		r[1].deleteAttFile();
		File copy = new File(TestPki.HOME, "copy3");
		assertTrue(k[0].getFile("up", copy));
		assertEquals("file 0", new String(Files.readAllBytes(copy.toPath())));
		assertTrue(r[0].getFile("up", copy));
		assertEquals("file 0", new String(Files.readAllBytes(copy.toPath())));
		k[0].deleteAttFile();
		r[0].deleteAttFile();
	}

	/** A body cut off before the file's data, and one cut off inside it. */
	@Test
	public void cutOffUploadKeepsTheFieldsButTakesNoFile() throws Throwable {
		byte[] whole = body(CONTENT);
		// The first cut ends just before the content, and the second drops the eight-byte closing
		// marker and the content's last two bytes. Either way the earlier fields parse, up is
		// null, and no temp file remains.
		for (int cut : new int[] {whole.length - CONTENT.length - 8, whole.length - 10}) {
			ServletRig.post("", TYPE, Arrays.copyOf(whole, cut), (req, res) -> {
				KicaHttpServletRequest k = new KicaHttpServletRequest(req);
				assertEquals("one", k.getParameter("a"));
				assertNull(k.getParameter("up"));
				assertEquals(0, tmpFiles(TMP_DIRS[0]));
			});
			ServletRig.post("", TYPE, Arrays.copyOf(whole, cut), (req, res) -> {
				KicaRequest r = new KicaRequest(req, res);
				assertEquals("one", r.getParameter("a"));
				assertNull(r.getParameter("up"));
				assertEquals(0, tmpFiles(TMP_DIRS[1]));
			});
		}
	}

	/** Sends the upload by hand: the head and the first 4 body bytes, the rest a moment later. */
	static void slowUpload(int port, String query) throws Exception {
		byte[] body = body(CONTENT);
		try (Socket s = new Socket("127.0.0.1", port)) {
			// The request is written raw so the pause after four body bytes reaches the server.
			// Reading one response byte keeps the socket open until the handler has answered.
			OutputStream out = s.getOutputStream();
			out.write(("POST /page?" + query + " HTTP/1.1\r\nHost: 127.0.0.1\r\nContent-Type: " + TYPE
					+ "\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes());
			out.write(body, 0, 4);
			out.flush();
			Thread.sleep(300);
			out.write(body, 4, body.length - 4);
			s.getInputStream().read();
		}
	}

	/** The container holds only the first 4 body bytes when the parser asks what is available. */
	@Test
	public void fewBytesAvailableAtFirstStillParse() throws Throwable {
		CompletableFuture<KicaHttpServletRequest> k = new CompletableFuture<>();
		CompletableFuture<KicaRequest> r = new CompletableFuture<>();
		ServletRig.form((req, res) -> {
			// The plain-form request sends both slow uploads from inside its own handler, so the
			// server must serve them while that request is still open. The query k or r tells them
			// apart, and each parser leaves its handler through a future.
			if (!req.getContentType().startsWith("multipart")) {
				slowUpload(req.getLocalPort(), "k");
				slowUpload(req.getLocalPort(), "r");
			} else if ("k".equals(req.getQueryString())) {
				k.complete(new KicaHttpServletRequest(req));
			} else {
				r.complete(new KicaRequest(req, res));
			}
		}, "go", "1");
		// Waits up to five seconds for each upload handler to finish parsing.
		KicaHttpServletRequest kr = k.get(5, TimeUnit.SECONDS);
		KicaRequest rr = r.get(5, TimeUnit.SECONDS);
		assertEquals("one", kr.getParameter("a"));
		assertEquals("one", rr.getParameter("a"));
		assertEquals(CONTENT.length, kr.getFileSize("up"));
		assertEquals(CONTENT.length, rr.getFileSize("up"));
		kr.deleteAttFile();
		rr.deleteAttFile();
	}

	@Test
	public void plainFormFallsThroughToTheContainer() throws Throwable {
		ServletRig.form((req, res) -> {
			KicaHttpServletRequest k = new KicaHttpServletRequest(req);
			KicaRequest r = new KicaRequest(req, res);
			assertEquals("x", k.getParameter("b"));
			assertEquals("x", r.getParameter("b"));
			// For a request that is not multipart, getParameter falls back to the container and
			// gives the first value, while getParameterV gives null.
			assertNull(k.getParameterV("b"));
			assertNull(r.getParameterV("b"));
		}, "b", "x", "b", "y");
	}
}
