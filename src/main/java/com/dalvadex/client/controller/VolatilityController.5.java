package com.dalvadex.client.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.util.concurrent.AtomicDouble;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.dalvadex.client.config.PersonalityConfig;
import com.dalvadex.client.controls.LineChartWithMarkers;
import com.dalvadex.client.core.BaseDialogController;
import com.dalvadex.client.core.FXMLDialog;
import com.dalvadex.client.manager.ConfigManager;
import com.dalvadex.client.manager.PricingManager;
import com.dalvadex.client.model.enums.VolatilityCurve;
import com.dalvadex.client.model.view.VolatilityAutoFittingProperty;
import com.dalvadex.client.model.window.VolatilityWindowParam;
import com.dalvadex.client.util.SpinnerUtil;
import com.dalvadex.common.model.constant.ConfigField;
import com.dalvadex.common.model.constant.PricingType;
import com.dalvadex.common.model.dto.AutoFittingLimitDto;
import com.dalvadex.common.model.dto.AutoFittingLimitParam;
import com.dalvadex.common.model.dto.ConfigFieldLimitDto;
import com.dalvadex.common.model.dto.PricingDto;
import com.dalvadex.common.model.dto.ProductDataDto;
import com.dalvadex.common.model.rest.RestResponse;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.chart.XYChart;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Spinner;

import javax.annotation.Resource;

/**
 * Controller for the volatility curve dialog. Spinner edits either redraw curves after a short
 * delay or save IVM/VM pricing parameters.
 */
public class VolatilityController extends BaseDialogController {

    @FXML
    public ComboBox<String> exchangeCB, contractCB;
    @FXML
    public ComboBox<ProductDataDto> underlyingCB;
    @FXML
    public ComboBox<Integer> expirationCB;;
    @FXML
    public Spinner<Double> ivmInterestRateTF, volatilityReferenceTF, volatilityChangeRateTF, slopeReferenceTF, slopeChangeRateTF, putCurvatureTF, callCurvatureTF, downCutoffTF, upCutoffTF,
            downSlopeTF, upSlopeTF, downSmRangeTF, upSmRangeTF, volDispRangeUpperTF, volDispRangeLowerTF,
            referencePriceTF, SSRTF, refreshIntervalTF, vmWeight, vmSpread, ivmSpread, alphaTF, logmoneynessFilterTF,
            volatilityReferenceHTF, volatilityChangeRateHTF, slopeReferenceHTF, slopeChangeRateHTF, putCurvatureHTF, callCurvatureHTF, downCutoffHTF, upCutoffHTF,
            downSmRangeHTF, upSmRangeHTF, downSlopeHTF, upSlopeHTF, ivmOffset;

    @FXML
    public CheckBox tAChkB, tMChkB, tBChkB = null;
    @FXML
    public CheckBox hMChkB = null;
    @FXML
    public Spinner<Double> ivmWeight;
    @FXML
    public Spinner<Double> ivmNearest;
    @FXML
    public CheckBox link;


    private LineChartWithMarkers<Number, Number> lineChart1;

    @FXML
    public Spinner<Double> slopeReferenceOTF, volatilityChangeRateOTF, volatilityReferenceOTF,
            slopeChangeRateOTF, putCurvatureOTF, callCurvatureOTF, downCutoffOTF, upCutoffOTF,
            downSlopeOTF, upSlopeOTF, downSmRangeOTF, upSmRangeOTF;


    /**
     * Maps each spinner instance to the config field whose limits and reaction it uses.
     */
    private final Map<Spinner<Double>, ConfigField> fieldBinding = new HashMap<>();

    private ObjectMapper mapper = new ObjectMapper();

    @Resource
    private ConfigManager baseManager;

    @Resource
    private PricingManager pricingManager;

    private VolatilityWindowParam param;

    private Map<Spinner, AtomicDouble> spinnerSavedValue;

    /**
     * Shared by every instance as a single thread, so delayed redraws run one at a time in the
     * order they come due. Its tasks only wait out the delay; each hands drawCurves to the FX
     * thread through Platform.runLater.
     */
    private static ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor(
            new ThreadFactoryBuilder().setNameFormat("refresh Curve").build());

    /**
     * Vertical chart markers by marker type. removeLine keeps this map and the chart in step.
     */
    private Map<String, XYChart.Data<Number, Number>> markers;

    private boolean waitIvmDataDrawCurves;

