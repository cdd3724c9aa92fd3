/*
 * Holds one product's settlement figures as JavaFX observable properties that views can bind to.
 * Each value has a plain getter and setter that read and write the underlying property. Each also
 * has a Property accessor that hands out the live property object itself, so bindings see every
 * later setter call. Unset prices and counts read as 0, and the product id reads as null.
 */
package com.dalvadex.client.model.view;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class SettlementDataProperty {

    private StringProperty productId = new SimpleStringProperty();

    /**
     * Prices default to 0.0 rather than NaN, so an unset price reads the same as a real zero
     * price.
     */
    private DoubleProperty openPrice = new SimpleDoubleProperty();

    private DoubleProperty highPrice = new SimpleDoubleProperty();

    private DoubleProperty lowPrice = new SimpleDoubleProperty();

    private DoubleProperty closePrice = new SimpleDoubleProperty();

    private DoubleProperty settlePrice = new SimpleDoubleProperty();

    private DoubleProperty totalValueTraded = new SimpleDoubleProperty();

    private IntegerProperty totalVolumeTraded = new SimpleIntegerProperty();

    private IntegerProperty openPosition = new SimpleIntegerProperty();

    public String getProductId() {
        return productId.get();
    }

    /**
     * Returns the same property instance on every call, so a listener or binding attached to it
     * follows later setProductId changes.
     */
    public StringProperty productIdProperty() {
        return productId;
    }

    public void setProductId(String productId) {
        // Like every setter here, this notifies listeners only when the new value differs, and
        // throws if the property has been bound to another observable.
        this.productId.set(productId);
    }

    public double getOpenPrice() {
        return openPrice.get();
    }

    public DoubleProperty openPriceProperty() {
        return openPrice;
    }

    public void setOpenPrice(double openPrice) {
        this.openPrice.set(openPrice);
    }

    public double getHighPrice() {
        return highPrice.get();
    }

    public DoubleProperty highPriceProperty() {
        return highPrice;
    }

    public void setHighPrice(double highPrice) {
        this.highPrice.set(highPrice);
    }

    public double getLowPrice() {
        return lowPrice.get();
    }

    public DoubleProperty lowPriceProperty() {
        return lowPrice;
    }

    public void setLowPrice(double lowPrice) {
        this.lowPrice.set(lowPrice);
    }

    public double getClosePrice() {
        return closePrice.get();
    }

    public DoubleProperty closePriceProperty() {
        return closePrice;
    }

    public void setClosePrice(double closePrice) {
        this.closePrice.set(closePrice);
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

    public double getTotalValueTraded() {
        return totalValueTraded.get();
    }

    public DoubleProperty totalValueTradedProperty() {
        return totalValueTraded;
    }

    public void setTotalValueTraded(double totalValueTraded) {
        this.totalValueTraded.set(totalValueTraded);
    }

    public int getTotalVolumeTraded() {
        return totalVolumeTraded.get();
    }

    public IntegerProperty totalVolumeTradedProperty() {
        return totalVolumeTraded;
    }

    /**
     * The int argument is stored as it is; a negative count is not rejected.
     */
    public void setTotalVolumeTraded(int totalVolumeTraded) {
        this.totalVolumeTraded.set(totalVolumeTraded);
    }

    public int getOpenPosition() {
        return openPosition.get();
    }

    /**
     * Open position is an int here, unlike the double open position kept on the top-of-book model.
     */
    public IntegerProperty openPositionProperty() {
        return openPosition;
    }

    public void setOpenPosition(int openPosition) {
        this.openPosition.set(openPosition);
    }

}
