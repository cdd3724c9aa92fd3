package com.dalvadex.client.model;

import lombok.Data;

/**
 * 用户配置
 */
@Data
public class UserConfig {


    /**
     * 自动拟合 时间间隔
     */
    private long autoFittingInterval;


}
