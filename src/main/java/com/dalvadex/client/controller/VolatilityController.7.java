package com.dalvadex.client.controller;

import com.google.common.util.concurrent.AtomicDouble;
import com.dalvadex.client.core.BaseDialogController;
import com.dalvadex.client.manager.PricingManager;
import com.dalvadex.client.model.enums.VolatilityCurve;
import com.dalvadex.client.util.VolatilityUtil;
import com.dalvadex.common.messages.PutOrCall;
import com.dalvadex.common.model.dto.ProductDataDto;
import com.dalvadex.common.service.product.InstrumentManager;
import com.dalvadex.common.util.NumberUtil;
import com.dalvadex.common.util.WingVolatility;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;

import javax.annotation.Resource;
import org.apache.commons.lang3.StringUtils;

/**
 * Dialog that builds the temporary volatility curves from the wing parameter spinners and the
 * selected underlying, contract and expiration.
 */
public class VolatilityController extends BaseDialogController {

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

    @Resource
    private PricingManager pricingManager;

    /**
     * Holds the committed value of each spinner, and every spinner read here must have an entry.
     * The curves use these values, not the spinners' live text.
     */
    private Map<Spinner, AtomicDouble> spinnerSavedValue;

    /**
     * Key of the last TEMP_T_* build, null until the first one.
     */
    private String lastWingVolKey;

    /**
     * Kept apart from lastWingVolKey so the T and H builds skip or rebuild on their own.
     */
    private String lastWingVolHKey;

    private double wingVolAtm;

