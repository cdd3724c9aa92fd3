// Stand-in for the maker's library com.dalvadex.common: an instrument of the instrument master with
// its day statistics. Prices are in price units with priceScale decimals; maturityDate is
// yyyyMMdd; putOrCall is a messages.PutOrCall value; securityType is FUT, OPT, CMB or IDX.
package com.dalvadex.common.model.dto;

import com.dalvadex.common.messages.MicCode;
import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Data;

@Data
public class ProductDataDto {

    private int uniqueProdId;

    private String productId;

    private String securityDesc;

    private String securityType;

    private MicCode micCode;

    private String exchangeNo;

    private String underlying;

    private String underlying2;

    private String productGroup;

    private String contractPeriodType;

    private int maturityDate;

    private int maturityDays;

    private short putOrCall;

    private double strikePrice;

    private double contractMultiplier;

    private double tickSize;

    private int priceScale;

    private int itmOrOtm;

    private double priorSettlPx;

    private double prevClosePx;

    private double settlPrice;

    private double closePx;

    private double openPx;

    private double highestPrice;

    private double lowestPrice;

    private double priceUpperLimit;

    private double priceLowerLimit;

    private double totalValueTraded;

    private int totalVolumeTraded;

    private int openPosition;

    @JsonIgnore
    public boolean isFuture() {
        return "FUT".equals(securityType);
    }

    @JsonIgnore
    public boolean isOption() {
        return "OPT".equals(securityType);
    }

    /**
     * An index, which is quoted but not traded.
     */
    @JsonIgnore
    public boolean isIDX() {
        return "IDX".equals(securityType);
    }

    /**
     * A combination of contracts.
     */
    @JsonIgnore
    public boolean isCMB() {
        return "CMB".equals(securityType);
    }
}
