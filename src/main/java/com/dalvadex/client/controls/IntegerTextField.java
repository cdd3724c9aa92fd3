/*
 * Text field whose text shows its integer value property via String.valueOf and is centred on each
 * change; the value starts at 0.
 */
package com.dalvadex.client.controls;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.geometry.Pos;
import javafx.scene.control.TextField;

public class IntegerTextField extends TextField {
    private IntegerProperty value = new SimpleIntegerProperty(0);
    private StringProperty defaultValue = new SimpleStringProperty();

    public IntegerTextField() {
        super();
        this.value.addListener((observable, oldValue, newValue) -> updateItem(oldValue, newValue));
    }

    private void updateItem(Number oldValue, Number newValue) {
        setAlignment(Pos.CENTER);
        setText(String.valueOf(newValue));
    }

    public IntegerProperty valueProperty() {
        return value;
    }

    public String getDefaultValue() {
        return defaultValue.get();
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue.set(defaultValue);
        // An int widened to double is never NaN, so this stores the default without changing the
        // text.
        if(Double.isNaN(value.get())) {
            setText(defaultValue);
        }
    }
}
