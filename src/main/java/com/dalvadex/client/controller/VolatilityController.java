package com.dalvadex.client.controller;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.util.concurrent.AtomicDouble;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.dalvadex.client.controls.LineChartWithMarkers;
import com.dalvadex.client.core.BaseDialogController;
import com.dalvadex.client.core.FXMLDialog;
import com.dalvadex.client.core.StageWindow;
import com.dalvadex.client.engine.ProcessEngine;
import com.dalvadex.client.engine.view.ControllerDispatcher;
import com.dalvadex.client.engine.view.MarketDataHelper;
import com.dalvadex.client.manager.ConfigManager;
import com.dalvadex.client.manager.MarketDataManager;
import com.dalvadex.client.manager.PositionManager;
import com.dalvadex.client.manager.PricingManager;
import com.dalvadex.client.manager.RestManagement;
import com.dalvadex.client.manager.WarnMessageManager;
import com.dalvadex.client.model.enums.VolatilityCurve;
import com.dalvadex.client.model.user.PortfolioProperty;
import com.dalvadex.client.model.window.VolatilityWindowParam;
import com.dalvadex.common.model.constant.ConfigField;
import com.dalvadex.common.model.dto.ProductDataDto;
import com.dalvadex.common.model.dto.UserDto;
import com.dalvadex.common.model.dto.VolSettingAndOffset;
import com.dalvadex.common.service.product.InstrumentManager;
import java.text.DecimalFormat;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.stream.Collectors;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.fxml.FXML;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;

import javax.annotation.Resource;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

public class VolatilityController extends BaseDialogController {
    private static final Logger LOGGER = LoggerFactory.getLogger(VolatilityController.class);

    @FXML
    public StackPane curve1;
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
    public Spinner<Double> ivmNearest;
    @FXML
    public Spinner<Double> vmWeight;
    @FXML
    public Spinner<Double> vmSpread;
    @FXML
    public AnchorPane marketDataTV;

    @FXML
    public Spinner<Double> alphaTF;
    @FXML
    public Spinner<Double> referencePriceTF;
    @FXML
    public Spinner<Double> SSRTF;
    @FXML
    public Spinner<Double> refreshIntervalTF;
    @FXML
    public ComboBox<String> xAxisCB;
    @FXML
    public Spinner<Double> logmoneynessFilterTF;
    @FXML
    public Spinner<Double> volDispRangeUpperTF;
    @FXML
    public Spinner<Double> volDispRangeLowerTF;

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

    @FXML
    public CheckBox cAChkB;
    @FXML
    public CheckBox pAChkB;
    @FXML
    public CheckBox tAChkB;

    @FXML
    public CheckBox cMChkB;
    @FXML
    public CheckBox pMChkB;
    @FXML
    public CheckBox tMChkB;

    @FXML
    public CheckBox cBChkB;
    @FXML
    public CheckBox pBChkB;
    @FXML
    public CheckBox tBChkB;

    @FXML
    public CheckBox cLChkB;
    @FXML
    public CheckBox pLChkB;

    @FXML
    public CheckBox hMChkB;

    @FXML
    public Label message;
    @FXML
    public CheckBox link;
    @FXML
    public Label interestRate;

    public Button mark1;
    public Button mark2;
    public Button mark3;

    public CheckBox chkMark1;
    public CheckBox chkMark2;
    public CheckBox chkMark3;

    public Label labelMark1;
    public Label labelMark2;
    public Label labelMark3;

    public Button fittingInterestBtn;
    public Button fittingBtn;
    public Button fittingSaveBtn;
    public Button fittingDiscardBtn;

    public AnchorPane volatilityCurvePane;
    private LineChartWithMarkers<Number, Number> lineChart1;
    private LineChartWithMarkers<Number, Number> greeksChart;
    private static final Color GREEKS_LINE_COLOR = new Color(0.6705882352941176, 0.6705882352941176, 0.6705882352941176, 1);
    /**
     * Up to six decimals with trailing zeros dropped. For example, 2.5 formats as "2.5" and
     * 1.2345678 as "1.234568".
     */
    private static DecimalFormat DECIMAL_FORMAT = new DecimalFormat("0.######");

