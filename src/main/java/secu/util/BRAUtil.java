/*
 * Static string and request helpers for the package. They convert between CR/LF line breaks and a
 * backtick marker, turn newlines into <br>, encode HTML, replace substrings, tokenize on
 * whitespace or on given delimiters, and split text into sentences with BreakIterator. They also
 * print servlet parameters and load a host-name-to-address map from a semicolon-separated file in
 * the user's home directory. getInstance and init lazily create a singleton, but every other
 * method is static and keeps no state.
 */
package secu.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.text.BreakIterator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

public class BRAUtil
{
	/**
	 * Set only by init, which getInstance calls on first use.
	 */
	private static BRAUtil m_instance;

	/**
	 * Private so that only init constructs it; init stores the new object after this assignment
	 * runs, so the stored instance is not cleared.
	 */
	private BRAUtil( ) { m_instance = null; }

	public static BRAUtil getInstance( ) throws Exception
	{
		if( m_instance==null ) init( );
		return m_instance;
	}
	
	public static void main( String[] args )
	{
		try
		{
			String s = "John Smith stopped by earlier to say "
				+ "'Happy birthday!' Aren't you and he the same age? "
					+ "He and his wife have 2.5 children.";

			// Demonstration that prints each sentence BreakIterator finds in the sample text; any
			// exception is ignored.
			Vector vec = getParsedText( s );
			Enumeration e = vec.elements( );
			
			while ( e.hasMoreElements( ) )
				System.out.println( "getParsedText() => "+e.nextElement( ) );
		}
		catch( Exception e )
		{
		}
	}

	public static void init( ) throws Exception
	{
		if( m_instance==null ) m_instance = new BRAUtil( );
	}

	public static String quote( String str )
	{
		if( str == null ) return "''";
		
		return "'" + str + "'";
	}

	/**
	 * A positive nFlag joins the CR/LF-separated pieces, each followed by two backticks. Zero or
	 * negative splits on backticks and ends each piece with CRLF. Empty lines vanish either way
	 * because StringTokenizer skips adjacent delimiters, so "a\r\n\r\nb" becomes "a``b``".
	 */
	public static String convertRN( String str, int nFlag )
	{
		String	strTemp = "";

		if( str == null )
			return "";

		if( nFlag > 0 )
		{
			StringTokenizer	st = new StringTokenizer( str, "\r\n" );

			while( st.hasMoreTokens( ) )
			{
				strTemp += st.nextToken( ) + "``";
			}
			return strTemp;
		}
		else
		{
			// The delimiter string is a set of characters, so each single backtick splits and
			// "a``b``" gives "a\r\nb\r\n".
			StringTokenizer	st = new StringTokenizer( str, "``" );

			while( st.hasMoreTokens( ) )
				strTemp += st.nextToken( ) + "\r\n";

			return strTemp;
		}
	}

	public static String stringCheck( String strData )
	{
		if( strData == null )
		{
			strData = "";
		}
		// Null becomes empty before the conversion, so StringUtil.u2k never receives null from
		// here.
		return StringUtil.u2k( strData );
	}

	public static String validRsString( String str )
	{
		if( str != null )
		{
			// A string with no line breaks is returned as is, without copying. Only '\n' becomes
			// "<br>" and '\r' stays, so "a\r\nb" gives "a\r<br>b".
			if( str.indexOf( '\n' ) == -1
				&& str.indexOf( '\r' ) == -1 )
				return str;

			StringBuffer    sb = new StringBuffer();

			char c;
			int l = str.length();

			for( int i = 0; i < l; i++ )
			{
				if( ( c = str.charAt( i ) ) == '\n' )
				{
					sb.append( "<br>" );
				}
				else
				{
					sb.append( c );
				}
			}

			return sb.toString();
		}
		else
			return "";
	}

	public static String changeRsString( String str )
	{
		if( str != null )
		{
			// Same scan as validRsString, except that each '\n' is dropped and '\r' is kept, so
			// "a\r\nb" becomes "a\rb".
			if( str.indexOf( '\n' ) == -1
				&& str.indexOf( '\r' ) == -1 )
				return str;

			StringBuffer    sb = new StringBuffer();

			char c;
			int l = str.length();

			for( int i = 0; i < l; i++ )
			{
				if( ( c = str.charAt( i ) ) == '\n' )
				{
					sb.append( "" );
				}
				else
				{
					sb.append( c );
				}
			}

			return sb.toString();
		}
		else
			return "";
	}

	/**
	 * Returns body unchanged when it is null or blank, when from is null or empty, or when to is
	 * null. For example, replace("aXbX", "X", "YY") gives "aYYbYY".
	 */
	public static String replace(String body, String from, String to) 
	{
		String strBody = body;

		if (strBody == null || strBody.trim().equals("")) 
		{
			return body;
		}

		if (from == null || from.length() == 0 || to == null) 
		{
			return body;
		}

		String head = "";
		String tail = "";

		int col_from	= from.length();
		int col_to		= to.length();
		int idxStart	= 0;
		int idxEnd		= 0;

		idxStart = strBody.indexOf(from);
		idxEnd = idxStart + col_from;

		// Each pass splices in one match. Searching resumes after the inserted text, so a
		// replacement that contains from is not matched again: replace("X", "X", "XX") ends at
		// "XX" instead of looping.
		while(idxStart != -1) 
		{
			head = strBody.substring(0, idxStart);
			tail = strBody.substring(idxEnd);
			strBody = head + to + tail;

			// continue searching after the inserted replacement
			idxStart = strBody.indexOf(from, idxStart + col_to);
			idxEnd = idxStart + col_from;
		}
		return strBody;
	}

