/*
 * Carries the exchange, underlying, contract and expiration a tab opens on, with Lombok generating
 * accessors, equals, hashCode and toString.
 */
package com.dalvadex.client.model.window;

import lombok.Data;

/**
 * Opening parameters for a T-graph or market maker tab.
 */
@Data
public class TgraphWindowParam extends WindowParam {

    private String exchange;

    private String underlying;

    private String contract;

    private int expiration;

    /**
     * Sets all four fields in one call.
     */
    public void set(String exchange, String underlying, String contract, int expiration) {
        this.exchange = exchange;
        this.underlying = underlying;
        this.contract = contract;
        this.expiration = expiration;
    }
}
