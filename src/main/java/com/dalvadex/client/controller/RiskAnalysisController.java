/*
 * Runs a JavaFX risk-analysis dialog that reprices a portfolio's positions under scenario shifts
 * and charts the chosen risk metric. Picking a user narrows the portfolio list, picking a
 * portfolio fills the futures table with one row per underlying2 contract and option expiration,
 * and the ticks in that table plus the future/call/put boxes decide which positions
 * buildPositionView copies into the displayed tree. The calculate button rebuilds that tree, waits
 * 200 ms on a scheduler thread, then on the FX thread runs calcRisk to fill every leaf and
 * drawChart to sum the metric into three chart groups. Every control change is mirrored into param
 * so the window can be saved and later restored through open and loadParam, and spinnerSavedValue
 * holds the committed scenario values that calcLeaf reads. closeWindow releases market-data
 * subscriptions, the position tree registered under uuid, and the scheduler.
 */
package com.dalvadex.client.controller;

import com.google.common.util.concurrent.AtomicDouble;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.dalvadex.client.controls.BarChartWithMarkers;
import com.dalvadex.client.core.BaseDialogController;
import com.dalvadex.client.engine.view.MarketDataHelper;
import com.dalvadex.client.engine.view.PositionHelper;
import com.dalvadex.client.manager.ConfigManager;
import com.dalvadex.client.manager.PositionManager;
import com.dalvadex.client.manager.PricingManager;
import com.dalvadex.client.manager.UserDataManager;
import com.dalvadex.client.model.convert.PortfolioConverter;
import com.dalvadex.client.model.convert.UserConverter;
import com.dalvadex.client.model.user.PortfolioProperty;
import com.dalvadex.client.model.view.PositionProperty;
import com.dalvadex.client.model.view.ScenarioFutureProperty;
import com.dalvadex.client.model.view.TopOfBookProperty;
import com.dalvadex.client.model.window.RiskAnalysisWindowParam;
import com.dalvadex.client.model.window.WindowParam;
import com.dalvadex.client.util.CallBackUtil;
import com.dalvadex.client.util.FXUtil;
import com.dalvadex.client.util.FormatUtil;
import com.dalvadex.client.util.GUIUtils;
import com.dalvadex.client.util.PortfolioChangeListener;
import com.dalvadex.client.util.SpinnerUtil;
import com.dalvadex.common.constants.GlobalConfig;
import com.dalvadex.common.messages.PutOrCall;
import com.dalvadex.common.model.constant.ConfigField;
import com.dalvadex.common.model.constant.PricingType;
import com.dalvadex.common.model.dto.ConfigFieldLimitDto;
import com.dalvadex.common.model.dto.PricingDto;
import com.dalvadex.common.model.dto.ProductDataDto;
import com.dalvadex.common.model.dto.UserDto;
import com.dalvadex.common.pricing.BlackScholesCalculator;
import com.dalvadex.common.pricing.DateUtil;
import com.dalvadex.common.service.product.InstrumentManager;
import com.dalvadex.common.util.ConcurrentSet;
import com.dalvadex.common.util.Utils;

import it.unimi.dsi.fastutil.ints.IntSet;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.CategoryAxis;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableRow;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TreeItemPropertyValueFactory;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.Callback;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ReflectionUtils;

/**
 * 风险分析
 */
public class RiskAnalysisController extends BaseDialogController implements PortfolioChangeListener {

    private static final Logger logger = LoggerFactory.getLogger(RiskAnalysisController.class);

    /**
     * The selected RadioButton's fx id is stored in param, and calcLeaf compares the selected
     * toggle by identity with mid, market, preSettle and valuation to choose the scenario price.
     */
    @FXML
    public ToggleGroup priceType;

    /**
     * getGreeks compares this group's selected toggle by identity with the metric radio buttons to
     * decide which value is summed into the charts.
     */
    @FXML
    public ToggleGroup greeks;

    /**
     * Entered as a percent: calcLeaf divides the committed value by 100, so 3 becomes 0.03 and
     * scales the scenario price by 1.03.
     */
    @FXML
    public Spinner<Double> priceChangeRate;

    /**
     * Also a percent: calcLeaf divides it by 100 and hands it to pricingManager.getIncVol together
     * with the price shift.
     */
    @FXML
    public Spinner<Double> volatilityChange;

    @FXML
    public Spinner<Double> deltaFilter;

    /**
     * Whole days added to the record date before time to maturity is computed; calcLeaf clamps the
     * shifted day at the option's maturity.
     */
    @FXML
    public Spinner<Double> tradingDayChange;

    /**
     * Added to the pricing interest rate exactly as entered, with no division by 100, unlike the
     * price and volatility shifts.
     */
    @FXML
    public Spinner<Double> interestRateChange;

    @FXML
    public ComboBox<String> deltaScaleBin;

    /**
     * Each metric radio button here and below is matched by identity in getGreeks, and its fx id
     * is what param stores and loadParam searches for.
     */
    @FXML
    public RadioButton deltaCB;

    @FXML
    public RadioButton gammaCB;

    @FXML
    public RadioButton vegaCB;

    @FXML
    public RadioButton thetaCB;

    @FXML
    public RadioButton rhoCB;

    @FXML
    public RadioButton netPosCB;


    /**
     * Items are portfolioFiltedList, whose predicate the user listener sets; choosing an item
     * reloads the futures table and clears the charts.
     */
    @FXML
    public ComboBox<PortfolioProperty> portfolio;

    /**
     * Cells come from selectedCallback and show a cached CheckBox per contract and option
     * expiration.
     */
    @FXML
    public TableColumn<ScenarioFutureProperty, Boolean> selectedCol;

    @FXML
    public TableColumn<ScenarioFutureProperty, String> futExCol;

    @FXML
    public TableColumn<ScenarioFutureProperty, String> futCntCol;

    @FXML
    public TableColumn<ScenarioFutureProperty, Integer> futExpCol;

    /**
     * Cells come from valuationCallback and show an editable Spinner whose value feeds the
     * valuation price type.
     */
    @FXML
    public TableColumn<ScenarioFutureProperty, Double> valuationCol;

    @FXML
    public TableColumn<ScenarioFutureProperty, Double> marketCol;

    @FXML
    public TableColumn<ScenarioFutureProperty, Double> preSettleCol;

    @FXML
    public TableColumn<ScenarioFutureProperty, String> optExCol;

    @FXML
    public TableColumn<ScenarioFutureProperty, Integer> optExpCol;

    @FXML
    public TableColumn<ScenarioFutureProperty, Integer> optDtmCol;

    /**
     * Backed by futList, which holds one row per underlying2 contract and option expiration pair.
     */
    @FXML
    public TableView<ScenarioFutureProperty> futTableView;

    /**
     * Ticking sets every row's flag and adds every contract to futSelectSet; unticking empties
     * futSelectSet and the saved selection; both rebuild the position tree.
     */
    @FXML
    public CheckBox selectAllCB;

    @FXML
    public TreeTableColumn<PositionProperty, String> symbolCol;

    @FXML
    public TreeTableColumn<PositionProperty, String> underlyingCol;

    @FXML
    public TreeTableColumn<PositionProperty, String> underlying2Col;

    @FXML
    public TreeTableColumn<PositionProperty, String> maturityDateCol;

    @FXML
    public TreeTableColumn<PositionProperty, String> productIdCol;

    /**
     * Besides its column role, its fx id is compared in greeksCallback to pick four decimals and
     * to blank rows with an empty product description.
     */
    @FXML
    public TreeTableColumn<PositionProperty, Double> deltaBaseCol;

    @FXML
    public TreeTableColumn<PositionProperty, Double> theoVolMidCol;

    @FXML
    public TreeTableColumn<PositionProperty, Integer> positionCol;

    @FXML
    public TreeTableColumn<PositionProperty, Integer> trdAdjCol;

    @FXML
    public TreeTableColumn<PositionProperty, Double> deltaHandCol;

    @FXML
    public TreeTableColumn<PositionProperty, Double> gammaCol;

    @FXML
    public TreeTableColumn<PositionProperty, Double> deltaCNYCol;

    @FXML
    public TreeTableColumn<PositionProperty, Double> gammaCNYCol;

    @FXML
    public TreeTableColumn<PositionProperty, Double> deltaCashOnePercentCol;

    @FXML
    public TreeTableColumn<PositionProperty, Double> gammaCashOnePercentCol;

    @FXML
    public TreeTableColumn<PositionProperty, Double> gammaOnePercentCol;

    @FXML
    public TreeTableColumn<PositionProperty, Double> vegaCol;

    @FXML
    public TreeTableColumn<PositionProperty, Double> thetaCol;

    @FXML
    public TreeTableColumn<PositionProperty, Double> rhoCol;

    /**
     * Holds the filtered copy built under a "Total" root; calcRisk and drawChart expect
     * exchange-underlying, underlying2, expiration and leaf levels beneath that root.
     */
    @FXML
    public TreeTableView<PositionProperty> portfolioGreeksTV;

    /**
     * The fx ids of future, call and put are the strings kept in param's contract set, while
     * isMatch reads the boxes' ticked state directly.
     */
    @FXML
    public CheckBox future;

    @FXML
    public CheckBox call;

    @FXML
    public CheckBox put;

    /**
     * Compared by identity with priceType's selected toggle in calcLeaf: mid uses the cached base
     * price, the others read fields of the matching futures row.
     */
    @FXML
    public RadioButton mid;

