/*
 * Keeps the live top-of-book and session statistics for one product as JavaFX observable
 * properties that views bind to, plus a few plain fields for instrument details. Callers write raw
 * values through the setters and then call setOther. setOther reads the last price, the previous
 * settlement, both sides of the book and tickSize to fill in priceChange, priceFluctuation and
 * widthTick. Those derived values are not bound to their inputs, so they refresh only when
 * setOther runs again after the inputs change. Prices that may be absent start as NaN, while
 * counts and the remaining prices start at 0.
 */
package com.dalvadex.client.model.view;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Lombok generates toString over every field, so the output shows each property object's own
 * string form rather than just its value.
 */
@ToString
public class TopOfBookProperty {

    /**
     * NaN marks a bid not yet received; setOther does not look at it and computes a width only
     * when both sizes are positive.
     */
    private DoubleProperty bidPrice = new SimpleDoubleProperty(Double.NaN);

    private IntegerProperty bidSize = new SimpleIntegerProperty();

    /**
     * setOther skips the change calculation while this is still NaN or 0.
     */
    private DoubleProperty lastPx = new SimpleDoubleProperty(Double.NaN);

    private DoubleProperty offerPrice = new SimpleDoubleProperty(Double.NaN);

    private IntegerProperty offerSize = new SimpleIntegerProperty();

    private IntegerProperty status = new SimpleIntegerProperty();

    /**
     * Set by setOther to the bid/offer spread in whole ticks, or to "--" when either side has no
     * size.
     */
    private StringProperty widthTick = new SimpleStringProperty();

    private StringProperty productId = new SimpleStringProperty();

    private StringProperty securityDesc = new SimpleStringProperty();

    private DoubleProperty priceChange = new SimpleDoubleProperty();

    private DoubleProperty priceFluctuation = new SimpleDoubleProperty();

    private DoubleProperty highPx = new SimpleDoubleProperty(Double.NaN);

    private DoubleProperty lowPx = new SimpleDoubleProperty(Double.NaN);

    private IntegerProperty volume = new SimpleIntegerProperty();

    private DoubleProperty openPx = new SimpleDoubleProperty(Double.NaN);

    /**
     * These prices default to 0 rather than NaN, so an unset value reads as zero.
     */
    private DoubleProperty minPrice = new SimpleDoubleProperty();

    private DoubleProperty maxPrice = new SimpleDoubleProperty();

    private DoubleProperty prevClose = new SimpleDoubleProperty();

    /**
     * A value of 0 here, the default, makes setOther leave priceChange and priceFluctuation
     * untouched, since it would be the divisor.
     */
    private DoubleProperty prevSettlement = new SimpleDoubleProperty();

    private DoubleProperty closePx = new SimpleDoubleProperty();

    private DoubleProperty avgPx = new SimpleDoubleProperty();

    private DoubleProperty upperLimitPrice = new SimpleDoubleProperty();

    private DoubleProperty lowerLimitPrice = new SimpleDoubleProperty();

    private DoubleProperty settlementPx = new SimpleDoubleProperty();

    private LongProperty marketUpdateTime = new SimpleLongProperty();

    /**
     * Open position is a double here, while SettlementDataProperty keeps it as an int.
     */
    private DoubleProperty openPosition = new SimpleDoubleProperty();

    /**
     * maturityDate, tickSize and productGroup are plain fields, not properties, so changing them
     * fires no listeners.
     */
    @Setter
    @Getter
    private int maturityDate;

    /**
     * Used as the divisor in setOther's width calculation, so it must be set to the instrument's
     * nonzero tick before setOther is called.
     */
    @Setter
    @Getter
    private double tickSize;

    @Setter
    @Getter
    public String productGroup;

    // Derives the change against the previous settlement and the bid/offer width in ticks.
    public void setOther() {

        // Read once and reused for both the change and the percentage.
        final double prevSettlementVal = prevSettlement.get();

        // lastPx must be non-NaN and nonzero, and prevSettlement must be nonzero; otherwise the
        // earlier priceChange and priceFluctuation stay as they were rather than being reset.
        if(!Double.isNaN(lastPx.get()) && !Double.isNaN(lastPx.get())
                && lastPx.get() != 0 && prevSettlementVal != 0){

            setPriceChange(lastPx.get() - prevSettlementVal);
            // Percentage against the previous settlement: lastPx 102.5 and prevSettlement 100 give
            // a change of 2.5 and a fluctuation of 2.5.
            setPriceFluctuation(((lastPx.get() - prevSettlementVal) * 100) / prevSettlementVal);
        }

        // Positive sizes on both sides mean both a bid and an offer are quoted, so a width can be
        // shown.
        if(bidSize.get() > 0 && offerSize.get() > 0){
            // The spread is divided by tickSize and rounded to the nearest whole tick: bid 99.5,
            // offer 100.0 and tickSize 0.25 give 0.5 / 0.25 = 2, shown as "2".
            widthTick.set(String.valueOf((int) Math.round((offerPrice.get() - bidPrice.get())/ tickSize)));
        }else{
            // Placeholder text shown when one side of the book has no size.
            widthTick.set("--");
        }
    }

    public void setBidSize(int bidSize) {
        // Each setter stores only the raw value; derived fields change only when setOther is
        // called afterwards.
        this.bidSize.set(bidSize);
    }

    public IntegerProperty bidSizeProperty() {
        return bidSize;
    }

    public IntegerProperty offerSizeProperty() {
        return offerSize;
    }

    public void setOfferSize(int offerSize) {
        this.offerSize.set(offerSize);
    }

    public IntegerProperty volumeProperty() {
        return volume;
    }

