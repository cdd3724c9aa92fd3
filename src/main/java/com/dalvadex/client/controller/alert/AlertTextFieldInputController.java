/*
 * A free-text dialog: param[0] is the title and param[1] the message. Confirming with the button
 * or Enter stores true with the field text. Escape closes without setting a result.
 */
package com.dalvadex.client.controller.alert;

import com.dalvadex.client.core.BaseDialogController;
import com.dalvadex.client.core.FXMLDialog;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;

/**
 * 文本输入框
 */
public class AlertTextFieldInputController extends BaseDialogController {
    @FXML
    public Label message;
    @FXML
    public Button yes;
    @FXML
    public TextField inputText;

    @Override
    public void setDialog(FXMLDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void open(StringBuilder stringBuilder, Object... param) {
        dialog.setTitle(String.valueOf(param[0]));
        message.setText(String.valueOf(param[1]));
        dialog.getScene().setOnKeyPressed(event -> {
            if(event.getCode() == KeyCode.ESCAPE) {
                dialog.close();
            } else if(event.getCode() == KeyCode.ENTER) {
                yes();
            }
        });
    }

    public void yes() {
        // The text is passed as typed, with no trimming, and may be empty.
        dialog.setAlertResult(true, inputText.getText());
        dialog.close();
    }
}
