/*
 * Covers BRAUtil's string helpers and its reading of signgate/bra/server.properties under the home
 * folder. TestPki.setUp sets user.home to the test home first, so the properties file is written
 * and looked up there.
 */
package secu.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.util.Arrays;
import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.Test;

import secu.lib.TestPki;

public class BRAUtilTest {

	private static File props;

	@BeforeClass
	public static void setUp() {
		TestPki.setUp();
		props = new File(System.getProperty("user.home"), "signgate/bra/server.properties");
	}

	@Test
	public void hostAddressReadsNameAddrLinesSkippingBlankAndComments() throws Exception {
		TestPki.write(props, "# ra servers\n\nra1;127.0.0.1\nsolo\na;b;c;d\n".getBytes());
		try {
			Hashtable ht = BRAUtil.getHostAddress();
			assertEquals(3, ht.size());
			assertEquals("127.0.0.1", ht.get("ra1"));
			assertEquals("", ht.get("solo"));
			assertEquals("d", ht.get("c"));
		} finally {
			props.delete();
		}
		// Once the file is gone, getHostAddress returns null rather than an empty table.
		assertNull(BRAUtil.getHostAddress());
	}

	@Test
	public void convertRNJoinsLinesAndSplitsThemBack() {
		// Mode 1 keeps each non-empty line followed by "``", so the blank line vanishes; mode 0
		// turns every "``" back into CRLF; null gives "".
		assertEquals("a``b``", BRAUtil.convertRN("a\r\n\r\nb", 1));
		assertEquals("a\r\nb\r\n", BRAUtil.convertRN("a``b``", 0));
		assertEquals("", BRAUtil.convertRN(null, 1));
	}

	@Test
	public void lineBreakHelpersTurnLfIntoBrOrDropIt() {
		assertEquals("a\r<br>b", BRAUtil.validRsString("a\r\nb"));
		assertEquals("a\rb", BRAUtil.changeRsString("a\r\nb"));
		assertEquals("", BRAUtil.validRsString(null));
		assertEquals("", BRAUtil.changeRsString(null));
		assertEquals("", BRAUtil.stringCheck(null));
	}

	@Test(timeout = 10000)
	public void replaceResumesAfterTheInsertedText() {
		// "." to ".." inserts text that contains the target, so the search must resume after the
		// insertion; the timeout ends a run that would loop forever. A null or empty target leaves
		// the input unchanged.
		assertEquals("aYYbYY", BRAUtil.replace("aXbX", "X", "YY"));
		assertEquals("a..b..", BRAUtil.replace("a.b.", ".", ".."));
		assertEquals("aXb", BRAUtil.replace("aXb", null, "Y"));
		assertEquals("aXb", BRAUtil.replace("aXb", "", "Y"));
	}

	@Test
	public void tokensAndSentences() {
		assertEquals(Arrays.asList("a", "b"), BRAUtil.getTokens(" a \tb "));
		assertEquals(Arrays.asList("a", " b"), BRAUtil.getTokens("a;; b", ";"));
		String text = "He left. Aren't you? She stayed.";
		// The split keeps each sentence's closing mark and following space with it; the apostrophe
		// in "Aren't" does not split.
		assertEquals(Arrays.asList("He left. ", "Aren't you? ", "She stayed."), BRAUtil.getParsedText(text));
	}

	@Test
	public void encodeHtmlEscapesMarkupSpacesAndBreaks() {
		// Spaces become &nbsp;, and CR and LF each become one <br>, so "\r\n" gives two.
		assertEquals("&lt;a&nbsp;&amp;&nbsp;&quot;b&quot;&gt;<br><br>", BRAUtil.encodeHtml("<a & \"b\">\r\n"));
		assertNull(BRAUtil.encodeHtml(null));
	}
}
