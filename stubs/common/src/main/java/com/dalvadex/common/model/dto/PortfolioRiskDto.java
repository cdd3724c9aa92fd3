// Stand-in for the maker's library com.dalvadex.common: a portfolio's risk settings.
package com.dalvadex.common.model.dto;

import lombok.Data;

@Data
public class PortfolioRiskDto {

    private Integer portfolioId;

    private double pnlRisk;

    private double tradePnlRisk;

    private double positionPnlRisk;

    private double deltaCashOnePercentRisk;

    private double vegaCashOnePercentRisk;

    private double thetaCashOneDayRisk;
}
