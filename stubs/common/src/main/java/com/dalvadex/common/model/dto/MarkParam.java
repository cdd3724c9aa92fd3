// Stand-in for the maker's library com.dalvadex.common: the wing-model parameters of a marked
// volatility curve.
package com.dalvadex.common.model.dto;

import lombok.Data;

@Data
public class MarkParam {

    private double atm;

    private double alpha;

    private double referencePrice;

    private double SSR;

    private double volatilityReference;

    private double volatilityChangeRate;

    private double slopeReference;

    private double slopeChangeRate;

    private double putCurvature;

    private double callCurvature;

    private double downCutoff;

    private double upCutoff;

    private double downSmRange;

    private double upSmRange;

    private double downSlope;

    private double upSlope;
}
