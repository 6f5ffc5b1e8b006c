package secu.util;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * This class write any types of logs into the local os file.
 *
 */
public class Logging
{
	private String strLogFile = null;
	private StringBuffer strBuf = new StringBuffer();

	private static Logging instance;

	/**
	 * constructor method
	 * @param fileName The name of a log file which must be written
	 */
	private Logging(String fileName)
	{
		this.strLogFile = fileName;
	}

	/**
	 * Returns the shared instance, creating it on first use.
	 * @param fileName The name of a log file which must be written
	 */
	public static synchronized Logging getInstance( String fileName )
	{
		if ( instance == null )
		{
			instance = new Logging(fileName);
		}
		return instance;
	}

	/**
	 * The buffer is never cleared, so each writeLogFile writes everything appended so far.
	 */
	public void append(String data)
	{
		this.strBuf.append(data);
	}

	/**
	 * Opens the file in append mode. If it cannot be opened, an error goes to stderr and nothing
	 * is written.
	 */
	public void writeLogFile()
	{
		PrintWriter	outLog = null;

		try
		{
			outLog = new PrintWriter(new FileWriter(this.strLogFile, true), true);
		}
		catch ( IOException e )
		{
			System.err.println
				( "* ERROR MSG : Can't open the data output file-"
					+ "[" + this.strLogFile + "]" );
			return;
		}

		if ( outLog != null )
		{
			outLog.println(this.strBuf.toString());
			outLog.close();
		}
		else
		{
			System.out.println
				( "* ERROR MSG : Can't write the data output file-"
					+ "[" + this.strLogFile + "]" );
		}
	}

	/**
	 * Appends data as one line. It is synchronized on the class, so concurrent callers do not
	 * interleave their lines.
	 */
	public static synchronized void writeLogFile( String fileName, String data )
	{
		PrintWriter	outLog = null;

		try
		{
			outLog = new PrintWriter(new FileWriter(fileName, true), true);
		}
		catch ( IOException e )
		{
			System.err.println
				( "* ERROR MSG : Can't open the data output file-"
					+ "[" + fileName + "]" );
			return;
		}

		if ( outLog != null )
		{
			outLog.println(data);
			outLog.close();
		}
		else
		{
			System.out.println( "* ERROR MSG : Can't write the data output file-[RESULT_ERROR]" );
		}
	}
}
