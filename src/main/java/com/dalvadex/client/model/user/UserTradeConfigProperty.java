/*
 * Holds a group of on/off switches tied to one underlying and exchange number, as JavaFX boolean
 * properties that UI controls can bind to. Six of the switches can be set together through
 * batchUpdate, while underlyingCheck is only set on its own. The underlying and exchangeNo values
 * are plain fields and fire no change events.
 */
package com.dalvadex.client.model.user;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

public class UserTradeConfigProperty {

    /**
     * Plain fields with no property accessors; both are null until set, and changing them notifies
     * nothing.
     */
    private String underlying;
    private String exchangeNo;

    /**
     * Kept apart from the other switches: batchUpdate never touches it, so its value survives a
     * batch update.
     */
    private BooleanProperty underlyingCheck = new SimpleBooleanProperty();

    private BooleanProperty baseTradingQuote = new SimpleBooleanProperty();
    private BooleanProperty baseTradingEe = new SimpleBooleanProperty();

    private BooleanProperty marketMakerQuote = new SimpleBooleanProperty();
    private BooleanProperty marketMakerEe = new SimpleBooleanProperty();
    private BooleanProperty marketMakerRsp = new SimpleBooleanProperty();

    private BooleanProperty manualOrder = new SimpleBooleanProperty();

    /**
     * Sets the six switches to one value in the order written, each set firing its own listeners
     * only if that switch changes. A listener on an early switch therefore still sees the later
     * switches holding their old values. underlyingCheck, underlying and exchangeNo are left
     * unchanged. Example: with baseTradingQuote true and the other five false, batchUpdate(true)
     * notifies listeners on those five and none on baseTradingQuote.
     */
    public void batchUpdate(boolean value) {
        baseTradingQuote.set(value);
        baseTradingEe.set(value);
        marketMakerQuote.set(value);
        marketMakerEe.set(value);
        marketMakerRsp.set(value);
        manualOrder.set(value);
    }

    public String getUnderlying() {
        return underlying;
    }

    public void setUnderlying(String underlying) {
        this.underlying = underlying;
    }

    public String getExchangeNo() {
        return exchangeNo;
    }

    public void setExchangeNo(String exchangeNo) {
        this.exchangeNo = exchangeNo;
    }

    public boolean isUnderlyingCheck() {
        return underlyingCheck.get();
    }

    /**
     * Returns the live property, so a bound control and this object share one value, and the same
     * holds for each xxxProperty() accessor below.
     */
    public BooleanProperty underlyingCheckProperty() {
        return underlyingCheck;
    }

    public void setUnderlyingCheck(boolean underlyingCheck) {
        this.underlyingCheck.set(underlyingCheck);
    }

    public boolean isBaseTradingQuote() {
        return baseTradingQuote.get();
    }

    public BooleanProperty baseTradingQuoteProperty() {
        return baseTradingQuote;
    }

    public void setBaseTradingQuote(boolean baseTradingQuote) {
        this.baseTradingQuote.set(baseTradingQuote);
    }

    public boolean isBaseTradingEe() {
        return baseTradingEe.get();
    }

    public BooleanProperty baseTradingEeProperty() {
        return baseTradingEe;
    }

    public void setBaseTradingEe(boolean baseTradingEe) {
        this.baseTradingEe.set(baseTradingEe);
    }

    public boolean isMarketMakerQuote() {
        return marketMakerQuote.get();
    }

    public BooleanProperty marketMakerQuoteProperty() {
        return marketMakerQuote;
    }

    public void setMarketMakerQuote(boolean marketMakerQuote) {
        this.marketMakerQuote.set(marketMakerQuote);
    }

    public boolean isMarketMakerEe() {
        return marketMakerEe.get();
    }

    public BooleanProperty marketMakerEeProperty() {
        return marketMakerEe;
    }

    public void setMarketMakerEe(boolean marketMakerEe) {
        this.marketMakerEe.set(marketMakerEe);
    }

    public boolean isMarketMakerRsp() {
        return marketMakerRsp.get();
    }

    public BooleanProperty marketMakerRspProperty() {
        return marketMakerRsp;
    }

    public void setMarketMakerRsp(boolean marketMakerRsp) {
        this.marketMakerRsp.set(marketMakerRsp);
    }

    public boolean isManualOrder() {
        return manualOrder.get();
    }

    public BooleanProperty manualOrderProperty() {
        return manualOrder;
    }

    public void setManualOrder(boolean manualOrder) {
        this.manualOrder.set(manualOrder);
    }
}