    @FXML
    public RadioButton market;

    @FXML
    public RadioButton preSettle;

    @FXML
    public RadioButton valuation;

    @FXML
    public Button calculateBtn;

    @FXML
    public HBox strikePriceTab;

    @FXML
    public HBox baseContractTab;

    @FXML
    public StackPane termStructureTab;

    @FXML
    public ComboBox<UserDto> user;

    public RadioButton deltaCashCB;

    public RadioButton gammaCashCB;

    public RadioButton deltaCashOnePercentCB;

    public RadioButton gammaCashOnePercentCB;

    public RadioButton gammaOnePercentCB;

    public Button exportCsv;

    /**
     * The user listener replaces its predicate, which changes which portfolios the combo box
     * offers.
     */
    private FilteredList<PortfolioProperty> portfolioFiltedList;
    /**
     * Emptied by cleanFutures and refilled by addFutureListUnderlying; calcLeaf scans it to find
     * the row for a pricing contract.
     */
    private ObservableList<ScenarioFutureProperty> futList = FXCollections.observableArrayList();
    /**
     * True when no calculation is pending; the button handler clears it and the scheduled task's
     * finally block sets it again, so at most one calculation is queued.
     */
    private BooleanProperty matrixReady = new SimpleBooleanProperty(true);
    private Callback<TableColumn<ScenarioFutureProperty, Boolean>, TableCell<ScenarioFutureProperty, Boolean>> selectedCallback;
    private Callback<TableColumn<ScenarioFutureProperty, Double>, TableCell<ScenarioFutureProperty, Double>>
            valuationCallback;
    private Callback<TreeTableColumn<PositionProperty, Double>, TreeTableCell<PositionProperty, Double>>
            greeksCallback;
    /**
     * Contract ids ticked in the futures table; isMatch keeps an option only if its underlying2 is
     * here and a future only if its product id is here.
     */
    Set<String> futSelectSet = new HashSet<>();

    @Resource
    private ConfigManager baseManager;
    @Resource
    private UserDataManager userDataManager;
    @Resource
    private PositionManager positionManager;
    @Resource
    private PositionHelper positionHelper;
    @Resource
    private MarketDataHelper marketDataHelper;
    @Resource
    private PricingManager pricingManager;
    @Resource
    private ConfigManager configManager;


    /**
     * greeksCallback formats deltaBase and gamma with four decimals, deltaHand and gammaOnePercent
     * with two, and every other metric column with none.
     */
    private static DecimalFormat greeksDecimalFormat4 = FormatUtil.getDecimalFormatter(4);
    private static DecimalFormat greeksDecimalFormat2 = FormatUtil.getDecimalFormatter(2);
    private static DecimalFormat greeksDecimalFormat0 = FormatUtil.getDecimalFormatter(0);
    private NumberFormat numberFormat;
    /**
     * Parses the record date and formats shifted days as yyyyMMdd integers, the same form calcLeaf
     * compares with the instrument's maturity date.
     */
    private static DateTimeFormatter formatter_date_1 = DateTimeFormat.forPattern("yyyyMMdd");

    /**
     * Live window state that listeners update; loadParam replaces it with the restored object, and
     * getParamEntity returns it for saving.
     */
    RiskAnalysisWindowParam param;
    /**
     * Keyed by Spinner identity; holds the last committed value of each spinner, and calcLeaf
     * reads the four scenario shifts from here rather than from the spinners.
     */
    Map<Spinner, AtomicDouble> spinnerSavedValue;
    /**
     * Product ids already subscribed for top of book; Set.add returning false stops a second
     * subscription and duplicate futures rows for the same contract.
     */
    private Set<String> subscribedFutures;
    /**
     * True only while loadParam runs, so the combo listeners restore the saved portfolio and
     * selection instead of selecting the first portfolio and ticking every row.
     */
    private AtomicBoolean paramLoading;
    /**
     * Static, so one map is shared by every open dialog; calcRisk clears it and fills it under its
     * own lock, caching the base price per pricing contract for one run.
     */
    private static Map<String, Double> riskBaseAtmMap = new HashMap<>();

    /**
     * The spinner map is concurrent, and subscribedFutures uses ConcurrentSet, while the other
     * maps are plain collections touched from the FX thread.
     */
    public RiskAnalysisController() {
        numberFormat = NumberFormat.getPercentInstance();
        numberFormat.setMinimumFractionDigits(1);
        param = new RiskAnalysisWindowParam();
        spinnerSavedValue = new ConcurrentHashMap<>();
        subscribedFutures = new ConcurrentSet<>();
        paramLoading = new AtomicBoolean();
    }

