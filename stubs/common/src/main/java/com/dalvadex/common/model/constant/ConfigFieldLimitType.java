// Stand-in for the maker's library com.dalvadex.common: the groups of the configurable fields
// whose limits (initial value, range, step, digits) the server keeps.
package com.dalvadex.common.model.constant;

public enum ConfigFieldLimitType {

    PRICING,
    STRATEGY,
    RISK
}
