// Stand-in for the maker's library com.dalvadex.common: whether a strategy runs.
package com.dalvadex.common.model.dto;

import lombok.Data;

@Data
public class StrategyInfoDto {

    private int userId;

    private int portfolioId;

    private int strategyId;

    private boolean running;
}
