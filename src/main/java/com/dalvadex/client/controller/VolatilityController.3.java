package com.dalvadex.client.controller;
import com.dalvadex.client.controls.LineChartWithMarkers;
import com.dalvadex.client.core.BaseDialogController;
import com.dalvadex.client.model.convert.ConverterFactory;
import com.dalvadex.client.model.convert.MaturityDateConverter;
import com.dalvadex.client.model.convert.PortfolioConverter;
import com.dalvadex.client.model.convert.ProductDataConverter;
import com.dalvadex.client.model.convert.UserConverter;
import com.dalvadex.client.model.convert.VolatilityCurveXAxisConverter;
import com.dalvadex.client.model.enums.VolatilityCurve;
import com.dalvadex.client.model.enums.VolatilityCurveXAxis;
import com.dalvadex.common.model.constant.ConfigField;
import com.dalvadex.common.model.constant.PricingPriceType;
import com.dalvadex.common.model.constant.PricingType;
import com.dalvadex.common.model.dto.ConfigFieldLimitDto;
import com.dalvadex.common.model.dto.PricingDto;
import com.dalvadex.common.model.dto.ProductDataDto;
import com.dalvadex.common.service.product.InstrumentManager;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import javafx.beans.property.BooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.fxml.FXML;
import javafx.scene.chart.XYChart;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;

/**
 * Dialog controller for volatility pricing. It holds a main exchange/underlying/contract
 * selection, plus separate pc selections and spinner parameters for the IVM and VM requests that
 * getIvm and getVm build.
 */
public class VolatilityController extends BaseDialogController {

    @FXML
    public ComboBox<String>   exchangeCB;
    @FXML
    public ComboBox<ProductDataDto>   underlyingCB;
    @FXML
    public ComboBox<String>   contractCB;

    @FXML
    public Spinner<Double> ivmInterestRateTF;
    @FXML
    public ComboBox<String> ivmPCExchangeCB;
    @FXML
    public ComboBox<ProductDataDto> ivmPCUnderlyingCB;
    @FXML
    public ComboBox<String>  ivmPCContractCB;

    @FXML
    public ComboBox<String>  vmPCExchangeCB;
    @FXML
    public ComboBox<ProductDataDto>  vmPCUnderlyingCB;
    @FXML
    public ComboBox<String>  vmPCContractCB;

    @FXML
    public Spinner<Double> ivmWeight;
    @FXML
    public Spinner<Double> ivmSpread;
    @FXML
    public Spinner<Double> ivmOffset;

    @FXML
    public Spinner<Double> vmWeight;
    @FXML
    public Spinner<Double>   vmSpread;
    @FXML
    public Spinner<Double>   alphaTF;
    @FXML
    public Spinner<Double>   referencePriceTF;
    @FXML
    public Spinner<Double>   SSRTF;
    @FXML
    public Spinner<Double>   refreshIntervalTF;
    @FXML
    public Spinner<Double>   logmoneynessFilterTF;
    @FXML
    public Spinner<Double>   volDispRangeUpperTF;
    @FXML
    public Spinner<Double>   volDispRangeLowerTF;

    @FXML
    public Spinner<Double>   volatilityReferenceTF;
    @FXML
    public Spinner<Double>   volatilityChangeRateTF;
    @FXML
    public Spinner<Double>   slopeReferenceTF;
    @FXML
    public Spinner<Double>   slopeChangeRateTF;
    @FXML
    public Spinner<Double>   putCurvatureTF;
    @FXML
    public Spinner<Double>   callCurvatureTF;
    @FXML
    public Spinner<Double>   downCutoffTF;
    @FXML
    public Spinner<Double>   upCutoffTF;
    @FXML
    public Spinner<Double>   downSmRangeTF;
    @FXML
    public Spinner<Double>   upSmRangeTF;
    @FXML
    public Spinner<Double>   downSlopeTF;
    @FXML
    public Spinner<Double>   upSlopeTF;
    @FXML
    public Spinner<Double>   volatilityReferenceOTF;
    @FXML
    public Spinner<Double>   volatilityChangeRateOTF;
    @FXML
    public Spinner<Double>   slopeReferenceOTF;
    @FXML
    public Spinner<Double>   slopeChangeRateOTF;
    @FXML
    public Spinner<Double>   putCurvatureOTF;
    @FXML
    public Spinner<Double>   callCurvatureOTF;
    @FXML
    public Spinner<Double>   downCutoffOTF;
    @FXML
    public Spinner<Double>   upCutoffOTF;
    @FXML
    public Spinner<Double>   downSmRangeOTF;
    @FXML
    public Spinner<Double>   upSmRangeOTF;
    @FXML
    public Spinner<Double>   downSlopeOTF;
    @FXML
    public Spinner<Double>   upSlopeOTF;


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
    public Spinner<Double>   volatilityReferenceHTF;
    @FXML
    public Spinner<Double>   volatilityChangeRateHTF;
    @FXML
    public Label             currentVolatilityHLabel;

