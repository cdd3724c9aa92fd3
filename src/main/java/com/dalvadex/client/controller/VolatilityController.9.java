package com.dalvadex.client.controller;
import com.google.common.util.concurrent.AtomicDouble;
import com.dalvadex.client.core.BaseDialogController;
import com.dalvadex.client.engine.view.ControllerDispatcher;
import com.dalvadex.client.engine.view.MarketDataHelper;
import com.dalvadex.client.manager.ConfigManager;
import com.dalvadex.client.manager.MarketDataManager;
import com.dalvadex.client.manager.PricingManager;
import com.dalvadex.client.manager.WarnMessageManager;
import com.dalvadex.client.model.SelectedContract;
import com.dalvadex.client.model.enums.VolatilityCurve;
import com.dalvadex.client.model.view.VolatilityAutoFittingProperty;
import com.dalvadex.common.messages.PutOrCall;
import com.dalvadex.common.model.constant.ConfigField;
import com.dalvadex.common.model.constant.PricingType;
import com.dalvadex.common.model.dto.MarkDto;
import com.dalvadex.common.model.dto.PricingDto;
import com.dalvadex.common.model.dto.ProductDataDto;
import com.dalvadex.common.model.dto.TopOfBookDto;
import com.dalvadex.common.model.rest.RestResponse;
import com.dalvadex.common.service.product.InstrumentManager;
import com.dalvadex.common.util.DateUtil;
import com.dalvadex.common.util.NumberUtil;
import com.dalvadex.common.util.WingVolatility;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.fxml.FXML;
import javafx.scene.chart.XYChart;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.text.Text;

