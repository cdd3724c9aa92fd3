// Stand-in for the maker's library com.dalvadex.common: the trading settings of one delta range.
package com.dalvadex.common.model.dto;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class DeltaSettingTradeItem extends DeltaSettingItem {

    private boolean rfq;

    private boolean trdClose;

    private int trdCntLimit;
}
