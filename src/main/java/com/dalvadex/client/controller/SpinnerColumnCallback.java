/*
 * Builds the cells of a Double valuation column, each holding a spinner cached in the controller's
 * valuationSpinners map. Each spinner allows values from 0 to 1E06 and uses the instrument's price
 * scale for its step and digits. Every value change is written to the row's property and to the
 * param's valuations map.
 */
package com.dalvadex.client.controller;

import com.dalvadex.client.model.view.ScenarioFutureProperty;
import com.dalvadex.client.util.SpinnerUtil;
import com.dalvadex.common.model.dto.ProductDataDto;
import com.dalvadex.common.service.product.InstrumentManager;

import javafx.geometry.Pos;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

class SpinnerColumnCallback implements Callback<TableColumn<ScenarioFutureProperty, Double>, TableCell<ScenarioFutureProperty, Double>> {
	final ScenarioAnalysisController controller;
	
	SpinnerColumnCallback(ScenarioAnalysisController controller) {
		this.controller = controller;
	}
	
	// One spinner per key, created on first use; step follows the instrument's price scale
	final Spinner<Double> getSpinner(String key, ScenarioFutureProperty sfp) {
		if(null == key) {
			return null;
		}
		
		return controller.valuationSpinners.computeIfAbsent(key, k -> {
			Spinner<Double> spinner = new Spinner<>();
			// The instrument is dereferenced right away, so the lookup must find the contract.
			ProductDataDto contract = InstrumentManager.getInstrument(sfp.getContract());
			// The step is 10 to the minus price scale, so a scale of 2 gives 0.01.
			double step = 1/Math.pow(10, contract.getPriceScale());
			SpinnerUtil.initSpinner(controller.spinnerSavedValue, spinner, 0d, 1E06, 0d, step, contract.getPriceScale(), (oldVal, newVal) -> {
				sfp.setValuation(newVal);
				// Valuations are keyed by contract alone, so rows sharing a contract write to the
				// same entry.
				controller.param.getValuations().put(sfp.getContract(), newVal);
			});
			return spinner;
        });
	}
	
	@Override
	public TableCell<ScenarioFutureProperty, Double> call(TableColumn<ScenarioFutureProperty, Double> p) {
		TableCell<ScenarioFutureProperty, Double> tc = new SpinnerCell(this);
        tc.setAlignment(Pos.CENTER);
        return tc;
	}

}
