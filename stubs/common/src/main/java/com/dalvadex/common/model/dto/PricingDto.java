// Stand-in for the maker's library com.dalvadex.common: a user's pricing setup of one contract
// expiry; volSettingAndOffset is a VolSettingAndOffset in JSON.
package com.dalvadex.common.model.dto;

import java.util.Date;

import com.dalvadex.common.model.constant.PricingPriceType;
import com.dalvadex.common.model.constant.PricingType;

import lombok.Data;

@Data
public class PricingDto implements Cloneable {

    private int id;

    private int userId;

    private PricingType type;

    private String exchange;

    private String underlying;

    private String contract;

    private int expiration;

    private String volSettingAndOffset;

    private PricingPriceType callPriceType;

    private PricingPriceType putPriceType;

    private double interestRate;

    private String pcExchange;

    private String pcUnderlying;

    private String pcContract;

    private PricingPriceType pcCallPriceType;

    private PricingPriceType pcPutPriceType;

    private double pcWeight;

    private double pcSpread;

    private int pcOffset;

    private int pmTick;

    private Date updateTime;

    public PricingDto copy() {
        try {
            return (PricingDto) clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
