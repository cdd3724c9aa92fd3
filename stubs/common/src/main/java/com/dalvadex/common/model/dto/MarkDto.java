// Stand-in for the maker's library com.dalvadex.common: a user's marked volatility curve of one
// contract expiry.
package com.dalvadex.common.model.dto;

import java.util.Date;

import lombok.Data;

@Data
public class MarkDto {

    private int userId;

    private String exchange;

    private String underlying;

    private String contract;

    private int expiration;

    private int seq;

    private String param;

    private String volatility;

    private Date updateTime;
}
