package com.dalvadex.client.controller;
import com.google.common.util.concurrent.AtomicDouble;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.dalvadex.client.controls.LineChartWithMarkers;
import com.dalvadex.client.core.BaseDialogController;
import com.dalvadex.client.manager.MarketDataManager;
import com.dalvadex.client.manager.PricingManager;
import com.dalvadex.client.model.enums.VolatilityCurve;
import com.dalvadex.client.model.enums.VolatilityCurveXAxis;
import com.dalvadex.common.model.dto.TopOfBookDto;
import com.dalvadex.common.model.dto.VolSettingAndOffset;
import com.dalvadex.common.util.WingVolatility;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.chart.XYChart;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.Tab;
import javafx.scene.paint.Color;

import javax.annotation.Resource;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller for the volatility curve tab. Spinner values are read from spinnerSavedValue, not
 * from the spinners, so a spinner counts only once resetSpinnerValue has stored a value for it.
 */
public class VolatilityController extends BaseDialogController {

    private static final Logger LOGGER = LoggerFactory.getLogger(VolatilityController.class);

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
    public Spinner<Double> alphaTF;
    @FXML
    public Spinner<Double> referencePriceTF;
    @FXML
    public Spinner<Double> SSRTF;
    @FXML
    public Spinner<Double> refreshIntervalTF;
    @FXML
    public ComboBox<String> xAxisCB;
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
    @FXML
    public Spinner<Double> volatilityReferenceOTF;
    @FXML
    public Spinner<Double> volatilityChangeRateOTF;
    @FXML
    public Spinner<Double> slopeReferenceOTF;
    @FXML
    public Spinner<Double> slopeChangeRateOTF;
    @FXML
    public Spinner<Double> putCurvatureOTF;
    @FXML
    public Spinner<Double> callCurvatureOTF;
    @FXML
    public Spinner<Double> downCutoffOTF;
    @FXML
    public Spinner<Double> upCutoffOTF;
    @FXML
    public Spinner<Double> downSmRangeOTF;
    @FXML
    public Spinner<Double> upSmRangeOTF;
    @FXML
    public Spinner<Double> downSlopeOTF;
    @FXML
    public Spinner<Double> upSlopeOTF;
    @FXML
    public Label syntheticFwdPriceLabel;
    @FXML
    public Label currentVolatilityLabel;
    @FXML
    public Label currentSlopeLabel;
    @FXML
    public Label currentVolatilityOLabel;
    @FXML
    public Label currentSlopeOLabel;
    @FXML
    public Spinner<Double> volatilityReferenceHTF;
    @FXML
    public Spinner<Double> volatilityChangeRateHTF;
    @FXML
    public Label currentVolatilityHLabel;
    @FXML
    public Spinner<Double> slopeReferenceHTF;
    @FXML
    public Spinner<Double> slopeChangeRateHTF;
    @FXML
    public Label currentSlopeHLabel;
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
    @FXML
    public CheckBox tMChkB;

    private LineChartWithMarkers<Number, Number> lineChart1;

    @Resource
    private PricingManager pricingManager;
    @Resource
    private MarketDataManager marketDataManager;

    private double wingLine1;
    private double wingLine2;
    private double wingLine3;
    private double wingLine4;

    private double wingVolAtm;

    @FXML
    public CheckBox link;
    private Map<Spinner, AtomicDouble> spinnerSavedValue;

    private Set<String> seriesSet;

    private Map<String, XYChart.Data<Number, Number>> markers;