import javax.annotation.Resource;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VolatilityController extends BaseDialogController {

    private static final Logger LOGGER = LoggerFactory.getLogger(VolatilityController.class);

    @FXML
    public ComboBox<String> exchangeCB;
    @FXML
    public ComboBox<ProductDataDto> underlyingCB;
    @FXML
    public ComboBox<String> contractCB;
    @FXML
    public ComboBox<Integer> expirationCB;

    @FXML
    public Spinner<Double> ivmInterestRateTF;


    @FXML
    public ComboBox<String> ivmPCContractCB;
    @FXML
    public ComboBox<String> vmPCContractCB;
    @FXML
    public Spinner<Double> ivmWeight;
    @FXML
    public Spinner<Double> ivmSpread;
    @FXML
    public Spinner<Double> ivmNearest;

    @FXML
    public Label interestRate;

    public Label labelMark1;

    public Label labelMark2;

    public Label labelMark3;

    private static DecimalFormat DECIMAL_FORMAT = new DecimalFormat("0.######");


    @Resource
    private ConfigManager baseManager;

    @Resource
    private MarketDataHelper marketDataHelper;

    @Resource
    private PricingManager pricingManager;

    @Resource
    private MarketDataManager marketDataManager;

    @Resource
    private ControllerDispatcher controllerDispatcher;

    @Resource
    private WarnMessageManager warnMessageManager;

    private Map<Spinner, AtomicDouble> spinnerSavedValue;

    private ScheduledFuture scheduledFuture;

    private BooleanProperty isIvmIrAndPmIrSame;

    private MarketDataTVController marketDataTVController;

    private boolean waitIvmDataDrawCurves;

    /**
     * Fits the IVM interest rate for the selected contract and saves it. When slience is false,
     * the user confirms first and failures show a dialog; when it is true, failures raise an alarm
     * instead. Returns true only when the new rate was set and saved.
     */
    public boolean fittingInterest(boolean slience, boolean limitCheck, AtomicBoolean... waitUpdataIv) {
        if (!slience && !confirmDialog(resourceBundle.getString("FittingIVM"),
                resourceBundle.getString("AutoFittingIVMInterestRate"))) {
            return false;
        }
        ProductDataDto underlying = underlyingCB.getSelectionModel().getSelectedItem();
        String contractName = contractCB.getSelectionModel().getSelectedItem();
        Integer expiration = expirationCB.getSelectionModel().getSelectedItem();
        // Without a contract and an expiration there is nothing to fit; daysLeft would also fail
        // on a null expiration.
        if (StringUtils.isEmpty(contractName) || expiration == null) {
            if (!slience) {
                alert(resourceBundle.getString("fail"));
            }
            return false;
        }
        try {
            double time = daysLeft();

            // ATM level is the base price of the IVM PC contract times the weight spinner, plus
            // the spread spinner. For example, base 100, weight 1.0 and spread 0.5 give 100.5.
            double atm = pricingManager.basePrice((String) ivmPCContractCB.getSelectionModel().getSelectedItem()) * spinnerSavedValue.get(ivmWeight).doubleValue() + spinnerSavedValue.get(ivmSpread).doubleValue();
            // A NaN, infinite or zero ATM cannot seed the fit, so the method stops here before
            // reading any quotes.
            if (Double.isNaN(atm) || Double.isInfinite(atm) || atm == 0) {
                if (!slience) {
                    alert(resourceBundle.getString("fail"));
                } else {
                    Platform.runLater(() -> warnMessageManager.onAlarm(resourceBundle.getString("AutoFitting") + " " + contractName + " " + resourceBundle.getString("InterestRate") + " " + resourceBundle.getString("fail"), true));
                }
                return false;
            }
            Map<Long, double[]> price = new HashMap<>();
            Set<Double> strikeSet = InstrumentManager.getStrikeSet(underlyingCB.getSelectionModel().getSelectedItem().getUniqueProdId(), expiration, PutOrCall.CALL.value());

            for (double strike : strikeSet) {
                int callUniqueProdId = InstrumentManager.getInstrumentByUnderlyingMonthStrikePutOrCall(underlying.getProductId(), expiration, (long) strike, PutOrCall.CALL.value());
                int putUniqueProdId = InstrumentManager.getInstrumentByUnderlyingMonthStrikePutOrCall(underlying.getProductId(), expiration, (long) strike, PutOrCall.PUT.value());

                ProductDataDto callProd = InstrumentManager.getInstrument(callUniqueProdId);
                ProductDataDto putProd = InstrumentManager.getInstrument(putUniqueProdId);
                if (callProd == null || putProd == null) {
                    continue;
                }

                TopOfBookDto callTopOfBook = marketDataManager.getTopOfBook(callProd.getProductId());
                TopOfBookDto putTopOfBook = marketDataManager.getTopOfBook(putProd.getProductId());

                // A strike is used only when both its call and its put have a top of book with a
                // positive size on some side and a non-NaN price on some side. Otherwise the
                // strike is left out of the fit.
                if (callTopOfBook != null && (!(callTopOfBook.getBidSize() <= 0) || !(callTopOfBook.getAskSize() <= 0)) && (!Double.isNaN(callTopOfBook.getBidPx()) || !Double.isNaN(callTopOfBook.getAskPx())) && putTopOfBook != null && (!(putTopOfBook.getBidSize() <= 0) || !(putTopOfBook.getAskSize() <= 0)) && (!Double.isNaN(putTopOfBook.getBidPx()) || !Double.isNaN(putTopOfBook.getAskPx()))) {
                    // A side counts only with both a real price and a positive size. The price is
                    // the mid when both sides count, else the bid, else the ask. For example, bid
                    // 1.2 and ask 1.4 give 1.3.
                    boolean isCallBidPx = !Double.isNaN(callTopOfBook.getBidPx()) && callTopOfBook.getBidSize() > 0;
                    boolean isCallAskPx = !Double.isNaN(callTopOfBook.getAskPx()) && callTopOfBook.getAskSize() > 0;
                    double callPx;
                    if (isCallBidPx && isCallAskPx) {
                        callPx = (callTopOfBook.getBidPx() + callTopOfBook.getAskPx()) / 2;
                    } else if (isCallBidPx) {
                        callPx = callTopOfBook.getBidPx();
                    } else {
                        callPx = callTopOfBook.getAskPx();
                    }

                    boolean isPutBidPx = !Double.isNaN(putTopOfBook.getBidPx()) && putTopOfBook.getBidSize() > 0;
                    boolean isPutAskPx = !Double.isNaN(putTopOfBook.getAskPx()) && putTopOfBook.getAskSize() > 0;
                    double putPx;
                    if (isPutBidPx && isPutAskPx) {
                        putPx = (putTopOfBook.getBidPx() + putTopOfBook.getAskPx()) / 2;
                    } else if (isPutBidPx) {
                        putPx = putTopOfBook.getBidPx();
                    } else {
                        putPx = putTopOfBook.getAskPx();
                    }

                    // Strikes are keyed as long millionths, so strike 2.75 becomes key 2750000.
                    price.put((long) (strike * 1e6), new double[] {callPx, putPx});
                }
            }
            // The spinner value is truncated to an int before it is passed to the fit.
            int nearest = spinnerSavedValue.get(ivmNearest).intValue();
            // The fitted rate goes through NumberUtil.floor with the digit count configured for
            // IVM_INTEREST_RATE.
            double newInterestRate = NumberUtil.floor(WingVolatility.interestRateFit(atm, price, time, 0, nearest), baseManager.getConfigFieldLimit(ConfigField.IVM_INTEREST_RATE).getDigits());

            boolean pass = true;
            // The deviation check runs only when both an auto-fitting limit property and a current
            // IVM pricing exist. If either is missing, the new rate is accepted unchecked.
            if (limitCheck) {
                PricingDto ivm = pricingManager.getPricing(contractCB.getSelectionModel().getSelectedItem(), PricingType.IVM);

                VolatilityAutoFittingProperty volatilityAutoFittingProperty = pricingManager.getAutoFittingLimitProperty(contractName);
                if (volatilityAutoFittingProperty != null && ivm != null) {
                    VolatilityAutoFittingProperty.CheckParam interestRateCheck = volatilityAutoFittingProperty.getInterestRate();
                    if (interestRateCheck.isOpen()) {
                        if (!limitPass(ivm.getInterestRate(), interestRateCheck.getValue(), newInterestRate)) {
                            pass = false;
                        }
                    }

                    if (!pass) {
                        // On a failed check, the alarm shows the current rate, the allowed range
                        // and the new rate. The method returns before the spinner or the saved
                        // parameters change.
                        Platform.runLater(() -> warnMessageManager.onAlarm(resourceBundle.getString("AutoFitting") + " " + contractName + " " + resourceBundle.getString("InterestRate") + "{curr:[" + DECIMAL_FORMAT.format(ivm.getInterestRate()) + "] range:[" + DECIMAL_FORMAT.format(interestRateCheck.getValue()) + "] new:[" + DECIMAL_FORMAT.format(newInterestRate) + "]}" + resourceBundle.getString("DeviationExceedAndNewVolNotWork"), true));
                        return false;
                    }
                }
            }

            // The spinner is set to the new rate first, and only then are the IVM parameters
            // saved.
            resetSpinnerValue(ivmInterestRateTF, newInterestRate);
            RestResponse restResponse = saveIvmParam();
            // The caller's flag is written only when exactly one flag was passed and a response
            // came back. It becomes true only if the call succeeded and its result reads as
            // "true"; Boolean.valueOf treats null or any other text as false.
            if (waitUpdataIv != null && waitUpdataIv.length == 1 && restResponse != null) {
                waitUpdataIv[0].set(restResponse.isSuccess() && Boolean.valueOf(restResponse.getResult()));
            }
            return true;
        } catch (Exception e) {
            LOGGER.error("error", e);
            if (!slience) {
                alert(resourceBundle.getString("fail"));
            } else {
                Platform.runLater(() -> warnMessageManager.onAlarm(resourceBundle.getString("AutoFitting") + " " + contractName + " " + resourceBundle.getString("InterestRate") + " " + resourceBundle.getString("fail"), true));
            }
            return false;
        }
    }

    /**
     * 剩余天数
     */
    private int daysLeft() {
        // Unboxing throws if no expiration is selected, so callers must check the selection first.
        int expiration = expirationCB.getSelectionModel().getSelectedItem();
        return InstrumentManager.getDaysLeft(expiration);
    }

    /**
     * On close, this cancels the scheduled task and drops both PC contracts from the market data
     * table. It also unsubscribes the contract's top of book. The dispatcher is notified only when
     * all four selectors have a selection.
     */
    @Override
    public void closeWindow() {
        super.closeWindow();
        if (scheduledFuture != null && !scheduledFuture.isCancelled()) {
            scheduledFuture.cancel(true);
        }

        String ivmPcContract = ivmPCContractCB.getSelectionModel().getSelectedItem();
        if (StringUtils.isNotEmpty(ivmPcContract)) {
            marketDataTVController.removeProduct(ivmPcContract);
        }
        String vmPcContract = vmPCContractCB.getSelectionModel().getSelectedItem();
        if (StringUtils.isNotEmpty(vmPcContract)) {
            marketDataTVController.removeProduct(vmPcContract);
        }
        String contract = contractCB.getSelectionModel().getSelectedItem();
        if (StringUtils.isNotEmpty(contract)) {
            marketDataHelper.unSubscribeTopOfBookByUnderlying2(contract);
        }

        if (exchangeCB.getSelectionModel().getSelectedIndex() >= 0 && underlyingCB.getSelectionModel().getSelectedIndex() >= 0 && contractCB.getSelectionModel().getSelectedIndex() >= 0 && expirationCB.getSelectionModel().getSelectedIndex() >= 0) {
            controllerDispatcher.onAutoFittingChange();
        }
    }

    /**
     * PM is saved before the comparison, so the flag reflects the new PM. The dispatcher is called
     * on the FX thread and may receive null when no IVM pricing exists.
     */
    private void savePMAndCompareIR() {
        PricingDto pm = savePm(false);
        compareIvmIrAndPmIr();

        //更新param数据到主额
        Platform.runLater(() -> controllerDispatcher.onPMUpdate(VolatilityController.this, pm));
    }

    /**
     * Builds PM as a copy of IVM with id 0, so it is stored as its own record. The existing PM
     * tick is kept only if it exceeds the configured initial value; otherwise the initial value is
     * used. For example, an existing 3 with an initial 5 gives 5. The PC offset carries over from
     * the existing PM. Returns null and saves nothing when there is no IVM pricing.
     */
    private PricingDto savePm(boolean forcedUpdate) {
        PricingDto ivmPricing = pricingManager.getPricing(contractCB.getSelectionModel().getSelectedItem(), PricingType.IVM);
        if (ivmPricing == null) {
            return null;
        }
        PricingDto pmPricing = pricingManager.getPricing(contractCB.getSelectionModel().getSelectedItem(), PricingType.PM);
        PricingDto pm = ivmPricing.copy();
        pm.setId(0);
        pm.setType(PricingType.PM);
        int pminitVal = (int)baseManager.getConfigFieldLimit(ConfigField.PM_TICK).getInitialValue();
        if (pmPricing != null) {
            pm.setPmTick(pmPricing.getPmTick() > pminitVal ? pmPricing.getPmTick() : pminitVal);
            pm.setPcOffset(pmPricing.getPcOffset());
        } else {
            pm.setPmTick(pminitVal);
        }
        pricingManager.savePricing(pm, PricingType.PM, forcedUpdate);
        return pm;
    }

    private void revertInterestRate() {
        PricingDto pmPricing = pricingManager.getPricing(contractCB.getSelectionModel().getSelectedItem(), PricingType.PM);
        if (pmPricing == null) {
            return;
        }
        resetSpinnerValue(ivmInterestRateTF, pmPricing.getInterestRate());
        waitIvmDataDrawCurves = true;
        saveIvmParam();
    }

    private void compareIvmIrAndPmIr() {
        PricingDto ivmPricing = pricingManager.getPricing(contractCB.getSelectionModel().getSelectedItem(), PricingType.IVM);
        PricingDto pmPricing = pricingManager.getPricing(contractCB.getSelectionModel().getSelectedItem(), PricingType.PM);

        // Rates within 1e-8 count as equal. A missing IVM or PM pricing counts as different.
        if (ivmPricing != null && pmPricing != null && Math.abs(ivmPricing.getInterestRate() - pmPricing.getInterestRate()) < 0.00000001) {
            isIvmIrAndPmIrSame.set(true);
        } else {
            isIvmIrAndPmIrSame.set(false);
        }
    }

    /**
     * Updates are ignored unless all four selectors have a value and those values match the PM's
     * exchange, underlying, contract and expiration.
     */
    public void onPMUpdate(PricingDto pm) {
        if (exchangeCB.getSelectionModel().getSelectedIndex() < 0 || underlyingCB.getSelectionModel().getSelectedIndex() < 0 || contractCB.getSelectionModel().getSelectedIndex() < 0 || expirationCB.getSelectionModel().getSelectedIndex() < 0) {
            return;
        }

        if (exchangeCB.getSelectionModel().getSelectedItem() == null || underlyingCB.getSelectionModel().getSelectedItem() == null || contractCB.getSelectionModel().getSelectedItem() == null || expirationCB.getSelectionModel().getSelectedItem() == null) {
            return;
        }

        if (!exchangeCB.getSelectionModel().getSelectedItem().equals(pm.getExchange()) || !underlyingCB.getSelectionModel().getSelectedItem().getProductId().equals(pm.getUnderlying()) || !contractCB.getSelectionModel().getSelectedItem().equals(pm.getContract()) || expirationCB.getSelectionModel().getSelectedItem().intValue() != pm.getExpiration()) {
            return;
        }

        compareIvmIrAndPmIr();
    }

    public SelectedContract getSelectContract() {
        String contract = contractCB.getSelectionModel().getSelectedItem();
        Integer expiration = expirationCB.getSelectionModel().getSelectedItem();
        SelectedContract sc = null;

        // Returns null unless a contract is chosen and the expiration is positive.
        if (StringUtils.isNotEmpty(contract) && expiration != null && expiration > 0) {
            sc = new SelectedContract();
            sc.setContract(contract);
            sc.setExpiration(expiration);
        }
        return sc;
    }

    /**
     * Only the MK_1, MK_2 and MK_3 curves get a label. The label is an extra point added at the
     * first point's coordinates and carries the curve name as green text. An empty series gets
     * nothing.
     */
    private void addLineText(List<XYChart.Data<Number, Number>> data, String name) {
        VolatilityCurve volatilityCurve = VolatilityCurve.get(name);

        if (volatilityCurve != VolatilityCurve.MK_1 && volatilityCurve != VolatilityCurve.MK_2 && volatilityCurve != VolatilityCurve.MK_3) {
            return;
        }

        XYChart.Data<Number, Number> firstData = data.size() > 0 ? data.get(0) : null;
        if (firstData != null) {
            XYChart.Data<Number, Number> newData = new XYChart.Data<Number, Number>(firstData.getXValue().doubleValue(), firstData.getYValue());
            Text label = new Text(name);
            // The label is shifted half its width right and half its height up from the point.
            label.setTranslateX(label.getLayoutBounds().getWidth()/2.0);        // 移动到中心
            label.setTranslateY(-label.getLayoutBounds().getHeight()/2.0);
            label.setStyle("-fx-fill : green");
            newData.setNode(label);
            data.add(newData);
        }
    }

    private void initMark() {
        // The labels are cleared first, so a missing mark shows blank rather than the previous
        // contract's time.
        labelMark1.setText("");
        labelMark2.setText("");
        labelMark3.setText("");
        MarkDto markDto1 = pricingManager.getMark(contractCB.getSelectionModel().getSelectedItem(), 1);
        if (markDto1 != null) {
            labelMark1.setText(DateUtil.dateToString(markDto1.getUpdateTime(), "yyyy-MM-dd HH:mm:ss"));
        }
        MarkDto markDto2 = pricingManager.getMark(contractCB.getSelectionModel().getSelectedItem(), 2);
        if (markDto2 != null) {
            labelMark2.setText(DateUtil.dateToString(markDto2.getUpdateTime(), "yyyy-MM-dd HH:mm:ss"));
        }
        MarkDto markDto3 = pricingManager.getMark(contractCB.getSelectionModel().getSelectedItem(), 3);
        if (markDto3 != null) {
            labelMark3.setText(DateUtil.dateToString(markDto3.getUpdateTime(), "yyyy-MM-dd HH:mm:ss"));
        }
    }
}
