package com.dalvadex.client.model.window;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import lombok.Data;

/**
 * 风险分析弹窗入参信息
 */
@Data
public class RiskAnalysisWindowParam extends WindowParam{
    
    /**
     * 用户号
     */
    private int userId;
    
    /**
     * 组合id
     */
    private int portfolioId;
    
    /**
     * 合约信息
     */
    private Set<String> contract = new HashSet<>();
    
    /**
     * 价格类型
     */
    private String priceType;
    
    
    /**
     * 希腊字母类型
     */
    private String greeksType;
    
    /**
     * 选择的希腊字母
     */
    private String greeks ;
    
    /**
     * 标的价格变动比例
     */
    private double priceChangeRate;
    
    
    /**
     * 波动率变化
     */
    private double volatilityChange;
    
    
    /**
     * 交易日变化天数
     */
    private double tradingDayChange;
    
    
    /**
     * 无风险利率变化
     */
    private double interestRateChange;
    
    /**
     * 选择的波动率曲线
     */
    private Set<String> selecteds = new HashSet<>();
    
    /**
     * 合约的当前估值
     */
    private Map<String,Double> valuations = new HashMap<>();
}
