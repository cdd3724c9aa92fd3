/*
 * Holds one row of the price ladder as JavaFX observable properties: own bid quantity, market bid
 * size, price, market ask size and own offer quantity, plus "-" and "+" labels for each side and a
 * plain int index. QuickOrderManager creates the rows and changes their sizes in place through the
 * setters, so anything bound to the ...Property accessors sees each change.
 */
package com.dalvadex.client.module.quickorder;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class QuickOrderProperty {
    private IntegerProperty myOrderBidSize = new SimpleIntegerProperty();
    private IntegerProperty bidSize = new SimpleIntegerProperty();
    private DoubleProperty fastPrice = new SimpleDoubleProperty();
    private IntegerProperty askSize = new SimpleIntegerProperty();
    private IntegerProperty myOrderOfferSize = new SimpleIntegerProperty();
    /**
     * The four labels start as "-" and "+" and change only through their setters.
     */
    private StringProperty bidRemove = new SimpleStringProperty("-");
    private StringProperty bidAdd = new SimpleStringProperty("+");
    private StringProperty askRemove = new SimpleStringProperty("-");
    private StringProperty askAdd = new SimpleStringProperty("+");
    /**
     * Row position counted from the top of the ladder, starting at 1; as a plain int it cannot be
     * observed like the other fields.
     */
    private int index;

    public QuickOrderProperty() {

    }

    /**
     * fastPrice is a boxed Double that is unboxed when passed to setFastPrice, so a null argument
     * throws NullPointerException.
     */
    public QuickOrderProperty(int myOrderBidSize, int bidSize, Double fastPrice, int askSize, int myOrderOfferSize,
            int index) {
        setMyOrderBidSize(myOrderBidSize);
        setBidSize(bidSize);
        setFastPrice(fastPrice);
        setAskSize(askSize);
        setMyOrderOfferSize(myOrderOfferSize);
        this.index = index;
    }

    /**
     * Copies the five numeric values from another row but leaves index and the four labels
     * unchanged; each JavaFX setter notifies listeners only when its value actually changes.
     */
    public void update(QuickOrderProperty updProp) {
        setMyOrderBidSize(updProp.getMyOrderBidSize());
        setBidSize(updProp.getBidSize());
        setFastPrice(updProp.getFastPrice());
        setAskSize(updProp.getAskSize());
        setMyOrderOfferSize(updProp.getMyOrderOfferSize());
    }

    public int getMyOrderBidSize() {
        return myOrderBidSize.get();
    }

    public IntegerProperty myOrderBidSizeProperty() {
        return myOrderBidSize;
    }

    /**
     * Like every setter here, this throws if the property has been bound to another observable,
     * since a bound JavaFX property cannot be set.
     */
    public void setMyOrderBidSize(int myOrderBidSize) {
        this.myOrderBidSize.set(myOrderBidSize);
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

    public double getFastPrice() {
        return fastPrice.get();
    }

    public DoubleProperty fastPriceProperty() {
        return fastPrice;
    }

    public void setFastPrice(double fastPrice) {
        this.fastPrice.set(fastPrice);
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

    public int getMyOrderOfferSize() {
        return myOrderOfferSize.get();
    }

    public IntegerProperty myOrderOfferSizeProperty() {
        return myOrderOfferSize;
    }

    public void setMyOrderOfferSize(int myOrderOfferSize) {
        this.myOrderOfferSize.set(myOrderOfferSize);
    }

    public String getBidRemove() {
        return bidRemove.get();
    }

    public StringProperty bidRemoveProperty() {
        return bidRemove;
    }

    public void setBidRemove(String bidRemove) {
        this.bidRemove.set(bidRemove);
    }

    public String getBidAdd() {
        return bidAdd.get();
    }

    public StringProperty bidAddProperty() {
        return bidAdd;
    }

    public void setBidAdd(String bidAdd) {
        this.bidAdd.set(bidAdd);
    }

    public String getAskRemove() {
        return askRemove.get();
    }

    public StringProperty askRemoveProperty() {
        return askRemove;
    }

    public void setAskRemove(String askRemove) {
        this.askRemove.set(askRemove);
    }

    public String getAskAdd() {
        return askAdd.get();
    }

    public StringProperty askAddProperty() {
        return askAdd;
    }

    public void setAskAdd(String askAdd) {
        this.askAdd.set(askAdd);
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