    /**
     * Takes the marker out of the map and off the chart. An unknown type is a no-op.
     */
    private void removeLine(String markerType) {
        final XYChart.Data<Number, Number> verticalMarker = markers.remove(markerType);
        if (verticalMarker != null) {
            lineChart1.removeVerticalValueMarker(verticalMarker);
        }
    }

    /**
     * Binds each spinner to its config field, then applies that field's limits and change handling
     * to all of them.
     */
    private void initSpinners() {

        // 3.初始化Spinner
        fieldBinding.clear();
        fieldBinding.put(ivmInterestRateTF, ConfigField.IVM_INTEREST_RATE);
        fieldBinding.put(ivmWeight, ConfigField.IVM_WEIGHT);
        fieldBinding.put(ivmSpread, ConfigField.IVM_SPREAD);
        fieldBinding.put(ivmOffset, ConfigField.IVM_OFFSET);
        fieldBinding.put(vmWeight, ConfigField.VM_WEIGHT);
        fieldBinding.put(vmSpread, ConfigField.VM_SPREAD);
        fieldBinding.put(alphaTF, ConfigField.ALPHA);
        fieldBinding.put(referencePriceTF, ConfigField.REFERENCE_PRICE);
        fieldBinding.put(SSRTF, ConfigField.SSR);
        fieldBinding.put(refreshIntervalTF, ConfigField.REFRESH_INTERVAL);
        fieldBinding.put(logmoneynessFilterTF, ConfigField.LOGMONEYNESS_FILTER);
        fieldBinding.put(volDispRangeUpperTF, ConfigField.VOL_DISP_RANGE_UPPER);
        fieldBinding.put(volDispRangeLowerTF, ConfigField.VOL_DISP_RANG_LOWER);
        fieldBinding.put(volatilityReferenceTF, ConfigField.VOLATILITY_REFERENCE);
        fieldBinding.put(volatilityChangeRateTF, ConfigField.VOLATILITY_CHANGE_RATE);
        fieldBinding.put(slopeReferenceTF, ConfigField.SLOPE_REFERENCE);
        fieldBinding.put(slopeChangeRateTF, ConfigField.SLOPE_CHANGE_RATE);
        fieldBinding.put(putCurvatureTF, ConfigField.PUT_CURVATURE);
        fieldBinding.put(callCurvatureTF, ConfigField.CALL_CURVATURE);
        fieldBinding.put(downCutoffTF, ConfigField.DOWN_CUTOFF);
        fieldBinding.put(upCutoffTF, ConfigField.UP_CUTOFF);
        fieldBinding.put(downSmRangeTF, ConfigField.DOWN_SM_RANGE);
        fieldBinding.put(upSmRangeTF, ConfigField.UP_SM_RANGE);
        fieldBinding.put(downSlopeTF, ConfigField.DOWN_SLOPE);
        fieldBinding.put(upSlopeTF, ConfigField.UP_SLOPE);
        fieldBinding.put(volatilityReferenceHTF, ConfigField.VOLATILITY_REFERENCE_H);
        fieldBinding.put(volatilityChangeRateHTF, ConfigField.VOLATILITY_CHANGE_RATE_H);
        fieldBinding.put(slopeReferenceHTF, ConfigField.SLOPE_REFERENCE_H);
        fieldBinding.put(slopeChangeRateHTF, ConfigField.SLOPE_CHANGE_RATE_H);
        fieldBinding.put(putCurvatureHTF, ConfigField.PUT_CURVATURE_H);
        fieldBinding.put(callCurvatureHTF, ConfigField.CALL_CURVATURE_H);
        fieldBinding.put(downCutoffHTF, ConfigField.DOWN_CUTOFF_H);
        fieldBinding.put(upCutoffHTF, ConfigField.UP_CUTOFF_H);
        fieldBinding.put(downSmRangeHTF, ConfigField.DOWN_SM_RANGE_H);
        fieldBinding.put(upSmRangeHTF, ConfigField.UP_SM_RANGE_H);
        fieldBinding.put(downSlopeHTF, ConfigField.DOWN_SLOPE_H);
        fieldBinding.put(upSlopeHTF, ConfigField.UP_SLOPE_H);

        fieldBinding.put(volatilityReferenceOTF, ConfigField.VOLATILITY_REFERENCE_OFFSET);
        fieldBinding.put(volatilityChangeRateOTF, ConfigField.VOLATILITY_CHANGE_RATE_OFFSET);
        fieldBinding.put(slopeReferenceOTF, ConfigField.SLOPE_REFERENCE_OFFSET);
        fieldBinding.put(slopeChangeRateOTF, ConfigField.SLOPE_CHANGE_RATE_OFFSET);
        fieldBinding.put(putCurvatureOTF, ConfigField.PUT_CURVATURE_OFFSET);
        fieldBinding.put(callCurvatureOTF, ConfigField.CALL_CURVATURE_OFFSET);
        fieldBinding.put(downCutoffOTF, ConfigField.DOWN_CUTOFF_OFFSET);
        fieldBinding.put(upCutoffOTF, ConfigField.UP_CUTOFF_OFFSET);
        fieldBinding.put(downSmRangeOTF, ConfigField.DOWN_SM_RANGE_OFFSET);
        fieldBinding.put(upSmRangeOTF, ConfigField.UP_SM_RANGE_OFFSET);
        fieldBinding.put(downSlopeOTF, ConfigField.DOWN_SLOPE_OFFSET);
        fieldBinding.put(upSlopeOTF, ConfigField.UP_SLOPE_OFFSET);
        fieldBinding.put(ivmNearest, ConfigField.NEAREST);

        initSpinner(ivmInterestRateTF, ivmWeight, ivmSpread, ivmOffset, vmWeight, vmSpread,
                alphaTF, referencePriceTF, SSRTF, refreshIntervalTF, logmoneynessFilterTF,
                volDispRangeUpperTF, volDispRangeLowerTF, volatilityReferenceTF, volatilityChangeRateTF,
                slopeReferenceTF, slopeChangeRateTF, putCurvatureTF, callCurvatureTF, downCutoffTF,
                upCutoffTF, downSmRangeTF, upSmRangeTF, downSlopeTF, upSlopeTF, volatilityReferenceHTF,
                volatilityChangeRateHTF, slopeReferenceHTF, slopeChangeRateHTF, putCurvatureHTF,
                callCurvatureHTF, downCutoffHTF, upCutoffHTF, downSmRangeHTF, upSmRangeHTF,
                downSlopeHTF, upSlopeHTF, volatilityReferenceOTF, volatilityChangeRateOTF,
                slopeReferenceOTF, slopeChangeRateOTF, putCurvatureOTF, callCurvatureOTF,
                downCutoffOTF, upCutoffOTF, downSmRangeOTF, upSmRangeOTF, downSlopeOTF, upSlopeOTF, ivmNearest);
    }

