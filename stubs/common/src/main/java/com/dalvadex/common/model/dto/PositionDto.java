// Stand-in for the maker's library com.dalvadex.common: a portfolio's position in one contract with
// its greeks and P&L.
package com.dalvadex.common.model.dto;

import lombok.Data;

@Data
public class PositionDto {

    private String productId;

    private int uniqueProdId;

    private int userId;

    private int portfolioId;

    private int recordDate;

    private boolean option;

    private int netPosition;

    private int longPosition;

    private int shortPosition;

    private int longPositionToday;

    private int shortPositionToday;

    private int tradeAdjustment;

    private double buyAvgPxTdy;

    private double sellAvgPxTdy;

    private double contractMultiplier;

    private double strikePrice;

    private double preSettle;

    private double settlePrice;

    private double closePrice;

    private double lastPx;

    private double theoPrice;

    private double opponentPx;

    private double pricingTheoPrice;

    private double tradeFee;

    private double delta;

    private double deltaLot;

    private double deltaCash;

    private double deltaCashOnePercent;

    private double baseDelta;

    private double gamma;

    private double gammaCash;

    private double gammaCashOnePercent;

    private double gammaOnePercent;

    private double baseGamma;

    private double vega;

    private double baseVega;

    private double rho;

    private double baseRho;

    private double theta;

    private double baseTheta;

    private double pnl;

    private double pnlTrade;

    private double pnlPosition;

    private double theoPnl;

    private double theoTradePnl;

    private double theoPositionPnl;

    private double opponentPnl;

    private double opponentTradePnl;

    private double opponentPositionPnl;

    private double closePnl;

    private double closeTradePnl;

    private double closePositionPnl;

    private double settlePnl;

    private double settleTradePnl;

    private double settlePositionPnl;

    private double pricingTheoPnl;

    private double pricingTheoTradePnl;

    private double pricingTheoPositionPnl;

    private double baseLongMargin;

    private double baseShortMargin;
}
