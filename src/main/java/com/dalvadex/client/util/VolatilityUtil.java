/*
 * Rounds a volatility value to four decimal places, rounding halves up.
 */
package com.dalvadex.client.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class VolatilityUtil {

    public static double fixVol(double vol){
        // NaN and infinities are returned as they are, because BigDecimal.valueOf cannot represent
        // them.
        if (Double.isNaN(vol) || Double.isInfinite(vol)){
            return vol;
        }

        // For example, 0.123456 becomes 0.1235 and 0.12345 becomes 0.1235.
        return BigDecimal.valueOf(vol)
                         .setScale(4, RoundingMode.HALF_UP)
                         .doubleValue();
    }

}
