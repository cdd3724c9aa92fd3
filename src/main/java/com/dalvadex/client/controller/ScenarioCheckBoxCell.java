package com.dalvadex.client.controller;

import com.dalvadex.client.model.view.ScenarioFutureProperty;

import javafx.scene.control.CheckBox;
import javafx.scene.control.TableCell;

class ScenarioCheckBoxCell extends TableCell<ScenarioFutureProperty, Boolean> {
	
	final CheckBoxColumnCallback callback;
	
	ScenarioCheckBoxCell(CheckBoxColumnCallback callback) {
		super();
		this.callback = callback;
	}
	
	@Override
	protected void updateItem(Boolean item, boolean empty) {
		super.updateItem(item, empty);
	    // Cells are reused, so every branch sets the graphic; otherwise a recycled cell would keep
	    // showing another row's check box.
	    if(!empty) {
	    	ScenarioFutureProperty sfp = (ScenarioFutureProperty) getTableRow().getItem();
	    	if(null != sfp) {
	    		// Rows with the same contract and expiration share one check box.
	    		CheckBox checkBox = callback.getCheckBox(sfp.getContract()+"_"+sfp.getOptExpiration(), sfp);
	    		setGraphic(checkBox);
	    		checkBox.setSelected(item);
	    	}else {
	    		setGraphic(null);
	    	}
	    } else {
	    	setGraphic(null);
	    }
	}
}
