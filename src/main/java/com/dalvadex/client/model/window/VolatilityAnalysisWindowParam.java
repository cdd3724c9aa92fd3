/*
 * Holds a volatility analysis window's refresh, display-range and filter settings plus its
 * contract list, all as Lombok-generated accessors.
 */
package com.dalvadex.client.model.window;

import java.util.List;

import lombok.Data;

@Data
public class VolatilityAnalysisWindowParam extends WindowParam {
    private int refreshInterval;
    private double volDispRangeUpper, volDispRangeLower, logmoneynessFilter;
    private boolean cA, pA, cM, pM, cB, pB, cL, pL, tA, tM, tB;

    /**
     * Unlike the collections in the other window params, this list has no initializer and stays
     * null until set.
     */
    private List<AnalysisContractParam> contractList;

    /**
     * One contract entry; the boxed expiration may be null.
     */
    @Data
    public static class AnalysisContractParam {
        private String exchange;
        private String underlying;
        private String contract;
        private Integer expiration;
        private boolean show;
    }

}
