/*
 * Label whose text follows a double value property, formatted by an optional DecimalFormat built
 * by setScale. Once a based value is set, the text is coloured against it: red above and green
 * below. While the value is NaN, the default text is shown.
 */
package com.dalvadex.client.controls;

import java.text.DecimalFormat;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.paint.Color;

public class DoubleLabel extends Label {

    private DoubleProperty value = new SimpleDoubleProperty(Double.NaN);
    private double basedValue = Double.NaN;
    private DecimalFormat decimalFormat;
    private StringProperty defaultValue = new SimpleStringProperty();

    public DoubleLabel() {
        super();
        this.value.addListener((observable, oldValue, newValue) -> updateItem(oldValue, newValue));
    }

    private void updateItem(Number oldValue, Number newValue) {
        setAlignment(Pos.CENTER);
        // Without a based value, NaN is formatted like any other number; the default text replaces
        // NaN only when both a based value and a format are set.
        if (Double.isNaN(basedValue)) {
            if(decimalFormat != null) {
                setText(decimalFormat.format(newValue));
            } else {
                setText(String.valueOf(newValue));
            }
        } else {
            if(decimalFormat != null) {
                if (newValue == null || Double.isNaN(newValue.doubleValue())) {
                    setText(this.defaultValue.get());
                } else {
                    setText(decimalFormat.format(newValue));
                    // An equal value leaves the previous colour in place.
                    if (newValue.doubleValue() > basedValue) {
                        setTextFill(Color.RED);
                    } else if (newValue.doubleValue() < basedValue) {
                        setTextFill(Color.GREEN);
                    }
                }
            } else {
                setText(String.valueOf(newValue));
            }
        }
    }

    public void setScale(int scale) {
        // setScale(2) builds "#0.00", so 1234.5 shows as 1234.50; setScale(0) builds "#0".
        StringBuilder sb = new StringBuilder("#0");
        if(scale > 0) {
            sb.append(".");
        }
        for(int i = 0; i < scale; i++) {
            sb.append("0");
        }
        decimalFormat = new DecimalFormat(sb.toString());
    }

    public void setBasedValue(double basedValue) {
        this.basedValue = basedValue;
    }

    public DoubleProperty valueProperty() {
        return value;
    }

    public String getDefaultValue() {
        return defaultValue.get();
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue.set(defaultValue);
        // The default text is shown at once only while the current value is NaN.
        if(Double.isNaN(value.get())) {
            setText(defaultValue);
        }
    }
}
