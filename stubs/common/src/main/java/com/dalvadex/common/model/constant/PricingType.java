// Stand-in for the maker's library com.dalvadex.common: the pricing models.
package com.dalvadex.common.model.constant;

public enum PricingType {

    IVM,
    VM,
    PM
}
