/*
 * Date helpers for adding seconds, building UTC dates and converting to ticks.
 */
package fm;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Date helpers. Ticks are .NET ticks: 100-nanosecond units since 0001-01-01 00:00 UTC.
 */
public class DateExtensions
{
    /**
     * The milliseconds between year one and the Unix epoch: 719162 days of 86400000 ms each.
     */
    private static final long EPOCH_MILLISECONDS_FROM_YEAR_ONE = 62135596800000L;

    public static Date addSeconds(Date date, double seconds)
    {
        return new Date(date.getTime() + Math.round(seconds * 1000));
    }

    /**
     * Builds a UTC date; month runs from 1 to 12.
     */
    public static Date createDate(int year, int month, int day, int hour, int minute, int second)
    {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // clear zeroes every field, the milliseconds included, so nothing of the current time
        // remains.
        calendar.clear();
        calendar.set(year, month - 1, day, hour, minute, second);
        return calendar.getTime();
    }

    public static long getTicks(Date date)
    {
        // Shifts to year one, then counts 10000 ticks per millisecond. Epoch 0 gives
        // 621355968000000000.
        return (date.getTime() + EPOCH_MILLISECONDS_FROM_YEAR_ONE) * 10000;
    }

    public static Date getUtcNow()
    {
        return new Date();
    }
}
