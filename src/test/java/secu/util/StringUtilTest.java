/*
 * Unit tests for StringUtil's text, PEM, file-reading and HTML helpers, plus StringIndexer and
 * StringIntHashtable. The expected values pin down edge behaviour: null input, empty delimiters,
 * missing files, repeated and overlapping matches. The certificate and file tests use TestPki for
 * the CA certificate and for writing files.
 */
package secu.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Test;

import secu.lib.TestPki;
import signgate.crypto.util.CertUtil;

public class StringUtilTest {

	private static String chars(int n) {
		// new char[n] holds n NUL chars, so the replace yields n 'A's.
		return new String(new char[n]).replace('\0', 'A');
	}

	@Test
	public void insertNewLineEndsEveryLineOnceAt64() {
		assertEquals(chars(63) + "\n", StringUtil.insertNewLine(chars(63)));
		assertEquals(chars(64) + "\n", StringUtil.insertNewLine(chars(64)));
		// 130 = 64 + 64 + 2: two full lines and a last "AA", each ended by one "\n"; exactly 64
		// chars give one newline, not an extra empty line.
		assertEquals(chars(64) + "\n" + chars(64) + "\nAA\n", StringUtil.insertNewLine(chars(130)));
		assertEquals("", StringUtil.insertNewLine(null));
	}

	@Test
	public void convCertificateRewrapsAOneLinePem() throws Exception {
		TestPki.setUp();
		byte[] der = TestPki.caCert.getEncoded();
		// eraseNewLine leaves the PEM on one line; convCertificate must rewrap it so pemToDer
		// returns the exact DER, ending at the END line with no trailing newline.
		String pem = StringUtil.convCertificate(StringUtil.eraseNewLine(CertUtil.derToPem(der)));
		assertArrayEquals(der, CertUtil.pemToDer(pem));
		assertTrue(pem.endsWith("\n-----END CERTIFICATE-----"));
		assertNull(StringUtil.convCertificate(null));
	}

	@Test
	public void newLineHelpers() {
		assertEquals("a\r\\nb", StringUtil.chngNewLine("a\r\nb"));
		assertEquals("a\nb", StringUtil.chngNewLine2("a\r\nb"));
		assertEquals("ab", StringUtil.eraseNewLine("a\r\nb"));
		assertEquals("a\nb", StringUtil.changeRN2N("a\r\nb"));
	}

	@Test
	public void parseStringKeepsOnlyFieldsEndedByTheDelimiter() {
		// Fields end at each "$": "ok", "" and "x"; "tail" has no closing "$" and is dropped.
		assertEquals(Arrays.asList("ok", "", "x"), StringUtil.parseString("ok$$x$tail", "$"));
		// "$$" never occurs in "a$b$", so no field is ended.
		assertTrue(StringUtil.parseString("a$b$", "$$").isEmpty());
		assertTrue(StringUtil.parseString("  ", "$").isEmpty());
	}

	@Test
	public void u2kDecodesLatin1CharsAsKsc5601() throws Exception {
		// The two bytes, carried as Latin-1 chars, are read again as KSC5601 and give the single
		// char U+AC00.
		String raw = new String(new byte[] {(byte) 0xB0, (byte) 0xA1}, "ISO-8859-1");
		assertEquals("\uAC00", StringUtil.u2k(raw));
		assertNull(StringUtil.u2k(null));
	}

	@Test
	public void fileReaders() throws Exception {
		File f = new File("target/stringutil-test.bin");
		byte[] data = {'a', (byte) 0xE9, '\n'};
		TestPki.write(f, data);
		// readFileInChr maps each byte to one char (0xE9 to é); readFileInLine matches new
		// String(data) in the platform charset and keeps the final newline.
		assertEquals("a\u00E9\n", StringUtil.readFileInChr(f.getPath()));
		assertEquals(new String(data), StringUtil.readFileInLine(f.getPath()));
		assertArrayEquals(data, StringUtil.readFileInByte(f.getPath()));
		assertArrayEquals(data, StringUtil.readFileInByte(f));
		File none = new File("target/no-such-file");
		// For a missing file the text readers return the literal "File not Found" and the byte
		// readers return null.
		assertEquals("File not Found", StringUtil.readFileInChr(none.getPath()));
		assertEquals("File not Found", StringUtil.readFileInLine(none.getPath()));
		assertNull(StringUtil.readFileInByte(none.getPath()));
		assertNull(StringUtil.readFileInByte(none));
	}

