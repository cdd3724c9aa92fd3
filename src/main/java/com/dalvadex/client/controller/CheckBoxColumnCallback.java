/*
 * Builds the cells of a Boolean table column for scenario futures, each showing a check box kept
 * in the controller's shared selectedCheckBoxs map. A click copies the box's state into the row's
 * property, adds or removes the contract in the controller's futSelectSet and in the param's
 * selected list, and then rebuilds the position view.
 */
package com.dalvadex.client.controller;

import com.dalvadex.client.model.view.ScenarioFutureProperty;

import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

class CheckBoxColumnCallback implements Callback<TableColumn<ScenarioFutureProperty, Boolean>, TableCell<ScenarioFutureProperty, Boolean>>  {
	
	final ScenarioAnalysisController controller;
	
	CheckBoxColumnCallback(ScenarioAnalysisController controller) {
		this.controller = controller;
	}
	
	// One check box per key, created on first use and reused afterwards
	final CheckBox getCheckBox(String key, ScenarioFutureProperty sfp) {
		if(null == key) {
			return null;
		}
		// The handler captures the sfp passed on the first call for this key, so later rows that
		// reuse the cached box still update that first property.
		return controller.selectedCheckBoxs.computeIfAbsent(key, k -> {
        	CheckBox checkBox = new CheckBox();
        	checkBox.setOnMouseClicked(e -> {
        		sfp.setSelected(checkBox.isSelected());
        		if(checkBox.isSelected()) {
        			controller.futSelectSet.add(sfp.getContract());
        			controller.param.getSelecteds().add(sfp.getContract());
        		}else {
        			controller.futSelectSet.remove(sfp.getContract());
        			controller.param.getSelecteds().remove(sfp.getContract());
        		}
        		// Runs only after both selection collections are updated, so the rebuilt view
        		// reflects the click.
        		controller.buildPositionView();
        	});
        	return checkBox;
        });
	}
	
	@Override
	public TableCell<ScenarioFutureProperty, Boolean> call(TableColumn<ScenarioFutureProperty, Boolean> p) {
		TableCell<ScenarioFutureProperty, Boolean> tc = new ScenarioCheckBoxCell(this);
        tc.setAlignment(Pos.CENTER);
        return tc;
	}

}
