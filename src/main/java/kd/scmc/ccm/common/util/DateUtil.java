/*
 * Moves a date to the first or the last millisecond of the same day.
 */
package kd.scmc.ccm.common.util;

import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具：一天的开始与结束时刻
 */
public class DateUtil {

    public static Date getStartOfDay(Date date) {
        return atTime(date, 0, 0, 0, 0);
    }

    public static Date getEndOfDay(Date date) {
        return atTime(date, 23, 59, 59, 999);
    }

    /**
     * Uses the default time zone and leaves the given Date unchanged. Example: 14:30 becomes
     * 00:00:00.000 or 23:59:59.999 of that day.
     */
    private static Date atTime(Date date, int hour, int minute, int second, int millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        calendar.set(Calendar.MILLISECOND, millis);
        return calendar.getTime();
    }
}
