// Stand-in for the maker's library com.dalvadex.common: day counts between yyyyMMdd dates for
// pricing. Both ends count, like the days left of an option: on its maturity day an option has one
// day left.
package com.dalvadex.common.pricing;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

public class DateUtil {

    /**
     * The time from start to end in years of daysPerYear days, both ends counted: calDay(365,
     * 20240101, 20240101) is 1/365.
     */
    public static double calDay(int daysPerYear, int start, int end) {
        return (differentDays(start, end) + 1) / (double) daysPerYear;
    }

    /**
     * The calendar days from start to end (negative when end is before start).
     */
    public static int differentDays(int start, int end) {
        return (int) ChronoUnit.DAYS.between(toDate(start), toDate(end));
    }

    private static LocalDate toDate(int yyyyMMdd) {
        return LocalDate.of(yyyyMMdd / 10000, yyyyMMdd / 100 % 100, yyyyMMdd % 100);
    }
}