    /**
     * Checked curves are shown first; wing volatility is recomputed every time, even when no box
     * is checked.
     */
    private void tempVol(boolean force) {
        // 如果选中, 就显示对应的曲线
        if (tMChkB.isSelected())
            showCurve(VolatilityCurve.TEMP_T_M.getValue());
        if (tAChkB.isSelected())
            showCurve(VolatilityCurve.TEMP_T_A.getValue());
        if (tBChkB.isSelected())
            showCurve(VolatilityCurve.TEMP_T_B.getValue());

        // 翼点波动率
        wingVol(force);
    }

    /**
     * The H variant of tempVol: only hMChkB controls a curve, and wingVolH always runs.
     */
    private void tempVolH(boolean force) {
        // 如果选中, 就显示对应的曲线
        if (hMChkB.isSelected()) {
            showCurve(VolatilityCurve.TEMP_H_M.getValue());
        }

        // 近月翼点波动率
        wingVolH(force);
    }

    @SafeVarargs
    private final void initSpinner(Spinner<Double>... spinners) {
        for (Spinner<Double> spinner : spinners) {

            // 1.根据fieldBinging 找出对应的ConfigField
            ConfigField configField = fieldBinding.get(spinner);
            // A spinner with no binding, or whose field has no limit, is left as it is with no
            // range and no change listener.
            if (configField != null) {
                // 2.获取限制值
                ConfigFieldLimitDto fieldLimit = baseManager.getConfigFieldLimit(configField);
                if (fieldLimit != null) {
                    // 3.绑定事件 - Spinner
                    SpinnerUtil.initSpinner(spinnerSavedValue, spinner, fieldLimit.getMin(), fieldLimit.getMax(),
                            fieldLimit.getInitialValue(), fieldLimit.getStep(), fieldLimit.getDigits(),
                            (oldVal, newVal) -> {
                                // 2. 引起主要曲线的变化
                                if (spinner == alphaTF || spinner == referencePriceTF || spinner == SSRTF) {
                                    tempVolAll();
                                    scheduledExecutorService.schedule(() -> {
                                        Platform.runLater(() -> {
                                            drawCurves(200);
                                        });
                                    }, 200, TimeUnit.MILLISECONDS);
                                }
                                // 3.只引起温度微笑, 温度正反波动率曲线变化
                                else if (spinner == volatilityReferenceTF || spinner == volatilityReferenceOTF
                                        || spinner == volatilityChangeRateTF || spinner == volatilityChangeRateOTF
                                        || spinner == slopeReferenceTF || spinner == slopeReferenceOTF
                                        || spinner == slopeChangeRateTF || spinner == slopeChangeRateOTF
                                        || spinner == putCurvatureTF || spinner == putCurvatureOTF
                                        || spinner == callCurvatureTF || spinner == callCurvatureOTF
                                        || spinner == downCutoffTF || spinner == downCutoffOTF
                                        || spinner == upCutoffTF || spinner == upCutoffOTF
                                        || spinner == downSmRangeTF || spinner == downSmRangeOTF
                                        || spinner == upSmRangeTF || spinner == upSmRangeOTF
                                        || spinner == downSlopeTF || spinner == downSlopeOTF
                                        || spinner == upSlopeTF || spinner == upSlopeOTF) {
                                    // When link is selected, the base values are copied into the H
                                    // spinners and the H curves are recomputed before the base
                                    // curves.
                                    if (link.isSelected()) {
                                        syncHwithBase();
                                        tempVolH(false);
                                    }
                                    tempVol(false);
                                    scheduledExecutorService.schedule(() -> {
                                        Platform.runLater(() -> {
                                            drawCurves(200);
                                        });
                                    }, 100, TimeUnit.MILLISECONDS);
                                }
                                // 4.只引起近月温度微笑, 温度正反波动率变化
                                else if (spinner == volatilityReferenceHTF || spinner == slopeReferenceHTF ||
                                        spinner == putCurvatureHTF || spinner == callCurvatureHTF ||
                                        spinner == downCutoffHTF || spinner == upCutoffHTF ||
                                        spinner == volatilityChangeRateHTF || spinner == slopeChangeRateHTF ||
                                        spinner == downSmRangeHTF || spinner == upSmRangeHTF ||
                                        spinner == downSlopeHTF || spinner == upSlopeHTF) {

                                    tempVolH(false);
                                    scheduledExecutorService.schedule(() -> {
                                        Platform.runLater(() -> {
                                            drawCurves(200);
                                        });
                                    }, 100, TimeUnit.MILLISECONDS);
                                } else if (spinner == refreshIntervalTF) {
                                    // No redraw is scheduled for a refresh interval change;
                                    // refreshCurves is called and then the new interval is stored
                                    // in param.
                                    refreshCurves();
                                    // 更新参数
                                    param.setRefreshInterval(newVal);
                                } else if (spinner == logmoneynessFilterTF) {
                                    scheduledExecutorService.schedule(() -> {
                                        Platform.runLater(() -> {
                                            drawCurves(200);
                                        });
                                    }, 200, TimeUnit.MILLISECONDS);
                                    // 更新参数
                                    param.setLogmoneynessFilter(newVal);
                                } else if (spinner == volDispRangeUpperTF) {
                                    scheduledExecutorService.schedule(() -> {
                                        Platform.runLater(() -> {
                                            drawCurves(200);
                                        });
                                    }, 200, TimeUnit.MILLISECONDS);
                                    // 更新参数
                                    param.setVolDispRangeUpper(newVal);
                                } else if (spinner == volDispRangeLowerTF) {
                                    scheduledExecutorService.schedule(() -> {
                                        Platform.runLater(() -> {
                                            drawCurves(200);
                                        });
                                    }, 200, TimeUnit.MILLISECONDS);
                                    // 更新参数
                                    param.setVolDispRangeLower(newVal);
                                } else if (spinner == ivmInterestRateTF || spinner == ivmSpread || spinner == ivmOffset ||
                                        spinner == ivmWeight) {
                                    // The IVM branch stores the value, raises
                                    // waitIvmDataDrawCurves and saves, but schedules no redraw
                                    // itself, unlike every other curve-affecting branch.
                                    resetSpinnerValue(spinner, newVal);
                                    waitIvmDataDrawCurves = true;
                                    saveIvmParam();
                                } else if (spinner == vmSpread || spinner == vmWeight) {
                                    // The VM branch saves and then recomputes and redraws at once
                                    // in the listener's own thread, with no scheduler delay.
                                    resetSpinnerValue(spinner, newVal);
                                    saveVmParam();
                                    tempVolAll();
                                    drawCurves(200);
                                } else {
                                    // Among bound spinners, only ivmNearest is listed in no branch
                                    // above, so it ends up here and only triggers a redraw.
                                    scheduledExecutorService.schedule(() -> {
                                        Platform.runLater(() -> {
                                            drawCurves(200);
                                        });
                                    }, 200, TimeUnit.MILLISECONDS);
                                }
                            });
                }
            }
        }
    }

