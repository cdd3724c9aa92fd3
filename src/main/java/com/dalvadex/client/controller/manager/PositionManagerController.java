/*
 * Hosts position dialogs as tabs in the generic tab manager window. Each tab is titled from the
 * "position2" resource and built by screens.positionDialog(). Saved state is a JSON list of
 * PositionWindowParam, one per tab.
 */
package com.dalvadex.client.controller.manager;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.dalvadex.client.controller.PositionController;
import com.dalvadex.client.core.FXMLDialog;
import com.dalvadex.client.core.StageWindow;
import com.dalvadex.client.model.window.PositionWindowParam;

import java.util.List;

import javafx.scene.input.KeyEvent;

public class PositionManagerController extends ManagerController<PositionController, PositionWindowParam> {


    @Override
    public String name() {
        return StageWindow.POSITION_MANAGER.name();
    }

    @Override
    public String tabTitle() {
        return resourceBundle.getString("position2");
    }

    @Override
    public FXMLDialog tabDialog() {
        return screens.positionDialog();
    }

    @Override
    public List<PositionWindowParam> paramRead(String json) throws JsonProcessingException {
        // The TypeReference keeps the element type so each entry becomes a PositionWindowParam.
        return mapper.readValue(json, new TypeReference<List<PositionWindowParam>>() {
        });
    }


    /**
     * No extra keys beyond the shared Ctrl+N and Ctrl+B switching.
     */
    @Override
    public void additionShortcutKeys(KeyEvent keyEvent) {

    }
}
