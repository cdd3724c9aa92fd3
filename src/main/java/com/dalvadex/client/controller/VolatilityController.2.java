package com.dalvadex.client.controller;
import com.google.common.util.concurrent.AtomicDouble;
import com.dalvadex.client.controls.LineChartWithMarkers;
import com.dalvadex.client.core.BaseDialogController;
import com.dalvadex.client.manager.PositionManager;
import com.dalvadex.client.manager.PricingManager;
import com.dalvadex.client.model.enums.VolatilityCurveXAxis;
import com.dalvadex.client.model.user.PortfolioProperty;
import com.dalvadex.client.model.view.PositionProperty;
import com.dalvadex.common.model.dto.ProductDataDto;
import com.dalvadex.common.model.dto.UserDto;
import com.dalvadex.common.service.product.InstrumentManager;
import com.dalvadex.common.util.NumberUtil;
import com.dalvadex.common.util.WingVolatility;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javafx.fxml.FXML;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;

import javax.annotation.Resource;
import org.springframework.util.CollectionUtils;

public class VolatilityController extends BaseDialogController {

	@FXML
	public ComboBox<String> contractCB;

	@FXML
	public ComboBox<Integer> expirationCB;

	@FXML
	public ComboBox<String> vmPCContractCB;

	@FXML
	public Spinner<Double> vmWeight;

	@FXML
	public Spinner<Double> vmSpread;

	@FXML
	public ComboBox<String> xAxisCB;

	@FXML
	public Spinner<Double> logmoneynessFilterTF;

	private LineChartWithMarkers<Number, Number> lineChart1;

	private LineChartWithMarkers<Number, Number> greeksChart;
	private static final Color GREEKS_LINE_COLOR = new Color(171 / 255.0, 171 / 255.0, 171 / 255.0, 1);

	@FXML
	public ComboBox<UserDto> user;
	@FXML
	public ComboBox<PortfolioProperty> portfolio;

	public RadioButton showCharDelta;
	public RadioButton showCharVega;
	public RadioButton showCharGamma;
	public RadioButton showCharTheta;
	public CheckBox showGreeksCurve;
	public ToggleGroup greeksToggleGroup;

	@Resource
	private PricingManager pricingManager;
	@Resource
	private PositionManager positionManager;

	/**
	 * Calculations read a spinner's value from this map, not from the spinner itself, so every
	 * spinner read below must already have an entry here or the lookup returns null.
	 */
	private Map<Spinner, AtomicDouble> spinnerSavedValue;

	/**
	 * Names of the curves currently shown; as a set, adding a shown name again or removing an
	 * absent one changes nothing.
	 */
	private Set<String> seriesSet;

	private XYChart.Series<Number, Number> fillSeries(XYChart.Series<Number, Number> series, List<double[]> formatData) {
		Iterator<XYChart.Data<Number, Number>> iter = series.getData().iterator();
		while (iter.hasNext()) {
			XYChart.Data<Number, Number> data = iter.next();
			// Points whose node is some type other than StackPane are dropped before refilling;
			// points with no node or a StackPane node are kept and reused below.
			if (data.getNode() != null && !(data.getNode() instanceof StackPane)) {
				iter.remove();
			}
		}
		// For example, base price 100, weight 1.0 and spread 0.5 give atm 100.5; both charts
		// derive atm the same way.
		double atm = pricingManager.basePrice(vmPCContractCB.getSelectionModel().getSelectedItem())
				* spinnerSavedValue.get(vmWeight).doubleValue() + spinnerSavedValue.get(vmSpread).doubleValue();
		// Taking abs makes a negative filter behave like its positive value, so the strike window
		// is always built from -filter and +filter around atm.
		double logmoneynessFilter = Math.abs(spinnerSavedValue.get(logmoneynessFilterTF).doubleValue());
		double xValMax = WingVolatility.logMoneynessToStrikePrice(logmoneynessFilter, atm);
		double xValMin = WingVolatility.logMoneynessToStrikePrice(-logmoneynessFilter, atm);
		double volDispRangeUpper = spinnerSavedValue.get(volDispRangeUpperTF).doubleValue();
		double volDispRangeLower = spinnerSavedValue.get(volDispRangeLowerTF).doubleValue();

		VolatilityCurveXAxis xAxis = VolatilityCurveXAxis.get(xAxisCB.getSelectionModel().getSelectedItem());
		int i = -1;
		for (double[] xy : formatData) {
			double xVal = xy[0];
			double yVal = xy[1];
			if (xVal > xValMax || xVal < xValMin) {
				continue;
			} else if (yVal > volDispRangeUpper || yVal < volDispRangeLower) {
				continue;
			}
			// Filtering is done on strikes first; only the surviving points are converted to
			// log-moneyness.
			if (xAxis == VolatilityCurveXAxis.LOG_MONEYNESS) {
				xVal = WingVolatility.strikePriceToLogMoneyness(xVal, atm);
			}
			i++;
			// Existing Data objects are updated in place by index, so their nodes stay attached;
			// new ones are appended only past the current size.
			if (series.getData().size() > i) {
				XYChart.Data<Number, Number> data = series.getData().get(i);
				data.setXValue(xVal);
				data.setYValue(yVal);
			} else {
				series.getData().add(new XYChart.Data<Number, Number>(xVal, yVal));
			}
		}
		// drop the points left over from a previous, longer fill
		int k;
		// If no point passed the filters, i is still -1 and this empties the series.
		while (true) {
			k = series.getData().size() - 1;
			if (k > i) {
				series.getData().remove(k);
			} else {
				break;
			}
		}
		return series;
	}