    /**
     * Builds the settings from the saved spinner values and the label texts. Every spinner read
     * here needs an entry in spinnerSavedValue, or the doubleValue call throws
     * NullPointerException. Every label must hold a number, since empty or non-numeric text makes
     * parseDouble throw.
     */
    private VolSettingAndOffset getVolSettingAndOffset() {
        VolSettingAndOffset vso = new VolSettingAndOffset();

        vso.setAtm(wingVolAtm);

        vso.setAlpha(spinnerSavedValue.get(alphaTF).doubleValue());
        vso.setReferencePrice(spinnerSavedValue.get(referencePriceTF).doubleValue());
        vso.setSSR(spinnerSavedValue.get(SSRTF).doubleValue());
        vso.setVolatilityReference(spinnerSavedValue.get(volatilityReferenceTF).doubleValue());
        vso.setVolatilityChangeRate(spinnerSavedValue.get(volatilityChangeRateTF).doubleValue());
        vso.setSlopeReference(spinnerSavedValue.get(slopeReferenceTF).doubleValue());
        vso.setSlopeChangeRate(spinnerSavedValue.get(slopeChangeRateTF).doubleValue());
        vso.setPutCurvature(spinnerSavedValue.get(putCurvatureTF).doubleValue());
        vso.setCallCurvature(spinnerSavedValue.get(callCurvatureTF).doubleValue());
        vso.setDownCutoff(spinnerSavedValue.get(downCutoffTF).doubleValue());
        vso.setUpCutoff(spinnerSavedValue.get(upCutoffTF).doubleValue());
        vso.setDownSmRange(spinnerSavedValue.get(downSmRangeTF).doubleValue());
        vso.setUpSmRange(spinnerSavedValue.get(upSmRangeTF).doubleValue());
        vso.setDownSlope(spinnerSavedValue.get(downSlopeTF).doubleValue());
        vso.setUpSlope(spinnerSavedValue.get(upSlopeTF).doubleValue());

        vso.setVolatilityReferenceH(spinnerSavedValue.get(volatilityReferenceHTF).doubleValue());
        vso.setVolatilityChangeRateH(spinnerSavedValue.get(volatilityChangeRateHTF).doubleValue());
        vso.setSlopeReferenceH(spinnerSavedValue.get(slopeReferenceHTF).doubleValue());
        vso.setSlopeChangeRateH(spinnerSavedValue.get(slopeChangeRateHTF).doubleValue());
        vso.setPutCurvatureH(spinnerSavedValue.get(putCurvatureHTF).doubleValue());
        vso.setCallCurvatureH(spinnerSavedValue.get(callCurvatureHTF).doubleValue());
        vso.setDownCutoffH(spinnerSavedValue.get(downCutoffHTF).doubleValue());
        vso.setUpCutoffH(spinnerSavedValue.get(upCutoffHTF).doubleValue());
        vso.setDownSmRangeH(spinnerSavedValue.get(downSmRangeHTF).doubleValue());
        vso.setUpSmRangeH(spinnerSavedValue.get(upSmRangeHTF).doubleValue());
        vso.setDownSlopeH(spinnerSavedValue.get(downSlopeHTF).doubleValue());
        vso.setUpSlopeH(spinnerSavedValue.get(upSlopeHTF).doubleValue());

        vso.setVolatilityReferenceO(spinnerSavedValue.get(volatilityReferenceOTF).doubleValue());
        vso.setVolatilityChangeRateO(spinnerSavedValue.get(volatilityChangeRateOTF).doubleValue());
        vso.setSlopeReferenceO(spinnerSavedValue.get(slopeReferenceOTF).doubleValue());
        vso.setSlopeChangeRateO(spinnerSavedValue.get(slopeChangeRateOTF).doubleValue());
        vso.setPutCurvatureO(spinnerSavedValue.get(putCurvatureOTF).doubleValue());
        vso.setCallCurvatureO(spinnerSavedValue.get(callCurvatureOTF).doubleValue());
        vso.setDownCutoffO(spinnerSavedValue.get(downCutoffOTF).doubleValue());
        vso.setUpCutoffO(spinnerSavedValue.get(upCutoffOTF).doubleValue());
        vso.setDownSmRangeO(spinnerSavedValue.get(downSmRangeOTF).doubleValue());
        vso.setUpSmRangeO(spinnerSavedValue.get(upSmRangeOTF).doubleValue());
        vso.setDownSlopeO(spinnerSavedValue.get(downSlopeOTF).doubleValue());
        vso.setUpSlopeO(spinnerSavedValue.get(upSlopeOTF).doubleValue());

        // These values come from the label text, not from a spinner. They round-trip only because
        // showVolSettingAndOffset writes them with String.valueOf.
        vso.setSyntheticFwdPrice(Double.parseDouble(syntheticFwdPriceLabel.getText()));
        vso.setCurrentVolatility(Double.parseDouble(currentVolatilityLabel.getText()));
        vso.setCurrentSlope(Double.parseDouble(currentSlopeLabel.getText()));
        vso.setCurrentVolatilityH(Double.parseDouble(currentVolatilityHLabel.getText()));
        vso.setCurrentSlopeH(Double.parseDouble(currentSlopeHLabel.getText()));
        vso.setCurrentVolatilityO(Double.parseDouble(currentVolatilityOLabel.getText()));
        vso.setCurrentSlopeO(Double.parseDouble(currentSlopeOLabel.getText()));

        vso.setLink(link.isSelected());

        return vso;
    }

    /**
     * Creates the map entry on first use, so later lookups of this spinner never return null. The
     * saved value is updated before the spinner shows the new value.
     */
    private void resetSpinnerValue(Spinner<Double> spinner, double val) {
        spinnerSavedValue.computeIfAbsent(spinner, k -> new AtomicDouble()).set(val);
        spinner.getValueFactory().setValue(val);
    }

