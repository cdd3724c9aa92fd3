/*
 * Shows a stop button image that fills its root pane and resizes with it. Pressing the button
 * swaps in a pressed image, and releasing it restores the normal image and asks UserDataManager to
 * stop the strategy.
 */
package com.dalvadex.client.controller;

import com.dalvadex.client.core.BaseDialogController;
import com.dalvadex.client.manager.UserDataManager;

import javafx.fxml.FXML;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;

import javax.annotation.Resource;

public class StopStrategyController extends BaseDialogController {

    @FXML
    public ImageView stop;

    @FXML
    public AnchorPane root;

    @Resource
    private UserDataManager userDataManager;

    private static final Image STOP_IMG = new Image(StopStrategyController.class.getResource("/stop.png").toExternalForm());

    private static final Image STOP_CLICK_IMG = new Image(StopStrategyController.class.getResource("/stopClick.png").toExternalForm());


    @Override
    public void start() {
        super.start();
        stop.setImage(STOP_IMG);
        stop.fitHeightProperty().bind(root.heightProperty());
        stop.fitWidthProperty().bind(root.widthProperty());
        // The press only changes the image; the stop request goes out on release, so one click
        // gives one call.
        stop.setOnMousePressed(event -> stop.setImage(STOP_CLICK_IMG));
        stop.setOnMouseReleased(event -> {
            stop.setImage(STOP_IMG);
            userDataManager.stopStrategy();
        });
    }

}