	@FXML
	public CheckBox cAChkB, pAChkB, tAChkB, cMChkB, pMChkB, tMChkB, cBChkB, pBChkB, tBChkB, cLChkB, pLChkB, hMChkB;

	public CheckBox chkMark1, chkMark2, chkMark3;

	@FXML
	public CheckBox link;

	private void initCheckboxs() {
		initCurveCheckBox(cAChkB, pAChkB, tAChkB, cMChkB, pMChkB, tMChkB, cBChkB, pBChkB, tBChkB, cLChkB, pLChkB, hMChkB,
				chkMark1, chkMark2, chkMark3);
		cAChkB.setStyle("-fx-color:red;");
		cMChkB.setStyle("-fx-color:red;");
		cLChkB.setStyle("-fx-color:red;");
		cBChkB.setStyle("-fx-color:red;");
		pAChkB.setStyle("-fx-color:blue;");
		pMChkB.setStyle("-fx-color:blue;");
		pBChkB.setStyle("-fx-color:blue;");
		pLChkB.setStyle("-fx-color:blue;");
		tAChkB.setStyle("-fx-color:black;");
		tMChkB.setStyle("-fx-color:black;");
		tBChkB.setStyle("-fx-color:black;");
		hMChkB.setStyle("-fx-color:brown;");
		hMChkB.getStyleClass().add("myChk");
		chkMark1.setStyle("-fx-color:green");
		chkMark1.getStyleClass().add("myChk");
		chkMark2.setStyle("-fx-color:green");
		chkMark2.getStyleClass().add("myChk");
		chkMark3.setStyle("-fx-color:green");
		chkMark3.getStyleClass().add("myChk");
		link.setOnMouseClicked(e -> _lambda$initCheckboxs$10(e));

		greeksToggleGroup.selectedToggleProperty().addListener((observable, oldValue, newValue) -> _lambda$initCheckboxs$11(observable, oldValue, newValue));
		showGreeksCurve.selectedProperty().addListener((observable, oldValue, newValue) -> _lambda$initCheckboxs$12(observable, oldValue, newValue));

	}

