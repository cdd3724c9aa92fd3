// Stand-in for the maker's library com.dalvadex.common: formatting and parsing of dates with a
// SimpleDateFormat pattern.
package com.dalvadex.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

    /**
     * The date the text gives in the pattern; null when the text is null or does not fit.
     */
    public static Date getFormatedDate(String text, String pattern) {
        if (text == null) {
            return null;
        }
        try {
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * The date in the pattern; an empty text for no date.
     */
    public static String dateToString(Date date, String pattern) {
        return date == null ? "" : new SimpleDateFormat(pattern).format(date);
    }

    public static String getNowTimestampStr(String pattern) {
        return dateToString(new Date(), pattern);
    }
}