    /**
     * Mirrors getVolSettingAndOffset. Every spinner it reads is filled here, so calling this first
     * makes that method usable.
     */
    private void showVolSettingAndOffset(VolSettingAndOffset vso) {
        resetSpinnerValue(alphaTF, vso.getAlpha());
        resetSpinnerValue(referencePriceTF, vso.getReferencePrice());
        resetSpinnerValue(SSRTF, vso.getSSR());
        resetSpinnerValue(volatilityReferenceTF, vso.getVolatilityReference());
        resetSpinnerValue(volatilityChangeRateTF, vso.getVolatilityChangeRate());
        resetSpinnerValue(slopeReferenceTF, vso.getSlopeReference());
        resetSpinnerValue(slopeChangeRateTF, vso.getSlopeChangeRate());
        resetSpinnerValue(putCurvatureTF, vso.getPutCurvature());
        resetSpinnerValue(callCurvatureTF, vso.getCallCurvature());
        resetSpinnerValue(downCutoffTF, vso.getDownCutoff());
        resetSpinnerValue(upCutoffTF, vso.getUpCutoff());
        resetSpinnerValue(downSmRangeTF, vso.getDownSmRange());
        resetSpinnerValue(upSmRangeTF, vso.getUpSmRange());
        resetSpinnerValue(downSlopeTF, vso.getDownSlope());
        resetSpinnerValue(upSlopeTF, vso.getUpSlope());

        resetSpinnerValue(volatilityReferenceHTF, vso.getVolatilityReferenceH());
        resetSpinnerValue(volatilityChangeRateHTF, vso.getVolatilityChangeRateH());
        resetSpinnerValue(slopeReferenceHTF, vso.getSlopeReferenceH());
        resetSpinnerValue(slopeChangeRateHTF, vso.getSlopeChangeRateH());
        resetSpinnerValue(putCurvatureHTF, vso.getPutCurvatureH());
        resetSpinnerValue(callCurvatureHTF, vso.getCallCurvatureH());
        resetSpinnerValue(downCutoffHTF, vso.getDownCutoffH());
        resetSpinnerValue(upCutoffHTF, vso.getUpCutoffH());
        resetSpinnerValue(downSmRangeHTF, vso.getDownSmRangeH());
        resetSpinnerValue(upSmRangeHTF, vso.getUpSmRangeH());
        resetSpinnerValue(downSlopeHTF, vso.getDownSlopeH());
        resetSpinnerValue(upSlopeHTF, vso.getUpSlopeH());

        resetSpinnerValue(volatilityReferenceOTF, vso.getVolatilityReferenceO());
        resetSpinnerValue(volatilityChangeRateOTF, vso.getVolatilityChangeRateO());
        resetSpinnerValue(slopeReferenceOTF, vso.getSlopeReferenceO());
        resetSpinnerValue(slopeChangeRateOTF, vso.getSlopeChangeRateO());
        resetSpinnerValue(putCurvatureOTF, vso.getPutCurvatureO());
        resetSpinnerValue(callCurvatureOTF, vso.getCallCurvatureO());
        resetSpinnerValue(downCutoffOTF, vso.getDownCutoffO());
        resetSpinnerValue(upCutoffOTF, vso.getUpCutoffO());
        resetSpinnerValue(downSmRangeOTF, vso.getDownSmRangeO());
        resetSpinnerValue(upSmRangeOTF, vso.getUpSmRangeO());
        resetSpinnerValue(downSlopeOTF, vso.getDownSlopeO());
        resetSpinnerValue(upSlopeOTF, vso.getUpSlopeO());

        syntheticFwdPriceLabel.setText(String.valueOf(vso.getSyntheticFwdPrice()));
        currentVolatilityLabel.setText(String.valueOf(vso.getCurrentVolatility()));
        currentSlopeLabel.setText(String.valueOf(vso.getCurrentSlope()));
        currentVolatilityHLabel.setText(String.valueOf(vso.getCurrentVolatilityH()));
        currentSlopeHLabel.setText(String.valueOf(vso.getCurrentSlopeH()));
        currentVolatilityOLabel.setText(String.valueOf(vso.getCurrentVolatilityO()));
        currentSlopeOLabel.setText(String.valueOf(vso.getCurrentSlopeO()));

        link.setSelected(vso.isLink());
        // A linked setting disables the H spinners, and an unlinked one enables them. This is the
        // same as disableH(vso.isLink()).
        if (vso.isLink()) {
            disableH(true);
        } else {
            disableH(false);
        }
    }

