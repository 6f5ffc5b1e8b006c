/*
 * Checks the digest helper against fixed Base64 digests of "abc". It covers one-shot create and
 * verify, streaming update calls closed by digest(), digest(expected) or verify(expected), and
 * algorithms chosen by name. Each test builds its own MessageDigest on the Secu shared from
 * TestPki.
 */
package secu.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class MessageDigestTest {

	/**
	 * The digest that create("abc") must return with the default algorithm, as Base64; the
	 * trailing newline is part of the returned string, so comparisons must keep it.
	 */
	private static final String ABC_SHA256 = "ungWv48Bz+pBQUDeXa4iI7ADYaOWF3qctBD/YfIAFa0=\n";
	private static final String ABC_SHA1 = "qZk+NkcGgWq6PiVxeFDCbJzQ2J0=\n";
	private static Secu secu;

	@BeforeClass
	public static void setUp() {
		secu = TestPki.secu();
	}

	@Test
	public void createGivesSha256AndVerifyChecksIt() {
		MessageDigest md = new MessageDigest(secu);
		assertEquals(ABC_SHA256, md.create("abc"));
		assertTrue(md.verify("abc", ABC_SHA256));
		assertFalse(md.verify("abd", ABC_SHA256));
		// The constructor that also takes a sub-log number must give the same default digest.
		assertEquals(ABC_SHA256, new MessageDigest(secu, 1).create("abc"));
	}

	@Test
	public void streamingUpdatesThenDigestOrCheck() {
		MessageDigest md = new MessageDigest(secu);
		md.update("a");
		md.update("bc");
		assertEquals(ABC_SHA256, md.digest());
		// Here "ab" then "c" checks out against the digest of "abc", so the updates before the
		// digest() call above do not carry over into this one.
		md.update("ab");
		md.update("c");
		assertTrue(md.digest(ABC_SHA256));
		md.update("abc");
		assertTrue(md.verify(ABC_SHA256));
		md.update("abc!");
		assertFalse(md.verify(ABC_SHA256));
	}

	@Test
	public void namedAlgorithmAndUnknownName() {
		MessageDigest md = new MessageDigest(secu, "SHA-1");
		assertEquals(ABC_SHA1, md.create("abc"));
		assertTrue(new MessageDigest(secu, "SHA1", 1).verify("abc", ABC_SHA1));
		// An unknown algorithm name does not throw at construction; create then gives null and
		// verify gives false.
		MessageDigest bad = new MessageDigest(secu, "NO-SUCH-MD");
		assertNull(bad.create("abc"));
		assertFalse(bad.verify("abc", ABC_SHA1));
	}
}
