/*
 * Lists the client's windows as constants: a NULL_VAL entry, MAIN, the manager windows, then three
 * entries with a _TV suffix.
 */
package com.dalvadex.client.core;

/**
 * 窗口枚举类
 *
 */
public enum StageWindow {

    NULL_VAL,
    MAIN,
    VOLATILITY_MANAGER,
    VOLATILITY_ANALYSIS_MANAGER,
    TGRAPH_MANAGER,
    MARKET_MAKER_MANAGER,
    TRANSACTION_DETAIL_MANAGER,
    POSITION_MANAGER,
    ORDER_MANAGER,
    SCENARIO_ANALYSIS_MANAGER,
    RISK_ANALYSIS_MANAGER,
    HEDGE_MANAGER,
    PORTFOLIO_MANAGER,
    WARN_MESSAGE_MANAGER,
    PORTFOLIO_RISK_MANAGER,
    FUTURES_MARKET_DATA_MANAGER,
    TRADE_PRODUCT_MANAGER,
    TRADE_ADJUSTMENT,
    OBLIGATION_MANAGER,

    POSITION_TV,
    MARKET_DATA_TV,
    TRANSACTION_TV
}
