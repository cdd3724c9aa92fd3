// Stand-in for the maker's library com.dalvadex.common: a user's trade authorisations for one
// underlying.
package com.dalvadex.common.model.dto;

import lombok.Data;

@Data
public class UserTradeConfigDto {

    private int userId;

    private String underlying;

    private boolean manualOrder;

    private boolean marketMakerQuote;

    private boolean marketMakerEe;

    private boolean marketMakerRsp;

    private boolean baseTradingQuote;

    private boolean baseTradingEe;
}
