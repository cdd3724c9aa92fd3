package com.dalvadex.client.model.window;

import com.dalvadex.client.model.ViewOrderTypeEnum;
import com.dalvadex.common.messages.OrdStatus;
import com.dalvadex.common.messages.StrategyType;
import lombok.Data;

/**
 * 订单详情,修改订单,更多订单. 界面打开的入参
 */
@Data
public class OrderDetailWindowParam extends WindowParam{
    
    
    /**
     * 用户id
     */
    private int userId;
    
    /**
     * 当前组合
     */
    private int portfolioId;
    
    /**
     * 默认需要选中的交易所
     */
    private String exchange;
    
    
    /**
     * 默认需要选中的标的
     */
    private String underlying;
    
    
    /**
     * 默认选中的合约
     */
    private String contract;
    
    /**
     * 订单状态
     */
    private OrdStatus ordStatus;
    
    /**
     * 交易策略
     */
    private StrategyType strategyType;
    
    /**
     * 页面展示的订单数据详情
     */
    private ViewOrderTypeEnum viewOrderTypeEnum;
    
}
