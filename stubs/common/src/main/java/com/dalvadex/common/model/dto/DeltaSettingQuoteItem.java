// Stand-in for the maker's library com.dalvadex.common: the quoting settings of one delta range.
package com.dalvadex.common.model.dto;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class DeltaSettingQuoteItem extends DeltaSettingItem {

    private boolean qBid;

    private boolean qAsk;

    private int qBidQty;

    private int qAskQty;

    private double qSprTick;

    private int qFdQty;

    private int qTick;

    private boolean qProtect;

    private boolean qOpBid;

    private boolean qOpAsk;

    private int qOpTick;

    private boolean pegEnable;

    private double pegRatio;

    private int pegOffsetTk;

    private int pegRangeTk;
}
