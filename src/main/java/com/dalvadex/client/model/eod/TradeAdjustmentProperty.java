/*
 * Mutable row model for a position adjustment, holding contract, net position, user and portfolio
 * names, record date and settle price as JavaFX properties for binding. There is no explicit
 * constructor, so a new instance starts with null strings and zero numbers until its setters are
 * called.
 */
package com.dalvadex.client.model.eod;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class TradeAdjustmentProperty {
	/**
	 * The user and portfolio ids are plain ints rather than properties: setting them notifies no
	 * listener, and they stay 0 until set.
	 */
	private int userId;
	private int portfolioId;
	private StringProperty contract = new SimpleStringProperty();
	private IntegerProperty netPosition = new SimpleIntegerProperty();
	/**
	 * Name shown alongside the id; nothing here keeps user and userId, or portfolio and
	 * portfolioId, in step, so callers must set both.
	 */
	private StringProperty user = new SimpleStringProperty();
	private StringProperty portfolio = new SimpleStringProperty();
	private IntegerProperty recordDate = new SimpleIntegerProperty();
	private DoubleProperty settlePrice = new SimpleDoubleProperty();

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public int getPortfolioId() {
		return portfolioId;
	}

	public void setPortfolioId(int portfolioId) {
		this.portfolioId = portfolioId;
	}

	public String getContract() {
		return contract.get();
	}

	/**
	 * Returns the live property object, so a binding to it tracks every later setContract call.
	 */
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

	public String getUser() {
		return user.get();
	}

	public StringProperty userProperty() {
		return user;
	}

	public void setUser(String user) {
		this.user.set(user);
	}

	public String getPortfolio() {
		return portfolio.get();
	}

	public StringProperty portfolioProperty() {
		return portfolio;
	}

	public void setPortfolio(String portfolio) {
		this.portfolio.set(portfolio);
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

	public double getSettlePrice() {
		return settlePrice.get();
	}

	public DoubleProperty settlePriceProperty() {
		return settlePrice;
	}

	public void setSettlePrice(double settlePrice) {
		this.settlePrice.set(settlePrice);
	}

}
