/*
 * Static text and time helpers: a check for Chinese characters, and formatting of epoch
 * milliseconds and of server times.
 */
package com.quabelor.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Text and time helpers. Server times are "yyyy-MM-dd HH:mm:ss" in GMT+8.
 */
public class FuncUtil {

    /** True when the text holds a CJK character (U+4E00–U+9FA5). */
    public static boolean chontainsChinese(String str) {
        return str.matches(".*[\u4e00-\u9fa5].*");
    }

    public static String parseTimeStamp(long millis, String pattern) {
        // Uses the device's default time zone and locale.
        return new SimpleDateFormat(pattern).format(new Date(millis));
    }

    /** A server time as local "yyyy-MM-dd HH:mm"; text that does not parse is returned as it is. */
    public static String timeToText(String time) {
        SimpleDateFormat server = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Parsing in GMT+8 and formatting in the device's zone converts the time: 08:00 server
        // time shows as 00:00 on a device set to UTC.
        server.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(server.parse(time));
        } catch (ParseException e) {
            return time;
        }
    }
}
