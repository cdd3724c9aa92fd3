// Stand-in for the maker's library com.dalvadex.common: the parameters of an option market-making
// strategy.
package com.dalvadex.common.model.strategy;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class TemplateOptionMarketMaking extends TemplateBaseTrading {

    private String profile;

    private int rspSec;
}
