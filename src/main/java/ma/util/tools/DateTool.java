/*
 * Static date helpers working in the default time zone through Calendar. They format and parse
 * with shared SimpleDateFormat instances under the class lock, and trim dates to the start or end
 * of a day, week, month or quarter. They also compute Easter and work days, and convert between
 * local wall-clock time and GMT epoch seconds. Work-day checks treat Saturday, Sunday, Easter
 * Monday and the day.month pairs under the key holidays in the classpath resource
 * date-tool.properties as non-working; that list is parsed lazily into the holidays set. Months
 * are 0-based throughout, as in Calendar.MONTH.
 */
package ma.util.tools;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;

/**
 * Utility class to help working with dates.
 * 
 * 
 */
public final class DateTool {

	/**
	 * Lowest year that isDateYearOK accepts.
	 */
	private static final int MIN_YEAR = 1970;

	/**
	 * The formatters are shared statics, used under the class lock. Only this one is made
	 * non-lenient, in the static block.
	 */
	private static final DateFormat formatter = new SimpleDateFormat("d.M.yyyy");

	/**
	 * yyMMdd pattern used by createDateStamp; for example, 5 March of a year ending in 24 becomes
	 * 240305.
	 */
	private static final DateFormat stamp = new SimpleDateFormat("yyMMdd");

	/**
	 * Left lenient, unlike formatter, so parseDateWithHours rolls out-of-range fields over instead
	 * of failing; for example, 32.1.2024 10:00 becomes 1.2.2024 10:00.
	 */
	private static final DateFormat dateWithHoursFormatter = new SimpleDateFormat("d.M.yyyy HH:mm");

	/**
	 * Maps a pattern string to a SimpleDateFormat built by getFormat. It is a plain HashMap,
	 * reached only from the synchronized parse and format overloads.
	 */
	private static Map cache = new HashMap();

	/**
	 * Loaded once in the static block; ensureHolidays reads its holidays entry.
	 */
	private static final Properties DATE_PROPERTIES = new Properties();

	static {
		// If the resource cannot be read, the exception aborts class initialization, and DateTool
		// cannot be used at all.
		try (InputStream in = DateTool.class.getResourceAsStream("/date-tool.properties")) {
			DATE_PROPERTIES.load(in);
		} catch (IOException e) {
			throw new IllegalArgumentException("error while loading date tool properties " + e.getMessage(), e);
		}
		// Strict parsing makes parse(String) reject impossible dates such as 31.2.2024 with a
		// ParseException instead of rolling them into March.
		formatter.setLenient(false);
	}

	/**
	 * Normalized keys such as 1.5., built by ensureHolidays and looked up by isHoliday.
	 */
	private static Set<String> holidays = new HashSet<String>();

	private DateTool() {
	}

	public static int getCurrentYear() {
		return (new GregorianCalendar()).get(Calendar.YEAR);
	}

	public static int getCurrentMonth() {
		// 0-based, so January is 0.
		return (new GregorianCalendar()).get(Calendar.MONTH);
	}

	/**
	 * Formats the given date to string using "d.M.yyyy" pattern.
	 */
	public static synchronized String format(Date pDate) {
		return formatter.format(pDate);
	}

	/**
	 * Formats the given date to string, including hours and minuts
	 */
	public static synchronized String formatWithHours(Date date) {
		return dateWithHoursFormatter.format(date);
	}

	/**
	 * Parses the given string to a date, including hours and minuts
	 * 
	 * @throws ParseException
	 */
	public static synchronized Date parseDateWithHours(String pDate) throws ParseException {
		// Only surrounding whitespace is removed; inner spaces reach the lenient formatter
		// unchanged.
		String s = pDate.trim();
		return dateWithHoursFormatter.parse(s);
	}

	/**
	 * Parses datepart of date string using "d.M.yyyy" pattern.
	 * 
	 * @throws ParseException
	 */
	public static synchronized Date parse(String pDate) throws ParseException {
		// All spaces are removed first, so 1. 5. 2024 parses like 1.5.2024. The character check
		// then rejects anything but digits and dots before the strict formatter runs.
		String s = pDate.replaceAll(" ", "").trim();
		if (!s.matches("^[0-9\\.]*$")) {
			throw new ParseException("Illegal characters found inside date pattern", 0);
		}
		return formatter.parse(s);
	}

