// Stand-in for the maker's library com.dalvadex.common: an order that a risk user sends for a
// trader, e.g. to close a locked position.
package com.dalvadex.common.model.dto;

import com.dalvadex.common.messages.OrdType;
import com.dalvadex.common.messages.PositionEffect;
import com.dalvadex.common.messages.Side;
import com.dalvadex.common.messages.StrategyType;

import lombok.Data;

@Data
public class RiskOrder {

    private int index;

    private int userId;

    private int portfolioId;

    private String account;

    private String accountType;

    private String productId;

    private Side side;

    private PositionEffect positionEffect;

    private OrdType ordType;

    private StrategyType strategyType;

    private int orderQty;

    private double price;
}
