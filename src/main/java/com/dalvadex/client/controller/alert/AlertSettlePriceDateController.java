/*
 * A settlement-date dialog that returns either a day as a LocalDate or a month as a yyyyMM
 * integer. start groups the two radio buttons. Selecting one shows its input and fixes its grid
 * column at 200 wide, while the other input is hidden and its column collapses to 0. open fills
 * the title and message, seeds both inputs from an optional LocalDate and starts in day mode. yes
 * checks the active mode's input; on bad input it shows a prompt and keeps the dialog open.
 */
package com.dalvadex.client.controller.alert;

import com.dalvadex.client.core.BaseDialogController;
import com.dalvadex.client.core.FXMLDialog;

import java.time.LocalDate;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.HBox;

import org.apache.commons.lang3.StringUtils;

/**
 * 日期输入，按日或按月选择
 */
public class AlertSettlePriceDateController extends BaseDialogController {
    @FXML
    public Label message;
    @FXML
    public Button yes;
    @FXML
    public DatePicker datePicker;

    @FXML
    public RadioButton selectDay;
    @FXML
    public RadioButton selectMonth;

    @FXML
    public TextField year;
    @FXML
    public TextField month;
    public HBox byMonth;
    public ColumnConstraints dayClo;
    public ColumnConstraints monthClo;

    @Override
    public void start() {
        super.start();
        // A single toggle group makes the two radios exclusive, so only the newly selected
        // button's listener takes the true branch.
        ToggleGroup value = new ToggleGroup();
        selectDay.setToggleGroup(value);
        selectMonth.setToggleGroup(value);

        selectDay.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if(newValue) {
                datePicker.setVisible(true);
                // Setting pref, min and max to the same number fixes the column width. Zeroing the
                // other column removes its space, which setVisible(false) alone would still
                // reserve in the layout.
                dayClo.setPrefWidth(200);
                dayClo.setMaxWidth(200);
                dayClo.setMinWidth(200);
                byMonth.setVisible(false);
                monthClo.setPrefWidth(0);
                monthClo.setMaxWidth(0);
                monthClo.setMinWidth(0);
            }
        });

        selectMonth.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if(newValue) {
                datePicker.setVisible(false);
                dayClo.setPrefWidth(0);
                dayClo.setMaxWidth(0);
                dayClo.setMinWidth(0);
                byMonth.setVisible(true);
                monthClo.setPrefWidth(200);
                monthClo.setMaxWidth(200);
                monthClo.setMinWidth(200);
            }
        });
    }



    @Override
    public void setDialog(FXMLDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void open(StringBuilder stringBuilder, Object... param) {
        dialog.setTitle(String.valueOf(param[0]));
        message.setText(String.valueOf(param[1]));
        // Selecting day fires the day listener when day was not already selected, so each open
        // resets to the day layout.
        selectDay.setSelected(true);
        selectMonth.setSelected(false);
        if(param[2] != null) {
            LocalDate localDate = (LocalDate) param[2];
            datePicker.valueProperty().set(localDate);
            // For example, 2024-03-15 fills year with "2024" and month with "3".
            year.setText(String.valueOf(localDate.getYear()));
            month.setText(String.valueOf(localDate.getMonthValue()));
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
        if(selectDay.isSelected()) {
            // Day mode needs a chosen date; without one a prompt is shown and the dialog stays
            // open.
            if(datePicker.valueProperty().get() == null) {
                showSystemAlert2(resourceBundle.getString("prompt"), resourceBundle.getString("PleaseCheckParam"), dialog);
                return;
            }
            dialog.setAlertResult(true, datePicker.valueProperty().get());
        } else if(selectMonth.isSelected()) {
            // Both fields must be non-empty and contain only digits after trimming, and the month
            // must be 1 to 12; otherwise a prompt is shown and the dialog stays open.
            if(StringUtils.isEmpty(year.getText()) || StringUtils.isEmpty(month.getText()) || !StringUtils.isNumeric(year.getText().trim()) || !StringUtils.isNumeric(month.getText().trim())) {
                showSystemAlert2(resourceBundle.getString("prompt"), resourceBundle.getString("PleaseCheckParam"), dialog);
                return;
            }
            int monthValue = Integer.parseInt(month.getText().trim());
            if(monthValue < 1 || monthValue > 12) {
                showSystemAlert2(resourceBundle.getString("prompt"), resourceBundle.getString("PleaseCheckParam"), dialog);
                return;
            }
            // Example: year text "2024" and month 3 become "2024" + "03" = "202403", returned as
            // the Integer 202403.
            dialog.setAlertResult(true, Integer.valueOf(year.getText().trim() + String.format("%02d", monthValue)));
        }
        // Reached after a result has been stored. If neither mode is selected, the dialog closes
        // without setting one.
        dialog.close();
    }
}