	public static boolean isDateYearOK(Date date) {
		return (separateYear(date) >= MIN_YEAR);
	}

	public static int separateYear(Date date) {
		Calendar cal = new GregorianCalendar();
		cal.setTime(date);
		return cal.get(Calendar.YEAR);
	}

	/**
	 * Method creating instance of SimpleDateFormat class, using cache for the best performance.
	 */
	private static SimpleDateFormat getFormat(String format) {
		// A pattern gets one instance on first use, and later calls reuse it. Both callers hold
		// the class lock, so the map and the shared instance are never used by two threads at
		// once.
		if (cache.get(format) == null) {
			cache.put(format, new SimpleDateFormat(format));
		}
		return (SimpleDateFormat) cache.get(format);
	}

	/**
	 * Method invoking parse method of SimpleDateFormat
	 * 
	 * @throws ParseException
	 */
	public static synchronized Date parse(String date, String format) throws ParseException {
		return getFormat(format).parse(date);
	}

	/**
	 * Method invoking format method of SimpleDateFormat
	 * 
	 * @throws ParseException
	 */
	public static synchronized String format(Date date, String format) throws ParseException {
		return getFormat(format).format(date);
	}

	/**
	 * @return the given day at 23:59:59.000, or null for null
	 */
	public static Date lastMinute(Date day) {
		if (day == null) {
			return null;
		}

		Calendar cal = Calendar.getInstance();
		cal.setTime(day);
		cal.set(Calendar.SECOND, 59);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.HOUR_OF_DAY, 23);
		// Milliseconds become 0 here, unlike in lastMillisecond, so an instant such as
		// 23:59:59.500 on the same day is still after this result.
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

