/*
 * Hosts market-data dialogs as tabs in the generic tab manager window. Each tab is titled from the
 * "MarketData" resource and built by screens.marketDataDialog(). Saved window state is a JSON list
 * with one FutureMarketWindowParam per tab.
 */
package com.dalvadex.client.controller.manager;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.dalvadex.client.controller.MarketDataController;
import com.dalvadex.client.core.FXMLDialog;
import com.dalvadex.client.core.StageWindow;
import com.dalvadex.client.model.window.FutureMarketWindowParam;

import java.util.List;

import javafx.scene.input.KeyEvent;

public class FuturesMarketDataManagerController extends ManagerController<MarketDataController, FutureMarketWindowParam> {

    @Override
    public String name() {
        return StageWindow.FUTURES_MARKET_DATA_MANAGER.name();
    }

    @Override
    public String tabTitle() {
        return resourceBundle.getString("MarketData");
    }

    @Override
    public FXMLDialog tabDialog() {
        return screens.marketDataDialog();
    }

    @Override
    public List<FutureMarketWindowParam> paramRead(String json) throws JsonProcessingException {
        // The anonymous TypeReference keeps the list's element type, so Jackson builds
        // FutureMarketWindowParam objects, not maps.
        return mapper.readValue(json, new TypeReference<List<FutureMarketWindowParam>>() {
        });
    }


    /**
     * Left empty, so only the shared Ctrl+N and Ctrl+B tab switching applies.
     */
    @Override
    public void additionShortcutKeys(KeyEvent keyEvent) {

    }
}
