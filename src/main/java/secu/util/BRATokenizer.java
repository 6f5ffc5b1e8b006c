package secu.util;

import java.util.StringTokenizer;

/**
 * Splits a line on a set of delimiter characters, as StringTokenizer does: empty tokens are
 * dropped, so an empty line gives none, and nextToken past the last token throws
 * (BRAUtil.getHostAddress catches that to leave a missing field as "").
 */
public class BRATokenizer
{
	private StringTokenizer st;

	public BRATokenizer( String str, String delim )
	{
		st = new StringTokenizer( str, delim );
	}

	public boolean hasMoreTokens( )
	{
		return st.hasMoreTokens( );
	}

	public String nextToken( )
	{
		return st.nextToken( );
	}
}
