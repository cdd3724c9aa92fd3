// Stand-in for the maker's library com.dalvadex.common: a contract's settlement data of the day.
package com.dalvadex.common.model.dto;

import lombok.Data;

@Data
public class SettlementDataDto {

    private String productId;

    private double settlePrice;

    private double closePrice;

    private double openPrice;

    private double highPrice;

    private double lowPrice;

    private double totalValueTraded;

    private int totalVolumeTraded;

    private int openPosition;
}
