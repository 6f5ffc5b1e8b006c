/*
 * Formats the current time from a default Calendar as text. One of the integer constants sets the
 * precision, from the year alone up to milliseconds, and the caller supplies the separators for
 * the date parts and for the time parts.
 */
package secu.util;

import java.util.Calendar;

/**
 * @(#)DateUtil.java
 * Date Library Utilities Class
 */
public class DateUtil	
{
	/**
	 * The constants 1 to 7 each add one more field, from year through milliseconds, to what
	 * getToday emits.
	 */
	final static public int YYYY = 1;
	final static public int YYYYMM = 2;
	final static public int YYYYMMDD = 3;
	final static public int YYYYMMDDHH = 4;
	final static public int YYYYMMDDHHMIN = 5;
	final static public int YYYYMMDDHHMINSS = 6;
	final static public int YYYYMMDDHHMINSSMS = 7;
	
	/**
	 * iType YYYY..YYYYMMDDHHMINSSMS picks how many fields are emitted. gubun goes between the
	 * date parts and before the hour, and gubun2 goes between the time parts. Any other iType
	 * returns null. For example, YYYYMMDDHHMINSS with "/" and ":" gives the shape yyyy/MM/dd/HH:mm:ss.
	 */
	public static String getToday (int iType, String gubun, String gubun2) 
	{
		Calendar calendar = Calendar.getInstance ();

		int iYear = calendar.get (Calendar.YEAR);
		// Calendar.MONTH counts from zero, so one is added to get 1 to 12.
		int iMon = calendar.get (Calendar.MONTH) + 1;
		int iDay = calendar.get (Calendar.DATE);

		int iAMPM = calendar.get(Calendar.AM_PM);    // AM_PM
		// HOUR runs from 0 to 11, so adding 12 for PM gives 0 to 23: 3 PM yields 3 + 12 = 15 and
		// 12:30 AM yields 0.
		int iHour = calendar.get (Calendar.HOUR) + (iAMPM==Calendar.PM?12:0);
		int iMin = calendar.get (Calendar.MINUTE);
		int iSec = calendar.get (Calendar.SECOND);
		int iMSec = calendar.get (Calendar.MILLISECOND);

		switch (iType) 
		{
			case YYYY: 
				return Integer.toString(iYear);
			case YYYYMM: 
				// Adding the char '0' to a String concatenates text, so month 7 becomes "07" while
				// 11 stays "11".
				return Integer.toString(iYear) +gubun +(iMon<10?'0'+Integer.toString(iMon):Integer.toString(iMon));
			case YYYYMMDD: 
				return Integer.toString(iYear) +gubun 
				+(iMon<10?'0'+Integer.toString(iMon):Integer.toString(iMon))+gubun+(iDay<10?'0'+Integer.toString(iDay):Integer.toString(iDay));
			case YYYYMMDDHH: 
				return Integer.toString(iYear) +gubun 
				+(iMon<10?'0'+Integer.toString(iMon):Integer.toString(iMon))+gubun+(iDay<10?'0'+Integer.toString(iDay):Integer.toString(iDay))+gubun
				+(iHour<10?'0'+Integer.toString(iHour):Integer.toString(iHour));
			case YYYYMMDDHHMIN: 
				return Integer.toString(iYear) +gubun 
				+(iMon<10?'0'+Integer.toString(iMon):Integer.toString(iMon))
				+gubun +(iDay<10?'0'+Integer.toString(iDay):Integer.toString(iDay))+gubun
				+(iHour<10?'0'+Integer.toString(iHour):Integer.toString(iHour))+gubun2
				+(iMin<10?'0'+Integer.toString(iMin):Integer.toString(iMin));
			case YYYYMMDDHHMINSS: 
				return Integer.toString(iYear) +gubun 
				+(iMon<10?'0'+Integer.toString(iMon):Integer.toString(iMon))
				+gubun +(iDay<10?'0'+Integer.toString(iDay):Integer.toString(iDay))+gubun
				+(iHour<10?'0'+Integer.toString(iHour):Integer.toString(iHour))+gubun2
				+(iMin<10?'0'+Integer.toString(iMin):Integer.toString(iMin))+gubun2
				+(iSec<10?'0'+Integer.toString(iSec):Integer.toString(iSec));
			// Milliseconds are appended without padding after gubun2, so 5 ms gives "5" rather
			// than "005".
			case YYYYMMDDHHMINSSMS: 
				return Integer.toString(iYear) +gubun 
				+(iMon<10?'0'+Integer.toString(iMon):Integer.toString(iMon))
				+gubun +(iDay<10?'0'+Integer.toString(iDay):Integer.toString(iDay))+gubun
				+(iHour<10?'0'+Integer.toString(iHour):Integer.toString(iHour))+gubun2
				+(iMin<10?'0'+Integer.toString(iMin):Integer.toString(iMin))+gubun2
				+(iSec<10?'0'+Integer.toString(iSec):Integer.toString(iSec))+gubun2+ Integer.toString(iMSec);
		}
		// Reached for any iType outside 1 to 7.
		return null;
	}
}
