/*
 * Formats a Date as text in one shared pattern; GsonTool uses the same pattern for the dates it
 * writes and reads.
 */
package com.gartenix.slickjob.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

    public static final String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public static String formatDateTime(Date date) {
        // A new SimpleDateFormat is made on each call because that class holds mutable state and
        // cannot be shared across threads.
        return new SimpleDateFormat(DATETIME_FORMAT).format(date);
    }

}