    @FXML
    public Spinner<Double>   slopeReferenceHTF;
    @FXML
    public Spinner<Double>   slopeChangeRateHTF;
    @FXML
    public Label             currentSlopeHLabel;
    @FXML
    public Spinner<Double>   putCurvatureHTF;

    @FXML
    public CheckBox          cAChkB;
    @FXML
    public CheckBox          pAChkB;
    @FXML
    public CheckBox          tAChkB;
    @FXML
    public CheckBox          cMChkB;
    @FXML
    public CheckBox          pMChkB;
    @FXML
    public CheckBox          tMChkB;
    @FXML
    public CheckBox          cBChkB;
    @FXML
    public CheckBox          pBChkB;
    @FXML
    public CheckBox          tBChkB;
    @FXML
    public CheckBox          cLChkB;
    @FXML
    public CheckBox          pLChkB;
    @FXML
    public CheckBox          hMChkB;

    private LineChartWithMarkers<Number, Number> lineChart1;

    /**
     * This one list backs exchangeCB, ivmPCExchangeCB and vmPCExchangeCB, so any change to it
     * shows in all three boxes.
     */
    private final ObservableList<String> exchangeList          = FXCollections.observableArrayList();

    private double wingLine1;
    private double wingLine2;

    /**
     * Filled in initData. A VolatilityCurve constant not put there has no checkbox entry.
     */
    private final Map<VolatilityCurve, CheckBox> checkboxMap;
    private ScheduledFuture           scheduledFuture;

    private Set<String>                                               seriesSet;
    /**
     * the data name to marker
     */
    private Map<String, XYChart.Data<Number, Number>>                                markers;

    private BooleanProperty isIvmIrAndPmIrSame;

    /**
     * Both keys are set back to null by clear().
     */
    private String lastWingVolKey;
    private String lastWingVolHKey;

    private void initData() {
        exchangeList.addAll(InstrumentManager.getOptionExchanges());
        // Sorting happens in place on the shared list, so all three exchange boxes get the same
        // order.
        exchangeList.sort(Comparator.naturalOrder());

        // Each listed VolatilityCurve constant is bound to its own checkbox. C, P and T each get
        // A, B and M; C and P also get L; H gets only M.
        checkboxMap.put(VolatilityCurve.C_A, cAChkB);
        checkboxMap.put(VolatilityCurve.C_B, cBChkB);
        checkboxMap.put(VolatilityCurve.C_M, cMChkB);
        checkboxMap.put(VolatilityCurve.C_L, cLChkB);

        checkboxMap.put(VolatilityCurve.P_A, pAChkB);
        checkboxMap.put(VolatilityCurve.P_B, pBChkB);
        checkboxMap.put(VolatilityCurve.P_M, pMChkB);
        checkboxMap.put(VolatilityCurve.P_L, pLChkB);

        checkboxMap.put(VolatilityCurve.T_A, tAChkB);
        checkboxMap.put(VolatilityCurve.T_B, tBChkB);
        checkboxMap.put(VolatilityCurve.T_M, tMChkB);
        checkboxMap.put(VolatilityCurve.H_M, hMChkB);

    }


