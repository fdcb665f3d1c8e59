// Stand-in for the platform class kd.hr.hbp.common.util.HRDateTimeUtils: date parsing, formatting and arithmetic.
package kd.hr.hbp.common.util;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;

public class HRDateTimeUtils {

    // Tried in order by parseDate(String); the whole text must match one of them.
    private static final String[] PATTERNS = {
        "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd",
        "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd HH:mm", "yyyy/MM/dd"
    };

    private HRDateTimeUtils() {
    }

    /** Parses a date written in one of the usual date or date-time forms. */
    public static Date parseDate(String text) throws ParseException {
        if (text == null) {
            throw new ParseException("null date text", 0);
        }
        String value = text.trim();
        for (String pattern : PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(value, position);
            if (date != null && position.getIndex() == value.length()) {
                return date;
            }
        }
        throw new ParseException("Unparseable date: \"" + text + "\"", 0);
    }

    /** Parses a date with the given pattern (strict field values). */
    public static Date parseDate(String text, String pattern) throws ParseException {
        if (text == null) {
            throw new ParseException("null date text", 0);
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        return format.parse(text);
    }

    /** Formats a date with the given pattern; null gives null. */
    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    public static int getYear(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.YEAR);
    }

    /** The date moved by the given number of days (time of day kept). */
    public static Date addDays(int days, Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DATE, days);
        return calendar.getTime();
    }

    /** True when both dates fall on the same calendar day (or both are null). */
    public static boolean dayEquals(Date a, Date b) {
        if (a == null || b == null) {
            return a == b;
        }
        return toLocal(a).toLocalDate().equals(toLocal(b).toLocalDate());
    }

    /**
     * Whole units from start to end: "yyyy" years, "MM" months, "dd" days, "HH" hours,
     * "mm" minutes, "ss" seconds. Years count full years, so it gives an age from a birth date.
     */
    public static long dateDiff(String unit, Date start, Date end) {
        ChronoUnit chronoUnit;
        switch (unit) {
            case "yyyy":
            case "y":
                chronoUnit = ChronoUnit.YEARS;
                break;
            case "MM":
            case "M":
                chronoUnit = ChronoUnit.MONTHS;
                break;
            case "dd":
            case "d":
                chronoUnit = ChronoUnit.DAYS;
                break;
            case "HH":
            case "H":
                chronoUnit = ChronoUnit.HOURS;
                break;
            case "mm":
            case "m":
                chronoUnit = ChronoUnit.MINUTES;
                break;
            case "ss":
            case "s":
                chronoUnit = ChronoUnit.SECONDS;
                break;
            default:
                throw new IllegalArgumentException("Unknown date unit: " + unit);
        }
        return chronoUnit.between(toLocal(start), toLocal(end));
    }

    private static LocalDateTime toLocal(Date date) {
        // Through the epoch millis, so java.sql.Date values work too.
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(date.getTime()), ZoneId.systemDefault());
    }
}
