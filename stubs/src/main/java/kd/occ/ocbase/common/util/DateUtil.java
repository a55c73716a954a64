// Stand-in for the sibling library: date helpers; "now" is the platform clock.
package kd.occ.ocbase.common.util;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;

import host.Clock;

public final class DateUtil {

	private DateUtil() {
	}

	/** 00:00:00.000 of that day. */
	public static Date getDayFirst(Date date) {
		return atTime(date, 0, 0, 0, 0);
	}

	/** 23:59:59.999 of that day. */
	public static Date getDayLast(Date date) {
		return atTime(date, 23, 59, 59, 999);
	}

	/** That time of the date's day; null gives null. */
	private static Date atTime(Date date, int hour, int minute, int second, int millisecond) {
		if (date == null) {
			return null;
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, second);
		calendar.set(Calendar.MILLISECOND, millisecond);
		return calendar.getTime();
	}

	public static Date getNowDate() {
		return Clock.now();
	}

	/** The date moved by that many days (negative goes back). */
	public static Date getNextDate(Date date, int days) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.add(Calendar.DAY_OF_MONTH, days);
		return calendar.getTime();
	}

	public static Date asDate(LocalDateTime time) {
		return time == null ? null : Date.from(time.atZone(ZoneId.systemDefault()).toInstant());
	}

	/** 00:00 of the first day of the current month. */
	public static Date getFirstDayOfMonth() {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(getDayFirst(Clock.now()));
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		return calendar.getTime();
	}

	/** The date in a SimpleDateFormat pattern; null gives null. */
	public static String getDateFormat(Date date, String pattern) {
		return date == null ? null : new SimpleDateFormat(pattern).format(date);
	}
}
