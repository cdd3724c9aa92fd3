/*
 * Holds the user, portfolio, underlying, contract and pnlPrice settings for a position window,
 * plus flags for showing by portfolio and excluding zero positions.
 */
package com.dalvadex.client.model.window;

import lombok.Data;

/**
 * Lombok derives getters, setters, equals, hashCode and toString from these fields; unset ints and
 * booleans stay 0 and false, and strings stay null.
 */
@Data
public class PositionWindowParam extends WindowParam{
    
    /**
     * 用户号
     */
    private int userId;
    
    /**
     * 组合id
     */
    private int portfolioId;

    /**
     * 是否以组合纬度展示
     */
    private boolean portfolioShow;
    
    /**
     * 标的
     */
    private String underlying;
    
    /**
     * 合约
     */
    private String contract;
    
    /**
     * 盈亏价格
     */
    private String pnlPrice;
    
    
    /**
     * 排除空仓
     */
    private boolean excludeZeroPosition;
    
}
