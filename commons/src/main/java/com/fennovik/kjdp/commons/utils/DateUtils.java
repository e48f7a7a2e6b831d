/*
 * Parses, formats, compares and shifts dates with Joda-Time, defaulting to the yyyyMMdd and
 * yyyyMMdd HH:mm:ss patterns of KjdpDateFormat and KjdpDateTimeFormat. Every string input goes
 * through getDateTime, which parses with the given pattern and logs then rethrows on failure;
 * results become java.util.Date or are formatted back into strings. The current time comes from
 * DateTime.now(), so it follows the JVM default time zone.
 */
package com.fennovik.kjdp.commons.utils;

import com.fennovik.kjdp.commons.support.KjdpDateFormat;
import com.fennovik.kjdp.commons.support.KjdpDateTimeFormat;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class DateUtils {
	
	private DateUtils(){}
	
	public static final String DEFAULT_DATE_FORMAT = KjdpDateFormat.yyyyMMdd.getFormat();
	/**
	 * JsonUtils also uses this pattern to write and read dates in JSON.
	 */
	public static final String DEFAULT_DATE_TIME_FORMAT = KjdpDateTimeFormat.yyyyMMddHHmmss.getFormat();
	
	public static Date parseDate(String date) {
		return getDateTime(date, DEFAULT_DATE_FORMAT).toDate();
	}
	
	public static Date parseDate(String date,String format){
		return getDateTime(date, format).toDate();
	}
	
	public static Date parseDateTime(String dateTime){
		return getDateTime(dateTime,DEFAULT_DATE_TIME_FORMAT).toDate();
	}
	
	public static Date parseDateTime(String dateTime,String format){
		return getDateTime(dateTime,format).toDate();
	}
	
	public static long now(){
		return System.currentTimeMillis();
	}
	
	public static Date newDate(){
		return getNow().toDate();
	}
	
	public static boolean isLeapYear(){
		return getNow().year().isLeap();
	}
	
	public static boolean isLeapYear(String date){
		return getDateTime(date, DEFAULT_DATE_FORMAT).year().isLeap();
	}
	
	public static boolean isLeapYear(String dateTime,String format){
		return getDateTime(dateTime, format).year().isLeap();
	}
	
	public static String formatDate(Date date){
		return formatDate(date, DEFAULT_DATE_FORMAT);
	}
	
	public static String formatDate(Date date,String format){
		// A null date gives an empty string instead of throwing.
		return null == date ? "" : new DateTime(date).toString(format);
	}
	
	public static String formatDateTime(Date time){
		return formatDate(time, DEFAULT_DATE_TIME_FORMAT);
	}
	
	public static String currentDateTime(){
		return currentDateTime(DEFAULT_DATE_TIME_FORMAT);
	}
	
	/**
	 * currentDate and currentDateTime share one implementation; only the pattern decides whether a
	 * time appears.
	 */
	public static String currentDate(){
		return currentDateTime(DEFAULT_DATE_FORMAT);
	}
	
	public static String currentDate(String format){
		return currentDateTime(format);
	}
	
	public static String currentDateTime(String format){
		return getNow().toString(format);
	}
	
	/**
	 * Both strings must match yyyyMMdd; the result is negative, zero or positive as time1 is
	 * earlier than, equal to or later than time2.
	 */
	public static int compareDate(String time1,String time2){
		return getDateTime(time1,DEFAULT_DATE_FORMAT).compareTo(getDateTime(time2,DEFAULT_DATE_FORMAT));
	}
	
	public static int compareDateTime(String dateTime1,String dateTime2){
		return getDateTime(dateTime1, DEFAULT_DATE_TIME_FORMAT).compareTo(getDateTime(dateTime2, DEFAULT_DATE_TIME_FORMAT));
	}
	
	private static DateTime getNow(){
		return DateTime.now();
	}
	
	/**
	 * Input that does not fit the pattern makes Joda throw an unchecked exception, which is logged
	 * here and rethrown unchanged to the caller.
	 */
	private static DateTime getDateTime(String dateTime,String format){
		try {
			return DateTime.parse(dateTime,DateTimeFormat.forPattern(format));
		} catch (Exception e) {
			LogUtils.error(e);
			throw e;
		}
	}
	
	public static String plusTime(String time,String format,int diffTime,TimeUnit timeUnit){
		// The offset is converted to milliseconds before adding, e.g. 2 HOURS becomes 7200000. The
		// result uses the same pattern, so with yyyyMMdd an offset of 12 HOURS keeps the same day.
		return getDateTime(time,format).plus(TimeUnit.MILLISECONDS.convert(diffTime, timeUnit)).toString(format);
	}

	public static String plusDateTime(String time,int diffTime,TimeUnit timeUnit){
		return plusTime(time, DEFAULT_DATE_TIME_FORMAT, diffTime, timeUnit);
	}
	
	/**
	 * The offset is added as a fixed number of milliseconds, so 1 DAYS always adds 86400000 ms,
	 * and a negative diffTime moves back in time.
	 */
	public static String plusDateTime(int diffTime,TimeUnit timeUnit){
		return getNow().plus(TimeUnit.MILLISECONDS.convert(diffTime, timeUnit)).toString(DEFAULT_DATE_TIME_FORMAT);
	}
	
	public static String plusDate(String date,int diffTime,TimeUnit timeUnit){
		return plusTime(date, DEFAULT_DATE_FORMAT, diffTime, timeUnit);
	}
	
	/**
	 * The date-only pattern drops the time of day, so plusDate(30, MINUTES) shows the next day
	 * only when now is within 30 minutes of midnight.
	 */
	public static String plusDate(int diffTime,TimeUnit timeUnit){
		return getNow().plus(TimeUnit.MILLISECONDS.convert(diffTime, timeUnit)).toString(DEFAULT_DATE_FORMAT);
	}
}
