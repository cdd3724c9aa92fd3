package com.dalvadex.client.controls;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

/**
 * Editable table cell whose edit is committed not only on Enter but also when the input field loses
 * focus, for example when the user clicks another row. Escape cancels the edit. Subclasses supply
 * the input field and convert between it and the cell value.
 */
public abstract class AutoCommitTableCell<S, T> extends TableCell<S, T> {

    private Node inputField;

    private boolean escaped;

    protected abstract Node newInputField();

    protected abstract T getInputValue();

    protected abstract void setInputValue(T value);

    protected abstract T getDefaultValue();

    protected abstract String inputValueToText(T value);

    protected Node getInputField() {
        if (inputField == null) {
            inputField = newInputField();
            inputField.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
                if (e.getCode() == KeyCode.ENTER) {
                    commitEdit(getInputValue());
                    e.consume();
                } else if (e.getCode() == KeyCode.ESCAPE) {
                    escaped = true;
                    cancelEdit();
                    e.consume();
                }
            });
            inputField.focusedProperty().addListener((observable, oldValue, newValue) -> {
                if (!newValue && isEditing()) {
                    commitEdit(getInputValue());
                }
            });
        }
        return inputField;
    }

    @Override
    public void startEdit() {
        super.startEdit();
        if (!isEditing()) {
            return;
        }
        escaped = false;
        setInputValue(getItem() != null ? getItem() : getDefaultValue());
        setText(null);
        setGraphic(getInputField());
        getInputField().requestFocus();
    }

    /**
     * The table cancels the edit when it starts editing another cell. Unless Escape was pressed, the
     * typed value is still handed to the column's commit handler first. commitEdit is not used here
     * because it would also end the edit the table is just starting.
     */
    @Override
    public void cancelEdit() {
        if (isEditing() && !escaped && getTableView() != null && getTableColumn() != null) {
            TablePosition<S, T> position = new TablePosition<>(getTableView(), getIndex(), getTableColumn());
            Event.fireEvent(getTableColumn(), new TableColumn.CellEditEvent<>(getTableView(), position,
                    TableColumn.editCommitEvent(), getInputValue()));
        }
        super.cancelEdit();
        showItem(getItem(), isEmpty());
    }

    @Override
    protected void updateItem(T item, boolean empty) {
        super.updateItem(item, empty);
        if (!empty && isEditing()) {
            setInputValue(item);
            setText(null);
            setGraphic(getInputField());
        } else {
            showItem(item, empty);
        }
    }

    private void showItem(T item, boolean empty) {
        setText(empty || item == null ? null : inputValueToText(item));
        setGraphic(null);
    }
}
