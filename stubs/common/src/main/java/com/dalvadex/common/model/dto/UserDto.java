// Stand-in for the maker's library com.dalvadex.common: a user with the underlyings it trades
// (tradeProduct, comma-separated) and its trade authorisations.
package com.dalvadex.common.model.dto;

import java.util.List;

import lombok.Data;

@Data
public class UserDto {

    private int userId;

    private String userName;

    private String tradeProduct;

    private List<UserTradeConfigDto> userTradeConfigList;
}