    /**
     * Builds the TEMP_T_M curve and its offset bands (TEMP_T_A, TEMP_T_B) from the saved spinner values,
     * unless the inputs are unchanged since the last run and {@code force} is false.
     */
    private void wingVol(boolean force) {
        // All three selections are needed, otherwise nothing is built.
        ProductDataDto underly = underlyingCB.getSelectionModel().getSelectedItem();
        String underlying2 = contractCB.getSelectionModel().getSelectedItem();
        Integer expiration = expirationCB.getSelectionModel().getSelectedItem();
        if (underly == null || StringUtils.isEmpty(underlying2) || expiration == null) {
            return;
        }
        String underlying = underly.getProductId();
        // ATM is the base price of the selected contract times the weight plus the spread. For
        // example, 100 × 0.5 + 2 = 52.
        double atm = pricingManager.basePrice(vmPCContractCB.getSelectionModel().getSelectedItem()) * spinnerSavedValue.get(vmWeight).doubleValue()
                + spinnerSavedValue.get(vmSpread).doubleValue();
        // A NaN, infinite or zero ATM stops here, with no curve written and the key untouched.
        if (Double.isNaN(atm) || Double.isInfinite(atm) || atm == 0) {
            return;
        }
        int dayInt = daysLeft();

        double vr = spinnerSavedValue.get(volatilityReferenceTF).doubleValue();
        double sr = spinnerSavedValue.get(slopeReferenceTF).doubleValue();
        double pc = spinnerSavedValue.get(putCurvatureTF).doubleValue();
        double cc = spinnerSavedValue.get(callCurvatureTF).doubleValue();
        double dc = spinnerSavedValue.get(downCutoffTF).doubleValue();
        double uc = spinnerSavedValue.get(upCutoffTF).doubleValue();

        double vrOffset = spinnerSavedValue.get(volatilityReferenceOTF).doubleValue();
        double srOffset = spinnerSavedValue.get(slopeReferenceOTF).doubleValue();
        double pcOffset = spinnerSavedValue.get(putCurvatureOTF).doubleValue();
        double ccOffset = spinnerSavedValue.get(callCurvatureOTF).doubleValue();
        double dcOffset = spinnerSavedValue.get(downCutoffOTF).doubleValue();
        double ucOffset = spinnerSavedValue.get(upCutoffOTF).doubleValue();


        // Positional input to WingVolatility: vr, sr, pc, cc, dc, uc, then days left last.
        // Reordering changes the result without any error.
        double[] param2 = new double[]{vr, sr, pc, cc, dc, uc, dayInt};
        double[] param_offset = new double[]{vrOffset, srOffset, pcOffset, ccOffset, dcOffset, ucOffset, dayInt};

        // This order is also positional. Note that up slope comes before down slope. SSR,
        // reference price and alpha are shared with the offset set.
        double[] staticParam2 = new double[]{spinnerSavedValue.get(volatilityChangeRateTF).doubleValue(),
                spinnerSavedValue.get(slopeChangeRateTF).doubleValue(),
                spinnerSavedValue.get(SSRTF).doubleValue(),
                spinnerSavedValue.get(referencePriceTF).doubleValue(),
                spinnerSavedValue.get(downSmRangeTF).doubleValue(),
                spinnerSavedValue.get(upSmRangeTF).doubleValue(),
                spinnerSavedValue.get(upSlopeTF).doubleValue(),
                spinnerSavedValue.get(downSlopeTF).doubleValue(),
                spinnerSavedValue.get(alphaTF).doubleValue()};

        // Same layout as staticParam2, with the offset spinners, except for the shared SSR,
        // reference price and alpha values.
        double[] staticParamOffset = new double[]{spinnerSavedValue.get(volatilityChangeRateOTF).doubleValue(),
                spinnerSavedValue.get(slopeChangeRateOTF).doubleValue(),
                spinnerSavedValue.get(SSRTF).doubleValue(),
                spinnerSavedValue.get(referencePriceTF).doubleValue(),
                spinnerSavedValue.get(downSmRangeOTF).doubleValue(),
                spinnerSavedValue.get(upSmRangeOTF).doubleValue(),
                spinnerSavedValue.get(upSlopeOTF).doubleValue(),
                spinnerSavedValue.get(downSlopeOTF).doubleValue(),
                spinnerSavedValue.get(alphaTF).doubleValue()};

        // The cache key is the text of every input, the ATM value included, so any change in one
        // spinner forces a rebuild. It is stored only after curves are written, so a run with no
        // strikes or a bad ATM is retried on the next call.
        String key = atm + Arrays.toString(param2) + Arrays.toString(staticParam2) + Arrays.toString(param_offset) + Arrays.toString(staticParamOffset);
        if (!force && key.equals(lastWingVolKey)) {
            return;
        }

        double[] someResult = WingVolatility.param(atm, param2, staticParam2);
        double[] someResult_offset = WingVolatility.param(atm, param_offset, staticParamOffset);

        List<double[]> tmResult = new ArrayList<>();
        List<double[]> tAResult = new ArrayList<>();
        List<double[]> tBResult = new ArrayList<>();

        // Strikes come from the call side only, and each strike gets one point per curve.
        Set<Double> strikeSet = InstrumentManager.getStrikeSet(underlyingCB.getSelectionModel().getSelectedItem().getUniqueProdId(), expiration, PutOrCall.CALL.value());
        for (double strike : strikeSet) {
            double tMVol = WingVolatility.wingVol(strike, atm, param2, staticParam2);
            tmResult.add(new double[]{strike, VolatilityUtil.fixVol(tMVol)});
            double offsetVol = WingVolatility.wingVol(strike, atm, param_offset, staticParamOffset);
            // A NaN or negative offset counts as zero, so TEMP_T_A never falls below TEMP_T_M and
            // TEMP_T_B never rises above it. For example, mid 0.25 and offset 0.03 give 0.28 and
            // 0.22.
            if (Double.isNaN(offsetVol) || offsetVol < 0) {
                offsetVol = 0;
            }
            tAResult.add(new double[]{strike, VolatilityUtil.fixVol(tMVol + offsetVol)});
            tBResult.add(new double[]{strike, VolatilityUtil.fixVol(tMVol - offsetVol)});
        }

        if (!tmResult.isEmpty()) {
            // Recorded only when curves are written, so it matches the ATM behind the stored
            // curves.
            wingVolAtm = atm;

            // Old curves are cleared before writing so strikes missing from the new set do not
            // linger. Clearing happens only when there are results, so an empty strike set leaves
            // the previous curves in place.
            pricingManager.discardVol(underlying2, expiration, VolatilityCurve.TEMP_T_A);
            pricingManager.discardVol(underlying2, expiration, VolatilityCurve.TEMP_T_B);
            pricingManager.discardVol(underlying2, expiration, VolatilityCurve.TEMP_T_M);
            for (double[] obj : tmResult) {
                pricingManager.updateCurveVol(underlying, underlying2, expiration, VolatilityCurve.TEMP_T_M, obj[0], obj[1]);
            }
            for (double[] obj : tAResult) {
                pricingManager.updateCurveVol(underlying, underlying2, expiration, VolatilityCurve.TEMP_T_A, obj[0], obj[1]);
            }
            for (double[] obj : tBResult) {
                pricingManager.updateCurveVol(underlying, underlying2, expiration, VolatilityCurve.TEMP_T_B, obj[0], obj[1]);
            }

            // Labels are set on the JavaFX application thread. The lambda captures this run's
            // results, so a later run cannot change what this one shows.
            Platform.runLater(() -> {
                // Price and volatility show 4 decimals and slope shows 3, rounded half up. Index 0
                // feeds the forward label, 1 the volatility label and 2 the slope label.
                syntheticFwdPriceLabel.setText(BigDecimal.valueOf(NumberUtil.getDouble(someResult[0])).setScale(4, RoundingMode.HALF_UP).toString());
                currentVolatilityLabel.setText(BigDecimal.valueOf(NumberUtil.getDouble(someResult[1])).setScale(4, RoundingMode.HALF_UP).toString());
                currentSlopeLabel.setText(BigDecimal.valueOf(NumberUtil.getDouble(someResult[2])).setScale(3, RoundingMode.HALF_UP).toString());
                currentVolatilityOLabel.setText(BigDecimal.valueOf(NumberUtil.getDouble(someResult_offset[1])).setScale(4, RoundingMode.HALF_UP).toString());
                currentSlopeOLabel.setText(BigDecimal.valueOf(NumberUtil.getDouble(someResult_offset[2])).setScale(3, RoundingMode.HALF_UP).toString());
            });
            lastWingVolKey = key;
        }
    }

