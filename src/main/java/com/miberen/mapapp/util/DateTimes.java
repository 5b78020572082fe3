/*
 * Static helpers that turn millisecond timestamps or Dates into strings. The locale-default
 * formatters are created lazily on first use and then cached in static fields. formatDate and
 * formatTime also share one Date instance whose time each call overwrites.
 */
package com.miberen.mapapp.util;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateTimes {
	private static DecimalFormat twoDigitFormat = new DecimalFormat("00");
	
	private static DateFormat dateTimeFormat;
	private static DateFormat dateFormat;
	private static DateFormat timeFormat;
	
	private static Date sharedDate = new Date();
	
	/**
	 * Builds the year, two-digit month, two-digit day, a dash, then two-digit 24-hour hour and
	 * minute from the current calendar; MONTH is zero-based, hence the +1.
	 */
	public static String compactTimestamp() {
		StringBuilder sb = new StringBuilder();
		Calendar cal = Calendar.getInstance();
		sb.append(Integer.toString(cal.get(Calendar.YEAR)));
		int month = cal.get(Calendar.MONTH) + 1;
		sb.append(twoDigitFormat.format(month));
		sb.append(twoDigitFormat.format(cal.get(Calendar.DAY_OF_MONTH)));
		sb.append("-");
		sb.append(twoDigitFormat.format(cal.get(Calendar.HOUR_OF_DAY)));
		sb.append(twoDigitFormat.format(cal.get(Calendar.MINUTE)));
		return sb.toString();
	}

	public static String formatDateTime(long time) {
		return formatDateTime(new Date(time));
	}

	public static String formatDateTime(Date date) {
		// Created once with medium date style and short time style of the default locale, then
		// reused.
		if(dateTimeFormat == null) {
			dateTimeFormat = SimpleDateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
		}
		return dateTimeFormat.format(date);
	}

	/**
	 * Uses the fixed ISO-like pattern, not the cached locale formatter.
	 */
	public static String formatNow() {
		return formatIsoDateTime(System.currentTimeMillis());
	}

	public static String formatDate(long time) {
		if(dateFormat == null) {
			dateFormat = SimpleDateFormat.getDateInstance();
		}
		// The shared Date is reused instead of allocating one per call.
		sharedDate.setTime(time);
		return dateFormat.format(sharedDate);
	}

	public static String formatTime(long time) {
		if(timeFormat == null) {
			timeFormat = SimpleDateFormat.getTimeInstance();
		}
		sharedDate.setTime(time);
		return timeFormat.format(sharedDate);
	}
	
	public static String formatIsoDateTime(long ts){
		// A new formatter is built on each call and applies the default time zone.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ts));
	}
}
