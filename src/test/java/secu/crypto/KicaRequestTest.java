package secu.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import secu.lib.TestPki;

/** Multipart upload parsing of KicaHttpServletRequest and KicaRequest. */
public class KicaRequestTest {

	static final byte[] CONTENT = "line1\r\nline2\n\r\nend".getBytes();
	static final String TMP = "127.0.0.1_up_doc.txt";

	@BeforeClass
	public static void setUp() throws Exception {
		ServletRig.start();
	}

	@AfterClass
	public static void tearDown() throws Exception {
		ServletRig.stop();
		new File(TMP).delete();
	}

	/** A browser's upload: a=one, b=x, b=y and the file up (sent with its client path). */
	static void upload(ServletRig.Page p) throws Throwable {
		String head = "--B7\r\nContent-Disposition: form-data; name=\"";
		String text = head + "a\"\r\n\r\none\r\n" + head + "b\"\r\n\r\nx\r\n" + head + "b\"\r\n\r\ny\r\n" + head
				+ "up\"; filename=\"C:\\docs\\doc.txt\"\r\nContent-Type: text/plain\r\n\r\n";
		byte[] body = Arrays.copyOf(text.getBytes(), text.length() + CONTENT.length + 8);
		System.arraycopy(CONTENT, 0, body, text.length(), CONTENT.length);
		System.arraycopy("\r\n--B7--".getBytes(), 0, body, text.length() + CONTENT.length, 8);
		ServletRig.post("q=1", "multipart/form-data; boundary=B7", body, p);
	}

	@Test
	public void kicaHttpServletRequestParsesUpload() throws Throwable {
		upload((req, res) -> {
			KicaHttpServletRequest k = new KicaHttpServletRequest(req);
			assertEquals("one", k.getParameter("a"));
			assertEquals("1", k.getParameter("q"));
			assertEquals("x,y", k.getParameter("b"));
			assertEquals(Arrays.asList("x", "y"), k.getParameterV("b"));
			assertEquals("doc.txt", k.getParameter("up"));
			assertEquals("doc.txt", k.getAppendFileName());
			assertEquals(CONTENT.length, k.getFileSize("up"));
			File copy = new File(TestPki.HOME, "copy1");
			assertTrue(k.getFile("up", copy));
			assertArrayEquals(CONTENT, Files.readAllBytes(copy.toPath()));
			File tmp = new File(KicaHttpServletRequest.UPFILE_TMP_DIR, TMP);
			assertTrue(tmp.exists());
			k.deleteAttFile();
			assertFalse(tmp.exists());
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
			assertEquals("doc.txt", k.getParameter("up"));
			assertEquals(CONTENT.length, k.getFileSize("up"));
			File copy = new File(TestPki.HOME, "copy2");
			assertTrue(k.getFile("up", copy));
			assertArrayEquals(CONTENT, Files.readAllBytes(copy.toPath()));
			// KicaRequest keeps the temp file in the working directory.
			assertTrue(new File(TMP).exists());
			k.deleteAttFile();
			assertFalse(new File(TMP).exists());
		});
	}

	@Test
	public void plainFormFallsThroughToTheContainer() throws Throwable {
		ServletRig.form((req, res) -> {
			KicaHttpServletRequest k = new KicaHttpServletRequest(req);
			KicaRequest r = new KicaRequest(req, res);
			assertEquals("x", k.getParameter("b"));
			assertEquals("x", r.getParameter("b"));
			assertNull(k.getParameterV("b"));
			assertNull(r.getParameterV("b"));
		}, "b", "x", "b", "y");
	}
}
