package com.dalvadex.client.model.view;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

/**
 * Running state of one strategy as last reported by the trading engine. A strategy not yet
 * reported counts as stopped.
 */
public class StrategyInfoProperty {

    private int strategyId;

    private BooleanProperty isRunning = new SimpleBooleanProperty();

    public int getStrategyId() {
        return strategyId;
    }

    public void setStrategyId(int strategyId) {
        this.strategyId = strategyId;
    }

    public boolean isIsRunning() {
        return isRunning.get();
    }

    public BooleanProperty isRunningProperty() {
        return isRunning;
    }

    public void setIsRunning(boolean isRunning) {
        this.isRunning.set(isRunning);
    }
}