    /**
     * Builds the auto-fitting limits for the selected exchange, underlying, contract and
     * expiration. Each limit is an on/off flag plus its range, taken from the matching property
     * entry.
     */
    public void saveAutoFittingLimit(VolatilityAutoFittingProperty property) {
        // With no expiration selected, nothing is saved and no alert is shown.
        if (expirationCB.getSelectionModel() == null || expirationCB.getSelectionModel().getSelectedIndex() < 0) {
            return;
        }
        // 生成param
        AutoFittingLimitParam param = new AutoFittingLimitParam();
        param.setVr(property.getVolatilityReference().isOpen());
        param.setRangeVr(property.getVolatilityReference().getValue());

        param.setSr(property.getSlopeRef().isOpen());
        param.setRangeSr(property.getSlopeRef().getValue());

        param.setPc(property.getPutCurv().isOpen());
        param.setRangePc(property.getPutCurv().getValue());

        param.setCc(property.getCallCurv().isOpen());
        param.setRangeCc(property.getCallCurv().getValue());

        param.setDc(property.getDnCutoff().isOpen());
        param.setRangeDc(property.getDnCutoff().getValue());

        param.setUc(property.getUpCutoff().isOpen());
        param.setRangeUc(property.getUpCutoff().getValue());

        param.setIr(property.getInterestRate().isOpen());
        param.setRangeIr(property.getInterestRate().getValue());

        AutoFittingLimitDto limitDto = new AutoFittingLimitDto();
        limitDto.setExchange(exchangeCB.getSelectionModel().getSelectedItem());
        limitDto.setUnderlying(underlyingCB.getSelectionModel().getSelectedItem().getProductId());
        limitDto.setContract(contractCB.getSelectionModel().getSelectedItem());
        limitDto.setExpiration(expirationCB.getSelectionModel().getSelectedItem());
        try {
            // The limit flags and ranges travel as one JSON string. If serialization fails, an
            // alert is shown and nothing is sent.
            limitDto.setParam(mapper.writeValueAsString(param));
        } catch (JsonProcessingException e) {
            e.printStackTrace();
            alert(resourceBundle.getString("fail"));
            return;
        }
        // A false result from the manager shows the same failure alert as a serialization error.
        if (!pricingManager.saveAutoFittingLimit(limitDto)) {
            alert(resourceBundle.getString("fail"));
        }
    }

