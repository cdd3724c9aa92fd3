/*
 * A time-entry dialog: param[0] is the title and param[1] the message. Confirming with the button
 * or Enter stores true with the spinner's editor text. Escape closes without setting a result.
 */
package com.dalvadex.client.controller.alert;

import com.dalvadex.client.controls.TimeSpinner;
import com.dalvadex.client.core.BaseDialogController;
import com.dalvadex.client.core.FXMLDialog;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;

/**
 * 时间输入框
 */
public class AlertTimeInputController extends BaseDialogController {
    @FXML
    public Label message;
    @FXML
    public Button yes;
    @FXML
    public TimeSpinner inputTime;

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
        // Returns the editor's raw string rather than the spinner's value, so the caller receives
        // text, not a parsed time.
        dialog.setAlertResult(true, inputTime.getEditor().getText());
        dialog.close();
    }
}
