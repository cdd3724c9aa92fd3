// Stand-in for the maker's library com.dalvadex.common: the exchange-quote settings of one delta
// range.
package com.dalvadex.common.model.dto;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class DeltaSettingExchangeItem extends DeltaSettingItem {

    private boolean exQt;

    private int exSprTk;
}
