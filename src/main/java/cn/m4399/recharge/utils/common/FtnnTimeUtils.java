package cn.m4399.recharge.utils.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Times are "yyyy-MM-dd HH:mm:ss" strings in the device's time zone; an unparsable time gives
 * false.
 */
public class FtnnTimeUtils {
    private static final String FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * 当前时间是否在 start 和 end 之间（含两端）
     */
    public static boolean between(String start, String end) {
        Date st = parse(start);
        Date et = parse(end);
        if (st == null || et == null) {
            return false;
        }
        Date now = new Date();
        return !now.before(st) && !now.after(et);
    }

    /**
     * 当前时间是否已到 start
     */
    public static boolean after(String start) {
        Date st = parse(start);
        return st != null && !new Date().before(st);
    }

    private static Date parse(String time) {
        if (time == null) {
            return null;
        }
        try {
            // Each call makes a new format because SimpleDateFormat is not thread-safe.
            SimpleDateFormat format = new SimpleDateFormat(FORMAT, Locale.CHINA);
            // Strict parsing rejects a field out of range, such as month 13, instead of rolling it
            // into the next year.
            format.setLenient(false);
            // Text after the seconds is ignored; only the leading part has to match the format.
            return format.parse(time.trim());
        } catch (ParseException e) {
            return null;
        }
    }
}
