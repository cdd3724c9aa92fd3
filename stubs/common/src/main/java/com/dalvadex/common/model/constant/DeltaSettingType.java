// Stand-in for the maker's library com.dalvadex.common: the kinds of delta-range strategy settings.
package com.dalvadex.common.model.constant;

public enum DeltaSettingType {

    QUOTE,
    ELECTRONIC_EYE,
    TRADE,
    RESPONDER,
    EXCHANGE
}
