// Stand-in for the maker's library com.dalvadex.common: the market price a pricing model takes for
// a side.
package com.dalvadex.common.model.constant;

public enum PricingPriceType {

    BID,
    ASK,
    MID
}
