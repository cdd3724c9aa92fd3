// Stand-in for the maker's library com.dalvadex.common: the StrategyOptionDto fields that a
// strategy option update changes.
package com.dalvadex.common.constants;

public enum StrategyOptionField {

    BID_ENABLE,
    ASK_ENABLE,
    BID_QTY,
    ASK_QTY,
    SPREAD,
    FD_QTY,
    TICK,
    HUNG_PROTECT,
    RFQ_ENABLE,
    CLOSE_POSITION,
    TRADED_CNT,
    OFFSET,
    RSP_RFQ_ENABLE,
    EX_QT,
    EX_SPR_TICK,
    Q_OP_BID_ENABLE,
    Q_OP_ASK_ENABLE,
    Q_OP_TICK,
    PEG,
    PEG_RATIO,
    PEG_RANGE_TK,
    PEG_OFFSET_TK
}
