package com.ixvizo.smarthome.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {
    public static final String FORMAT_MM_DD = "MM-dd";

    /**
     * 将日期转换为指定格式
     *
     * @param date Date
     * @param format String
     * @return String
     */
    public static String formatDate(Date date, String format) {
        // A new formatter on each call uses the default locale and time zone.
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        return formatter.format(date);
    }
}
