// Stand-in for the maker's library com.dalvadex.common: one row of an exchange's settlement file,
// as read (all fields are the file's text).
package com.dalvadex.common.model.dto;

import lombok.Data;

@Data
public class ProductDataImportDto {

    private String productId;

    private String productName;

    private String securityDesc;

    private String expiration;

    private String openPrice;

    private String highPrice;

    private String lowPrice;

    private String closePrice;

    private String settlePrice;

    private String tradeVolume;

    private String tradeValue;

    private String openPos;
}