    @FXML
    public ComboBox<UserDto> user;
    @FXML
    public ComboBox<PortfolioProperty> portfolio;

    public RadioButton showCharDelta;
    public RadioButton showCharVega;
    public RadioButton showCharGamma;
    public RadioButton showCharTheta;

    public CheckBox showGreeksCurve;
    public ToggleGroup greeksToggleGroup;

    private FXMLDialog marketDataTVDialog;
    private static final String MY_CHK = "myChk";
    /**
     * Ties each spinner to the config field it edits.
     */
    private final Map<Spinner<Double>, ConfigField> fieldBinding = new HashMap<>();
    private final ObservableList<String> exchangeList = FXCollections.observableArrayList();
    private ObjectMapper mapper = new ObjectMapper();

    @Resource
    private ConfigManager baseManager;
    @Resource
    private RestManagement restManagement;
    @Resource
    private ProcessEngine processEngine;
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
    @Resource
    private PositionManager positionManager;


    private VolSettingAndOffset volSettingAndOffset;

    private VolatilityWindowParam param = new VolatilityWindowParam();
    private double wingLine1;
    private double wingLine2;
    private double wingLine3;
    private double wingLine4;
    private String[] pcSet = new String[]{null, null};

    private final Map<VolatilityCurve, CheckBox> checkboxMap = new HashMap<>();
    /**
     * The ask/bid variants of a curve share one style class, and all three mark curves share
     * "markIV", so they are drawn alike.
     */
    private static final Map<VolatilityCurve, String> CURVE_STYLE_CLASS = new HashMap<VolatilityCurve, String>() {
        {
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

            put(VolatilityCurve.TEMP_T_A, "tempIV");
            put(VolatilityCurve.TEMP_T_B, "tempIV");
            put(VolatilityCurve.TEMP_T_M, "tempIV");
            put(VolatilityCurve.H_M, "hMidIV");
            put(VolatilityCurve.TEMP_H_M, "tempHIV");
            put(VolatilityCurve.MK_1, "markIV");
            put(VolatilityCurve.MK_2, "markIV");
            put(VolatilityCurve.MK_3, "markIV");

        }
    };

    private static final String MARKER_F_ATM = "f_atm";
    private static final String MARKER_F_REF = "f_ref";
    private static final String MARKER_F_SYN = "f_syn";
    private static final String MARKER_WING_1 = "wing_line1";
    private static final String MARKER_WING_2 = "wing_line2";
    private static final String MARKER_WING_3 = "wing_line3";
    private static final String MARKER_WING_4 = "wing_line4";

    private Map<Spinner, AtomicDouble> spinnerSavedValue = new ConcurrentHashMap<>();
    /**
     * This field is static, so every controller instance shares one named thread. Scheduled tasks
     * run one at a time and never on the JavaFX application thread.
     */
    private static ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor(
            new ThreadFactoryBuilder().setNameFormat("refresh Curve").build());
    private ScheduledFuture scheduledFuture;
    /**
     * Insertion order is kept.
     */
    private Set<String> seriesSet = new LinkedHashSet<>();
    /**
     * Keyed by the MARKER_* names below.
     */
    private Map<String, XYChart.Data<Number, Number>> markers = new ConcurrentHashMap<>();
    private BooleanProperty isIvmIrAndPmIrSame = new SimpleBooleanProperty();
    private String lastWingVolKey;
    private String lastWingVolHKey;
    private MarketDataTVController marketDataTVController;
    private double wingVolAtm;
    private FilteredList<PortfolioProperty> portfolioFiltedList;
    private boolean waitIvmDataDrawCurves = false;
    private final double yAxisWidth = 50.0;
    private boolean fitting = false;
    private int FITTING_MAX_TIME = 30;
    private long lastFittingVmTime;

