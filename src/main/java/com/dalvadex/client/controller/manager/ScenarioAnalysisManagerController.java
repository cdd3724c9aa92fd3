/*
 * Hosts scenario-analysis dialogs as tabs in the generic tab manager window. Each tab is titled
 * from the "ScenarioAnalysis" resource and built by screens.scenarioAnalysisDialog(). Saved state
 * is a JSON list of ScenarioAnalysisWindowParam, one entry per tab in tab order.
 */
package com.dalvadex.client.controller.manager;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.dalvadex.client.controller.ScenarioAnalysisController;
import com.dalvadex.client.core.FXMLDialog;
import com.dalvadex.client.core.StageWindow;
import com.dalvadex.client.model.window.ScenarioAnalysisWindowParam;

import java.util.List;

import javafx.scene.input.KeyEvent;

public class ScenarioAnalysisManagerController extends ManagerController<ScenarioAnalysisController, ScenarioAnalysisWindowParam> {


    @Override
    public String name() {
        return StageWindow.SCENARIO_ANALYSIS_MANAGER.name();
    }

    @Override
    public String tabTitle() {
        return resourceBundle.getString("ScenarioAnalysis");
    }

    @Override
    public FXMLDialog tabDialog() {
        return screens.scenarioAnalysisDialog();
    }

    @Override
    public List<ScenarioAnalysisWindowParam> paramRead(String json) throws JsonProcessingException {
        // The TypeReference keeps the element type so each entry becomes a
        // ScenarioAnalysisWindowParam.
        return mapper.readValue(json, new TypeReference<List<ScenarioAnalysisWindowParam>>() {
        });
    }


    /**
     * No extra keys beyond the shared Ctrl+N and Ctrl+B switching.
     */
    @Override
    public void additionShortcutKeys(KeyEvent keyEvent) {

    }
}
