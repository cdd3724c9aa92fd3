/*
 * Editable table cell for Doubles that gives AutoCommitTableCell a DoubleTextField as its editor,
 * reads and writes the field's value property, and uses 0 as the default value.
 */
package com.dalvadex.client.controls;

import javafx.scene.Node;

public class DoubleTableCell<S> extends AutoCommitTableCell<S, Double> {
    @Override
    protected Node newInputField() {
        return new DoubleTextField();
    }

    @Override
    protected Double getInputValue() {
        return ((DoubleTextField)getInputField()).valueProperty().getValue();
    }

    @Override
    protected void setInputValue(Double value) {
        // A null value leaves the field's previous value and text untouched.
        if(value != null) {
            ((DoubleTextField)getInputField()).valueProperty().set(value);
            ((DoubleTextField) getInputField()).textProperty().setValue(String.valueOf(value));
        }
    }

    @Override
    protected Double getDefaultValue() {
        return 0d;
    }

    @Override
    protected String inputValueToText(Double value) {
        return String.valueOf(value);
    }
}
