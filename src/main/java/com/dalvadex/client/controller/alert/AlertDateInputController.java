/*
 * A date-entry dialog: param[0] is the title, param[1] the message and param[2] an optional
 * starting LocalDate. Confirming with the button or Enter stores true with the picker's value,
 * which is null if no date was chosen. Escape closes without setting a result.
 */
package com.dalvadex.client.controller.alert;

import com.dalvadex.client.core.BaseDialogController;
import com.dalvadex.client.core.FXMLDialog;

import java.time.LocalDate;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;

/**
 * 日期输入
 */
public class AlertDateInputController extends BaseDialogController {
    @FXML
    public Label message;
    @FXML
    public Button yes;
    @FXML
    public DatePicker datePicker;

    @Override
    public void setDialog(FXMLDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void open(StringBuilder stringBuilder, Object... param) {
        dialog.setTitle(String.valueOf(param[0]));
        message.setText(String.valueOf(param[1]));
        // param must have a third entry even when there is no starting date; pass null to leave
        // the picker as it is. A value that is not a LocalDate fails the cast.
        if(param[2] != null) {
            datePicker.valueProperty().set((LocalDate) param[2]);
        }
        dialog.getScene().setOnKeyPressed(event -> {
            if(event.getCode() == KeyCode.ESCAPE) {
                dialog.close();
            } else if(event.getCode() == KeyCode.ENTER) {
                yes();
            }
        });
    }

    public void yes() {
        dialog.setAlertResult(true, datePicker.valueProperty().get());
        dialog.close();
    }
}
