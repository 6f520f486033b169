// Stands in for Apple's Cocoa-Java bridge (com.apple.cocoa.foundation), which is absent here: a plain version of
// only the members this program calls.
package com.apple.cocoa.foundation;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/** A date read in a time zone (the default one unless given). */
public class NSGregorianDate extends NSDate {
	private final TimeZone zone;

	public NSGregorianDate() {
		zone = TimeZone.getDefault();
	}

	public NSGregorianDate(double seconds, NSDate date) {
		super((date == null ? 0 : date.sinceReference) + seconds);
		zone = TimeZone.getDefault();
	}

	public NSGregorianDate(int year, int month, int day, int hour, int minute, int second, NSTimeZone timeZone) {
		super(since(year, month, day, hour, minute, second, timeZone == null ? TimeZone.getDefault() : timeZone.zone));
		zone = timeZone == null ? TimeZone.getDefault() : timeZone.zone;
	}

	private NSGregorianDate(double sinceReference, TimeZone zone) {
		super(sinceReference);
		this.zone = zone;
	}

	private static double since(int year, int month, int day, int hour, int minute, int second, TimeZone zone) {
		GregorianCalendar c = new GregorianCalendar(zone);
		c.clear();
		c.set(year, month - 1, day, hour, minute, second);
		return c.getTimeInMillis() / 1000.0 - REFERENCE_SECONDS_SINCE_1970;
	}

	public NSDate dateByAddingTimeInterval(double seconds) {
		return new NSGregorianDate(sinceReference + seconds, zone);
	}

	Calendar calendar() {
		GregorianCalendar c = new GregorianCalendar(zone);
		c.setTimeInMillis(javaMillis());
		return c;
	}

	public int yearOfCommonEra() {
		return calendar().get(Calendar.YEAR);
	}

	public int monthOfYear() {
		return calendar().get(Calendar.MONTH) + 1;
	}

	public int dayOfMonth() {
		return calendar().get(Calendar.DAY_OF_MONTH);
	}

	public int hourOfDay() {
		return calendar().get(Calendar.HOUR_OF_DAY);
	}

	public int minuteOfHour() {
		return calendar().get(Calendar.MINUTE);
	}

	public String toString() {
		return NSGregorianDateFormatter.format("%Y-%m-%d %H:%M:%S %z", this);
	}
}
