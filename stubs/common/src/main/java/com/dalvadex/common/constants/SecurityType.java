// Stand-in for the maker's library com.dalvadex.common: the security types of the contracts.
package com.dalvadex.common.constants;

public enum SecurityType {

    FUT,
    OPT
}