	public static Vector getTokens(String str) 
	{
		Vector v = new Vector();

		// With no delimiter argument, StringTokenizer splits on space, tab, newline, carriage
		// return and form feed; a blank string gives an empty Vector.
		StringTokenizer st = new StringTokenizer(str);

		while (st.hasMoreTokens()) 
		{
			v.addElement(st.nextToken());
		}
		return v;
	}

	public static Vector getTokens(String str, String delim) 
	{
		Vector v = new Vector();

		// Each character of delim separates tokens on its own, and no empty tokens appear between
		// adjacent delimiters.
		StringTokenizer st = new StringTokenizer(str, delim);

		while (st.hasMoreTokens()) 
		{
			v.addElement (st.nextToken());
		}
		return v;
	}

	public static Vector getParsedText(String text) 
	{
		Vector vec = new Vector();
		String sentence = "";

		// Uses the default locale's sentence rules. Each element runs from one boundary to the
		// next, so trailing spaces stay with the sentence before them and the pieces join back
		// into text.
		BreakIterator bi = BreakIterator.getSentenceInstance();
		bi.setText(text);

		int index = 0;

		while ( bi.next( ) != BreakIterator.DONE ) 
		{
			sentence = text.substring(index, bi.current());
			vec.addElement(sentence);

			index = bi.current();
		}
		return vec;
	}

	/**
	 * Spaces become &nbsp; so runs of spaces survive rendering. '\r' and '\n' each become "<br>",
	 * so a CRLF yields two breaks.
	 */
	public static String encodeHtml( String tag )
	{
		if( tag == null ) return null;

		int   length    = tag.length();
		// Starts at twice the input length to cut regrowth; entity replacements can still enlarge
		// the buffer.
		StringBuffer  encodedTag = new StringBuffer( 2 * length );

		for( int i=0;i<length;i++ )
		{
			char c = tag.charAt( i );
			if( c == '<' )
				encodedTag.append( "&lt;" );
			else if( c == '>' )
				encodedTag.append( "&gt;" );
			else if( c == '&' )
				encodedTag.append( "&amp;" );
			else if( c == '"' )
				encodedTag.append( "&quot;" );
			else if( c == ' ' )
				encodedTag.append( "&nbsp;" );
			else if( c == '\n' || c == '\r' )
				encodedTag.append( "<br>" );
			else encodedTag.append( c );
		}

		return encodedTag.toString( );
	}

	public static void printParam( HttpServletRequest req )
	{
		Enumeration parameterNames = req.getParameterNames( );
		
		while( parameterNames.hasMoreElements( ) )
		{
			String  temp;
			temp = (String) parameterNames.nextElement( );
			// Only the first value of a multi-valued parameter is printed, and it goes to standard
			// error, while the closing separator goes to standard output.
			System.err.println( temp + " : " + req.getParameterValues(temp)[0] );
		}
		
		System.out.println("-------------------------------------------------\n");
	}

	public static Hashtable getHostAddress()
	{
		// The path is built from user.home, so the map depends on the account running the JVM.
		String filePath = System.getProperty( "user.home" ) + "/signgate/bra/";
		String fileName = "server.properties";
		BufferedReader	br = null;
		Hashtable ht = null;

		try {
			if(fileName == null || fileName.trim().length() == 0)
			{
				return ht;
			}
			String strFileName = filePath + fileName;
			br = new BufferedReader(new FileReader(strFileName));

			String	aLine = null;
			ht = new Hashtable();
			while((aLine = br.readLine())!=null)
			{
				BRATokenizer token = new BRATokenizer(aLine, ";");
				
				String hostName = "";
				String hostAddr ="";

				// Empty lines and lines starting with '#' are skipped; each other line stores one
				// entry.
				if( aLine.length( ) > 0 && !aLine.substring(0,1).startsWith("#"))
				{
					// Each pass reads a name and then an address, and a token that fails to read
					// becomes empty. When a line has more than two fields, later passes overwrite
					// earlier ones and only the final pair is stored.
					while(token.hasMoreTokens())
					{
						try
						{
							hostName = token.nextToken();
						}
						catch (Exception e)
						{
							hostName = "";
						}
						
						try
						{
							hostAddr = token.nextToken();
						}
						catch (Exception e)
						{
							hostAddr = "";
						}
					}

					// A repeated host name keeps the address from its last line.
					ht.put(hostName, hostAddr);
				}
			}
			br.close();
			return ht;
		}
		catch (Exception e) {}

		// Any exception while opening or reading gives null, not a partial map.
		return null;
		
	}
}
