package com.dalvadex.client.util;

import javafx.geometry.Pos;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

/**
 * Cell factory for a row-number column: each filled row shows its position in the table, counting
 * from 1, whatever the column's own value.
 */
public class IDCell<S> implements Callback<TableColumn<S, Object>, TableCell<S, Object>> {

    @Override
    public TableCell<S, Object> call(TableColumn<S, Object> column) {
        TableCell<S, Object> cell = new TableCell<S, Object>() {
            @Override
            protected void updateItem(Object item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty ? null : String.valueOf(getIndex() + 1));
            }
        };
        cell.setAlignment(Pos.CENTER);
        return cell;
    }
}
