/*
 * Date helpers in which every parse and format builds its own strict, English-locale
 * SimpleDateFormat. Failed parses come back as null or as the unchanged text, never as an
 * exception.
 */
package com.fenvora.finnsys.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    private static SimpleDateFormat getFormat(String format) {
        // A fresh formatter per call means no SimpleDateFormat instance is shared between calls or
        // threads.
        SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.ENGLISH);
        // Non-lenient parsing rejects out-of-range fields such as day 32 instead of rolling them
        // into the next month.
        dateFormat.setLenient(false);
        return dateFormat;
    }

    /**
     * Returns null when the text does not match the format.
     */
    public static Date getDateFromString(String date, String format) {
        try {
            // parse(String) reads from the start of the text and ignores anything after a match.
            return getFormat(format).parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    public static boolean isValidDate(String date, String format) {
        return getDateFromString(date, format) != null;
    }

    //month is zero-based, as DatePicker gives it
    public static Calendar getDate(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        // Clearing first zeroes the time fields, so the result is midnight of that day rather than
        // carrying the current time.
        calendar.clear();
        calendar.set(year, month, day);
        return calendar;
    }

    public static String getFormattedDate(long timeInMillis, String format) {
        return getFormat(format).format(new Date(timeInMillis));
    }

    /**
     * Text that does not match fromFormat comes back unchanged.
     */
    public static String changeDateFormat(String date, String fromFormat, String toFormat) {
        Date parsedDate = getDateFromString(date, fromFormat);
        return parsedDate == null ? date : getFormat(toFormat).format(parsedDate);
    }
}
