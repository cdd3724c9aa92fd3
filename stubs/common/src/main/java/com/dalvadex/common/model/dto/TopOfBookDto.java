// Stand-in for the maker's library com.dalvadex.common: a contract's market-data snapshot (five
// levels).
package com.dalvadex.common.model.dto;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class TopOfBookDto {

    private String productId;

    private int uniqueProdId;

    private int status;

    private double bidPx;

    private int bidSize;

    private double bidPx2;

    private int bidSize2;

    private double bidPx3;

    private int bidSize3;

    private double bidPx4;

    private int bidSize4;

    private double bidPx5;

    private int bidSize5;

    private double askPx;

    private int askSize;

    private double askPx2;

    private int askSize2;

    private double askPx3;

    private int askSize3;

    private double askPx4;

    private int askSize4;

    private double askPx5;

    private int askSize5;

    private double lastPx;

    private double openPx;

    private double highPx;

    private double lowPx;

    private double closePx;

    private double settlePrice;

    private double avgPrice;

    private double upperLimitPrice;

    private double lowerLimitPrice;

    private int totalVolumeTraded;

    private double totalValueTraded;

    private int openPosition;

    private long eventTime;

    private long transactTime;

    public TopOfBookDto(String productId, int uniqueProdId) {
        this.productId = productId;
        this.uniqueProdId = uniqueProdId;
    }
}
