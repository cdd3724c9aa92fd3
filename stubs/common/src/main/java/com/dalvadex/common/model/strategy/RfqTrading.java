// Stand-in for the maker's library com.dalvadex.common: the request-for-quote settings of a
// strategy.
package com.dalvadex.common.model.strategy;

import lombok.Data;

@Data
public class RfqTrading {

    private boolean rfqAuto;

    private int rfqQuantity;

    private int rfqIntervalSec;

    private int rfqRandomSec;
}
