/*
 * Editable table cell for Integers that gives AutoCommitTableCell an IntegerTextField as its
 * editor, reads and writes the field's value property, and uses 0 as the default value.
 */
package com.dalvadex.client.controls;

import javafx.scene.Node;

public class IntegerTableCell<S> extends AutoCommitTableCell<S, Integer> {
    @Override
    protected Node newInputField() {
        return new IntegerTextField();
    }

    @Override
    protected Integer getInputValue() {
        return ((IntegerTextField) getInputField()).valueProperty().getValue();
    }

    @Override
    protected void setInputValue(Integer value) {
        // A null value leaves the field's previous value and text untouched.
        if(value != null) {
            ((IntegerTextField) getInputField()).valueProperty().set(value);
            ((IntegerTextField) getInputField()).textProperty().set(String.valueOf(value));
        }
    }

    @Override
    protected Integer getDefaultValue() {
        return 0;
    }

    @Override
    protected String inputValueToText(Integer value) {
        return String.valueOf(value);
    }
}
