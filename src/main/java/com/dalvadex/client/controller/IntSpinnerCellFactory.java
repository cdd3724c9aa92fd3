/*
 * Builds spinner cells for the integer quantity, tick, trade count and peg tick columns and
 * creates each row/column spinner once in the controller's shared qtySpinners map, keyed by table
 * id and then by the row-and-column key. The column id selects which config field limits the
 * spinner. The same id selects, in the change callback, which DeltaSettingProperty field receives
 * the new value. Spinners carry Double values, so every write converts with intValue().
 */
package com.dalvadex.client.controller;

import com.dalvadex.client.model.view.DeltaSettingProperty;
import com.dalvadex.client.util.SpinnerUtil;
import com.dalvadex.common.model.constant.ConfigField;
import com.dalvadex.common.model.dto.ConfigFieldLimitDto;

import java.util.HashMap;

import javafx.geometry.Pos;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

/**
 * @Description IntSpinnerCellFactory of qty and tick column
 **/
class IntSpinnerCellFactory implements Callback<TableColumn<DeltaSettingProperty, Integer>, TableCell<DeltaSettingProperty, Integer>> {

    final DeltaSettingController controller;

    IntSpinnerCellFactory(DeltaSettingController controller) {
        this.controller = controller;
    }

    /**
     * get spinner from the cached map, creating it on first use
     *
     * @param tableId: table id
     * @param key:     spinner id
     * @param columnId column id
     * @return spinner
     */
    final Spinner<Double> getSpinner(String tableId, String key, DeltaSettingProperty property, String columnId) {
        if (key == null) {
            return null;
        }
        // computeIfAbsent runs the builder only for an unseen key. Later calls for that key return
        // the cached spinner and ignore their property and columnId arguments, because the
        // callback keeps the ones captured at creation.
        return controller.qtySpinners.computeIfAbsent(tableId, k -> new HashMap<>()).computeIfAbsent(key, k -> {
            Spinner<Double> spinner = new Spinner<>();

            ConfigField configField;

            // Only these three columns have their own limit fields; qOpTick, trdCntLimit,
            // exchangeSprTk and the quantity columns all get QTY limits.
            if (controller.qTick.getId().equals(columnId)) {
                configField = ConfigField.QUOTE_TICK;
            }
            // peg range tk
            else if (controller.pegRangeTk.getId().equals(columnId)) {
                configField = ConfigField.PEG_RANGE_TK;
            }
            // peg offset tk
            else if (controller.pegOffsetTk.getId().equals(columnId)) {
                configField = ConfigField.PEG_OFFSET_TK;
            }
            // any other column uses the qty limits
            else {
                configField = ConfigField.QTY;
            }

            // Limits are read for the controller's current exchange and underlying once, when the
            // spinner is first built.
            ConfigFieldLimitDto cfl = controller.configManager.getConfigFieldLimit(configField, controller.exchange, controller.underlying);
            SpinnerUtil.initSpinner(controller.spinnerSavedValue, spinner, cfl.getMin(), cfl.getMax(), cfl.getInitialValue(), cfl.getStep(), cfl.getDigits(), (oldValue, newValue) -> {
                // intValue() truncates toward zero, so a spinner value of 2.9 is stored as 2 and
                // -2.9 as -2.
                if (controller.qBidQty.getId().equals(columnId)) {
                    property.setqBidQty(newValue.intValue());
                } else if (controller.qAskQty.getId().equals(columnId)) {
                    property.setqAskQty(newValue.intValue());
                } else if (controller.qTick.getId().equals(columnId)) {
                    property.qTickProperty().set(newValue.intValue());
                } else if (controller.qFdQty.getId().equals(columnId)) {
                    property.qFdQtyProperty().set(newValue.intValue());
                } else if (controller.eBidQty.getId().equals(columnId)) {
                    property.seteBidQty(newValue.intValue());
                } else if (controller.eAskQty.getId().equals(columnId)) {
                    property.seteAskQty(newValue.intValue());
                } else if (controller.eFdQty.getId().equals(columnId)) {
                    property.eFdQtyProperty().set(newValue.intValue());
                } else if (controller.trdCntLimit.getId().equals(columnId)) {
                    property.trdCntLimitProperty().set(newValue.intValue());
                } else if (controller.exchangeSprTk.getId().equals(columnId)) {
                    property.exSprTkProperty().set(newValue.intValue());
                } else if (controller.qOpTick.getId().equals(columnId)) {
                    property.qOpTickProperty().set(newValue.intValue());
                } else if (controller.pegRangeTk.getId().equals(columnId)) {
                    property.pegRangeTkProperty().set(newValue.intValue());
                } else if (controller.pegOffsetTk.getId().equals(columnId)) {
                    property.pegOffsetTkProperty().set(newValue.intValue());
                }
            });
            return spinner;
        });
    }

    /**
     * create the spinner cell for the column
     *
     * @param param column
     * @return cell
     */
    @Override
    public TableCell<DeltaSettingProperty, Integer> call(TableColumn<DeltaSettingProperty, Integer> param) {
        // Cells reach getSpinner and the controller through this factory when they update.
        TableCell<DeltaSettingProperty, Integer> tc = new IntSpinnerCell(this, param);
        tc.setAlignment(Pos.CENTER);
        return tc;
    }

}
