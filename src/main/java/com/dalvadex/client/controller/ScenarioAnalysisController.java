/*
 * Runs a scenario-analysis dialog. The user picks a trade user and a portfolio. The futures behind
 * that portfolio's positions are listed with one row per option expiration, and the position tree
 * is filtered by contract kind and by the ticked futures. The user then gets a grid of cells, one
 * for each pair of price shift and y shift. On Calculate, a single background thread computes
 * Black-Scholes greeks and theoretical PnL over the filtered positions for every cell. It then
 * posts the cell text, the cell colours and one chart series per y shift back to the FX thread.
 * Every control change is mirrored into `param`, and loadParam restores a saved `param`. start()
 * must run before open().
 */
package com.dalvadex.client.controller;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;
import com.google.common.util.concurrent.AtomicDouble;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.dalvadex.client.controls.LineChartWithMarkers;
import com.dalvadex.client.core.BaseDialogController;
import com.dalvadex.client.engine.view.MarketDataHelper;
import com.dalvadex.client.engine.view.PositionHelper;
import com.dalvadex.client.manager.ConfigManager;
import com.dalvadex.client.manager.GreeksManager;
import com.dalvadex.client.manager.PositionManager;
import com.dalvadex.client.manager.PricingManager;
import com.dalvadex.client.manager.UserDataManager;
import com.dalvadex.client.model.convert.PortfolioConverter;
import com.dalvadex.client.model.convert.UserConverter;
import com.dalvadex.client.model.user.PortfolioProperty;
import com.dalvadex.client.model.view.Greeks;
import com.dalvadex.client.model.view.PositionProperty;
import com.dalvadex.client.model.view.ScenarioFutureProperty;
import com.dalvadex.client.model.view.TopOfBookProperty;
import com.dalvadex.client.model.window.ScenarioAnalysisWindowParam;
import com.dalvadex.client.model.window.WindowParam;
import com.dalvadex.client.util.CallBackUtil;
import com.dalvadex.client.util.FormatUtil;
import com.dalvadex.client.util.PortfolioChangeListener;
import com.dalvadex.client.util.SpinnerUtil;
import com.dalvadex.common.constants.GlobalConfig;
import com.dalvadex.common.messages.PutOrCall;
import com.dalvadex.common.model.constant.ConfigField;
import com.dalvadex.common.model.constant.PricingType;
import com.dalvadex.common.model.dto.ConfigFieldLimitDto;
import com.dalvadex.common.model.dto.PositionDto;
import com.dalvadex.common.model.dto.PricingDto;
import com.dalvadex.common.model.dto.ProductDataDto;
import com.dalvadex.common.model.dto.UserDto;
import com.dalvadex.common.pricing.BlackScholesCalculator;
import com.dalvadex.common.pricing.DateUtil;
import com.dalvadex.common.service.product.InstrumentManager;
import com.dalvadex.common.util.ConcurrentSet;
import com.dalvadex.common.util.NumberUtil;
import com.dalvadex.common.util.PnlCalculationUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.fxml.FXML;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TreeItemPropertyValueFactory;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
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

/**
 * Of the PortfolioChangeListener callbacks, only a name change has any effect; an added or removed
 * portfolio reaches the combo box through the filtered list built in initComboBox.
 */
public class ScenarioAnalysisController extends BaseDialogController implements PortfolioChangeListener {
    private static final Logger logger = LoggerFactory.getLogger(ScenarioAnalysisController.class);
    //tab1
    @FXML
    public AnchorPane riskMatrixTab;
    /**
     * calculate compares the selected toggle by identity against mid, market, preSettle and
     * valuation to choose the price source. initToggle stores the selected RadioButton's FX id
     * into param.
     */
    @FXML
    public ToggleGroup priceType;
    /**
     * Number of steps on each side of zero along the price axis; the grid gets 2 * steps + 1 shift
     * columns. The value is truncated to an int when the grid is built.
     */
    @FXML
    public Spinner<Double> xStep;
    @FXML
    public Spinner<Double> yStep;
    /**
     * Percent per price step, so 5 means each column moves the price by 5% (a priceInc of 0.05).
     */
    @FXML
    public Spinner<Double> xInc;
    @FXML
    public Spinner<Double> yInc;
    /**
     * Days added to the record date when options are priced; calculate reads it as an int from
     * spinnerSavedValue, not from the spinner itself.
     */
    @FXML
    public Spinner<Double> tradingDayChange;
    /**
     * Added as is to the pricing interest rate in calculate; it is not divided by 100, unlike the
     * step increments.
     */
    @FXML
    public Spinner<Double> interestRateChange;
    /**
     * Each greek checkbox decides both whether Risk.calculate computes that figure and whether
     * print() shows it. Its FX id is the key kept in param greeks.
     */
    @FXML
    public CheckBox deltaCB;
    @FXML
    public CheckBox gammaCB;
    @FXML
    public CheckBox deltaCashCB;
    @FXML
    public CheckBox gammaCashCB;
    @FXML
    public CheckBox deltaCashOnePercentCB;
    @FXML
    public CheckBox gammaCashOnePercentCB;
    @FXML
    public CheckBox gammaOnePercentCB;
    @FXML
    public CheckBox vegaCB;
    @FXML
    public CheckBox thetaCB;
    @FXML
    public CheckBox rhoCB;
    @FXML
    public CheckBox pnlCB;
    /**
     * Changing the selected portfolio rebuilds the futures table and the empty grid. Its items are
     * filtered by the selected user in initComboBox.
     */
    @FXML
    public ComboBox<PortfolioProperty> portfolio;
    @FXML
    public TableColumn<ScenarioFutureProperty, Boolean> selectedCol;
    @FXML
    public TableColumn<ScenarioFutureProperty, String> futExCol;
    @FXML
    public TableColumn<ScenarioFutureProperty, String> futCntCol;
    @FXML
    public TableColumn<ScenarioFutureProperty, Integer> futExpCol;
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
     * One row per future and option expiration; the rows come from addFutureListUnderlying and
     * live in futList.
     */
    @FXML
    public TableView<ScenarioFutureProperty> futTableView;
    /**
     * Toggling this sets every row's selected flag and rebuilds the position tree; initComboBox
     * turns it off then on to select all rows after a portfolio change.
     */
    @FXML
    public CheckBox selectAllCB;
    /**
     * Holds the PnL line chart that initCurve creates.
     */
    @FXML
    public StackPane pnlTab;
    //position view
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
    @FXML
    public TreeTableColumn<PositionProperty, Double> deltaCol;
    @FXML
    public TreeTableColumn<PositionProperty, Double> theoVolMidCol;
    @FXML
    public TreeTableColumn<PositionProperty, Integer> positionCol;
    @FXML
    public TreeTableColumn<PositionProperty, Integer> trdAdjCol;
    /**
     * Its root is always a filtered copy built by buildPositionView, never the tree returned by
     * positionHelper itself.
     */
    @FXML
    public TreeTableView<PositionProperty> portfolioGreeksTV;
    /**
     * The future, call and put boxes decide which position kinds isMatch keeps; their FX ids are
     * stored in param contract.
     */
    @FXML
    public CheckBox future;
    @FXML
    public CheckBox call;
    @FXML
    public CheckBox put;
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
    public ComboBox<UserDto> user;

    public Button exportCsv;

    private LineChartWithMarkers<Number, Number> lineChart;

    /**
     * True when no calculation is in flight; a click sets it to false and the worker's finally
     * block sets it back on the FX thread, so a second click meanwhile is ignored.
     */
    private BooleanProperty matrixReady = new SimpleBooleanProperty(true);

    /**
     * Inline style applied to the min and max PnL cells so their text stays readable on red or
     * green.
     */
    private static String WHITE = "-fx-text-fill:white;" +
            "-fx-text-base-color: white;";

    /**
     * Yellow marks the base cell (zero shifts); pnlMaxBG and pnlMinBG mark the highest and lowest
     * normalized PnL cells.
     */
    private static Background orginBG = new Background(new BackgroundFill[]{new BackgroundFill(Color.YELLOW,
            null,
            null)});
    private static Background pnlMaxBG = new Background(new BackgroundFill[]{new BackgroundFill(Color.GREEN,
            null,
            null)});
    private static Background pnlMinBG = new Background(new BackgroundFill[]{new BackgroundFill
            (Color.RED,
                    null,
                    null)});
    private Callback<TableColumn<ScenarioFutureProperty, Boolean>, TableCell<ScenarioFutureProperty, Boolean>>
            selectedCallback;
    private Callback<TableColumn<ScenarioFutureProperty, Double>, TableCell<ScenarioFutureProperty, Double>>
            valuationCallback;
    /**
     * Items of futTableView; Risk.calculate also scans it to find the row whose contract gives the
     * price of a position.
     */
    private ObservableList<ScenarioFutureProperty> futList = FXCollections.observableArrayList();
    private FilteredList<PortfolioProperty> portfolioFiltedList;
    /**
     * Contracts whose rows are ticked; isMatch admits only positions whose future or underlying2
     * is in this set.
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
    private GreeksManager greeksManager;

    /**
     * Keyed by contract, so re-rendered cells reuse the same CheckBox and its listener is
     * registered only once; cleanFutures empties it together with futList.
     */
    Map<String, CheckBox> selectedCheckBoxs = new HashMap<>();
    /**
     * Keyed by contract like selectedCheckBoxs, so each valuation Spinner and its listener are
     * created once per contract.
     */
    Map<String, Spinner<Double>> valuationSpinners = new HashMap<>();
    /**
     * Mutable mirror of every control, returned by getParamEntity; loadParam replaces it with the
     * saved instance so later listeners edit that one.
     */
    ScenarioAnalysisWindowParam param = new ScenarioAnalysisWindowParam();
    /**
     * Committed spinner values. They are passed to SpinnerUtil.initSpinner and written by
     * resetSpinnerValue. changeRiskMatrix and calculate read them by spinner key, so every spinner
     * they use must have an entry, or get(...) returns null and the read throws.
     */
    Map<Spinner, AtomicDouble> spinnerSavedValue = new ConcurrentHashMap<>();

