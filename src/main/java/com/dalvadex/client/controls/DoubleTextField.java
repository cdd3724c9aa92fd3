/*
 * Text field whose text follows a double value property, formatted by the DecimalFormat built by
 * setScale, or by String.valueOf without one. The value starts at NaN, so text set through
 * setDefaultValue stays until the first value change.
 */
package com.dalvadex.client.controls;

import java.text.DecimalFormat;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.geometry.Pos;
import javafx.scene.control.TextField;

public class DoubleTextField extends TextField {
    private DoubleProperty value = new SimpleDoubleProperty(Double.NaN);
    private DecimalFormat decimalFormat;
    private StringProperty defaultValue = new SimpleStringProperty();

    public DoubleTextField() {
        super();
        // The text is rewritten only when the value changes; typed text is not parsed back into
        // the value here.
        this.value.addListener((observable, oldValue, newValue) -> updateItem(oldValue, newValue));
    }

    private void updateItem(Number oldValue, Number newValue) {
        setAlignment(Pos.CENTER);
        if(decimalFormat != null) {
            setText(decimalFormat.format(newValue));
        } else {
            setText(String.valueOf(newValue));
        }
    }

    public void setScale(int scale) {
        // For example, setScale(3) builds "#0.000" and setScale(0) builds "#0".
        StringBuilder sb = new StringBuilder("#0");
        if (scale > 0) {
            sb.append(".");
        }
        for (int i = 0; i < scale; i++) {
            sb.append("0");
        }
        decimalFormat = new DecimalFormat(sb.toString());
    }

    public DoubleProperty valueProperty() {
        return value;
    }

    public String getDefaultValue() {
        return defaultValue.get();
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue.set(defaultValue);
        if(Double.isNaN(value.get())) {
            setText(defaultValue);
        }
    }
}
