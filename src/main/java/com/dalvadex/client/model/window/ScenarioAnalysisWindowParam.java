/*
 * Holds a scenario analysis window's settings as a mutable bean, with accessors, equals, hashCode
 * and toString generated by Lombok's @Data.
 */
package com.dalvadex.client.model.window;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.Data;

@Data
public class ScenarioAnalysisWindowParam extends WindowParam {
    private int userId, portfolioId;

    /**
     * The sets and map start empty, not null, so callers can add to them directly.
     */
    private Set<String> contract = new HashSet<>();

    private String priceType;

    private Set<String> greeks = new HashSet<>();

    private double xSteps, xInc, ySteps, yInc, tradingDayChange, interestRateChange;

    private Set<String> selecteds = new HashSet<>();
    private Map<String, Double> valuations = new HashMap<>();
}
