/*
 * Holds one row of a trade adjustment CSV that OpenCSV fills by matching the header names in the
 * annotations, while Lombok's @Data adds accessors, equals, hashCode and toString.
 */
package com.dalvadex.client.model.csv;

import com.opencsv.bean.CsvBindByName;
import com.opencsv.bean.CsvCustomBindByName;
import com.dalvadex.client.model.csv.convert.ConvertCsvStringToDouble;
import com.dalvadex.client.model.csv.convert.ConvertCsvStringToInteger;

import lombok.Data;

@Data
public class TradeAdjustModel {

	@CsvBindByName(column = "用户名")
	private String user;
	@CsvBindByName(column = "投资组合")
	private String portfolio;
	@CsvBindByName(column = "合约")
	private String contract;
	/**
	 * Numeric columns go through custom converters instead of default binding, and the price
	 * column feeds settlePrice.
	 */
	@CsvCustomBindByName(column = "净持仓", converter = ConvertCsvStringToInteger.class)
	private int netPosition;
	@CsvCustomBindByName(column = "价格", converter = ConvertCsvStringToDouble.class)
	private double settlePrice;
	/**
	 * The current trading day is read as an int through the same integer converter as the net
	 * position.
	 */
	@CsvCustomBindByName(column = "当前交易日", converter = ConvertCsvStringToInteger.class)
	private int recordDate;

}
