/*
 * Stand-in for the outside toolkit's signgate.crypto.util.FileUtil (not to be had here).
 * Reads a whole file; FileNotFoundException when it is absent.
 */
package signgate.crypto.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

public class FileUtil {

	public static byte[] readBytesFromFileName(String fileName) throws IOException {
		File file = new File(fileName);
		if (!file.isFile()) {
			throw new FileNotFoundException(fileName);
		}
		return Files.readAllBytes(file.toPath());
	}

	public static String readStringFromFileName(String fileName) throws IOException {
		return new String(readBytesFromFileName(fileName));
	}
}
