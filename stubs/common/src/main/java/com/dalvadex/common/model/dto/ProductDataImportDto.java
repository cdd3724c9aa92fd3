// Stand-in for the maker's library com.dalvadex.common: one row of an exchange's settlement file,
// as read (all fields are the file's text). The xls columns bind by the header names of the Dalian
// Commodity Exchange's daily statistics; a column the file lacks stays null.
package com.dalvadex.common.model.dto;

import com.alibaba.excel.annotation.ExcelIgnore;
import com.alibaba.excel.annotation.ExcelProperty;

import lombok.Data;

@Data
public class ProductDataImportDto {

    @ExcelIgnore
    private String productId;

    @ExcelProperty("商品名称")
    private String productName;

    @ExcelProperty("合约名称")
    private String securityDesc;

    @ExcelProperty("交割月份")
    private String expiration;

    @ExcelProperty("开盘价")
    private String openPrice;

    @ExcelProperty("最高价")
    private String highPrice;

    @ExcelProperty("最低价")
    private String lowPrice;

    @ExcelProperty("收盘价")
    private String closePrice;

    @ExcelProperty("结算价")
    private String settlePrice;

    @ExcelProperty("成交量")
    private String tradeVolume;

    @ExcelProperty("成交额")
    private String tradeValue;

    @ExcelProperty("持仓量")
    private String openPos;
}
