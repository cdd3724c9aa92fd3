// Stand-in for the maker's library com.dalvadex.common: a strategy of a user's portfolio; paramStr
// holds its template (model.strategy) in JSON.
package com.dalvadex.common.model.dto;

import com.dalvadex.common.messages.StrategyType;

import lombok.Data;

@Data
public class StrategyDto {

    private int strategyId;

    private int parentId;

    private int userId;

    private int portfolioId;

    private StrategyType strategyType;

    private String exchange;

    private String underlying;

    private String contract;

    private Integer expiration;

    private String paramStr;
}