    /**
     * Keyed by contract plus "_" plus option expiration, so a row's CheckBox survives cell reuse
     * while scrolling; cleanFutures empties it when the portfolio changes.
     */
    Map<String, CheckBox> selectedCheckBoxs = new HashMap<>();
    /**
     * Same key and lifetime as selectedCheckBoxs, so a valuation spinner keeps its edits when the
     * table redraws its cells.
     */
    Map<String, Spinner<Double>> valuationSpinners = new HashMap<>();
    /**
     * A single named thread that holds each risk calculation back before it runs on the FX thread.
     */
    private ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder().setNameFormat("AutoUpdate").build());
    /**
     * Set once in initData and passed to positionHelper both when building the tree and when
     * removing it in closeWindow.
     */
    private String uuid;

    /**
     * Order matters: initData must run before anything builds the tree with uuid, and initCallback
     * must run before initTableView, which installs the callback fields as cell factories and
     * would otherwise install null.
     */
    @Override
    public void start() {
        initData();
        initRowFactory();
        initToggle();
        initSpinners();
        initComboBox();
        initCheckBox();
        initButton();
        initCallback();
        initTableView();
    }

    /**
     * Each row gets its own context menu: auto-fit columns, plus three items that collapse the
     * tree at a chosen level through view.
     */
    private void initRowFactory() {
        portfolioGreeksTV.setRowFactory(treeTableView -> {
            TreeTableRow<PositionProperty> row = new TreeTableRow<>();

            ContextMenu contextMenu = new ContextMenu();
            MenuItem autoFitColumnSizeMenuItem = new MenuItem(resourceBundle.getString("autoFitColumnSize"));
            autoFitColumnSizeMenuItem.setOnAction(event -> FXUtil.runLaterOnApplicationThread(
                    () -> GUIUtils.autoFitTreeTable(portfolioGreeksTV)));
            MenuItem viewUnderlyingMenuItem = new MenuItem(resourceBundle.getString("viewUnderlying"));
            viewUnderlyingMenuItem.setOnAction(event -> view(portfolioGreeksTV.getRoot(), PositionHelper.TreeTitleType.EXCHANGE_UNDERLYING));
            MenuItem viewBaseContractMenuItem = new MenuItem(resourceBundle.getString("viewBaseContract"));
            viewBaseContractMenuItem.setOnAction(event -> view(portfolioGreeksTV.getRoot(), PositionHelper.TreeTitleType.UNDERLYING_2));
            MenuItem viewContractMenuItem = new MenuItem(resourceBundle.getString("viewContract"));
            viewContractMenuItem.setOnAction(event -> view(portfolioGreeksTV.getRoot(), PositionHelper.TreeTitleType.PRODUCT_ID));
            contextMenu.getItems().addAll(autoFitColumnSizeMenuItem, viewUnderlyingMenuItem, viewBaseContractMenuItem, viewContractMenuItem);
            // 设置每一行的右击菜单
            row.contextMenuProperty().bind(Bindings
                    .when(row.emptyProperty())
                    .then((ContextMenu) null)
                    .otherwise(contextMenu));
            return row;
        });
    }

    /**
     * Walks the whole tree collapsing nodes of the chosen title type and expanding every other
     * node, so the tree shows rows down to that level. Choosing UNDERLYING_2, for example, keeps
     * Total and exchange-underlying nodes open but folds each underlying2 node. The recursion
     * continues below collapsed nodes, so a later view call at a deeper level finds them already
     * expanded.
     */
    private void view(TreeItem<PositionProperty> root, PositionHelper.TreeTitleType treeTitleType) {
        if (root == null) {
            return;
        }
        if (root.getValue().getTreeTitleType() == treeTitleType) {
            root.setExpanded(false);
        } else {
            root.setExpanded(true);
        }
        for (TreeItem<PositionProperty> node : root.getChildren()) {
            view(node, treeTitleType);
        }
    }

    /**
     * Clicks while matrixReady is false return at once, so repeated clicks cannot stack
     * calculations; calculate's finally block re-arms the button.
     */
    private void initButton() {
        calculateBtn.setOnMouseClicked(e -> {

            if (!matrixReady.get()) {
                return;
            }
            matrixReady.set(false);

            calculate();
        });

        exportCsv.setOnMouseClicked(e -> {
            exportToCsv(portfolioGreeksTV);
        });
    }

    /**
     * A null new toggle happens while a group is cleared, and is skipped so param keeps the last
     * real choice.
     */
    private void initToggle() {
        priceType.selectedToggleProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                param.setPriceType(((RadioButton) priceType.getSelectedToggle()).getId());
            }
        });
        greeks.selectedToggleProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                param.setGreeks(((RadioButton) greeks.getSelectedToggle()).getId());
            }
        });
    }

    /**
     * When no saved state is passed (null, empty array, null first element or blank text), the
     * listeners have not fired for the boxes' initial ticks, so those ids are copied into param
     * here. Selecting the first user then cascades into portfolio selection, futures loading and
     * select-all. Otherwise the first argument is cast to RiskAnalysisWindowParam and restored.
     */
    @Override
    public void open(StringBuilder stringBuilder, Object... param) {
        super.open(stringBuilder, param);
        if (param == null || param.length <= 0 || param[0] == null || StringUtils.isEmpty(param[0].toString())) {
            if (future.isSelected()) {
                this.param.getContract().add(future.getId());
            }
            if (call.isSelected()) {
                this.param.getContract().add(call.getId());
            }
            if (put.isSelected()) {
                this.param.getContract().add(put.getId());
            }
            if (user.getSelectionModel().getSelectedIndex() < 0) {
                user.getSelectionModel().select(0);
            }
            return;
        }

        loadParam((RiskAnalysisWindowParam) param[0]);
    }

    /**
     * Each contract-type listener rebuilds the tree first and then updates param; the rebuild
     * reads the boxes themselves through isMatch, so this order does not change the result.
     */
    private void initCheckBox() {
        selectAllCB.selectedProperty().addListener((observable, oldValue, newValue) -> {
            for (ScenarioFutureProperty sfp : futList) {
                sfp.setSelected(newValue);
                if (newValue) {
                    futSelectSet.add(sfp.getContract());
                    param.getSelecteds().add(sfp.getContract());
                }
            }
            // Unticking clears both sets wholesale rather than removing row by row, so contracts
            // not shown in the table are dropped as well.
            if (!newValue) {
                futSelectSet.clear();
                param.getSelecteds().clear();
            }
            buildPositionView();
        });
        future.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (portfolio.getSelectionModel().getSelectedItem() != null) {
                buildPositionView();
            }
            if (newValue) {
                param.getContract().add(future.getId());
            } else {
                param.getContract().remove(future.getId());
            }
        });
        call.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (portfolio.getSelectionModel().getSelectedItem() != null) {
                buildPositionView();
            }
            if (newValue) {
                param.getContract().add(call.getId());
            } else {
                param.getContract().remove(call.getId());
            }
        });
        put.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (portfolio.getSelectionModel().getSelectedItem() != null) {
                buildPositionView();
            }
            if (newValue) {
                param.getContract().add(put.getId());
            } else {
                param.getContract().remove(put.getId());
            }
        });
    }

    /**
     * Value factories look up properties by name on ScenarioFutureProperty and PositionProperty;
     * leafExport later reads the same property names back from the tree columns.
     */
    private void initTableView() {
        selectedCol.setCellValueFactory(new PropertyValueFactory<>("selected"));
        selectedCol.setCellFactory(selectedCallback);
        futExCol.setCellValueFactory(new PropertyValueFactory<>("exchange"));
        futExCol.setCellFactory(CallBackUtil.stringCallback);
        futCntCol.setCellValueFactory(new PropertyValueFactory<>("contract"));
        futCntCol.setCellFactory(CallBackUtil.stringCallback);
        futExpCol.setCellValueFactory(new PropertyValueFactory<>("expiration"));
        futExpCol.setCellFactory(CallBackUtil.expirationCallback);
        valuationCol.setCellValueFactory(new PropertyValueFactory<>("valuation"));
        valuationCol.setCellFactory(valuationCallback);
        marketCol.setCellValueFactory(new PropertyValueFactory<>("market"));
        marketCol.setCellFactory(CallBackUtil.priceCallback);
        preSettleCol.setCellValueFactory(new PropertyValueFactory<>("preSettle"));
        preSettleCol.setCellFactory(CallBackUtil.priceCallback);
        optExCol.setCellValueFactory(new PropertyValueFactory<>("optExchange"));
        optExCol.setCellFactory(CallBackUtil.stringCallback);
        optExpCol.setCellValueFactory(new PropertyValueFactory<>("optExpiration"));
        optExpCol.setCellFactory(CallBackUtil.expirationCallback);
        optDtmCol.setCellValueFactory(new PropertyValueFactory<>("optDtm"));
        optDtmCol.setCellFactory(CallBackUtil.integerCallback);

        futTableView.setItems(futList);

        symbolCol.setCellValueFactory(new TreeItemPropertyValueFactory<>("symbol"));
        symbolCol.setCellFactory(CallBackUtil.positionStringCallback);
        underlyingCol.setCellValueFactory(new TreeItemPropertyValueFactory<>("underlying"));
        underlyingCol.setCellFactory(CallBackUtil.positionStringCallback);
        underlying2Col.setCellValueFactory(new TreeItemPropertyValueFactory<>("underlying2"));
        underlying2Col.setCellFactory(CallBackUtil.positionStringCallback);
        maturityDateCol.setCellValueFactory(new TreeItemPropertyValueFactory<>("maturity"));
        maturityDateCol.setCellFactory(CallBackUtil.positionStringCallback);
        productIdCol.setCellValueFactory(new TreeItemPropertyValueFactory<>("productId"));
        productIdCol.setCellFactory(CallBackUtil.positionStringCallback);
        deltaBaseCol.setCellValueFactory(new TreeItemPropertyValueFactory<>("deltaBase"));
        deltaBaseCol.setCellFactory(greeksCallback);
        theoVolMidCol.setCellValueFactory(new TreeItemPropertyValueFactory<>("theoVolMid"));
        theoVolMidCol.setCellFactory(CallBackUtil.positionVolCallback);
        positionCol.setCellValueFactory(new TreeItemPropertyValueFactory<>("netPosition"));
        positionCol.setCellFactory(CallBackUtil.positionCallback);
        trdAdjCol.setCellValueFactory(new TreeItemPropertyValueFactory<>("tradeAdjustment"));
        trdAdjCol.setCellFactory(CallBackUtil.positionCallback);
        deltaHandCol.setCellValueFactory(new TreeItemPropertyValueFactory<>("deltaHand"));
        deltaHandCol.setCellFactory(greeksCallback);
        deltaCNYCol.setCellValueFactory(new TreeItemPropertyValueFactory<>("deltaCNY"));
        deltaCNYCol.setCellFactory(greeksCallback);
        gammaCol.setCellValueFactory(new TreeItemPropertyValueFactory<>("gamma"));
        gammaCol.setCellFactory(greeksCallback);
        gammaCNYCol.setCellValueFactory(new TreeItemPropertyValueFactory<>("gammaCNY"));
        gammaCNYCol.setCellFactory(greeksCallback);
        deltaCashOnePercentCol.setCellValueFactory(new TreeItemPropertyValueFactory<>("deltaCashOnePercent"));
        deltaCashOnePercentCol.setCellFactory(greeksCallback);
        gammaCashOnePercentCol.setCellValueFactory(new TreeItemPropertyValueFactory<>("gammaCashOnePercent"));
        gammaCashOnePercentCol.setCellFactory(greeksCallback);
        gammaOnePercentCol.setCellValueFactory(new TreeItemPropertyValueFactory<>("gammaOnePercent"));
        gammaOnePercentCol.setCellFactory(greeksCallback);
        vegaCol.setCellValueFactory(new TreeItemPropertyValueFactory<>("vega"));
        vegaCol.setCellFactory(greeksCallback);
        thetaCol.setCellValueFactory(new TreeItemPropertyValueFactory<>("theta"));
        thetaCol.setCellFactory(greeksCallback);
        rhoCol.setCellValueFactory(new TreeItemPropertyValueFactory<>("rho"));
        rhoCol.setCellFactory(greeksCallback);
    }

    /**
     * Asks positionHelper for the full position tree of the selected user and portfolio, then
     * copies only matching rows under a new expanded "Total" root. With no portfolio selected the
     * table is emptied. A user must be selected whenever a portfolio is.
     */
    final void buildPositionView() {
        if (portfolio.getSelectionModel().getSelectedItem() == null) {
            portfolioGreeksTV.setRoot(null);
            return;
        }
        int portfolioId = portfolio.getSelectionModel().getSelectedItem().getId();
        TreeItem<PositionProperty> items = positionHelper.getPositionsByPortfolio(user.getSelectionModel().getSelectedItem().getUserId(), PositionHelper.ServiceType.RISK_ANALYSIS, portfolioId, uuid, this, false, true, false);

        TreeItem<PositionProperty> filteredRoot = new TreeItem(new PositionProperty(resourceBundle.getString("Total")));
        filteredRoot.setExpanded(true);
        filter(items, filteredRoot);
        portfolioGreeksTV.setRoot(filteredRoot);
    }

    /**
     * Copies each child through copy2PositionProperty, so the displayed tree does not share row
     * objects with the source tree. A copied child is kept when it has surviving children, or when
     * it is a source leaf that passes isMatch; interior nodes whose descendants were all filtered
     * out vanish. For example, with put unticked, an expiration holding only puts is dropped, and
     * its underlying2 too if nothing else remains.
     */
    private void filter(TreeItem<PositionProperty> root, TreeItem<PositionProperty> filteredRoot) {
        for (TreeItem<PositionProperty> child : root.getChildren()) {
            TreeItem<PositionProperty> filteredChild = new TreeItem<>();
            PositionProperty newChild = ((PositionProperty) child.getValue()).copy2PositionProperty();
            filteredChild.setValue(newChild);
            filteredChild.setExpanded(true);
            filter(child, filteredChild);
            if (filteredChild.getChildren().isEmpty()
                    && (!child.isLeaf() || !isMatch(filteredChild.getValue()))) {
                continue;
            }
            filteredRoot.getChildren().add(filteredChild);
        }
        // bindProperty from positionHelper is applied only to nodes that kept children, after
        // those children were added.
        if (!filteredRoot.isLeaf()) {
            positionHelper.bindProperty(filteredRoot, true);
        }
    }

    /**
     * An option passes only if its side's box is ticked and its underlying2 contract is ticked in
     * the futures table; any non-option passes only if future is ticked and its own product id is
     * ticked. A call on contract X with call ticked but X unticked is therefore hidden.
     */
    private boolean isMatch(PositionProperty positionProperty) {
        if (positionProperty.isOption()) {
            if (positionProperty.getPutOrCall() == PutOrCall.CALL && !call.isSelected()
                    || positionProperty.getPutOrCall() == PutOrCall.PUT && !put.isSelected()) {
                return false;
            }
            if (!futSelectSet.contains(positionProperty.getUnderlying2())) {
                return false;
            }

        } else if (!future.isSelected() || !futSelectSet.contains(positionProperty.getProductId())) {
            return false;
        }
        return true;
    }

    /**
     * Positions whose product id has no instrument are logged and skipped; otherwise the futures
     * rows for the position's underlying are added, and addFutureListUnderlying skips contracts it
     * has already listed.
     */
    public void addPosition(TreeItem<PositionProperty> margTreeItem) {
        ProductDataDto instrument = InstrumentManager.getInstrument(margTreeItem.getValue().getProductId());
        if (instrument == null) {
            logger.warn("Invalid instrument for position:{}", margTreeItem.getValue().getProductId());
            return;
        }
        addFutureListUnderlying(margTreeItem.getValue().getUnderlying());
    }

    private void initCallback() {
        selectedCallback = new Callback<TableColumn<ScenarioFutureProperty, Boolean>, TableCell<ScenarioFutureProperty, Boolean>>() {
            // Each CheckBox is created once per key and its click handler captures the row that
            // created it. Clicks, not selectedProperty changes, update futSelectSet and param, so
            // the setSelected call in updateItem redraws the box without triggering a rebuild.
            final CheckBox getCheckBox(String key, ScenarioFutureProperty sfp) {
                if (key == null) {
                    return null;
                }
                return selectedCheckBoxs.computeIfAbsent(key, k -> {
                    CheckBox checkBox = new CheckBox();
                    checkBox.setOnMouseClicked(e -> {
                        sfp.setSelected(checkBox.isSelected());
                        if (checkBox.isSelected()) {
                            futSelectSet.add(sfp.getContract());
                            param.getSelecteds().add(sfp.getContract());
                        } else {
                            futSelectSet.remove(sfp.getContract());
                            param.getSelecteds().remove(sfp.getContract());
                        }
                        buildPositionView();
                    });
                    return checkBox;
                });
            }

            @Override
            public TableCell<ScenarioFutureProperty, Boolean> call(TableColumn<ScenarioFutureProperty, Boolean> p) {
                TableCell<ScenarioFutureProperty, Boolean> tc = new TableCell<ScenarioFutureProperty, Boolean>() {

                    @Override
                    protected void updateItem(Boolean item, boolean empty) {
                        super.updateItem(item, empty);
                        if (empty == false) {
                            @SuppressWarnings("unchecked")
                            TableRow<ScenarioFutureProperty> tr = this.getTableRow();
                            if (tr != null) {
                                ScenarioFutureProperty sfp = tr.getItem();
                                if (sfp != null) {
                                    // Rows for the same contract but different option expirations
                                    // get separate boxes, yet ticking or unticking any of them
                                    // adds or removes the one shared contract id in futSelectSet.
                                    CheckBox checkBox = getCheckBox(sfp.getContract() + "_" + sfp.getOptExpiration(),
                                            sfp);
                                    this.setGraphic(checkBox);
                                    checkBox.setSelected(item);
                                } else {
                                    this.setGraphic(null);
                                }
                            } else {
                                this.setGraphic(null);
                            }
                        } else {
                            this.setGraphic(null);
                        }
                    }
                };
                tc.setAlignment(Pos.CENTER);
                return tc;
            }
        };

        valuationCallback = new Callback<TableColumn<ScenarioFutureProperty, Double>, TableCell<ScenarioFutureProperty, Double>>() {
            // The spinner step follows the contract's price scale: a scale of 2 gives 1 / 10^2 =
            // 0.01. The range is 0 to 1000000 starting at 0, and each committed value is written
            // to the row and to param's valuations keyed by contract.
            final Spinner<Double> getSpinner(String key, ScenarioFutureProperty sfp) {
                if (key == null) {
                    return null;
                }
                return valuationSpinners.computeIfAbsent(key, k -> {
                    Spinner<Double> spinner = new Spinner<>();
                    ProductDataDto contract = InstrumentManager.getInstrument(sfp.getContract());
                    double step = 1d / Math.pow(10, contract.getPriceScale());
                    SpinnerUtil.initSpinner(spinnerSavedValue, spinner, 0d, 1000000d, 0d, step, contract.getPriceScale(),
                            (oldVal, newVal) -> {
                                sfp.setValuation(newVal);
                                param.getValuations().put(sfp.getContract(), newVal);
                            });
                    return spinner;
                });
            }

            @Override
            public TableCell<ScenarioFutureProperty, Double> call(TableColumn<ScenarioFutureProperty, Double> p) {
                TableCell<ScenarioFutureProperty, Double> tc = new TableCell<ScenarioFutureProperty, Double>() {

                    @Override
                    protected void updateItem(Double item, boolean empty) {
                        super.updateItem(item, empty);
                        if (empty == false) {
                            @SuppressWarnings("unchecked")
                            TableRow<ScenarioFutureProperty> tr = this.getTableRow();
                            final ScenarioFutureProperty sfp = tr.getItem();
                            if (sfp != null && StringUtils.isNotEmpty(sfp.getContract())) {
                                Spinner<Double> spinner = getSpinner(sfp.getContract() + "_" + sfp.getOptExpiration(),
                                        sfp);
                                this.setGraphic(spinner);
                                // Writes the row's stored valuation into both the spinner and
                                // spinnerSavedValue, so a reused cell shows this row's value
                                // rather than the last one typed.
                                resetSpinnerValue(spinner, item);
                            } else {
                                this.setGraphic(null);
                            }
                        } else {
                            this.setGraphic(null);
                        }
                    }
                };
                tc.setAlignment(Pos.CENTER);
                return tc;
            }
        };

        // Shared by every metric column; the column's fx id picks the format. NaN shows as "--",
        // and rows with an empty product description show nothing in the deltaBase column only.
        greeksCallback = column -> {
            TreeTableCell<PositionProperty, Double> tc = new TreeTableCell<PositionProperty, Double>() {

                @Override
                protected void updateItem(Double item, boolean empty) {
                    super.updateItem(item, empty);
                    if (empty == false) {
                        @SuppressWarnings("unchecked")
                        PositionProperty positionProperty = getTreeTableRow().getItem();
                        if (positionProperty == null || (StringUtils.isEmpty(positionProperty.getProductDesc())
                                && deltaBaseCol.getId().equals(column.getId()))) {
                            setText(null);
                        } else {
                            if (Double.isNaN(item)) {
                                setText("--");
                            } else if (deltaBaseCol.getId().equals(column.getId()) || gammaCol.getId().equals(column.getId())) {
                                setText(greeksDecimalFormat4.format(BigDecimal.valueOf(item)));
                            } else if (deltaHandCol.getId().equals(column.getId()) || gammaOnePercentCol.getId().equals(column.getId())) {
                                setText(greeksDecimalFormat2.format(BigDecimal.valueOf(item)));
                            } else {
                                setText(greeksDecimalFormat0.format(BigDecimal.valueOf(item)));
                            }
                        }
                    } else {
                        this.setText(null);
                    }
                }
            };
            tc.setAlignment(Pos.CENTER);
            return tc;
        };
    }

    /**
     * Updates the saved value as well as the spinner, so code reading spinnerSavedValue, such as
     * calcLeaf, agrees with what is displayed.
     */
    final void resetSpinnerValue(Spinner<Double> spinner, double val) {
        spinnerSavedValue.computeIfAbsent(spinner, k -> new AtomicDouble()).set(val);
        spinner.getValueFactory().setValue(val);
    }

    private void initComboBox() {
        portfolioFiltedList = new FilteredList(userDataManager.getPortfolioPropertyList());
        portfolio.setItems(portfolioFiltedList);
        portfolio.setConverter(new PortfolioConverter());
        // The portfolio listener reloads the futures rows at once; outside loading it then unticks
        // and reticks select-all in a later pulse, and the untick first guarantees a change event
        // even if the box was already ticked, so every new row is selected.
        portfolio.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                param.setPortfolioId(newValue.getId());
                showFutures();
                if (!paramLoading.get()) {
                    Platform.runLater(() -> {
                        selectAllCB.setSelected(false);
                        selectAllCB.setSelected(true);
                    });
                    param.setPortfolioId(newValue.getId());
                }
                clearChart();
            }
        });
        user.setItems(userDataManager.getTradeUsers());
        user.setConverter(new UserConverter());
        // User id 0 sees only portfolios whose user id is 0; any other user sees portfolio id 0
        // plus their own, so user 7 sees portfolio 0 and those with user id 7. Outside loading the
        // first visible portfolio is chosen; during loading the saved portfolio id is looked up,
        // giving null if it is not visible.
        user.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                if (newValue.getUserId() == 0) {
                    portfolioFiltedList.setPredicate(k -> (k.getUserId() == 0));
                } else {
                    portfolioFiltedList.setPredicate(k -> (k.getId() == 0 || k.getUserId() == newValue.getUserId()));
                }
                if (!paramLoading.get()) {
                    portfolio.getSelectionModel().select(0);
                } else {
                    portfolio.getSelectionModel().select(
                            portfolio.getItems().stream().filter(k -> k.getId() == param.getPortfolioId()).findFirst().orElse(null));
                }
                param.setUserId(newValue.getUserId());
            }
        });
    }

    private void clearChart() {
        strikePriceTab.getChildren().clear();
        baseContractTab.getChildren().clear();
        termStructureTab.getChildren().clear();
    }

    /**
     * Unsubscribes every listed product and empties rows, ticks and both cell caches, so no
     * checkbox or spinner keeps a reference to a row of the previous portfolio. param's saved
     * selection is left as it is.
     */
    private void cleanFutures() {
        for (String productId : subscribedFutures) {
            marketDataHelper.unSubscribeTopOfBook(productId);
        }
        subscribedFutures.clear();

        futList.clear();
        futSelectSet.clear();
        selectedCheckBoxs.clear();
        valuationSpinners.clear();
    }

    /**
     * Lists rows only for underlyings positionManager reports for the selected portfolio; an empty
     * or null set leaves the table empty.
     */
    private void showFutures() {
        cleanFutures();
        PortfolioProperty pp = portfolio.getSelectionModel().getSelectedItem();
        if (pp == null) {
            return;
        }
        Set<String> underlyingSet = positionManager.getPositionUnderlying(pp.getId());
        if (!CollectionUtils.isEmpty(underlyingSet)) {
            for (String underlying : underlyingSet) {
                addFutureListUnderlying(underlying);
            }
        }
    }

    /**
     * Underlyings without an instrument add nothing. Each underlying2 is visited in ascending id
     * order, and underlying2s without an instrument are skipped. Rows are added only on the first
     * subscription to a contract, one per option expiration in ascending order, each carrying the
     * contract's maturity, prior settlement, top-of-book object and days left to that expiration.
     * A contract with no option expirations is subscribed but adds no rows.
     */
    private void addFutureListUnderlying(String underlying) {
        ProductDataDto underlyingPd = InstrumentManager.getInstrument(underlying);
        if (underlyingPd == null) {
            return;
        }

        Set<String> underlying2s = InstrumentManager.getUnderlying2ByUnderlying(underlying);
        List<String> underlying2List = new ArrayList<>(underlying2s);
        underlying2List.sort(Comparator.naturalOrder());
        for (String underlying2 : underlying2List) {
            ProductDataDto contract = InstrumentManager.getInstrument(underlying2);
            int maturityDate = 0;
            double priorSettlPx = 0;
            TopOfBookProperty topOfBook = null;
            if (contract != null) {
                maturityDate = contract.getMaturityDate();
                topOfBook = marketDataHelper.getTopOfBook(contract.getProductId());
                priorSettlPx = contract.getPriorSettlPx();
                if (subscribedFutures.add(contract.getProductId())) {
                    marketDataHelper.subscribeTopOfBook(contract.getProductId());
                    //展示期货的option
                    Set<Integer> optionExpirations = InstrumentManager.getOptionExpirationByUnderlying2(underlying2);
                    List<Integer> optionExpirationList = new ArrayList<>(optionExpirations);
                    optionExpirationList.sort(Comparator.naturalOrder());
                    for (Integer optionExpiration : optionExpirationList) {
                        ScenarioFutureProperty sfp = new ScenarioFutureProperty();
                        sfp.setContract(underlying2);
                        sfp.setExchange(underlyingPd.getExchangeNo());
                        sfp.setExpiration(maturityDate);
                        sfp.setTopOfBook(topOfBook);
                        sfp.setPreSettle(priorSettlPx);
                        int days = InstrumentManager.getDaysLeft(optionExpiration);
                        sfp.setOptExchange(underlyingPd.getExchangeNo());
                        sfp.setOptExpiration(optionExpiration);
                        sfp.setOptDtm(days);
                        futList.add(sfp);
                    }
                }
            }
        }
    }

    private void initData() {
        uuid = UUID.randomUUID().toString();
    }

    /**
     * A spinner whose config limit is missing is left uninitialised, so no saved value is recorded
     * for it.
     */
    private void initSpinners() {
        initSpinner(priceChangeRate, ConfigField.PRICE_CHANGE_RATE);
        initSpinner(volatilityChange, ConfigField.VOLATILITY_CHANGE);
        initSpinner(tradingDayChange, ConfigField.TRADING_DAY_CHANGE_2);
        initSpinner(interestRateChange, ConfigField.INTEREST_RATE_CHANGE_2);
    }

    /**
     * Limits, start value, step and digits come from the config manager; the change callback
     * routes by spinner identity to the matching param setter, so all four spinners share one
     * method.
     */
    private void initSpinner(Spinner<Double> spinner, ConfigField configField) {
        ConfigFieldLimitDto fieldLimit = baseManager.getConfigFieldLimit(configField);
        if (fieldLimit == null) {
            return;
        }
        SpinnerUtil.initSpinner(spinnerSavedValue, spinner, fieldLimit.getMin(), fieldLimit.getMax(),
                fieldLimit.getInitialValue(), fieldLimit.getStep(), fieldLimit.getDigits(), (oldValue, newValue) -> {
                    if (spinner == priceChangeRate) {
                        param.setPriceChangeRate(newValue);
                    } else if (spinner == volatilityChange) {
                        param.setVolatilityChange(newValue);
                    } else if (spinner == tradingDayChange) {
                        param.setTradingDayChange(newValue);
                    } else if (spinner == interestRateChange) {
                        param.setInterestRateChange(newValue);
                    }
                });
    }

    private void calculate() {
        buildPositionView();
        // The tree is rebuilt on the FX thread before scheduling, so calcRisk walks the freshly
        // filtered root. The 200 ms delay lets the new root settle first. The calculation then
        // runs on the FX thread, where the controls it reads and the rows it writes live.
        scheduledExecutorService.schedule(() -> Platform.runLater(() -> {
                    try {
                        calcRisk();
                        drawChart();
                    } catch (Exception e) {
                        logger.error("risk analysis calculate failed", e);
                    } finally {
                        // The flag is reset even when the calculation throws. Otherwise the
                        // calculate button would stay dead after one failure.
                        matrixReady.set(true);
                    }
                }),
                200, TimeUnit.MILLISECONDS);
    }

    /**
     * Visits exactly four levels below the root and prices only the fourth, so nodes at other
     * depths keep their previous values. The lock on the shared static map stops another dialog
     * from clearing the base-price cache mid-run. The table refresh is posted to a later pulse
     * after all leaves are updated.
     */
    private void calcRisk() {
        synchronized (riskBaseAtmMap) {
        riskBaseAtmMap.clear();
        TreeItem<PositionProperty> root = portfolioGreeksTV.getRoot();
        for (TreeItem<PositionProperty> exchangeUnderlyingItem : root.getChildren()) {
            for (TreeItem<PositionProperty> underlying2 : exchangeUnderlyingItem.getChildren()) {
                for (TreeItem<PositionProperty> expireItem : underlying2.getChildren()) {
                    for (TreeItem<PositionProperty> leaf : expireItem.getChildren()) {
                        PositionProperty pp = leaf.getValue();
                        calcLeaf(pp);
                    }
                }
            }
        }
        }
        Platform.runLater(() -> {
            portfolioGreeksTV.refresh();
        });
    }

    /**
     * Strikes are scaled to long map keys so equal prices share one key: 2500.5 becomes
     * 2500500000. The cast truncates toward zero.
     */
    private static final long PRICE_MULTIPLE = 1000000L;

    /**
     * Reprices one leaf in place under the current scenario shifts. The net position is always
     * refreshed first. Options then get Black-Scholes values, futures get a delta of their lot
     * count, and any other instrument keeps its previous metrics. Early returns (no portfolio, no
     * PM pricing, no futures row for the pricing contract) leave the remaining metrics from the
     * last run.
     */
    private void calcLeaf(PositionProperty positionProperty) {
        PortfolioProperty portfolioProperty = portfolio.getSelectionModel().getSelectedItem();
        if (portfolioProperty == null) {
            return;
        }
        int portfolioId = portfolioProperty.getId();
        String productId = positionProperty.getProductId();
        ProductDataDto instrumet = InstrumentManager.getInstrument(productId);


        // The position is read again from positionManager for the selected user, overwriting the
        // value copied into the filtered tree.
        int position = positionManager.getPositionProperty(user.getSelectionModel().getSelectedItem().getUserId(),
                portfolioId, productId).getNetPosition();
        positionProperty.setNetPosition(position);

        double priceInc = spinnerSavedValue.get(priceChangeRate).doubleValue() / 100d;
        double volInc = spinnerSavedValue.get(volatilityChange).doubleValue() / 100d;

        if (instrumet.isOption()) {
            // The record date is shifted by the trading-day spinner and clamped to maturity, so
            // the time passed to the pricing formulas cannot run past expiry.
            LocalDate date = LocalDate.parse(String.valueOf(GlobalConfig.getRecordDate()), formatter_date_1);
            date = date.plusDays(spinnerSavedValue.get(tradingDayChange).intValue());
            int day = Integer.parseInt(date.toString("yyyyMMdd"));
            if (day > instrumet.getMaturityDate()) {
                day = instrumet.getMaturityDate();
            }
            double time = DateUtil.calDay(365, day, instrumet.getMaturityDate());
            double strike = instrumet.getStrikePrice();
            short putOrCall = (short) instrumet.getPutOrCall();

            // Pricing comes from the PM entry of the option's underlying2; without one the leaf
            // keeps its old metrics.
            PricingDto pricingDto = pricingManager.getPricing(instrumet.getUnderlying2(), PricingType.PM);
            if (pricingDto == null) {
                return;
            }
            int dayDiff = DateUtil.differentDays(day, instrumet.getMaturityDate()) + 1;
            // Cached per pricing contract for this calcRisk run: base price times weight plus
            // spread. A base of 100, weight 1 and spread 0.5 give 100.5.
            double atm = riskBaseAtmMap.computeIfAbsent(pricingDto.getPcContract(), k ->
                    pricingManager.basePrice(pricingDto.getPcContract()) * pricingDto.getPcWeight() + pricingDto.getPcSpread());
            double vol = pricingManager.getIncVol(instrumet.getUnderlying2(), strike, dayDiff, priceInc, volInc);
            // A negative scenario volatility is floored at 0 before it is shown and used.
            if (vol < 0) {
                vol = 0;
            }
            positionProperty.setTheoVolMid(vol);
            double price = 0;

            ScenarioFutureProperty sfp = null;
            // The first futures row for the pricing contract is used, so when a contract has
            // several expiration rows, the first row's valuation and prior settlement apply.
            for (ScenarioFutureProperty property : futList) {
                if (property.getContract().equals(pricingDto.getPcContract())) {
                    sfp = property;
                    break;
                }
            }
            if (sfp == null) {
                return;
            }
            // If no price toggle is selected, price stays 0 before scaling.
            if (priceType.getSelectedToggle() == mid) {
                price = atm;
            } else if (priceType.getSelectedToggle() == preSettle) {
                price = sfp.getPreSettle();
            } else if (priceType.getSelectedToggle() == valuation) {
                price = sfp.getValuation();
            } else if (priceType.getSelectedToggle() == market) {
                price = sfp.marketProperty().get();
            }
            // Applies the price shift: 100.5 with a 3 percent shift becomes 100.5 × 1.03 =
            // 103.515.
            price = price * (1 + priceInc);

            double interestRate = pricingDto.getInterestRate();
            interestRate += spinnerSavedValue.get(interestRateChange).doubleValue();

            // The sixth pricing argument is passed as 0 for delta and every other metric below.
            double delta0 = BlackScholesCalculator.delta(price, strike, time, interestRate, vol, 0, putOrCall);

            ProductDataDto baseContract = InstrumentManager.getInstrument(instrumet.getUnderlying2());
            // When the underlying2 contract has no instrument, its multiplier is taken as 1, so
            // hand and per-base figures equal the raw ones.
            double baseContractMultiplier = baseContract != null ? baseContract.getContractMultiplier() : 1d;

            positionProperty.setDeltaBase(delta0);
            // NaN base values count as 0 in every position metric but stay NaN in deltaBase, which
            // shows "--". With delta 0.5, position 10, multiplier 10: delta 50; base multiplier 10
            // gives 5 hands; at price 103.515 the cash delta is 5175.75 and the one-percent figure
            // 51.7575.
            positionProperty.setDelta((Double.isNaN(delta0) ? 0 : delta0) * position * instrumet.getContractMultiplier());
            positionProperty.setDeltaHand(positionProperty.getDelta() / baseContractMultiplier);
            positionProperty.setDeltaCNY(positionProperty.getDelta() * price);
            positionProperty.setDeltaCashOnePercent(positionProperty.getDelta() * price * 0.01);
            double gamma0 = BlackScholesCalculator.gamma(price, strike, time, interestRate, vol, 0);
            positionProperty.setGammaBase(gamma0);
            // With gamma 0.02, position 10, multipliers 10 and 10 and price 100: gamma 0.2, cash
            // gamma 200, one-percent gamma 0.2, and cash one-percent gamma 0.02 × 10 × 0.01 × 100²
            // × 10 = 200.
            positionProperty.setGamma((Double.isNaN(gamma0) ? 0 : gamma0) * position * instrumet.getContractMultiplier() / baseContractMultiplier);
            positionProperty.setGammaCNY((Double.isNaN(gamma0) ? 0 : gamma0) * position * price * instrumet.getContractMultiplier());
            positionProperty.setGammaOnePercent((Double.isNaN(gamma0) ? 0 : gamma0) * price * 0.01 * position * instrumet.getContractMultiplier() / baseContractMultiplier);
            positionProperty.setGammaCashOnePercent((Double.isNaN(gamma0) ? 0 : gamma0) * position * 0.01 * price * price * instrumet.getContractMultiplier());
            double vega0 = BlackScholesCalculator.vega(price, strike, time, interestRate, vol, 0);
            positionProperty.setVega((Double.isNaN(vega0) ? 0 : vega0) * position * instrumet.getContractMultiplier());
            double theta0 = BlackScholesCalculator.theta(price, strike, time, interestRate, vol, 0, putOrCall);
            positionProperty.setTheta((Double.isNaN(theta0) ? 0 : theta0) * position * instrumet.getContractMultiplier());
            double rho0 = BlackScholesCalculator.rho(price, strike, time, interestRate, vol, 0, putOrCall);
            positionProperty.setRho((Double.isNaN(rho0) ? 0 : rho0) * position * instrumet.getContractMultiplier());
        } else if (instrumet.isFuture()) {

            // 单位持仓的delta 始终为1
            positionProperty.setDeltaBase(1d);
            // A NaN base price becomes 0, so the cash deltas become 0 rather than NaN; otherwise
            // the price shift scales it as for options.
            double price = pricingManager.basePrice(instrumet.getProductId());
            price = Double.isNaN(price) ? 0 : price * (1 + priceInc);
            // Hands equal the lot count and delta is lots times multiplier, so 3 lots with
            // multiplier 10 give a delta of 30; all higher-order metrics are zeroed.
            positionProperty.setDeltaHand(position);
            positionProperty.setDelta(position * instrumet.getContractMultiplier());
            positionProperty.setDeltaCNY(positionProperty.getDelta() * price);
            positionProperty.setDeltaCashOnePercent(positionProperty.getDelta() * price * 0.01);

            positionProperty.setGamma(0);
            positionProperty.setGammaBase(0);
            positionProperty.setGammaCNY(0);
            positionProperty.setGammaOnePercent(0);
            positionProperty.setGammaCashOnePercent(0);
            positionProperty.setVega(0);
            positionProperty.setTheta(0);
            positionProperty.setRho(0);
        }
    }

    /**
     * Reads the chosen metric straight from whichever node it is given, so drawChart can pass
     * interior nodes as well as leaves. NaN and an unselected toggle both give 0, keeping the
     * chart sums finite.
     */
    private double getGreeks(PositionProperty positionProperty) {
        double res = 0d;
        if (greeks.getSelectedToggle() == deltaCB) {
            res = positionProperty.getDeltaHand();
        } else if (greeks.getSelectedToggle() == gammaCB) {
            res = positionProperty.getGamma();
        } else if (greeks.getSelectedToggle() == deltaCashCB) {
            res = positionProperty.getDeltaCNY();
        } else if (greeks.getSelectedToggle() == gammaCashCB) {
            res = positionProperty.getGammaCNY();
        } else if (greeks.getSelectedToggle() == deltaCashOnePercentCB) {
            res = positionProperty.getDeltaCashOnePercent();
        } else if (greeks.getSelectedToggle() == gammaCashOnePercentCB) {
            res = positionProperty.getGammaCashOnePercent();
        } else if (greeks.getSelectedToggle() == gammaOnePercentCB) {
            res = positionProperty.getGammaOnePercent();
        } else if (greeks.getSelectedToggle() == vegaCB) {
            res = positionProperty.getVega();
        } else if (greeks.getSelectedToggle() == thetaCB) {
            res = positionProperty.getTheta();
        } else if (greeks.getSelectedToggle() == rhoCB) {
            res = positionProperty.getRho();
        } else if (greeks.getSelectedToggle() == netPosCB) {
            res = positionProperty.getNetPosition();
        }
        if (Double.isNaN(res)) {
            res = 0;
        }
        return res;
    }

    /**
     * Builds three data sets from the filtered tree. Strike data sums option leaves by underlying,
     * underlying2 and scaled strike. Base-contract data takes each underlying2 node's value, and
     * term-structure data each expiration node's value. Keys are padded with zeros so bars line up
     * across series. If an underlying resolves neither directly nor through the future-to-option
     * mapping, the method returns without redrawing any chart.
     */
    private void drawChart() {
        /** underlying, underlying2, strikePrice, greeks */
        Map<String, Map<String, Map<Long, AtomicDouble>>> strikePriceData = new TreeMap<>();
        Map<String, Map<String, AtomicDouble>> baseContractData = new TreeMap<>();
        Map<String, Map<String, AtomicDouble>> termStructureData = new TreeMap<>();
        Set<String> expirationAll = new HashSet<>();

        TreeItem<PositionProperty> root = portfolioGreeksTV.getRoot();
        for (TreeItem<PositionProperty> exchangeUnderlyingItem : root.getChildren()) {
            PositionProperty underlyingPP = exchangeUnderlyingItem.getValue();
            ProductDataDto underlying = InstrumentManager.getInstrument(underlyingPP.getUnderlying());
            if (underlying == null) {
                underlying = InstrumentManager.getInstrument((String) configManager.getFuture2OptionMapping()
                        .get(underlyingPP.getUnderlying()));
            }
            if (underlying == null) {
                return;
            }
            Map<String, Map<Long, AtomicDouble>> strikePriceSeriesMap =
                    strikePriceData.computeIfAbsent(underlying.getProductId(), k -> new HashMap<>());
            // Every underlying2 of the underlying is seeded with 0 so contracts without positions
            // still get a bar; their maturities join expirationAll, which collects expirations
            // across all underlyings.
            Map<String, AtomicDouble> baseContractSeriesMap =
                    baseContractData.computeIfAbsent(underlying.getExchangeNo() + "." + underlying.getProductId(), k -> new TreeMap<>());
            Set<String> underlying2s = InstrumentManager.getUnderlying2ByUnderlying(underlying.getProductId());
            for (String underlying2 : underlying2s) {
                baseContractSeriesMap.computeIfAbsent(underlying2, k -> new AtomicDouble());
                ProductDataDto underlying2ProductData = InstrumentManager.getInstrument(underlying2);
                if (underlying2ProductData != null) {
                    expirationAll.add(String.valueOf(underlying2ProductData.getMaturityDate()));
                }
            }

            IntSet expirationByUnderlying = InstrumentManager.getMaturityDateByUnderlying(underlying.getProductId());
            for (int maturityDate : expirationByUnderlying) {
                expirationAll.add(String.valueOf(maturityDate));
            }
            Set<Long> strikePriceAll = new HashSet<>();
            Map<String, AtomicDouble> expirationSeriesMap =
                    termStructureData.computeIfAbsent(underlying.getExchangeNo() + "." + underlying.getProductId(), k -> new TreeMap<>());
            for (TreeItem<PositionProperty> underlying2 : exchangeUnderlyingItem.getChildren()) {
                String underlying2ProductId = underlying2.getValue().getUnderlying2();
                Map<Long, AtomicDouble> strikePriceXY = strikePriceSeriesMap.computeIfAbsent(underlying2ProductId, k -> new TreeMap<>());
                baseContractSeriesMap.computeIfAbsent(underlying2ProductId, k -> new AtomicDouble())
                        .addAndGet(getGreeks(underlying2.getValue()));
                for (TreeItem<PositionProperty> expireItem : underlying2.getChildren()) {
                    PositionProperty expirationPP = expireItem.getValue();
                    // The strike axis uses the call strikes listed for that expiration; the
                    // maturity string is parsed back to an int for the lookup.
                    Set<Double> strikePrices = InstrumentManager.getStrikeSet(underlying.getUniqueProdId(),
                            Integer.parseInt(expirationPP.getMaturity()), PutOrCall.CALL.value());
                    for (Double strikePrice : strikePrices) {
                        long strickPriceInt = (long) (strikePrice * PRICE_MULTIPLE);
                        strikePriceXY.computeIfAbsent(strickPriceInt, k -> new AtomicDouble());
                        strikePriceAll.add(strickPriceInt);
                    }
                    expirationSeriesMap.computeIfAbsent(expirationPP.getMaturity(), k -> new AtomicDouble()).addAndGet(getGreeks(expirationPP));
                    for (TreeItem<PositionProperty> leaf : expireItem.getChildren()) {
                        PositionProperty pp = leaf.getValue();
                        if (!pp.isOption()) {
                            continue;
                        }
                        ProductDataDto option = InstrumentManager.getInstrument(pp.getProductId());
                        // A leaf's strike missing from the listed call strikes is still added to
                        // its own series but not to strikePriceAll, so other series are not padded
                        // with it.
                        strikePriceXY.computeIfAbsent((long) (option.getStrikePrice() * PRICE_MULTIPLE), k -> new AtomicDouble()).addAndGet(getGreeks(pp));
                    }
                }
            }
            // Every underlying2 series of this underlying is padded with 0 at each collected
            // strike, so the category axis holds the same strikes for all bars.
            for (Map<Long, AtomicDouble> map : strikePriceSeriesMap.values()) {
                for (Long strikcPrice : strikePriceAll) {
                    if (!map.containsKey(strikcPrice)) {
                        map.put(strikcPrice, new AtomicDouble(0d));
                    }
                }
            }
        }
        // Term maps are TreeMaps of yyyyMMdd strings, so padding with every collected expiration
        // keeps the bars in date order.
        for (Map<String, AtomicDouble> expirationMap : termStructureData.values()) {
            for (String expiration : expirationAll) {
                if (!expirationMap.containsKey(expiration)) {
                    expirationMap.put(expiration, new AtomicDouble(0d));
                }
            }
        }

        // The charts are built in a later FX pulse, as calcRisk's table refresh is.
        Platform.runLater(() -> {
            drawStrikePrice(strikePriceData);
            drawBaseContract(baseContractData);
            drawTermStructure(termStructureData);
        });
    }

    /**
     * Draws one marker chart per underlying, with series per underlying2 in ascending key order.
     * Bar labels are the strike unscaled back to a double, so 2500500000 shows as "2500.5". The
     * reference-price marker uses the base price, else the last price, else the prior settlement;
     * if all are NaN no marker is drawn.
     */
    private void drawStrikePrice(Map<String, Map<String, Map<Long, AtomicDouble>>> strikePriceData) {
        strikePriceTab.getChildren().clear();

        for (Map.Entry<String, Map<String, Map<Long, AtomicDouble>>> entry3 : strikePriceData.entrySet()) {
            String underlying = entry3.getKey();
            final CategoryAxis xAxis = new CategoryAxis();
            xAxis.setLabel(resourceBundle.getString("StrikePrice"));
            final NumberAxis yAxis = new NumberAxis();
            final BarChartWithMarkers<String, Number> bc =
                    new BarChartWithMarkers<>(xAxis, yAxis);
            Map<String, Map<Long, AtomicDouble>> seriesMap = entry3.getValue();
            seriesMap.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEachOrdered(entry -> {
                String underlying2 = entry.getKey();
                Map<Long, AtomicDouble> xy = entry.getValue();
                XYChart.Series series = new XYChart.Series();
                series.setName(underlying2);
                for (Map.Entry<Long, AtomicDouble> entry2 : xy.entrySet()) {
                    double x = entry2.getKey() / (double) PRICE_MULTIPLE;
                    double y = entry2.getValue().get();
                    series.getData().add(new XYChart.Data<>(String.valueOf(x), y));
                }
                bc.getData().add(series);
                double price = pricingManager.basePrice(underlying2);
                if (Double.isNaN(price)) {
                    TopOfBookProperty topOfBook = marketDataHelper.getTopOfBook(underlying2);
                    if (topOfBook != null) {
                        price = topOfBook.getLastPx();
                    }
                    if (Double.isNaN(price)) {
                        ProductDataDto pd = InstrumentManager.getInstrument(underlying2);
                        if (pd != null) {
                            price = pd.getPriorSettlPx();
                        }
                    }
                }
                if (!Double.isNaN(price)) {
                    bc.addValueMarker(new XYChart.Data<>(String.valueOf(price), 0), underlying2);
                }
            });

            strikePriceTab.getChildren().add(bc);
            HBox.setHgrow(bc, Priority.ALWAYS);
        }
    }

    /**
     * One chart per exchange-qualified underlying, with a single series whose bars follow
     * underlying2 ids in ascending order.
     */
    private void drawBaseContract(Map<String, Map<String, AtomicDouble>> baseContractData) {
        baseContractTab.getChildren().clear();

        for (Map.Entry<String, Map<String, AtomicDouble>> entry2 : baseContractData.entrySet()) {
            String underlying = entry2.getKey();
            final CategoryAxis xAxis = new CategoryAxis();
            final NumberAxis yAxis = new NumberAxis();
            final BarChart<String, Number> bc =
                    new BarChart<>(xAxis, yAxis);

            Map<String, AtomicDouble> seriesMap = entry2.getValue();
            XYChart.Series series = new XYChart.Series();
            series.setName(underlying);
            for (Map.Entry<String, AtomicDouble> entry : seriesMap.entrySet()) {
                String underlying2 = entry.getKey();
                series.getData().add(new XYChart.Data<>(underlying2, entry.getValue().get()));
            }
            bc.getData().add(series);
            baseContractTab.getChildren().add(bc);
            HBox.setHgrow(bc, Priority.ALWAYS);
        }
    }

    /**
     * Unlike the other two views, all underlyings share one chart here, each as its own series
     * across expiration categories.
     */
    private void drawTermStructure(Map<String, Map<String, AtomicDouble>> termStructureData) {
        termStructureTab.getChildren().clear();

        final CategoryAxis xAxis = new CategoryAxis();
        final NumberAxis yAxis = new NumberAxis();
        final BarChart<String, Number> bc =
                new BarChart<>(xAxis, yAxis);
        for (Map.Entry<String, Map<String, AtomicDouble>> entry : termStructureData.entrySet()) {
            String underlying = entry.getKey();
            Map<String, AtomicDouble> seriesMap = entry.getValue();
            XYChart.Series series = new XYChart.Series();
            series.setName(underlying);
            for (Map.Entry<String, AtomicDouble> entry2 : seriesMap.entrySet()) {
                String expiration = entry2.getKey();
                series.getData().add(new XYChart.Data<>(expiration, entry2.getValue().get()));
            }
            bc.getData().add(series);
        }
        termStructureTab.getChildren().add(bc);
    }

    /**
     * Returns the live object, so the saved state includes every change the listeners have made so
     * far.
     */
    @Override
    public WindowParam getParamEntity() {
        return param;
    }

    /**
     * shutdownNow drops a calculation still waiting out its delay; a task already posted to the FX
     * thread can still run.
     */
    @Override
    public void closeWindow() {
        super.closeWindow();
        for (String productId : subscribedFutures) {
            marketDataHelper.unSubscribeTopOfBook(productId);
        }
        positionHelper.removePositionsTree(uuid);
        scheduledExecutorService.shutdownNow();
    }

    /**
     * paramLoading stays true throughout and is reset in finally even if restoring throws.
     * Selecting the user first cascades into portfolio selection and showFutures, so the futures
     * rows exist before saved valuations and ticks are applied to them. The contract-box and
     * spinner changes also flow back into the restored param through the listeners.
     */
    private void loadParam(RiskAnalysisWindowParam windowParam) {
        paramLoading.set(true);
        try {
            this.param = windowParam;
            user.getSelectionModel().select(userDataManager.getTradeUser(windowParam.getUserId()));
            if (windowParam.getContract() != null) {
                if (windowParam.getContract().contains(future.getId())) {
                    future.setSelected(true);
                } else {
                    future.setSelected(false);
                }
                if (windowParam.getContract().contains(call.getId())) {
                    call.setSelected(true);
                } else {
                    call.setSelected(false);
                }
                if (windowParam.getContract().contains(put.getId())) {
                    put.setSelected(true);
                } else {
                    put.setSelected(false);
                }
            }
            if (mid.getId().equals(windowParam.getPriceType())) {
                mid.setSelected(true);
            } else if (market.getId().equals(windowParam.getPriceType())) {
                market.setSelected(true);
            } else if (preSettle.getId().equals(windowParam.getPriceType())) {
                preSettle.setSelected(true);
            } else if (valuation.getId().equals(windowParam.getPriceType())) {
                valuation.setSelected(true);
            }
            if (windowParam.getGreeks() != null) {
                // The first metric id in this order found within the saved text is chosen, so the
                // order of these checks decides between ids that contain one another.
                if (windowParam.getGreeks().contains(deltaCB.getId())) {
                    deltaCB.setSelected(true);
                } else if (windowParam.getGreeks().contains(gammaCB.getId())) {
                    gammaCB.setSelected(true);
                } else if (windowParam.getGreeks().contains(deltaCashCB.getId())) {
                    deltaCashCB.setSelected(true);
                } else if (windowParam.getGreeks().contains(gammaCashCB.getId())) {
                    gammaCashCB.setSelected(true);
                } else if (windowParam.getGreeks().contains(deltaCashOnePercentCB.getId())) {
                    deltaCashOnePercentCB.setSelected(true);
                } else if (windowParam.getGreeks().contains(gammaCashOnePercentCB.getId())) {
                    gammaCashOnePercentCB.setSelected(true);
                } else if (windowParam.getGreeks().contains(gammaOnePercentCB.getId())) {
                    gammaOnePercentCB.setSelected(true);
                } else if (windowParam.getGreeks().contains(vegaCB.getId())) {
                    vegaCB.setSelected(true);
                } else if (windowParam.getGreeks().contains(thetaCB.getId())) {
                    thetaCB.setSelected(true);
                } else if (windowParam.getGreeks().contains(rhoCB.getId())) {
                    rhoCB.setSelected(true);
                } else if (windowParam.getGreeks().contains(netPosCB.getId())) {
                    netPosCB.setSelected(true);
                }
            }

            resetSpinnerValue(priceChangeRate, windowParam.getPriceChangeRate());
            resetSpinnerValue(volatilityChange, windowParam.getVolatilityChange());
            resetSpinnerValue(tradingDayChange, windowParam.getTradingDayChange());
            resetSpinnerValue(interestRateChange, windowParam.getInterestRateChange());

            Map<String, Double> valuationMap = windowParam.getValuations();
            Set<String> selecteds = windowParam.getSelecteds();
            if (selecteds != null) {
                // The saved ticks go into futSelectSet before buildPositionView, and the row flags
                // plus a table refresh make the checkbox cells match them.
                futSelectSet.addAll(selecteds);
            }
            if (valuationMap != null || selecteds != null) {
                for (ScenarioFutureProperty sfp : futList) {
                    if (valuationMap != null && valuationMap.containsKey(sfp.getContract())) {
                        sfp.setValuation(valuationMap.get(sfp.getContract()));
                    }
                    if (selecteds != null) {
                        if (selecteds.contains(sfp.getContract())) {
                            sfp.setSelected(true);
                        } else {
                            sfp.setSelected(false);
                        }
                    }
                }
                futTableView.refresh();
            }
            buildPositionView();
            // Missing collections are replaced with empty ones so later listener calls can add to
            // them.
            if (param.getContract() == null) {
                param.setContract(new HashSet<>());
            }
            if (param.getSelecteds() == null) {
                param.setSelecteds(new HashSet<>());
            }
            if (param.getValuations() == null) {
                param.setValuations(new HashMap<>());
            }
        } finally {
            paramLoading.set(false);
        }
    }

    // portfolio notify
    @Override
    public void onPortfolioAdded(PortfolioProperty portfolioProperty) {
    }

    @Override
    public void onPortfolioRemoved(PortfolioProperty portfolioProperty) {
    }

    /**
     * Matches by object identity and only updates the combo box prompt text.
     */
    @Override
    public void onPortfolioNameChange(PortfolioProperty portfolioProperty) {
        PortfolioProperty portfolioSelected = portfolio.getSelectionModel().getSelectedItem();
        if (portfolioSelected == portfolioProperty) {
            portfolio.setPromptText(portfolioProperty.getName());
        }
    }


    /**
     * Exports only the visible top-level columns, in their current order, to a GBK-encoded file
     * the user picks; cancelling the dialog writes nothing. Each header cell ends with a comma,
     * only leaf rows are written, and any write failure is logged and shown in an alert.
     */
    public void exportToCsv(TreeTableView<PositionProperty> posTV) {
        ObservableList<TreeTableColumn<PositionProperty, ?>> treeTableColumns = posTV.getColumns();
        List<TreeTableColumn<PositionProperty, ?>> columns = new ArrayList<>();
        for (TreeTableColumn<PositionProperty, ?> treeTableColumn : treeTableColumns) {
            if (treeTableColumn.isVisible()) {
                columns.add(treeTableColumn);
            }
        }

        FileChooser fileChooser = new FileChooser();
        fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
        fileChooser.setInitialFileName("risk_analysis_" + GlobalConfig.getRecordDate() + ".csv");
        FileChooser.ExtensionFilter extFilter =
                new FileChooser.ExtensionFilter("CSV files (*.csv)", "*.csv");
        fileChooser.getExtensionFilters().add(extFilter);
        Stage s = new Stage();
        File file = fileChooser.showSaveDialog(s);
        if (file == null) {
            return;
        }
        String exportFilePath = file.getAbsolutePath();
        logger.info("导出文件的路径 {}", exportFilePath);
        StringBuilder portfolioHeader = new StringBuilder();
        for (TreeTableColumn<PositionProperty, ?> column : columns) {
            portfolioHeader.append(column.getText()).append(",");
        }

        try (FileOutputStream fileOutputStream = new FileOutputStream(file);
             OutputStreamWriter fos = new OutputStreamWriter(fileOutputStream, "gbk");
             BufferedWriter bw = new BufferedWriter(fos)
        ) {
            bw.write(portfolioHeader.toString());
            bw.newLine();
            leafExport(posTV.getRoot(), columns, bw);
            bw.flush();
        } catch (Exception e) {
            logger.error("exportPositionToCsv ERROR", e);
            showSystemAlert2(resourceBundle.getString("exportCsv"), String.valueOf(e), parentDialog);
        }
    }

    /**
     * Depth-first, writing one line per leaf in tree order. Each cell comes from calling, by
     * reflection, the getter named "get" plus Utils.captureName of the column's property name; a
     * missing getter or null value writes a single space, and every cell ends with a comma like
     * the header.
     */
    private void leafExport(TreeItem<PositionProperty> root, List<TreeTableColumn<PositionProperty, ?>> columns,
                            BufferedWriter bw) throws IOException {
        if (root.isLeaf()) {
            PositionProperty positionProperty = root.getValue();
            StringBuilder sb = new StringBuilder();
            for (TreeTableColumn<PositionProperty, ?> column : columns) {
                TreeItemPropertyValueFactory treeItemPropertyValueFactory =
                        (TreeItemPropertyValueFactory) column.getCellValueFactory();
                Method method = ReflectionUtils.findMethod(PositionProperty.class, "get"
                        + Utils.captureName(treeItemPropertyValueFactory.getProperty()));
                if (method != null) {
                    Object obj = ReflectionUtils.invokeMethod(method, positionProperty);
                    if (obj != null) {
                        sb.append(obj.toString()).append(",");
                    } else {
                        sb.append(" ").append(",");
                    }
                } else {
                    sb.append(" ").append(",");
                }
            }
            bw.write(sb.toString());
            bw.newLine();
        } else {
            for (TreeItem<PositionProperty> child : root.getChildren()) {
                leafExport(child, columns, bw);
            }
        }
    }
}
