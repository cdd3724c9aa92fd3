/*
 * Combines a portfolio and a position into one row of risk figures for display. The identity
 * columns come from the portfolio and the greek columns from the position, each through an
 * accessor that returns a detached empty property when its source is missing. changePrice binds
 * the three pnl values to whichever price basis the caller picks on the position, while the six
 * risk values are plain properties filled by their setters. setPosition does not rebind anything,
 * so changePrice has to run after the position is set or replaced for pnl to follow the new
 * position.
 */
package com.dalvadex.client.model.view;

import com.dalvadex.client.model.user.PortfolioProperty;
import com.dalvadex.common.messages.PriceSelect;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class PortfolioRiskProperty {

    /**
     * May be null; the id and name accessors then fall back to new empty properties.
     */
    private PortfolioProperty portfolio;

    private PositionProperty position;

    private DoubleProperty positionPnl = new SimpleDoubleProperty();

    private DoubleProperty tradePnl = new SimpleDoubleProperty();

    private DoubleProperty pnl = new SimpleDoubleProperty();

    private DoubleProperty positionPnlRisk = new SimpleDoubleProperty();

    private DoubleProperty tradePnlRisk = new SimpleDoubleProperty();

    private DoubleProperty pnlRisk = new SimpleDoubleProperty();

    private DoubleProperty deltaCashOnePercentRisk = new SimpleDoubleProperty();

    private DoubleProperty vegaCashOnePercentRisk = new SimpleDoubleProperty();

    private DoubleProperty thetaCashOneDayRisk = new SimpleDoubleProperty();

    /**
     * Rebinds pnl, tradePnl and positionPnl together to one of six groups of position properties;
     * each branch takes all three from the same basis so they agree. With no position it returns
     * before unbinding, which leaves any earlier bindings in place.
     */
    public void changePrice(PriceSelect priceSelect) {
        if (position == null) {
            return;
        }

        // Releases the previous sources first. Between unbind and bind the three properties keep
        // the last value they held.
        pnl.unbind();
        tradePnl.unbind();
        positionPnl.unbind();

        // Each test puts the constant on the left of ==, so a null or any unlisted priceSelect
        // falls through to the final else.
        if (PriceSelect.THEO_PRICE_POSITION == priceSelect) {
            pnl.bind(position.mttPnlProperty());
            tradePnl.bind(position.mttTradePnlProperty());
            positionPnl.bind(position.mttPositionPnlProperty());
        } else if (PriceSelect.THEO_PRICE_QUOTE == priceSelect) {
            pnl.bind(position.pricingTheoPnlProperty());
            tradePnl.bind(position.pricingTheoTradePnlProperty());
            positionPnl.bind(position.pricingTheoPositionPnlProperty());
        } else if (PriceSelect.OPPONENT_PRICE == priceSelect) {
            pnl.bind(position.opponentPnlProperty());
            tradePnl.bind(position.opponentTradePnlProperty());
            positionPnl.bind(position.opponentPositionPnlProperty());
        } else if (PriceSelect.SETTLE_PRICE == priceSelect) {
            pnl.bind(position.settlePnlProperty());
            tradePnl.bind(position.settleTradePnlProperty());
            positionPnl.bind(position.settlePositionPnlProperty());
        } else if (PriceSelect.CLOSE_PRICE == priceSelect){
            pnl.bind(position.closePnlProperty());
            tradePnl.bind(position.closeTradePnlProperty());
            positionPnl.bind(position.closePositionPnlProperty());
        } else {
            // Default basis: a priceSelect of null, for example, binds pnl to lastPnlProperty.
            pnl.bind(position.lastPnlProperty());
            tradePnl.bind(position.lastTradePnlProperty());
            positionPnl.bind(position.lastPositionPnlProperty());
        }

    }

    public PortfolioProperty getPortfolio() {
        return portfolio;
    }

    public void setPortfolio(PortfolioProperty portfolio) {
        this.portfolio = portfolio;
    }

    public PositionProperty getPosition() {
        return position;
    }

    public void setPosition(PositionProperty position) {
        this.position = position;
    }

    /**
     * With no portfolio each call returns a new property holding 0. It is not linked to any
     * portfolio set later, so a binding made against it never updates.
     */
    public IntegerProperty idProperty() {
        if (portfolio == null) {
            return new SimpleIntegerProperty();
        }
        return portfolio.idProperty();
    }

    public StringProperty userNameProperty() {
        if (portfolio == null) {
            return new SimpleStringProperty();
        }
        return portfolio.userNameProperty();
    }

    public StringProperty nameProperty() {
        if (portfolio == null) {
            return new SimpleStringProperty();
        }
        return portfolio.nameProperty();
    }



    /**
     * None of the six risk values is bound here; they change only through their setters.
     */
    public double getPositionPnlRisk() {
        return positionPnlRisk.get();
    }

    public DoubleProperty positionPnlRiskProperty() {
        return positionPnlRisk;
    }

    public void setPositionPnlRisk(double positionPnlRisk) {
        this.positionPnlRisk.set(positionPnlRisk);
    }

    public double getTradePnlRisk() {
        return tradePnlRisk.get();
    }

    public DoubleProperty tradePnlRiskProperty() {
        return tradePnlRisk;
    }

    public void setTradePnlRisk(double tradePnlRisk) {
        this.tradePnlRisk.set(tradePnlRisk);
    }

    public double getPnlRisk() {
        return pnlRisk.get();
    }

    public DoubleProperty pnlRiskProperty() {
        return pnlRisk;
    }

    public void setPnlRisk(double pnlRisk) {
        this.pnlRisk.set(pnlRisk);
    }

    public double getDeltaCashOnePercentRisk() {
        return deltaCashOnePercentRisk.get();
    }

    public DoubleProperty deltaCashOnePercentRiskProperty() {
        return deltaCashOnePercentRisk;
    }

    public void setDeltaCashOnePercentRisk(double deltaCashOnePercentRisk) {
        this.deltaCashOnePercentRisk.set(deltaCashOnePercentRisk);
    }

    public double getVegaCashOnePercentRisk() {
        return vegaCashOnePercentRisk.get();
    }

    public DoubleProperty vegaCashOnePercentRiskProperty() {
        return vegaCashOnePercentRisk;
    }

    public void setVegaCashOnePercentRisk(double vegaCashOnePercentRisk) {
        this.vegaCashOnePercentRisk.set(vegaCashOnePercentRisk);
    }

    public double getThetaCashOneDayRisk() {
        return thetaCashOneDayRisk.get();
    }

    public DoubleProperty thetaCashOneDayRiskProperty() {
        return thetaCashOneDayRisk;
    }

    public void setThetaCashOneDayRisk(double thetaCashOneDayRisk) {
        this.thetaCashOneDayRisk.set(thetaCashOneDayRisk);
    }

    /**
     * These three have no setters. While changePrice keeps them bound, a set from outside throws,
     * so they only follow the position.
     */
    public DoubleProperty positionPnlProperty() {
        return positionPnl;
    }

    public DoubleProperty tradePnlProperty() {
        return tradePnl;
    }

    public DoubleProperty pnlProperty() {
        return pnl;
    }

    /**
     * Same fallback as idProperty: a fresh 0.0 property when no position is set, detached from any
     * position set later.
     */
    public DoubleProperty deltaCashOnePercentProperty() {
        if (position == null) {
            return new SimpleDoubleProperty();
        }
        return position.deltaCashOnePercentProperty();
    }

    public DoubleProperty vegaProperty() {
        if (position == null) {
            return new SimpleDoubleProperty();
        }
        return position.vegaProperty();
    }

    public DoubleProperty thetaProperty() {
        if (position == null) {
            return new SimpleDoubleProperty();
        }
        return position.thetaProperty();
    }
}