    /**
     * Resets the whole dialog. Both pc sections are deselected, the chart, series names and
     * markers are emptied, any scheduled task is stopped, and the IVM/VM rate flag is set to
     * false.
     */
    private void clear() {
        clearIvm(false);
        clearVm(false);
        lineChart1.clear();
        // cancel(true) may interrupt a task that is already running. The check skips the call when
        // there is no task or it was already cancelled.
        if(scheduledFuture != null && !scheduledFuture.isCancelled()) {
            scheduledFuture.cancel(true);
        }
        seriesSet.clear();
        markers.clear();
        isIvmIrAndPmIrSame.set(false);
        lastWingVolKey = null;
        lastWingVolHKey = null;
    }

    /**
     * With follow true, the IVM pc boxes copy the main exchange, underlying and contract. With
     * false, they are left with no selection. The four IVM spinners are reset either way.
     */
    private void clearIvm(boolean follow) {
        if(follow) {
            ivmPCExchangeCB.getSelectionModel().select(exchangeCB.getSelectionModel().getSelectedItem());
            ivmPCUnderlyingCB.getSelectionModel().select(underlyingCB.getSelectionModel().getSelectedItem());
            // The contract is looked up among this box's current items rather than selected
            // directly. If the main contract is not there, orElse(null) leaves the box with no
            // selection.
            ivmPCContractCB.getSelectionModel().select(ivmPCContractCB.getItems().stream().filter(k ->
                    k.equals(contractCB.getSelectionModel().getSelectedItem())).findFirst().orElse(null));

        } else {
            // On a single-selection model, select(-1) clears the selection.
            ivmPCExchangeCB.getSelectionModel().select(-1);
            ivmPCUnderlyingCB.getSelectionModel().select(-1);
            ivmPCContractCB.getSelectionModel().select(-1);
        }
        resetSpinner(ivmInterestRateTF, ivmWeight, ivmSpread, ivmOffset);

    }

    /**
     * Same as clearIvm, but for the VM pc boxes. It also zeroes the wing lines, resets the result
     * labels, and resets every main, H and O curve spinner.
     */
    private void clearVm(boolean follow) {
        if(follow)
        {
            vmPCExchangeCB.getSelectionModel().select(exchangeCB.getSelectionModel().getSelectedItem());
            vmPCUnderlyingCB.getSelectionModel().select(underlyingCB.getSelectionModel().getSelectedItem());
            vmPCContractCB.getSelectionModel().select(vmPCContractCB.getItems().stream().filter(k ->
                    k.equals(contractCB.getSelectionModel().getSelectedItem())).findFirst().orElse(null));
        } else {
            vmPCExchangeCB.getSelectionModel().select(-1);
            vmPCUnderlyingCB.getSelectionModel().select(-1);
            vmPCContractCB.getSelectionModel().select(-1);
        }
        wingLine1 = 0.0;
        wingLine2 = 0.0;
        wingLine3 = 0.0;
        wingLine4 = 0.0;
        // Volatility labels are reset with four decimals and slope labels with three.
        syntheticFwdPriceLabel.setText("0.0000");
        currentVolatilityLabel.setText("0.0000");
        currentVolatilityOLabel.setText("0.0000");
        currentVolatilityHLabel.setText("0.0000");
        currentSlopeLabel.setText("0.000");
        currentSlopeOLabel.setText("0.000");
        currentSlopeHLabel.setText("0.000");

        resetSpinner(vmWeight, vmSpread, alphaTF, referencePriceTF, SSRTF, refreshIntervalTF, logmoneynessFilterTF,
                volDispRangeUpperTF, volDispRangeLowerTF, volatilityReferenceTF, volatilityChangeRateTF,
                slopeReferenceTF, slopeChangeRateTF, putCurvatureTF, callCurvatureTF, downCutoffTF,
                upCutoffTF, downSmRangeTF, upSmRangeTF, downSlopeTF, upSlopeTF, volatilityReferenceHTF,
                volatilityChangeRateHTF, slopeReferenceHTF, slopeChangeRateHTF, putCurvatureHTF,
                callCurvatureHTF, downCutoffHTF, upCutoffHTF, downSmRangeHTF, upSmRangeHTF, downSlopeHTF,
                upSlopeHTF, volatilityReferenceOTF, volatilityChangeRateOTF, slopeReferenceOTF,
                slopeChangeRateOTF, putCurvatureOTF, callCurvatureOTF, downCutoffOTF, upCutoffOTF,
                downSmRangeOTF, upSmRangeOTF, downSlopeOTF, upSlopeOTF);

    }

