// Stand-in for the maker's library com.dalvadex.common: the record (trading) date, a yyyyMMdd int,
// as shown to the user.
package com.dalvadex.common.util;

public class RecordDateUtil {

    /**
     * 20240105 gives "2024-01-05".
     */
    public static String verseDate(int recordDate) {
        return String.format("%04d-%02d-%02d", recordDate / 10000, recordDate / 100 % 100, recordDate % 100);
    }
}
