/*
 * Lets the user configure and run a portfolio hedge strategy. The user picks a portfolio, then a
 * buy and a sell future through chained exchange, underlying and contract combo boxes, then a
 * hedge target and two spinner values. Each user change is serialized into a
 * TemplatePortfolioHedge JSON string and saved as a PORTFOLIO_HEDGE strategy on a background task,
 * and the saved id becomes strategyId. Choosing a portfolio loads its saved strategy back into the
 * controls, with the paramLoading and portfolioLoading flags stopping those programmatic
 * selections from saving again. isHedging locks the controls and colors the tab. open() uses the
 * child dialogs that start() creates, so start() must run first.
 */
package com.dalvadex.client.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.util.concurrent.AtomicDouble;
import com.dalvadex.client.core.BaseDialogController;
import com.dalvadex.client.core.FXMLDialog;
import com.dalvadex.client.core.StageWindow;
import com.dalvadex.client.engine.view.ControllerDispatcher;
import com.dalvadex.client.engine.view.MarketDataHelper;
import com.dalvadex.client.engine.view.StrategyHelper;
import com.dalvadex.client.manager.ConfigManager;
import com.dalvadex.client.manager.StrategyManager;
import com.dalvadex.client.manager.UserDataManager;
import com.dalvadex.client.model.convert.ConverterFactory;
import com.dalvadex.client.model.convert.PortfolioConverter;
import com.dalvadex.client.model.convert.ProductDataConverter;
import com.dalvadex.client.model.user.PortfolioProperty;
import com.dalvadex.client.model.window.HedgeWindowParam;
import com.dalvadex.client.model.window.WindowParam;
import com.dalvadex.client.util.FRTask;
import com.dalvadex.client.util.PortfolioChangeListener;
import com.dalvadex.client.util.SpinnerUtil;
import com.dalvadex.common.messages.HedgeTarget;
import com.dalvadex.common.messages.StrategyType;
import com.dalvadex.common.model.constant.ConfigField;
import com.dalvadex.common.model.dto.ConfigFieldLimitDto;
import com.dalvadex.common.model.dto.ProductDataDto;
import com.dalvadex.common.model.dto.StrategyDto;
import com.dalvadex.common.model.strategy.TemplatePortfolioHedge;
import com.dalvadex.common.service.product.InstrumentManager;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Spinner;
import javafx.scene.layout.AnchorPane;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

public class HedgeController extends BaseDialogController implements PortfolioChangeListener {

    private static final Logger logger = LoggerFactory.getLogger(HedgeController.class);

    @FXML
    public ComboBox<PortfolioProperty> portfolio;

    @FXML
    public Spinner<Double> hedgeCoverRatio;

    @FXML
    public Spinner<Double> hedgeThreshold;

    @FXML
    public Button hedging;

    @FXML
    public ComboBox<String> buyExchangeCB;

    @FXML
    public ComboBox<ProductDataDto> buyUnderlyingCB;

    @FXML
    public ComboBox<String> buyContractCB;

    @FXML
    public ComboBox<String> sellExchangeCB;

    @FXML
    public ComboBox<ProductDataDto> sellUnderlyingCB;

    @FXML
    public ComboBox<String> sellContractCB;

    @FXML
    public AnchorPane trade;

    @FXML
    public ComboBox<HedgeTarget> hedgeTarget;

    @FXML
    public AnchorPane marketDataTV;

    @FXML
    public AnchorPane positionTV;

    @FXML
    public Button contractSettings;

    private FXMLDialog positionTVDialog;

    @FXML
    private FXMLDialog tradedDialog;

    private FXMLDialog marketDataTVDialog;

    /**
     * The buy contract (index 0) and the sell contract (index 1) currently shown in the market
     * data table; either slot is null when that side has no contract.
     */
    private String[] pcSet = {null, null};

    @Resource
    private UserDataManager userDataManager;

    @Resource
    private StrategyHelper strategyHelper;

    @Resource
    private StrategyManager strategyManager;

    @Resource
    private MarketDataHelper marketDataHelper;

    @Resource
    private ControllerDispatcher controllerDispatcher;

    @Resource
    private ConfigManager configManager;

