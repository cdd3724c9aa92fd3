// Stand-in for the maker's library com.dalvadex.common: the parameters of a portfolio hedging
// strategy.
package com.dalvadex.common.model.strategy;

import java.util.Set;

import com.dalvadex.common.messages.HedgeTarget;

import lombok.Data;

@Data
public class TemplatePortfolioHedge {

    private HedgeTarget hedgeTarget;

    private double hedgeThreshold;

    private double hedgeCoverRatio;

    private String buyHedgeExchange;

    private String buyHedgeUnderlying;

    private String buyHedgeContract;

    private String sellHedgeExchange;

    private String sellHedgeUnderlying;

    private String sellHedgeContract;

    private Set<String> excludeOptionBaseContract;

    private Set<String> excludeFutureContract;
}
