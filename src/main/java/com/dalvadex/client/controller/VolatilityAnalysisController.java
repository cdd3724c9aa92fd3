/*
 * Plots implied-volatility curves for option contracts the user picks, with one list row per
 * contract and checkboxes that choose which price-type curves to draw. Each row (Curve) cascades
 * exchange, underlying, contract and expiration choices, subscribes market data and fetches
 * pricing parameters that give its ATM price. drawCurves asks PricingManager for vol points per
 * checked name, filters them by the spinner limits and writes them into chart series kept in
 * seriesMap by row id and name. Redraws come from a single-thread scheduler, from delayed one-off
 * draws and from clicks, and each one hops onto the JavaFX thread. open restores settings from a
 * VolatilityAnalysisWindowParam, getParamEntity writes them back, and closeWindow stops the
 * scheduler and drops subscriptions.
 */
package com.dalvadex.client.controller;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.util.concurrent.AtomicDouble;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.dalvadex.client.controls.LineChartWithMarkers;
import com.dalvadex.client.core.BaseDialogController;
import com.dalvadex.client.core.FXMLDialog;
import com.dalvadex.client.engine.ProcessEngine;
import com.dalvadex.client.engine.view.MarketDataHelper;
import com.dalvadex.client.fxml.FxmlBeanConfiguration;
import com.dalvadex.client.manager.ConfigManager;
import com.dalvadex.client.manager.MarketDataManager;
import com.dalvadex.client.manager.PricingManager;
import com.dalvadex.client.model.convert.ConverterFactory;
import com.dalvadex.client.model.convert.MaturityDateConverter;
import com.dalvadex.client.model.convert.ProductDataConverter;
import com.dalvadex.client.model.convert.VolatilityCurveXAxisConverter;
import com.dalvadex.client.model.enums.VolatilityCurve;
import com.dalvadex.client.model.enums.VolatilityCurveXAxis;
import com.dalvadex.client.model.view.SelectionProperty;
import com.dalvadex.client.model.window.VolatilityAnalysisWindowParam;
import com.dalvadex.client.model.window.WindowParam;
import com.dalvadex.client.util.FRTask;
import com.dalvadex.client.util.FXUtil;
import com.dalvadex.client.util.SelectionListener;
import com.dalvadex.client.util.SpinnerUtil;
import com.dalvadex.common.model.constant.ConfigField;
import com.dalvadex.common.model.constant.PricingPriceType;
import com.dalvadex.common.model.constant.PricingType;
import com.dalvadex.common.model.dto.ConfigFieldLimitDto;
import com.dalvadex.common.model.dto.PricingDto;
import com.dalvadex.common.model.dto.ProductDataDto;
import com.dalvadex.common.service.product.InstrumentManager;
import com.dalvadex.common.util.WingVolatility;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Point2D;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Spinner;
import javafx.scene.control.Tab;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Text;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * Also serves as the SelectionListener of the selection dialog: selectedSelectionKeys supplies the
 * keys that are preselected, and selectionApply receives the final choice.
 */