    @SafeVarargs
    private final void resetSpinner(Spinner<Double> ...spinners) {
        for (Spinner<Double> spinner : spinners) {
            // A spinner gets its configured initial value only when it has a bound ConfigField and
            // that field has a limit record; in every other case it gets 0.0.
            ConfigField configField = fieldBinding.get(spinner);
            ConfigFieldLimitDto fieldLimit;
            if(configField != null && (fieldLimit = baseManager.getConfigFieldLimit(configField)) != null) {
                resetSpinnerValue(spinner, fieldLimit.getInitialValue());
            } else {
                resetSpinnerValue(spinner, 0.0);
            }
        }
    }


    private void initComboBox() {

        // The main exchange box shares exchangeList with the two pc exchange boxes.
        exchangeCB.setItems(exchangeList);
        exchangeCB.setConverter(ConverterFactory.getExchangeConverter());
        exchangeCB.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) ->
                _lambda$initComboBox$19(observable, oldValue, newValue));
        underlyingCB.setItems(FXCollections.observableArrayList());
        underlyingCB.setConverter(new ProductDataConverter(resourceBundle));
        underlyingCB.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) ->
                _lambda$initComboBox$20(observable, oldValue, newValue));

        contractCB.setItems(FXCollections.observableArrayList());

        contractCB.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) ->
                _lambda$initComboBox$21(observable, oldValue, newValue));

        expirationCB.setItems(FXCollections.observableArrayList());
        expirationCB.setConverter(new MaturityDateConverter());
        expirationCB.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) ->
                _lambda$initComboBox$23(observable, oldValue, newValue));

        ivmPCExchangeCB.setItems(exchangeList);
        ivmPCExchangeCB.setConverter(ConverterFactory.getExchangeConverter());
        ivmPCExchangeCB.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) ->
                _lambda$initComboBox$24(observable, oldValue, newValue));
        ivmPCUnderlyingCB.setItems(FXCollections.observableArrayList());
        ivmPCUnderlyingCB.setConverter(new ProductDataConverter(resourceBundle));
        ivmPCUnderlyingCB.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) ->
                _lambda$initComboBox$25(observable, oldValue, newValue));
        ivmPCContractCB.setItems(FXCollections.observableArrayList());
        ivmPCContractCB.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) ->
                _lambda$initComboBox$26(observable, oldValue, newValue));


        vmPCExchangeCB.setItems(exchangeList);
        vmPCExchangeCB.setConverter(ConverterFactory.getExchangeConverter());
        vmPCExchangeCB.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) ->
                _lambda$initComboBox$27(observable, oldValue, newValue));
        vmPCUnderlyingCB.setItems(FXCollections.observableArrayList());
        vmPCUnderlyingCB.setConverter(new ProductDataConverter(resourceBundle));
        vmPCUnderlyingCB.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) ->
                _lambda$initComboBox$28(observable, oldValue, newValue));
        vmPCContractCB.setItems(FXCollections.observableArrayList());
        vmPCContractCB.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) ->
                _lambda$initComboBox$31(observable, oldValue, newValue));

        xAxisCB.setItems(FXCollections.observableArrayList());
        xAxisCB.getItems().add(VolatilityCurveXAxis.STRIKE_PRICE.getValue());
        xAxisCB.getItems().add(VolatilityCurveXAxis.LOG_MONEYNESS.getValue());
        // The first item (STRIKE_PRICE) is selected before the listener is attached, so this
        // startup selection does not run the x-axis handler.
        xAxisCB.getSelectionModel().selectFirst();
        xAxisCB.setConverter(new VolatilityCurveXAxisConverter());
        xAxisCB.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) ->
                _lambda$initComboBox$32(observable, oldValue, newValue));
        user.setItems(userDataManager.getTradeUsersWithAll());
        user.setConverter(new UserConverter());
        user.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) ->
                _lambda$initComboBox$35(observable, oldValue, newValue));

        // A FilteredList built without a predicate shows every item until a predicate is set.
        portfolioFiltedList = new FilteredList<>(userDataManager.getPortfolioPropertyWithAllList());
        portfolio.setItems(portfolioFiltedList);
        portfolio.setConverter(new PortfolioConverter());
        portfolio.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) ->
                _lambda$initComboBox$36(observable, oldValue, newValue));
    }

    /**
     * Builds the IVM request from the current selections. Both underlying boxes must have a
     * selection, or getProductId fails on null. spinnerSavedValue must hold an entry for every
     * spinner read here.
     */
    private PricingDto getIvm() {
        PricingDto ipd = new PricingDto();
        ipd.setUserId(processEngine.getUserId());
        ipd.setType(PricingType.IVM);
        ipd.setExchange(exchangeCB.getSelectionModel().getSelectedItem());
        ipd.setUnderlying(underlyingCB.getSelectionModel().getSelectedItem().getProductId());
        ipd.setContract(contractCB.getSelectionModel().getSelectedItem());
        ipd.setExpiration(expirationCB.getSelectionModel().getSelectedItem());
        // Both the main legs and the pc legs are always priced on BID.
        ipd.setCallPriceType(PricingPriceType.BID);
        ipd.setPutPriceType(PricingPriceType.BID);
        // Numbers are read from spinnerSavedValue rather than from the spinners themselves.
        ipd.setInterestRate(spinnerSavedValue.get(ivmInterestRateTF).doubleValue());
        ipd.setPcExchange(ivmPCExchangeCB.getSelectionModel().getSelectedItem());
        ipd.setPcUnderlying(ivmPCUnderlyingCB.getSelectionModel().getSelectedItem().getProductId());
        ipd.setPcContract(ivmPCContractCB.getSelectionModel().getSelectedItem());
        ipd.setPcWeight(spinnerSavedValue.get(ivmWeight).doubleValue());
        ipd.setPcSpread(spinnerSavedValue.get(ivmSpread).doubleValue());
        // intValue truncates toward zero, so 2.7 becomes 2 and -2.7 becomes -2.
        ipd.setPcOffset(spinnerSavedValue.get(ivmOffset).intValue());
        ipd.setPcCallPriceType(PricingPriceType.BID);
        ipd.setPcPutPriceType(PricingPriceType.BID);
        return ipd;
    }

    /**
     * Same shape as getIvm, but with type VM and the vm pc boxes. It sets no interest rate and no
     * pc offset. Both underlying selections must be non-null.
     */
    private PricingDto getVm() {
        PricingDto pd = new PricingDto();
        pd.setUserId(processEngine.getUserId());
        pd.setType(PricingType.VM);
        pd.setExchange(exchangeCB.getSelectionModel().getSelectedItem());
        pd.setUnderlying(underlyingCB.getSelectionModel().getSelectedItem().getProductId());
        pd.setContract(contractCB.getSelectionModel().getSelectedItem());
        pd.setExpiration(expirationCB.getSelectionModel().getSelectedItem());
        pd.setCallPriceType(PricingPriceType.BID);
        pd.setPutPriceType(PricingPriceType.BID);
        // Price types stay fixed at BID for the main and pc legs, as in getIvm.
        pd.setPcExchange(vmPCExchangeCB.getSelectionModel().getSelectedItem());
        pd.setPcUnderlying(vmPCUnderlyingCB.getSelectionModel().getSelectedItem().getProductId());
        pd.setPcContract(vmPCContractCB.getSelectionModel().getSelectedItem());
        pd.setPcWeight(spinnerSavedValue.get(vmWeight).doubleValue());
        pd.setPcSpread(spinnerSavedValue.get(vmSpread).doubleValue());
        pd.setPcCallPriceType(PricingPriceType.BID);
        pd.setPcPutPriceType(PricingPriceType.BID);
        return pd;
    }

}
