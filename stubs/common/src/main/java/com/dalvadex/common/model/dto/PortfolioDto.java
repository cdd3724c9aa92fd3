// Stand-in for the maker's library com.dalvadex.common: a user's portfolio.
package com.dalvadex.common.model.dto;

import com.dalvadex.common.messages.PortfolioType;

import lombok.Data;

@Data
public class PortfolioDto {

    private int id;

    private int userId;

    private String name;

    private boolean defaultly;

    private String defaultContract;

    private PortfolioType portfolioType;
}
