// Stand-in for the maker's library com.dalvadex.common: a user's times of one timed action, for
// all, one exchange, underlying or contract expiry.
package com.dalvadex.common.model.dto;

import java.util.List;

import com.dalvadex.common.model.constant.TimeSettingType;

import lombok.Data;

@Data
public class TimeSettingDto {

    private int userId;

    private TimeSettingType type;

    private String exchange;

    private String underlying;

    private String contract;

    private Integer expiration;

    private String content;

    private List<String> times;
}
