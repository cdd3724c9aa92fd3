/*
 * Renders a Boolean column of a DeltaSettingProperty row as a check box taken from
 * CheckBoxCellFactory's per-table cache. The same CheckBox instance is therefore reused whenever a
 * cell shows that row and column again.
 */
package com.dalvadex.client.controller;

import com.dalvadex.client.model.view.DeltaSettingProperty;

import javafx.scene.control.CheckBox;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;

class CheckBoxCell extends TableCell<DeltaSettingProperty, Boolean> {

    final TableColumn column;
    final CheckBoxCellFactory factory;

    CheckBoxCell(CheckBoxCellFactory factory, TableColumn column) {
        super();
        this.factory = factory;
        this.column = column;
    }

    /**
     * set the value to checkbox
     *
     * @param item  selected state
     * @param empty whether the cell is empty
     */
    @Override
    protected void updateItem(Boolean item, boolean empty) {
        super.updateItem(item, empty);
        if (!empty) {
            if (DeltaSettingController.nullCheck(this)) {
                return;
            }
            DeltaSettingProperty property = (DeltaSettingProperty) super.getTableRow().getItem();
            // The cache key joins row index and column id, so index 3 and column id "x" give
            // "3_x", and each row/column pair maps to one box.
            String key = property.getIndex() + "_" + column.getId();
            CheckBox checkbox = factory.getCheckbox(column.getTableView().getId(), key, property, column.getId());
            // A null value leaves the cached box's current selection unchanged.
            if (item != null) {
                checkbox.setSelected(item);
            }
            setGraphic(checkbox);
        } else {
            setGraphic(null);
        }
    }
}
