/*
 * Wraps a Joda DateTime with a pattern so it can be shifted in place, compared with parsed strings
 * and printed. Adding years, months, days and so on replaces the held DateTime and returns the
 * same object, so chained calls add up. The diff methods parse a string and count whole units from
 * it to the held time, and value() prints the held time with the stored pattern.
 */
package com.fennovik.kjdp.commons.wrapper;

import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Hours;
import org.joda.time.Minutes;
import org.joda.time.Months;
import org.joda.time.Seconds;
import org.joda.time.Years;
import org.joda.time.format.DateTimeFormat;

/**
 * The inherited value stays null; value() is overridden to format dateTime on each call instead.
 */
public class DateWrapper extends Wrapper<String>{
	private DateTime dateTime;
	/**
	 * Pattern used both by value() and by the one-argument diff methods to parse their input.
	 */
	private String format;
	
	public DateWrapper(DateTime dateTime, String format){
		super(null);
		this.dateTime = dateTime;
		this.format = format;
	}
	
	public DateWrapper(String dateTime, String format){
		super(null);
		// DateTime.parse throws IllegalArgumentException when the text does not match the pattern.
		this.dateTime = DateTime.parse(dateTime, DateTimeFormat.forPattern(format));
		this.format = format;
	}
	
	public DateWrapper(String dateTime, String inputFormat, String outputFormat){
		super(null);
		this.dateTime = DateTime.parse(dateTime, DateTimeFormat.forPattern(inputFormat));
		// Only the output pattern is kept, so later one-argument diff calls expect strings in
		// outputFormat, not inputFormat.
		this.format = outputFormat;
	}
	
	public DateWrapper plusYears(int years){
		// DateTime is immutable, so the result must be stored back for the shift to take effect.
		this.dateTime = this.dateTime.plusYears(years);
		return this;
	}
	
	public DateWrapper plusMonths(int months){
		this.dateTime = this.dateTime.plusMonths(months);
		return this;
	}
	
	public DateWrapper plusDays(int days){
		this.dateTime = this.dateTime.plusDays(days);
		return this;
	}
	
	public DateWrapper plusHours(int hours){
		this.dateTime = this.dateTime.plusHours(hours);
		return this;
	}
	
	public DateWrapper plusMinutes(int minutes){
		this.dateTime = this.dateTime.plusMinutes(minutes);
		return this;
	}
	
	public DateWrapper plusMillis(int millis){
		this.dateTime = this.dateTime.plusMillis(millis);
		return this;
	}
	
	public DateWrapper plusSeconds(int seconds){
		this.dateTime = this.dateTime.plusSeconds(seconds);
		return this;
	}
	
	
	public DateWrapper plusWeekDays(int days, String allowDays){
		return this;
	}
	
	public Wrapper<Integer> diffYears(String time){
		return this.diffYears(time, this.format);
	}
	
	public Wrapper<Integer> diffYears(String time, String format){
		// The parsed time is the start and the held time the end, so the count is positive when
		// the held time is later; only whole years count.
		return new Wrapper<Integer>(Years.yearsBetween(parseDate(time, format), this.dateTime).getYears());
	}
	
	public Wrapper<Integer> diffMonths(String time){
		return this.diffMonths(time, this.format);
	}
	
	public Wrapper<Integer> diffMonths(String time, String format){
		return new Wrapper<Integer>(Months.monthsBetween(parseDate(time, format), this.dateTime).getMonths());
	}
	
	public Wrapper<Integer> diffDays(String time){
		return this.diffDays(time, this.format);
	}
	
	public Wrapper<Integer> diffDays(String time, String format){
		return new Wrapper<Integer>(Days.daysBetween(parseDate(time, format), this.dateTime).getDays());
	}
	
	public Wrapper<Integer> diffHours(String time){
		return this.diffHours(time, this.format);
	}
	
	public Wrapper<Integer> diffHours(String time, String format){
		// Partial units are dropped: if the held time is 90 minutes after the parsed one this
		// gives 1, and -1 when it is 90 minutes before.
		return new Wrapper<Integer>(Hours.hoursBetween(parseDate(time, format), this.dateTime).getHours());
	}
	
	public Wrapper<Integer> diffMinutes(String time){
		return this.diffMinutes(time, this.format);
	}
	
	public Wrapper<Integer> diffMinutes(String time, String format){
		return new Wrapper<Integer>(Minutes.minutesBetween(parseDate(time, format), this.dateTime).getMinutes());
	}
	
	public Wrapper<Integer> diffSeconds(String time){
		return this.diffSeconds(time, this.format);
	}
	
	public Wrapper<Integer> diffSeconds(String time, String format){
		return new Wrapper<Integer>(Seconds.secondsBetween(parseDate(time, format), this.dateTime).getSeconds());
	}
	
	
	private DateTime parseDate(String time, String format){
		return DateTime.parse(time, DateTimeFormat.forPattern(format));
	}
	
	@Override
	public String value(){
		return this.dateTime.toString(this.format);
	}
	
	public Date date(){
		return this.dateTime.toDate();
	}
	
	public long getMillis(){
		return this.dateTime.getMillis();
	}

}