    private final ObservableList<String> exchangeList = FXCollections.observableArrayList();
    /**
     * Last committed value of each spinner. SpinnerUtil.initSpinner is handed this map,
     * resetSpinnerValue writes it, and saveStrategyParam reads the hedge numbers from here rather
     * than from the spinners.
     */
    private Map<Spinner, AtomicDouble> spinnerSavedValue = new ConcurrentHashMap<>();
    private HedgeWindowParam param = new HedgeWindowParam();
    /**
     * Raised while loadParam selects a portfolio, so selection listeners that fire during it skip
     * saving.
     */
    private AtomicBoolean paramLoading = new AtomicBoolean();
    /**
     * Raised while a loaded strategy is applied to the controls, so the cascading combo listeners
     * do not save it straight back.
     */
    private AtomicBoolean portfolioLoading = new AtomicBoolean();
    private BooleanProperty isHedging = new SimpleBooleanProperty();
    /**
     * Id of the saved strategy for the selected portfolio. Zero or less means none, which makes
     * hedgeCheck fail and onStrategyStatusChange ignore status events.
     */
    private int strategyId;
    private MarketDataTVController marketDataTVController;
    /**
     * The exclusion sets are serialized into every save, passed to the position table and the
     * contract-setting dialog, and replaced in place rather than reassigned.
     */
    private Set<String> excludeOptionBaseContract = new HashSet<>();
    private Set<String> excludeFutureContract = new HashSet<>();

    /**
     * Built once from the comma-separated instrument list in the trade config, for example "a,b"
     * gives {a, b}. It is null when that list is empty, and a null or empty set means underlyings
     * are not filtered.
     */
    private static Set<String> TRADE_CONFIG_SET = StringUtils.isNotEmpty(ConfigManager.TRADE_CONFIG.getInstruments()) ? new HashSet<>(Arrays.asList(ConfigManager.TRADE_CONFIG.getInstruments().split(","))) : null;

    @Override
    public void start() {
        // The order matters: the combo listeners and initSpinners need the exchange list and
        // config limits, and open() and the listeners use the dialogs that initTableView and
        // initTab create.
        initData();
        initComboBox();
        initCheckBox();
        initSpinners(hedgeThreshold, hedgeCoverRatio);
        initTableView();
        initTab();
    }

    /**
     * Hedging can be toggled only once a strategy has been saved, a real hedge target (not
     * NULL_VAL) is chosen, and both contracts are non-empty; the nested ternary returns true only
     * when both contracts are set.
     */
    private boolean hedgeCheck() {
        if (strategyId <= 0) {
            return false;
        }
        HedgeTarget ht = hedgeTarget.getSelectionModel().getSelectedItem();
        if (ht == null || ht == HedgeTarget.NULL_VAL) {
            return false;
        }
        String buyContract = buyContractCB.getSelectionModel().getSelectedItem();
        String sellContract = sellContractCB.getSelectionModel().getSelectedItem();
        return StringUtils.isEmpty(buyContract) ? false : (StringUtils.isEmpty(sellContract) ? false : true);
    }