    /**
     * Concurrent set whose add returns false for a contract already present, so each contract is
     * subscribed to top of book once until cleanFutures or closeWindow unsubscribes it.
     */
    private Set<String> subscribedFutures = new ConcurrentSet<>();
    /**
     * Row key is the grid column (the price shift index), column key is the grid row (the y shift
     * index); both start at 1 because index 0 holds the headers.
     */
    private Table<Integer, Integer, Risk> risks = HashBasedTable.create();
    /**
     * Product id mapped to the live net position property of each position that passed isMatch;
     * buildPositionView clears it and the filter pass refills it.
     */
    private Map<String, IntegerProperty> riskProdIds = new HashMap<>();
    /**
     * Copy of riskProdIds taken on the FX thread when a calculation is scheduled. Only the
     * calculation thread reads it.
     */
    private Map<String, IntegerProperty> calcProdIds = new HashMap<>();
    /**
     * While true, the combo-box listeners skip their default selection and grid rebuild so
     * loadParam can restore saved values instead.
     */
    private AtomicBoolean paramLoading = new AtomicBoolean();
    /**
     * ATM price per pricing contract; it is cleared at the start of each run so every cell in one
     * calculation uses the same ATM.
     */
    private Map<String, Double> riskBaseAtmMap = new HashMap<>();
    /**
     * One worker thread, so calculations run one after another; closeWindow shuts it down.
     */
    private ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor(new
            ThreadFactoryBuilder().setNameFormat("AutoUpdate").build());
    /**
     * Identifies this window's position tree in positionHelper; created in initData and released
     * in closeWindow.
     */
    private String uuid;

    private static DecimalFormat decimalFormat_4 = FormatUtil.getDecimalFormatter(4);
    private static DecimalFormat decimalFormat_2 = FormatUtil.getDecimalFormatter(2);
    private static DecimalFormat decimalFormat_0 = FormatUtil.getDecimalFormatter(0);
    /**
     * Percent format with at least one fraction digit, used for series names; a y shift of 0.05
     * becomes "5.0%".
     */
    private NumberFormat numberFormat = NumberFormat.getPercentInstance();
    private static DateTimeFormatter formatter_date_1 = DateTimeFormat.forPattern("yyyyMMdd");
    /**
     * Series by name in insertion order; it is only touched on the FX thread, inside
     * Platform.runLater blocks or drawCurve.
     */
    private Map<String, XYChart.Series<Number, Number>> seriesMap;
    /**
     * Base-cell PnL at zero day and rate change, summed by the base Risk during the first pass and
     * subtracted from every cell in the second pass.
     */
    private double day0ir0BasePnl;

    /**
     * The percent format needs one fraction digit so that y shifts such as 2.5% are not rounded in
     * series names.
     */
    public ScenarioAnalysisController() {
        numberFormat.setMinimumFractionDigits(1);
        seriesMap = new LinkedHashMap<>();
    }

    /**
     * The order matters: initCallback must run before initTableView, because setCellFactory reads
     * selectedCallback and valuationCallback at that moment and would otherwise get null.
     */
    @Override
    public void start() {
        initData();
        initToggle();
        initSpinners();
        initComboBox();
        initCheckBox();
        initButton();
        initCallback();
        initTableView();
        initCurve();
    }

    /**
     * A click during a running calculation does nothing, because matrixReady is false until the
     * worker finishes.
     */
    private void initButton() {
        calculateBtn.setOnMouseClicked(event -> {
            if (!matrixReady.get()) {
                return;
            }
            matrixReady.set(false);
            recalculateRiskMatrix();
        });
        //exportCsv
        exportCsv.setOnMouseClicked(event -> exportToCsv());
    }

    /**
     * Linear scan over the grid's children; it returns the first node placed at that row and
     * column, or null. Nodes with no explicit row or column index are skipped.
     */
    private Node getNodeByRowColumnIndex(int row, int column, GridPane gridPane) {
        Node result = null;
        ObservableList<Node> childrens = gridPane.getChildren();

        for (Node node : childrens) {
            Integer rowIndex = GridPane.getRowIndex(node);
            Integer columnIndex = GridPane.getColumnIndex(node);
            if (rowIndex != null && rowIndex == row && columnIndex != null && columnIndex == column) {
                result = node;
                break;
            }
        }

        return result;
    }