    public void setVolume(int volume) {
        this.volume.set(volume);
    }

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

    public int getStatus() {
        return status.get();
    }

    public IntegerProperty statusProperty() {
        return status;
    }

    public void setStatus(int status) {
        this.status.set(status);
    }

    public double getOfferPrice() {
        return offerPrice.get();
    }

    public DoubleProperty offerPriceProperty() {
        return offerPrice;
    }

    public void setOfferPrice(double offerPrice) {
        this.offerPrice.set(offerPrice);
    }

    public int getOfferSize() {
        return offerSize.get();
    }

    public double getLastPx() {
        return lastPx.get();
    }

    public DoubleProperty lastPxProperty() {
        return lastPx;
    }

    public void setLastPx(double lastPx) {
        this.lastPx.set(lastPx);
    }

    public double getHighPx() {
        return highPx.get();
    }

    public DoubleProperty highPxProperty() {
        return highPx;
    }

    public void setHighPx(double highPx) {
        this.highPx.set(highPx);
    }

    public double getMinPrice() {
        return minPrice.get();
    }

    public DoubleProperty minPriceProperty() {
        return minPrice;
    }

    public void setMinPrice(double minPrice) {
        this.minPrice.set(minPrice);
    }

    public double getMaxPrice() {
        return maxPrice.get();
    }

    public DoubleProperty maxPriceProperty() {
        return maxPrice;
    }

    public void setMaxPrice(double maxPrice) {
        this.maxPrice.set(maxPrice);
    }

    public long getMarketUpdateTime() {
        return marketUpdateTime.get();
    }

    public LongProperty marketUpdateTimeProperty() {
        return marketUpdateTime;
    }

    public void setMarketUpdateTime(long marketUpdateTime) {
        this.marketUpdateTime.set(marketUpdateTime);
    }

    public int getVolume() {
        return volume.get();
    }

    public double getLowPx() {
        return lowPx.get();
    }

    public DoubleProperty lowPxProperty() {
        return lowPx;
    }

    public void setLowPx(double lowPx) {
        this.lowPx.set(lowPx);
    }

    public double getOpenPx() {
        return openPx.get();
    }

    public DoubleProperty openPxProperty() {
        return openPx;
    }

    public void setOpenPx(double openPx) {
        this.openPx.set(openPx);
    }

    public String getProductId() {
        return productId.get();
    }

    public StringProperty productIdProperty() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId.set(productId);
    }

    public String getSecurityDesc() {
        return securityDesc.get();
    }

    public StringProperty securityDescProperty() {
        return securityDesc;
    }

    public void setSecurityDesc(String securityDesc) {
        this.securityDesc.set(securityDesc);
    }

    public double getPrevClose() {
        return prevClose.get();
    }

    public DoubleProperty prevCloseProperty() {
        return prevClose;
    }

    public void setPrevClose(double prevClose) {
        this.prevClose.set(prevClose);
    }

    public double getPrevSettlement() {
        return prevSettlement.get();
    }

    public DoubleProperty prevSettlementProperty() {
        return prevSettlement;
    }

    /**
     * Changing this does not recompute priceChange or priceFluctuation until setOther runs.
     */
    public void setPrevSettlement(double prevSettlement) {
        this.prevSettlement.set(prevSettlement);
    }

    public double getPriceChange() {
        return priceChange.get();
    }

    public DoubleProperty priceChangeProperty() {
        return priceChange;
    }

    public void setPriceChange(double priceChange) {
        this.priceChange.set(priceChange);
    }

    public double getPriceFluctuation() {
        return priceFluctuation.get();
    }

    public DoubleProperty priceFluctuationProperty() {
        return priceFluctuation;
    }

    public void setPriceFluctuation(double priceFluctuation) {
        this.priceFluctuation.set(priceFluctuation);
    }

    public double getOpenPosition() {
        return openPosition.get();
    }

    public DoubleProperty openPositionProperty() {
        return openPosition;
    }

    public void setOpenPosition(double openPosition) {
        this.openPosition.set(openPosition);
    }


    public double getClosePx() {
        return closePx.get();
    }

    public DoubleProperty closePxProperty() {
        return closePx;
    }

    public void setClosePx(double closePx) {
        this.closePx.set(closePx);
    }

    public double getSettlementPx() {
        return settlementPx.get();
    }

    public DoubleProperty settlementPxProperty() {
        return settlementPx;
    }

    public void setSettlementPx(double settlementPx) {
        this.settlementPx.set(settlementPx);
    }

    public String getWidthTick() {
        return widthTick.get();
    }

    public StringProperty widthTickProperty() {
        return widthTick;
    }

    /**
     * Direct writes here are overwritten by the next setOther call, which sets widthTick in both
     * of its branches.
     */
    public void setWidthTick(String widthTick) {
        this.widthTick.set(widthTick);
    }

    public double getAvgPx() {
        return avgPx.get();
    }

    public DoubleProperty avgPxProperty() {
        return avgPx;
    }

    public void setAvgPx(double avgPx) {
        this.avgPx.set(avgPx);
    }

    public double getUpperLimitPrice() {
        return upperLimitPrice.get();
    }

    public DoubleProperty upperLimitPriceProperty() {
        return upperLimitPrice;
    }

    public void setUpperLimitPrice(double upperLimitPrice) {
        this.upperLimitPrice.set(upperLimitPrice);
    }

    public double getLowerLimitPrice() {
        return lowerLimitPrice.get();
    }

    public DoubleProperty lowerLimitPriceProperty() {
        return lowerLimitPrice;
    }

    public void setLowerLimitPrice(double lowerLimitPrice) {
        this.lowerLimitPrice.set(lowerLimitPrice);
    }
}
