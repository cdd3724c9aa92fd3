/*
 * Orders doubles, treating values NumberUtil.isEq calls equal as equal, else by Double.compare.
 */
package com.dalvadex.client.util;

import com.dalvadex.common.util.NumberUtil;

import java.util.Comparator;

public class DoubleComparator implements Comparator<Double> {

    @Override
    public int compare(Double o1, Double o2) {
        if (NumberUtil.isEq(o1, o2)) {
            return 0;
        }
        return Double.compare(o1, o2);
    }
}
