// Stand-in for the BOM application's date helpers (months count from 1, weeks start on Monday).
package kd.bd.mpdm.common.utils;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Date;

public class DateUtils {
    public static int getYear(Date d) {
        return local(d).getYear();
    }

    public static int getMonth(Date d) {
        return local(d).getMonthValue();
    }

    public static Date addDay(Date d, int days) {
        return new Date(d.getTime() + days * 86400000L);
    }

    public static Date getFirstDayOfMonth(int year, int month) {
        return date(LocalDate.of(year, month, 1).atStartOfDay());
    }

    public static Date getLastDayOfMonth(int year, int month) {
        LocalDate first = LocalDate.of(year, month, 1);
        return date(first.withDayOfMonth(first.lengthOfMonth()).atTime(LocalTime.MAX));
    }

    public static Date getWeekStart() {
        return date(LocalDate.now().with(DayOfWeek.MONDAY).atStartOfDay());
    }

    public static Date getWeekEnd() {
        return date(LocalDate.now().with(DayOfWeek.SUNDAY).atTime(LocalTime.MAX));
    }

    private static LocalDate local(Date d) {
        return d.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private static Date date(LocalDateTime t) {
        return Date.from(t.atZone(ZoneId.systemDefault()).toInstant());
    }
}
