/*
 * A yes/no prompt dialog: open takes the title from param[0] and the message from param[1]. Each
 * answer stores a boolean result on the dialog and closes it. Escape answers no. Enter answers no
 * only when the No button has focus, and yes otherwise.
 */
package com.dalvadex.client.controller.alert;

import com.dalvadex.client.core.BaseDialogController;
import com.dalvadex.client.core.FXMLDialog;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;

/**
 * 系统提示
 */
public class AlertController extends BaseDialogController {
    @FXML
    public Label message;
    @FXML
    public Button Yes;
    @FXML
    public Button No;

    @Override
    public void setDialog(FXMLDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void open(StringBuilder stringBuilder, Object... param) {
        // String.valueOf shows a null title as the text "null". param needs at least two entries,
        // or indexing throws.
        dialog.setTitle(String.valueOf(param[0]));
        message.setText(String.valueOf(param[1]));
        dialog.getScene().setOnKeyPressed(event -> {
            if(event.getCode() == KeyCode.ESCAPE) {
                no();
            } else if(event.getCode() == KeyCode.ENTER) {
                if(No.isFocused()) {
                    no();
                } else {
                    yes();
                }
            }
        });
    }

    public void yes() {
        dialog.setAlertResult(true);
        dialog.close();
    }

    public void no() {
        dialog.setAlertResult(false);
        dialog.close();
    }
}
