/*
 * Provides the tabbed multi-window container for VolatilityAnalysisController windows. It supplies
 * the StageWindow name, the localized "Volatility_Analysis" tab title and the dialog factory for
 * new tabs, and it reads a JSON array back into VolatilityAnalysisWindowParam objects.
 */
package com.dalvadex.client.controller.manager;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.dalvadex.client.controller.VolatilityAnalysisController;
import com.dalvadex.client.core.FXMLDialog;
import com.dalvadex.client.core.StageWindow;
import com.dalvadex.client.model.window.VolatilityAnalysisWindowParam;

import java.util.List;

import javafx.scene.input.KeyEvent;

/**
 * 波动率分析 多屏 tab window 管理类
 */
public class VolatilityAnalysisManagerController extends ManagerController<VolatilityAnalysisController, VolatilityAnalysisWindowParam> {


    @Override
    public String name() {
        return StageWindow.VOLATILITY_ANALYSIS_MANAGER.name();
    }

    @Override
    public String tabTitle() {
        return resourceBundle.getString("Volatility_Analysis");
    }

    @Override
    public FXMLDialog tabDialog() {
        return screens.volatilityAnalysisDialog();
    }

    @Override
    public List<VolatilityAnalysisWindowParam> paramRead(String params) throws JsonProcessingException {
        // The anonymous TypeReference subclass keeps the generic list type at runtime, so Jackson
        // does not fall back to maps.
        return mapper.readValue(params, new TypeReference<List<VolatilityAnalysisWindowParam>>() {
        });
    }

    /**
     * No extra shortcuts are handled for these tabs.
     */
    @Override
    public void additionShortcutKeys(KeyEvent e) {
        //no shortcut key
    }
}
