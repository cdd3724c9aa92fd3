// Stand-in for the maker's library com.dalvadex.common: number parsing, comparisons within a small
// tolerance and rounding to a number of decimals. Rounding works on the shortest decimal form of the
// double (BigDecimal.valueOf), first cleared of binary noise below 1e-10, so 0.29 floors to 0.29
// and not to 0.28.
package com.dalvadex.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.apache.commons.lang3.math.NumberUtils;

public class NumberUtil {

    /**
     * Two doubles closer than this are equal.
     */
    private static final double EPSILON = 1e-8;

    private static final int NOISE_SCALE = 10;

    /**
     * The scale of the prices used as keys: micro-units.
     */
    private static final int KEY_SCALE = 6;

    public static boolean isCreatable(String value) {
        return NumberUtils.isCreatable(value);
    }

    public static Number createNumber(String value) {
        return NumberUtils.createNumber(value);
    }

    public static boolean isEq(double a, double b) {
        return Math.abs(a - b) < EPSILON;
    }

    public static boolean isGE(double a, double b) {
        return a > b || isEq(a, b);
    }

    public static boolean isLE(double a, double b) {
        return a < b || isEq(a, b);
    }

    /**
     * Rounded half up to scale decimals.
     */
    public static double getDouble(double value, int scale) {
        return round(value, scale, RoundingMode.HALF_UP);
    }

    /**
     * Rid of binary noise: rounded half up to six decimals.
     */
    public static double getDouble(double value) {
        return getDouble(value, KEY_SCALE);
    }

    /**
     * Rounded down to six decimals, the scale of the long price keys.
     */
    public static double floorDouble(double value) {
        return floor(value, KEY_SCALE);
    }

    public static double floor(double value, int scale) {
        return round(value, scale, RoundingMode.FLOOR);
    }

    /**
     * Rounded toward zero to scale decimals.
     */
    public static double roundDown(Double value, int scale) {
        return round(value, scale, RoundingMode.DOWN);
    }

    public static Double ceil(Double value, int scale) {
        return round(value, scale, RoundingMode.CEILING);
    }

    private static double round(double value, int scale, RoundingMode mode) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return value;
        }
        return BigDecimal.valueOf(value).setScale(NOISE_SCALE, RoundingMode.HALF_UP).setScale(scale, mode)
                .doubleValue();
    }
}
