package com.dalvadex.client.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.dalvadex.client.controls.LineChartWithMarkers;
import com.dalvadex.client.core.BaseDialogController;
import com.dalvadex.client.engine.ProcessEngine;
import com.dalvadex.client.engine.view.ControllerDispatcher;
import com.dalvadex.client.engine.view.MarketDataHelper;
import com.dalvadex.client.manager.PricingManager;
import com.dalvadex.client.model.enums.VolatilityCurve;
import com.dalvadex.client.model.window.VolatilityWindowParam;
import com.dalvadex.client.util.FRTask;
import com.dalvadex.common.model.constant.PricingType;
import com.dalvadex.common.model.dto.PricingDto;
import com.dalvadex.common.model.dto.ProductDataDto;
import com.dalvadex.common.model.dto.UserDto;
import com.dalvadex.common.model.dto.VolSettingAndOffset;
import com.dalvadex.common.service.product.InstrumentManager;
import java.util.Comparator;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.Toggle;
import javafx.scene.input.MouseEvent;

import javax.annotation.Resource;
import org.apache.commons.lang3.StringUtils;
import org.springframework.util.CollectionUtils;

public class VolatilityController extends BaseDialogController {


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
    public ComboBox<String> ivmPCExchangeCB;
    @FXML
    public ComboBox<ProductDataDto> ivmPCUnderlyingCB;
    @FXML
    public ComboBox<String> ivmPCContractCB;

    @FXML
    public ComboBox<String> vmPCExchangeCB;
    @FXML
    public ComboBox<ProductDataDto> vmPCUnderlyingCB;
    @FXML
    public ComboBox<String> vmPCContractCB;


    @FXML
    public Spinner<Double> ivmWeight;

    @FXML
    public Spinner<Double> ivmSpread;

    @FXML
    public Spinner<Double> ivmOffset;

    @FXML
    public Spinner<Double> vmWeight;
    @FXML
    public Spinner<Double> vmSpread;

    @FXML
    public CheckBox cMChkB;
    @FXML
    public CheckBox pMChkB;
    @FXML
    public CheckBox tMChkB;

    @FXML
    public CheckBox link;
    public CheckBox chkMark1;
    public CheckBox chkMark2;
    public CheckBox chkMark3;

    private LineChartWithMarkers<Number, Number> lineChart1;

    private LineChartWithMarkers<Number, Number> greeksChart;


    @FXML
    public ComboBox<UserDto> user;

    public RadioButton showCharDelta;
    public RadioButton showCharVega;
    public RadioButton showCharGamma;
    public RadioButton showCharTheta;

    private ObjectMapper mapper = new ObjectMapper();

    @Resource
    private ProcessEngine processEngine;

    @Resource
    private MarketDataHelper marketDataHelper;

    @Resource
    private PricingManager pricingManager;

    @Resource
    private ControllerDispatcher controllerDispatcher;

    private VolSettingAndOffset volSettingAndOffset;
    private VolatilityWindowParam param;


    private double wingLine1;
    private double wingLine2;
    private double wingLine3;
    private double wingLine4;


