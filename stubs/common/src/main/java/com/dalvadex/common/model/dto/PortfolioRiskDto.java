// Stand-in for the maker's library com.dalvadex.common: a portfolio's risk settings.
package com.dalvadex.common.model.dto;

import lombok.Data;

@Data
public class PortfolioRiskDto {

    private Integer portfolioId;
}
