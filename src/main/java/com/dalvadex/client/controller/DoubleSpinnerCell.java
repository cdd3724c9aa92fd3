/*
 * Shows a Double column of a DeltaSettingProperty row as a spinner taken from
 * DoubleSpinnerCellFactory's cache and sets the spinner to the cell's value. Empty cells and null
 * values show no graphic.
 */
package com.dalvadex.client.controller;

import com.dalvadex.client.model.view.DeltaSettingProperty;

import javafx.scene.control.Spinner;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;

class DoubleSpinnerCell extends TableCell<DeltaSettingProperty, Double> {

    final TableColumn column;
    final DoubleSpinnerCellFactory factory;

    DoubleSpinnerCell(DoubleSpinnerCellFactory factory, TableColumn column) {
        super();
        this.factory = factory;
        this.column = column;
    }

    @Override
    protected void updateItem(Double item, boolean empty) {
        super.updateItem(item, empty);
        if (!empty) {
            if (DeltaSettingController.nullCheck(this)) {
                return;
            }
            DeltaSettingProperty property = (DeltaSettingProperty) super.getTableRow().getItem();
            // The key is row index plus column id, for example "3_x" for index 3 and column id
            // "x", so one spinner exists per row and column of a table.
            String key = property.getIndex() + "_" + column.getId();
            if (item != null) {
                Spinner<Double> spinner = factory.getSpinner(column.getTableView().getId(), key, property, column.getId());
                setGraphic(spinner);
                // Each update re-applies the row's value to the cached spinner through the
                // controller's resetSpinnerValue.
                factory.controller.resetSpinnerValue(spinner, item);
            } else {
                setGraphic(null);
            }
        } else {
            setGraphic(null);
        }
    }
}