	private void drawBarChartGreeks() {
		if (!showGreeksCurve.selectedProperty().get()) {
			return;
		}

		// The selected user is dereferenced below, so nothing is drawn without a selection.
		if (user.getSelectionModel() == null || user.getSelectionModel().getSelectedIndex() == -1) {
			return;
		}

		Toggle selectedToggle = greeksToggleGroup.getSelectedToggle();
		if (selectedToggle == null) {
			return;
		}

		int DELTA_IDX = 0;
		int VEGA_IDX = 1;
		int GAMMA_IDX = 2;
		int THETA_IDX = 3;

		Collection<PositionProperty> position = null;
		if (portfolio.getSelectionModel() != null) {
			Map<Integer, Map<Integer, PositionProperty>> posMap = new HashMap<>();
			// User id 0 merges every user's position maps into one.
			if (user.getSelectionModel().getSelectedItem().getUserId() == 0) {
				Map<Integer, Map<Integer, Map<Integer, PositionProperty>>> allPos = positionManager.getPosition();
				if (!CollectionUtils.isEmpty(allPos)) {
					for (Map<Integer, Map<Integer, PositionProperty>> value : allPos.values()) {
						posMap.putAll(value);
					}
				}
			} else {
				posMap = positionManager.getPosition(user.getSelectionModel().getSelectedItem().getUserId());
			}

			// Portfolio index 0 takes every portfolio in posMap; any other index reads only that
			// portfolio's positions.
			if (portfolio.getSelectionModel().getSelectedIndex() == 0) {
				if (!CollectionUtils.isEmpty(posMap)) {
					position = new ArrayList<>();
					for (Map<Integer, PositionProperty> value : posMap.values()) {
						position.addAll(value.values());
					}
				}
			} else {
				Map<Integer, PositionProperty> positionMap = positionManager.getPosition(
						user.getSelectionModel().getSelectedItem().getUserId(), portfolio.getSelectionModel().getSelectedItem().getId());
				if (!CollectionUtils.isEmpty(positionMap)) {
					position = positionMap.values();
				}
			}
		}

		Map<Double, double[]> greeksMap = new HashMap<>();
		if (!CollectionUtils.isEmpty(position)) {
			for (PositionProperty value : position) {
				ProductDataDto productDataDto = InstrumentManager.getInstrument(value.getProductId());
				if (productDataDto == null) {
					continue;
				}
				if (!productDataDto.isOption()) {
					continue;
				}
				if (!productDataDto.getUnderlying2().equals(contractCB.getSelectionModel().getSelectedItem())) {
					continue;
				}
				if (productDataDto.getMaturityDate() != expirationCB.getSelectionModel().getSelectedItem()) {
					continue;
				}
				// Positions whose strikes floor to the same key are summed into a single bar.
				double[] greeks = greeksMap.computeIfAbsent(NumberUtil.floorDouble(productDataDto.getStrikePrice()), k -> new double[]{0.0, 0.0, 0.0, 0.0});
				greeks[DELTA_IDX] += value.deltaHandProperty().get();
				greeks[VEGA_IDX] += value.vegaProperty().get();
				greeks[GAMMA_IDX] += value.gammaProperty().get();
				greeks[THETA_IDX] += value.thetaProperty().get();
			}
		}

		// Old bars are cleared first; otherwise each redraw would add a second set on top. This
		// happens even when there are no positions, leaving the chart empty.
		greeksChart.clearVerticalValueMarker();

		// The 99999 and -99999 values mark "no bar drawn"; if they survive the loop, the x axis is
		// left alone.
		double lower = 99999, upper = -99999, maxVal = 0;
		double atm = pricingManager.basePrice(vmPCContractCB.getSelectionModel().getSelectedItem())
				* spinnerSavedValue.get(vmWeight).doubleValue() + spinnerSavedValue.get(vmSpread).doubleValue();

		boolean islogMoneyness = VolatilityCurveXAxis.LOG_MONEYNESS == VolatilityCurveXAxis.get(xAxisCB.getSelectionModel().getSelectedItem());

		for (Map.Entry<Double, double[]> entry : greeksMap.entrySet()) {
			double strike = entry.getKey();
			double[] greeks = entry.getValue();

			double value;

			// Toggles are compared by identity with the radio buttons; a toggle that is none of
			// them draws nothing.
			if (showCharDelta == selectedToggle) {
				value = greeks[DELTA_IDX];
			} else if (showCharVega == selectedToggle) {
				value = greeks[VEGA_IDX];
			} else if (showCharGamma == selectedToggle) {
				value = greeks[GAMMA_IDX];
			} else if (showCharTheta == selectedToggle) {
				value = greeks[THETA_IDX];
			} else {
				continue;
			}

			if (Math.abs(value) > maxVal) {
				maxVal = Math.abs(value);
			}

			if (islogMoneyness) {
				strike = WingVolatility.strikePriceToLogMoneyness(strike, atm);
			}
			lower = Math.min(strike, lower);
			upper = Math.max(strike, upper);


			greeksChart.addVerticalBarLine(new XYChart.Data(strike, value), GREEKS_LINE_COLOR);
		}

		if (lower != 99999 && upper != -99999) {
			// The bar positions set lineChart1's x axis, but only when that axis is not
			// auto-ranging.
			if (!lineChart1.getXAxis().isAutoRanging()) {
				if (islogMoneyness) {
					double logmoneynessFilter = Math.abs(spinnerSavedValue.get(logmoneynessFilterTF).doubleValue());
					// In log-moneyness mode both ends are clamped to the filter. With filter 0.3,
					// lower -0.5 becomes -0.3 and upper 0.2 stays 0.2.
					if (lower < 0) {
						lower = -Math.min(logmoneynessFilter, -lower);
					}
					if (upper > 0) {
						upper = Math.min(logmoneynessFilter, upper);
					}
				}
				NumberAxis xAxis = (NumberAxis) lineChart1.getXAxis();

				// Pads 10% away from zero on either sign: -0.3 becomes -0.33, and a strike of 2000
				// becomes 1800.
				xAxis.lowerBoundProperty().set(lower < 0
						? lower + (lower / 10) : lower - (lower / 10));
				// The upper bound never goes below 0; an upper of -0.1 would pad to -0.11 and then
				// become 0.
				xAxis.upperBoundProperty().set(Math.max(0, upper + (upper / 10)));

				// The tick unit is a tenth of the wider side of the range, using 2 as
				// NumberUtil.floor's second argument in log-moneyness mode and 0 for strikes.
				xAxis.setTickUnit(NumberUtil.floor(Math.max(Math.abs(lower), upper) / 10, islogMoneyness ? 2 : 0));

			}
		}
		// The y range is symmetric around zero with 10% headroom. For example, a largest |greek|
		// of 50 gives bounds near -55 and 55. With no bars, both bounds are 0.
		double max = maxVal + maxVal / 10;

		NumberAxis yAxis = (NumberAxis) greeksChart.getYAxis();
		if (showCharDelta == selectedToggle) {
			yAxis.setTickLabelFormatter(new NumberAxis.DefaultFormatter(yAxis) {
				DecimalFormat sf = new DecimalFormat("0.##");

				@Override
				public String toString(Number object) {
					// show negative zero as plain zero
					String strObj = sf.format(object);
					// A small negative such as -0.001 formats as "-0" under "0.##".
					if (strObj.equals("-0")) {
						return "0";
					}
					return strObj;
				}
			});
			((NumberAxis) greeksChart.getYAxis()).lowerBoundProperty().set(NumberUtil.ceil(-max, 1));
			((NumberAxis) greeksChart.getYAxis()).upperBoundProperty().set(NumberUtil.ceil(max, 1));
			((NumberAxis) greeksChart.getYAxis()).setTickUnit(NumberUtil.floor(((NumberAxis) greeksChart.getYAxis()).upperBoundProperty().get() / 10, 2));
		} else if (showCharGamma == selectedToggle) {
			yAxis.setTickLabelFormatter(new NumberAxis.DefaultFormatter(yAxis) {
				DecimalFormat sf = new DecimalFormat("0.####");

				@Override
				public String toString(Number object) {
					// show negative zero as plain zero
					String strObj = sf.format(object);
					if (strObj.equals("-0")) {
						return "0";
					}
					return strObj;
				}
			});
			((NumberAxis) greeksChart.getYAxis()).lowerBoundProperty().set(NumberUtil.ceil(-max, 3));
			((NumberAxis) greeksChart.getYAxis()).upperBoundProperty().set(NumberUtil.ceil(max, 3));
			((NumberAxis) greeksChart.getYAxis()).setTickUnit(NumberUtil.floor(((NumberAxis) greeksChart.getYAxis()).upperBoundProperty().get() / 10, 4));
		} else if (showCharVega == selectedToggle || showCharTheta == selectedToggle) {
			yAxis.setTickLabelFormatter(new NumberAxis.DefaultFormatter(yAxis) {

				@Override
				public String toString(Number object) {
					// Labels are truncated toward zero, so -12.7 shows as -12.
					return String.valueOf(object.intValue());
				}
			});
			((NumberAxis) greeksChart.getYAxis()).lowerBoundProperty().set(NumberUtil.ceil(-max, 0));
			((NumberAxis) greeksChart.getYAxis()).upperBoundProperty().set(NumberUtil.ceil(max, 0));
			((NumberAxis) greeksChart.getYAxis()).setTickUnit(NumberUtil.floor(((NumberAxis) greeksChart.getYAxis()).upperBoundProperty().get() / 10, 1));
		}

	}