    /**
     * Writes the grid built by changeRiskMatrix as CSV in GBK encoding. Rows and columns are
     * counted from the grid constraints, each cell's Label is found with a type selector lookup,
     * every value is quoted and followed by a comma, and empty cells give an empty quoted field. A
     * cell whose text has several lines, such as "Delta: 1\nGamma: 2", keeps those line breaks
     * inside its quotes.
     */
    private void exportToCsv() {
        // No grid exists until a portfolio has been selected, so there is nothing to export.
        if (riskMatrixTab.getChildren().isEmpty()) {
            return;
        }
        FileChooser fileChooser = new FileChooser();
        fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
        fileChooser.setInitialFileName("scenario_analysis_" + GlobalConfig.getRecordDate() + ".csv");
        FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter
                ("CSV files (*.csv)", "*.csv");
        fileChooser.getExtensionFilters().add(extFilter);
        Stage s = new Stage();
        File file = fileChooser.showSaveDialog(s);
        if (file == null) {
            return;
        }
        // The first child is assumed to be the GridPane that changeRiskMatrix adds, since that
        // method clears the tab before adding it.
        GridPane gridPane = (GridPane) riskMatrixTab.getChildren().get(0);
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < gridPane.getRowConstraints().size(); i++) {
            StringBuilder sber = new StringBuilder();
            for (int j = 0; j < gridPane.getColumnConstraints().size(); j++) {
                Node node = getNodeByRowColumnIndex(i, j, gridPane);
                Label label = (Label) (node != null ? node.lookup("Label") : null);
                sber.append("\"").append(label != null ? label.getText() : "").append("\"").append(",");
            }
            lines.add(sber.toString());
        }
        // Write errors are logged and shown to the user.
        try (FileOutputStream fileOutputStream = new FileOutputStream(file);
             OutputStreamWriter writer = new OutputStreamWriter(fileOutputStream, "gbk");
             BufferedWriter bw = new BufferedWriter(writer)) {

            for (String line : lines) {
                bw.write(line);
                bw.newLine();
            }

            bw.flush();
        } catch (Exception e) {
            logger.error("exportPositionToCsv ERROR", e);
            showSystemAlert2(resourceBundle.getString("exportCsv"), String.valueOf(e), parentDialog);
        }
    }

    /**
     * Builds the PnL chart: x is the price shift shown as a percent, y is the normalized PnL, with
     * one series per y shift. The two mouse markers track the cursor.
     */
    private void initCurve() {
        NumberAxis xAxis = new NumberAxis();
        NumberAxis yAxis = new NumberAxis();

        xAxis.setForceZeroInRange(false);
        xAxis.setLabel(resourceBundle.getString("UnderlyingPrice"));
        // priceInc values are fractions, so the percent format turns 0.05 into "5.0%".
        xAxis.setTickLabelFormatter(new NumberAxis.DefaultFormatter(xAxis) {
            NumberFormat nf = NumberFormat.getPercentInstance();

            {
                nf.setMinimumFractionDigits(1);
            }

            @Override
            public String toString(Number object) {
                String strObj = nf.format(object);
                if (strObj.equals("-0")) {
                    return "0";
                }
                return strObj;
            }
        });
        yAxis.setForceZeroInRange(false);

        // The y axis shows PnL with up to four decimals and no trailing zeros.
        yAxis.setTickLabelFormatter(new NumberAxis.DefaultFormatter(xAxis) {
            DecimalFormat sf = new DecimalFormat("0.####");

            @Override
            public String toString(Number object) {
                String strObj = sf.format(object);
                if (strObj.equals("-0")) {
                    return "0";
                }
                return strObj;
            }
        });
        lineChart = new LineChartWithMarkers<>(xAxis, yAxis);
        lineChart.setAnimated(false);
        lineChart.setTitle(resourceBundle.getString("Volatility"));
        lineChart.setLegendSide(Side.TOP);
        pnlTab.getChildren().add(lineChart);

        XYChart.Data<Number, Number> mouseVerticalMarker = new XYChart.Data<>(0, 0);
        lineChart.setVerticalMouseMarker(mouseVerticalMarker);
        XYChart.Data<Number, Number> mouseHorizontalMarker = new XYChart.Data<>(0, 0);
        lineChart.setHorizontalMouseMarker(mouseHorizontalMarker);

        // An event filter sees every mouse event before the chart's children do; scene coordinates
        // are converted to axis values so the markers follow the cursor.
        lineChart.addEventFilter(MouseEvent.ANY, event -> {
            Point2D mouseSceneCoords = new Point2D(event.getSceneX(), event.getSceneY());
            double x = xAxis.sceneToLocal(mouseSceneCoords).getX();
            double y = yAxis.sceneToLocal(mouseSceneCoords).getY();
            double valueX = xAxis.getValueForDisplay(x).doubleValue();
            double valueY = yAxis.getValueForDisplay(y).doubleValue();

            mouseVerticalMarker.setXValue(valueX);
            mouseHorizontalMarker.setYValue(valueY);
        });

    }

    /**
     * Only the id is stored; calculate reads the toggle itself, so the price source takes effect
     * at the next Calculate.
     */
    private void initToggle() {
        priceType.selectedToggleProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                param.setPriceType(((RadioButton) priceType.getSelectedToggle()).getId());
            }
        });
    }

    /**
     * With no saved parameter, the checkbox states from FXML are copied into param, because the
     * listeners fire only on changes and would never record the initial ticks. The first user is
     * then selected, which filters the portfolios and selects the first one. With a saved
     * parameter, loadParam restores everything instead.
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
            if (deltaCB.isSelected()) {
                this.param.getGreeks().add(deltaCB.getId());
            }
            if (gammaCB.isSelected()) {
                this.param.getGreeks().add(gammaCB.getId());
            }
            if (deltaCashCB.isSelected()) {
                this.param.getGreeks().add(deltaCashCB.getId());
            }
            if (gammaCashCB.isSelected()) {
                this.param.getGreeks().add(gammaCashCB.getId());
            }
            if (deltaCashOnePercentCB.isSelected()) {
                this.param.getGreeks().add(deltaCashOnePercentCB.getId());
            }
            if (gammaCashOnePercentCB.isSelected()) {
                this.param.getGreeks().add(gammaCashOnePercentCB.getId());
            }
            if (gammaOnePercentCB.isSelected()) {
                this.param.getGreeks().add(gammaOnePercentCB.getId());
            }
            if (vegaCB.isSelected()) {
                this.param.getGreeks().add(vegaCB.getId());
            }
            if (thetaCB.isSelected()) {
                this.param.getGreeks().add(thetaCB.getId());
            }
            if (rhoCB.isSelected()) {
                this.param.getGreeks().add(rhoCB.getId());
            }
            if (pnlCB.isSelected()) {
                this.param.getGreeks().add(pnlCB.getId());
            }
            if (user.getSelectionModel().getSelectedIndex() < 0) {
                user.getSelectionModel().select(0);
            }
        } else {
            loadParam((ScenarioAnalysisWindowParam) param[0]);

        }
    }

    /**
     * Every listener here only updates param or rebuilds the position tree; nothing recalculates
     * the grid until Calculate is clicked.
     */
    private void initCheckBox() {
        selectAllCB.selectedProperty().addListener((observable, oldValue, newValue) -> {

            // Setting a row's selected flag also fires the bound CheckBox listener of that row, if
            // its cell already exists, which updates the same set and rebuilds the tree again.
            for (ScenarioFutureProperty sfp : futList) {
                sfp.setSelected(newValue);
                if (newValue) {
                    futSelectSet.add(sfp.getContract());
                    param.getSelecteds().add(sfp.getContract());
                }
            }
            // When unticked, the set is cleared after the loop, so rows with no CheckBox yet are
            // deselected as well.
            if (!newValue) {
                futSelectSet.clear();
                param.getSelecteds().clear();
            }
            buildPositionView();
        });
        // The tree is rebuilt only when a portfolio is selected, because buildPositionView needs
        // the portfolio and user selections. isMatch reads the checkbox directly, so updating
        // param afterwards does not change the result.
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

        // Greek boxes only record their id; print() and calculate read the checkboxes themselves
        // when Calculate runs.
        deltaCB.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                param.getGreeks().add(deltaCB.getId());
            } else {
                param.getGreeks().remove(deltaCB.getId());
            }
        });
        gammaCB.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                param.getGreeks().add(gammaCB.getId());
            } else {
                param.getGreeks().remove(gammaCB.getId());
            }
        });
        deltaCashCB.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                param.getGreeks().add(deltaCashCB.getId());
            } else {
                param.getGreeks().remove(deltaCashCB.getId());
            }
        });
        gammaCashCB.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                param.getGreeks().add(gammaCashCB.getId());
            } else {
                param.getGreeks().remove(gammaCashCB.getId());
            }
        });
        deltaCashOnePercentCB.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                param.getGreeks().add(deltaCashOnePercentCB.getId());
            } else {
                param.getGreeks().remove(deltaCashOnePercentCB.getId());
            }
        });
        gammaCashOnePercentCB.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                param.getGreeks().add(gammaCashOnePercentCB.getId());
            } else {
                param.getGreeks().remove(gammaCashOnePercentCB.getId());
            }
        });
        gammaOnePercentCB.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                param.getGreeks().add(gammaOnePercentCB.getId());
            } else {
                param.getGreeks().remove(gammaOnePercentCB.getId());
            }
        });
        vegaCB.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                param.getGreeks().add(vegaCB.getId());
            } else {
                param.getGreeks().remove(vegaCB.getId());
            }
        });
        thetaCB.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                param.getGreeks().add(thetaCB.getId());
            } else {
                param.getGreeks().remove(thetaCB.getId());
            }
        });
        rhoCB.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                param.getGreeks().add(rhoCB.getId());
            } else {
                param.getGreeks().remove(rhoCB.getId());
            }
        });
        pnlCB.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                param.getGreeks().add(pnlCB.getId());
            } else {
                param.getGreeks().remove(pnlCB.getId());
            }
        });
    }

    /**
     * Column cells read properties by name through PropertyValueFactory and
     * TreeItemPropertyValueFactory, so the strings must match the property getters of
     * ScenarioFutureProperty and PositionProperty.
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

        deltaCol.setCellValueFactory(new TreeItemPropertyValueFactory<>("deltaContract"));
        deltaCol.setCellFactory(CallBackUtil.positionGreeksCallback);

        theoVolMidCol.setCellValueFactory(new TreeItemPropertyValueFactory<>("theoVolMid"));
        theoVolMidCol.setCellFactory(CallBackUtil.positionVolCallback);

        positionCol.setCellValueFactory(new TreeItemPropertyValueFactory<>("netPosition"));
        positionCol.setCellFactory(CallBackUtil.positionCallback);

        trdAdjCol.setCellValueFactory(new TreeItemPropertyValueFactory<>("tradeAdjustment"));
        trdAdjCol.setCellFactory(CallBackUtil.positionCallback);
    }

    /**
     * Clears riskProdIds and fetches this user's and portfolio's position tree from
     * positionHelper, passing this window's uuid and the controller itself. It then copies the
     * matching parts into a new root; isMatch refills riskProdIds during that copy. A user must be
     * selected whenever a portfolio is.
     */
    final void buildPositionView() {
        if (portfolio.getSelectionModel().getSelectedItem() == null) {
            portfolioGreeksTV.setRoot(null);
            return;
        }
        int portfolioId = portfolio.getSelectionModel().getSelectedItem().getId();
        riskProdIds.clear();
        TreeItem<PositionProperty> items = positionHelper.getPositionsByPortfolio(user.getSelectionModel()
                        .getSelectedItem().getUserId(), PositionHelper.ServiceType.SCENARIO_ANALYSIS,
                portfolioId, uuid, this, false, true, false);

        TreeItem<PositionProperty> filteredRoot = new TreeItem<>(new PositionProperty(resourceBundle.getString
                ("Total")));
        filteredRoot.setExpanded(true);

        filter(items, filteredRoot);
        portfolioGreeksTV.setRoot(filteredRoot);
    }


    /**
     * Recursively copies root into filteredRoot. A branch is kept only if at least one of its
     * descendants is kept, and a node with no children is kept only if isMatch accepts it. For
     * example, a maturity node holding two call positions is dropped entirely when the call box is
     * unticked.
     */
    private void filter(TreeItem<PositionProperty> root, TreeItem<PositionProperty> filteredRoot) {
        for (TreeItem<PositionProperty> child : root.getChildren()) {
            TreeItem<PositionProperty> filteredChild = new TreeItem<>();
            filteredChild.setValue(child.getValue());
            filteredChild.setExpanded(true);

            filter(child, filteredChild);
            if (filteredChild.getChildren().isEmpty()) {
                if (child.isLeaf()) {
                    if (isMatch(filteredChild.getValue())) {
                        filteredRoot.getChildren().add(filteredChild);
                    }
                }
            } else {
                filteredRoot.getChildren().add(filteredChild);
            }
        }
    }

    /**
     * Options must have their put or call box ticked and their underlying2 ticked in the futures
     * table. Other products need the future box ticked and their own product id ticked. As a side
     * effect, an accepted position gets its display delta and vol set and its net position
     * registered in riskProdIds, which is how it enters the next calculation.
     */
    private boolean isMatch(PositionProperty positionProperty) {
        if (positionProperty.isOption()) {
            if ((positionProperty.getPutOrCall() == PutOrCall.CALL && !call.isSelected()) ||
                    (positionProperty.getPutOrCall() == PutOrCall.PUT && !put.isSelected())) {
                return false;
            }
            if (!futSelectSet.contains(positionProperty.getUnderlying2())) {
                return false;
            }
        } else {
            if (!future.isSelected() || !futSelectSet.contains(positionProperty.getProductId())) {
                return false;
            }
        }
        String productId = positionProperty.getProductId();
        if (positionProperty.isOption()) {
            Greeks greeks = greeksManager.getGreeks(productId);
            positionProperty.setDeltaContract(greeks.deltaProperty());
            positionProperty.setTheoVolMid(greeks.theoMidVolProperty());
        } else {
            // A non-option position shows its net position as delta and zero as vol.
            positionProperty.setDeltaContract(positionProperty.getNetPosition());
            positionProperty.setTheoVolMid(0.0);
        }
        riskProdIds.put(productId, positionProperty.netPositionProperty());

        return true;
    }

    /**
     * Receives one new position item. Its underlying's futures are added to the table, which does
     * nothing for contracts already subscribed. If the position belongs to the shown portfolio and
     * matches, the item is placed under the level node that positionHelper builds in the current
     * tree. A portfolio must be selected, or getSelectedItem() is null.
     */
    public void addPosition(TreeItem<PositionProperty> margTreeItem) {

        ProductDataDto instrument = InstrumentManager.getInstrument(margTreeItem.getValue().getProductId());
        if (instrument == null) {
            logger.warn("Invalid instrument for position:{}", margTreeItem.getValue().getProductId());
            return;
        }
        addFutureListUnderlying(margTreeItem.getValue().getUnderlying());
        int portfolioId = portfolio.getSelectionModel().getSelectedItem().getId();
        if (portfolioId == margTreeItem.getValue().getPortfolioId()) {
            boolean isMatch = isMatch(margTreeItem.getValue());
            if (isMatch) {
                //add position to portfolio Greeks table
                TreeItem<PositionProperty> viewItem = portfolioGreeksTV.getRoot();

                TreeItem<PositionProperty> maturityDateTreeItem = positionHelper.buildLevelAndGetParent
                        (viewItem, instrument, false,
                                true, PositionHelper.DEFAULT_LEVELS, null, null);
                maturityDateTreeItem.getChildren().add(margTreeItem);
            }
        }
    }

    /**
     * The selected column shows a CheckBox bound both ways to the row's selected flag. Its
     * listener keeps futSelectSet and param selecteds in step and rebuilds the position tree, so
     * ticking a future immediately shows or hides its positions.
     */
    private void initCallback() {
        selectedCallback = new Callback<TableColumn<ScenarioFutureProperty, Boolean>,
                TableCell<ScenarioFutureProperty, Boolean>>() {

            @Override
            public TableCell<ScenarioFutureProperty, Boolean> call(TableColumn<ScenarioFutureProperty, Boolean>
                                                                           column) {
                CheckBoxTableCell<ScenarioFutureProperty, Boolean> cell = new CheckBoxTableCell<ScenarioFutureProperty,
                        Boolean>() {
                    @Override
                    public void updateItem(Boolean item, boolean empty) {
                        super.updateItem(item, empty);
                        // Empty cells and cells with no row item show no graphic, so recycled
                        // cells do not keep a CheckBox from an earlier row.
                        if (item != null) {
                            ScenarioFutureProperty sfp = ScenarioFutureProperty.class.cast(this.getTableRow().getItem());
                            if (sfp != null) {
                                this.setGraphic(selectedCheckBoxs.computeIfAbsent(sfp.getContract(), k -> {
                                    CheckBox checkBox = new CheckBox();
                                    checkBox.selectedProperty().bindBidirectional(sfp.selectedProperty());
                                    checkBox.selectedProperty().addListener(new ChangeListener<Boolean>() {
                                        @Override
                                        public void changed(ObservableValue<? extends Boolean> observable, Boolean
                                                oldValue, Boolean newValue) {
                                            if (newValue) {
                                                futSelectSet.add(sfp.getContract());
                                                param.getSelecteds().add(sfp.getContract());
                                            } else {
                                                futSelectSet.remove(sfp.getContract());
                                                param.getSelecteds().remove(sfp.getContract());
                                            }
                                            buildPositionView();
                                        }
                                    });
                                    return checkBox;
                                }));
                            } else {
                                this.setGraphic(null);
                            }
                        } else {
                            this.setGraphic(null);
                        }
                    }
                };
                cell.setAlignment(Pos.CENTER);
                return cell;
            }
        };

        // The valuation column shows a Spinner bound both ways to the row's valuation. Each change
        // is stored in param valuations by contract, which calculate uses when the valuation price
        // type is selected.
        valuationCallback = new Callback<TableColumn<ScenarioFutureProperty, Double>,
                TableCell<ScenarioFutureProperty, Double>>() {

            @Override
            public TableCell<ScenarioFutureProperty, Double> call(TableColumn<ScenarioFutureProperty, Double> column) {
                TableCell<ScenarioFutureProperty, Double> cell = new TableCell<ScenarioFutureProperty, Double>() {
                    @Override
                    public void updateItem(Double item, boolean empty) {
                        super.updateItem(item, empty);
                        if (item != null) {
                            ScenarioFutureProperty sfp = ScenarioFutureProperty.class.cast(this.getTableRow().getItem());
                            if (sfp != null) {
                                this.setGraphic(valuationSpinners.computeIfAbsent(sfp.getContract(), k -> {
                                    Spinner<Double> spinner = new Spinner<>();

                                    spinner.setPrefWidth(100);
                                    // The spinner is not editable, so values change only by the
                                    // arrows, in steps of 0.1 between -1 and 10,000,000, starting
                                    // from the row's current valuation.
                                    spinner.setEditable(false);
                                    SpinnerValueFactory.DoubleSpinnerValueFactory valueFactory = new
                                            SpinnerValueFactory.DoubleSpinnerValueFactory
                                            (-1, 10000000, sfp.getValuation(), 0.1);

                                    spinner.setValueFactory(valueFactory);


                                    valueFactory.valueProperty().bindBidirectional(sfp.valuationProperty().asObject());
                                    valueFactory.valueProperty().addListener(new ChangeListener<Double>() {
                                        @Override
                                        public void changed(ObservableValue<? extends Double> observable, Double
                                                oldValue, Double newValue) {
                                            param.getValuations().put(sfp.getContract(), newValue);
                                        }
                                    });

                                    return spinner;
                                }));
                            } else {
                                this.setGraphic(null);
                            }
                        } else {
                            this.setGraphic(null);
                        }
                    }
                };
                cell.setAlignment(Pos.CENTER);
                return cell;
            }
        };
    }

    /**
     * Writes the saved value first, then the spinner, so calculations that read spinnerSavedValue
     * see the new value even if the spinner's own callback does not store it.
     */
    final void resetSpinnerValue(Spinner<Double> spinner, double val) {
        spinnerSavedValue.computeIfAbsent(spinner, k -> new AtomicDouble()).set(val);
        spinner.getValueFactory().setValue(val);
    }

    /**
     * Portfolio changes rebuild the futures rows at once. Unless a saved state is loading,
     * selectAll is then turned off and on in a later FX pulse, because setting a property to its
     * current value fires no change and the rows must all be selected. The grid is rebuilt empty
     * and the portfolio id is recorded.
     */
    private void initComboBox() {
        portfolioFiltedList = new FilteredList(userDataManager.getPortfolioPropertyList());
        portfolio.setItems(portfolioFiltedList);
        portfolio.setConverter(new PortfolioConverter());

        portfolio.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                showFutures();
                if (!paramLoading.get()) {
                    Platform.runLater(() -> {
                        selectAllCB.setSelected(false);
                        selectAllCB.setSelected(true);
                    });
                    changeRiskMatrix();
                    param.setPortfolioId(newValue.getId());
                }
            }
        });
        user.setItems(userDataManager.getTradeUsers());
        user.setConverter(new UserConverter());
        // A user id of 0 sees only portfolios with user id 0; any other user sees portfolio id 0
        // plus their own. The first portfolio is then selected, or the saved one while loading,
        // where no match selects null.
        user.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                if (newValue.getUserId() == 0) {
                    portfolioFiltedList.setPredicate(k -> k.getUserId() == 0);
                } else {
                    portfolioFiltedList.setPredicate(k -> k.getId() == 0 || k.getUserId() == newValue.getUserId());
                }
                if (!paramLoading.get()) {
                    portfolio.getSelectionModel().select(0);
                } else {
                    portfolio.getSelectionModel().select(portfolio.getItems().stream().filter(k -> k.getId() ==
                            param.getPortfolioId()).findFirst().orElse(null));
                }
                param.setUserId(newValue.getUserId());
            }
        });
    }

    /**
     * Drops every market data subscription and every table row, and empties the per-contract
     * controls, so the cells created for new rows build fresh controls bound to those rows.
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
     * Rebuilds the futures table from scratch from the underlyings of the selected portfolio's
     * positions.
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
     * For each underlying2 of the underlying, in sorted order and with a known instrument, the
     * contract is subscribed once and given one row per option expiration in ascending order. The
     * rows share the contract's top of book and prior settlement. A contract already subscribed
     * adds no rows, so calling this twice does not duplicate them. For example, two futures with
     * three expirations each give six rows.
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
            if (contract == null) {
                continue;
            }
            int maturityDate = contract.getMaturityDate();
            TopOfBookProperty topOfBook = marketDataHelper.getTopOfBook(contract.getProductId());
            double priorSettlPx = contract.getPriorSettlPx();
            if (subscribedFutures.add(contract.getProductId())) {
                marketDataHelper.subscribeTopOfBook(contract.getProductId());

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

    /**
     * A fresh id per window, so this window's position tree in positionHelper does not collide
     * with other open windows.
     */
    private void initData() {
        uuid = UUID.randomUUID().toString();
    }

    //init spinner datas
    private void initSpinners() {
        initSpinner(xStep, ConfigField.STEPS);
        initSpinner(xInc, ConfigField.INC);
        initSpinner(yStep, ConfigField.STEPS);
        initSpinner(yInc, ConfigField.INC);
        initSpinner(tradingDayChange, ConfigField.TRADING_DAY_CHANGE);
        initSpinner(interestRateChange, ConfigField.INTEREST_RATE_CHANGE);
    }

    /**
     * If configuration has no limit for the field, the spinner is left uninitialized and gets no
     * saved value. Changes to steps or increments rebuild the grid at once, which clears earlier
     * results; day and rate changes are only recorded and apply at the next Calculate.
     */
    private void initSpinner(Spinner<Double> spinner, ConfigField configField) {

        ConfigFieldLimitDto fieldLimit = baseManager.getConfigFieldLimit(configField);
        if (fieldLimit == null) {
            return;
        }
        SpinnerUtil.initSpinner(spinnerSavedValue, spinner, fieldLimit.getMin(), fieldLimit.getMax(), fieldLimit
                .getInitialValue(), fieldLimit.getStep(), fieldLimit.getDigits(), (oldValue, newValue) -> {
            if (spinner == xStep || spinner == xInc || spinner == yStep || spinner == yInc) {
                changeRiskMatrix();
            }
            if (spinner == xStep) {
                param.setXSteps(newValue);
            } else if (spinner == xInc) {
                param.setXInc(newValue);
            } else if (spinner == yStep) {
                param.setYSteps(newValue);
            } else if (spinner == yInc) {
                param.setYInc(newValue);
            } else if (spinner == tradingDayChange) {
                param.setTradingDayChange(newValue);
            } else if (spinner == interestRateChange) {
                param.setInterestRateChange(newValue);
            }

        });
    }

    /**
     * Discards earlier results and the chart, then builds an empty grid of label cells bound to
     * new Risk objects. With xStep 2 and xInc 5 there are 6 columns: header column 0 and shift
     * columns 1 to 5 with middle index 3, headed -10.0%, -5.0%, 0.0%, 5.0% and 10.0%.
     */
    private void changeRiskMatrix() {
        risks.clear();
        if (riskMatrixTab.getChildren() != null) {
            riskMatrixTab.getChildren().clear();
        }
        seriesMap.clear();
        if (lineChart != null && lineChart.getData() != null) {
            lineChart.getData().clear();
        }
        PortfolioProperty portfolioProperty = portfolio.getSelectionModel().getSelectedItem();
        // Without a portfolio the tab stays empty, which also makes exportToCsv do nothing.
        if (portfolioProperty == null) {
            return;
        }
        double xStepVal = spinnerSavedValue.get(xStep).doubleValue();
        double xIncVal = spinnerSavedValue.get(xInc).doubleValue();
        double yStepVal = spinnerSavedValue.get(yStep).doubleValue();
        double yIncVal = spinnerSavedValue.get(yInc).doubleValue();
        int columnSize = 1 + 2 * (int) xStepVal + 1;
        int rowSize = 1 + 2 * (int) yStepVal + 1;
        GridPane gridPane = new GridPane();
        gridPane.setGridLinesVisible(true);
        for (int i = 0; i < columnSize; i++) {
            ColumnConstraints columnConstraints = new ColumnConstraints();
            columnConstraints.setHgrow(Priority.SOMETIMES);
            if (i == 0) {
                columnConstraints.setMinWidth(40);
                columnConstraints.setMaxWidth(40);
            }
            gridPane.getColumnConstraints().add(columnConstraints);
        }
        for (int i = 0; i < rowSize; i++) {
            RowConstraints rowConstraints = new RowConstraints();
            rowConstraints.setVgrow(Priority.SOMETIMES);
            if (i == 0) {
                rowConstraints.setMinHeight(30);
                rowConstraints.setMaxHeight(30);
            }
            gridPane.getRowConstraints().add(rowConstraints);
        }
        int columnMidIndex = (int) xStepVal + 1;
        int rowMidIndex = (int) yStepVal + 1;
        for (int i = 1; i < columnSize; i++) {
            StackPane stackPane = new StackPane();
            Label label = new Label();
            // BigDecimal keeps headers exact: 5.0 times -2 prints "-10.0" rather than a binary
            // floating-point artefact.
            label.setText((BigDecimal.valueOf(xIncVal).multiply(BigDecimal.valueOf((i - columnMidIndex)))) + "%");
            stackPane.getChildren().add(label);
            gridPane.add(stackPane, i, 0);
        }
        // Row labels use rowMidIndex - j, so the top row has the largest positive y shift and the
        // bottom row the most negative.
        for (int j = 1; j < rowSize; j++) {
            StackPane stackPane = new StackPane();
            Label label = new Label();
            label.setText((BigDecimal.valueOf(yIncVal).multiply(BigDecimal.valueOf((rowMidIndex - j)))) + "%");
            stackPane.getChildren().add(label);
            gridPane.add(stackPane, 0, j);
        }

        for (int i = 1; i < columnSize; i++) {
            for (int j = 1; j < rowSize; j++) {
                // Increments are percents and are turned into fractions here, so column 5 in the
                // example above gives priceInc (5 - 3) * 5 / 100 = 0.10.
                Risk risk = new Risk(portfolioProperty.getId(), (i - columnMidIndex) * xIncVal / 100,
                        (rowMidIndex - j) * yIncVal / 100);
                risks.put(i, j, risk);
                // Only the middle cell has both shifts at zero; it is marked base and supplies the
                // PnL reference.
                if (i == columnMidIndex && j == rowMidIndex) {
                    risk.setBase(true);
                }
            }
        }

        for (int i = 1; i < columnSize; i++) {
            for (int j = 1; j < rowSize; j++) {
                StackPane stackPane = new StackPane();
                Label label = new Label();
                Risk risk = risks.get(i, j);
                // Labels and panes are bound to Risk properties, so the worker updates the display
                // only by setting those properties through Platform.runLater.
                label.textProperty().bind(risk.resultProperty());
                stackPane.backgroundProperty().bind(risk.backgroundProperty());
                stackPane.getChildren().add(label);
                label.styleProperty().bind(risk.textStyleProperty());
                StackPane.setAlignment(label, Pos.CENTER_LEFT);
                gridPane.add(stackPane, i, j);
            }
        }

        riskMatrixTab.getChildren().add(gridPane);
        AnchorPane.setTopAnchor(gridPane, 0.0);
        AnchorPane.setLeftAnchor(gridPane, 0.0);
        AnchorPane.setRightAnchor(gridPane, 0.0);
        AnchorPane.setBottomAnchor(gridPane, 0.0);

    }

    private XYChart.Series<Number, Number> newSeries(String name, List<double[]> data) {
        XYChart.Series<Number, Number> series = new XYChart.Series<Number, Number>();
        series.setName(name);
        for (double[] xy : data) {
            series.getData().add(new XYChart.Data<>(xy[0], xy[1]));
        }
        return series;
    }

    /**
     * The existing Series is refilled rather than replaced, so a series already in the chart keeps
     * its place and updates in place.
     */
    private void reloadSeries(XYChart.Series<Number, Number> series, List<double[]> data) {
        series.getData().clear();
        for (double[] xy : data) {
            series.getData().add(new XYChart.Data<>(xy[0], xy[1]));
        }
    }

    /**
     * After 200 ms the worker runs two passes over the shared Risk objects. The first computes
     * each cell and resets its colours; the base cell adds to day0ir0BasePnl during this pass, so
     * normalization must wait until all cells are done. The second pass subtracts the base, finds
     * the extremes, posts the text and builds one series per grid row.
     */
    private void recalculateRiskMatrix() {
        // The worker uses copies taken here on the FX thread, so rebuilding the grid or the
        // position tree meanwhile does not change what it iterates.
        Table<Integer, Integer, Risk> risks = HashBasedTable.create(this.risks);
        calcProdIds = new HashMap<>(riskProdIds);
        scheduledExecutorService.schedule(() -> {
            try {
                Risk pnlMinRisk = null;
                Risk pnlMaxRisk = null;
                double pnlMin = Double.POSITIVE_INFINITY;
                double pnlMax = Double.NEGATIVE_INFINITY;
                // This map belongs to this window and is only used on its calculation thread.
                riskBaseAtmMap.clear();
                // Reset with the ATM cache, because the base cell adds to this sum rather than
                // assigning it.
                day0ir0BasePnl = 0;
                for (Integer j : risks.columnKeySet()) {
                    Map<Integer, Risk> r = risks.column(j);
                    for (Risk risk : r.values()) {
                        risk.calculate();
                        Platform.runLater(() -> {
                            if (risk.isBase) {
                                risk.setBackground(orginBG);
                                risk.setTextStyle(null);
                            } else {
                                risk.setBackground(null);
                                risk.setTextStyle(null);
                            }
                        });
                    }
                }

                for (Integer j : risks.columnKeySet()) {
                    String seriesName = null;
                    List<double[]> data = new ArrayList<>();
                    Map<Integer, Risk> r = risks.column(j);
                    for (Risk risk : r.values()) {
                        // pnl is shown relative to the base cell's pnl without day or rate change
                        risk.setPnl(NumberUtil.floor(risk.getPnl() - day0ir0BasePnl, 2));
                        if (risk.getPnl() < pnlMin) {
                            pnlMinRisk = risk;
                            pnlMin = risk.getPnl();
                        }

                        if (risk.getPnl() > pnlMax) {
                            pnlMaxRisk = risk;
                            pnlMax = risk.getPnl();
                        }
                        // Every cell in one grid row has the same y shift, so the first cell's
                        // volInc names the whole series.
                        if (seriesName == null) {
                            seriesName = numberFormat.format(risk.getVolInc());
                        }
                        // The point's x is the price shift as a fraction, matching the percent
                        // formatter of the x axis.
                        data.add(new double[]{risk.priceInc, risk.getPnl()});

                        String printStr = risk.print();
                        Platform.runLater(() -> risk.resultProperty().set(printStr));
                    }
                    String finalSeriesName = seriesName;
                    Platform.runLater(() -> {
                        if (seriesMap.containsKey(finalSeriesName)) {
                            reloadSeries(seriesMap.get(finalSeriesName), data);
                        } else {
                            seriesMap.put(finalSeriesName, newSeries(finalSeriesName, data));
                        }
                    });
                }
                // If every cell has the same PnL, for example all zero with no positions, no cell
                // is marked as min or max.
                if (pnlMin != pnlMax) {
                    Risk finalMinRisk = pnlMinRisk;
                    Risk finalMaxRisk = pnlMaxRisk;
                    Platform.runLater(() -> {
                        if (finalMinRisk != null) {
                            finalMinRisk.setBackground(pnlMinBG);
                            finalMinRisk.setTextStyle(WHITE);
                        }
                        if (finalMaxRisk != null) {
                            finalMaxRisk.setBackground(pnlMaxBG);
                            finalMaxRisk.setTextStyle(WHITE);
                        }
                    });
                }
            } catch (Exception e) {
                logger.error("scheduledExecutorService ", e);
            } finally {
                // Posted after all the series updates, and runLater keeps posting order, so
                // drawCurve sees the filled seriesMap; it runs even when the calculation threw.
                Platform.runLater(() -> {
                    matrixReady.set(true);
                    drawCurve();
                });
            }
        }, 200, TimeUnit.MILLISECONDS);

    }

    /**
     * Removes chart series whose names are no longer in seriesMap and adds the missing ones;
     * series already present were refilled by reloadSeries.
     */
    private void drawCurve() {
        if (lineChart == null) {
            return;
        }
        lineChart.getData().removeIf(series -> !seriesMap.containsKey(series.getName()));

        for (Map.Entry<String, XYChart.Series<Number, Number>> entry : seriesMap.entrySet()) {
            XYChart.Series<Number, Number> series = entry.getValue();
            if (!lineChart.getData().contains(series)) {
                lineChart.getData().add(series);
            }
        }
    }

    @Override
    public void onPortfolioAdded(PortfolioProperty portfolioProperty) {

    }

    @Override
    public void onPortfolioRemoved(PortfolioProperty portfolioProperty) {

    }

    /**
     * Compared by identity, so only the instance currently selected updates the prompt text.
     */
    @Override
    public void onPortfolioNameChange(PortfolioProperty portfolioProperty) {
        PortfolioProperty portfolioSelected = portfolio.getSelectionModel().getSelectedItem();
        if (portfolioSelected == portfolioProperty) {
            portfolio.setPromptText(portfolioProperty.getName());
        }
    }

    /**
     * Releases the market data subscriptions and this window's position tree. shutdownNow
     * interrupts a running calculation and drops a pending one.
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
     * One grid cell: a price shift, a y shift and the totals computed for them. The numeric fields
     * are written by the calculation thread; the three properties drive the cell's label text,
     * style and background and are set through Platform.runLater.
     */
    class Risk {
        private boolean isBase;
        private int portfolioId;
        private double priceInc;
        private double volInc;
        private double deltaHand;
        private double gamma;
        private double deltaCash;
        private double gammaCash;
        private double deltaCashOnePercent;
        private double gammaCashOnePercent;
        private double gammaOnePercent;
        private double vega;
        private double theta;
        private double rho;
        private double pnl;

        private StringProperty result = new SimpleStringProperty();
        private ObjectProperty<Background> background = new SimpleObjectProperty<>();
        private StringProperty textStyle = new SimpleStringProperty();

        public Risk(int portfolioId, double priceInc, double volInc) {
            this.portfolioId = portfolioId;
            this.priceInc = priceInc;
            this.volInc = volInc;
        }

        /**
         * Adds dayChange to the record date and caps the result at the instrument's maturity, so
         * the time to expiry never goes past expiry. For example, a record date two days before
         * maturity with dayChange 5 yields the maturity date itself.
         */
        private int day(ProductDataDto instrument, int dayChange) {
            LocalDate date = LocalDate.parse(String.valueOf(GlobalConfig.getRecordDate()), formatter_date_1);
            date = date.plusDays(dayChange);
            int day = Integer.parseInt(date.toString("yyyyMMdd"));
            if (day > instrument.getMaturityDate()) {
                day = instrument.getMaturityDate();
            }
            return day;
        }

        /**
         * Recomputes this cell from zero each run, so repeated Calculate clicks do not accumulate.
         * Each position in calcProdIds adds its contribution: options through Black-Scholes at the
         * shifted price and y shift, futures through their position and shifted price. The
         * instrument lookup is assumed to succeed for every product id.
         */
        public void calculate() {
            this.deltaHand = 0;
            this.gamma = 0;
            this.deltaCash = 0;
            this.gammaCash = 0;
            this.deltaCashOnePercent = 0;
            this.gammaCashOnePercent = 0;
            this.gammaOnePercent = 0;
            this.vega = 0;
            this.theta = 0;
            this.rho = 0;
            this.pnl = 0;

            int dayChange = spinnerSavedValue.get(tradingDayChange).intValue();
            double irChange = spinnerSavedValue.get(interestRateChange).doubleValue();

            // calcProdIds holds exactly the positions visible in the position tree when Calculate
            // was clicked, so the matrix covers what the user filtered to.
            for (String productId : calcProdIds.keySet()) {
                int position = calcProdIds.get(productId).get();
                ProductDataDto instrument = InstrumentManager.getInstrument(productId);
                if (instrument.isOption()) {
                    int day = day(instrument, dayChange);
                    // Time to expiry from the shifted date, computed by DateUtil.calDay on a
                    // 365-day basis.
                    double time = DateUtil.calDay(365, day, instrument.getMaturityDate());
                    double strike = instrument.getStrikePrice();
                    short putOrCall = (short) instrument.getPutOrCall();
                    // Options whose underlying2 has no PM pricing are skipped and add nothing to
                    // this cell.
                    PricingDto pricingDto = pricingManager.getPricing(instrument.getUnderlying2(), PricingType.PM);
                    if (pricingDto == null) {
                        continue;
                    }


                    // The day count is inclusive of both ends, hence the + 1.
                    int dayDiff = DateUtil.differentDays(day, instrument.getMaturityDate()) + 1;
                    // ATM is the pricing contract's base price times its weight plus its spread,
                    // computed once per pricing contract per run.
                    double atm = riskBaseAtmMap.computeIfAbsent(pricingDto.getPcContract(), k -> pricingManager
                            .basePrice
                                    (pricingDto.getPcContract()) * pricingDto.getPcWeight() + pricingDto.getPcSpread());
                    double vol = pricingManager.getIncVol(instrument.getUnderlying2(), strike, dayDiff, priceInc,
                            volInc);
                    // A negative shifted volatility is clamped to zero before pricing.
                    if (vol < 0) {
                        vol = 0;
                    }
                    logger.info("risk param strike:{}, atm:{}, dayDiff:{}, priceInc:{},volInc:{},result vol:{}",
                            strike, atm, dayDiff
                            , priceInc, volInc, vol);
                    double price = 0;
                    ScenarioFutureProperty sfp = null;
                    for (ScenarioFutureProperty property : futList) {
                        if (property.getContract().equals(pricingDto.getPcContract())) {
                            sfp = property;
                            break;
                        }
                    }
                    // An option whose pricing contract has no row in the futures table is skipped,
                    // since that row supplies the price source.
                    if (sfp == null) {
                        continue;
                    }

                    if (priceType.getSelectedToggle() == mid) {
                        price = atm;
                    } else if (priceType.getSelectedToggle() == preSettle) {
                        price = sfp.getPreSettle();
                    } else if (priceType.getSelectedToggle() == valuation) {
                        price = sfp.getValuation();
                    } else if (priceType.getSelectedToggle() == market) {
                        price = sfp.marketProperty().get();
                    }
                    // Applies the price shift: with a chosen price of 100 and priceInc 0.05 the
                    // option is priced at 105.
                    price *= (1 + priceInc);

                    double interestRate = pricingDto.getInterestRate();

                    interestRate += irChange;

                    ProductDataDto baseContract = InstrumentManager.getInstrument(instrument.getUnderlying2());
                    // Delta in hands divides by the underlying2's multiplier, which falls back to
                    // 1 when that instrument is unknown.
                    double baseContractMultiplier = baseContract != null ? baseContract.getContractMultiplier() : 1;

                    if (deltaCB.isSelected() || deltaCashCB.isSelected() || deltaCashOnePercentCB.isSelected()) {
                        double deltaBase = BlackScholesCalculator.delta(price, strike, time, interestRate, vol,
                                0.0, putOrCall);

                        // Example: per-contract delta 0.5, position 10 and multiplier 10 give 50.
                        // With an underlying multiplier of 10 this adds 5 hands; at price 105 it
                        // adds 5250 to deltaCash and 52.5 to deltaCashOnePercent. A NaN delta
                        // counts as 0.
                        double delta = (Double.isNaN(deltaBase) ? 0 : deltaBase) * position * instrument
                                .getContractMultiplier();
                        this.deltaHand += delta / baseContractMultiplier;
                        this.deltaCash += delta * price;
                        this.deltaCashOnePercent += delta * price * 0.01;
                    }
                    if (gammaCB.isSelected() || gammaCashCB.isSelected() || gammaCashOnePercentCB.isSelected
                            () || gammaOnePercentCB.isSelected()) {
                        double gammaBase = BlackScholesCalculator.gamma(price, strike, time, interestRate, vol,
                                0.0);
                        // Gamma in hands is scaled like delta. gammaCash multiplies the raw gamma
                        // by position, price and multiplier, and gammaCashOnePercent by 0.01 times
                        // the price squared. gammaOnePercent reuses the hands value: 0.01 * price
                        // * gamma.
                        double gamma = (Double.isNaN(gammaBase) ? 0 : gammaBase) * position * instrument
                                .getContractMultiplier() / baseContractMultiplier;
                        this.gamma += gamma;
                        this.gammaCash += (Double.isNaN(gammaBase) ? 0 : gammaBase) * position * price * instrument
                                .getContractMultiplier();
                        this.gammaCashOnePercent += (Double.isNaN(gammaBase) ? 0 : gammaBase) * position * 0.01 *
                                price * price * instrument
                                .getContractMultiplier();
                        this.gammaOnePercent += 0.01 * price * gamma;
                    }

                    // Vega, theta and rho are the calculator's values times position and
                    // multiplier, with NaN counted as 0.
                    if (vegaCB.isSelected()) {
                        double vega0 = BlackScholesCalculator.vega(price, strike, time, interestRate, vol, 0.0);
                        this.vega += (Double.isNaN(vega0) ? 0 : vega0) * position * instrument.getContractMultiplier();
                    }
                    if (thetaCB.isSelected()) {
                        double theta0 = BlackScholesCalculator.theta(price, strike, time, interestRate, vol, 0.0,
                                putOrCall);
                        this.theta += (Double.isNaN(theta0) ? 0 : theta0) * position * instrument
                                .getContractMultiplier();
                    }
                    if (rhoCB.isSelected()) {
                        double rho0 = BlackScholesCalculator.rho(price, strike, time, interestRate, vol, 0.0,
                                putOrCall);
                        this.rho += (Double.isNaN(rho0) ? 0 : rho0) * position * instrument.getContractMultiplier();
                    }
                    // PnL looks up the live position for the selected user and this cell's
                    // portfolio, copies it into a PositionDto with the option's multiplier, prior
                    // settlement and shifted theoretical price, and adds the theoretical position
                    // and trade PnL that PnlCalculationUtil fills in.
                    if (pnlCB.isSelected()) {
                        PositionProperty positionProperty = positionManager.getPositionByPortfolioIdAndUniqueProdId
                                (user.getSelectionModel().getSelectedItem().getUserId(), portfolioId,
                                        instrument.getUniqueProdId());
                        if (positionProperty != null) {
                            double thePx = BlackScholesCalculator.theoPrice(price, strike, time, interestRate, vol,
                                    0.0, putOrCall);
                            logger.info("priceInc:{}, volInc:{}, price:{}, strike:{},time:{},interestRate:{},vol:{}," +
                                            "putOrCall:{} thePx:{}",
                                    priceInc, volInc, price, strike, time, interestRate, vol, putOrCall, thePx);
                            PositionDto positionDto = positionProperty.copy2PositionDto();
                            positionDto.setContractMultiplier(instrument.getContractMultiplier());
                            positionDto.setPreSettle(instrument.getPriorSettlPx());
                            positionDto.setTheoPrice(thePx);
                            PnlCalculationUtil.doAnalysisCalculationPnl(positionDto);
                            logger.info("productId:{},TheoPositionPnl:{},TheoTradePnl:{}", instrument.getProductId(),
                                    positionDto.getTheoPositionPnl(), positionDto.getTheoTradePnl());
                            this.pnl += positionDto.getTheoPositionPnl() + positionDto.getTheoTradePnl();


                            // The base cell also builds the reference. With no day or rate change
                            // its own PnL is the reference; otherwise the option is repriced at
                            // the record date and the unshifted rate, so the base cell then shows
                            // only the day and rate effect.
                            if (isBase) {
                                if (dayChange == 0 && NumberUtil.isEq(irChange, 0)) {
                                    day0ir0BasePnl += positionDto.getTheoPositionPnl() + positionDto.getTheoTradePnl();
                                } else {
                                    int day0 = day(instrument, 0);
                                    double time0 = DateUtil.calDay(365, day0, instrument
                                            .getMaturityDate());

                                    int dayDiff0 = DateUtil.differentDays(day0, instrument.getMaturityDate()) + 1;
                                    double vol0 = pricingManager.getIncVol(instrument.getUnderlying2(), strike,
                                            dayDiff0, priceInc
                                            , volInc);
                                    if (vol0 < 0) {
                                        vol0 = 0;
                                    }
                                    double interestRate0 = pricingDto.getInterestRate();
                                    double thePx0 = BlackScholesCalculator.theoPrice(price, strike, time0,
                                            interestRate0, vol0, 0.0,
                                            putOrCall);
                                    positionDto.setTheoPrice(thePx0);
                                    PnlCalculationUtil.doAnalysisCalculationPnl(positionDto);
                                    day0ir0BasePnl += positionDto.getTheoPositionPnl() + positionDto.getTheoTradePnl();
                                    logger.info("day0ir0Base productId:{},day:{},time:{},dayDiff:{},vol:{},interestRate:" +
                                                    "{},thePx:{},TheoPositionPnl:{},TheoTradePnl:{}",
                                            instrument.getProductId(), day0, time0, dayDiff0, vol0, interestRate0,
                                            thePx0, positionDto.getTheoPositionPnl(), positionDto.getTheoTradePnl());
                                }
                            }
                        }
                    }

                } else if (instrument.isFuture()) {

                    // A future's delta is its position: deltaHand adds the raw position, while
                    // deltaCash uses position times multiplier times the shifted base price, with
                    // a NaN price treated as 0.
                    if (deltaCB.isSelected() || deltaCashCB.isSelected() || deltaCashOnePercentCB.isSelected()) {
                        double deltaBase = 1;
                        double price = pricingManager.basePrice(instrument.getProductId());
                        price = Double.isNaN(price) ? 0 : (price * (1 + priceInc));
                        double delta = position * instrument.getContractMultiplier();
                        this.deltaHand += position;
                        this.deltaCash += delta * price;
                        this.deltaCashOnePercent += delta * price * 0.01;
                    }
                    // Future PnL needs the future's own row in the futures table. The price comes
                    // from the selected source, with mid taken from the contract's base price, and
                    // is scaled by 1 + priceInc.
                    if (pnlCB.isSelected()) {
                        PositionProperty positionProperty = positionManager.getPositionByPortfolioIdAndUniqueProdId
                                (user.getSelectionModel().getSelectedItem().getUserId(), portfolioId,
                                        instrument.getUniqueProdId());
                        if (positionProperty != null) {
                            ScenarioFutureProperty sfp = null;
                            for (ScenarioFutureProperty property : futList) {
                                if (property.getContract().equals(positionProperty.getProductId())) {
                                    sfp = property;
                                    break;
                                }
                            }
                            if (sfp != null) {
                                PositionDto positionDto = positionProperty.copy2PositionDto();
                                positionDto.setContractMultiplier(instrument.getContractMultiplier());
                                double price = 0;
                                if (priceType.getSelectedToggle() == mid) {
                                    price = pricingManager.basePrice(instrument.getProductId());
                                }

                                if (priceType.getSelectedToggle() == market) {
                                    price = sfp.marketProperty().doubleValue();
                                } else if (priceType.getSelectedToggle() == preSettle) {
                                    price = sfp.getPreSettle();
                                } else if (priceType.getSelectedToggle() == valuation) {
                                    price = sfp.getValuation();
                                }
                                price *= (1 + priceInc);
                                positionDto.setTheoPrice(price);
                                positionDto.setPreSettle(instrument.getPriorSettlPx());
                                PnlCalculationUtil.doAnalysisCalculationPnl(positionDto);
                                logger.info("productId:{},TheoPositionPnl:{},TheoTradePnl:{}", instrument.getProductId
                                                (),
                                        positionDto.getTheoPositionPnl(), positionDto.getTheoTradePnl());
                                this.pnl += positionDto.getTheoPositionPnl() + positionDto.getTheoTradePnl();

                                // Future PnL does not depend on the day or rate change here, so
                                // the base cell's value is added to the reference unchanged.
                                if (isBase) {

                                    day0ir0BasePnl += positionDto.getTheoPositionPnl() + positionDto.getTheoTradePnl();
                                }
                            }
                        }
                    }

                }

            }

        }

        /**
         * Builds one line per ticked figure, each label taken from the resource bundle. Delta,
         * gamma and PnL show four decimals, gammaOnePercent two, and the cash figures none. With
         * no figure ticked the cell text is empty.
         */
        private String print() {
            StringBuilder sber = new StringBuilder();

            if (deltaCB.isSelected()) {
                sber.append(resourceBundle.getString("GREEKS_DELTA"))
                        .append(": ")
                        .append(decimalFormat_4.format(BigDecimal.valueOf(deltaHand)))
                        .append("\n");
            }
            if (gammaCB.isSelected()) {
                sber.append(resourceBundle.getString("GREEKS_GAMMA"))
                        .append(": ")
                        .append(decimalFormat_4.format(BigDecimal.valueOf(gamma)))
                        .append("\n");
            }
            if (deltaCashCB.isSelected()) {
                sber.append(resourceBundle.getString("deltaCash"))
                        .append(": ")
                        .append(decimalFormat_0.format(BigDecimal.valueOf(deltaCash)))
                        .append("\n");
            }
            if (gammaCashCB.isSelected()) {
                sber.append(resourceBundle.getString("gammaCash"))
                        .append(": ")
                        .append(decimalFormat_0.format(BigDecimal.valueOf(gammaCash)))
                        .append("\n");
            }
            if (deltaCashOnePercentCB.isSelected()) {
                sber.append(resourceBundle.getString("deltaCashOnePercent"))
                        .append(": ")
                        .append(decimalFormat_0.format(BigDecimal.valueOf(deltaCashOnePercent)))
                        .append("\n");
            }
            if (gammaCashOnePercentCB.isSelected()) {
                sber.append(resourceBundle.getString("gammaCashOnePercent"))
                        .append(": ")
                        .append(decimalFormat_0.format(BigDecimal.valueOf(gammaCashOnePercent)))
                        .append("\n");
            }
            if (gammaOnePercentCB.isSelected()) {
                sber.append(resourceBundle.getString("gammaOnePercent"))
                        .append(": ")
                        .append(decimalFormat_2.format(BigDecimal.valueOf(gammaOnePercent)))
                        .append("\n");
            }
            if (vegaCB.isSelected()) {
                sber.append(resourceBundle.getString("vegaCashOnePercent"))
                        .append(": ")
                        .append(decimalFormat_0.format(BigDecimal.valueOf(vega)))
                        .append("\n");
            }
            if (thetaCB.isSelected()) {
                sber.append(resourceBundle.getString("thetaCashOneDay"))
                        .append(": ")
                        .append(decimalFormat_0.format(BigDecimal.valueOf(theta)))
                        .append("\n");
            }
            if (rhoCB.isSelected()) {
                sber.append(resourceBundle.getString("rhoCashOnePercent"))
                        .append(": ")
                        .append(decimalFormat_0.format(BigDecimal.valueOf(rho)))
                        .append("\n");
            }
            if (pnlCB.isSelected()) {
                sber.append(resourceBundle.getString("GREEKS_Pnl$"))
                        .append(": ")
                        .append(decimalFormat_4.format(BigDecimal.valueOf(pnl)))
                        .append("\n");
            }
            return sber.toString();
        }

        public boolean isBase() {
            return isBase;
        }

        public void setBase(boolean base) {
            isBase = base;
        }

        public double getPriceInc() {
            return priceInc;
        }

        public void setPriceInc(double priceInc) {
            this.priceInc = priceInc;
        }

        public double getVolInc() {
            return volInc;
        }

        public void setVolInc(double volInc) {
            this.volInc = volInc;
        }

        public double getDeltaHand() {
            return deltaHand;
        }

        public void setDeltaHand(double deltaHand) {
            this.deltaHand = deltaHand;
        }

        public double getDeltaCash() {
            return deltaCash;
        }

        public void setDeltaCash(double deltaCash) {
            this.deltaCash = deltaCash;
        }

        public double getGammaCash() {
            return gammaCash;
        }

        public void setGammaCash(double gammaCash) {
            this.gammaCash = gammaCash;
        }

        public double getDeltaCashOnePercent() {
            return deltaCashOnePercent;
        }

        public void setDeltaCashOnePercent(double deltaCashOnePercent) {
            this.deltaCashOnePercent = deltaCashOnePercent;
        }

        public double getGammaCashOnePercent() {
            return gammaCashOnePercent;
        }

        public void setGammaCashOnePercent(double gammaCashOnePercent) {
            this.gammaCashOnePercent = gammaCashOnePercent;
        }

        public double getGammaOnePercent() {
            return gammaOnePercent;
        }

        public void setGammaOnePercent(double gammaOnePercent) {
            this.gammaOnePercent = gammaOnePercent;
        }

        public double getGamma() {
            return gamma;
        }

        public void setGamma(double gamma) {
            this.gamma = gamma;
        }

        public double getVega() {
            return vega;
        }

        public void setVega(double vega) {
            this.vega = vega;
        }

        public double getTheta() {
            return theta;
        }

        public void setTheta(double theta) {
            this.theta = theta;
        }

        public double getRho() {
            return rho;
        }

        public void setRho(double rho) {
            this.rho = rho;
        }

        public double getPnl() {
            return pnl;
        }

        /**
         * The second pass of recalculateRiskMatrix uses this to replace the raw PnL with the
         * normalized, floored value.
         */
        public void setPnl(double pnl) {
            this.pnl = pnl;
        }

        public String getResult() {
            return result.get();
        }

        public StringProperty resultProperty() {
            return result;
        }

        public ObjectProperty<Background> backgroundProperty() {
            return background;
        }

        public void setBackground(Background background) {
            this.background.set(background);
        }

        public Background getBackground() {
            return background.get();
        }

        public String getTextStyle() {
            return textStyle.get();
        }

        public StringProperty textStyleProperty() {
            return textStyle;
        }

        public void setTextStyle(String textStyle) {
            this.textStyle.set(textStyle);
        }
    }


    /**
     * Returns the live object, so a saved window state reflects every change made so far.
     */
    @Override
    public WindowParam getParamEntity() {
        return param;
    }

    /**
     * Restores a saved window state with paramLoading set, so the combo-box listeners select the
     * saved portfolio rather than defaults. The user is selected first because that filters and
     * selects the portfolio, which rebuilds the futures rows that the later steps update. The
     * finally block clears the flag even if a step throws.
     */
    private void loadParam(ScenarioAnalysisWindowParam windowParam) {
        paramLoading.set(true);
        try {
            // From here on, every listener edits the saved instance, so it stays the state that
            // getParamEntity returns.
            param = windowParam;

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
                if (windowParam.getGreeks().contains(deltaCB.getId())) {
                    deltaCB.setSelected(true);
                } else {
                    deltaCB.setSelected(false);
                }
                if (windowParam.getGreeks().contains(gammaCB.getId())) {
                    gammaCB.setSelected(true);
                } else {
                    gammaCB.setSelected(false);
                }
                if (windowParam.getGreeks().contains(deltaCashCB.getId())) {
                    deltaCashCB.setSelected(true);
                } else {
                    deltaCashCB.setSelected(false);
                }
                if (windowParam.getGreeks().contains(gammaCashCB.getId())) {
                    gammaCashCB.setSelected(true);
                } else {
                    gammaCashCB.setSelected(false);
                }
                if (windowParam.getGreeks().contains(deltaCashOnePercentCB.getId())) {
                    deltaCashOnePercentCB.setSelected(true);
                } else {
                    deltaCashOnePercentCB.setSelected(false);
                }
                if (windowParam.getGreeks().contains(gammaCashOnePercentCB.getId())) {
                    gammaCashOnePercentCB.setSelected(true);
                } else {
                    gammaCashOnePercentCB.setSelected(false);
                }
                if (windowParam.getGreeks().contains(gammaOnePercentCB.getId())) {
                    gammaOnePercentCB.setSelected(true);
                } else {
                    gammaOnePercentCB.setSelected(false);
                }
                if (windowParam.getGreeks().contains(vegaCB.getId())) {
                    vegaCB.setSelected(true);
                } else {
                    vegaCB.setSelected(false);
                }
                if (windowParam.getGreeks().contains(thetaCB.getId())) {
                    thetaCB.setSelected(true);
                } else {
                    thetaCB.setSelected(false);
                }
                if (windowParam.getGreeks().contains(rhoCB.getId())) {
                    rhoCB.setSelected(true);
                } else {
                    rhoCB.setSelected(false);
                }
                if (windowParam.getGreeks().contains(pnlCB.getId())) {
                    pnlCB.setSelected(true);
                } else {
                    pnlCB.setSelected(false);
                }
            }
            // The four grid spinners are restored before the grid is rebuilt, because
            // changeRiskMatrix reads their saved values and the portfolio listener skipped that
            // rebuild while loading.
            resetSpinnerValue(xStep, windowParam.getXSteps());
            resetSpinnerValue(xInc, windowParam.getXInc());
            resetSpinnerValue(yStep, windowParam.getYSteps());
            resetSpinnerValue(yInc, windowParam.getYInc());
            changeRiskMatrix();

            resetSpinnerValue(tradingDayChange, windowParam.getTradingDayChange());
            resetSpinnerValue(interestRateChange, windowParam.getInterestRateChange());

            Map<String, Double> valuationMap = windowParam.getValuations();
            Set<String> selecteds = windowParam.getSelecteds();
            if (selecteds != null) {
                // The set is filled directly, because rows whose CheckBox does not exist yet fire
                // no listener when their selected flag is set.
                futSelectSet.addAll(selecteds);
            }

            if (valuationMap != null || selecteds != null) {
                for (ScenarioFutureProperty sfp : futList) {
                    if (valuationMap != null) {
                        if (valuationMap.containsKey(sfp.getContract())) {
                            sfp.setValuation(valuationMap.get(sfp.getContract()));
                        }
                    }
                    if (selecteds != null) {
                        if (selecteds.contains(sfp.getContract())) {
                            sfp.setSelected(true);
                        } else {
                            sfp.setSelected(false);
                        }
                    }
                }
                // Refreshes the table so existing cells redraw their valuations and ticks for the
                // updated rows.
                futTableView.refresh();
            }

            // Rebuilds the tree with the restored ticks, which also refills riskProdIds for the
            // next Calculate.
            buildPositionView();

            // A saved state may lack these collections; empty ones are put in place so the
            // checkbox, row and spinner listeners can add to them later.
            if (param.getGreeks() == null) {
                param.setGreeks(new HashSet<>());
            }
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
}
