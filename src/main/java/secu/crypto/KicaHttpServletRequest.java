/*
 * Wraps a servlet request and, when its content type is multipart form data, reads the body itself
 * in the constructor into a table of fields and uploaded files. Plain fields become Strings, and
 * repeated ones become Vectors. Each uploaded file is streamed into a temp file under
 * UPFILE_TMP_DIR and recorded as a Hashtable holding its client file name, temp name and byte
 * size. getParameter, getParameterV, getFileSize and getFile read that table. Callers copy files
 * out with getFile before deleteAttFile removes the temp files, and every other request method
 * forwards to the wrapped request.
 */
package secu.crypto;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class KicaHttpServletRequest implements HttpServletRequest {
	/**
	 * Least buffer size, used when available() reports fewer bytes. Each readLine call returns at
	 * most one buffer's worth of bytes, so a longer line comes back split across several calls.
	 */
	private static int minBuffer = 32000 ;		  // 최소 버퍼의 크기 byte
	
	/**
	 * The wrapped request; every interface method without parsing logic forwards to it.
	 */
	private HttpServletRequest req;
	/**
	 * Field name to String, Vector of Strings, or a file Hashtable with keys filename, path and
	 * size. Null when multipart parsing threw, and left empty for a non-multipart request.
	 */
	private Hashtable formData;
	/**
	 * Decides whether getParameter and getParameterV read formData or the wrapped request.
	 */
	private boolean isMultiPart;
	private String strAppendFileName;
	
	/**
	 * Stored temp names are relative to this directory, so getFile and deleteAttFile rebuild full
	 * paths against it.
	 */
	public final static String UPFILE_TMP_DIR=System.getProperty("user.home") + "/signgate/logs/"; 

	public KicaHttpServletRequest(HttpServletRequest req) {
		this.formData=new Hashtable();
		this.isMultiPart=false;
		this.strAppendFileName="";
		this.req=req;
		
		//parse multipart data
		if(req.getContentType() != null && req.getContentType().toLowerCase().indexOf("multipart/form")>=0) {
			// Matching is by substring on the lowercased type, so "multipart/form-data" followed
			// by any parameters qualifies.
			this.isMultiPart=true;
			try {
				// parseMultiPartForm catches its own exceptions and returns null, so a bad body
				// leaves formData null rather than empty.
				formData=parseMultiPartForm(req);
			} catch(Exception e) {
					System.err.println("multipart data error e="+e);
					e.printStackTrace();
			}
		}
	}

	/**
	 * Returns -1 both for a missing parameter and for one that is not a decimal int, so it cannot
	 * be told apart from a sent value of -1.
	 */
	public int getIntParameter(String key) {
		String value = getParameter(key);
		if(value == null) return -1;
		try {
			return Integer.parseInt(value);
		} catch(NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * Same -1 convention as getIntParameter; a value outside the short range such as "40000" also
	 * gives -1, since parseShort rejects it.
	 */
	public short getShortParameter(String key) {
		String value = getParameter(key);
		if(value == null) return -1;
		try {
			return Short.parseShort(value);
		} catch(NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * For a multipart request a file field yields its client file name, and a repeated field
	 * yields its values joined by commas, e.g. a Vector of "a" and "b" gives "a,b".
	 */
	public String getParameter(String key) {
		if (!this.isMultiPart) {
			return req.getParameter(key);
		}
		if(formData==null) return null;

		Object obj = formData.get(key);
		if(obj != null) {
			if(obj instanceof Hashtable) {
				return (String)((Hashtable)obj).get("filename");
			}
			if(obj instanceof String) {
				return (String)obj;
			}
			if(obj instanceof Vector) {
				Vector v = (Vector) obj;
				StringBuffer sb = new StringBuffer();
				for(int idx=0;idx<v.size();idx++) {
					sb.append((String)v.elementAt(idx));
					if(idx != v.size()-1) sb.append(","); // append comma except last
				}
				return sb.toString();
			}
		}
		return null;
	}
	
	/**
	 * Null for non-multipart requests or unknown keys. A single String or file Hashtable is
	 * wrapped in a new one-element Vector, while a stored Vector is returned itself, so changing
	 * it changes formData.
	 */
	public Vector getParameterV(String key) {
		if (!this.isMultiPart) {
			return null;
		}
		if(formData==null) return null;

		Object obj = formData.get(key);
		if(obj != null) {
			if(obj instanceof Vector) {
				return (Vector) obj;
			} else {
				Vector v = new Vector();
				v.addElement(obj);
				return v;
			}
		}
		return null;
	}
	
	private static String convertToKSC5601( String s ) {
		if ( s == null ) return null;
		try {
			return new String(s.getBytes("8859_1"), "KSC5601");
		} catch(Exception e) {
			return null;
		}
	}

  /**
   * A match whose value is null does not stop the scan and a later match overwrites ret, so the
   * first match with a non-null value wins; no match gives null.
   */
  public String getCookieValue(String key) {
    String ret = null;
    Cookie[] cookies = req.getCookies();
    if(cookies != null) {
      for(int i=0;i<cookies.length;i++) {
        if(cookies[i].getName().equals(key)) {
          ret=cookies[i].getValue();

          if(ret!=null) {
            break;
          }
        }
      }
    }
    return ret;
  }


	/**
	 * Takes the boundary from the content type and runs getMulti; any exception from parsing is
	 * swallowed and yields null.
	 */
	private Hashtable parseMultiPartForm(HttpServletRequest r)
		throws ServletException, IOException
	{
		Hashtable ret=null;
    String lenString = String.valueOf(r.getContentLength());
    
    String contentType = r.getContentType();
    
		try {
			ret = getMulti(r,getBoundaryString(r.getContentType()));
		} catch (Exception e) {
      System.out.println("");
		} finally {
			System.out.println("");
		}
		return ret;

	}	
	
	// 저장 후 삭제가 필요한 사항에 대하여 호출
	public void deleteAttFile() {
		if(formData==null) return;

		Enumeration keys= formData.keys();
		while(keys.hasMoreElements()) {
			String key = (String)keys.nextElement();
			Object obj = formData.get(key);
			if(obj != null) {
				// Only file entries have temp files; each is deleted if it exists and is writable,
				// and a failed delete is ignored.
				if(obj instanceof Hashtable) {
					String inFilePath = (String)((Hashtable)obj).get("path");
			
					// 파일 삭제에 문제가 있어도 System.exit()는 하지 않는다.
					File file=new File(UPFILE_TMP_DIR, inFilePath);
					if(file!=null && file.canWrite()) {
						// 삭제
						file.delete();
					}
				}
			}
		}
	}

	// getMulti - parses multi part form request
	private Hashtable getMulti(HttpServletRequest r,String boundaryString) throws ServletException,IOException
	{
		// Reads the body line by line with readLine, and each part must open with the boundary
		// line. The boundary line that ended one part stays in buffer and len, so it opens the
		// next part. Any format error returns what was collected so far.
		ServletInputStream si = r.getInputStream();	
  	Hashtable mhash = new Hashtable();


    // The closing delimiter "--boundary--" also starts with this, so it ends the last part like
    // any other boundary.
    String boundary = "--"+boundaryString;
		int len = 0;
		int buflen;
	  
    // Seeds the table with the container's parameters, so a same-named multipart field later turns
    // that entry into a Vector.
    Enumeration paramNames = r.getParameterNames();
   	StringBuffer paramNamesList=new StringBuffer("");
    String parameterName;
   	if(paramNames!=null) {
	   	while(paramNames.hasMoreElements()) {
	   		parameterName = (String) paramNames.nextElement();
	   		paramNamesList.append(parameterName+";");
				mhash.put(parameterName,r.getParameter(parameterName));
	   	}
   	}
	System.out.println("# Parameter Names ->"+paramNamesList);

		// 남아 있는 읽어 들일 Data Size 산정
		buflen = si.available();
		
		System.out.println("# Attached Available Size Length = "+buflen);
		
		// Sizes only the per-line chunk: with 500 bytes available the buffer becomes 32000, and
		// with 100000 it stays 100000.
		len = buflen;
		if(buflen<minBuffer) {
			len = buflen=minBuffer;
			System.out.println("# Attached Available Size Length < maxBuffer; Default maxBuffer Set");
		}

		byte[] buffer = new byte[len];

		// get first boundary
		len = si.readLine(buffer,0,buffer.length);
    
		parts:
		while(len > 0)
		{
			String line = new String(buffer,0,len);


			if( !line.startsWith(boundary) )
			{
				System.out.println("# Form Data Error. MIME boundary missing.");
				return mhash;
			}

			// get    first param of mime : must be content disposition
			len = si.readLine(buffer,0,buffer.length);
			if(len <= 0) {
				System.out.println("# Form Data Boundary. No more Contents.");
				return mhash;	
			}
			

			String header = new String(buffer,0,len);
			System.out.print("# "+header);
			// Splits on semicolons and line ends: 'Content-Disposition: form-data; name="f";
			// filename="a.txt"' gives the disposition, ' name="f"' and ' filename="a.txt"'.
			StringTokenizer st = new StringTokenizer(header,";\r\n");
			
			// should be Content-Disposition
			String disposition = st.nextToken().toUpperCase();
			// The header name is compared uppercased. The 21 characters "CONTENT-DISPOSITION: "
			// are then cut off, so exactly one space must follow the colon, and "form-data"
			// becomes "FORM-DATA".
			if(disposition.startsWith("CONTENT-DISPOSITION")) {
				// we are fine...
			}
			else
			{
				System.out.println("# Form Data Format error. Content-Disposition expected.");
				return mhash;	
			}

			// get disposition..
			disposition = disposition.substring(21);
			// if the value is not form-data..get out
			if( !disposition.equals("FORM-DATA"))
			{
				System.out.println("# I don't know how to handle ["+disposition+"] disposition.");
				return mhash;
			}
			
			// get next param
			if(st.hasMoreElements())
			{
				// var = "NAME"
				String var = st.nextToken();
				// check to see if we matched field
				int idx = var.indexOf("name=\"");
				// The name lies between name=" and the next quote; e.g. ' name="user"' has idx 1
				// and the closing quote at 11, giving "user".
				int idx1 = var.indexOf("\"",idx+7);

				if(idx >= 0 && idx1 >= 0)
				{
					// get variable name
					var = var.substring(idx+6,idx1);
				}
				else
				{
					System.out.println("# Form Data Format Error. NAME expected. 2");
					return mhash;

				}

				// A third header token marks a file part; without one the part is a plain field.
				String value = null;

				if(st.hasMoreElements())
				{
					String filename = st.nextToken();
					// get filename
					idx = filename.indexOf("filename=\"");
					// filename=" is 10 characters, so ' filename="C:\docs\a.txt"' yields
					// "C:\docs\a.txt", which the slash strip below reduces to "a.txt".
					idx1 = filename.indexOf("\"",idx+10);

					System.out.println("# Token="+filename+"; Token start="+idx+"; Token end="+idx1);
					
					if(idx >= 0 && idx1 >= 0)
					{
						filename = filename.substring(idx+10,idx1);
					}
					else
					{
						System.out.println("# Attached Format Error. FILENAME expected.");
						return mhash;
					}

					// get rid of garbage that precedes the filename
					int slash = filename.lastIndexOf('/');
					// Backslashes are looked for only when the name has no forward slash.
					if(slash < 0) slash = filename.lastIndexOf('\\');
					if(slash >= 0)
						filename = filename.substring(slash+1);

					FileOutputStream fileOut = null;

					// get content-type
					len = si.readLine(buffer,0,buffer.length);

					// Remote address and a random UUID keep temp names apart, but var and filename
					// still come from the client, so the name is checked against the directory
					// below.
					String inFileName=r.getRemoteAddr()+"_"+UUID.randomUUID()+"_"+var+"_"+filename;
					System.out.println("# Upload File Tmp Name : ["+UPFILE_TMP_DIR+inFileName+"]");

				 	File upDir = new File(UPFILE_TMP_DIR);
				 	if( !upDir.exists()) {
						// mkdir creates only the last directory, so the parent of UPFILE_TMP_DIR
						// must already exist.
						upDir.mkdir();
				 	}

					File outputFile=new File(UPFILE_TMP_DIR, inFileName);
					// Canonical paths reject a temp name that steps outside the directory, e.g.
					// through ".." in the field name.
					if(!isInsideDir(upDir, outputFile)) {
						System.out.println("# Attached Format Error. Invalid upload file name.");
						return mhash;
					}
					// Set before any data is read, so getAppendFileName reports the last file part
					// reached even if that part is later dropped.
					this.strAppendFileName=filename;
					
					Hashtable mhashAtt = new Hashtable();
					mhashAtt.put("filename", filename);
					mhashAtt.put("path", inFileName);
		
					// The line checked here is the one just read as the content-type line.
					if(len <= 0) {
						System.out.println("# Attached Error Stream truncated 1");
						return mhash;
					}

					// write file with filename of "filename" into
					// desired directory

					int iHeldLine=0;
					// iHeldLine stays 0 until a data line is held, imsiTotalSize counts bytes
					// written, and bSaved turns true only when the closing boundary is reached.
					int imsiTotalSize=0;
					boolean bSaved=false;
					// The blank line before the data is still to come, unless it was the line read
					// above as the content-type.
					boolean bBlank=!(len == 2 && buffer[0] == '\r' && buffer[1] == '\n');

					try
					{
						byte[] previousBuffer = new byte[buffer.length];
						int previousLen=0;
                        // Each line is held in previousBuffer and written only when the next one
                        // arrives, so the last line can lose the CRLF that belongs to the
                        // delimiter. Example: "abc\r\n", "de\r\n", boundary writes 5 then 2 bytes,
                        // size 7.
                        while((len = si.readLine(buffer,0,buffer.length)) > 0) {
							if(iHeldLine==0) {
								// skip the blank line before the data, once: a further CRLF is data
								if(bBlank && len == 2 && buffer[0] == '\r' &&  buffer[1] == '\n') {
									bBlank=false;
									continue;
								} else {
									// Opened at the first line not skipped, so an empty upload
									// still creates a zero-byte file, which the finally block
									// keeps or deletes.
									fileOut = new FileOutputStream(outputFile);
								}
							}
							

							// still reading file...
							// check if end...
							value = new String(buffer,0,len);
							if(value.startsWith(boundary))
							{
								// end of file...
								// line before boundary has \r\n , get rid of them

								if(iHeldLine!=0) {
									// Drops the held line's last two bytes, the CRLF before the
									// boundary.
									imsiTotalSize+=(previousLen-2);
									fileOut.write(previousBuffer,0,previousLen-2);
								}
								// continue parts runs the finally block first, then reenters the
								// part loop with the boundary in buffer and len, skipping the read
								// of the next boundary.
								bSaved=true;
								// the boundary just read starts the next part
								continue parts;

							}
							else
							{
								if(iHeldLine!=0) {
									imsiTotalSize+=previousLen;
									fileOut.write(previousBuffer,0,previousLen);
								}
								// save the data
								System.arraycopy(buffer,0,previousBuffer,0,len);
								previousLen=len;
							}
							iHeldLine=1;
						}
					}
					catch(IOException e)
					{
						System.out.println("# Attached IO Error while write to file."+e.getMessage() );
					}
					catch( Exception e1) 
					{
						System.err.println("# Attached Error while write to file."+e1.getMessage() );
					}
					finally 
					{
						System.out.println("# Attached size : [" + imsiTotalSize+"]");
						if(fileOut!=null) fileOut.close();
						// The size is set before the entry is stored, so getFileSize can read it.
						mhashAtt.put("size", new Integer(imsiTotalSize));

						// A file input left empty sends filename="", and a file whose data did not
						// reach the next boundary (stream ended, read or write error) is cut short.
						// Neither is recorded, and its temp file is removed.
						if(bSaved && filename.trim().length()>0)
							mhash.put(var,mhashAtt);
						else
							outputFile.delete();
					}

					// read next boundary
					len=si.readLine(buffer,0,buffer.length);
				}
				else
				{

					// ok..we got parameter here..
					// skip the blank line after the header
					if(si.readLine(buffer,0,buffer.length) <= 0) {
						System.out.println("# Attached Error. Stream truncated 2");
						return mhash;
					}

					// get to data
					len = si.readLine(buffer,0,buffer.length);

					if(len <= 0) {
						System.out.println("# Attached Error. Stream truncated 3");
						return mhash;
					}

					// Value lines keep the line endings they were read with; the CRLF before the
					// next boundary belongs to the delimiter and is cut off after the loop.
					value = (new String(buffer,0,len));
			
					// get binary data until boundary
					len=si.readLine(buffer,0,buffer.length);
					// Lines are concatenated until one starts with the boundary: "hello\r\n" then
					// the boundary gives "hello", and "a\r\n", "b\r\n" gives "a\r\nb". Bytes are
					// decoded with the platform default charset.
					String lastLine=new String(buffer,0,len);
					
					while(!lastLine.startsWith(boundary)) {
						value+=lastLine;
						len=si.readLine(buffer,0,buffer.length);
						lastLine=new String(buffer,0,len);
						System.out.println("# lastLine={{"+lastLine+"}}");
					}
					value=value.substring(0,value.length()-2);
					System.out.println("# This Value = ["+ value+"]");


					// take care of multiple values for a single
					// name...
					Object obj = mhash.get(var);
					// A first value is stored as a String, a second turns the entry into a
					// two-element Vector, and further values append; if a file entry already holds
					// the name, no branch matches and the value is dropped.
					if(obj == null)	{
						// first name value..
						mhash.put(var,value);
						// Resumes the part loop with the boundary line already in buffer.
						continue;
					}

					if(obj instanceof String)
					{
						// may have been read from another source..
						String str = (String) obj;
						Vector v = new Vector();
						v.addElement(str);
						v.addElement(value);					
						mhash.put(var,v);
						continue;
					}
					
					if( obj instanceof Vector )
					{
						// more than one value
						Vector v = (Vector) obj;
						v.addElement(value);
						mhash.put(var,v);
						continue;
					}
					
				}


			}
			else
			{
				System.out.println("# Form Data Format Error. NAME expected. 1");
				return mhash;
			}
		}
		// Reached when the read after a file part returns no data.
		System.out.println("# Form Data result = 0; Break Loop.");
		return mhash;
	}

	private static boolean isInsideDir(File dir, File f) throws IOException
	{
		String base = dir.getCanonicalPath();
		String target = f.getCanonicalPath();
		// The separator is appended so that a sibling such as ".../logs2" does not pass as inside
		// ".../logs".
		if(!base.endsWith(File.separator)) base = base + File.separator;
		return target.startsWith(base);
	}

	private String getBoundaryString(String s)
	{
		// Uses the last "boundary" and skips the 9 characters of "boundary=", e.g.
		// "multipart/form-data; boundary=XyZ" gives "XyZ".
		int idx = s.lastIndexOf("boundary");
		if (idx == -1) return null;
		return s.substring(idx+9);
	}
	
	public String getAppendFileName() {
		return strAppendFileName;
	}
	
	/**
	 * Bytes written for a file field; 0 for a plain field or an unknown key.
	 */
	public int getFileSize(String key) {
		Object obj = formData.get(key);
		if(obj != null && obj instanceof Hashtable) {
			return ((Integer)((Hashtable)obj).get("size")).intValue();			
		}
		return 0;
	}

	/**
	 * Copies a file field's temp file to fname and returns true, or returns false for a missing
	 * key or a plain field. The temp file stays until deleteAttFile.
	 */
	public boolean getFile(String key, File fname) throws IOException {
		System.out.println("#### START getFile(\""+key+"\",\""+fname.toString()+"\") ####");
		
		String inFileName=null;
		Object obj = formData.get(key);
		if(obj != null) {
			if(obj instanceof Hashtable) {
				inFileName=(String)((Hashtable)obj).get("path");
			}else{
				System.out.println("# getFile() - Object Select Null");
				return false;
			}

		}
		System.out.println("# InFileName : ["+UPFILE_TMP_DIR + " " +inFileName +"]");
		
		if(inFileName !=null) {
			File inputFile=new File(UPFILE_TMP_DIR,inFileName);
			// fname is created or truncated before the temp file is opened, so a missing temp file
			// throws FileNotFoundException after fname already exists.
			FileOutputStream outfs = new FileOutputStream(fname);
			FileInputStream infs = new FileInputStream(inputFile);

			if ((infs!=null) && (outfs!=null)) {
				int bufsize=0;
				// Copies in chunks sized by available() until it reports 0.
				while((bufsize=infs.available())>0)
				{
					byte[] buffer=new byte[bufsize];
					infs.read(buffer);
					outfs.write(buffer);
				}
				infs.close();
				outfs.flush();
				outfs.close();
				return true;
			}
			else  {
				System.out.println("# getFile() Error. InputFile="+inFileName+" OutputFile="+fname);
				return false;
			}
		}
		System.out.println("# getFile() Error. InputFile ="+inFileName);
		return false;
	}

  // servlet request interface implementations
  public String [] getParameterValues(String a) { return req.getParameterValues(a); }
  /**
   * Parameter names, values and the map come from the wrapped request, not from formData.
   */
  public Enumeration getParameterNames() { return req.getParameterNames(); }
  public Object getAttribute(String a) { return req.getAttribute(a); }
  public Enumeration getAttributeNames() {  return req.getAttributeNames();  }
  public void setAttribute(String a,Object b) {                       req.setAttribute(a,b);  }
  public BufferedReader getReader() throws IOException {  return req.getReader();  }
  public String getCharacterEncoding() {  return req.getCharacterEncoding(); }
  public Cookie [] getCookies() {    return req.getCookies(); }
  public String getMethod() {   return req.getMethod();  }
  public String getRequestURI() { return req.getRequestURI(); }
  public String getServletPath(){   return req.getServletPath();	 }
  public String getPathInfo() {     return req.getPathInfo();  }
  public String getPathTranslated() {   return req.getPathTranslated();  }
  public String getQueryString() { return req.getQueryString();  }
  public String getRemoteUser() {   return req.getRemoteUser(); }
  public String getAuthType() {   return req.getAuthType();  }
  public String getHeader(String s) {  return req.getHeader(s);  }
  public int    getIntHeader(String s) {   return req.getIntHeader(s);  }
  public long   getDateHeader(String s) {   return req.getDateHeader(s);  }
  public Enumeration  getHeaderNames() {   return req.getHeaderNames();  }
  public HttpSession getSession() {  return req.getSession(); }
  public HttpSession getSession(boolean c) {  return req.getSession(c);   }
  public String getRequestedSessionId() {   return req.getRequestedSessionId();  }
  public boolean isRequestedSessionIdValid() {   return req.isRequestedSessionIdValid();  }
  public boolean isRequestedSessionIdFromCookie() {  return req.isRequestedSessionIdFromCookie();  }
  public boolean isRequestedSessionIdFromUrl() { return req.isRequestedSessionIdFromUrl(); }
  public boolean isRequestedSessionIdFromURL() { return req.isRequestedSessionIdFromURL(); }
  public int getContentLength() {   return req.getContentLength();  }
  public String getContentType() { return req.getContentType(); }
  public String getProtocol() {  return req.getProtocol(); }
  public String getScheme() {    return req.getScheme(); }
  public String getServerName() {    return req.getServerName(); }
  public int getServerPort() {    return req.getServerPort(); }
  public String getRemoteAddr() {    return req.getRemoteAddr(); }
  public String getRemoteHost() {    return req.getRemoteHost(); }
  public String getRealPath(String s) {   return req.getRealPath(s);  }
  public void removeAttribute(String s) {   req.removeAttribute(s);  }
  public java.util.Locale getLocale() {   return req.getLocale();  }
  public java.util.Enumeration getLocales() {   return req.getLocales();  }
  public boolean isSecure() {   return req.isSecure(); }
   // javax.servlet.ServletRequest interface implementations
  public RequestDispatcher getRequestDispatcher(String path){ return req.getRequestDispatcher(path);}
  // javax.servlet.http.HttpServletRequest interface implementations
  public Enumeration getHeaders(String name){ return req.getHeaders(name);}
  public String getContextPath(){ return req.getContextPath();}
  public boolean isUserInRole(String role){ return req.isUserInRole(role);}
  public java.security.Principal getUserPrincipal(){ return req.getUserPrincipal();}
  // javax.servlet.ServletRequest interface implementations
  public javax.servlet.ServletInputStream getInputStream() throws java.io.IOException {
    // For a multipart request the constructor has already read the body from this stream.
    return req.getInputStream();
  }
  public void setCharacterEncoding(String enc) throws java.io.UnsupportedEncodingException {
    req.setCharacterEncoding(enc);
  }

  public java.util.Map getParameterMap() {
    return req.getParameterMap();
  }

  public StringBuffer getRequestURL(){
    return req.getRequestURL();
  }
}
