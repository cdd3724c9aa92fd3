/*
 * Creates check box cells for the Boolean columns of the delta settings tables and builds each
 * row/column check box once. Each box is stored in the controller's actionCheckboxes map, keyed
 * first by table id and then by the row-and-column key. Each box gets a mouse-click handler that
 * copies its selected state into the DeltaSettingProperty field chosen by comparing the column id
 * with the controller's column ids. Peg enable and q_protect are linked: turning peg on also sets
 * q_protect, and while peg is on a click cannot clear q_protect.
 */
package com.dalvadex.client.controller;

import com.dalvadex.client.model.view.DeltaSettingProperty;

import java.util.HashMap;

import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.input.MouseEvent;
import javafx.util.Callback;

/**
 * @Description CheckBoxCellFactory of check boxes
 **/
class CheckBoxCellFactory implements Callback<TableColumn<DeltaSettingProperty, Boolean>, TableCell<DeltaSettingProperty, Boolean>> {

    /**
     * Owner of the shared check box cache and of the column objects whose ids decide which
     * property a click updates.
     */
    final DeltaSettingController controller;

    CheckBoxCellFactory(DeltaSettingController controller) {
        this.controller = controller;
    }

    // get Check Box from the cached variable in  DeltaSetting controller
    final CheckBox getCheckbox(String tableId, String key, DeltaSettingProperty property, String columnId) {
        if (key == null) {
            return null;
        }
        // computeIfAbsent builds the box only on the first request for a key. The handler keeps
        // the property and columnId captured by that first call, so later requests for the same
        // key return the existing box and their property argument is not used.
        return controller.actionCheckboxes.computeIfAbsent(tableId, k -> new HashMap<>()).computeIfAbsent(key, k -> {
            CheckBox checkBox = new CheckBox();
            checkBox.setOnMouseClicked((MouseEvent e) -> {
                boolean checkValue = checkBox.isSelected();
                // q_bid
                if (controller.qBid.getId().equals(columnId)) {
                    property.qBidProperty().setValue(checkValue);
                }
                // q_ask
                else if (controller.qAsk.getId().equals(columnId)) {
                    property.qAskProperty().setValue(checkValue);
                }
                // q_protect
                else if (controller.qProtect.getId().equals(columnId)) {
                    // q_protect stays on while peg is enabled
                    if(property.pegEnableProperty().get()){
                        // Forces both the model and the box back to selected, so a click that
                        // unchecked q_protect while peg is on is undone.
                        property.qProtectProperty().setValue(true);
                        checkBox.selectedProperty().set(true);
                    }else{
                        property.qProtectProperty().setValue(checkValue);
                        checkBox.selectedProperty().set(checkValue);
                    }
                }
                // q_op_bid
                else if (controller.qOpBid.getId().equals(columnId)) {
                    property.qOpBidProperty().setValue(checkValue);
                }
                // q_op_ask
                else if (controller.qOpAsk.getId().equals(columnId)) {
                    property.qOpAskProperty().setValue(checkValue);
                }
                // e_bid
                else if (controller.eBid.getId().equals(columnId)) {
                    property.eBidProperty().setValue(checkValue);
                }
                // e_ask
                else if (controller.eAsk.getId().equals(columnId)) {
                    property.eAskProperty().setValue(checkValue);
                }
                // rfq
                else if (controller.rfq.getId().equals(columnId)) {
                    property.rfqProperty().setValue(checkValue);
                }
                // trd_close
                else if (controller.trdClose.getId().equals(columnId)) {
                    property.trdCloseProperty().setValue(checkValue);
                }
                // rsp
                else if (controller.rsp.getId().equals(columnId)) {
                    property.rspProperty().setValue(checkValue);
                }
                // exchange q/t
                else if (controller.exQt.getId().equals(columnId)) {
                    property.exQtProperty().setValue(checkValue);
                }
                // peg_enable
                else if (controller.pegEnable.getId().equals(columnId)) {
                    property.pegEnableProperty().setValue(checkValue);
                    // Only enabling peg touches q_protect; disabling peg leaves q_protect as it
                    // was.
                    if (checkValue) {
                        property.qProtectProperty().setValue(true);
                    }
                }
            });
            return checkBox;
        });
    }

    /**
     * create the checkbox cell for the column
     *
     * @param param column
     * @return cell
     */
    @Override
    public TableCell<DeltaSettingProperty, Boolean> call(TableColumn<DeltaSettingProperty, Boolean> param) {
        // The cell looks up its check box through this factory each time it is updated.
        TableCell<DeltaSettingProperty, Boolean> tableCell = new CheckBoxCell(this, param);
        tableCell.setAlignment(Pos.CENTER);
        return tableCell;
    }
}
