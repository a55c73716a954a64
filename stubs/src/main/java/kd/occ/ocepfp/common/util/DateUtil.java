// Stand-in for the sibling library: dates of the current day, week (Monday to Sunday) and month; "now" is the platform clock.
package kd.occ.ocepfp.common.util;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.Calendar;
import java.util.Date;

import host.Clock;

public final class DateUtil {

	/** Where a date is set within its day: min 00:00:00.000, max 23:59:59.999. */
	public enum DateResetType {
		min, max
	}

	private DateUtil() {
	}

	public static Date getCurrentDate(DateResetType type) {
		return reset(today(), type);
	}

	/** Monday of this week, 00:00. */
	public static Date getFirstDayOfWeek() {
		return reset(monday(), DateResetType.min);
	}

	/** Sunday of this week, end of day. */
	public static Date getLastDayOfWeek() {
		return getLastDayOfWeek(DateResetType.max);
	}

	public static Date getLastDayOfWeek(DateResetType type) {
		Calendar calendar = monday();
		calendar.add(Calendar.DAY_OF_MONTH, 6);
		return reset(calendar, type);
	}

	/** The first day of this month, 00:00. */
	public static Date getFirstDayOfMonth() {
		return kd.occ.ocbase.common.util.DateUtil.getFirstDayOfMonth();
	}

	/** The last day of this month, end of day. */
	public static Date getLastDayOfMonth() {
		return getLastDayOfMonth(DateResetType.max);
	}

	public static Date getLastDayOfMonth(DateResetType type) {
		Calendar calendar = today();
		calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
		return reset(calendar, type);
	}

	public static Date asDate(LocalDateTime time) {
		return kd.occ.ocbase.common.util.DateUtil.asDate(time);
	}

	/** "yyyy-MM-dd"; null gives "". */
	public static String toDateStr(Date date) {
		return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(date);
	}

	private static Calendar today() {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(Clock.now());
		return calendar;
	}

	private static Calendar monday() {
		Calendar calendar = today();
		int fromMonday = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
		calendar.add(Calendar.DAY_OF_MONTH, -fromMonday);
		return calendar;
	}

	private static Date reset(Calendar calendar, DateResetType type) {
		return type == DateResetType.max ? kd.occ.ocbase.common.util.DateUtil.getDayLast(calendar.getTime())
				: kd.occ.ocbase.common.util.DateUtil.getDayFirst(calendar.getTime());
	}
}