    public VolatilityController() {
        // Unknown JSON properties are ignored, so payloads carrying extra fields still deserialize
        // instead of throwing.
        this.mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    @Override
    public void start() {
        // initTableView must run before open, which uses the table dialog and controller it
        // creates. refreshCurves comes last so it draws with the spinners, combo boxes, checkboxes
        // and chart already set up.
        initData();
        initSpinners();
        initComboBox();
        initCheckboxs();
        initTableView();
        initCurve();
        initButton();
        refreshCurves();
    }

    @Override
    @SafeVarargs
    public final <T> void open(StringBuilder stringBuilder, T... param) {
        super.open(stringBuilder, param);
        // Only the first argument is read, and it must be a VolatilityWindowParam or the cast
        // throws.
        if (param != null && param.length > 0) {
            loadParam((VolatilityWindowParam) param[0]);
        }
        // Reads this.param, which is either the one just loaded or the default instance. Both
        // marketDataTVController and marketDataTVDialog are set in initTableView, so that must
        // have run before this.
        marketDataTVController.initColumnSort((List) this.param.getChildrenColumnSort().get(StageWindow.MARKET_DATA_TV.name()));
        marketDataTVDialog.getController().setParentDialog(parentDialog);
    }

    private void initButton() {
        fittingInterestBtn.setOnMouseClicked(e -> _lambda$initButton$0(e));
        fittingBtn.setOnMouseClicked(e -> _lambda$initButton$1(e));
        fittingSaveBtn.setOnMouseClicked(e -> _lambda$initButton$2(e));
        fittingDiscardBtn.setOnMouseClicked(e -> _lambda$initButton$3(e));

        // The binding recomputes whenever isIvmIrAndPmIrSame changes. The label turns red while
        // the two rates differ and goes back to black when they match.
        interestRate.textFillProperty().bind(new ObjectBinding<Paint>() {
            {
                super.bind(isIvmIrAndPmIrSame);
            }

            @Override
            protected Paint computeValue() {
                if (isIvmIrAndPmIrSame.get()) {
                    return Color.BLACK;
                }
                return Color.RED;
            }
        });

        mark1.setOnMouseClicked(e -> _lambda$initButton$4(e));
        mark2.setOnMouseClicked(e -> _lambda$initButton$5(e));
        mark3.setOnMouseClicked(e -> _lambda$initButton$6(e));
    }

    private void loadParam(VolatilityWindowParam param) {
        if (param == null) {
            return;
        }
        this.param = param;
        if (StringUtils.isNotEmpty(param.getExchange())) {
            exchangeCB.getSelectionModel().select(param.getExchange());
            if (StringUtils.isNotEmpty(param.getUnderlying())) {
                // Matched by product id; if nothing matches, the selection becomes null.
                underlyingCB.getSelectionModel().select(underlyingCB.getItems().stream().filter(k -> k.getProductId().equals(param.getUnderlying())).findFirst().orElse(null));
                // Contract and expiration are restored only together, and only for a positive
                // expiration.
                if (StringUtils.isNotEmpty(param.getContract()) && param.getExpiration() > 0) {
                    ProductDataDto productDataDto = InstrumentManager.getInstrument(param.getContract());
                    if (productDataDto != null) {
                        List<ProductDataDto> productDataDtos = InstrumentManager.getInstrumentByUnderlyingAndMonth(productDataDto.getUnderlying(), param.getExpiration());
                        // Returning here also skips the x-axis, spinner, user, portfolio and
                        // greeks restores and the final refreshCurves below.
                        if (CollectionUtils.isEmpty(productDataDtos)) {
                            return;
                        }
                        contractCB.getSelectionModel().select(param.getContract());
                        // Boxed so that it equals the Integer items in the combo box.
                        expirationCB.getSelectionModel().select(Integer.valueOf(param.getExpiration()));
                    }
                }
            }
        }
        if (StringUtils.isNotEmpty(param.getXAxis())) {
            xAxisCB.getSelectionModel().select(param.getXAxis());
        }
        // Fields left null keep the spinner's current value.
        if (param.getRefreshInterval() != null) {
            resetSpinnerValue(refreshIntervalTF, param.getRefreshInterval());
        }

        if (param.getLogmoneynessFilter() != null) {
            resetSpinnerValue(logmoneynessFilterTF, param.getLogmoneynessFilter());
        }

        if (param.getVolDispRangeUpper() != null) {
            resetSpinnerValue(volDispRangeUpperTF, param.getVolDispRangeUpper());
        }

        if (param.getVolDispRangeLower() != null) {
            resetSpinnerValue(volDispRangeLowerTF, param.getVolDispRangeLower());
        }

        // load user and portfolio.
        if (param.getUserId() != 0) {
            user.getSelectionModel().select(userDataManager.getTradeUser(param.getUserId()));
        } else {
            user.getSelectionModel().select(0);
        }
        if (param.getPortfolioId() != 0) {
            portfolio.getSelectionModel().select(userDataManager.getPortfolioProperty(param.getPortfolioId()));
        }

        // load greeks
        if (param.getGreeksConstants() != null) {
            // A null value is skipped, and constants not listed here select no radio button.
            switch (param.getGreeksConstants()) {
                case DELTA:
                    showCharDelta.selectedProperty().setValue(true);
                    break;
                case GAMMA:
                    showCharGamma.selectedProperty().setValue(true);
                    break;
                case VEGA:
                    showCharVega.selectedProperty().setValue(true);
                    break;
                case THETA:
                    showCharTheta.selectedProperty().setValue(true);
                    break;
            }
        }
        // Runs once after all selections have been restored, so the curves are drawn from the
        // complete state.
        refreshCurves();
    }

    /**
     * Returns without touching any checkbox when the saved list is null or empty, so the current
     * selection stays as it is rather than being cleared.
     */
    private void loadCheckBox() {
        if (CollectionUtils.isEmpty(param.getCurveSelected())) {
            return;
        }
        // A sorted copy, so curves are shown in a fixed string order and the list held by param is
        // not reordered.
        List<String> selected = param.getCurveSelected().stream().sorted(Comparator.naturalOrder()).collect(Collectors.toList());
        for (String curve : selected) {
            // Names with no matching checkbox are skipped.
            CheckBox checkBox = checkboxMap.get(VolatilityCurve.get(curve));
            if (checkBox != null) {
                if (!checkBox.isSelected()) {
                    checkBox.setSelected(true);
                }

                showCurve(curve);
            }
        }

        // Every curve that is not named in the saved list is unticked and hidden, so the chart
        // ends up matching the list exactly.
        for (Map.Entry<VolatilityCurve, CheckBox> entry : checkboxMap.entrySet()) {
            VolatilityCurve curve = entry.getKey();
            if (!selected.contains(curve.getValue())) {
                CheckBox checkBox = entry.getValue();
                if (checkBox != null) {
                    if (checkBox.isSelected()) {
                        checkBox.setSelected(false);
                    }

                    unShowCurve(curve.getValue());
                }
            }
        }
    }

    private void initTableView() {
        marketDataTVDialog = screens.marketDataTVDialog();
        marketDataTV.getChildren().add(marketDataTVDialog.getRoot());
        marketDataTVController = (MarketDataTVController) marketDataTVDialog.getController();
        marketDataTVController.initRowFactory(false);
    }

    /**
     * The H curve is always recomputed before the plain one. wingVolAll follows the same order.
     */
    private void tempVolAll() {
        tempVolH(false);
        tempVol(false);
    }

    private void wingVolAll() {
        wingVolH(false);
        wingVol(false);
    }

    /**
     * A new named series. reloadSeries refills an existing one instead, so the chart keeps the
     * same series object.
     */
    private XYChart.Series<Number, Number> newSeries(String name, List<double[]> data) {
        XYChart.Series<Number,Number> series = new XYChart.Series<>();
        series.setName(name);
        return fillSeries(series, data);
    }

    private XYChart.Series<Number,Number> reloadSeries(XYChart.Series<Number,Number> series, List<double[]> data) {
        return fillSeries(series, data);
    }

}