@SuppressWarnings("all")
public class VolatilityAnalysisController extends BaseDialogController implements SelectionListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(VolatilityController.class);
    /**
     * Rows of Curve objects; HandleCurve renders each row as that curve's own loaded pane, and
     * selectionApply reorders the list to match the dialog's order.
     */
    @FXML
    public ListView<Curve> curveListView;

    @FXML
    public ComboBox<String> xAxisCB;

    @FXML
    public Tab curve1;

    /**
     * Half-width of the band around ATM that showCurve keeps, in log-moneyness units; with 0.2,
     * only points whose log-moneyness lies in [-0.2, 0.2] remain.
     */
    @FXML
    public Spinner<Double> logmoneynessFilterTF;

    /**
     * Inclusive upper bound on the volatility (y) of a shown point.
     */
    @FXML
    public Spinner<Double> volDispRangeUpperTF;

    /**
     * Inclusive lower bound on the volatility (y) of a shown point.
     */
    @FXML
    public Spinner<Double> volDispRangeLowerTF;

    /**
     * Refresh period in seconds; refreshCurves truncates the saved value with intValue, and 0 or
     * less means no periodic refresh.
     */
    @FXML
    public Spinner<Double> refreshIntervalTF;

    /**
     * The text of each curve checkbox is the curve name used as the inner key of seriesMap, in the
     * switch of initCurveCheckBox and in VolatilityCurve.get, so the FXML texts must match those
     * names.
     */
    @FXML
    public CheckBox cAChkB;

    @FXML
    public CheckBox pAChkB;

    @FXML
    public CheckBox cMChkB;

    @FXML
    public CheckBox pMChkB;

    @FXML
    public CheckBox cBChkB;

    @FXML
    public CheckBox pBChkB;

    @FXML
    public CheckBox cLChkB;

    @FXML
    public CheckBox pLChkB;

    @FXML
    public CheckBox tAChkB;

    @FXML
    public CheckBox tMChkB;

    @FXML
    public CheckBox tBChkB;

    @FXML
    public Label message;

    /**
     * Created in initCurve; every series drawn by showCurve is added here, and clearCurve or
     * clearCurves removes it.
     */
    private LineChartWithMarkers<Number, Number> lineChart1;

    @Resource
    private MarketDataHelper marketDataHelper;

    @Resource
    private ProcessEngine processEngine;

    @Resource
    private ConfigManager baseManager;

    @Resource
    private PricingManager pricingManager;

    @Resource
    private MarketDataManager marketDataManager;

    /**
     * Source of Curve ids; getAndIncrement yields 0, 1, 2, ... and no id is handed out twice, so
     * seriesMap keys of different rows never collide.
     */
    private AtomicInteger curveIndex = new AtomicInteger();

    /**
     * CSS style class per curve type, passed to setSeriesStyle when a series is first created; the
     * ask and bid curves of one side share a class, while mid and last each get their own.
     */
    private static final Map<VolatilityCurve, String> CURVE_STYLE_CLASS = new HashMap<VolatilityCurve, String>() {{
        put(VolatilityCurve.C_A, "callIV");
        put(VolatilityCurve.C_B, "callIV");
        put(VolatilityCurve.C_M, "callMidIV");
        put(VolatilityCurve.C_L, "callLastIV");
        put(VolatilityCurve.P_A, "putIV");
        put(VolatilityCurve.P_B, "putIV");
        put(VolatilityCurve.P_M, "putMidIV");
        put(VolatilityCurve.P_L, "putLastIV");
        put(VolatilityCurve.T_A, "theoIV");
        put(VolatilityCurve.T_B, "theoIV");
        put(VolatilityCurve.T_M, "theoMidIV");
        put(VolatilityCurve.O_A, "offsetIV");
        put(VolatilityCurve.O_B, "offsetIV");
        put(VolatilityCurve.O_M, "offsetMidIV");
    }};

    /**
     * series集合
     */
    @SuppressWarnings("rawtypes")
    private Map<Integer, Map<String, XYChart.Series<Number, Number>>> seriesMap = new ConcurrentHashMap<>();

    /**
     * One list shared as the items of every row's exchange combo box; start fills and sorts it
     * once, so rows created later all see the same exchanges.
     */
    private final ObservableList<String> exchangeList = FXCollections.observableArrayList();


    /**
     * spinner自动备份的值
     */
    private Map<Spinner, AtomicDouble> spinnerSavedValue = new ConcurrentHashMap<>();

    /**
     * 调度者
     */
    private ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder()
            .setNameFormat("Volatility Analysis").build());

    /**
     * 刷新任务
     */
    private ScheduledFuture scheduledFuture;

    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * Unknown JSON properties are ignored instead of failing deserialization.
     */
    public VolatilityAnalysisController() {
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    /**
     * Order matters: spinners are set up before refreshCurves reads the saved refresh interval,
     * and initCurve builds lineChart1 before any draw can use it.
     */
    @Override
    public void start() {

        exchangeList.addAll(InstrumentManager.getOptionExchanges());

        //按ascii字符排序
        exchangeList.sort(Comparator.naturalOrder());

        curveListView.setCellFactory(listView -> new HandleCurve());

        curveListView.setItems(FXCollections.observableArrayList());

        initSpinner(logmoneynessFilterTF,
                volDispRangeUpperTF,
                volDispRangeLowerTF,
                refreshIntervalTF);

        initCheckboxs();

        initCurve();

        refreshCurves();
    }

    /**
     * Maps each known spinner to its ConfigField, takes min, max, initial value, step and digits
     * from the config limit, and hands them to SpinnerUtil along with spinnerSavedValue and a
     * change callback. A spinner not in the mapping, or whose limit is null, is left as it is.
     */
    private void initSpinner(Spinner... spinners) {
        for (Spinner spinner : spinners) {
            ConfigField configField = null;
            if (spinner == logmoneynessFilterTF) {
                configField = ConfigField.LOGMONEYNESS_FILTER;
            } else if (spinner == volDispRangeUpperTF) {
                configField = ConfigField.VOL_DISP_RANGE_UPPER;
            } else if (spinner == volDispRangeLowerTF) {
                configField = ConfigField.VOL_DISP_RANG_LOWER;
            } else if (spinner == refreshIntervalTF) {
                configField = ConfigField.REFRESH_INTERVAL;
            }
            if (configField == null) {
                continue;
            }
            ConfigFieldLimitDto fieldLimit = baseManager.getConfigFieldLimit(configField);
            if (fieldLimit != null) {
                SpinnerUtil.initSpinner(spinnerSavedValue, spinner,
                        fieldLimit.getMin(),
                        fieldLimit.getMax(),
                        fieldLimit.getInitialValue(),
                        fieldLimit.getStep(),
                        fieldLimit.getDigits(),
                        (oldValue, newValue) -> {
                            // A new refresh interval restarts the schedule; any other spinner
                            // change only needs one redraw, which the scheduler posts to the FX
                            // thread 200 ms later.
                            if (spinner == refreshIntervalTF) {
                                refreshCurves();
                            } else {
                                scheduledExecutorService.schedule(() -> Platform.runLater(() -> {
                                    drawCurves();
                                }), 200, TimeUnit.MILLISECONDS);
                            }

                        });
            }
        }
    }

    /**
     * Replaces the periodic draw: the old future is cancelled with interrupt before a new one
     * starts, so this method leaves at most one periodic task scheduled.
     */
    private void refreshCurves() {
        if (scheduledFuture != null && !scheduledFuture.isCancelled()) {
            scheduledFuture.cancel(true);
        }

        // Needs an entry for refreshIntervalTF in spinnerSavedValue. Example: a saved 2.7 becomes
        // 2, so a draw is posted at once and again 2 seconds after each posting; 0 draws once,
        // directly.
        int interval = spinnerSavedValue.get(refreshIntervalTF).intValue();
        if (interval > 0) {
            scheduledFuture = scheduledExecutorService.scheduleWithFixedDelay(() -> {
                FXUtil.runLaterOnApplicationThread(this::drawCurves);
            }, 0, interval, TimeUnit.SECONDS);
        } else {
            drawCurves();
        }
    }

    /**
     * Wires the click handlers, colours the boxes by side (call red, put blue, theo black) and
     * fills the x-axis choice.
     */
    private void initCheckboxs() {
        initCurveCheckBox(cAChkB,
                pAChkB,
                cMChkB,
                pMChkB,
                cBChkB,
                pBChkB,
                cLChkB,
                pLChkB,
                tAChkB,
                tMChkB,
                tBChkB);

        cAChkB.setStyle("-fx-color:red;");
        cMChkB.setStyle("-fx-color:red;");
        cLChkB.setStyle("-fx-color:red;");
        cBChkB.setStyle("-fx-color:red;");

        pAChkB.setStyle("-fx-color:blue;");
        pMChkB.setStyle("-fx-color:blue;");
        pBChkB.setStyle("-fx-color:blue;");
        pLChkB.setStyle("-fx-color:blue;");

        tAChkB.setStyle("-fx-color:black;");
        tMChkB.setStyle("-fx-color:black;");
        tBChkB.setStyle("-fx-color:black;");

        // Items are enum string values; the converter turns them into display text, and showCurve
        // maps the selection back with VolatilityCurveXAxis.get.
        xAxisCB.setItems(FXCollections.observableArrayList());
        xAxisCB.getItems().add(VolatilityCurveXAxis.STRIKE_PRICE.getValue());
        xAxisCB.getItems().add(VolatilityCurveXAxis.LOG_MONEYNESS.getValue());
        xAxisCB.setConverter(new VolatilityCurveXAxisConverter());

        // Strike price is selected before the listener is attached, so this selection draws
        // nothing.
        xAxisCB.getSelectionModel().selectFirst();

        xAxisCB.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            // A null value means the selection was cleared, and nothing is redrawn for it.
            if (newValue != null) {
                drawCurves();
            }
        });
    }

    /**
     * drawCurves does nothing while the tab is hidden, so showing the tab schedules a redraw 200
     * ms later on the FX thread to catch up.
     */
    @Override
    public void setTab(Tab tab) {
        super.setTab(tab);
        //显示tab刷新数据
        tab.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                scheduledExecutorService.schedule(() -> Platform.runLater(() -> {
                    drawCurves();
                }), 200, TimeUnit.MILLISECONDS);
            }

        });
    }

    /**
     * Redraws every pair of checked name and shown row; a failure in one pair is logged and the
     * remaining pairs still draw. Rows with no contract or expiration are skipped inside
     * showCurve.
     */
    private void drawCurves() {
        // tab comes from BaseDialogController through setTab; series keep their old points while
        // it is hidden.
        if (!tab.isSelected()) {
            return;
        }
        for (String name : checkedBoxes()) {
            for (Curve curve : curveListView.getItems()) {
                if (curve.getShow().isSelected()) {
                    try {
                        showCurve(curve, name);
                    } catch (Exception e) {
                        LOGGER.error("draw curve failed", e);
                    }
                }
            }
        }
    }

    /**
     * 点击曲线复选框时显示或清除对应曲线
     */
    private void initCurveCheckBox(CheckBox... checkboxs) {
        // Handlers react to mouse clicks, not to the selected property, so boxes set in code (as
        // open does) draw nothing until drawCurves runs.
        for (CheckBox checkBox : checkboxs) {
            checkBox.setOnMouseClicked(e -> {
                String name = checkBox.getText();
                // Checking draws the curve for every shown row; unchecking removes it from every
                // row, shown or not.
                if (checkBox.isSelected()) {
                    for (Curve c : curveListView.getItems()) {
                        if (!c.getShow().isSelected()) {
                            continue;
                        }
                        //过滤事件
                        switch (name) {
                            case "c.A":
                            case "c.B":
                            case "c.M":
                            case "c.L":
                            case "p.A":
                            case "p.B":
                            case "p.M":
                            case "p.L":
                            case "t.A":
                            case "t.B":
                            case "t.M": {
                                // continue here belongs to the enclosing for loop, so a row with
                                // no expiration is skipped for every listed name; any other name
                                // goes straight to showCurve.
                                if (c.getExpirationCB().getSelectionModel().getSelectedItem() == null) {
                                    continue;
                                }
                            }
                            break;
                            default:
                                break;
                        }
                        showCurve(c, name);
                    }

                } else {
                    for (Curve c : curveListView.getItems()) {
                        clearCurve(c.getId(), name);
                    }
                }
            });
        }
    }

    /**
     * Series name joins the row id and curve name; for example, row 3 with c.M gives 3-c.M.
     */
    @SuppressWarnings("all")
    private XYChart.Series<Number, Number> newSeries(int curveId, String name, List<double[]> datas) {
        XYChart.Series<Number, Number> series = new XYChart.Series<>();
        series.setName(curveId + "-" + name);
        renewSeries(series, datas);
        return series;
    }

    /**
     * Makes the series hold exactly datas while reusing its Data objects: it first drops label
     * points, then overwrites points by position, appends extras and trims the rest. Example: 5
     * points and 3 pairs rewrite points 0 to 2, index ends at 2, then points 4 and 3 are removed.
     * Empty datas leaves index at -1 and removes every point.
     */
    @SuppressWarnings("all")
    private void renewSeries(XYChart.Series<Number, Number> series, List<double[]> datas) {
        //移除标签
        Iterator<XYChart.Data<Number, Number>> iter = series.getData().iterator();
        while (iter.hasNext()) {
            XYChart.Data<Number, Number> data = iter.next();
            // Label points are the Text-noded points added by addLineText; points whose node is
            // still null, or is a StackPane, are kept for reuse.
            if (data.getNode() != null && !(data.getNode() instanceof StackPane)) {
                iter.remove();
            }
        }

        int index = -1;
        for (double[] xy : datas) {
            index++;
            if (series.getData().size() > index) {
                XYChart.Data<Number, Number> data = series.getData().get(index);
                data.setXValue(xy[0]);
                data.setYValue(xy[1]);
            } else {
                series.getData().add(new XYChart.Data<>(xy[0], xy[1]));
            }
        }
        int k;
        while ((k = series.getData().size() - 1) > index) {
            series.getData().remove(k);
        }
    }

    /**
     * A new row gets the next id, starts with nothing selected and is shown.
     */
    @FXML
    public void addCurve() {
        curveListView.getItems().add(new Curve(curveIndex.getAndIncrement()));
    }

    /**
     * Acts on the row selected in the list; nothing happens when no row is selected.
     */
    @FXML
    public void removeCurve() {
        Curve curve = curveListView.getSelectionModel().getSelectedItem();
        if (curve == null) {
            return;
        }
        removeCurve(curve);
    }

    /**
     * Removes the row's series first, then drops its option-chain subscription for the selected
     * expiration, the subscription of the contract itself and that of the pc contract, and finally
     * removes the row from the list.
     */
    private void removeCurve(Curve curve) {
        clearCurves(curve.getId());

        String oldContract = curve.getContractCB().getSelectionModel().getSelectedItem();
        if (StringUtils.isNotEmpty(oldContract)) {
            marketDataHelper.unSubscribeTopOfBookByUnderlying2(oldContract, curve.getExpirationCB().getSelectionModel().getSelectedItem());
            marketDataHelper.unSubscribeTopOfBook(oldContract);
        }

        String oldPcContract = curve.getPcContract();
        if (StringUtils.isNotEmpty(oldPcContract)) {
            marketDataHelper.unSubscribeTopOfBook(oldPcContract);
        }
        curveListView.getItems().remove(curve);
    }

    /**
     * Builds the chart with axes that do not force zero into range, plus a crosshair made of two
     * marker points that follow the mouse.
     */
    private void initCurve() {

        final NumberAxis xAxis = new NumberAxis();
        final NumberAxis yAxis = new NumberAxis();
        xAxis.setLabel(resourceBundle.getString(VolatilityCurveXAxis.STRIKE_PRICE.getValue()));
        xAxis.setForceZeroInRange(false);
        xAxis.setTickLabelFormatter(new NumberAxis.DefaultFormatter(xAxis) {
            DecimalFormat sf = new DecimalFormat("0.####");

            @Override
            public String toString(Number object) {
                String strObj = sf.format(object);
                // DecimalFormat prints tiny negatives such as -0.00001 as -0, which is shown as 0.
                if (strObj.equals("-0")) {
                    return "0";
                }
                return strObj;
            }
        });

        yAxis.setLabel(resourceBundle.getString("Volatility"));
        yAxis.setForceZeroInRange(false);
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

        this.lineChart1 = new LineChartWithMarkers<>(xAxis, yAxis);
        this.lineChart1.setAnimated(false);
        this.lineChart1.setLegendVisible(false);

        // add starting markers and config for mouse cursor
        XYChart.Data<Number, Number> mouseVerticalMarker = new XYChart.Data<>(0, 0);
        // Markers start at (0,0); afterwards only the vertical marker's x and the horizontal
        // marker's y are updated.
        this.lineChart1.setVerticalMouseMarker(mouseVerticalMarker);

        XYChart.Data<Number, Number> mouseHorizontalMarker = new XYChart.Data<>(0, 0);
        this.lineChart1.setHorizontalMouseMarker(mouseHorizontalMarker);

        // An event filter on MouseEvent.ANY sees each mouse event before child nodes do, converts
        // the scene position into each axis's local space and then into data values.
        lineChart1.addEventFilter(MouseEvent.ANY, event -> {
            Point2D mouseSceneCoords = new Point2D(event.getSceneX(), event.getSceneY());
            double x = xAxis.sceneToLocal(mouseSceneCoords).getX();
            double y = yAxis.sceneToLocal(mouseSceneCoords).getY();
            double valueX = xAxis.getValueForDisplay(x).doubleValue();
            double valueY = yAxis.getValueForDisplay(y).doubleValue();
            mouseVerticalMarker.setXValue(valueX);
            mouseHorizontalMarker.setYValue(valueY);

        });

        // The chart becomes the content of the curve1 tab.
        curve1.setContent(lineChart1);
    }

    /**
     * Opens the selection dialog owned by the parent dialog, with this controller as listener and
     * the keys of complete rows preselected; the dialog reports back through selectionApply.
     */
    @FXML
    public void selection(ActionEvent actionEvent) {
        FXMLDialog fxmlDialog = screens.selectionDialog();
        fxmlDialog.initOwner(parentDialog);
        fxmlDialog.getController().open(null, this, selectedSelectionKeys(), disabledSelectionKeys());
        changePage(fxmlDialog, true);
    }

    /**
     * Rows missing any of the four choices give a null key and are left out, so the set can be
     * empty.
     */
    @Override
    public Set<String> selectedSelectionKeys() {
        Set<String> currentSet = new HashSet<>();
        for (Curve curve : curveListView.getItems()) {
            String key = curve.selectionKey();
            if (StringUtils.isNotEmpty(key)) {
                currentSet.add(key);
            }
        }
        return currentSet;
    }

    @Override
    public Set<String> disabledSelectionKeys() {
        return null;
    }

    /**
     * Syncs rows with the dialog result by key: absent keys create rows, matched keys are taken
     * off the current map, and what remains is removed through removeCurve, which also ends its
     * subscriptions. Rows without a complete key never enter the map and are kept.
     */
    @SuppressWarnings("all")
    @Override
    public void selectionApply(List<SelectionProperty> selection) {
        Map<String, Curve> current = new HashMap<>();
        for (Curve curve : curveListView.getItems()) {
            String key = curve.selectionKey();
            if (StringUtils.isNotEmpty(key)) {
                current.put(key, curve);
            }
        }

        for (SelectionProperty sp : selection) {
            if (!current.containsKey(sp.getKey())) {
                curveListView.getItems().add(new Curve(curveIndex.getAndIncrement(), sp.getExchange(), sp.getUnderlying(),
                        sp.getContract(), sp.getExpiration()));
            } else {
                current.remove(sp.getKey());
            }
        }

        for (Curve curve : current.values()) {
            removeCurve(curve);
        }

        //排序
        List<String> selectionKeys = selection.stream().map(SelectionProperty::getKey).collect(Collectors.toList());

        // Rows follow the selection order; keys not in it, including null keys, get -1 and sort
        // first. Example: selection [K2, K1] with rows K1, K2 and an incomplete X gives X (-1), K2
        // (0), K1 (1).
        Collections.sort(curveListView.getItems(), (o1, o2) -> {
            String selectionKey1 = o1.selectionKey();
            int io1 = selectionKeys.indexOf(selectionKey1);

            String selectionKey2 = o2.selectionKey();
            int io2 = selectionKeys.indexOf(selectionKey2);

            return io1 - io2;
        });


    }

    /**
     * @return 选择的curve
     */
    private Set<String> checkedBoxes() {
        // Texts of the selected curve boxes; the set is empty when none is checked, and drawCurves
        // then draws nothing.
        HashSet set = new HashSet<>();
        if (cAChkB.isSelected()) {
            set.add(cAChkB.getText());
        }
        if (pAChkB.isSelected()) {
            set.add(pAChkB.getText());
        }
        if (cMChkB.isSelected()) {
            set.add(cMChkB.getText());
        }
        if (pMChkB.isSelected()) {
            set.add(pMChkB.getText());
        }
        if (cBChkB.isSelected()) {
            set.add(cBChkB.getText());
        }
        if (pBChkB.isSelected()) {
            set.add(pBChkB.getText());
        }
        if (cLChkB.isSelected()) {
            set.add(cLChkB.getText());
        }
        if (pLChkB.isSelected()) {
            set.add(pLChkB.getText());
        }
        if (tAChkB.isSelected()) {
            set.add(tAChkB.getText());
        }
        if (tMChkB.isSelected()) {
            set.add(tMChkB.getText());
        }
        if (tBChkB.isSelected()) {
            set.add(tBChkB.getText());
        }
        return set;
    }

    /**
     * ivm更新
     */
    @SuppressWarnings("all")
    void onIvmUpdate(PricingDto ivm) {
        // Applies new IVM pricing to rows whose selected contract and expiration equal the DTO's:
        // a changed pc contract is unsubscribed and the new one subscribed, while a first pc is
        // only subscribed. The pc contract, weight and spread then feed the ATM price in
        // showCurve, and all rows are redrawn.
        curveListView.getItems().forEach(c -> {
            if (ivm.getContract().equals(c.getContractCB().getSelectionModel().getSelectedItem())
                    && c.getExpirationCB().getSelectionModel().getSelectedItem() != null
                    && ivm.getExpiration() == c.getExpirationCB().getSelectionModel().getSelectedItem().intValue()) {
                if (StringUtils.isNotEmpty(c.getPcContract())) {
                    if (!ivm.getPcContract().equals(c.getPcContract())) { //pc合约更新了
                        marketDataManager.unSubscribeTopOfBook(c.getPcContract());
                        marketDataManager.subscribeTopOfBook(ivm.getPcContract());
                    }
                } else {
                    marketDataManager.subscribeTopOfBook(ivm.getPcContract());
                }
                c.setPcContract(ivm.getPcContract());
                c.setPcWeight(ivm.getPcWeight());
                c.setPcSpread(ivm.getPcSpread());
            }
        });

        drawCurves();
    }

    /**
     * 重置spinner值
     *
     * @param spinner
     * @param val
     */
    private void resetSpinnerValue(Spinner spinner, double val) {
        // Stores the value in the saved map, creating the entry if missing, then shows it in the
        // spinner.
        spinnerSavedValue.computeIfAbsent(spinner, k -> new AtomicDouble()).set(val);
        ( spinner).getValueFactory().setValue(val);
    }


    /**
     * 显示曲线
     *
     * @param curve 曲线
     * @param name  curve的名称
     */
    private void showCurve(Curve curve, String name) {
        // Draws or updates one series for one row and one curve name; nothing happens until both
        // contract and expiration are chosen.
        if (curve.getContractCB().getSelectionModel().getSelectedItem() == null || curve.getExpirationCB().getSelectionModel().getSelectedItem() == null) {
            return;
        }
        VolatilityCurveXAxis xAxis = VolatilityCurveXAxis.get(xAxisCB.getSelectionModel().getSelectedItem());
        assert xAxis != null;

        lineChart1.getXAxis().setLabel(resourceBundle.getString(xAxis.getValue()));

        // ATM price of the pc contract. Example: base price 100, weight 1 and spread 0.5 give
        // 100.5.
        double atm = pricingManager.basePrice(curve.getPcContract()) * curve.getPcWeight() + curve.getPcSpread();
        // Each element is an [x, y] pair, x a strike and y a volatility, as the filters below read
        // them.
        List<double[]> formatData = pricingManager.getFormatVols(curve.getContractCB().getSelectionModel().getSelectedItem(),
                curve.getExpirationCB().getSelectionModel().getSelectedItem(),
                VolatilityCurve.get(name));

        //转成对数价值度
        for (double[] xy : formatData) {
            double xVal = xy[0];
            // In log-moneyness mode x is converted in place; an ATM that is NaN, infinite or zero
            // aborts the draw and leaves any existing series unchanged.
            if (xAxis == VolatilityCurveXAxis.LOG_MONEYNESS) {
                if (!Double.isNaN(atm) && !Double.isInfinite(atm) && atm != 0) {
                    xVal = WingVolatility.strikePriceToLogMoneyness(xVal, atm);
                    xy[0] = xVal;
                } else {
                    return;
                }
            }
        }

        //平值过滤
        double logmoneynessFilter = spinnerSavedValue.get(logmoneynessFilterTF).doubleValue();
        // The ATM band applies only with a usable ATM; in strike mode without one, every strike
        // passes.
        if (!Double.isNaN(atm) && atm != 0 && !Double.isInfinite(atm)) {

            //逐vol过滤
            if (xAxis == VolatilityCurveXAxis.STRIKE_PRICE) {
                // In strike mode the band is turned into strike bounds by converting -filter and
                // +filter back to strikes around ATM.
                double lower = WingVolatility.logMoneynessToStrikePrice(-logmoneynessFilter, atm);
                double upper = WingVolatility.logMoneynessToStrikePrice(logmoneynessFilter, atm);
                formatData = formatData.stream()
                        .filter(k -> k[0] >= lower && k[0] <= upper)
                        .collect(Collectors.toList());
            } else if (xAxis == VolatilityCurveXAxis.LOG_MONEYNESS) {
                // Example: filter 0.2 keeps x = -0.15 and x = 0.2 and drops x = 0.25.
                formatData = formatData.stream()
                        .filter(k -> k[0] >= -logmoneynessFilter && k[0] <= logmoneynessFilter)
                        .collect(Collectors.toList());
            }
        }

        //波动率展示范围过滤
        double volDispRangeUpper = spinnerSavedValue.get(volDispRangeUpperTF).doubleValue();
        double volDispRangeLower = spinnerSavedValue.get(volDispRangeLowerTF).doubleValue();
        // Example: lower 0.1 and upper 0.8 keep y = 0.8 and drop y = 0.85.
        formatData = formatData.stream()
                .filter(k -> k[1] >= volDispRangeLower && k[1] <= volDispRangeUpper)
                .collect(Collectors.toList());

        //显示
        if (seriesMap.computeIfAbsent(curve.getId(), (k) -> new ConcurrentHashMap<>()).containsKey(name)) {
            // An existing series is updated in place; the label point is added again after
            // renewSeries strips the old one.
            @SuppressWarnings("unchecked")
            XYChart.Series<Number, Number> series = seriesMap.get(curve.getId()).get(name);
            renewSeries(series, formatData);
            addLineText(series.getData(), name, curve.getPcContract());
        } else {
            // A new series is registered in seriesMap, added to the chart and then styled from
            // CURVE_STYLE_CLASS.
            XYChart.Series<Number, Number> series = newSeries(curve.getId(), name, formatData);
            addLineText(series.getData(), name, curve.getPcContract());
            seriesMap.computeIfAbsent(curve.getId(), (k) -> new ConcurrentHashMap<>()).put(name, series);
            this.lineChart1.getData().add(series);
            String styleClass = CURVE_STYLE_CLASS.get(VolatilityCurve.get(name));
            lineChart1.setSeriesStyle(series, styleClass);
        }
    }

    /**
     * 标记合约
     *
     * @param data    曲线数据
     * @param name    曲线名称
     * @param product 标记的合约
     */
    @SuppressWarnings("all")
    private void addLineText(List<XYChart.Data<Number, Number>> data, String name, String product) {
        // Only mid curves (C_M, P_M, T_M) get a label: an extra point copying the first point's x
        // and y and carrying a Text node with the pc contract. An empty series gets no label.
        VolatilityCurve volatilityCurve = VolatilityCurve.get(name);
        if (volatilityCurve == VolatilityCurve.C_M ||
                volatilityCurve == VolatilityCurve.P_M ||
                volatilityCurve == VolatilityCurve.T_M) {
            XYChart.Data<Number, Number> firstData = data.size() > 0 ? data.get(0) : null;
            if (firstData != null) {
                XYChart.Data<Number, Number> newData = new XYChart.Data<>(firstData.getXValue().doubleValue(), firstData.getYValue());
                Text label = new Text(product);
                // Shifting the text right by half its width and up by half its height places it
                // beside the point rather than centred on it.
                label.setTranslateX(label.getLayoutBounds().getWidth() / 2.0);
                label.setTranslateY(-label.getLayoutBounds().getHeight() / 2.0);
                newData.setNode(label);
                data.add(newData);
            }
        }
    }

    /**
     * Removes every series of one row from the chart and drops the row's entry; an unknown id
     * leaves seriesMap as it was.
     */
    @SuppressWarnings("all")
    private void clearCurves(int id) {
        seriesMap.computeIfAbsent(id, (k) -> new ConcurrentHashMap<>()).forEach((key, value) -> {
            if (value != null) {
                this.lineChart1.getData().remove(value);
            }
        });
        seriesMap.remove(id);

    }

    /**
     * computeIfAbsent makes sure the inner map exists, so seriesMap.get(id) on the last line is
     * not null.
     */
    @SuppressWarnings("all")
    private void clearCurve(int id, String name) {
        XYChart.Series series = seriesMap.computeIfAbsent(id, (k) -> new ConcurrentHashMap<>()).get(name);
        if (series != null) {
            this.lineChart1.getData().remove(series);
        }
        seriesMap.get(id).remove(name);
    }

    /**
     * Saves a default IVM pricing for the row and skips rows with no selected expiration; the
     * expiration task calls it when no pricing is stored for the contract.
     */
    private void saveIvmParam(VolatilityAnalysisController.Curve curve) {
        if (curve.getExpirationCB().getSelectionModel() == null
                || curve.getExpirationCB().getSelectionModel().getSelectedIndex() < 0) {
            return;
        }
        pricingManager.savePricing(getIvm(curve), PricingType.IVM, false);
    }

    /**
     * Builds that default from the row's own choices: the pc side repeats the row's exchange,
     * underlying and contract, both sides price at BID, and interest rate, weight and spread are
     * the config fields' initial values. Expects an underlying to be selected, since getProductId
     * is called on it.
     */
    private PricingDto getIvm(VolatilityAnalysisController.Curve curve) {
        PricingDto ipd = new PricingDto();

        ipd.setUserId(processEngine.getUserId());

        ipd.setType(PricingType.IVM);

        ipd.setExchange(curve.getExchangeCB().getSelectionModel().getSelectedItem());

        ProductDataDto productDataDto = curve.getUnderlyingCB().getSelectionModel().getSelectedItem();
        ipd.setUnderlying(productDataDto.getProductId());

        ipd.setContract(curve.getContractCB().getSelectionModel().getSelectedItem());

        ipd.setExpiration(curve.getExpirationCB().getSelectionModel().getSelectedItem());

        ipd.setCallPriceType(PricingPriceType.BID);

        ipd.setPutPriceType(PricingPriceType.BID);

        ipd.setInterestRate(baseManager.getConfigFieldLimit(ConfigField.IVM_INTEREST_RATE).getInitialValue());

        ipd.setPcExchange(curve.getExchangeCB().getSelectionModel().getSelectedItem());

        ProductDataDto pcUnderlying = curve.getUnderlyingCB().getSelectionModel().getSelectedItem();
        ipd.setPcUnderlying(pcUnderlying.getProductId());

        ipd.setPcContract(curve.getContractCB().getSelectionModel().getSelectedItem());

        ipd.setPcWeight(baseManager.getConfigFieldLimit(ConfigField.IVM_WEIGHT).getInitialValue());

        ipd.setPcSpread(baseManager.getConfigFieldLimit(ConfigField.IVM_SPREAD).getInitialValue());

        ipd.setPcCallPriceType(PricingPriceType.BID);

        ipd.setPcPutPriceType(PricingPriceType.BID);

        return ipd;
    }

    /**
     * Restores a saved window: spinners first, then curve boxes, then rows, and finally one
     * explicit draw, because setting the boxes' properties runs no click handler.
     */
    @SuppressWarnings("all")
    @Override
    public void open(StringBuilder stringBuilder, Object... param) {
        super.open(stringBuilder, param);
        if (param != null && param.length > 0) {
            // param[0] is expected to be a VolatilityAnalysisWindowParam; other params are
            // ignored.
            VolatilityAnalysisWindowParam windowParam = (VolatilityAnalysisWindowParam) param[0];
            if (windowParam != null) {
                //刷新间隔
                resetSpinnerValue(refreshIntervalTF, windowParam.getRefreshInterval());
                // refreshCurves runs right after the interval is reset, so the schedule uses the
                // restored period.
                refreshCurves();

                //展示的波动率上限
                resetSpinnerValue(volDispRangeUpperTF, windowParam.getVolDispRangeUpper());

                //展示的波动率下限
                resetSpinnerValue(volDispRangeLowerTF, windowParam.getVolDispRangeLower());

                //平值附近的过滤幅度
                resetSpinnerValue(logmoneynessFilterTF, windowParam.getLogmoneynessFilter());

                //曲线
                cAChkB.selectedProperty().setValue(windowParam.isCA());
                pAChkB.selectedProperty().setValue(windowParam.isPA());
                cMChkB.selectedProperty().setValue(windowParam.isCM());
                pMChkB.selectedProperty().setValue(windowParam.isPM());
                cBChkB.selectedProperty().setValue(windowParam.isCB());
                pBChkB.selectedProperty().setValue(windowParam.isPB());
                cLChkB.selectedProperty().setValue(windowParam.isCL());
                pLChkB.selectedProperty().setValue(windowParam.isPL());
                tAChkB.selectedProperty().setValue(windowParam.isTA());
                tMChkB.selectedProperty().setValue(windowParam.isTM());
                tBChkB.selectedProperty().setValue(windowParam.isTB());

                //展示的合约
                List<VolatilityAnalysisWindowParam.AnalysisContractParam> contractList = windowParam.getContractList();
                if (!CollectionUtils.isEmpty(contractList)) {
                    for (int i = 0; i < contractList.size(); i++) {
                        VolatilityAnalysisWindowParam.AnalysisContractParam contractParam = contractList.get(i);
                        addCurve();
                        // addCurve appends, so get(i) is the new row only when the list was empty
                        // before open.
                        Curve curve = curveListView.getItems().get(i);

                        String exchange = contractParam.getExchange();
                        if (StringUtils.isNotEmpty(exchange)) {
                            // Each select fires that combo's listener at once, which fills the
                            // next combo, so selection must go exchange, underlying, contract,
                            // expiration; selecting the expiration starts the subscription and the
                            // pricing fetch.
                            curve.getExchangeCB().getSelectionModel().select(exchange);
                            // Underlying is looked up by product id; an unknown id stops restoring
                            // at the exchange.
                            ProductDataDto underlying = InstrumentManager.getInstrument(contractParam.getUnderlying());
                            if (underlying != null) {
                                curve.getUnderlyingCB().getSelectionModel().select(underlying);
                                String contract = contractParam.getContract();
                                if (StringUtils.isNotEmpty(contract)) {
                                    curve.getContractCB().getSelectionModel().select(contract);
                                    Integer expiration = contractParam.getExpiration();
                                    if (expiration != null) {
                                        curve.getExpirationCB().getSelectionModel().select(expiration);
                                    }
                                }
                            }
                        }
                        // Setting the property directly runs no click handler, so no series are
                        // cleared here.
                        curve.getShow().selectedProperty().set(contractParam.isShow());
                    }
                }

                drawCurves();
            }
        }
    }

    /**
     * Mirror of open: each row is recorded only down to its first unset level, and the show flag
     * is always stored.
     */
    @Override
    public WindowParam getParamEntity() {
        VolatilityAnalysisWindowParam winParam = new VolatilityAnalysisWindowParam();

        //刷新间隔
        winParam.setRefreshInterval(spinnerSavedValue.get(refreshIntervalTF).intValue());

        //展示的波动率上限
        winParam.setVolDispRangeUpper(spinnerSavedValue.get(volDispRangeUpperTF).doubleValue());

        //展示的波动率下限
        winParam.setVolDispRangeLower(spinnerSavedValue.get(volDispRangeLowerTF).doubleValue());

        //平值附近的过滤幅度
        winParam.setLogmoneynessFilter(spinnerSavedValue.get(logmoneynessFilterTF).doubleValue());

        //曲线
        winParam.setCA(cAChkB.isSelected());
        winParam.setPA(pAChkB.isSelected());
        winParam.setCM(cMChkB.isSelected());
        winParam.setPM(pMChkB.isSelected());
        winParam.setCB(cBChkB.isSelected());
        winParam.setPB(pBChkB.isSelected());
        winParam.setCL(cLChkB.isSelected());
        winParam.setPL(pLChkB.isSelected());
        winParam.setTA(tAChkB.isSelected());
        winParam.setTM(tMChkB.isSelected());
        winParam.setTB(tBChkB.isSelected());

        //展示的合约
        List<VolatilityAnalysisWindowParam.AnalysisContractParam> patamList = new ArrayList<>();
        for (Curve curve : curveListView.getItems()) {
            VolatilityAnalysisWindowParam.AnalysisContractParam contractParam = new VolatilityAnalysisWindowParam.AnalysisContractParam();
            String exchange = curve.getExchangeCB().getSelectionModel().getSelectedItem();
            if (StringUtils.isNotEmpty(exchange)) {
                contractParam.setExchange(exchange);
                ProductDataDto underlying = curve.getUnderlyingCB().getSelectionModel().getSelectedItem();
                if (underlying != null) {
                    contractParam.setUnderlying(underlying.getProductId());
                    String contract = curve.getContractCB().getSelectionModel().getSelectedItem();
                    if (StringUtils.isNotEmpty(contract)) {
                        contractParam.setContract(contract);
                        Integer expiration = curve.getExpirationCB().getSelectionModel().getSelectedItem();
                        if (expiration != null) {
                            contractParam.setExpiration(expiration);
                        }
                    }
                }
            }
            contractParam.setShow(curve.getShow().isSelected());
            patamList.add(contractParam);
        }
        winParam.setContractList(patamList);

        return winParam;
    }

    /**
     * Cancelling the future and shutting the scheduler down stops the periodic draw and any
     * pending delayed draws; each row's contract, option-chain and pc subscriptions are then
     * dropped.
     */
    @Override
    public void closeWindow() {
        super.closeWindow();
        if (scheduledFuture != null && !scheduledFuture.isCancelled()) {
            scheduledFuture.cancel(true);
        }
        scheduledExecutorService.shutdownNow();

        curveListView.getItems().forEach(c -> {
            String contract = c.getContractCB().getSelectionModel().getSelectedItem();
            if (StringUtils.isNotEmpty(contract)) {
                marketDataHelper.unSubscribeTopOfBookByUnderlying2(contract, c.getExpirationCB().getSelectionModel().getSelectedItem());
                marketDataHelper.unSubscribeTopOfBook(contract);
            }
            if (StringUtils.isNotEmpty(c.getPcContract())) {
                marketDataManager.unSubscribeTopOfBook(c.getPcContract());
            }
        });
    }

    /**
     * One list row: its own pane with four cascading combo boxes and a show box, plus the pc
     * contract, weight and spread from which showCurve computes ATM. Being an inner class, its
     * listeners use the controller's managers, resourceBundle and drawing methods.
     */
    class Curve {
        private int id;
        private Pane p;
        private Label Exchange;
        private Label Underlying;
        private Label Contract;
        private Label Expiration;
        private ComboBox<String> exchangeCB;
        private ComboBox<ProductDataDto> underlyingCB;
        private ComboBox<String> contractCB;
        private ComboBox<Integer> expirationCB;
        private CheckBox show;
        /**
         * Contract whose price gives ATM, set from stored pricing, from the row's own contract or
         * by onIvmUpdate.
         */
        private String pcContract;
        private double pcWeight;
        private double pcSpread;
        /**
         * Reference to the row for use inside the task's anonymous class, where this means the
         * task.
         */
        private Curve self;

        /**
         * Used by selectionApply; each select fires the cascade that fills the next combo, so each
         * lookup finds the items loaded by the step before. A value not found selects null, and an
         * expiration of 0 or less is left unset.
         */
        public Curve(int id, String exchange, String underlying, String contract, int expiration) {
            this(id);
            if (StringUtils.isNotEmpty(exchange)) {
                exchangeCB.getSelectionModel().select(exchangeCB.getItems().stream().filter(k -> k.equals(exchange)).findFirst().orElse(null));
            }
            if (StringUtils.isNotEmpty(underlying)) {
                underlyingCB.getSelectionModel().select(underlyingCB.getItems().stream().filter(k -> k.getProductId().equals(underlying)).findFirst().orElse(null));
            }
            if (StringUtils.isNotEmpty(contract)) {
                contractCB.getSelectionModel().select(contractCB.getItems().stream().filter(k -> k.equals(contract)).findFirst().orElse(null));
            }
            if (expiration > 0) {
                expirationCB.getSelectionModel().select(Integer.valueOf(expiration));
            }
        }

        /**
         * Loads a new pane per row, looks up its controls by id, sets localized labels and wires
         * the cascade: exchange fills underlyings, underlying fills contracts, contract moves
         * subscriptions and fills expirations, and expiration fetches pricing and theo vols.
         */
        @SuppressWarnings("all")
        public Curve(int id) {
            try {
                p = FXMLLoader.load(FxmlBeanConfiguration.class.getResource("volatilityCurve.fxml"));
                exchangeCB = (ComboBox<String>) p.lookup("#exchangeCB");
                underlyingCB = (ComboBox<ProductDataDto>) p.lookup("#underlyingCB");
                contractCB = (ComboBox<String>) p.lookup("#contractCB");
                expirationCB = (ComboBox<Integer>) p.lookup("#expirationCB");
                show = (CheckBox) p.lookup("#show");

                Exchange = (Label) p.lookup("#Exchange");
                Underlying = (Label) p.lookup("#Underlying");
                Contract = (Label) p.lookup("#Contract");
                Expiration = (Label) p.lookup("#Expiration");

                // Label texts come from the controller's resourceBundle.
                Exchange.setText(resourceBundle.getString("exchange"));
                Underlying.setText(resourceBundle.getString("underlying"));
                Contract.setText(resourceBundle.getString("Contract"));
                Expiration.setText(resourceBundle.getString("Expiration"));

            } catch (IOException e1) {
                e1.printStackTrace();
            }

            this.id = id;
            this.self = this;

            //交易所
            assert exchangeCB != null;
            exchangeCB.setItems(exchangeList);
            exchangeCB.setConverter(ConverterFactory.getExchangeConverter());
            // Each change clears the underlying items and, for a non-null exchange, refills them.
            exchangeCB.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
                underlyingCB.getItems().clear();
                if (newValue != null) {
                    underlyingCB.getItems().addAll(InstrumentManager.getUnderlyingByExchange(newValue));
                    underlyingCB.show();
                    underlyingCB.hide();
                }
            });

            //标的
            underlyingCB.setItems(FXCollections.observableArrayList());
            underlyingCB.setConverter(new ProductDataConverter(resourceBundle));
            // Contracts are sorted in natural order after loading.
            underlyingCB.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
                contractCB.getItems().clear();
                if (newValue != null) {
                    contractCB.getItems().addAll(InstrumentManager.getUnderlying2ByUnderlying(newValue.getProductId()));
                    contractCB.getItems().sort(Comparator.naturalOrder());
                    contractCB.show();
                    contractCB.hide();
                }
            });

            //合约
            contractCB.setItems(FXCollections.observableArrayList());
            contractCB.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
                // The old contract's options were taken for the expiration picked before the clear.
                Integer oldExpiration = expirationCB.getSelectionModel().getSelectedItem();
                //清空数据
                expirationCB.getItems().clear();

                //清空订阅
                if (oldValue != null) {
                    // The old contract's option chain is unsubscribed for the expiration read
                    // before the clear, and then the old contract itself.
                    marketDataHelper.unSubscribeTopOfBookByUnderlying2(oldValue, oldExpiration);
                    marketDataHelper.unSubscribeTopOfBook(oldValue);
                }
                //重新订阅
                if (newValue != null) {
                    // The new contract is subscribed, and its expirations load in ascending order.
                    marketDataHelper.subscribeTopOfBook(newValue);
                    expirationCB.getItems().addAll(InstrumentManager.getOptionExpirationByUnderlying2(newValue));
                    expirationCB.getItems().sort(Comparator.naturalOrder());
                }
            });


            //到期日
            expirationCB.setItems(FXCollections.observableArrayList());
            expirationCB.setConverter(new MaturityDateConverter());
            // A null value (from clearing) is ignored; otherwise the option chain for contract and
            // expiration is subscribed, IVM pricing is fetched in the background and theo vols are
            // requested.
            expirationCB.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
                if (newValue == null) {
                    return;
                }
                marketDataHelper.subscribeTopOfBookByUnderlying2(contractCB.getSelectionModel().getSelectedItem(), newValue);

                // call runs on a background thread through processEngine, while succeeded runs on
                // the JavaFX thread per Task rules, where the pc fields are set.
                Task<PricingDto> task = new FRTask<PricingDto>() {

                    @Override
                    protected void failed() {
                        super.failed();
                    }

                    @Override
                    protected void succeeded() {
                        super.succeeded();
                        PricingDto pricingDto = this.getValue();
                        if (pricingDto != null) {
                            // Stored pricing found: its pc contract, weight and spread are adopted
                            // and that contract is subscribed.
                            pcContract = pricingDto.getPcContract();
                            pcWeight = pricingDto.getPcWeight();
                            pcSpread = pricingDto.getPcSpread();
                            marketDataHelper.subscribeTopOfBook(pcContract);
                        } else {
                            // No stored pricing: the row's own contract is used with config
                            // defaults, which are then saved; the local pcContract shadows the
                            // field, so values go through self's setters.
                            String pcContract = contractCB.getSelectionModel().getSelectedItem();
                            self.setPcContract(pcContract);
                            self.setPcWeight(baseManager.getConfigFieldLimit(ConfigField.IVM_WEIGHT).getInitialValue());
                            self.setPcSpread(baseManager.getConfigFieldLimit(ConfigField.IVM_SPREAD).getInitialValue());
                            saveIvmParam(self);
                        }
                        scheduledExecutorService.schedule(() -> Platform.runLater(() -> drawCurves()),
                                1000,
                                TimeUnit.MILLISECONDS);

                    }

                    @Override
                    protected PricingDto call() {
                        // Pricing is keyed by the contract selected when the task runs.
                        return pricingManager.getPricing(contractCB.getSelectionModel().getSelectedItem(), PricingType.IVM);
                    }
                };
                processEngine.runAsyncOnBackground(task);

                // Expects an underlying to be selected, since its product id is read here.
                pricingManager.getTheoVols(underlyingCB.getSelectionModel().getSelectedItem().getProductId(),
                        contractCB.getSelectionModel().getSelectedItem(),
                        newValue);
            });

            //显示
            show.setOnMouseClicked(e -> {
                // A click always clears this row's series; when the row is now shown and complete,
                // each checked curve is drawn again.
                clearCurves(id);
                if (show.isSelected()) {
                    if (StringUtils.isEmpty(contractCB.getSelectionModel().getSelectedItem()) || expirationCB.getSelectionModel().getSelectedItem() == null) {
                        return;
                    }
                    for (String name : checkedBoxes()) {
                        showCurve(this, name);
                    }
                }
            });

            // Set in code, so the click handler does not run; new rows start shown.
            show.setSelected(true);
        }

        /**
         * Null unless all four levels are selected; otherwise built by
         * SelectionController.genSelectionKey from exchange, underlying product id, contract and
         * expiration.
         */
        public String selectionKey() {

            if (exchangeCB.getSelectionModel().getSelectedIndex() < 0
                    || underlyingCB.getSelectionModel().getSelectedIndex() < 0
                    || contractCB.getSelectionModel().getSelectedIndex() < 0
                    || expirationCB.getSelectionModel().getSelectedIndex() < 0) {
                return null;
            }

            return SelectionController.genSelectionKey(exchangeCB.getSelectionModel().getSelectedItem(),
                    underlyingCB.getSelectionModel().getSelectedItem().getProductId(),
                    contractCB.getSelectionModel().getSelectedItem(),
                    expirationCB.getSelectionModel().getSelectedItem());

        }

        public Pane getP() {
            return p;
        }

        public int getId() {
            return id;
        }

        ComboBox<String> getExchangeCB() {
            return exchangeCB;
        }

        ComboBox<ProductDataDto> getUnderlyingCB() {
            return underlyingCB;
        }

        ComboBox<String> getContractCB() {
            return contractCB;
        }

        ComboBox<Integer> getExpirationCB() {
            return expirationCB;
        }

        String getPcContract() {
            return pcContract;
        }

        double getPcWeight() {
            return pcWeight;
        }

        double getPcSpread() {
            return pcSpread;
        }

        void setPcContract(String pcContract) {
            this.pcContract = pcContract;
        }

        void setPcWeight(double pcWeight) {
            this.pcWeight = pcWeight;
        }

        void setPcSpread(double pcSpread) {
            this.pcSpread = pcSpread;
        }

        public CheckBox getShow() {
            return show;
        }
    }

    /**
     * Shows the row's own pane as the cell graphic; an empty or null item clears the graphic so a
     * reused cell does not keep another row's pane.
     */
    @SuppressWarnings("all")
    private static class HandleCurve extends ListCell<VolatilityAnalysisController.Curve> {
        HandleCurve() {
        }

        @Override
        protected void updateItem(VolatilityAnalysisController.Curve item, boolean empty) {
            super.updateItem(item, empty);
            if (!empty && item != null) {
                setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                setGraphic(item.getP());
            } else {
                setGraphic(null);
            }

        }
    }
}