	@Test(timeout = 10000)
	public void entityHelpers() {
		// A pair of spaces becomes "&nbsp; " while a single space stays, and the trailing CRLF
		// becomes " <BR>".
		assertEquals("&lt;a&gt; &quot;&amp;&nbsp; x <BR>", StringUtil.funcText2Entity("<a> \"&  x\r\n"));
		assertEquals("see <a href=\"http://h/?a&amp;b\">http://h/?a&amp;b</a> and <a href=\"http://h/z\">http://h/z</a>",
				StringUtil.funcText2Entity2("see http://h/?a&b and http://h/z"));
		// Matches do not overlap: "aa" is found once in "aaa", leaving "a" or giving "ba". An
		// empty target returns the input unchanged; the timeout ends a loop that never moves on.
		assertEquals("a", StringUtil.removeChars("aaa", "aa"));
		assertEquals("ba", StringUtil.changeChars("aaa", "aa", "b"));
		assertEquals("O''Neil", StringUtil.changeSQ2DQ("O'Neil"));
		assertEquals("", StringUtil.changeSQ2DQ(null));
		assertEquals("", StringUtil.funcText2Entity(null));
		assertEquals("", StringUtil.funcText2Entity2(null));
		assertNull(StringUtil.removeChars(null, "a"));
		assertNull(StringUtil.changeChars(null, "a", "b"));
		assertEquals("aaa", StringUtil.removeChars("aaa", ""));
		assertEquals("aaa", StringUtil.changeChars("aaa", "", "b"));
	}

	@Test
	public void characterHelpers() {
		assertTrue(StringUtil.contains("abc", 'b') && StringUtil.contains("abc", "bc"));
		assertFalse(StringUtil.contains("abc", 'x') || StringUtil.contains("abc", "cb"));
		assertTrue(StringUtil.matches("abc", 'c', 2));
		// These cases fix the occurrence numbering; when the delimiter does not occur at all,
		// before and after return null rather than the whole string.
		assertEquals("", StringUtil.before(",a", ',', 0));
		assertEquals("b", StringUtil.before("a,b,c", ",", 2));
		assertNull(StringUtil.before("abc", ",", 0));
		assertNull(StringUtil.before("abc", ',', 0));
		assertEquals("c", StringUtil.after("a,b,c", ',', 2));
		assertEquals("c", StringUtil.after("a::c", "::", 0));
		assertNull(StringUtil.after("abc", "x", 0));
		// beforeRXwhite cuts at the first whitespace and afterRXwhite takes the text after the
		// last one; with no whitespace it returns null.
		assertEquals("ab", StringUtil.beforeRXwhite("ab\tcd"));
		assertEquals("c", StringUtil.afterRXwhite("a\tb c"));
		assertNull(StringUtil.afterRXwhite("abc"));
		assertEquals("<BR>", StringUtil.getNullToBrTag(""));
	}

	@Test
	public void paddingHelpers() {
		// Pads on the right to the width but never shortens longer input.
		assertEquals("ab   ", StringUtil.fillSpace("ab", 5));
		assertEquals("abcdef", StringUtil.fillSpace("abcdef", 5));
		assertEquals("00042", StringUtil.addPrefix("0", 5, "42"));
		assertNull(StringUtil.addPrefix("0", 5, null));
	}

	@Test
	public void fullIndexGivesEachUppercasedSubstringOnce() {
		String text = "ezsdzsp qcxjtg";
		TreeSet<String> expected = new TreeSet<String>();
		// The expected set holds every substring of two or more chars of each uppercased word,
		// deduplicated by the TreeSet; comparing sizes shows fullIndex returns no repeats.
		for (String w : text.toUpperCase().split(" "))
			for (int i = 0; i < w.length() - 1; i++)
				for (int j = i + 2; j <= w.length(); j++)
					expected.add(w.substring(i, j));
		String[] got = StringUtil.fullIndex(text);
		assertEquals(expected.size(), got.length);
		assertEquals(expected, new TreeSet<String>(Arrays.asList(got)));
		// Punctuation splits words and one-letter words are skipped, so "Ab" and "ab" give "AB"
		// just once.
		assertArrayEquals(new String[] {"AB"}, StringUtil.fullIndex("(Ab) ab, x"));
		// The leading delimiter yields no empty index.
		assertArrayEquals(new String[] {"a", "b"}, new StringIndexer("::a::b", "::").getIndexes());
	}

	@Test
	public void hashtableFollowsPutsProbesAcrossTheTableEndAndARemovedKey() {
		// "ai", "at" and "bk" all have the last of the 11 slots as home, so "at" and "bk" go on at
		// slots 1 and 2.
		StringIntHashtable t = new StringIntHashtable();
		t.put("ai", 1);
		t.put("at", 2);
		t.put("bk", 3);
		assertTrue(t.containsKey("bk"));
		// Removing "ai" from the shared home slot must not break the probe chain, so "at" is still
		// found at slot 1.
		assertEquals(1, t.remove("ai"));
		assertEquals(2, t.get("at"));
		assertEquals(3, t.remove("bk"));
		// Only the one live entry remains after both removals.
		assertEquals("{at=2}", t.toString());
	}
}
