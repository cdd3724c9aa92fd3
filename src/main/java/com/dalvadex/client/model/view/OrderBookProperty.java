package com.dalvadex.client.model.view;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;

/**
 * First level of the client's own working orders for one product: best bid and ask price with the
 * total quantity at that price. Prices start as NaN, meaning no order on that side yet.
 */
public class OrderBookProperty {

    private DoubleProperty bidPrice = new SimpleDoubleProperty(Double.NaN);

    private IntegerProperty bidSize = new SimpleIntegerProperty();

    private DoubleProperty askPrice = new SimpleDoubleProperty(Double.NaN);

    private IntegerProperty askSize = new SimpleIntegerProperty();

    public double getBidPrice() {
        return bidPrice.get();
    }

    public DoubleProperty bidPriceProperty() {
        return bidPrice;
    }

    public void setBidPrice(double bidPrice) {
        this.bidPrice.set(bidPrice);
    }

    public int getBidSize() {
        return bidSize.get();
    }

    public IntegerProperty bidSizeProperty() {
        return bidSize;
    }

    public void setBidSize(int bidSize) {
        this.bidSize.set(bidSize);
    }

    public double getAskPrice() {
        return askPrice.get();
    }

    public DoubleProperty askPriceProperty() {
        return askPrice;
    }

    public void setAskPrice(double askPrice) {
        this.askPrice.set(askPrice);
    }

    public int getAskSize() {
        return askSize.get();
    }

    public IntegerProperty askSizeProperty() {
        return askSize;
    }

    public void setAskSize(int askSize) {
        this.askSize.set(askSize);
    }
}
