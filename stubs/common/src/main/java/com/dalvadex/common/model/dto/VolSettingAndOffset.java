// Stand-in for the maker's library com.dalvadex.common: the wing-model parameters of a volatility
// curve, with the H and O (offset) sets and the current values.
package com.dalvadex.common.model.dto;

import lombok.Data;

@Data
public class VolSettingAndOffset {

    private double atm;

    private double syntheticFwdPrice;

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

    private double volatilityReferenceH;

    private double volatilityChangeRateH;

    private double slopeReferenceH;

    private double slopeChangeRateH;

    private double putCurvatureH;

    private double callCurvatureH;

    private double downCutoffH;

    private double upCutoffH;

    private double downSmRangeH;

    private double upSmRangeH;

    private double downSlopeH;

    private double upSlopeH;

    private double volatilityReferenceO;

    private double volatilityChangeRateO;

    private double slopeReferenceO;

    private double slopeChangeRateO;

    private double putCurvatureO;

    private double callCurvatureO;

    private double downCutoffO;

    private double upCutoffO;

    private double downSmRangeO;

    private double upSmRangeO;

    private double downSlopeO;

    private double upSlopeO;

    private double currentVolatility;

    private double currentSlope;

    private double currentVolatilityH;

    private double currentSlopeH;

    private double currentVolatilityO;

    private double currentSlopeO;

    private boolean link;
}
