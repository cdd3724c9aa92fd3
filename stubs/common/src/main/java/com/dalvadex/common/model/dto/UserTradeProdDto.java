// Stand-in for the maker's library com.dalvadex.common: the underlyings a user trades.
package com.dalvadex.common.model.dto;

import java.util.HashSet;
import java.util.Set;

import lombok.Data;

@Data
public class UserTradeProdDto {

    private int userId;

    private String userName;

    private Set<String> tradeProducts = new HashSet<>();
}
