/*
 * Holds one selectable row for the selection dialog. Underlying, contract, expiration and the tick
 * are JavaFX properties that table columns can bind to, while key, exchange and disabled are plain
 * fields that only hold values for the code reading them. Nothing here ties the key to the other
 * fields, so whoever sets them keeps them in step.
 */
package com.dalvadex.client.model.view;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * One row of the selection dialog: a contract and expiration of an underlying on an exchange.
 * The key is SelectionController.genSelectionKey of those four values; a disabled row is already
 * open in another window and cannot be ticked.
 */
public class SelectionProperty {

    /**
     * Stays null until setKey is called.
     */
    private String key;

    private String exchange;

    /**
     * Being a plain boolean, changing it notifies no listener, unlike selected.
     */
    private boolean disabled;

    /**
     * Starts false, and its listeners fire only when the value actually changes.
     */
    private BooleanProperty selected = new SimpleBooleanProperty();

    /**
     * Holds a null string until set.
     */
    private StringProperty underlying = new SimpleStringProperty();

    private StringProperty contract = new SimpleStringProperty();

    /**
     * Reads 0 until setExpiration is called.
     */
    private IntegerProperty expiration = new SimpleIntegerProperty();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getExchange() {
        return exchange;
    }

    public void setExchange(String exchange) {
        this.exchange = exchange;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public boolean isSelected() {
        return selected.get();
    }

    public BooleanProperty selectedProperty() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected.set(selected);
    }

    public String getUnderlying() {
        return underlying.get();
    }

    public StringProperty underlyingProperty() {
        return underlying;
    }

    public void setUnderlying(String underlying) {
        this.underlying.set(underlying);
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

    public int getExpiration() {
        return expiration.get();
    }

    public IntegerProperty expirationProperty() {
        return expiration;
    }

    public void setExpiration(int expiration) {
        this.expiration.set(expiration);
    }
}