    /**
     * One static single-thread scheduler is shared by every instance of this controller, so
     * delayed redraws from all windows run one after another on the same thread. Each scheduled
     * job only hands drawCurves back to the FX thread through Platform.runLater, because chart
     * nodes may only be changed there.
     */
    private static ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder().setNameFormat("refresh Curve").build());
    private double wingVolAtm;
    private boolean fitting;

    /**
     * Runs whenever the expiration selection changes. A null value means the selection was
     * cleared. That resets the view and tab title and tells the dispatcher, but loads no pricing.
     */
    private void onExpirationChanged(ObservableValue observable, Integer oldValue, Integer newValue) {
        if (newValue == null) {
            this.clear();
            controllerDispatcher.onAutoFittingChange();
            tab.setText(resourceBundle.getString("Volatility"));
            return;
        }
        // An expiration already used for this contract in another tab is refused here.
        boolean isLimit = controllerDispatcher.volatilityContractLimitCheck(this, this.contractCB.getSelectionModel().getSelectedItem(), newValue);
        if(isLimit){
            // Clearing the selection is deferred with runLater rather than done inside this change
            // listener. select(-1) clears the selection, so this listener runs again with null and
            // takes the reset branch above.
            Platform.runLater(() -> {
                this.expirationCB.getSelectionModel().select(-1);
                alert(resourceBundle.getString("selectedInOtherTab"));
            });
            return;
        }

        //if the contract refers to IDX, use contract+expiry as tab title
        ProductDataDto productDataDto = InstrumentManager.getInstrument(this.contractCB.getSelectionModel().getSelectedItem());
        if (productDataDto != null) {
            if(productDataDto.isIDX()) {
                tab.setText(this.contractCB.getSelectionModel().getSelectedItem() + "-" + newValue);
            }

            //start top of book subscription
            marketDataHelper.subscribeTopOfBookByUnderlying2(this.contractCB.getSelectionModel().getSelectedItem(), newValue);
        }

        //get saved pricing from server
        Task<PricingDto> task = new FRTask<PricingDto>() {
            @Override
            protected void failed() {
                super.failed();
                clearIvm(true);
            }

            @Override
            protected void succeeded() {
                super.succeeded();
                PricingDto pricingDto = getValue();

                //set pricingDto to control
                if (pricingDto != null) {
                    resetSpinnerValue(ivmInterestRateTF, pricingDto.getInterestRate());

                    resetSpinnerValue(ivmWeight, pricingDto.getPcWeight());

                    resetSpinnerValue(ivmSpread, pricingDto.getPcSpread());

                    resetSpinnerValue(ivmOffset, pricingDto.getPcOffset());

                    ivmPCExchangeCB.getSelectionModel().select(pricingDto.getPcExchange());
                    // The underlying is matched by productId among the items already in the combo.
                    // If nothing matches, null is selected, which clears the selection.
                    ivmPCUnderlyingCB.getSelectionModel().select(ivmPCUnderlyingCB.getItems().stream().filter(k -> k.getProductId().equals(pricingDto.getPcUnderlying())).findFirst().orElse(null));
                    // A saved contract that InstrumentManager no longer knows is not selected. The
                    // selection is cleared instead of keeping the previous contract.
                    if (InstrumentManager.getInstrument(pricingDto.getPcContract()) != null)
                        ivmPCContractCB.getSelectionModel().select(pricingDto.getPcContract());
                    else
                        ivmPCContractCB.getSelectionModel().clearSelection();

                } else {
                    clearIvm(true);
                }

                // With no saved curve selection, the T_M, C_M and P_M curves are switched on and
                // recorded in param. Later loads restore the checkboxes from param instead.
                if(CollectionUtils.isEmpty(param.getCurveSelected())) {
                    tMChkB.selectedProperty().setValue(true);
                    showCurve(VolatilityCurve.T_M.getValue());

                    cMChkB.selectedProperty().setValue(true);
                    showCurve(VolatilityCurve.C_M.getValue());

                    pMChkB.selectedProperty().setValue(true);
                    showCurve(VolatilityCurve.P_M.getValue());

                    param.getCurveSelected().add(VolatilityCurve.T_M.getValue());
                    param.getCurveSelected().add(VolatilityCurve.C_M.getValue());
                    param.getCurveSelected().add(VolatilityCurve.P_M.getValue());
                }else{
                    loadCheckBox();
                }

                // The redraw waits 200 ms before hopping to the FX thread.
                scheduledExecutorService.schedule(() -> {
                    Platform.runLater(() -> drawCurves(200));
                }, 200, TimeUnit.MILLISECONDS);
            }

            @Override
            protected PricingDto call() {
                // The contract is read when the task runs on the background thread, not when it is
                // submitted. If the selection changes in between, the result belongs to the newer
                // contract.
                return pricingManager.getPricing(contractCB.getSelectionModel().getSelectedItem(), PricingType.IVM);
            }
        };
        processEngine.runAsyncOnBackground(task);


        Task<PricingDto> task2 = new FRTask<PricingDto>() {
            @Override
            protected void failed() {
                super.failed();
                clearVm(true);
            }

            @Override
            protected void succeeded() {
                super.succeeded();
                PricingDto pricingDto = getValue();

                //set pricingDto to control
                if (pricingDto != null) {
                    resetSpinnerValue(vmWeight, pricingDto.getPcWeight());

                    resetSpinnerValue(vmSpread, pricingDto.getPcSpread());

                    vmPCExchangeCB.getSelectionModel().select(pricingDto.getPcExchange());
                    vmPCUnderlyingCB.getSelectionModel().select(vmPCUnderlyingCB.getItems().stream().filter(k -> k.getProductId().equals(pricingDto.getPcUnderlying())).findFirst().orElse(null));
                    if (InstrumentManager.getInstrument(pricingDto.getPcContract()) != null)
                        vmPCContractCB.getSelectionModel().select(pricingDto.getPcContract());
                    else
                        vmPCContractCB.getSelectionModel().clearSelection();
                    // The vol settings arrive as a JSON string. A parse failure only prints the
                    // stack trace. It leaves the VM controls, volSettingAndOffset and the wing
                    // lines as they were, without calling clearVm.
                    if (StringUtils.isNotEmpty(pricingDto.getVolSettingAndOffset())) {
                        try {
                            VolSettingAndOffset vso = mapper.readValue(pricingDto.getVolSettingAndOffset(), VolSettingAndOffset.class);
                            if (vso != null) {
                                showVolSettingAndOffset(vso);
                                volSettingAndOffset = vso;
                                wingVolAtm = vso.getAtm();
                                double fwdPx = volSettingAndOffset.getSyntheticFwdPrice();
                                // The wing lines are prices at fwd * exp(cutoff), with the outer
                                // line stretched by (1 + smRange). For example, fwd 100,
                                // downCutoff -0.2 and downSmRange 0.5 give wingLine1 ≈ 74.08 and
                                // wingLine2 ≈ 81.87. upCutoff 0.2 and upSmRange 0.5 give wingLine3
                                // ≈ 122.14 and wingLine4 ≈ 134.99. A forward price of zero or less
                                // keeps the previous wing values.
                                if(fwdPx > 0) {
                                    wingLine1 = fwdPx * Math.exp(volSettingAndOffset.getDownCutoff() * (1 + volSettingAndOffset.getDownSmRange()));
                                    wingLine2 = fwdPx * Math.exp(volSettingAndOffset.getDownCutoff());
                                    wingLine3 = fwdPx * Math.exp(volSettingAndOffset.getUpCutoff());
                                    wingLine4 = fwdPx * Math.exp(volSettingAndOffset.getUpCutoff() * (1 + volSettingAndOffset.getUpSmRange()));
                                }

                                scheduledExecutorService.schedule(() -> {
                                    Platform.runLater(() -> drawCurves(200));
                                }, 200, TimeUnit.MILLISECONDS);
                            } else {
                                clearVm(true);
                            }
                        } catch (JsonProcessingException e) {
                            e.printStackTrace();
                        }
                    } else {
                        clearVm(true);
                    }
                } else {
                    clearVm(true);
                }

                // Runs after every successful VM load, whether or not settings were applied.
                refreshCurves();
            }

            @Override
            protected PricingDto call() {
                return pricingManager.getPricing(contractCB.getSelectionModel().getSelectedItem(), PricingType.VM);
            }
        };
        processEngine.runAsyncOnBackground(task2);


        // Theo vols are requested and param is updated only when both an underlying and a contract
        // are selected.
        if (underlyingCB.getSelectionModel().getSelectedItem() != null && contractCB.getSelectionModel().getSelectedItem() != null) {

            //load theo vols
            pricingManager.getTheoVols(underlyingCB.getSelectionModel().getSelectedItem().getProductId(), this.contractCB.getSelectionModel().getSelectedItem(), newValue);

            this.param.set(exchangeCB.getSelectionModel().getSelectedItem(), underlyingCB.getSelectionModel().getSelectedItem().getProductId(), this.contractCB.getSelectionModel().getSelectedItem(), this.expirationCB.getSelectionModel().getSelectedItem());
        }

        compareIvmIrAndPmIr();
        initMark();

        controllerDispatcher.onAutoFittingChange();



        //sync tab title with input contract
        String contractSelected = this.contractCB.getSelectionModel().getSelectedItem();
        if (StringUtils.isNotEmpty(contractSelected)) {
            tab.setText(contractSelected);
        }else{
            tab.setText(resourceBundle.getString("Volatility"));
        }



        //by default set 1st user selected
        if (user.getSelectionModel().getSelectedIndex() <= -1)
            user.getSelectionModel().selectFirst();
    }

    /**
     * Any change drops the old expiration list first. The top-of-book subscription for the old
     * value is released before the new list is loaded.
     */
    private void onUnderlyingChanged(ObservableValue observable, String oldValue, String newValue) {
        this.expirationCB.getItems().clear();

        if (oldValue != null) {
            marketDataHelper.unSubscribeTopOfBookByUnderlying2(oldValue);
        }
        if (newValue != null) {
            this.expirationCB.getItems().addAll(InstrumentManager.getOptionExpirationByUnderlying2(newValue));
            // Expirations are shown in ascending order.
            this.expirationCB.getItems().sort(Comparator.naturalOrder()); //可考虑单独提出作一个监听器
            // With exactly one expiration it is selected at once, which triggers
            // onExpirationChanged.
            if (this.expirationCB.getItems() != null && this.expirationCB.getItems().size() == 1) {
                this.expirationCB.getSelectionModel().select(0);
            }
        }
    }

    /**
     * Rebuilds the contract list, sorted in natural order, for the newly selected underlying. A
     * null underlying leaves the list empty.
     */
    private void onContractListRefresh(ObservableValue observable, ProductDataDto oldValue, ProductDataDto newValue) {
        this.contractCB.getItems().clear();
        if (newValue != null) {
            this.contractCB.getItems().addAll(InstrumentManager.getUnderlying2ByUnderlying(newValue.getProductId()));
            this.contractCB.getItems().sort(Comparator.naturalOrder());
            //show and hide to refresh the popup list
            this.contractCB.show();
            this.contractCB.hide();
        }
    }

    /**
     * Rebuilds the underlying list for the selected exchange. Unlike contracts and expirations,
     * this list is not sorted.
     */
    private void onUnderlyingListRefresh(ObservableValue observable, String oldValue, String newValue) {
        this.underlyingCB.getItems().clear();
        if (newValue != null) {
            this.underlyingCB.getItems().addAll(InstrumentManager.getUnderlyingByExchange(newValue));
            this.underlyingCB.show();
            this.underlyingCB.hide();
        }
    }

    private void onCurveCheckBoxClicked(CheckBox checkBox, MouseEvent e) {
        String name = checkBox.getText();
        // The three mark checkboxes have their curve names prefixed with "Mark", so they never
        // collide with a curve of the same label.
        if (chkMark1 == checkBox || chkMark2 == checkBox || chkMark3 == checkBox) {
            name = "Mark"+name;
        }

        if (checkBox.isSelected()) {
            // A curve cannot be turned on before an expiration is chosen, so the click is undone.
            if(expirationCB.getSelectionModel().getSelectedItem() == null) {
                checkBox.setSelected(false);
                return;
            }

            // The X axis auto-ranges while curves are shown.
            if(!lineChart1.getXAxis().isAutoRanging()) {
                lineChart1.getXAxis().setAutoRanging(true);
            }

            showCurve(name);

            // The t.A, t.B, t.M and h.M curves each have a TEMP companion, which is shown and
            // hidden together with the main curve.
            switch (name){
                case "t.A":
                    showCurve(VolatilityCurve.TEMP_T_A.getValue());
                    break;
                case "t.B":
                    showCurve(VolatilityCurve.TEMP_T_B.getValue());
                    break;
                case "t.M":
                    showCurve(VolatilityCurve.TEMP_T_M.getValue());
                    break;
                case "h.M":
                    showCurve(VolatilityCurve.TEMP_H_M.getValue());
                    break;
            }

            param.getCurveSelected().add(name);
        } else {
            param.getCurveSelected().remove(name);

            // Once no curve is selected, auto-ranging is switched off, so the axis keeps its last
            // range.
            if(param.getCurveSelected().isEmpty() && lineChart1.getXAxis().isAutoRanging()) {
                lineChart1.getXAxis().setAutoRanging(false);
            }

            switch (name){
                case "t.A":
                    unShowCurve(VolatilityCurve.TEMP_T_A.getValue());
                    break;
                case "t.B":
                    unShowCurve(VolatilityCurve.TEMP_T_B.getValue());
                    break;
                case "t.M":
                    unShowCurve(VolatilityCurve.TEMP_T_M.getValue());
                    break;
                case "h.M":
                    unShowCurve(VolatilityCurve.TEMP_H_M.getValue());
                    break;
            }

            unShowCurve(name);
        }

        scheduledExecutorService.schedule(() -> {
            Platform.runLater(() -> drawCurves(200));
        }, 200, TimeUnit.MILLISECONDS);
    }

    /**
     * The greeks chart is drawn only when it becomes visible. The visibility flag is stored in
     * param either way.
     */
    private void onGreeksVisibilityChanged(ObservableValue observable, Boolean oldValue, Boolean newValue) {
        if(newValue) {
            greeksChart.setVisible(true);
            drawBarChartGreeks();
        } else {
            greeksChart.setVisible(false);
        }
        param.setShowGreeksCurve(newValue);
    }

    /**
     * A toggle that matches none of the four buttons, including null when nothing is selected,
     * stores null in param.
     */
    private void onGreeksTypeChanged(ObservableValue observable, Toggle oldValue, Toggle newValue) {
        drawBarChartGreeks();
        if(VolatilityController.this.showCharDelta == newValue) {
            param.setGreeksConstants(VolatilityWindowParam.GreeksType.DELTA);
        } else if(VolatilityController.this.showCharVega == newValue) {
            param.setGreeksConstants(VolatilityWindowParam.GreeksType.VEGA);
        } else if(VolatilityController.this.showCharGamma == newValue) {
            param.setGreeksConstants(VolatilityWindowParam.GreeksType.GAMMA);
        } else if(VolatilityController.this.showCharTheta == newValue) {
            param.setGreeksConstants(VolatilityWindowParam.GreeksType.THETA);
        } else {
            param.setGreeksConstants(null);
        }
    }

    /**
     * Checking link disables the H controls, copies the base values into them and redraws.
     * Unchecking only re-enables the controls and does not redraw.
     */
    private void onLinkClicked(MouseEvent e) {
        if (link.isSelected()) {
            disableH(true);
            syncHwithBase();
            tempVolH(true);
            scheduledExecutorService.schedule(() -> {
                    Platform.runLater(() -> drawCurves(200));
                }, 200, TimeUnit.MILLISECONDS);
        } else {
            disableH(false);
        }
    }

    private void onMark3Clicked(MouseEvent e) {
        mark(3);
    }

    private void onMark2Clicked(MouseEvent e) {
        mark(2);
    }

    private void onMark1Clicked(MouseEvent e) {
        mark(1);
    }

    private void onFittingDiscardClicked(MouseEvent e) {
        fittingDiscard();
    }

    private void onFittingSaveClicked(MouseEvent e) {
        fittingSave();
    }

    private void onFittingClicked(MouseEvent e) {
        fitting(false, false);
    }

    private void onFittingInterestClicked(MouseEvent e) {
        fittingInterest(false, false);
    }
}
