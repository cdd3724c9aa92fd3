// Stand-in for the maker's library com.dalvadex.common: the parameters of a base trading
// strategy.
package com.dalvadex.common.model.strategy;

import lombok.Data;

@Data
public class TemplateBaseTrading {

    private int hungDepth;

    private int tradedCntTotal;

    /**
     * Takes any number (the client hands in spinner values); the depth is whole.
     */
    public void setHungDepth(Number hungDepth) {
        this.hungDepth = hungDepth.intValue();
    }

    public void setTradedCntTotal(Number tradedCntTotal) {
        this.tradedCntTotal = tradedCntTotal.intValue();
    }
}
