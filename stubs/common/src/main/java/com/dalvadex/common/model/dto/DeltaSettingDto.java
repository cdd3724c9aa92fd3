// Stand-in for the maker's library com.dalvadex.common: a user's delta-range strategy settings of
// one kind for one contract expiry; content is the JSON list of its DeltaSetting*Item rows.
package com.dalvadex.common.model.dto;

import com.dalvadex.common.model.constant.DeltaSettingType;

import lombok.Data;

@Data
public class DeltaSettingDto {

    private DeltaSettingType type;

    private int userId;

    private String exchange;

    private String underlying;

    private String contract;

    private int expiration;

    private String content;

    private String columns;
}