    @Override
    public void setTab(Tab tab) {
        super.setTab(tab);
        // Reacts to the tab being selected or deselected. drawCurves checks the same selection
        // state and returns early when the tab is hidden.
        tab.selectedProperty().addListener((observable, oldValue, newValue) -> _lambda$setTab$40(observable, oldValue, newValue));
    }

    /**
     * Static, so every instance shares one named thread. The periodic refresh and all delayed draw
     * tasks queue on it, and a slow tempVolAll pushes back the draws scheduled after it.
     */
    private static ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder().setNameFormat("refresh Curve").build());
    private ScheduledFuture scheduledFuture;

    /**
     * Replaces any running refresh. cancel(true) may interrupt a tempVolAll already in progress.
     */
    private void refreshCurves() {
        if (scheduledFuture != null && !scheduledFuture.isCancelled()) {
            scheduledFuture.cancel(true);
        }
        // The interval is cut to whole seconds: 2.9 becomes 2, and 0.5 becomes 0, which turns
        // periodic refresh off.
        long interval = (long) spinnerSavedValue.get(refreshIntervalTF).doubleValue();
        if (interval > 0) {
            // The first run starts at once. Each run waits 200 ms after tempVolAll and then hands
            // the draw to the FX thread, because drawCurves changes chart nodes.
            scheduledFuture = scheduledExecutorService.scheduleWithFixedDelay(
                    () -> {
                        tempVolAll();
                        scheduledExecutorService.schedule(
                                () -> Platform.runLater(() -> drawCurves(200)),
                                200, TimeUnit.MILLISECONDS
                        );
                    },
                    0,
                    interval, TimeUnit.SECONDS
            );
        } else {
            // With no periodic refresh, this draws once on the calling thread. That thread must be
            // the FX thread.
            drawCurves(100);
        }
    }

    /**
     * Draws only when the tab is selected, the chart exists and both a contract and an expiration
     * are selected. Otherwise nothing changes, including the greeks chart.
     */
    private void drawCurves(int delayDrawGreeksChart) {
        if (!tab.isSelected()) {
            return;
        }

        if (lineChart1 == null) {
            return;
        }
        if (contractCB.getSelectionModel() == null || contractCB.getSelectionModel().getSelectedIndex() < 0
                || expirationCB.getSelectionModel() == null || expirationCB.getSelectionModel().getSelectedIndex() < 0) {
            return;
        }

        // An unknown axis name leaves the previous axis label in place.
        VolatilityCurveXAxis xAxis = VolatilityCurveXAxis.get(xAxisCB.getSelectionModel().getSelectedItem());
        if (xAxis != null) {
            lineChart1.getXAxis().setLabel(xAxis.getValue());
        }

        // ATM is the pricing contract's base price times the weight, plus the spread. For example,
        // base 100, weight 1.0 and spread 0.5 give 100.5.
        double atm = pricingManager.basePrice(vmPCContractCB.getSelectionModel().getSelectedItem()) * spinnerSavedValue.get(vmWeight).doubleValue() + spinnerSavedValue.get(vmSpread).doubleValue();

        // drawSeries clears the chart when ATM is unusable. The vertical markers are kept
        // separately and are handled by drawLines.
        drawSeries(atm);
        drawLines(atm);

        // The greeks chart is drawn at least 100 ms later. A request for 50 waits 100, and one for
        // 200 waits 200.
        scheduledExecutorService.schedule(
                () -> Platform.runLater(this::drawBarChartGreeks),
                delayDrawGreeksChart < 100 ? 100 : delayDrawGreeksChart, TimeUnit.MILLISECONDS
        );
    }

    /**
     * Keeps exactly one series per name in seriesSet. Series whose name has left the set are
     * dropped first. Existing series are reloaded in place, so their style is set only once, when
     * they are created.
     */
    private void drawSeries(double atm) {
        lineChart1.getData().removeIf(series -> !seriesSet.contains(series.getName()));

        // A NaN, infinite or zero ATM removes every series instead of plotting curves against it.
        if (Double.isNaN(atm) || Double.isInfinite(atm) || atm == 0) {
            lineChart1.getData().clear();
            return;
        }

        // A ConcurrentModificationException ends this pass. The names not yet drawn keep their
        // previous data until the next draw.
        try {
            for (String name : seriesSet) {
                List<double[]> formatData = pricingManager.getFormatVols(
                        contractCB.getSelectionModel().getSelectedItem(),
                        expirationCB.getSelectionModel().getSelectedItem(),
                        VolatilityCurve.get(name)
                );
                XYChart.Series<Number, Number> series = null;
                for (XYChart.Series<Number, Number> existSeries : lineChart1.getData()) {
                    if (existSeries.getName().equals(name)) {
                        series = existSeries;
                        break;
                    }
                }
                if (series == null) {
                    series = newSeries(name, formatData);
                    lineChart1.getData().add(series);
                    String styleClass = CURVE_STYLE_CLASS.get(VolatilityCurve.get(name));
                    this.lineChart1.setSeriesStyle(series, styleClass);
                } else {
                    reloadSeries(series, formatData);
                }
                addLineText(series.getData(), name);
            }
        } catch (ConcurrentModificationException e) {
            LOGGER.warn("drawSeries", e);
        }
    }

    /**
     * Places the vertical reference lines. Each one is positioned relative to ATM, so they move
     * whenever ATM changes.
     */
    private void drawLines(double atm) {
        // ATM 线
        String pricingContract = vmPCContractCB.getSelectionModel().getSelectedItem();
        // The ATM line appears only when the pricing contract has a top of book.
        if (StringUtils.isNotEmpty(pricingContract)) {
            TopOfBookDto pcTopOfBook = marketDataManager.getTopOfBook(pricingContract);
            if (pcTopOfBook != null) {
                showLine(atm, atm, "f_atm", Color.GREEN);
            }
        }

        // 参考价线
        double ref = spinnerSavedValue.get(referencePriceTF).doubleValue();
        // A reference price of zero or below shows no line, and any existing ref marker stays
        // where it was.
        if (ref > 0) {
            showLine(ref, atm, "f_ref", Color.PURPLE);
        }

        // 合成远期价线
        if (StringUtils.isNotEmpty(syntheticFwdPriceLabel.getText())) {
            double syntheticFwdPrice = Double.parseDouble(syntheticFwdPriceLabel.getText());
            if (syntheticFwdPrice > 0) {
                showLine(syntheticFwdPrice, atm, "f_syn", Color.BLACK);
            }
        }

        // The wing lines are removed on every pass and re-added only when tMChkB is checked. This
        // way, unchecking it hides them at the next draw.
        removeLine("wing_line1");
        removeLine("wing_line2");
        removeLine("wing_line3");
        removeLine("wing_line4");
        if (!tMChkB.isSelected()) {
            return;
        }
        // A wing value of zero or below means no line. Lines 1 and 2 are blue, and lines 3 and 4
        // are red.
        if (wingLine1 > 0) {
            showLine(wingLine1, atm, "wing_line1", Color.BLUE);
        }
        if (wingLine2 > 0) {
            showLine(wingLine2, atm, "wing_line2", Color.BLUE);
        }
        if (wingLine3 > 0) {
            showLine(wingLine3, atm, "wing_line3", Color.RED);
        }
        if (wingLine4 > 0) {
            showLine(wingLine4, atm, "wing_line4", Color.RED);
        }
    }

    /**
     * Moves, creates or removes the single vertical marker kept under markerType. On the
     * log-moneyness axis, the value is converted relative to baseValue first.
     */
    private void showLine(double value, double baseValue, String markerType, Color color) {
        VolatilityCurveXAxis xAxis = VolatilityCurveXAxis.get(xAxisCB.getSelectionModel().getSelectedItem());
        double price = value;
        if (xAxis == VolatilityCurveXAxis.LOG_MONEYNESS) {
            price = WingVolatility.strikePriceToLogMoneyness(price, baseValue);
        }
        // A NaN, infinite or zero position removes the marker. Zero is treated as unusable here,
        // the same way drawSeries treats ATM.
        if (!Double.isNaN(price) && !Double.isInfinite(price) && price != 0) {
            // The marker is created once per key and then only moved with setXValue. A null Y
            // value makes it a vertical marker.
            if (!markers.containsKey(markerType)) {
                XYChart.Data<Number, Number> verticalMarker = new XYChart.Data<>(price, null);
                lineChart1.addVerticalValueMarker(verticalMarker, color, null);
                markers.put(markerType, verticalMarker);
            } else {
                XYChart.Data<Number, Number> verticalMarker = markers.get(markerType);
                verticalMarker.setXValue(price);
            }
        } else {
            if (markers.containsKey(markerType)) {
                XYChart.Data<Number, Number> verticalMarker = markers.get(markerType);
                if (verticalMarker != null) {
                    lineChart1.removeVerticalValueMarker(verticalMarker);
                }
                markers.remove(markerType);
            }
        }
    }
}
