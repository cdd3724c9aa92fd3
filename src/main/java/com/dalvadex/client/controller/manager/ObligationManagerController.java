/*
 * Hosts exchange-requirement (obligation) dialogs as tabs in the generic tab manager window. Each
 * tab is titled from the "ExchangeRequirements" resource and built by screens.obligationDialog().
 * Saved state is a JSON list of ObligationWindowParam.
 */
package com.dalvadex.client.controller.manager;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.dalvadex.client.controller.ObligationController;
import com.dalvadex.client.core.FXMLDialog;
import com.dalvadex.client.core.StageWindow;
import com.dalvadex.client.model.window.ObligationWindowParam;

import java.util.List;

import javafx.scene.input.KeyEvent;

public class ObligationManagerController extends ManagerController<ObligationController, ObligationWindowParam> {

    @Override
    public String name() {
        return StageWindow.OBLIGATION_MANAGER.name();
    }

    @Override
    public String tabTitle() {
        return resourceBundle.getString("ExchangeRequirements");
    }

    @Override
    public FXMLDialog tabDialog() {
        return screens.obligationDialog();
    }

    @Override
    public List<ObligationWindowParam> paramRead(String json) throws JsonProcessingException {
        // The TypeReference keeps the element type so Jackson builds ObligationWindowParam entries
        // rather than maps.
        return mapper.readValue(json, new TypeReference<List<ObligationWindowParam>>() {
        });
    }


    /**
     * No extra keys beyond the shared Ctrl+N and Ctrl+B switching.
     */
    @Override
    public void additionShortcutKeys(KeyEvent keyEvent) {

    }
}