    /**
     * Builds the TEMP_H_M curve from the saved spinner values,
     * unless the inputs are unchanged since the last run and {@code force} is false.
     */
    private void wingVolH(boolean force) {
        ProductDataDto underly = underlyingCB.getSelectionModel().getSelectedItem();
        String underlying2 = contractCB.getSelectionModel().getSelectedItem();
        Integer expiration = expirationCB.getSelectionModel().getSelectedItem();
        if (underly == null || StringUtils.isEmpty(underlying2) || expiration == null) {
            return;
        }
        String underlying = underly.getProductId();
        double atm = pricingManager.basePrice(vmPCContractCB.getSelectionModel().getSelectedItem()) * spinnerSavedValue.get(vmWeight).doubleValue()
                + spinnerSavedValue.get(vmSpread).doubleValue();
        if (Double.isNaN(atm) || Double.isInfinite(atm) || atm == 0) {
            return;
        }
        int dayInt = daysLeft();

        double vr = spinnerSavedValue.get(volatilityReferenceHTF).doubleValue();
        double sr = spinnerSavedValue.get(slopeReferenceHTF).doubleValue();
        double pc = spinnerSavedValue.get(putCurvatureHTF).doubleValue();
        double cc = spinnerSavedValue.get(callCurvatureHTF).doubleValue();
        double dc = spinnerSavedValue.get(downCutoffHTF).doubleValue();
        double uc = spinnerSavedValue.get(upCutoffHTF).doubleValue();

        double[] param2 = new double[]{vr, sr, pc, cc, dc, uc, dayInt};

        double[] staticParam2 = new double[]{spinnerSavedValue.get(volatilityChangeRateHTF).doubleValue(),
                spinnerSavedValue.get(slopeChangeRateHTF).doubleValue(),
                spinnerSavedValue.get(SSRTF).doubleValue(),
                spinnerSavedValue.get(referencePriceTF).doubleValue(),
                spinnerSavedValue.get(downSmRangeHTF).doubleValue(),
                spinnerSavedValue.get(upSmRangeHTF).doubleValue(),
                spinnerSavedValue.get(upSlopeHTF).doubleValue(),
                spinnerSavedValue.get(downSlopeHTF).doubleValue(),
                spinnerSavedValue.get(alphaTF).doubleValue()};

        // The H key covers only the H inputs and ATM, so changes to T or offset spinners do not
        // rebuild TEMP_H_M.
        String key = atm + Arrays.toString(param2) + Arrays.toString(staticParam2);
        if (!force && key.equals(lastWingVolHKey)) {
            return;
        }

        double[] someResult = WingVolatility.param(atm, param2, staticParam2);

        List<double[]> hmResult = new ArrayList<>();

        Set<Double> strikeSet = InstrumentManager.getStrikeSet(underlyingCB.getSelectionModel().getSelectedItem().getUniqueProdId(), expiration, PutOrCall.CALL.value());
        for (double strike : strikeSet) {
            double tMVol = WingVolatility.wingVol(strike, atm, param2, staticParam2);
            hmResult.add(new double[]{strike, VolatilityUtil.fixVol(tMVol)});
        }

        // TEMP_H_M is cleared and rewritten only when there is at least one strike, and an empty
        // set keeps the old curve.
        if (!hmResult.isEmpty()) {
            pricingManager.discardVol(underlying2, expiration, VolatilityCurve.TEMP_H_M);
            for (double[] obj : hmResult) {
                pricingManager.updateCurveVol(underlying, underlying2, expiration, VolatilityCurve.TEMP_H_M, obj[0], obj[1]);
            }

            Platform.runLater(() -> {
                // This label is shared with wingVol, so it shows whichever build ran last.
                syntheticFwdPriceLabel.setText(BigDecimal.valueOf(NumberUtil.getDouble(someResult[0])).setScale(4, RoundingMode.HALF_UP).toString());
                currentVolatilityHLabel.setText(BigDecimal.valueOf(NumberUtil.getDouble(someResult[1])).setScale(4, RoundingMode.HALF_UP).toString());
                currentSlopeHLabel.setText(BigDecimal.valueOf(NumberUtil.getDouble(someResult[2])).setScale(3, RoundingMode.HALF_UP).toString());
            });
            lastWingVolHKey = key;
        }
    }

}
