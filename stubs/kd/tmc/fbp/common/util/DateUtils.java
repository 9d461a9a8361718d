// Stand-in for the treasury base module's API, not its code.
package kd.tmc.fbp.common.util;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;

public class DateUtils {
    private static LocalDate day(Date d) {
        return d.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private static Date date(LocalDateTime t) {
        return Date.from(t.atZone(ZoneId.systemDefault()).toInstant());
    }

    /** The start of the day (true) or its end, 23:59:59 (false); null for null. */
    public static Date getDataFormat(Date d, boolean startOfDay) {
        return d == null ? null : date(day(d).atTime(startOfDay ? LocalTime.MIN : LocalTime.of(23, 59, 59)));
    }

    public static String formatString(Date d, String pattern) {
        return d == null ? null : new SimpleDateFormat(pattern).format(d);
    }

    /** Whole days from a to b. */
    public static long getDiffDays(Date a, Date b) {
        return ChronoUnit.DAYS.between(day(a), day(b));
    }

    public static Date getCurrentDate() {
        return getDataFormat(new Date(), true);
    }

    public static Timestamp getCurrentTime() {
        return new Timestamp(System.currentTimeMillis());
    }

    public static Date getMinMonthDate(Date d) {
        return date(day(d).withDayOfMonth(1).atStartOfDay());
    }

    public static Date getMaxMonthDate(Date d) {
        return date(day(d).withDayOfMonth(day(d).lengthOfMonth()).atStartOfDay());
    }

    public static Date getFirstSeasonDate(Date d) {
        LocalDate first = day(d).withDayOfMonth(1);
        return date(first.withMonth((first.getMonthValue() - 1) / 3 * 3 + 1).atStartOfDay());
    }

    public static Date getLastSeasonDate(Date d) {
        LocalDate first = day(getFirstSeasonDate(d));
        return date(first.plusMonths(3).minusDays(1).atStartOfDay());
    }

    public static Date getLastMonth(Date d, int months) {
        return date(LocalDateTime.ofInstant(d.toInstant(), ZoneId.systemDefault()).minusMonths(months));
    }

    public static Date getLastYear(Date d, int years) {
        return date(LocalDateTime.ofInstant(d.toInstant(), ZoneId.systemDefault()).minusYears(years));
    }

    public static Date getLastDay(Date d, int days) {
        return date(LocalDateTime.ofInstant(d.toInstant(), ZoneId.systemDefault()).minusDays(days));
    }
}
