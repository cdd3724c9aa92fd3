/*
 * Holds the auto-fitting settings for one contract. These are an observable auto switch and
 * last-update text, plain exchange, underlying, contract and expiration values, a
 * VolatilityController reference, and seven CheckParam entries. Each CheckParam pairs a named
 * numeric value with an on/off flag, and it can also carry the spinner and check box that edit
 * them. Equality and hashing rest only on exchange, underlying and contract, so one instance can
 * stand for a contract in hash-based collections.
 */
package com.dalvadex.client.model.view;

import com.dalvadex.client.controller.VolatilityController;

import java.util.Objects;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Spinner;
import lombok.Data;

public class VolatilityAutoFittingProperty {

    /**
     * This is a BooleanProperty so a control can bind to it. The isIsAuto, isAutoProperty and
     * setIsAuto accessors follow the JavaFX naming pattern for a property called isAuto.
     */
    private BooleanProperty isAuto = new SimpleBooleanProperty();

    private String exchange;

    private String underlying;

    private String contract;

    private int expiration;

    private StringProperty lastUpdate = new SimpleStringProperty();


    private VolatilityController volatilityController;

    private CheckParam interestRate;

    private CheckParam volatilityReference;

    private CheckParam slopeRef;

    private CheckParam putCurv;

    private CheckParam callCurv;

    private CheckParam dnCutoff;

    private CheckParam upCutoff;


    @Data
    public static class CheckParam {
        private CheckParamName name;
        private double value;
        private boolean open;
        private Spinner<Double> valueSpinner;
        private CheckBox openCheckBox;

        /**
         * Leaves valueSpinner and openCheckBox null; callers assign them through their setters
         * before using them.
         */
        public CheckParam(CheckParamName name, double value, boolean open) {
            this.name = name;
            this.value = value;
            this.open = open;
        }
    }

    /**
     * Has one constant per CheckParam field of the outer class, spelled the same way.
     */
    public enum CheckParamName {
        interestRate,
        volatilityReference,
        slopeRef,
        putCurv,
        callCurv,
        dnCutoff,
        upCutoff

    }


    public int getExpiration() {
        return expiration;
    }

    public void setExpiration(int expiration) {
        this.expiration = expiration;
    }

    public VolatilityController getVolatilityController() {
        return volatilityController;
    }

    public void setVolatilityController(VolatilityController volatilityController) {
        this.volatilityController = volatilityController;
    }

    public CheckParam getInterestRate() {
        return interestRate;
    }

    public void setInterestRate(CheckParam interestRate) {
        this.interestRate = interestRate;
    }

    public CheckParam getVolatilityReference() {
        return volatilityReference;
    }

    public void setVolatilityReference(CheckParam volatilityReference) {
        this.volatilityReference = volatilityReference;
    }

    public CheckParam getSlopeRef() {
        return slopeRef;
    }

    public void setSlopeRef(CheckParam slopeRef) {
        this.slopeRef = slopeRef;
    }

    public CheckParam getPutCurv() {
        return putCurv;
    }

    public void setPutCurv(CheckParam putCurv) {
        this.putCurv = putCurv;
    }

    public CheckParam getCallCurv() {
        return callCurv;
    }

    public void setCallCurv(CheckParam callCurv) {
        this.callCurv = callCurv;
    }

    public CheckParam getDnCutoff() {
        return dnCutoff;
    }

    public void setDnCutoff(CheckParam dnCutoff) {
        this.dnCutoff = dnCutoff;
    }

    public CheckParam getUpCutoff() {
        return upCutoff;
    }

    public void setUpCutoff(CheckParam upCutoff) {
        this.upCutoff = upCutoff;
    }

    public boolean isIsAuto() {
        return isAuto.get();
    }

    public BooleanProperty isAutoProperty() {
        return isAuto;
    }

    public void setIsAuto(boolean isAuto) {
        this.isAuto.set(isAuto);
    }

    public String getExchange() {
        return exchange;
    }

    public void setExchange(String exchange) {
        this.exchange = exchange;
    }

    public String getUnderlying() {
        return underlying;
    }

    public void setUnderlying(String underlying) {
        this.underlying = underlying;
    }

    public String getContract() {
        return contract;
    }

    public void setContract(String contract) {
        this.contract = contract;
    }

    public String getLastUpdate() {
        return lastUpdate.get();
    }

    public StringProperty lastUpdateProperty() {
        return lastUpdate;
    }

    public void setLastUpdate(String lastUpdate) {
        this.lastUpdate.set(lastUpdate);
    }


    /**
     * Two instances are equal when exchange, underlying and contract match, even if expiration,
     * isAuto or any CheckParam differs. Null fields match each other, and the getClass test keeps
     * subclasses from being equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        VolatilityAutoFittingProperty that = (VolatilityAutoFittingProperty) o;
        return Objects.equals(exchange, that.exchange) &&
                Objects.equals(underlying, that.underlying) &&
                Objects.equals(contract, that.contract);
    }

    /**
     * Hashes the same three fields as equals. Changing any of them while the instance sits in a
     * hash-based collection leaves the instance stored under its old hash.
     */
    @Override
    public int hashCode() {

        return Objects.hash(exchange, underlying, contract);
    }
}
