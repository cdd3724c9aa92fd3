/*
 * Builds spinner cells for the spread tick and peg ratio Double columns and creates each
 * row/column spinner once in the controller's qtySpinners map, keyed by table id and then by the
 * row-and-column key. The min, max, initial value, step and digits come from the config manager
 * for the controller's exchange and underlying. The spinner's change callback writes the new value
 * into the matching DeltaSettingProperty field.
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
 * @Description DoubleSpinnerCellFactory of spread tick and peg ratio columns
 **/
class DoubleSpinnerCellFactory implements Callback<TableColumn<DeltaSettingProperty, Double>, TableCell<DeltaSettingProperty, Double>> {

    final DeltaSettingController controller;

    DoubleSpinnerCellFactory(DeltaSettingController controller) {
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
        // IntSpinnerCellFactory fills the same map; the column id inside the key keeps their
        // entries apart.
        return controller.qtySpinners.computeIfAbsent(tableId, k -> new HashMap<>()).computeIfAbsent(key, k -> {
            Spinner<Double> spinner = new Spinner<>();
            // Limits default to the SPREAD field, and only the pegRatio column switches to
            // PEG_RATIO limits.
            ConfigFieldLimitDto cfl = controller.configManager.getConfigFieldLimit(ConfigField.SPREAD, controller.exchange, controller.underlying);
            if(controller.pegRatio.getId().equals(columnId)){ cfl = controller.configManager.getConfigFieldLimit(ConfigField.PEG_RATIO, controller.exchange, controller.underlying);}
            // The callback keeps the property and columnId captured when the spinner was built. A
            // column other than qSprTick, eSprTick or pegRatio gets a spinner whose changes update
            // no property.
            SpinnerUtil.initSpinner(controller.spinnerSavedValue, spinner, cfl.getMin(), cfl.getMax(), cfl.getInitialValue(), cfl.getStep(), cfl.getDigits(), (oldValue, newValue) -> {
                if (controller.qSprTick.getId().equals(columnId)) {
                    property.qSprTickProperty().set(newValue);
                } else if (controller.eSprTick.getId().equals(columnId)) {
                    property.eSprTickProperty().set(newValue);
                } else if(controller.pegRatio.getId().equals(columnId)){
                    property.pegRatioProperty().set(newValue);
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
    public TableCell<DeltaSettingProperty, Double> call(TableColumn<DeltaSettingProperty, Double> param) {
        TableCell<DeltaSettingProperty, Double> tc = new DoubleSpinnerCell(this, param);
        tc.setAlignment(Pos.CENTER);
        return tc;
    }

}
