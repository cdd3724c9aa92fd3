package com.dalvadex.client.controls;

import javafx.scene.Node;
import javafx.scene.control.TextField;

/**
 * Text cell that edits in a text field and commits when Enter is pressed or the field loses focus.
 */
public class EditCell<S> extends AutoCommitTableCell<S, String> {

    public static <S> EditCell<S> createStringEditCell() {
        return new EditCell<>();
    }

    @Override
    protected Node newInputField() {
        return new TextField();
    }

    @Override
    protected String getInputValue() {
        return ((TextField) getInputField()).getText();
    }

    @Override
    protected void setInputValue(String value) {
        ((TextField) getInputField()).setText(value);
    }

    @Override
    protected String getDefaultValue() {
        return "";
    }

    @Override
    protected String inputValueToText(String value) {
        return value;
    }
}
