/*
 * Hosts order-detail dialogs as tabs in the generic tab manager window. Each tab is titled from
 * the "orderManagement" resource and built by screens.orderDetailDialog(). Saved state is a JSON
 * list of OrderDetailWindowParam, one per tab.
 */
package com.dalvadex.client.controller.manager;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.dalvadex.client.controller.OrderDetailController;
import com.dalvadex.client.core.FXMLDialog;
import com.dalvadex.client.core.StageWindow;
import com.dalvadex.client.model.window.OrderDetailWindowParam;

import java.util.List;

import javafx.scene.input.KeyEvent;

public class OrderManagerController extends ManagerController<OrderDetailController, OrderDetailWindowParam> {


    @Override
    public String name() {
        return StageWindow.ORDER_MANAGER.name();
    }

    @Override
    public String tabTitle() {
        return resourceBundle.getString("orderManagement");
    }

    @Override
    public FXMLDialog tabDialog() {
        return screens.orderDetailDialog();
    }

    @Override
    public List<OrderDetailWindowParam> paramRead(String json) throws JsonProcessingException {
        // The TypeReference keeps the element type so each entry becomes an
        // OrderDetailWindowParam.
        return mapper.readValue(json, new TypeReference<List<OrderDetailWindowParam>>() {
        });
    }


    /**
     * No extra keys beyond the shared Ctrl+N and Ctrl+B switching.
     */
    @Override
    public void additionShortcutKeys(KeyEvent keyEvent) {

    }
}
