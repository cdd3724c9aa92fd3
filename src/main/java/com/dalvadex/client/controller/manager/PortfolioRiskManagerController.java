/*
 * Hosts portfolio-risk dialogs as tabs in the generic tab manager window. Each tab is titled from
 * the "portfolioRisk" resource and built by screens.portfolioRiskDialog(). Saved state is a JSON
 * list of PortfolioRiskWindowParam, one entry per tab in tab order.
 */
package com.dalvadex.client.controller.manager;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.dalvadex.client.controller.PortfolioRiskController;
import com.dalvadex.client.core.FXMLDialog;
import com.dalvadex.client.core.StageWindow;
import com.dalvadex.client.model.window.PortfolioRiskWindowParam;

import java.util.List;

import javafx.scene.input.KeyEvent;

public class PortfolioRiskManagerController extends ManagerController<PortfolioRiskController, PortfolioRiskWindowParam> {

    @Override
    public String name() {
        return StageWindow.PORTFOLIO_RISK_MANAGER.name();
    }

    @Override
    public String tabTitle() {
        return resourceBundle.getString("portfolioRisk");
    }

    @Override
    public FXMLDialog tabDialog() {
        return screens.portfolioRiskDialog();
    }

    @Override
    public List<PortfolioRiskWindowParam> paramRead(String json) throws JsonProcessingException {
        // The TypeReference keeps the element type so each entry becomes a
        // PortfolioRiskWindowParam.
        return mapper.readValue(json, new TypeReference<List<PortfolioRiskWindowParam>>() {
        });
    }


    /**
     * No extra keys beyond the shared Ctrl+N and Ctrl+B switching.
     */
    @Override
    public void additionShortcutKeys(KeyEvent keyEvent) {

    }
}
