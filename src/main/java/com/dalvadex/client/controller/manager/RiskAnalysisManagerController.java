/*
 * Hosts risk-analysis dialogs as tabs in the generic tab manager window. Each tab is titled from
 * the "RiskAnalysis" resource and built by screens.riskAnalysisDialog(). Saved state is a JSON
 * list of RiskAnalysisWindowParam, one per tab.
 */
package com.dalvadex.client.controller.manager;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.dalvadex.client.controller.RiskAnalysisController;
import com.dalvadex.client.core.FXMLDialog;
import com.dalvadex.client.core.StageWindow;
import com.dalvadex.client.model.window.RiskAnalysisWindowParam;

import java.util.List;

import javafx.scene.input.KeyEvent;

public class RiskAnalysisManagerController extends ManagerController<RiskAnalysisController, RiskAnalysisWindowParam> {

    @Override
    public String name() {
        return StageWindow.RISK_ANALYSIS_MANAGER.name();
    }

    @Override
    public String tabTitle() {
        return resourceBundle.getString("RiskAnalysis");
    }

    @Override
    public FXMLDialog tabDialog() {
        return screens.riskAnalysisDialog();
    }

    @Override
    public List<RiskAnalysisWindowParam> paramRead(String json) throws JsonProcessingException {
        // The TypeReference keeps the element type so each entry becomes a
        // RiskAnalysisWindowParam.
        return mapper.readValue(json, new TypeReference<List<RiskAnalysisWindowParam>>() {
        });
    }

    /**
     * No extra keys beyond the shared Ctrl+N and Ctrl+B switching.
     */
    @Override
    public void additionShortcutKeys(KeyEvent keyEvent) {

    }
}
