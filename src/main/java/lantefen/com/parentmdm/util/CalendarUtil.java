/*
 * Formats Calendar values as strings and tells whether the local hour is daytime. It reuses static
 * formatters: one that is rebuilt only when the requested pattern changes, and one fixed to
 * Chinese month names.
 */
package lantefen.com.parentmdm.util;

import lantefen.com.parentmdm.GlobalVariable;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class CalendarUtil {

	public static String getTimeString(Calendar date) {
		return getCalendarInString(date, "hh:mm a");
	}
	private static String lastPattern;
	private static SimpleDateFormat dateFormat;
	/**
	 * The last formatter is kept while the pattern repeats, so callers that alternate between
	 * patterns build a new one on each call.
	 */
	private static void setDateFormat(String pattern) {
		if( lastPattern == null || 
				!lastPattern.equals(pattern) ) {
			dateFormat = new SimpleDateFormat(pattern, GlobalVariable.locale);
			lastPattern = pattern;
		}
	}
	public static String getCalendarInString(Calendar date, String pattern) {
		setDateFormat(pattern);
		return dateFormat.format(date.getTime());
	}
	public static boolean isDay() {
		Calendar c = Calendar.getInstance();
		// Hours 6 through 17 count as day; at 18:00 this returns false.
		return c.get(Calendar.HOUR_OF_DAY) >= 6 &&
				c.get(Calendar.HOUR_OF_DAY) < 18;
	}
	private static SimpleDateFormat chineseMonthFormat;
	public static String getChineseMonthString(Calendar time) {
		if( chineseMonthFormat == null ) {
			chineseMonthFormat = new SimpleDateFormat("MMMM", Locale.CHINA);
		}
		return chineseMonthFormat.format(time.getTime());
	}
	
	
}
