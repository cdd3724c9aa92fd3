package com.dalvadex.client.controller;
import com.google.common.util.concurrent.AtomicDouble;
import com.dalvadex.client.core.BaseDialogController;
import com.dalvadex.client.manager.PricingManager;
import com.dalvadex.client.manager.WarnMessageManager;
import com.dalvadex.client.model.enums.VolatilityCurve;
import com.dalvadex.client.model.view.VolatilityAutoFittingProperty;
import com.dalvadex.client.model.window.VolatilityWindowParam;
import com.dalvadex.client.util.VolatilityUtil;
import com.dalvadex.common.messages.PutOrCall;
import com.dalvadex.common.model.dto.ProductDataDto;
import com.dalvadex.common.model.dto.VolSettingAndOffset;
import com.dalvadex.common.service.product.InstrumentManager;
import com.dalvadex.common.util.WingVolatility;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;

import javax.annotation.Resource;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.math3.linear.SingularMatrixException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VolatilityController extends BaseDialogController {

    private static final Logger LOGGER = LoggerFactory.getLogger(VolatilityController.class);
    @FXML
    public ComboBox<ProductDataDto> underlyingCB;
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
    public Spinner<Double> logmoneynessFilterTF;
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
    public CheckBox tAChkB;
    @FXML
    public CheckBox tMChkB;
    @FXML
    public CheckBox tBChkB;
    @FXML
    public CheckBox link;

    /**
     * Prints up to six fraction digits and drops trailing zeros. For example, 0.25 prints as 0.25
     * and 0.1234567 as 0.123457.
     */
    private static DecimalFormat DECIMAL_FORMAT = new DecimalFormat("0.######");

    @Resource
    private PricingManager pricingManager;
    @Resource
    private WarnMessageManager warnMessageManager;

    private VolSettingAndOffset volSettingAndOffset;
    private VolatilityWindowParam param;

    /**
     * Values are read from this map rather than the spinners, so every spinner used in fitting
     * must have an entry or the lookup throws.
     */
    private Map<Spinner, AtomicDouble> spinnerSavedValue;

    private String lastWingVolKey;
    private double wingVolAtm;
    private boolean fitting;

    /**
     * Inclusive band around the current value. With current 0.25 and range 0.05, 0.30 passes and
     * 0.31 fails; a NaN new value always fails.
     */
    private static boolean limitPass(double curVol, double range, double newVol) {
        return newVol >= curVol - range && newVol <= curVol + range;
    }

    /**
     * Fits the wing model to market mid vols and writes the TEMP_T_M/T_A/T_B curves. It returns
     * true only when the fit succeeded and passed the limit check. When slience is true, the
     * confirm dialog is skipped and failures go to warnMessageManager instead of an alert.
     */
    @FXML
    public boolean fitting(boolean slience, boolean limitCheck) {
        if (slience || confirmDialog(resourceBundle.getString("FittingVM"), resourceBundle.getString("AutoFittingWingModel"))) {

            ProductDataDto underlyingSelected = underlyingCB.getSelectionModel().getSelectedItem();
            String contractCode = contractCB.getSelectionModel().getSelectedItem();
            Integer expiration = expirationCB.getSelectionModel().getSelectedItem();
            // Expiration 0 is accepted; only negative values are rejected.
            if (underlyingSelected == null || StringUtils.isEmpty(contractCode) ||
                    expiration == null || expiration < 0) {
                if (!slience) {
                    alert(resourceBundle.getString("fail"));
                }
                return false;
            }
            String underlying = underlyingSelected.getProductId();
            try {
                Map<Double, Double> cMVols = pricingManager.getVols(contractCode, expiration, VolatilityCurve.C_M);
                Map<Double, Double> pMVols = pricingManager.getVols(contractCode, expiration, VolatilityCurve.P_M);

                // ATM is the base price of the selected contract times the weight plus the spread.
                // For example, 100 × 1.0 + 0.5 gives 100.5. It also decides which side's vols are
                // used per strike.
                double atm = pricingManager.basePrice(vmPCContractCB.getSelectionModel().getSelectedItem()) * spinnerSavedValue.get(vmWeight).doubleValue()
                        + spinnerSavedValue.get(vmSpread).doubleValue();
                // NaN, infinite or zero ATM aborts before any curve is touched.
                if (Double.isNaN(atm) || Double.isInfinite(atm) || atm == 0) {
                    if (!slience) {
                        alert(resourceBundle.getString("fitting") + resourceBundle.getString("fail"));
                        return false;
                    } else {
                        // In silent mode the alarm is posted to the JavaFX application thread
                        // through runLater, while the alert path calls alert directly.
                        Platform.runLater(() -> warnMessageManager.onAlarm(resourceBundle.getString("AutoFitting") + " " + contractCode + " " + resourceBundle.getString("VolatilityModel") + " " + resourceBundle.getString("fail"), true));
                        return false;
                    }
                }


                List<Double> strikes = new ArrayList<>();
                List<Double> vols = new ArrayList<>();
                // Only call strikes are enumerated; put vols are looked up at those same strikes.
                Set<Double> strikeSet = InstrumentManager.getStrikeSet(underlyingCB.getSelectionModel().getSelectedItem().getUniqueProdId(), expiration, PutOrCall.CALL.value());
                // put vols below ATM, call vols above, their average at ATM
                for (double strike : strikeSet) {
                    double vol = 0;
                    if (strike < atm) {
                        vol = pMVols.getOrDefault(strike, 0D);
                    } else if (strike == atm) {
                        double callVol = cMVols.getOrDefault(strike, 0D);
                        double putVol = pMVols.getOrDefault(strike, 0D);
                        if (callVol == 0 || putVol == 0) {
                            vol = callVol != 0 ? callVol : putVol;
                        } else {
                            vol = (callVol + putVol) / 2;
                        }
                    } else if (strike > atm) {
                        vol = cMVols.getOrDefault(strike, 0D);
                    }
                    // A strike with no quoted vol, or a vol of exactly 0, is left out of the fit.
                    // Exact equality with ATM is rare because ATM is a computed double.
                    if (vol != 0) {
                        strikes.add(strike);
                        vols.add(vol);
                    }
                }

                int dayInt = daysLeft();
                // These five values go in this order to wingVolFit. The nine-value
                // curveStaticParam below uses a different layout, with alpha last, so the two
                // arrays are not interchangeable.
                double[] staticParam = {
                        spinnerSavedValue.get(volatilityChangeRateTF).doubleValue(),
                        spinnerSavedValue.get(slopeChangeRateTF).doubleValue(),
                        spinnerSavedValue.get(SSRTF).doubleValue(),
                        spinnerSavedValue.get(referencePriceTF).doubleValue(),
                        spinnerSavedValue.get(alphaTF).doubleValue()
                };
                // The filter is symmetric around zero, so a negative entry acts like its positive
                // value. For example, -0.3 gives the band [-0.3, 0.3].
                double logmoneynessFilter = Math.abs(spinnerSavedValue.get(logmoneynessFilterTF).doubleValue());
                double[] param = {-logmoneynessFilter, logmoneynessFilter, dayInt};
                double[] temp = WingVolatility.wingVolFit(ArrayUtils.toPrimitive(strikes.toArray(new Double[]{})),
                        ArrayUtils.toPrimitive(vols.toArray(new Double[]{})),
                        atm, staticParam, param);

                // The result order from wingVolFit is vol reference, slope reference, put
                // curvature, call curvature, down cutoff, up cutoff.
                double vr = temp[0], sr = temp[1], pc = temp[2], cc = temp[3], dc = temp[4], uc = temp[5];

                boolean pass = true;
                VolatilityAutoFittingProperty volatilityAutoFittingProperty = pricingManager.getAutoFittingLimitProperty(contractCode);
                // The limit check runs only when limitCheck is set, limits exist for the contract,
                // and current settings are loaded. Each parameter is checked only when its limit
                // is open.
                if (volatilityAutoFittingProperty != null && limitCheck && volSettingAndOffset != null) {

                    VolatilityAutoFittingProperty.CheckParam volatilityReference = volatilityAutoFittingProperty.getVolatilityReference();
                    VolatilityAutoFittingProperty.CheckParam slopeRef = volatilityAutoFittingProperty.getSlopeRef();
                    VolatilityAutoFittingProperty.CheckParam putCurv = volatilityAutoFittingProperty.getPutCurv();
                    VolatilityAutoFittingProperty.CheckParam callCurv = volatilityAutoFittingProperty.getCallCurv();
                    VolatilityAutoFittingProperty.CheckParam dnCutoff = volatilityAutoFittingProperty.getDnCutoff();
                    VolatilityAutoFittingProperty.CheckParam upCutoff = volatilityAutoFittingProperty.getUpCutoff();

                    boolean vrNoPass = volatilityReference.isOpen() && !limitPass(volSettingAndOffset.getVolatilityReference(), volatilityReference.getValue(), vr);
                    boolean srNoPass = slopeRef.isOpen() && !limitPass(volSettingAndOffset.getSlopeReference(), slopeRef.getValue(), sr);
                    boolean pcNoPass = putCurv.isOpen() && !limitPass(volSettingAndOffset.getPutCurvature(), putCurv.getValue(), pc);
                    boolean ccNoPass = callCurv.isOpen() && !limitPass(volSettingAndOffset.getCallCurvature(), callCurv.getValue(), cc);
                    boolean dcNoPass = dnCutoff.isOpen() && !limitPass(volSettingAndOffset.getDownCutoff(), dnCutoff.getValue(), dc);
                    boolean ucNoPass = upCutoff.isOpen() && !limitPass(volSettingAndOffset.getUpCutoff(), upCutoff.getValue(), uc);
                    final boolean noPass = vrNoPass || srNoPass || pcNoPass || ccNoPass || dcNoPass || ucNoPass;


                    // When any bound is exceeded, the fit is still applied: spinners, temp curves
                    // and labels are updated below. Only the return value becomes false, and an
                    // alarm lists just the parameters that failed.
                    if (noPass) {
                        pass = false;
                        String sber = resourceBundle.getString("AutoFitting") + " " + contractCode + " "
                                + (vrNoPass ? resourceBundle.getString("VolatilityReference") + "{curr:[" + DECIMAL_FORMAT.format(volSettingAndOffset.getVolatilityReference())
                                + "] range:[" + DECIMAL_FORMAT.format(volatilityReference.getValue())
                                + "] new:[" + DECIMAL_FORMAT.format(vr) + "]}" : "")
                                + (srNoPass ? resourceBundle.getString("SlopeRef") + "{curr:[" + DECIMAL_FORMAT.format(volSettingAndOffset.getSlopeReference())
                                + "] range:[" + DECIMAL_FORMAT.format(slopeRef.getValue())
                                + "] new:[" + DECIMAL_FORMAT.format(sr) + "]}" : "")
                                + (pcNoPass ? resourceBundle.getString("PutCurv") + "{curr:[" + DECIMAL_FORMAT.format(volSettingAndOffset.getPutCurvature())
                                + "] range:[" + DECIMAL_FORMAT.format(putCurv.getValue())
                                + "] new:[" + DECIMAL_FORMAT.format(pc) + "]}" : "")
                                + (ccNoPass ? resourceBundle.getString("CallCurv") + "{curr:[" + DECIMAL_FORMAT.format(volSettingAndOffset.getCallCurvature())
                                + "] range:[" + DECIMAL_FORMAT.format(callCurv.getValue())
                                + "] new:[" + DECIMAL_FORMAT.format(cc) + "]}" : "")
                                + (dcNoPass ? resourceBundle.getString("DnCutoff") + "{curr:[" + DECIMAL_FORMAT.format(volSettingAndOffset.getDownCutoff())
                                + "] range:[" + DECIMAL_FORMAT.format(dnCutoff.getValue())
                                + "] new:[" + DECIMAL_FORMAT.format(dc) + "]}" : "")
                                + (ucNoPass ? resourceBundle.getString("UpCutoff") + "{curr:[" + DECIMAL_FORMAT.format(volSettingAndOffset.getUpCutoff())
                                + "] range:[" + DECIMAL_FORMAT.format(upCutoff.getValue())
                                + "] new:[" + DECIMAL_FORMAT.format(uc) + "]}" : "")
                                + resourceBundle.getString("DeviationExceedAndNewVolNotWork");
                        Platform.runLater(() -> warnMessageManager.onAlarm(sber, true));
                    }
                }
                // Fitted values are written to the main spinners even when the limit check failed.
                resetSpinnerValue(volatilityReferenceTF, vr);
                resetSpinnerValue(slopeReferenceTF, sr);
                resetSpinnerValue(putCurvatureTF, pc);
                resetSpinnerValue(callCurvatureTF, cc);
                resetSpinnerValue(downCutoffTF, dc);
                resetSpinnerValue(upCutoffTF, uc);
                double vrOffset = spinnerSavedValue.get(volatilityReferenceOTF).doubleValue();
                double srOffset = spinnerSavedValue.get(slopeReferenceOTF).doubleValue();
                double pcOffset = spinnerSavedValue.get(putCurvatureOTF).doubleValue();
                double ccOffset = spinnerSavedValue.get(callCurvatureOTF).doubleValue();
                double dcOffset = spinnerSavedValue.get(downCutoffOTF).doubleValue();
                double ucOffset = spinnerSavedValue.get(upCutoffOTF).doubleValue();

                // Days left is appended as the seventh element of both curve arrays.
                double[] curveParam = new double[]{vr, sr, pc, cc, dc, uc, (double) (dayInt)};
                double[] offsetCurveParam = new double[]{vrOffset, srOffset, pcOffset, ccOffset, dcOffset, ucOffset, (double) (dayInt)};
                double[] curveStaticParam = new double[]{
                        spinnerSavedValue.get(volatilityChangeRateTF).doubleValue(),
                        spinnerSavedValue.get(slopeChangeRateTF).doubleValue(),
                        spinnerSavedValue.get(SSRTF).doubleValue(),
                        spinnerSavedValue.get(referencePriceTF).doubleValue(),
                        spinnerSavedValue.get(downSmRangeTF).doubleValue(),
                        spinnerSavedValue.get(upSmRangeTF).doubleValue(),
                        spinnerSavedValue.get(upSlopeTF).doubleValue(),
                        spinnerSavedValue.get(downSlopeTF).doubleValue(),
                        spinnerSavedValue.get(alphaTF).doubleValue()
                };

                // SSR, reference price and alpha are shared with the main curve. Only the change
                // rates, smoothing ranges and slopes have offset spinners. In both arrays upSlope
                // precedes downSlope, so keep this order in step with curveStaticParam.
                double[] offsetStaticParam = new double[]{
                        spinnerSavedValue.get(volatilityChangeRateOTF).doubleValue(),
                        spinnerSavedValue.get(slopeChangeRateOTF).doubleValue(),
                        spinnerSavedValue.get(SSRTF).doubleValue(),
                        spinnerSavedValue.get(referencePriceTF).doubleValue(),
                        spinnerSavedValue.get(downSmRangeOTF).doubleValue(),
                        spinnerSavedValue.get(upSmRangeOTF).doubleValue(),
                        spinnerSavedValue.get(upSlopeOTF).doubleValue(),
                        spinnerSavedValue.get(downSlopeOTF).doubleValue(),
                        spinnerSavedValue.get(alphaTF).doubleValue()
                };
                // Records, as one string, the ATM and every parameter array this fit used.
                lastWingVolKey = atm + Arrays.toString(curveParam) + Arrays.toString(curveStaticParam) + Arrays.toString(offsetCurveParam) + Arrays.toString(offsetStaticParam);

                double[] atmResult = WingVolatility.param(atm, curveParam, curveStaticParam);
                // The offset ATM values are computed with the main static parameters, not
                // offsetStaticParam.
                double[] atmOffsetResult = WingVolatility.param(atm, offsetCurveParam, curveStaticParam);

                List<double[]> tmResult = new ArrayList<>();
                List<double[]> tAResult = new ArrayList<>();
                List<double[]> tBResult = new ArrayList<>();

                for (double strike : strikeSet) {
                    double tMVol = WingVolatility.wingVol(strike, atm, curveParam, curveStaticParam);
                    tmResult.add(new double[]{strike, VolatilityUtil.fixVol(tMVol)});
                    // A NaN or negative offset counts as 0, so T_A is never below T_M and T_B
                    // never above it before fixVol. For example, tMVol 0.20 with offset 0.02 gives
                    // T_A 0.22 and T_B 0.18.
                    double offsetVol = WingVolatility.wingVol(strike, atm, offsetCurveParam, offsetStaticParam);
                    if (Double.isNaN(offsetVol) || offsetVol < 0) {
                        offsetVol = 0;
                    }
                    tAResult.add(new double[]{strike, VolatilityUtil.fixVol(tMVol + offsetVol)});
                    tBResult.add(new double[]{strike, VolatilityUtil.fixVol(tMVol - offsetVol)});
                }
                // This is empty only when the strike set is empty.
                if (tmResult.isEmpty()) {
                    if (!slience) {
                        alert(resourceBundle.getString("fitting") + resourceBundle.getString("fail"));
                        return false;
                    } else {
                        Platform.runLater(() -> warnMessageManager.onAlarm(resourceBundle.getString("AutoFitting") + " " + contractCode + " " + resourceBundle.getString("VolatilityModel") + " " + resourceBundle.getString("fail"), true));
                        return false;
                    }
                }
                // ATM is stored only after all failure checks have passed.
                this.wingVolAtm = atm;
                // Old temp curves are discarded first so that strikes from an earlier fit do not
                // remain mixed with the new ones.
                pricingManager.discardVol(contractCode, expiration, VolatilityCurve.TEMP_T_A);
                pricingManager.discardVol(contractCode, expiration, VolatilityCurve.TEMP_T_B);
                pricingManager.discardVol(contractCode, expiration, VolatilityCurve.TEMP_T_M);
                for (double[] obj : tmResult) {
                    pricingManager.updateCurveVol(underlying, contractCode, expiration, VolatilityCurve.TEMP_T_M, obj[0], obj[1]);
                }
                for (double[] obj : tAResult) {
                    pricingManager.updateCurveVol(underlying, contractCode, expiration, VolatilityCurve.TEMP_T_A, obj[0], obj[1]);
                }
                for (double[] obj : tBResult) {
                    pricingManager.updateCurveVol(underlying, contractCode, expiration, VolatilityCurve.TEMP_T_B, obj[0], obj[1]);
                }
                if (link.isSelected()) {
                    syncHwithBase();
                    tempVolH(true);
                }
                // The forward price and vol are rounded half-up to 4 places, and slope to 3. For
                // example, 0.123456 shows as 0.1235. BigDecimal.valueOf throws on NaN or infinity,
                // and the catch below then returns false after the temp curves were already
                // stored.
                syntheticFwdPriceLabel.setText(BigDecimal.valueOf(atmResult[0]).setScale(4, RoundingMode.HALF_UP).toString());
                currentVolatilityLabel.setText(BigDecimal.valueOf(atmResult[1]).setScale(4, RoundingMode.HALF_UP).toString());
                currentSlopeLabel.setText(BigDecimal.valueOf(atmResult[2]).setScale(3, RoundingMode.HALF_UP).toString());

                currentVolatilityOLabel.setText(BigDecimal.valueOf(atmOffsetResult[1]).setScale(4, RoundingMode.HALF_UP).toString());
                currentSlopeOLabel.setText(BigDecimal.valueOf(atmOffsetResult[2]).setScale(3, RoundingMode.HALF_UP).toString());
                // T_M is always forced visible; T_A and T_B are drawn only if their boxes are
                // checked.
                if (!tMChkB.isSelected()) {
                    tMChkB.setSelected(true);
                }
                showCurve(VolatilityCurve.T_M.getValue());
                showCurve(VolatilityCurve.TEMP_T_M.getValue());
                if (tAChkB.isSelected()) {
                    showCurve(VolatilityCurve.T_A.getValue());
                    showCurve(VolatilityCurve.TEMP_T_A.getValue());
                }
                if (tBChkB.isSelected()) {
                    showCurve(VolatilityCurve.T_B.getValue());
                    showCurve(VolatilityCurve.TEMP_T_B.getValue());
                }
                drawCurves(200);
                return pass;
            } catch (SingularMatrixException e) {
                LOGGER.error("matrix is singular, can not calc,", e);
                if (!slience) {
                    alert(resourceBundle.getString("fitting") + resourceBundle.getString("fail"));
                } else {
                    Platform.runLater(() -> warnMessageManager.onAlarm(resourceBundle.getString("AutoFitting") + " " + contractCode + " " + resourceBundle.getString("VolatilityModel") + " " + resourceBundle.getString("fail"), true));
                }
                return false;
            } catch (Exception e) {
                e.printStackTrace();
                LOGGER.error("fitting error", e);
                if (!slience) {
                    alert(resourceBundle.getString("fitting") + resourceBundle.getString("fail"));
                } else {
                    Platform.runLater(() -> warnMessageManager.onAlarm(resourceBundle.getString("AutoFitting") + " " + contractCode + " " + resourceBundle.getString("VolatilityModel") + " " + resourceBundle.getString("fail"), true));
                }
                return false;
            }
        }
        // A declined confirmation also returns false.
        return false;
    }


}
