/*
 * Mutable settings for a volatility window, with the market it shows (exchange, underlying,
 * contract, expiration), display ranges and filters, the selected curves and an optional Greeks
 * overlay; Lombok generates the accessors.
 */
package com.dalvadex.client.model.window;

import java.util.HashSet;
import java.util.Set;

import lombok.Data;

@Data
public class VolatilityWindowParam extends WindowParam {

    private String exchange;

    private String underlying;

    private String contract;

    private int expiration;

    private Double refreshInterval;

    private String xAxis;

    private Double logmoneynessFilter;

    private Double volDispRangeUpper;

    private Double volDispRangeLower;

    /**
     * Starts as an empty set, so callers can add curves without a null check.
     */
    private Set<String> curveSelected = new HashSet<>();

    private int userId;

    private int portfolioId;

    private boolean showGreeksCurve;

    private GreeksType greeksConstants;

    /**
     * Sets the four market-identifying fields in one call; the other settings keep their values.
     */
    public void set(String exchange, String underlying, String contract, int expiration) {
        this.exchange = exchange;
        this.underlying = underlying;
        this.contract = contract;
        this.expiration = expiration;
    }

    public enum GreeksType {

        DELTA,
        GAMMA,
        VEGA,
        THETA
    }

}
