package com.solneren.app.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Server time strings ("yyyy-MM-dd HH:mm:ss").
 */
public class DateUtil {

    /**
     * Milliseconds since 1970 of a server time such as "2017-05-01 08:30:00"; 0 when the text is
     * empty or not in that form.
     */
    public static long getMillionTimeDescription(String time) {
        if (StrUtil.isEmpty(time)) {
            return 0;
        }
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse(time.trim()).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }
}