    private RestResponse saveIvmParam() {
        // Returns null when no expiration is selected, so callers can tell "not attempted" from a
        // failed response.
        if (expirationCB.getSelectionModel() == null || expirationCB.getSelectionModel().getSelectedIndex() < 0) {
            return null;
        }
        PricingDto ivm = getIvm();
        RestResponse result = pricingManager.savePricing(ivm, PricingType.IVM, false);
        // The comparison runs after every save attempt, whatever the response.
        compareIvmIrAndPmIr();
        // Listeners are notified only when the response is present, reports success and its result
        // reads as true. A failed save is still returned to the caller without an alert.
        if (result != null && result.isSuccess() && Boolean.valueOf(result.getResult())) {
            // 通知波动率分析窗口更新IVM
            Platform.runLater(() -> {
                for (FXMLDialog dialog : PersonalityConfig.openFXmFxmlDialogs) {
                    if (dialog.getController() instanceof VolatilityAnalysisController) {
                        ((VolatilityAnalysisController) dialog.getController()).onIvmUpdate(ivm);
                    }
                }
            });
        }
        return result;
    }

    /**
     * Saves the VM parameters for the current selection; does nothing when no expiration is
     * selected.
     */
    private void saveVmParam() {
        if (expirationCB.getSelectionModel() == null || expirationCB.getSelectionModel().getSelectedIndex() < 0) {
            return;
        }
        PricingDto pd = getVm();
        // A VM save never carries the vol setting and offset; they are nulled on the DTO before it
        // is sent.
        pd.setVolSettingAndOffset(null);
        // The save result is discarded, so a failed VM save shows no alert.
        pricingManager.savePricing(pd, PricingType.VM, false);
    }

    /**
     * Every alert from this dialog uses the "prompt" title and is shown over parentDialog.
     */
    private void alert(String msg) {
        showSystemAlert2(resourceBundle.getString("prompt"), msg, parentDialog);
    }

}
