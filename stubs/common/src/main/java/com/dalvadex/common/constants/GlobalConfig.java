// Stand-in for the maker's library com.dalvadex.common: process-wide settings of the session.
package com.dalvadex.common.constants;

public class GlobalConfig {

    /**
     * The trading (record) date, yyyyMMdd.
     */
    private static volatile int recordDate;

    private static volatile boolean isReplay;

    public static int getRecordDate() {
        return recordDate;
    }

    public static void setRecordDate(int recordDate) {
        GlobalConfig.recordDate = recordDate;
    }

    public static void setIsReplay(boolean isReplay) {
        GlobalConfig.isReplay = isReplay;
    }
}
