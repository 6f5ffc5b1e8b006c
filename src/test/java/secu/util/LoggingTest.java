/*
 * Checks Logging's buffered instance writes and its static one-line write, including a path whose
 * folders do not exist.
 */
package secu.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class LoggingTest {

	@Test
	public void writeLogFileWritesEverythingAppendedSoFar() throws Exception {
		File f = new File("target/logging-test.log");
		f.delete();
		Logging log = Logging.getInstance(f.getPath());
		log.append("a");
		log.writeLogFile();
		log.append("b");
		log.writeLogFile();
		Logging.writeLogFile(f.getPath(), "line");
		// Writing does not clear the buffer, so after "a" and then "b" the two writes give the
		// lines "a" and "ab"; the static call adds "line".
		assertEquals(Arrays.asList("a", "ab", "line"), Files.readAllLines(f.toPath()));
	}

	@Test
	public void unopenableFileWritesNothing() {
		File dir = new File("target/logging-dir");
		dir.mkdirs();
		Logging.writeLogFile(new File(dir, "no/such/x.log").getPath(), "x");
		// No parent folders are created, so the missing "no" folder stays missing.
		assertFalse(new File(dir, "no").exists());
	}
}
