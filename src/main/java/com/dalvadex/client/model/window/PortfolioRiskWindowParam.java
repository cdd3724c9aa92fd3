/*
 * Holds the user, default portfolio and default pnlPrice type handed to a portfolio risk window.
 */
package com.dalvadex.client.model.window;

import lombok.Data;

/**
 * Lombok generates getters, setters, equals, hashCode and toString from the three fields declared
 * here.
 */
@Data
public class PortfolioRiskWindowParam extends WindowParam{
    
    /**
     * 用户
     */
    private int userId;
    
    /**
     * 默认组合
     */
    private int portfolioId ;
    
    /**
     * 默认价格类型pnlPrice
     */
    private String pnlPrice;
}
