/*
 * Holds one row of a position CSV that OpenCSV fills by matching header names, while Lombok's
 * @Data adds accessors, equals, hashCode and toString.
 */
package com.dalvadex.client.model.csv;

import com.opencsv.bean.CsvBindByName;
import com.opencsv.bean.CsvCustomBindByName;
import com.dalvadex.client.model.csv.convert.ConvertCsvStringToDouble;
import com.dalvadex.client.model.csv.convert.ConvertCsvStringToInteger;

import lombok.Data;

@Data
public class WukuangPositionModel {

	// 投资者代码,合约,净持仓量,结算价,交易日
	@CsvBindByName(column = "投资者代码")
	private String accountId;
	@CsvBindByName(column = "合约")
	private String contract;
	/**
	 * Net position, settle price and trading day are parsed by custom converters, and the contract
	 * header is the same one TradeAdjustModel binds.
	 */
	@CsvCustomBindByName(column = "净持仓量", converter = ConvertCsvStringToInteger.class)
	private int netPosition;
	@CsvCustomBindByName(column = "结算价", converter = ConvertCsvStringToDouble.class)
	private double settlePrice;
	@CsvCustomBindByName(column = "交易日", converter = ConvertCsvStringToInteger.class)
	private int recordDate;
}
