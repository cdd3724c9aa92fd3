/*
 * Carries the identifiers for a transaction detail window, with accessors and equality generated
 * by Lombok's @Data.
 */
package com.dalvadex.client.model.window;

import com.dalvadex.common.messages.StrategyType;

import lombok.Data;

@Data
public class TransactionDetailWindowParam extends WindowParam {
    private int userId, portfolioId;
    private String exchange, underlying, contract;
    private StrategyType strategyType;

}
