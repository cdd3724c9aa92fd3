// Stand-in for the maker's library com.dalvadex.common: the auto-fitting limits of one contract
// expiry; param is an AutoFittingLimitParam in JSON.
package com.dalvadex.common.model.dto;

import lombok.Data;

@Data
public class AutoFittingLimitDto {

    private int userId;

    private String exchange;

    private String underlying;

    private String contract;

    private int expiration;

    private String param;
}
