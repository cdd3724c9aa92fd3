/*
 * Puts a cached spinner in each non-empty row whose property has a contract, and pushes the cell's
 * value into it through the controller.
 */
package com.dalvadex.client.controller;

import com.dalvadex.client.model.view.ScenarioFutureProperty;

import javafx.scene.control.Spinner;
import javafx.scene.control.TableCell;

import org.apache.commons.lang3.StringUtils;

class SpinnerCell extends TableCell<ScenarioFutureProperty, Double> {
	final SpinnerColumnCallback callback;
	
	SpinnerCell(SpinnerColumnCallback callback) {
		super();
		this.callback = callback;
	}
	
	@Override
	protected void updateItem(Double item, boolean empty) {
		super.updateItem(item, empty);
	    if(!empty) {
	    	ScenarioFutureProperty sfp = (ScenarioFutureProperty) getTableRow().getItem();
	    	if(null != sfp && StringUtils.isNotEmpty(sfp.getContract())) {
	    		// The key joins contract and option expiration, so contract "X1" with expiration
	    		// "M" uses "X1_M".
	    		Spinner<Double> spinner = callback.getSpinner(sfp.getContract()+"_"+sfp.getOptExpiration(), sfp);
	    		setGraphic(spinner);
	    		callback.controller.resetSpinnerValue(spinner, item);
	    	}else {
	    		// Clearing the graphic keeps a reused cell from showing an earlier row's spinner.
	    		setGraphic(null);
	    	}
	    } else {
	    	setGraphic(null);
	    }
	}
}
