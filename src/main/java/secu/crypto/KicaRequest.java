/*
 * Wraps one HTTP request so that form fields can be read the same way whether the body is
 * URL-encoded or multipart. For a non-multipart request, getParameter takes the container's value,
 * turns it back into ISO-8859-1 bytes and decodes those bytes as KSC5601. For a multipart request,
 * the constructor parses the whole body once into the table h. Query parameters go in first, then
 * each form-data part: a repeated name becomes a Vector, and an uploaded file is written to disk
 * and stored as a nested table. The other getters, getFile, getFileSize and deleteAttFile read
 * that table, so they see uploads only after construction.
 */
package secu.crypto;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.Vector;

import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Although it extends HttpServlet, it is built per request with the request and response it wraps,
 * and every field holds per-request state.
 */
public class KicaRequest extends HttpServlet {
	private HttpServletRequest _req;
	private HttpServletResponse _res;
	private Cookie cUserID, cGrpID;
	private String userID, grpID;

	/**
	 * Lower bound for the single line buffer used by getMulti; ServletInputStream.readLine stops
	 * at buffer capacity, so a longer line arrives in several pieces.
	 */
	private static int minBuffer = 32000;

	boolean DEBUG = false;
	private boolean isMultiPart = false;
	/**
	 * Maps a field name to a String, a Vector of Strings for a repeated name, or a Hashtable with
	 * "filename", "path" and "size" for a file; it stays this empty table if multipart parsing
	 * throws.
	 */
	public Hashtable h = new Hashtable();;
	private String menu_cat = null;
	private String menu_name = null;

