// Stand-in for the maker's library com.dalvadex.common: a strategy's settings and counters for one
// option; updateField names the fields an update changes.
package com.dalvadex.common.model.dto;

import java.util.List;

import com.dalvadex.common.constants.StrategyOptionField;

import lombok.Data;

@Data
public class StrategyOptionDto {

    private int strategyId;

    private int parentId;

    private int userId;

    private int portfolioId;

    private String productId;

    private boolean bidEnable;

    private boolean askEnable;

    private int bidQty;

    private int askQty;

    private int fdQty;

    private int tick;

    private double spread;

    private double offset;

    private boolean hungProtect;

    private boolean closePosition;

    private boolean rfqEnable;

    private boolean rspRfqEnable;

    private int tradedCntLimit;

    private boolean exQt;

    private int exSprTk;

    private boolean opBidEnable;

    private boolean opAskEnable;

    private int opTk;

    private boolean pegEnable;

    private double pegRatio;

    private int pegOffsetTk;

    private int pegRangeTk;

    private int bidTradedCount;

    private int askTradedCount;

    private int bidTradedCountTotal;

    private int askTradedCountTotal;

    private int canceledCount;

    private int rfqCount;

    private int rspRfqCount;

    private int marketRfqCount;

    private List<StrategyOptionField> updateField;
}
