// Stand-in for the maker's library com.dalvadex.common: the trading functions a user can be
// authorised for per underlying.
package com.dalvadex.common.model.constant;

public enum TradeConfigType {

    MANUAL_ORDER,
    MARKET_MAKER_QUOTE,
    BASE_TRADING_QUOTE,
    MARKET_MAKER_EE,
    BASE_TRADING_EE,
    MARKET_MAKER_RSP
}
