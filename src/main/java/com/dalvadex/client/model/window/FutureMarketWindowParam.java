package com.dalvadex.client.model.window;

import java.util.Set;

import lombok.Data;

/**
 * Opening parameters for a futures market data tab: the contract typed in and the products shown.
 */
@Data
public class FutureMarketWindowParam extends WindowParam {

    private String contract;

    private Set<String> productSet;
}
