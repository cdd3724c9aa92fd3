/*
 * Shows a check box in each filled row that mirrors a shared check box the callback supplies for
 * the row's contract and expiration. On each update the cell drops its old binding, then binds
 * both ways to the shared box, and it hands its own mouse clicks to that box's click handler.
 */
package com.dalvadex.client.controller;

import com.dalvadex.client.model.view.ScenarioFutureProperty;

import javafx.scene.control.CheckBox;
import javafx.scene.control.TableCell;

class ScenarioCheckBoxCell extends TableCell<ScenarioFutureProperty, Boolean> {
	
	final CheckBoxColumnCallback callback;
	
	private final CheckBox cellBox = new CheckBox();
	/**
	 * The shared box now bound, or null; kept so the binding can be undone when the cell is
	 * reused.
	 */
	private CheckBox boundTo;
	
	ScenarioCheckBoxCell(CheckBoxColumnCallback callback) {
		super();
		this.callback = callback;
		cellBox.setOnMouseClicked(e -> {
			if(null != boundTo && null != boundTo.getOnMouseClicked()) {
				boundTo.getOnMouseClicked().handle(e);
			}
		});
	}
	
	@Override
	protected void updateItem(Boolean item, boolean empty) {
		super.updateItem(item, empty);
		// Cells are reused for other rows, so the old binding is dropped first; otherwise one cell
		// would drive two shared boxes.
		if(null != boundTo) {
			cellBox.selectedProperty().unbindBidirectional(boundTo.selectedProperty());
			boundTo = null;
		}
	    if(!empty) {
	    	ScenarioFutureProperty sfp = (ScenarioFutureProperty) getTableRow().getItem();
	    	if(null != sfp) {
	    		// Rows with the same contract and expiration share one check box state.
	    		CheckBox checkBox = callback.getCheckBox(sfp.getContract()+"_"+sfp.getOptExpiration(), sfp);
	    		cellBox.selectedProperty().bindBidirectional(checkBox.selectedProperty());
	    		boundTo = checkBox;
	    		setGraphic(cellBox);
	    		// Set after binding, so both boxes show the row's value.
	    		checkBox.setSelected(item);
	    	}else {
	    		setGraphic(null);
	    	}
	    } else {
	    	setGraphic(null);
	    }
	}
}
