/*
 * Checks DateTool. It covers Czech holidays and working days, week and quarter bounds, the
 * day.month.year text form without leading zeros, formatting and parsing from several threads at
 * once, and GMT timestamps.
 */
package ma.util.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

public class DateToolTest {

    /**
     * Takes the month from 1, converting to GregorianCalendar's zero-based month.
     */
    private static Date day(int year, int month, int day) {
        return new GregorianCalendar(year, month - 1, day).getTime();
    }

    @Test
    public void czechHolidaysAndEasterMondayAreNoWorkingDays() {
        // The first two days are a fixed state holiday and Easter Monday, which moves every year
        // and so must be computed. The day after Easter Monday is an ordinary day.
        assertTrue(DateTool.isHoliday(day(2026, 10, 28)));
        assertTrue(DateTool.isHoliday(day(2026, 4, 6)));
        assertFalse(DateTool.isHoliday(day(2026, 4, 7)));
        // Thursday 1 October to Friday 30 October 2026: 22 weekdays, 28 October a holiday
        assertEquals(21, DateTool.getWorkDaysCountBetweenTwoDates(day(2026, 10, 1), day(2026, 10, 30)));
        // the working day after Friday 3 April 2026 is Tuesday 7 April, after Easter Monday
        assertEquals(day(2026, 4, 7), DateTool.firstSecond(DateTool.addWorkDay(day(2026, 4, 3), 1)));
    }

    @Test
    public void weekAndQuarterBounds() throws Exception {
        // Around a Thursday, the expected week runs from the Monday before to the Sunday after.
        assertEquals("14.12.2026", DateTool.format(DateTool.findWeekStart(day(2026, 12, 17))));
        assertEquals("20.12.2026", DateTool.format(DateTool.findWeekEnd(day(2026, 12, 17))));
        // A day in the eleventh month falls in the quarter from the first of month ten to the last
        // day of month twelve.
        assertEquals("1.10.2026", DateTool.format(DateTool.findQuarterFirstDay(day(2026, 11, 5))));
        assertEquals("31.12.2026", DateTool.format(DateTool.findQuarterLastDay(day(2026, 11, 5))));
        // parse accepts a single-digit month without a leading zero.
        assertEquals(day(2026, 2, 28), DateTool.parse("28.2.2026"));
    }

    @Test
    public void formatsAndParsesFromSeveralThreadsAtOnce() throws Exception {
        // Four threads each make 2000 round trips over their own twenty years. Any format object
        // shared across threads without care would garble results here; java.text formats such as
        // SimpleDateFormat are not thread-safe.
        ExecutorService pool = Executors.newFixedThreadPool(4);
        Future<?>[] results = new Future<?>[4];
        for (int t = 0; t < results.length; t++) {
            final int year = 2000 + 20 * t;
            results[t] = pool.submit(() -> {
                for (int i = 0; i < 2000; i++) {
                    // Days stay at 28 or less, so every month and year gives a valid date.
                    Date date = day(year + i % 20, i % 12 + 1, i % 28 + 1);
                    assertEquals(date, DateTool.parse(DateTool.format(date)));
                    assertEquals(date, DateTool.parse(DateTool.format(date, "yyyy-MM-dd"), "yyyy-MM-dd"));
                }
                return null;
            });
        }
        for (Future<?> result : results) {
            // get rethrows a failed assertion from a worker, wrapped in ExecutionException, and so
            // fails the test.
            result.get();
        }
        pool.shutdown();
    }

    @Test(expected = java.text.ParseException.class)
    public void aDayThatDoesNotExistIsRefused() throws Exception {
        // Day 31 of month 2 must be refused, not rolled over into the next month, so parsing is
        // strict.
        DateTool.parse("31.2.2026");
    }

    @Test
    public void gmtTimestampsRoundTripToTheSecond() {
        Calendar local = new GregorianCalendar(2026, 11, 17, 10, 30, 15);
        local.set(Calendar.MILLISECOND, 456);
        // The timestamp keeps whole seconds only, so the 456 ms are lost and the expected date has
        // its milliseconds cleared.
        long timestamp = DateTool.toGmtTimestamp(local.getTime());
        local.set(Calendar.MILLISECOND, 0);
        assertEquals(local.getTime(), DateTool.fromGmtTimestamp(timestamp));
    }
}
