/*
 * Date helpers for license checks, all working in the device's default time zone through Calendar
 * and SimpleDateFormat: parsing date strings to epoch milliseconds, truncating times to midnight
 * and counting whole days between them. Null input and parse failures come back as 0 rather than
 * as an exception, so 0 always falls before any real date.
 */
package com.taltero.mobile.core.lma;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import com.taltero.mobile.core.common.LogHelper;

public abstract class DateUtils2 {
	public static String datePattern = "yyyy-MM-dd";
	public static String dateTimePattern = "yyyy-MM-dd HH:mm:ss";

	// basetime の日の0時から今日の0時までに days 日以上経過しているか
	static boolean hasElapsedDaysFromDay(int days, long basetime/*msec*/) {
		// Truncating basetime to midnight first makes this count calendar days: a basetime of
		// 23:00 yesterday gives 1, where hasElapsedDays would give 0.
		basetime = startOfDay(basetime);
		long now = getTodayStartMillis();
		int actual = daysBetween(basetime, now);
		return actual >= days;
	}

	// basetime から今日の0時までに days 日以上経過しているか
	static boolean hasElapsedDays(int days/*経過日数*/, long basetime/*msec*/) {
		long now = getTodayStartMillis();
		int actual = daysBetween(basetime, now);
		return actual >= days;
	}

	public static int daysBetween(long d1/*msec*/, long d2/*msec*/) {
		// Integer division truncates toward zero, so 1.9 days gives 1 and a d2 before d1 gives a
		// negative count; the cast assumes the span fits in an int.
		int r = (int)((d2 - d1)/86400000L);
		return r;
	}

    // 指定時刻書式に変換した現在日時
	public static String formatCurrentDateTime() {
		// 現在時刻 (Unix時間 ミリ秒精度)
		long now = Calendar.getInstance().getTimeInMillis();
		Locale locale = Locale.JAPAN;
	    // Each call builds its own formatter, so no SimpleDateFormat instance is shared between
	    // callers.
	    SimpleDateFormat sdf = new SimpleDateFormat(dateTimePattern, locale);
	    Date date = new Date( now );
	    String dateTimeString = sdf.format(date);
	    return dateTimeString;
	}

	// 指定時刻の0時時刻を求める
	static long startOfDay(long basetime) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(basetime);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	public static long getTodayStartMillis() {
		java.util.Calendar c = java.util.Calendar.getInstance();
		c.set(java.util.Calendar.HOUR_OF_DAY, 0);
		c.set(java.util.Calendar.MINUTE, 0);
		c.set(java.util.Calendar.SECOND, 0);
		c.set(java.util.Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	static long parseDate(String dateStr) {
		if (dateStr == null) {
			return 0;
		}
	    try {
		    SimpleDateFormat sdf = new SimpleDateFormat(datePattern, Locale.JAPAN);
		    Date date = sdf.parse( dateStr );
		    return date.getTime();
	    } catch (ParseException ex) {
	    	LogHelper.logWarningMessage("convertDate " + ex.getLocalizedMessage());
	    }
	    return 0;
	}

	static long parseDateWithPattern(String datetime, String pattern) {
		if (datetime == null) {
			return 0;
		}
	    try {
		    SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.JAPAN);
		    Date date = sdf.parse( datetime );
		    return date.getTime();
	    } catch (ParseException ex) {
	    	LogHelper.logWarningMessage("convertDateTime " + ex.getLocalizedMessage());
	    }
	    return 0;
	}

	static boolean isToday(String datetime) {
		long dt = parseDateWithPattern(datetime, dateTimePattern);
		long basetime = getTodayStartMillis();
		// A failed or null parse yields 0, which lies before today's midnight, so the result is
		// false.
		if (dt < basetime) {
			return false;	// 過去
		}
		long delta = dt - basetime;
		// Accepts exactly the 24 hours from today's midnight: 00:00:00 today counts as today, the
		// next midnight does not.
		if (delta < 86400000L)
			return true;
		else
			return false;
	}
}