	@FXML
	public Spinner<Double> volDispRangeUpperTF;

	@FXML
	public Spinner<Double> volDispRangeLowerTF;

	@FXML
	public Spinner<Double> volatilityReferenceTF;
	@FXML
	public Spinner<Double> volatilityChangeRateTF;
	@FXML
	public Spinner<Double> slopeReferenceTF;
	@FXML
	public Spinner<Double> slopeChangeRateTF;
	@FXML
	public Spinner<Double> putCurvatureTF;
	@FXML
	public Spinner<Double> callCurvatureTF;
	@FXML
	public Spinner<Double> downCutoffTF;
	@FXML
	public Spinner<Double> upCutoffTF;
	@FXML
	public Spinner<Double> downSmRangeTF;
	@FXML
	public Spinner<Double> upSmRangeTF;
	@FXML
	public Spinner<Double> downSlopeTF;
	@FXML
	public Spinner<Double> upSlopeTF;

	private void disableH(boolean disable) {
		volatilityReferenceHTF.setDisable(disable);
		volatilityChangeRateHTF.setDisable(disable);
		slopeReferenceHTF.setDisable(disable);
		slopeChangeRateHTF.setDisable(disable);
		putCurvatureHTF.setDisable(disable);
		callCurvatureHTF.setDisable(disable);
		downCutoffHTF.setDisable(disable);
		upCutoffHTF.setDisable(disable);
		downSmRangeHTF.setDisable(disable);
		upSmRangeHTF.setDisable(disable);
		downSlopeHTF.setDisable(disable);
		upSlopeHTF.setDisable(disable);
	}