	/**
	 * @return the given day at 23:59:59.999, or null for null
	 */
	public static Date lastMillisecond(Date day) {
		if (day == null) {
			return null;
		}
		Calendar cal = Calendar.getInstance();
		cal.setTime(day);
		cal.set(Calendar.SECOND, 59);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MILLISECOND, 999);
		return cal.getTime();
	}

	/**
	 * @return the given day at 00:00:00.000, or null for null
	 */
	public static Date firstMinute(Date day) {
		if (day == null) {
			return null;
		}

		Calendar cal = Calendar.getInstance();
		cal.setTime(day);
		cal.set(Calendar.MILLISECOND, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		return cal.getTime();
	}

	/**
	 * @return the given date with seconds and milliseconds set to 0, or null for null
	 */
	public static Date firstSecond(Date day) {
		if (day == null) {
			return null;
		}

		Calendar cal = Calendar.getInstance();
		cal.setTime(day);
		cal.set(Calendar.MILLISECOND, 0);
		cal.set(Calendar.SECOND, 0);
		return cal.getTime();
	}

	/**
	 * @return last day (23:59:59) of the quarter following the quarter of the given date
	 */
	public static Date findNextQuarterLastDay(Date currentQEnd) {
		// Starting from the last day of the date's own quarter makes the added month always land
		// in the next quarter; for example, 31 March plus one month is clamped to 30 April, whose
		// quarter ends 30 June.
		Date thisQ = findQuarterLastDay(currentQEnd);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(thisQ.getTime());
		calendar.add(Calendar.MONTH, 1);
		return findQuarterLastDay(calendar.getTime());
	}

	/**
	 * @return first day (00:00:00) of the quarter following the quarter of the given date
	 */
	public static Date findNextQuarterFirstDay(Date currentQEnd) {
		// Same step as findNextQuarterLastDay, then the first day of that quarter; for example,
		// any February date gives 1 April 00:00:00.000.
		Date thisQ = findQuarterLastDay(currentQEnd);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(thisQ.getTime());
		calendar.add(Calendar.MONTH, 1);
		return findQuarterFirstDay(calendar.getTime());
	}

	/**
	 * @return last day (23:59:59) of the quarter of the given date
	 */
	public static Date findQuarterLastDay(Date referenceDate) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(referenceDate.getTime());
		int month = calendar.get(Calendar.MONTH);
		// Integer division picks the quarter; for example, May is month 4, and 4 / 3 * 3 + 2 = 5,
		// which is June.
		int newMonth = ((month / 3) * 3) + 2; // last month of quarter
		// For a December date this sets month 12, which the lenient calendar reads as January of
		// the next year; stepping back one day then gives 31 December.
		calendar.set(Calendar.MONTH, newMonth + 1); // next month
		// The day is set to 1 before the calendar recomputes, so a reference day such as 31
		// January cannot turn April 31 into 1 May.
		calendar.set(Calendar.DAY_OF_MONTH, 1); // first day
		calendar.add(Calendar.DAY_OF_MONTH, -1); // last day of quarte
		return lastMinute(calendar.getTime());
	}

	/**
	 * @return first day (00:00:00) of the quarter of the given date
	 */
	public static Date findQuarterFirstDay(Date referenceDate) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(referenceDate.getTime());
		int month = calendar.get(Calendar.MONTH);
		// For example, August (7) gives 6, which is July; the day then becomes 1 and the time
		// 00:00:00.000.
		int newMonth = ((month / 3) * 3); // first month of quarter
		calendar.set(Calendar.MONTH, newMonth);
		calendar.set(Calendar.DAY_OF_MONTH, 1); // first day
		return firstMinute(calendar.getTime());
	}

	/**
	 * Returns the next calendar day at 00:00:00.000.
	 */
	public static Date tomorow(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(date.getTime());
		cal.add(Calendar.DAY_OF_MONTH, 1);
		return firstMinute(cal.getTime());
	}

	/**
	 * Returns the previous calendar day at 23:59:59.000.
	 */
	public static Date yesterday(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(date.getTime());
		cal.add(Calendar.DAY_OF_MONTH, -1);
		return lastMinute(cal.getTime());
	}

	/**
	 * 
	 * Algorithm to compute the day of Easter for a given year. Julian and
	 * Gregorian calendars changed in Gregorian year 1583 so algorithm invalid before April 1583.
	 */
	public static final Date findEaster(final int year) {
		if (year <= 1582) {
			throw new IllegalArgumentException("Algorithm invalid before April 1583");
		}
		// Worked example for 2024: golden 11, century 21, x 3, z 1, d 2517, epact 19, n = 44 - 19
		// = 25. Then n += 7 - (2542 % 7) adds 6, giving 31, which is 31 March.
		int golden = (year % 19) + 1; /* E1: metonic cycle */
		int century = (year / 100) + 1; /* E2: e.g. 1984 was in 20th C */
		int x = (3 * century / 4) - 12; /* E3: shifted Julian-Gregorian */
		int z = ((8 * (century) + 5) / 25) - 5; /* E3: sync with moon's
		 orbit */
		int d = ((5 * year) / 4) - (x) - 10;
		int epact = (11 * golden + 20 + z - x) % 30; /* E5: epact */
		if (((epact == 25) && (golden > 11)) || (epact == 24)) {
			epact++;
		}
		int n = 44 - epact;
		// n counts days from the start of March, with values above 31 falling in April; any n
		// below 21 is moved 30 days later.
		n += ((n < 21) ? 1 : 0) * 30;
		// Moves n forward by 1 to 7 days, until d + n is a multiple of 7.
		n += 7 - ((d + n) % 7); /* E6: */
		// Day numbers above 31 are turned into April days, so n = 33 gives 2 April; the time is
		// local midnight.
		return ((n > 31) ? new GregorianCalendar(year, Calendar.APRIL, n - 31) : new GregorianCalendar(year,
				Calendar.MARCH, n)).getTime();
	}

	/**
	 * Easter Sunday plus one day; isHoliday compares only its calendar day.
	 */
	public static final Date findEasterMonady(final int year) {
		return addDay(findEaster(year), 1);
	}

	/**
	 * Return number of the whole intervals between two dates
	 * 
	 * @param field
	 *            - field in which the interval will be counted. (eg.HOUR, DAY, ...)
	 * @return number of the whole intervals between two dates
	 */
	public static int getIntervalBetweenTwoDates(Date startDate, Date endDate, int field) {
		Calendar startCal = Calendar.getInstance();
		startCal.setTime((Date) startDate.clone());

		Calendar endCal = Calendar.getInstance();
		endCal.setTime((Date) endDate.clone());

		// The order of the arguments does not matter, because the earlier date always ends up in
		// startCal.
		if (!startCal.before(endCal)) {
			Calendar tmp = startCal;
			startCal = endCal;
			endCal = tmp;
		} else if (startCal.equals(endCal)) {
			return 0;
		}

		// Counts steps of field until startCal passes endCal, then drops the overshooting step.
		// For example, 1 Jan 00:00 to 3 Jan 12:00 by DAY_OF_MONTH steps to 2, 3 and 4 Jan, so i =
		// 3 and the result is 2. Equal dates step once past the end and give 0.
		int i = 0;
		do {
			i++;
			startCal.add(field, +1);
		} while (startCal.before(endCal) || startCal.equals(endCal));
		return (i - 1);
	}

	/**
	 * Compares year, month and day of month in the default zone and ignores the time of day.
	 */
	private static boolean equalDates(Date a, Date b) {
		Calendar ac = new GregorianCalendar();
		ac.setTime(a);
		Calendar bc = new GregorianCalendar();
		bc.setTime(b);
		return (ac.get(Calendar.YEAR) == bc.get(Calendar.YEAR) && ac.get(Calendar.MONTH) == bc.get(Calendar.MONTH) && ac
				.get(Calendar.DAY_OF_MONTH) == bc.get(Calendar.DAY_OF_MONTH));
	}

	/**
	 * Counts days not marked by isHoliday, with the arguments in either order.
	 */
	public static int getWorkDaysCountBetweenTwoDates(Date startDate, Date endDate) {
		Calendar startCal = Calendar.getInstance();
		startCal.setTime((Date) startDate.clone());

		Calendar endCal = Calendar.getInstance();
		endCal.setTime((Date) endDate.clone());

		if (!startCal.before(endCal)) {
			Calendar tmp = startCal;
			startCal = endCal;
			endCal = tmp;
		} else if (startCal.equals(endCal)) {
			return isHoliday(startCal) ? 0 : 1;
		}

		// Steps one day at a time while startCal is not after endCal, so the end day counts only
		// if the start's time of day is not later than the end's. For example, Friday 08:00 to
		// Monday 08:00 visits Friday through Monday and returns 2 when neither weekday is listed.
		int i = 0;
		do {
			if (!isHoliday(startCal)) {
				i++;
			}
			startCal.add(Calendar.DAY_OF_MONTH, 1);
		} while (!startCal.after(endCal));

		return i;

	}

	public static synchronized String createDateStamp() {
		return stamp.format(new Date());
	}

	/**
	 * @return Date of given calendar with hours set to 0
	 */
	public static Date getVeryMorningFromDate(Calendar cal) {
		// Modifies the passed calendar itself as well as returning its date.
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

	/**
	 * @return Date with hours set to 0
	 */
	public static Date getVeryMorningFromDate(Date time) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(time);
		return getVeryMorningFromDate(cal);
	}

	/**
	 * Return last date of first quarter in the given year.
	 */
	public static Date findFirstQuarterLastDate(int year) {
		// Fields not set here come from the current time, and findQuarterLastDay overrides them;
		// the result is 31 March 23:59:59.000 of the given year.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, 0);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		return findQuarterLastDay(cal.getTime());
	}

	public static Date findWeekStart(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);

		// Steps back a day at a time, leaving a Monday input where it is, then moves the time to
		// 00:00:00.000.
		while (calendar.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
			calendar.add(Calendar.DAY_OF_WEEK, -1);
		}

		return firstMinute(calendar.getTime());
	}

	public static Date findWeekEnd(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);

		// Steps forward to the next Sunday, leaving a Sunday input where it is, then moves the
		// time to 23:59:59.000.
		while (calendar.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
			calendar.add(Calendar.DAY_OF_WEEK, 1);
		}

		return lastMinute(calendar.getTime());
	}

	public static Date findFirstDayOfMonth(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		return firstMinute(calendar.getTime());
	}

	public static Date findFirstDayOfYear(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.DAY_OF_YEAR, 1);

		return firstMinute(calendar.getTime());
	}

	public static Date findLastDayOfMonth(Date date) {
		Calendar calendar = Calendar.getInstance();
		// Starting from the first of the month keeps the month addition from clamping; for
		// example, February of a leap year goes from 1 Feb to 1 Mar and back one day to 29 Feb.
		calendar.setTime(findFirstDayOfMonth(date));
		calendar.add(Calendar.MONTH, 1);
		calendar.add(Calendar.DAY_OF_MONTH, -1);

		return lastMinute(calendar.getTime());
	}

	public static Date getFirstDayOfWeek(Date week) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(week);
		// With Monday as the first weekday, setting DAY_OF_WEEK picks that day in the date's
		// Monday-based week, so a Sunday input gives the Monday six days earlier. The time of day
		// is kept, as in the two methods below.
		cal.setFirstDayOfWeek(Calendar.MONDAY);
		cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		return cal.getTime();
	}

	public static Date getLastDayOfWeek(Date week) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(week);
		cal.setFirstDayOfWeek(Calendar.MONDAY);
		cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
		return cal.getTime();
	}

	public static Date getFridayOfWeek(Date week) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(week);
		cal.setFirstDayOfWeek(Calendar.MONDAY);
		cal.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
		return cal.getTime();
	}

	/**
	 * Lists every calendar day from the earlier date to the later one. Both ends keep their own
	 * times, and the days between carry the earlier date's time. The list has one entry when both
	 * fall on the same day and is empty when either date is null.
	 */
	public static List<Date> getDaysBetweenTwoDates(Date startDate, Date endDate) {
		List<Date> dates = new ArrayList<Date>();
		if (startDate != null && endDate != null) {
			if (startDate.after(endDate)) {
				Date tmpDate = startDate;
				startDate = endDate;
				endDate = tmpDate;
			}

			dates.add(startDate);
			if (!sameDay(startDate, endDate)) {
				Date curDate = addDay(startDate, 1);
				while (!sameDay(curDate, endDate)) {
					dates.add(curDate);
					curDate = addDay(curDate, 1);
				}

				dates.add(endDate);
			}
		}

		return dates;
	}

	/**
	 * Like equalDates, this compares only year, month and day of month.
	 */
	public static boolean sameDay(Date first, Date second) {
		Calendar firstCal = Calendar.getInstance();
		firstCal.setTime(first);

		Calendar secondCal = Calendar.getInstance();
		secondCal.setTime(second);

		return firstCal.get(Calendar.YEAR) == secondCal.get(Calendar.YEAR)
				&& firstCal.get(Calendar.MONTH) == secondCal.get(Calendar.MONTH)
				&& firstCal.get(Calendar.DAY_OF_MONTH) == secondCal.get(Calendar.DAY_OF_MONTH);
	}

	public static Date addDay(Date date, int dayCount) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(date.getTime());
		cal.add(Calendar.DAY_OF_MONTH, dayCount);
		return cal.getTime();
	}

	/**
	 * Walks one day at a time and counts only days that isHoliday rejects, in either direction,
	 * keeping the time of day. For example, Friday with dayCount 1 gives the next Monday if that
	 * Monday is not listed. A dayCount of 0 returns the same instant.
	 */
	public static Date addWorkDay(Date date, int dayCount) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(date.getTime());

		if (dayCount > 0) {
			while (dayCount > 0) {
				cal.add(Calendar.DAY_OF_MONTH, 1);
				if (!isHoliday(cal)) {
					--dayCount;
				}
			}
		} else {
			while (dayCount < 0) {
				cal.add(Calendar.DAY_OF_MONTH, -1);
				if (!isHoliday(cal)) {
					++dayCount;
				}
			}
		}

		return cal.getTime();
	}

	public static boolean isHoliday(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return isHoliday(cal);
	}

	public static boolean isHoliday(Calendar cal) {
		int day = cal.get(Calendar.DAY_OF_WEEK);
		// Weekends return before the holiday list is loaded.
		if ((day == Calendar.SATURDAY) || (day == Calendar.SUNDAY)) {
			return true;
		}
		ensureHolidays();

		// The key is built without leading zeros, matching what ensureHolidays stores, so 1 May
		// becomes 1.5.
		String key = cal.get(Calendar.DAY_OF_MONTH) + "." + (cal.get(Calendar.MONTH) + 1) + ".";

		if (holidays.contains(key)) {
			return true;
		}
		int month = cal.get(Calendar.MONTH);
		// Easter Monday can fall only in March or April, so other months skip the Easter
		// computation, which throws for years up to 1582.
		if ((month == Calendar.MARCH) || (month == Calendar.APRIL)) {
			return equalDates(cal.getTime(), findEasterMonady(cal.get(Calendar.YEAR)));
		}
		return false;
	}

	/**
	 * Parses only while the set is empty, under the class lock. Entries are comma-separated
	 * day.month values, and parseInt drops leading zeros, so 01.05 and 1.5. both become 1.5. A
	 * missing key or a malformed entry ends in IllegalStateException.
	 */
	private static synchronized void ensureHolidays() {
		if (holidays.isEmpty()) {
			holidays.clear();
			String data = DATE_PROPERTIES.getProperty("holidays");
			try {
				String[] dates = data.split(",");
				for (String string : dates) {
					String[] parts = string.trim().split("\\.");
					String holiday = Integer.parseInt(parts[0]) + "." + Integer.parseInt(parts[1]) + ".";
					holidays.add(holiday);
				}
			} catch (Exception e) {
				throw new IllegalStateException("Cannot parse holidays definition: " + data
						+ ". Correct system variable 'holidays': " + e);
			}
		}
	}

	public static long toGmtTimestamp(Date date) {
		Calendar from = Calendar.getInstance();
		from.setTime(date);

		// Copies the local wall-clock fields into a GMT calendar, so the result is the epoch
		// seconds of that same clock reading in GMT. For example, 10:00 in a zone one hour ahead
		// of GMT yields the seconds for 10:00 GMT, one hour after the real instant. The
		// current-time milliseconds left in to are dropped by the division.
		Calendar to = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.ENGLISH);
		to.set(Calendar.YEAR, from.get(Calendar.YEAR));
		to.set(Calendar.MONTH, from.get(Calendar.MONTH));
		to.set(Calendar.DAY_OF_MONTH, from.get(Calendar.DAY_OF_MONTH));
		to.set(Calendar.HOUR_OF_DAY, from.get(Calendar.HOUR_OF_DAY));
		to.set(Calendar.MINUTE, from.get(Calendar.MINUTE));
		to.set(Calendar.SECOND, from.get(Calendar.SECOND));
		return to.getTimeInMillis() / 1000;
	}

	/**
	 * Reverses toGmtTimestamp by reading the GMT clock fields of the seconds value and setting the
	 * same readings in the default zone, with milliseconds cleared.
	 */
	public static Date fromGmtTimestamp(long timestamp) {
		Calendar from = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.ENGLISH);
		from.setTimeInMillis(1000 * timestamp);
		Calendar to = Calendar.getInstance();
		to.set(Calendar.YEAR, from.get(Calendar.YEAR));
		to.set(Calendar.MONTH, from.get(Calendar.MONTH));
		to.set(Calendar.DAY_OF_MONTH, from.get(Calendar.DAY_OF_MONTH));
		to.set(Calendar.HOUR_OF_DAY, from.get(Calendar.HOUR_OF_DAY));
		to.set(Calendar.MINUTE, from.get(Calendar.MINUTE));
		to.set(Calendar.SECOND, from.get(Calendar.SECOND));
		to.set(Calendar.MILLISECOND, 0);
		return to.getTime();
	}

	/**
	 * Returns number of weeks in given year
	 * 
	 * @return number of weeks in given year
	 */
	public static int getWeeksCount(int year) {
		Calendar calendar = Calendar.getInstance(new Locale("cs"));// CZ locale to be sure to use first week of year
																	// monday
		calendar.set(year, Calendar.DECEMBER, 31, 11, 00, 00);
		return calendar.getActualMaximum(Calendar.WEEK_OF_YEAR);
	}

	private static int getDatePart(Date d, int part) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(d);
		return cal.get(part);
	}

	public static int getDay(Date d) {
		return getDatePart(d, Calendar.DAY_OF_MONTH);
	}

	public static int getYear(Date d) {
		return getDatePart(d, Calendar.YEAR);
	}

	/**
	 * Returns a 0-based month, as in Calendar.MONTH.
	 */
	public static int getMonth(Date d) {
		return getDatePart(d, Calendar.MONTH);
	}

	public static int getMinutes(Date d) {
		return getDatePart(d, Calendar.MINUTE);
	}

	public static int getHours(Date d) {
		return getDatePart(d, Calendar.HOUR_OF_DAY);
	}

	public static Date setTime(Date d, int hourOfDay, int minute) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(d);
		// Seconds and milliseconds are kept from d.
		cal.set(Calendar.MINUTE, minute);
		cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
		return cal.getTime();
	}

	public static Date setDate(Date d, int year, int monthOfYear, int dayOfMonth) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(d);
		// monthOfYear is 0-based, and out-of-range values roll over leniently; for example, day 31
		// with month 3 (April) gives 1 May.
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, monthOfYear);
		cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		return cal.getTime();
	}

}
