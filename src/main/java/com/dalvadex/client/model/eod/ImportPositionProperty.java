/*
 * Holds one imported position row as JavaFX observable properties, filled from a
 * WukuangPositionModel in the constructor. Each field has a plain getter and setter plus a
 * property accessor, so UI controls can bind to or listen on a property and see later setter
 * calls.
 */
package com.dalvadex.client.model.eod;

import com.dalvadex.client.model.csv.WukuangPositionModel;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class ImportPositionProperty {

	/**
	 * The property objects are never replaced, so bindings made through the accessors stay
	 * attached across every setter call.
	 */
	private StringProperty accountId = new SimpleStringProperty();
	private StringProperty contract = new SimpleStringProperty();
	private IntegerProperty netPosition = new SimpleIntegerProperty();
	private DoubleProperty settlePrice = new SimpleDoubleProperty();
	private IntegerProperty recordDate = new SimpleIntegerProperty();

	/**
	 * Values are copied at construction; later changes to the source model are not seen here
	 * unless the matching setter is called.
	 */
	public ImportPositionProperty(WukuangPositionModel wukuangPositionModel) {
		accountId.set(wukuangPositionModel.getAccountId());
		contract.set(wukuangPositionModel.getContract());
		netPosition.set(wukuangPositionModel.getNetPosition());
		settlePrice.set(wukuangPositionModel.getSettlePrice());
		recordDate.set(wukuangPositionModel.getRecordDate());
	}

	public String getAccountId() {
		return accountId.get();
	}

	public StringProperty accountIdProperty() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId.set(accountId);
	}

	public String getContract() {
		return contract.get();
	}

	public StringProperty contractProperty() {
		return contract;
	}

	public void setContract(String contract) {
		this.contract.set(contract);
	}

	public int getNetPosition() {
		return netPosition.get();
	}

	public IntegerProperty netPositionProperty() {
		return netPosition;
	}

	public void setNetPosition(int netPosition) {
		this.netPosition.set(netPosition);
	}

	public double getSettlePrice() {
		return settlePrice.get();
	}

	public DoubleProperty settlePriceProperty() {
		return settlePrice;
	}

	public void setSettlePrice(double settlePrice) {
		this.settlePrice.set(settlePrice);
	}

	public int getRecordDate() {
		return recordDate.get();
	}

	public IntegerProperty recordDateProperty() {
		return recordDate;
	}

	public void setRecordDate(int recordDate) {
		this.recordDate.set(recordDate);
	}
}