	/**
	 * Each H spinner takes the stored value of its base spinner, pair by pair, as read from
	 * spinnerSavedValue.
	 */
	private void syncHwithBase() {
		resetSpinnerValue(volatilityReferenceHTF, spinnerSavedValue.get(volatilityReferenceTF).doubleValue());
		resetSpinnerValue(volatilityChangeRateHTF, spinnerSavedValue.get(volatilityChangeRateTF).doubleValue());
		resetSpinnerValue(slopeReferenceHTF, spinnerSavedValue.get(slopeReferenceTF).doubleValue());
		resetSpinnerValue(slopeChangeRateHTF, spinnerSavedValue.get(slopeChangeRateTF).doubleValue());
		resetSpinnerValue(putCurvatureHTF, spinnerSavedValue.get(putCurvatureTF).doubleValue());
		resetSpinnerValue(callCurvatureHTF, spinnerSavedValue.get(callCurvatureTF).doubleValue());
		resetSpinnerValue(downCutoffHTF, spinnerSavedValue.get(downCutoffTF).doubleValue());
		resetSpinnerValue(upCutoffHTF, spinnerSavedValue.get(upCutoffTF).doubleValue());
		resetSpinnerValue(downSmRangeHTF, spinnerSavedValue.get(downSmRangeTF).doubleValue());
		resetSpinnerValue(upSmRangeHTF, spinnerSavedValue.get(upSmRangeTF).doubleValue());
		resetSpinnerValue(downSlopeHTF, spinnerSavedValue.get(downSlopeTF).doubleValue());
		resetSpinnerValue(upSlopeHTF, spinnerSavedValue.get(upSlopeTF).doubleValue());
	}

	private void initCurveCheckBox(CheckBox... checkboxs) {
		for (CheckBox checkBox : checkboxs) {
			// Every box shares one handler, which is given the box that was clicked.
			checkBox.setOnMouseClicked(e -> _lambda$initCurveCheckBox$16(checkBox, e));
		}
	}

	private void showCurve(String name) {
		seriesSet.add(name);
	}

	private void unShowCurve(String name) {
		seriesSet.remove(name);
	}

	@FXML
	public Spinner<Double> volatilityReferenceHTF;
	@FXML
	public Spinner<Double> volatilityChangeRateHTF;
	@FXML
	public Spinner<Double> slopeReferenceHTF;
	@FXML
	public Spinner<Double> slopeChangeRateHTF;
	@FXML
	public Spinner<Double> putCurvatureHTF;
	@FXML
	public Spinner<Double> callCurvatureHTF;
	@FXML
	public Spinner<Double> downCutoffHTF;
	@FXML
	public Spinner<Double> upCutoffHTF;
	@FXML
	public Spinner<Double> downSmRangeHTF;
	@FXML
	public Spinner<Double> upSmRangeHTF;
	@FXML
	public Spinner<Double> downSlopeHTF;
	@FXML
	public Spinner<Double> upSlopeHTF;


}
