/*
 * Provides the tabbed multi-window container for TransactionDetailController windows. It supplies
 * the window name from StageWindow, the localized tab title, the dialog factory used to create
 * each tab, and a Jackson reader that turns a saved JSON string into TransactionDetailWindowParam
 * entries.
 */
package com.dalvadex.client.controller.manager;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.dalvadex.client.controller.TransactionDetailController;
import com.dalvadex.client.core.FXMLDialog;
import com.dalvadex.client.core.StageWindow;
import com.dalvadex.client.model.window.TransactionDetailWindowParam;

import java.util.List;

import javafx.scene.input.KeyEvent;

public class TransactionDetailManagerController extends ManagerController<TransactionDetailController, TransactionDetailWindowParam> {


    @Override
    public String name() {
        return StageWindow.TRANSACTION_DETAIL_MANAGER.name();
    }

    @Override
    public String tabTitle() {
        return resourceBundle.getString("TransactionDetails");
    }

    @Override
    public FXMLDialog tabDialog() {
        return screens.transactionDetailDialog();
    }

    @Override
    public List<TransactionDetailWindowParam> paramRead(String params) throws JsonProcessingException {
        // The TypeReference keeps the element type, so each array entry becomes a
        // TransactionDetailWindowParam; invalid JSON surfaces as JsonProcessingException.
        return mapper.readValue(params, new TypeReference<List<TransactionDetailWindowParam>>() {
        });
    }

    /**
     * Left empty, so no extra key combinations are handled for these tabs.
     */
    @Override
    public void additionShortcutKeys(KeyEvent e) {
        //no shortcut key
    }
}