    private void initCheckBox() {
        // The button decides between stop and start from the running flag that strategyHelper
        // reports, not from isHedging. The UI state then follows status events through
        // onStrategyStatusChange.
        hedging.setOnMouseClicked(e -> {
            if (!hedgeCheck()) {
                alert(resourceBundle.getString("PleaseCheckParam"));
                return;
            }
            if (strategyHelper.getStrategyInfo(strategyId).isIsRunning()) {
                stopStrategy();
            } else {
                startStrategy();
            }
        });
        // While hedging, every parameter control and the contract-settings button is disabled, so
        // the running strategy's parameters cannot be edited. The button turns green to show the
        // running state.
        isHedging.addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                portfolio.setDisable(true);
                buyExchangeCB.setDisable(true);
                buyUnderlyingCB.setDisable(true);
                buyContractCB.setDisable(true);
                sellExchangeCB.setDisable(true);
                sellUnderlyingCB.setDisable(true);
                sellContractCB.setDisable(true);
                hedgeTarget.setDisable(true);
                hedgeCoverRatio.setDisable(true);
                hedgeThreshold.setDisable(true);
                contractSettings.setDisable(true);
                hedging.setStyle("-fx-background-color: green;-fx-text-fill:white;-fx-text-base-color: white;");
            } else {
                portfolio.setDisable(false);
                buyExchangeCB.setDisable(false);
                buyUnderlyingCB.setDisable(false);
                buyContractCB.setDisable(false);
                sellExchangeCB.setDisable(false);
                sellUnderlyingCB.setDisable(false);
                sellContractCB.setDisable(false);
                hedgeTarget.setDisable(false);
                hedgeCoverRatio.setDisable(false);
                hedgeThreshold.setDisable(false);
                contractSettings.setDisable(false);
                hedging.setStyle(null);
            }
        });
    }

    @Override
    public void closeWindow() {
        // Both contracts are removed from the shared market data table before the position table
        // is torn down, and a running hedge is stopped when the window closes.
        super.closeWindow();
        String buyContract = buyContractCB.getSelectionModel().getSelectedItem();
        if (StringUtils.isNotEmpty(buyContract)) {
            marketDataTVController.removeProduct(buyContract);
        }
        String sellContract = sellContractCB.getSelectionModel().getSelectedItem();
        if (StringUtils.isNotEmpty(sellContract)) {
            marketDataTVController.removeProduct(sellContract);
        }
        ((PositionTVController)positionTVDialog.getController()).destroyTV();
        if (strategyId > 0 && isHedging.get()) {
            stopStrategy();
        }
    }

    @Override
    public void open(StringBuilder stringBuilder, Object... param) {
        super.open(stringBuilder, param);
        // The first argument is cast to HedgeWindowParam only when it is non-null and its string
        // form is non-empty; otherwise the default param built at field initialization stays in
        // use.
        if (param != null && param.length > 0 && param[0] != null && !StringUtils.isEmpty(param[0].toString())) {
            loadParam((HedgeWindowParam)param[0]);
        }
        positionTVDialog.getController().setParentDialog(parentDialog);
        tradedDialog.getController().setParentDialog(parentDialog);
        ((TransactionDetailTVController)tradedDialog.getController()).initColumnSort(this.param.getChildrenColumnSort().get(StageWindow.TRANSACTION_TV.name()));
        marketDataTVDialog.getController().setParentDialog(parentDialog);
        marketDataTVController.initColumnSort(this.param.getChildrenColumnSort().get(StageWindow.MARKET_DATA_TV.name()));
        initTabBackground();
    }

    /**
     * Computes the tab style from two inputs. Selected and hedging gives green with white text,
     * unselected and hedging gives light green with black text, and not hedging gives an empty
     * style either way.
     */
    protected void initTabBackground() {
        tab.styleProperty().bind(new StringBinding(){
            {
                // Both properties are registered as dependencies so the style is recomputed when
                // either one changes.
                super.bind(isHedging);
                super.bind(tab.selectedProperty());
            }
            @Override
            protected String computeValue() {
                if (tab.isSelected()) {
                    if (isHedging.get()) {
                        return "-fx-background-color: green;-fx-text-fill:white;-fx-text-base-color: white;";
                    } else {
                        return "";
                    }
                } else {
                    if (isHedging.get()) {
                        return "-fx-background-color: #98F898;-fx-text-fill:black;-fx-text-base-color: black;";
                    } else {
                        return "";
                    }
                }
            }
        });
    }

    private void loadParam(final HedgeWindowParam windowParam) {
        if (windowParam == null) {
            return;
        }
        // The portfolio selection listener runs synchronously inside select(), so this flag must
        // be set before it. The finally block resets the flag even if a listener throws.
        paramLoading.set(true);
        try {
            // When no portfolio has the saved id, null is selected, and the listener clears the
            // controls.
            portfolio.getSelectionModel().select(portfolio.getItems().stream().filter(k -> k.getId() == windowParam.getPortfolioId()).findFirst().orElse(null));
            param = windowParam;
        } finally {
            paramLoading.set(false);
        }
    }

    @SafeVarargs
    private final void initSpinners(Spinner<Double>... spinners) {
        for (Spinner<Double> spinner : spinners) {
            if (spinner == hedgeCoverRatio) {
                ConfigFieldLimitDto cfl = configManager.getConfigFieldLimit(ConfigField.HEDGE_COVER_RATIO);
                SpinnerUtil.initSpinner(spinnerSavedValue, spinner, cfl.getMin(), cfl.getMax(), cfl.getInitialValue(), cfl.getStep(), cfl.getDigits(), (oldValue, newValue) -> {
                    saveStrategyParam(false);
                });
            } else if (spinner == hedgeThreshold) {
                ConfigFieldLimitDto cfl = configManager.getConfigFieldLimit(ConfigField.HEDGE_THRESHOLD);
                SpinnerUtil.initSpinner(spinnerSavedValue, spinner, cfl.getMin(), cfl.getMax(), cfl.getInitialValue(),
                        cfl.getStep(), cfl.getDigits(), (oldValue, newValue) -> saveStrategyParam(false));
            }
        }
    }

    private void initTableView() {
        // market data
        marketDataTVDialog = screens.marketDataTVDialog();
        marketDataTV.getChildren().add(marketDataTVDialog.getRoot());
        marketDataTVController = (MarketDataTVController)marketDataTVDialog.getController();
        marketDataTVController.initRowFactory(false);

        // position tv
        positionTVDialog = screens.positionTVDialog();
        positionTV.getChildren().add(positionTVDialog.getRoot());
    }

    private void initData() {
        // Option exchanges are sorted once into a single list, and both the buy and the sell
        // exchange combo boxes show that same list.
        exchangeList.addAll(InstrumentManager.getOptionExchanges());
        exchangeList.sort(Comparator.naturalOrder());
    }

    private void initComboBox() {
        // Only these two targets are offered. NULL_VAL never appears as an item, and hedgeCheck
        // rejects it anyway.
        hedgeTarget.getItems().addAll(HedgeTarget.UNDER_THRESHOLD, HedgeTarget.CLOSE_TO_ZERO);
        hedgeTarget.setConverter(ConverterFactory.getHedgeTargetConverter());
        // A null new value comes from select(-1) during clear or reload, so deselection never
        // saves.
        hedgeTarget.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if (!paramLoading.get() && !portfolioLoading.get() && newValue != null) {
                saveStrategyParam(false);
            }
        });
        portfolio.setItems(userDataManager.getPortfolioPropertyList());
        portfolio.setConverter(new PortfolioConverter());
        // Switching away from a portfolio first tears down its position table and state. When the
        // new portfolio is claimed by another hedge tab it is rejected; otherwise its saved
        // strategy is loaded asynchronously, the tab title is set, and the transaction list is
        // refreshed.
        portfolio.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if (oldValue != null) {
                // remove old
                ((PositionTVController)positionTVDialog.getController()).destroyTV();
                clear();
            }
            if (newValue != null) {
                // The dispatcher checks whether another hedge tab already uses this portfolio. Two
                // tabs hedging the same portfolio are refused.
                boolean isLimit = controllerDispatcher.hedgePortfolioLimitCheck(this, newValue.getId());
                if (isLimit) {
                    alert(resourceBundle.getString("selectedInOtherTab"));
                    // The deselect is deferred until the current selection change has finished. It
                    // then fires this listener with a null value, which runs clear().
                    Platform.runLater(() -> portfolio.getSelectionModel().select(-1));
                    return;
                }
                // load data
                getStrategyParam();
                tab.setText(newValue.getName());
                initTransactionDetails();
                param.setPortfolioId(newValue.getId());
            } else {
                clear();
            }
        });
        buyExchangeCB.setItems(exchangeList);
        buyExchangeCB.setConverter(ConverterFactory.getExchangeConverter());
        // Changing the exchange clears the underlying list, which drops its selection and clears
        // the contract list in turn. The new underlyings are limited to TRADE_CONFIG_SET when that
        // set is non-empty.
        buyExchangeCB.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            buyUnderlyingCB.getItems().clear();
            if (newValue != null) {
                buyUnderlyingCB.getItems().addAll(InstrumentManager.getUnderlyingByFutureExchange(newValue).stream().filter(k -> CollectionUtils.isEmpty(TRADE_CONFIG_SET) || TRADE_CONFIG_SET.contains(k.getProductId())).collect(Collectors.toList()));
                buyUnderlyingCB.show();
                buyUnderlyingCB.hide();
            }
        });
        buyUnderlyingCB.setItems(FXCollections.observableArrayList());
        buyUnderlyingCB.setConverter(new ProductDataConverter(resourceBundle));
        buyUnderlyingCB.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            buyContractCB.getItems().clear();
            if (newValue != null) {
                // Contracts come back as a set, so they are sorted after adding to give a stable
                // order.
                Set<String> contracts = InstrumentManager.getFutrueByUnderlying(newValue.getProductId());
                buyContractCB.getItems().addAll(contracts);
                buyContractCB.getItems().sort(Comparator.naturalOrder());
            }
        });
        buyContractCB.setItems(FXCollections.observableArrayList());
        // A user-picked buy contract is removed from the future exclusions so it cannot exclude
        // itself. The strategy is then saved with a position table rebuild and the transaction
        // list is refreshed.
        buyContractCB.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if (!paramLoading.get() && !portfolioLoading.get()) {
                if (newValue != null) {
                    excludeFutureContract.remove(newValue);
                    saveStrategyParam(true);
                }
                initTransactionDetails();
            }
            // The old contract stays in the market data table when the sell side still uses it.
            // For example, with buy A and sell A, changing buy to C keeps A, sets pcSet to {C, A},
            // and re-adds C and A after clean().
            if (oldValue != null && !oldValue.equals(pcSet[1])) {
                marketDataTVController.removeProduct(oldValue);
            }
            pcSet[0] = newValue;
            if (newValue != null) {
                marketDataTVController.clean();
                for (String product : pcSet) {
                    if (StringUtils.isNotEmpty(product)) {
                        marketDataTVController.addProduct(product);
                    }
                }
            }
        });
        sellExchangeCB.setItems(exchangeList);
        sellExchangeCB.setConverter(ConverterFactory.getExchangeConverter());
        // Mirrors the buy exchange listener for the sell side, with the same TRADE_CONFIG_SET
        // filter.
        sellExchangeCB.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            sellUnderlyingCB.getItems().clear();
            if (newValue != null) {
                sellUnderlyingCB.getItems().addAll(InstrumentManager.getUnderlyingByFutureExchange(newValue).stream().filter(k -> CollectionUtils.isEmpty(TRADE_CONFIG_SET) || TRADE_CONFIG_SET.contains(k.getProductId())).collect(Collectors.toList()));
                sellUnderlyingCB.show();
                sellUnderlyingCB.hide();
            }
        });
        sellUnderlyingCB.setItems(FXCollections.observableArrayList());
        sellUnderlyingCB.setConverter(new ProductDataConverter(resourceBundle));
        sellUnderlyingCB.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            sellContractCB.getItems().clear();
            if (newValue != null) {
                Set<String> contracts = InstrumentManager.getFutrueByUnderlying(newValue.getProductId());
                sellContractCB.getItems().addAll(contracts);
                sellContractCB.getItems().sort(Comparator.naturalOrder());
            }
        });
        sellContractCB.setItems(FXCollections.observableArrayList());
        // Mirrors the buy contract listener. Here the old contract is kept when it matches the buy
        // contract in pcSet[0].
        sellContractCB.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if (!paramLoading.get() && !portfolioLoading.get()) {
                if (newValue != null) {
                    excludeFutureContract.remove(newValue);
                    saveStrategyParam(true);
                }
                initTransactionDetails();
            }
            if (oldValue != null && !oldValue.equals(pcSet[0])) {
                marketDataTVController.removeProduct(oldValue);
            }
            pcSet[1] = newValue;
            if (newValue != null) {
                marketDataTVController.clean();
                for (String product : pcSet) {
                    if (StringUtils.isNotEmpty(product)) {
                        marketDataTVController.addProduct(product);
                    }
                }
            }
        });
    }

    /**
     * The flag controls whether the position table is rebuilt with the current exclusion sets
     * after a successful save. Contract changes and exclusion edits pass true, and spinner and
     * target changes pass false.
     */
    private void saveStrategyParam(boolean updateContractSetting) {
        if (portfolio.getSelectionModel().getSelectedIndex() < 0) {
            alert(resourceBundle.getString("noPortfolioSelected"));
            return;
        }
        Task<Boolean> task = new FRTask<Boolean>() {

            @Override
            protected void failed() {
                super.failed();
                alert(resourceBundle.getString("OperationFailed"));
            }

            @Override
            protected void succeeded() {
                super.succeeded();
                if (getValue()) {
                    // After a successful save, isHedging is refreshed from the strategy's running
                    // property so the lock state matches the server.
                    isHedging.set(strategyHelper.getStrategyInfo(strategyId).isRunningProperty().get());
                    if (updateContractSetting) {
                        ((PositionTVController)positionTVDialog.getController()).buildTV(userDataManager.getUserId(), portfolio.getSelectionModel().getSelectedItem().getId(), excludeOptionBaseContract, excludeFutureContract, null);
                    }
                } else {
                    alert(resourceBundle.getString("saveParamFailed"));
                }
            }

            @Override
            protected Boolean call() {
                StrategyDto strategyDto = new StrategyDto();
                strategyDto.setStrategyType(StrategyType.PORTFOLIO_HEDGE);
                strategyDto.setPortfolioId(portfolio.getSelectionModel().getSelectedItem().getId());
                TemplatePortfolioHedge tbt = new TemplatePortfolioHedge();
                tbt.setHedgeTarget(hedgeTarget.getSelectionModel().getSelectedItem());
                tbt.setHedgeThreshold(spinnerSavedValue.get(hedgeThreshold).doubleValue());
                tbt.setHedgeCoverRatio(spinnerSavedValue.get(hedgeCoverRatio).doubleValue());
                String exchange = buyExchangeCB.getSelectionModel().getSelectedItem();
                ProductDataDto underlying = (ProductDataDto)buyUnderlyingCB.getSelectionModel().getSelectedItem();
                String contract = buyContractCB.getSelectionModel().getSelectedItem();
                // A hedge side is written only when its exchange, underlying and contract are all
                // chosen. A half-filled side leaves those template fields unset.
                if (!StringUtils.isEmpty(exchange) && !( underlying == null ) && !StringUtils.isEmpty(contract)) {
                    tbt.setBuyHedgeExchange(exchange);
                    tbt.setBuyHedgeUnderlying(underlying.getProductId());
                    tbt.setBuyHedgeContract(contract);
                }
                exchange = sellExchangeCB.getSelectionModel().getSelectedItem();
                underlying = (ProductDataDto)sellUnderlyingCB.getSelectionModel().getSelectedItem();
                contract = sellContractCB.getSelectionModel().getSelectedItem();
                if (!StringUtils.isEmpty(exchange) && !( underlying == null ) && !StringUtils.isEmpty(contract)) {
                    tbt.setSellHedgeExchange(exchange);
                    tbt.setSellHedgeUnderlying(underlying.getProductId());
                    tbt.setSellHedgeContract(contract);
                }
                tbt.setExcludeOptionBaseContract(excludeOptionBaseContract);
                tbt.setExcludeFutureContract(excludeFutureContract);
                // When serialization fails, paramStr stays null and is saved as such.
                String paramStr = null;
                try {
                    paramStr = mapper.writeValueAsString(tbt);
                } catch (JsonProcessingException e) {
                    e.printStackTrace();
                }
                strategyDto.setParamStr(paramStr);
                // The returned id replaces strategyId even when it is zero or negative, so a
                // failed save also makes hedgeCheck fail.
                strategyId = strategyManager.saveParam(strategyDto);
                return strategyId > 0;
            }
        };
        processEngine.runAsyncOnBackground(task);
    }

    private void initTab() {
        tradedDialog = screens.transactionDetailTVDialog();
        trade.getChildren().add(tradedDialog.getRoot());
    }

    /**
     * Does nothing when no portfolio is selected. Otherwise the transaction table is loaded for
     * the selected portfolio's id.
     */
    private void initTransactionDetails() {
        PortfolioProperty pp = portfolio.getSelectionModel().getSelectedItem();
        if (pp != null) {
            TransactionDetailTVController controller = ((TransactionDetailTVController)tradedDialog.getController());
            controller.initDataByPortfolio(pp.getId());
        }
    }

    /**
     * Resets per-portfolio state: the exclusions, the target, the spinners to their config initial
     * values, both child tables, the hedging flag and strategyId. The contract combo boxes keep
     * their selections here; reloadStrategyParam resets those.
     */
    private void clear() {
        excludeOptionBaseContract.clear();
        excludeFutureContract.clear();
        hedgeTarget.getSelectionModel().select(-1);
        resetSpinnerValue(hedgeThreshold, configManager.getConfigFieldLimit(ConfigField.HEDGE_THRESHOLD).getInitialValue());
        resetSpinnerValue(hedgeCoverRatio, configManager.getConfigFieldLimit(ConfigField.HEDGE_COVER_RATIO).getInitialValue());
        ((TransactionDetailTVController)tradedDialog.getController()).clear();
        ((PositionTVController)positionTVDialog.getController()).destroyTV();
        isHedging.set(false);
        strategyId = 0;
    }

    private void resetSpinnerValue(Spinner<Double> spinner, double val) {
        // The saved-value entry is created if absent and written before the spinner, so
        // saveStrategyParam reads the same number the spinner shows.
        spinnerSavedValue.computeIfAbsent(spinner, k -> new AtomicDouble()).set(val);
        spinner.getValueFactory().setValue(val);
    }

    /**
     * Queries the saved PORTFOLIO_HEDGE strategy for the selected portfolio on a background task
     * and applies it on success. When there is none, defaults are loaded and a new strategy is
     * saved right away to get an id.
     */
    protected void getStrategyParam() {
        if (portfolio.getSelectionModel().getSelectedIndex() < 0) {
            return;
        }
        Task<StrategyDto> task = new FRTask<StrategyDto>() {

            @Override
            protected void failed() {
                super.failed();
            }

            @Override
            protected void succeeded() {
                super.succeeded();
                StrategyDto sd = getValue();
                if (sd != null) {
                    portfolioLoading.set(true);
                    try {
                        // strategyId is set before the reload so any save or status check
                        // triggered during it refers to this strategy.
                        strategyId = sd.getStrategyId();
                        TemplatePortfolioHedge tbt = null;
                        try {
                            tbt = mapper.readValue(sd.getParamStr(), new TypeReference<TemplatePortfolioHedge>() {
                            });
                        } catch (JsonProcessingException e) {
                            e.printStackTrace();
                        }
                        // A parse failure leaves tbt null, and then the defaults are loaded.
                        if (tbt != null) {
                            reloadStrategyParam(tbt);
                        } else {
                            reloadStrategyParam();
                        }
                        // The hedging state is taken from the strategy's running property, and
                        // then a stop request is sent for this strategy id.
                        isHedging.set(strategyHelper.getStrategyInfo(strategyId).isRunningProperty().get());
                        stopStrategy();
                    } finally {
                        portfolioLoading.set(false);
                    }
                } else {
                    strategyId = 0;
                    reloadStrategyParam();
                    // Passing true also builds the position table for the new strategy, because
                    // the empty reload does not build it.
                    saveStrategyParam(true);
                }
            }

            @Override
            protected StrategyDto call() {
                return strategyManager.queryStrategy(StrategyType.PORTFOLIO_HEDGE, portfolio.getSelectionModel().getSelectedItem().getId());
            }
        };
        processEngine.runAsyncOnBackground(task);
    }

    /**
     * With no template, every control is reset to defaults. With a template, its values are
     * applied and the position table is built with its exclusions and the saved POSITION_TV column
     * sort. Exchange is selected before underlying, and underlying before contract, because each
     * selection fills the next list synchronously and the stream lookups below search those fresh
     * items.
     */
    protected void reloadStrategyParam(TemplatePortfolioHedge... tbts) {
        if (tbts.length == 0) {
            hedgeTarget.getSelectionModel().select(-1);
            resetSpinnerValue(hedgeThreshold, configManager.getConfigFieldLimit(ConfigField.HEDGE_THRESHOLD).getInitialValue());
            resetSpinnerValue(hedgeCoverRatio, configManager.getConfigFieldLimit(ConfigField.HEDGE_COVER_RATIO).getInitialValue());
            buyExchangeCB.getSelectionModel().select(-1);
            buyUnderlyingCB.getSelectionModel().select(-1);
            buyContractCB.getSelectionModel().select(-1);
            sellExchangeCB.getSelectionModel().select(-1);
            sellUnderlyingCB.getSelectionModel().select(-1);
            sellContractCB.getSelectionModel().select(-1);
        } else {
            TemplatePortfolioHedge tbt = tbts[0];
            // The target is matched by identity among the two offered items. A stored NULL_VAL or
            // null matches nothing and selects null.
            hedgeTarget.getSelectionModel().select(hedgeTarget.getItems().stream().filter(k -> k == tbt.getHedgeTarget()).findFirst().orElse(null));
            resetSpinnerValue(hedgeThreshold, tbt.getHedgeThreshold());
            resetSpinnerValue(hedgeCoverRatio, tbt.getHedgeCoverRatio());
            buyExchangeCB.getSelectionModel().select(tbt.getBuyHedgeExchange());
            buyUnderlyingCB.getSelectionModel().select(buyUnderlyingCB.getItems().stream().filter(k -> k.getProductId().equals(tbt.getBuyHedgeUnderlying())).findFirst().orElse(null));
            buyContractCB.getSelectionModel().select(tbt.getBuyHedgeContract());
            sellExchangeCB.getSelectionModel().select(tbt.getSellHedgeExchange());
            sellUnderlyingCB.getSelectionModel().select(sellUnderlyingCB.getItems().stream().filter(k -> k.getProductId().equals(tbt.getSellHedgeUnderlying())).findFirst().orElse(null));
            sellContractCB.getSelectionModel().select(tbt.getSellHedgeContract());
            // The exclusion sets are refilled in place, so references already held elsewhere, such
            // as by the contract-setting dialog, see the loaded values.
            excludeOptionBaseContract.clear();
            excludeFutureContract.clear();
            if (!CollectionUtils.isEmpty(tbt.getExcludeOptionBaseContract())) {
                excludeOptionBaseContract.addAll(tbt.getExcludeOptionBaseContract());
            }
            if (!CollectionUtils.isEmpty(tbt.getExcludeFutureContract())) {
                excludeFutureContract.addAll(tbt.getExcludeFutureContract());
            }
            ((PositionTVController)positionTVDialog.getController()).buildTV(userDataManager.getUserId(), portfolio.getSelectionModel().getSelectedItem().getId(), tbt.getExcludeOptionBaseContract(), tbt.getExcludeFutureContract(), param.getChildrenColumnSort().get(StageWindow.POSITION_TV.name()));
        }
    }

    /**
     * Stores the column sort of each child table in param under that controller's name, so open()
     * can restore them later.
     */
    @Override
    public WindowParam getParamEntity() {
        WindowParam windowParam = positionTVDialog.getController().getParamEntity();
        if (windowParam != null) {
            param.getChildrenColumnSort().put(positionTVDialog.getController().name(), windowParam.getColumnSortList());
        }
        WindowParam windowParam2 = marketDataTVDialog.getController().getParamEntity();
        if (windowParam2 != null) {
            param.getChildrenColumnSort().put(marketDataTVDialog.getController().name(), windowParam2.getColumnSortList());
        }
        WindowParam windowParam3 = tradedDialog.getController().getParamEntity();
        if (windowParam3 != null) {
            param.getChildrenColumnSort().put(tradedDialog.getController().name(), windowParam3.getColumnSortList());
        }
        return param;
    }

    /**
     * Sends a stop request for the current strategyId in the background and alerts on an exception
     * or a false result. isHedging is not changed here; it follows onStrategyStatusChange and
     * saveStrategyParam.
     */
    private void stopStrategy() {
        logger.info("stop strategy {}", strategyId);
        Task<Boolean> task = new FRTask<Boolean>() {

            @Override
            protected void failed() {
                super.failed();
                alert(resourceBundle.getString("fail"));
            }

            @Override
            protected void succeeded() {
                super.succeeded();
                if (!getValue()) {
                    alert(resourceBundle.getString("fail"));
                }
            }

            @Override
            protected Boolean call() {
                return strategyManager.stop(strategyId);
            }
        };
        processEngine.runAsyncOnBackground(task);
    }

    /**
     * Sends a start request in the background with the same alert handling as stopStrategy. The
     * running state reaches the UI only through onStrategyStatusChange or a later save.
     */
    private void startStrategy() {
        logger.info("start Strategy {}", strategyId);
        Task<Boolean> task = new FRTask<Boolean>() {

            @Override
            protected void failed() {
                super.failed();
                alert(resourceBundle.getString("fail"));
            }

            @Override
            protected void succeeded() {
                super.succeeded();
                if (!getValue()) {
                    alert(resourceBundle.getString("fail"));
                }
            }

            @Override
            protected Boolean call() {
                return strategyManager.start(strategyId);
            }
        };
        processEngine.runAsyncOnBackground(task);
    }

    /**
     * Returns the selected PortfolioProperty itself, not its id, or null when nothing is selected.
     */
    public PortfolioProperty getSelectPortfolioId() {
        return portfolio.getSelectionModel().getSelectedItem();
    }

    @Override
    public void onPortfolioAdded(PortfolioProperty portfolioProperty) {
        // do nothing
    }

    @Override
    public void onPortfolioRemoved(PortfolioProperty portfolioProperty) {
        // do nothing
    }

    @Override
    public void onPortfolioNameChange(PortfolioProperty portfolioProperty) {
        PortfolioProperty portfolioSelected = portfolio.getSelectionModel().getSelectedItem();
        // Compared by identity, so only a rename of the selected portfolio object updates the
        // prompt and the tab title.
        if ( portfolioSelected == portfolioProperty) {
            portfolio.setPromptText(portfolioProperty.getName());
            tab.setText(portfolioProperty.getName());
        }
    }

    /**
     * Every alert in this controller uses the "prompt" title and is owned by the parent dialog.
     */
    protected void alert(String msg) {
        showSystemAlert2(resourceBundle.getString("prompt"), msg, parentDialog);
    }

    /**
     * Replaces the contents of both exclusion sets rather than the sets themselves, then saves
     * with a position table rebuild. The contract-setting dialog opened in openContractSetting
     * receives this controller.
     */
    public void setExcludeContract(Set<String> excludeOptionBaseContract, Set<String> excludeFutureContract) {
        this.excludeOptionBaseContract.clear();
        this.excludeOptionBaseContract.addAll(excludeOptionBaseContract);
        this.excludeFutureContract.clear();
        this.excludeFutureContract.addAll(excludeFutureContract);
        saveStrategyParam(true);
    }

    @FXML
    public void openContractSetting() {
        // The dialog needs a portfolio and both hedge contracts. Each missing piece gets its own
        // alert, in that order.
        if (portfolio.getSelectionModel().getSelectedIndex() < 0) {
            alert(resourceBundle.getString("PleaseSelectPortfolio"));
            return;
        }
        if (buyContractCB == null || buyContractCB.getSelectionModel() == null || StringUtils.isEmpty(buyContractCB.getSelectionModel().getSelectedItem())) {
            alert(resourceBundle.getString("PleaseSelectBuyContract"));
            return;
        }
        if (sellContractCB == null || sellContractCB.getSelectionModel() == null || StringUtils.isEmpty(sellContractCB.getSelectionModel().getSelectedItem())) {
            alert(resourceBundle.getString("PleaseSelectSellContract"));
            return;
        }
        // The two hedge contracts are passed as disabled entries in the dialog. When buy and sell
        // are the same contract, the set holds one element.
        Set<String> disableContract = new HashSet<>();
        disableContract.add(buyContractCB.getSelectionModel().getSelectedItem());
        disableContract.add(sellContractCB.getSelectionModel().getSelectedItem());
        FXMLDialog fxmlDialog = screens.hedgeContractSettingDialog();
        fxmlDialog.initOwner(parentDialog);
        // The current exclusion sets are passed directly, not copies, together with this
        // controller and the selected portfolio.
        fxmlDialog.getController().open(null, this, portfolio.getSelectionModel().getSelectedItem(), disableContract, excludeOptionBaseContract, excludeFutureContract);
        changePage(fxmlDialog, true);
    }

    /**
     * Status events are applied only when this tab has a saved strategy and the event's id matches
     * it. Events for other tabs' strategies are ignored.
     */
    public void onStrategyStatusChange(int strategyId, boolean running) {
        if (this.strategyId > 0 && this.strategyId == strategyId) {
            isHedging.set(running);
        }
    }
}
