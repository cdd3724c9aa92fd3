/*
 * Holds one future's row for a scenario view as JavaFX properties: a selected flag, exchange,
 * contract, expiration, valuation, preSettle and the opt-named fields, plus an optional
 * top-of-book source for the market value. Every value except the top of book has a getter, a
 * setter and a property accessor that returns the live property. Equality and hashing use only
 * contract and optExpiration, so two rows that differ in any other field count as the same.
 */
package com.dalvadex.client.model.view;

import java.util.Objects;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class ScenarioFutureProperty {

    private BooleanProperty selected = new SimpleBooleanProperty();

    private StringProperty exchange = new SimpleStringProperty();

    private StringProperty contract = new SimpleStringProperty();

    private IntegerProperty expiration = new SimpleIntegerProperty();

    private DoubleProperty valuation = new SimpleDoubleProperty();

    /**
     * Optional; while it is null, marketProperty falls back to a new empty property.
     */
    private TopOfBookProperty topOfBook;

    private DoubleProperty preSettle = new SimpleDoubleProperty();

    private StringProperty optExchange = new SimpleStringProperty();

    private IntegerProperty optExpiration = new SimpleIntegerProperty();

    private IntegerProperty optDtm = new SimpleIntegerProperty();

    public boolean isSelected() {
        return selected.get();
    }

    public BooleanProperty selectedProperty() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected.set(selected);
    }

    public String getExchange() {
        return exchange.get();
    }

    public StringProperty exchangeProperty() {
        return exchange;
    }

    public void setExchange(String exchange) {
        this.exchange.set(exchange);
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

    public double getValuation() {
        return valuation.get();
    }

    public DoubleProperty valuationProperty() {
        return valuation;
    }

    public void setValuation(double valuation) {
        this.valuation.set(valuation);
    }

    /**
     * Returns the top of book's lastPx property itself, so a binding follows its live updates.
     * Without a top of book each call gives a fresh 0.0 property that stays detached even after
     * setTopOfBook.
     */
    public DoubleProperty marketProperty() {
        if (topOfBook == null) {
            return new SimpleDoubleProperty();
        }
        return topOfBook.lastPxProperty();
    }

    public TopOfBookProperty getTopOfBook() {
        return topOfBook;
    }

    /**
     * Does not change properties that marketProperty has already handed out; callers have to ask
     * for marketProperty again after this.
     */
    public void setTopOfBook(TopOfBookProperty topOfBook) {
        this.topOfBook = topOfBook;
    }

    public double getPreSettle() {
        return preSettle.get();
    }

    public DoubleProperty preSettleProperty() {
        return preSettle;
    }

    public void setPreSettle(double preSettle) {
        this.preSettle.set(preSettle);
    }

    public String getOptExchange() {
        return optExchange.get();
    }

    public StringProperty optExchangeProperty() {
        return optExchange;
    }

    public void setOptExchange(String optExchange) {
        this.optExchange.set(optExchange);
    }

    public int getOptExpiration() {
        return optExpiration.get();
    }

    public IntegerProperty optExpirationProperty() {
        return optExpiration;
    }

    public void setOptExpiration(int optExpiration) {
        this.optExpiration.set(optExpiration);
    }

    public int getOptDtm() {
        return optDtm.get();
    }

    public IntegerProperty optDtmProperty() {
        return optDtm;
    }

    public void setOptDtm(int optDtm) {
        this.optDtm.set(optDtm);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass rather than instanceof, so a subclass instance never equals a plain
        // ScenarioFutureProperty.
        if (o == null || getClass() != o.getClass()) return false;
        // Two rows with contract "A" and optExpiration 5 are equal even if exchange or valuation
        // differ; a null contract matches only another null.
        ScenarioFutureProperty that = (ScenarioFutureProperty) o;
        // compare the held values, not the property wrappers
        return Objects.equals(getContract(), that.getContract()) && getOptExpiration() == that.getOptExpiration();
    }

    @Override
    public int hashCode() {
        // Hashes the same two values that equals compares, so equal rows share a hash. setContract
        // and setOptExpiration change both, so a row must not be changed while it sits in a
        // hash-based set or serves as a map key.
        return Objects.hash(getContract(), getOptExpiration());
    }
}
