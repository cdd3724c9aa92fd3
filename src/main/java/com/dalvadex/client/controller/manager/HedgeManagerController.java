/*
 * Hosts hedge dialogs as tabs in the generic tab manager window, titled from the "Hedge" resource
 * and built by screens.hedgeDialog(). Saved state is a JSON list of HedgeWindowParam. Because the
 * tabs hold HedgeController instances, closing one asks for confirmation first.
 */
package com.dalvadex.client.controller.manager;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.dalvadex.client.controller.HedgeController;
import com.dalvadex.client.core.FXMLDialog;
import com.dalvadex.client.core.StageWindow;
import com.dalvadex.client.model.window.HedgeWindowParam;

import java.util.List;

import javafx.scene.input.KeyEvent;

public class HedgeManagerController extends ManagerController<HedgeController, HedgeWindowParam> {

    @Override
    public String name() {
        return StageWindow.HEDGE_MANAGER.name();
    }

    @Override
    public String tabTitle() {
        return resourceBundle.getString("Hedge");
    }

    @Override
    public FXMLDialog tabDialog() {
        return screens.hedgeDialog();
    }

    @Override
    public List<HedgeWindowParam> paramRead(String json) throws JsonProcessingException {
        // The TypeReference carries the element type so each list entry becomes a
        // HedgeWindowParam.
        return mapper.readValue(json, new TypeReference<List<HedgeWindowParam>>() {
        });
    }


    /**
     * No extra keys beyond the shared Ctrl+N and Ctrl+B switching.
     */
    @Override
    public void additionShortcutKeys(KeyEvent keyEvent) {

    }
}
