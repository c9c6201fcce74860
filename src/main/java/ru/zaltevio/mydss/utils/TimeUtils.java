/*
 * Turns timestamps and millisecond spans into short display strings using the device's default
 * time zone and calendar. getDateTime is the central formatter, fed by getCurrentDateTime, and
 * pads each field through convertDate. The getHours, getMinutes and getSeconds helpers turn
 * millisecond spans into whole units as text, with getDifTime built on getMinutes.
 */
package ru.zaltevio.mydss.utils;

import java.util.Calendar;
import java.util.TimeZone;

public class TimeUtils {

    /**
     * Смещение на клиетне относительно UTC (в сек)
     */
    public static int getDifferenceReceiverAndGMTinSeconds() {
        Calendar calendar = Calendar.getInstance();
        TimeZone tz = calendar.getTimeZone();
        // getOffset includes any daylight saving in effect at the current instant; a zone three
        // hours ahead of UTC gives 10800000 / 1000 = 10800.
        return tz.getOffset(calendar.getTimeInMillis()) / 1000;
    }

    /**
     * Возвращает разницу между текущим временем и time (мс) в минутах
     */
    public static String getDifTime(long time) {
        return getMinutes(System.currentTimeMillis() - time);
    }

    /**
     * Дополняет число меньше 10 ведущим нулём
     */
    public static String convertDate(int date) {
        // For example 7 gives 07 and 12 stays 12; negative values also get the zero prefix because
        // they are below 10.
        return (date < 10 ? "0" : "") + date;
    }

    /**
     * Возвращает количество полных лет, прошедших с даты time (мс)
     */
    public static int getAge(long time) {
        final Calendar now = Calendar.getInstance();

        final int year = now.get( Calendar.YEAR );
        final int month = now.get( Calendar.MONTH );
        final int day = now.get( Calendar.DATE );

        // The current year, month and day are captured first because the same Calendar is then
        // reused for time.
        now.setTimeInMillis(time);

        int age = year - now.get( Calendar.YEAR );

        // Subtracts one when this year's anniversary of time has not yet come: a year difference
        // of 30 with the anniversary two days later in the current month yields 29.
        if ( (month < now.get( Calendar.MONTH )) || (month == now.get( Calendar.MONTH ) && day < now.get( Calendar.DATE ))) {
            age--;
        }

        return age;
    }

    /**
     * Форматы для уточнения времени
     */
    public enum TimeFormat {
        Full, //dd.mm.yyyy hh:mm
        ddmmyy, //dd.mm.yyyy
        ddmm, //dd.mm
        hhmm, //hh:mm
        hhmmss, //hh:mm:ss
    }

    public static String getCurrentDateTime(TimeFormat timeFormat) {
        return getDateTime(System.currentTimeMillis() / 1000, timeFormat);
    }

    /**
     * time is in seconds, not milliseconds, and is scaled by 1000 here. Calendar.MONTH is
     * zero-based, so one is added before formatting.
     */
    public static String getDateTime(long time, TimeFormat timeFormat) {
        String result = "";

        Calendar calendar = Calendar.getInstance();

        calendar.setTimeInMillis(time * 1000);

        final int day = calendar.get(Calendar.DAY_OF_MONTH);
        final int month = calendar.get(Calendar.MONTH) + 1;
        final int year = calendar.get(Calendar.YEAR);

        final int hour = calendar.get(Calendar.HOUR_OF_DAY);
        final int minutes = calendar.get(Calendar.MINUTE);
        final int seconds = calendar.get(Calendar.SECOND);

        switch (timeFormat) {
            case Full:
                result = convertDate(day) + "." + convertDate(month) + "." + year + " " + convertDate(hour) + ":" + convertDate(minutes);
                break;
            case hhmm:
                result = convertDate(hour) + ":" + convertDate(minutes);
                break;
            case hhmmss:
                result = convertDate(hour) + ":" + convertDate(minutes) + ":" + convertDate(seconds);
                break;
            case ddmm:
                result = convertDate(day) + "." + convertDate(month);
                break;
            case ddmmyy:
                result = convertDate(day) + "." + convertDate(month) + "." + year;
                break;
        }

        return result;
    }

    public static String getHours(int time) {
        int result;

        result = time / (1000 * 60 * 60);

        return "" + (result == 0 ? 1 : result);
    }

    /**
     * Integer division truncates, and a result of 0 is shown as 1: 30000 ms gives 1 and 150000 ms
     * gives 2.
     */
    public static String getMinutes(long time) {
        long result;

        result = time / (1000 * 60);

        return "" + (result == 0 ? 1 : result);
    }

    public static String getSeconds(int time) {
        int result;

        result = time / 1000;

        return  "" + (result == 0 ? 1 : result);
    }
}