	public KicaRequest(HttpServletRequest req, HttpServletResponse res) {
		_req = req;
		_res = res;
		// The test is a case-insensitive substring match; parse exceptions are only printed, so
		// lookups then return null instead of failing.
		if (req.getContentType() != null && req.getContentType().toLowerCase().indexOf("multipart/form") >= 0) {
			isMultiPart = true;
			try {
				h = parseMultiPartForm(req);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Both a missing and a non-numeric value give -1, e.g. "12a" gives -1, so a sent "-1" cannot
	 * be told apart.
	 */
	public int getIntParameter(String name) {
		String v = getParameter(name);
		if (v == null)
			return -1;

		try {
			return Integer.parseInt(v);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * Values outside the short range also give -1, e.g. "40000" throws NumberFormatException.
	 */
	public short getShortParameter(String name) {
		String v = getParameter(name);
		if (v == null)
			return -1;

		try {
			return Short.parseShort(v);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * Only the non-multipart path is re-decoded; multipart values are returned as parsed, a file
	 * field yields the client file name, and values "a","b" join to "a,b".
	 */
	public String getParameter(String name) {
		if (!isMultiPart)
			return convertToKSC5601(_req.getParameter(name));

		if (h == null)
			return null;

		Object obj = h.get(name);

		if (obj == null)
			return null;

		if (obj instanceof Hashtable) {
			return (String) ((Hashtable) obj).get("filename");
		} else if (obj instanceof String) {
			return (String) obj;
		} else if (obj instanceof Vector) {
			Vector vData = (Vector) obj;
			StringBuffer data = new StringBuffer();
			for (int i = 0; i < vData.size(); i++) {
				data.append((String) vData.elementAt(i));
				if (i != vData.size() - 1)
					data.append(',');
			}

			return data.toString();
		}

		return null;
	}

	/**
	 * Returns null for any non-multipart request; a single value or file table is wrapped in a new
	 * one-element Vector.
	 */
	public Vector getParameterV(String name) {
		if (!isMultiPart)
			return null;

		if (h == null)
			return null;

		Object obj = h.get(name);
		if (obj != null) {
			if (obj instanceof Vector) {
				return (Vector) obj;
			} else {
				Vector v = new Vector();
				v.addElement(obj);
				return v;
			}
		}

		return null;
	}

	/**
	 * Undoes a container's ISO-8859-1 decoding by taking the raw bytes and decoding them as
	 * KSC5601; any failure yields null, not the input.
	 */
	private static String convertToKSC5601(String value) {
		if (value == null) {
			return null;
		} else {
			try {
				return new String(value.getBytes("8859_1"), "KSC5601");
			} catch (Exception e) {
				return null;
			}
		}
	}

	/**
	 * Exceptions from getMulti propagate to the constructor, which catches them.
	 */
	private Hashtable parseMultiPartForm(HttpServletRequest req)
			throws Exception {
		Hashtable h = null;

		String lengthString = String.valueOf(req.getContentLength());
		String contentType = req.getContentType();

		String boundaryString;
		try {
			boundaryString = getBoundaryString(req.getContentType());
		} catch (Exception e) {
			throw e;
		}

		try {
			h = getMulti(req, boundaryString);
			if (DEBUG) {
			}
		} catch (Exception e) {
			throw e;
		}

		return h;
	}

	/**
	 * Deletes the saved file of every file entry it can write to; plain fields are skipped, and
	 * unsaved uploads were already removed during parsing.
	 */
	public void deleteAttFile() {
		Hashtable hCopy = this.h;
		if (hCopy == null)
			return;
		Enumeration e = hCopy.keys();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			Object obj = hCopy.get(key);

			if (obj == null)
				continue;

			if (obj instanceof Hashtable) {
				String path = (String) ((Hashtable) obj).get("path");

				File file = new File(path);
				if (file != null && file.canWrite())
					file.delete();
			}
		}
	}

	/**
	 * Each pass of the outer loop expects a boundary line in buffer, reads the Content-Disposition
	 * line and treats the part as a plain field if only a name is given, or as a file if a
	 * filename follows. A format error stops parsing and returns what was collected so far.
	 */
	private Hashtable getMulti(HttpServletRequest req, String boundaryString)
			throws Exception {
		ServletInputStream in = req.getInputStream();
		int len;
		byte[] buffer;
		String line;
		String finalString;
		Hashtable h = new Hashtable();

		// start with the parameters from the query string, then
		// parse filename, parameter key and value from strings like
		// "Content-Disposition: form-data;name="upfile1";
		// filename="5a9695_1.jpg"\r\n"

		Enumeration query = req.getParameterNames();
		if (query != null) {
			while (query.hasMoreElements()) {
				String key = (String) query.nextElement();
				// Entries added here come first, so a body field with the same name is appended
				// after them as a Vector.
				h.put(key, req.getParameter(key));
			}
		}

		// available() is only an estimate; e.g. 1000 bytes available still gives a 32000-byte
		// buffer.
		len = in.available();
		if (len == 0)
			len = in.available();
		if (len < minBuffer) {
			len = minBuffer;
		}
		buffer = new byte[len];

		if (DEBUG)
			System.err.println("available=" + len);

		len = in.readLine(buffer, 0, buffer.length);

		// the line in buffer is always the boundary line of the next part
		parts: while (len > 0) {
			line = new String(buffer, 0, len);
			if (DEBUG)
				System.err.println("First_line=" + line);

			// The closing "--boundary--" also matches. The following readLine then returns -1 at
			// end of stream, which ends the loop below.
			if (!line.startsWith("--" + boundaryString)) {
				if (DEBUG)
					System.err.println("Error. MIME boundary missing.");
				break;
			}

			// read the header line of the part
			len = in.readLine(buffer, 0, buffer.length);
			if (len <= 0) {
				// we don't have more lines in stream.
				if (DEBUG)
					System.err.println("Error. boundary but without contents");
				break;
			}

			finalString = new String(buffer, 0, len);

			if (DEBUG)
				System.err.println("result line=[[" + finalString + "]]");
			StringTokenizer st = new StringTokenizer(finalString, ";\r\n");
			// substring(21) removes "CONTENT-DISPOSITION: " with exactly one space, e.g.
			// "Content-Disposition: form-data" gives "FORM-DATA".
			String token = st.nextToken().toUpperCase();
			if (!token.startsWith("CONTENT-DISPOSITION")) {
				// no need to go further
				System.err.println("Format error. Content-Disposition expected.");
				break;
			}

			// first token must be "content-disposition"
			token = token.substring(21); // get rid of
												// Content-Disposition
			if (token.equals("FORM-DATA")) {
				// proceed parsing
			} else {
				System.err.println("I don't know how to handle [" + token
						+ "] disposition.");
				break;
			}

			// 2nd token must be "name"
			if (st.hasMoreElements()) {
				token = st.nextToken();
			} else {
				System.err.println("Format error. NAME expected.");
				break;
			}
			// For the token  name="upfile1", start + 6 is the first value character and the search
			// for the closing quote begins one character later.
			int start = token.indexOf("name=\"");
			int end = token.indexOf("\"", start + 7); // start+7 means
														// skipping index for
														// 'name"'
			if (start < 0 || end < 0) {
				System.err.println("Format error. NAME expected.");
				break;
			}
			String varName = token.substring(start + 6, end); // start+6
																	// means
																	// skipping
																	// index of
																	// 'name"='

			if (st.hasMoreElements()) {
				// 3rd token must be "filename"
				token = st.nextToken();
			} else {
				// no filename: the part is a plain form field
				len = in.readLine(buffer, 0, buffer.length);
				// This read consumes the blank line that separates the part header from its value.
				if (len <= 0) {
					System.err.println("Error. Stream truncated 2");
					break;
				}

				// if parameter then we have a next line after a blank line.
				len = in.readLine(buffer, 0, buffer.length);
				if (len <= 0) {
					System.err.println("Error. Stream truncated 3");
					break;
				}

				// lines keep their endings; the CRLF before the boundary is cut off below
				finalString = new String(buffer, 0, len);

				len = in.readLine(buffer, 0, buffer.length);
				line = new String(buffer, 0, len);

				// Lines keep their CRLF, so a multi-line value is rebuilt with its inner line
				// breaks.
				while (!line.startsWith("--" + boundaryString)) {
					finalString = finalString + line;
					len = in.readLine(buffer, 0, buffer.length);
					line = new String(buffer, 0, len);
					if (DEBUG)
						System.err.println("lastLine={{" + line + "}}");

				}
				// Drops the CRLF that belongs to the delimiter, e.g. "a\r\nb\r\n" becomes
				// "a\r\nb".
				finalString = finalString.substring(0, finalString.length() - 2);

				if (DEBUG)
					System.err.println("value=" + finalString);

				// A second value turns the String into a Vector [old, new], and later values are
				// appended; if the name already holds a file table, the value is not stored.
				Object obj = h.get(varName);
				if (obj == null) {
					if (DEBUG)
						System.err.println("getMulti name=" + varName
								+ " value=" + finalString);

					h.put(varName, finalString);
				} else if (obj instanceof String) {
					String oldString = (String) obj;
					Vector v = new Vector();
					v.addElement(oldString);
					v.addElement(finalString);
					h.put(varName, v);
				} else if (obj instanceof Vector) {
					Vector v = (Vector) obj;
					v.addElement(finalString);
					h.put(varName, v);
				}

				// The buffer now holds the boundary line read above, which the outer loop checks.
				continue;
			}
			start = token.indexOf("filename=\"");
			end = token.indexOf("\"", start + 10); // start+10 means
														// skipping index for
														// 'filename="'
			if (DEBUG)
				System.err.println("token=" + token + " token start="
						+ start + " token end=" + end);

			if (start < 0 || end < 0) {
				System.err.println("Format error. FILENAME expected.");
				break;
			}

			finalString = token.substring(start + 10, end);

			int lastSlash;
			// Keeps only the last path segment after either slash, e.g. "C:\dir\a.jpg" gives
			// "a.jpg".
			lastSlash = Math.max(finalString.lastIndexOf('/'),
					finalString.lastIndexOf('\\'));
			if (lastSlash >= 0) {
				finalString = finalString.substring(lastSlash + 1);
			}

			// now we have a file name . we get value.

			FileOutputStream fOut = null;
			// This is normally the Content-Type line; if the part has none, it is the blank line
			// itself, which the blank flag records.
			len = in.readLine(buffer, 0, buffer.length);
			if (len <= 0) {
				// we don't have more lines in stream.
				System.err.println("Error. Stream truncated 1");
				break;
			}

			// A relative path built from the remote address, a random UUID, the field name and the
			// file name, so it resolves against the working directory.
			String filePath = req.getRemoteAddr() + "_" + UUID.randomUUID() + "_"
					+ toFileNamePart(varName) + "_" + finalString;

			Hashtable hSub = new Hashtable();
			hSub.put("filename", finalString);
			hSub.put("path", filePath);
			int accum = 0;
			boolean saved = false;
			// the blank line before the data is still to come unless it was read above
			boolean blank = !(len == 2 && buffer[0] == '\r' && buffer[1] == '\n');

			// do until we reach "--boundaryString"
			try {
				// Writing lags one line behind reading. When the boundary arrives, the held line
				// can lose its trailing CRLF, e.g. "xyz\r\n" followed by the boundary writes
				// "xyz".
				byte[] previousBuffer = new byte[buffer.length];
				int previousLen = 0;
				boolean firstLineFlag = true;
				while ((len = in.readLine(buffer, 0, buffer.length)) > 0) {
					if (firstLineFlag) {
						// skip that blank line once; a further CRLF is data
						if (blank && len == 2 && buffer[0] == '\r' && buffer[1] == '\n') {
							blank = false;
							continue;
						}

						// The output file is opened only at the first data line, after the blank
						// line is skipped.
						fOut = new FileOutputStream(filePath);
					}

					line = new String(buffer, 0, len);
					if (line.startsWith("--" + boundaryString)) {
						if (DEBUG)
							System.err.println("substract 2");
						// If the boundary comes right after the blank line, no file is opened and
						// the size stays 0.
						if (firstLineFlag == false) {
							accum += previousLen - 2;
							fOut.write(previousBuffer, 0, previousLen - 2);
						}
						saved = true;

						// the boundary line is handled by the outer loop
						continue parts;
					}

					if (firstLineFlag == false) {
						accum += previousLen;
						fOut.write(previousBuffer, 0, previousLen);
					}

					System.arraycopy(buffer, 0, previousBuffer, 0, len);
					previousLen = len;
					firstLineFlag = false;
				}
			} catch (IOException errIO) {
				System.err.println("IO Error while write to file." + errIO.getMessage());
			} catch (Exception err) {
				System.err.println("Error while write to file." + err.getMessage());
			} finally {
				if (DEBUG)
					System.err.println("size:" + accum);
				if (fOut != null)
					fOut.close();

				// The size counts the bytes written; the entry is kept only if the boundary was
				// reached and the file name is not blank.
				hSub.put("size", new Integer(accum));
				// an empty file input (filename="") or a file cut short before
				// the next boundary is not taken, and its temp file is removed
				if (saved && finalString.trim().length() > 0)
					h.put(varName, hSub);
				else
					new File(filePath).delete();
			}

			// This is reached only when the inner loop hit end of stream or an error; the boundary
			// case continues the outer loop directly.
			len = in.readLine(buffer, 0, buffer.length);
		}

		return h;
	}

	/**
	 * Replaces both path separators so the field name cannot add directories to the saved path.
	 */
	private static String toFileNamePart(String value) {
		return value.replace('/', '_').replace('\\', '_');
	}

	/**
	 * Takes everything after the last "boundary=", e.g. "multipart/form-data; boundary=abc" gives
	 * "abc".
	 */
	private String getBoundaryString(String contentType) {
		int boundaryIdx = contentType.lastIndexOf("boundary");
		if (boundaryIdx == -1)
			return null;
		else
			return contentType.substring(boundaryIdx + 9);
	}

	/**
	 * Returns 0 for a missing key or a plain field, otherwise the byte count stored when the file
	 * was saved.
	 */
	public int getFileSize(String key) {
		Object obj = h.get(key);
		if (obj == null)
			return 0;

		if (obj instanceof Hashtable) {
			return ((Integer) ((Hashtable) obj).get("size")).intValue();
		}

		return 0;
	}

	/**
	 * Copies the saved upload to outputFile in chunks sized by available() until it reports 0; it
	 * returns false for a missing key or a non-file field.
	 */
	public boolean getFile(String key, File outputFile) throws IOException {
		String inputFile = null;
		Object obj = h.get(key);
		if (obj == null) {
			inputFile = null;
		} else if (obj instanceof Hashtable) {
			inputFile = (String) ((Hashtable) obj).get("path");
		} else
			return false;

		if (inputFile != null) {
			FileInputStream fIn = new FileInputStream(inputFile);
			FileOutputStream fOut = new FileOutputStream(outputFile);
			byte[] buffer;
			int len;

			if (fIn == null || fOut == null) {
				if (DEBUG)
					System.err.println("input file=" + inputFile
							+ " outputFile=" + outputFile);
				return false;
			}

			while ((len = fIn.available()) > 0) {
				buffer = new byte[len];
				fIn.read(buffer);
				fOut.write(buffer);
			}

			fIn.close();
			fOut.flush();
			fOut.close();
			return true;
		} else {
			if (DEBUG)
				System.err.println("InputFile =" + inputFile);
			return false;
		}
	}

	/**
	 * The menu values are stored and returned as given; parsing does not use them.
	 */
	public void setMenuNameCat(String menu_cat, String menu_name) {
		this.menu_cat = menu_cat;
		this.menu_name = menu_name;
	}

	public String getMenuName() {
		return this.menu_name;
	}

	public String getMenuCat() {
		return this.menu_cat;
	}

	/**
	 * For a multipart request, the constructor has already read from this stream.
	 */
	public ServletInputStream getInputStream() throws IOException {
		return this._req.getInputStream();
	}

}
