/*
 * Date helpers: they cut a date to midnight and parse text with a pattern, giving null instead of
 * throwing.
 */
package kd.mmc.pdm.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具。
 */
public class PDMDateUtil {

    /** 去掉时分秒后的日期，空则返回空。 */
    public static Date getDate(Date date) {
        if (date == null) {
            return null;
        }
        // Calendar.getInstance uses the default time zone and locale, so midnight is local
        // midnight.
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /** 按格式解析，空串或格式不符返回空。 */
    public static Date parseDateTime(String text, String pattern) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            // A new formatter is made for each call, so no instance is shared between threads.
            // Parsing is lenient by default, so out-of-range fields roll over.
            return new SimpleDateFormat(pattern).parse(text.trim());
        } catch (ParseException e) {
            return null;
        }
    }
}
