package com.dalvadex.client.controller;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.util.concurrent.AtomicDouble;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.dalvadex.client.controls.LineChartWithMarkers;
import com.dalvadex.client.config.PersonalityConfig;
import com.dalvadex.client.core.BaseDialogController;
import com.dalvadex.client.core.FXMLDialog;
import com.dalvadex.client.core.StageWindow;
import com.dalvadex.client.engine.ProcessEngine;
import com.dalvadex.client.engine.view.ControllerDispatcher;
import com.dalvadex.client.engine.view.MarketDataHelper;
import com.dalvadex.client.fxml.FxmlBeanConfiguration;
import com.dalvadex.client.manager.ConfigManager;
import com.dalvadex.client.manager.MarketDataManager;
import com.dalvadex.client.manager.PositionManager;
import com.dalvadex.client.manager.PricingManager;
import com.dalvadex.client.manager.RestManagement;
import com.dalvadex.client.manager.WarnMessageManager;
import com.dalvadex.client.model.enums.VolatilityCurve;
import com.dalvadex.client.model.AutoFitting;
import com.dalvadex.client.model.SelectedContract;
import com.dalvadex.client.model.convert.ConverterFactory;
import com.dalvadex.client.model.convert.MaturityDateConverter;
import com.dalvadex.client.model.convert.PortfolioConverter;
import com.dalvadex.client.model.convert.ProductDataConverter;
import com.dalvadex.client.model.convert.UserConverter;
import com.dalvadex.client.model.convert.VolatilityCurveXAxisConverter;
import com.dalvadex.client.model.enums.VolatilityCurveXAxis;
import com.dalvadex.client.model.user.PortfolioProperty;
import com.dalvadex.client.model.view.PositionProperty;
import com.dalvadex.client.model.view.TopOfBookProperty;
import com.dalvadex.client.model.view.VolatilityAutoFittingProperty;
import com.dalvadex.client.model.window.VolatilityWindowParam;
import com.dalvadex.client.model.window.WindowParam;
import com.dalvadex.client.util.FRTask;
import com.dalvadex.client.util.InstrumentUtil;
import com.dalvadex.client.util.SpinnerUtil;
import com.dalvadex.client.util.VolatilityUtil;
import com.dalvadex.common.model.constant.ConfigField;
import com.dalvadex.common.messages.PutOrCall;
import com.dalvadex.common.messages.VolatilityType;
import com.dalvadex.common.model.constant.PricingPriceType;
import com.dalvadex.common.model.constant.PricingType;
import com.dalvadex.common.model.dto.ProductDataDto;
import com.dalvadex.common.model.dto.AutoFittingLimitDto;
import com.dalvadex.common.model.dto.AutoFittingLimitParam;
import com.dalvadex.common.model.dto.ConfigFieldLimitDto;
import com.dalvadex.common.model.dto.MarkDto;
import com.dalvadex.common.model.dto.MarkParam;
import com.dalvadex.common.model.dto.PricingDto;
import com.dalvadex.common.model.dto.TopOfBookDto;
import com.dalvadex.common.model.dto.UserDto;
import com.dalvadex.common.model.dto.VolSettingAndOffset;
import com.dalvadex.common.model.rest.RestResponse;
import com.dalvadex.common.service.product.InstrumentManager;
import com.dalvadex.common.util.DateUtil;
import com.dalvadex.common.util.NumberUtil;
import com.dalvadex.common.util.WingVolatility;
import java.text.DecimalFormat;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.Comparator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import javafx.beans.binding.ObjectBinding;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.scene.chart.XYChart;
import javafx.scene.Node;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tab;
import javafx.scene.control.Toggle;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.text.Text;

import javax.annotation.Resource;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.math3.linear.SingularMatrixException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * Dialog controller for volatility pricing. It holds a main exchange/underlying/contract
 * selection, plus separate pc selections and spinner parameters for the IVM and VM requests that
 * getIvm and getVm build.
 * Controller for the volatility curve tab. Spinner values are read from spinnerSavedValue, not
 * from the spinners, so a spinner counts only once resetSpinnerValue has stored a value for it.
 * Controller for the volatility curve dialog. Spinner edits either redraw curves after a short
 * delay or save IVM/VM pricing parameters.
 * Dialog that builds the temporary volatility curves from the wing parameter spinners and the
 * selected underlying, contract and expiration.
 * Dialog controller for volatility curves: marks, auto fitting, and the market data shown for the
 * implied-volatility and volatility-model contracts.
 */
public class VolatilityController extends BaseDialogController {
    private static final Logger LOGGER = LoggerFactory.getLogger(VolatilityController.class);

    /**
     * Stack pane that layers the volatility chart, the transparent greeks chart and the hint
     * overlay. initCurve binds its preferred and maximum width to volatilityCurvePane's width
     * minus 50 pixels.
     */
    @FXML
    public StackPane curve1;
    /**
     * Head of the main selection chain. Picking an exchange fills underlyingCB, an underlying
     * fills contractCB and a contract fills expirationCB. Picking an expiration loads the saved
     * pricing through onExpirationChanged.
     */
    @FXML
    public ComboBox<String> exchangeCB;
    @FXML
    public ComboBox<ProductDataDto> underlyingCB;
    @FXML
    public ComboBox<String> contractCB;
    @FXML
    public ComboBox<Integer> expirationCB;

    /**
     * Interest rate that getIvm sends with the IVM request. fittingInterest overwrites it with a
     * fitted rate, revertInterestRate copies the PM rate back into it, and editing it saves IVM at
     * once.
     */
    @FXML
    public Spinner<Double> ivmInterestRateTF;
    /**
     * First combo of the IVM pricing-contract chain. Its contract's base price times ivmWeight
     * plus ivmSpread gives the ATM used by fittingInterest, and the contract fills pcSet[0] for
     * the market data table.
     */
    @FXML
    public ComboBox<String> ivmPCExchangeCB;
    // 隐波模型
    @FXML
    public ComboBox<ProductDataDto> ivmPCUnderlyingCB;
    @FXML
    public ComboBox<String> ivmPCContractCB;
    /**
     * First combo of the VM pricing-contract chain. Every ATM used for drawing, wing curves and
     * fitting is basePrice of vmPCContractCB's contract times vmWeight plus vmSpread, so no curve
     * is drawn until this chain has a priced contract.
     */
    @FXML
    public ComboBox<String> vmPCExchangeCB;
    // 波动率模型
    @FXML
    public ComboBox<ProductDataDto> vmPCUnderlyingCB;
    @FXML
    public ComboBox<String> vmPCContractCB;
    /**
     * ivmOffset goes into the request through intValue, so a saved 2.7 is sent as 2.
     */
    @FXML
    public Spinner<Double> ivmWeight;
    @FXML
    public Spinner<Double> ivmSpread;
    @FXML
    public Spinner<Double> ivmOffset;
    /**
     * Bound to ConfigField.NEAREST. fittingInterest reads its saved value as an int and passes it
     * as the last argument of interestRateFit; editing it only schedules a redraw.
     */
    @FXML
    public Spinner<Double> ivmNearest;
    /**
     * Editing vmWeight or vmSpread saves VM pricing, rebuilds both temporary curve sets and
     * redraws, because the ATM of every curve depends on them. Example: base price 100, weight 1
     * and spread 0.5 give an ATM of 100.5.
     */
    @FXML
    public Spinner<Double> vmWeight;
    @FXML
    public Spinner<Double> vmSpread;
    /**
     * Holds the market data table. initTableView adds the root of a separate dialog to it and
     * keeps that dialog's controller.
     */
    @FXML
    public AnchorPane marketDataTV;

    /**
     * alphaTF, referencePriceTF and SSRTF feed the static parameters of both the base and the H
     * curve sets, so editing them rebuilds both through tempVolAll. A reference price above zero
     * also draws a purple vertical line.
     */
    @FXML
    public Spinner<Double> alphaTF;
    @FXML
    public Spinner<Double> referencePriceTF;
    @FXML
    public Spinner<Double> SSRTF;
    /**
     * Seconds between periodic rebuilds in refreshCurves. The value is cast to long, so 2.9 runs
     * every 2 seconds and anything below 1 turns the periodic refresh off.
     */
    @FXML
    public Spinner<Double> refreshIntervalTF;
    @FXML
    public ComboBox<String> xAxisCB;
    /**
     * Its absolute value limits the x range of drawn points in fillSeries, clamps the greeks axis
     * in log-moneyness mode and bounds the fit in fitting, so -0.3 and 0.3 behave the same.
     */
    @FXML
    public Spinner<Double> logmoneynessFilterTF;
    /**
     * Points whose volatility lies above volDispRangeUpperTF or below volDispRangeLowerTF are left
     * out of every drawn series. Edits only redraw and are stored in param.
     */
    @FXML
    public Spinner<Double> volDispRangeUpperTF;
    @FXML
    public Spinner<Double> volDispRangeLowerTF;

    /**
     * Base wing parameters. Reference volatility, reference slope, the two curvatures and the two
     * cutoffs are the six fitted values. The change rates, smoothing ranges and wing slopes go
     * into the static parameter array together with SSR, reference price and alpha.
     */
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

    /**
     * Offset wing parameters, laid out like the base set. Their curve is added to TEMP_T_M to
     * build TEMP_T_A and subtracted from it to build TEMP_T_B.
     */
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

    /**
     * These labels hold numbers as text. getVolSettingAndOffset and drawLines parse them back with
     * Double.parseDouble, so any text written here must stay a plain number, as clearVm's "0.0000"
     * does.
     */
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

    /**
     * H parameter set for TEMP_H_M. While link is selected these spinners are disabled and kept
     * equal to the base set by syncHwithBase.
     */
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

    /**
     * Curve check boxes: c, p and t stand for call, put and theoretical, and A, M, B and L are the
     * columns named in CURVE_STYLE_CLASS. Mouse clicks, not selection changes, run
     * onCurveCheckBoxClicked.
     */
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

    /**
     * Shows H_M and, through the click handler, TEMP_H_M.
     */
    @FXML
    public CheckBox hMChkB;

    @FXML
    public Label message;
    /**
     * When selected, the H spinners are disabled and follow the base set, and base or offset edits
     * also rebuild TEMP_H_M.
     */
    @FXML
    public CheckBox link;
    /**
     * The text turns red whenever the IVM and PM interest rates differ, through the binding made
     * in initButton.
     */
    @FXML
    public Label interestRate;

    /**
     * Each button calls mark with its own sequence number: 1, 2 or 3.
     */
    public Button mark1;
    public Button mark2;
    public Button mark3;

    /**
     * Toggle the MK_1 to MK_3 curves. onCurveCheckBoxClicked puts "Mark" in front of their text to
     * form the curve name.
     */
    public CheckBox chkMark1;
    public CheckBox chkMark2;
    public CheckBox chkMark3;

    /**
     * Show the server update time of each stored mark, filled by initMark and mark.
     */
    public Label labelMark1;
    public Label labelMark2;
    public Label labelMark3;

    /**
     * initButton attaches the handlers for fitting the interest rate, fitting the wing model,
     * saving and discarding.
     */
    public Button fittingInterestBtn;
    public Button fittingBtn;
    public Button fittingSaveBtn;
    public Button fittingDiscardBtn;

    public AnchorPane volatilityCurvePane;
    /**
     * Main chart with the volatility curves and vertical markers. greeksChart lies over it, and
     * its x axis is bound to this chart's x axis.
     */
    private LineChartWithMarkers<Number, Number> lineChart1;
    private LineChartWithMarkers<Number, Number> greeksChart;
    /**
     * The same value in each RGB channel and fully opaque, so the greeks bars are a neutral grey.
     */
    private static final Color GREEKS_LINE_COLOR = new Color(0.6705882352941176, 0.6705882352941176, 0.6705882352941176, 1);
    /**
     * Up to six decimals with trailing zeros dropped. For example, 2.5 formats as "2.5" and
     * 1.2345678 as "1.234568".
     * Prints up to six fraction digits and drops trailing zeros. For example, 0.25 prints as 0.25
     * and 0.1234567 as 0.123457.
     */
    private static DecimalFormat DECIMAL_FORMAT = new DecimalFormat("0.######");

    /**
     * Together with portfolio, selects whose positions feed the greeks bars. A user id of 0 merges
     * the positions of all users.
     */
    @FXML
    public ComboBox<UserDto> user;
    /**
     * Index 0 of the filtered list means every portfolio of the chosen user.
     */
    @FXML
    public ComboBox<PortfolioProperty> portfolio;

    /**
     * Radio buttons in greeksToggleGroup. The selected one decides which greek drawBarChartGreeks
     * plots and which label format and rounding its y axis uses.
     */
    public RadioButton showCharDelta;
    public RadioButton showCharVega;
    public RadioButton showCharGamma;
    public RadioButton showCharTheta;

    /**
     * Shows or hides greeksChart; drawBarChartGreeks does nothing while this box is cleared.
     */
    public CheckBox showGreeksCurve;
    public ToggleGroup greeksToggleGroup;

    /**
     * Child dialog with the market data table for the pricing contracts in pcSet.
     */
    private FXMLDialog marketDataTVDialog;
    private static final String MY_CHK = "myChk";
    /**
     * Ties each spinner to the config field it edits.
     * Maps each spinner instance to the config field whose limits and reaction it uses.
     */
    private final Map<Spinner<Double>, ConfigField> fieldBinding = new HashMap<>();
    /**
     * One list shared by exchangeCB, ivmPCExchangeCB and vmPCExchangeCB, so filling it once in
     * initData fills all three combos.
     */
    private final ObservableList<String> exchangeList = FXCollections.observableArrayList();
    /**
     * The constructor sets it to ignore unknown JSON properties.
     */
    private ObjectMapper mapper = new ObjectMapper();

    /**
     * Supplies each spinner's limits, step, digits and initial value, and the default PM tick.
     */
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


    /**
     * Last saved wing settings. The VM task in onExpirationChanged loads it and fittingSave
     * replaces it. fitting checks new parameters against it, mark copies it and fittingDiscard
     * restores it; while it is null, mark refuses and fitting skips its limit check.
     */
    private VolSettingAndOffset volSettingAndOffset;

    /**
     * Window state returned by getParamEntity. loadParam replaces it, and the listeners store the
     * x axis, filters, refresh interval, user, portfolio, greeks type and curve choices in it.
     */
    private VolatilityWindowParam param = new VolatilityWindowParam();
    /**
     * Strike positions of the four wing marker lines, each the synthetic forward times exp of a
     * cutoff. Example: forward 100, downCutoff -0.2 and downSmRange 0.5 give wingLine1 =
     * 100·e^-0.3 ≈ 74.08 and wingLine2 = 100·e^-0.2 ≈ 81.87. A value of 0 hides the line.
     */
    private double wingLine1;//lft
    private double wingLine2;//leftCoord
    private double wingLine3;//rightCoord
    private double wingLine4;//rht
    /**
     * Index 0 holds the IVM pricing contract and index 1 the VM one; each non-empty entry is
     * listed in the market data table.
     */
    private String[] pcSet = new String[]{null, null};

    /**
     * Filled in initData; loadCheckBox uses it to restore saved curve choices. The mark check
     * boxes are not in it.
     */
    private final Map<VolatilityCurve, CheckBox> checkboxMap = new HashMap<>();
    /**
     * CSS class for each curve, applied through setSeriesStyle. The ask and bid columns share a
     * class, and the three TEMP_T curves share tempIV. Built as an anonymous HashMap subclass that
     * fills itself in its initializer.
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

    /**
     * Keys into markers. drawLines passes string literals with these same values, so renaming a
     * constant means changing the literals there too.
     */
    private static final String MARKER_F_ATM = "f_atm";
    private static final String MARKER_F_REF = "f_ref";
    private static final String MARKER_F_SYN = "f_syn";
    private static final String MARKER_WING_1 = "wing_line1";
    private static final String MARKER_WING_2 = "wing_line2";
    private static final String MARKER_WING_3 = "wing_line3";
    private static final String MARKER_WING_4 = "wing_line4";

    /**
     * Calculations read a spinner's value from this map, not from the spinner itself, so every
     * spinner read below must already have an entry here or the lookup returns null.
     * Values are read from this map rather than the spinners, so every spinner used in fitting
     * must have an entry or the lookup throws.
     * Holds the committed value of each spinner, and every spinner read here must have an entry.
     * The curves use these values, not the spinners' live text.
     */
    private Map<Spinner, AtomicDouble> spinnerSavedValue = new ConcurrentHashMap<>();
    /**
     * This field is static, so every controller instance shares one named thread. Scheduled tasks
     * run one at a time and never on the JavaFX application thread.
     * Static, so every instance shares one named thread. The periodic refresh and all delayed draw
     * tasks queue on it, and a slow tempVolAll pushes back the draws scheduled after it.
     * Shared by every instance as a single thread, so delayed redraws run one at a time in the
     * order they come due. Its tasks only wait out the delay; each hands drawCurves to the FX
     * thread through Platform.runLater.
     * One static single-thread scheduler is shared by every instance of this controller, so
     * delayed redraws run one after another.
     * Static, so all instances share one scheduler thread. Delayed redraws are handed back to the
     * FX thread through Platform.runLater.
     * One static single-thread scheduler is shared by every instance of this controller, so
     * delayed redraws from all windows run one after another on the same thread. Each scheduled
     * job only hands drawCurves back to the FX thread through Platform.runLater, because chart
     * nodes may only be changed there.
     */
    private static ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor(
            new ThreadFactoryBuilder().setNameFormat("refresh Curve").build());
    /**
     * Handle of the periodic refresh started by refreshCurves. It is cancelled with interruption
     * before a new one starts, in clear and in closeWindow.
     */
    private ScheduledFuture scheduledFuture;
    /**
     * Insertion order is kept.
     * Names of the curves currently shown; as a set, adding a shown name again or removing an
     * absent one changes nothing.
     */
    private Set<String> seriesSet = new LinkedHashSet<>();
    /**
     * Keyed by the MARKER_* names below.
     * the data name to marker
     * Vertical chart markers by marker type. removeLine keeps this map and the chart in step.
     */
    private Map<String, XYChart.Data<Number, Number>> markers = new ConcurrentHashMap<>();
    /**
     * Set by compareIvmIrAndPmIr; drives the colour of the interest rate label.
     */
    private BooleanProperty isIvmIrAndPmIrSame = new SimpleBooleanProperty();
    /**
     * Both keys are set back to null by clear().
     * Key of the last TEMP_T_* build, null until the first one.
     */
    private String lastWingVolKey;
    /**
     * Key of the last TEMP_H_M build, compared by wingVolH the same way wingVol compares
     * lastWingVolKey.
     */
    private String lastWingVolHKey;
    private MarketDataTVController marketDataTVController;
    /**
     * ATM behind the current temporary curves. wingVol, fitting and the loaded settings set it,
     * getVolSettingAndOffset saves it, and mark later sends it from the baseline.
     */
    private double wingVolAtm;
    /**
     * Portfolio list whose predicate onUserChanged replaces for each user.
     */
    private FilteredList<PortfolioProperty> portfolioFiltedList;
    /**
     * Set when IVM parameters are saved. notifyIvmDataPublishSuccess then redraws once and clears
     * it, so curves that depend on IVM are redrawn after the server publishes.
     */
    private boolean waitIvmDataDrawCurves = false;
    private final double yAxisWidth = 50.0;
    /**
     * True while an automatic VM fit waits for IVM data. lastFittingVmTime holds the start of that
     * wait in milliseconds, with 0 meaning no wait. onAutoFitting stops waiting after
     * FITTING_MAX_TIME seconds.
     */
    private boolean fitting = false;
    private int FITTING_MAX_TIME = 30;
    private long lastFittingVmTime;

    /**
     * Unknown properties are ignored, so reading stored VolSettingAndOffset JSON that has extra
     * fields does not throw.
     */
    public VolatilityController() {
        this.mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    /**
     * Order matters. initData fills exchangeList and checkboxMap before the combos and check boxes
     * use them, initCurve creates lineChart1 before any draw, and refreshCurves runs last because
     * it reads refreshIntervalTF's saved value.
     */
    @Override
    public void start() {
        initData();
        initSpinners();
        initComboBox();
        initCheckboxs();
        initTableView();
        initCurve();
        initButton();
        refreshCurves();
    }

    /**
     * The first argument, if present, is taken as the saved VolatilityWindowParam. Column sort is
     * read from this.param after loading, so it comes from the saved state when one was given and
     * from the default state otherwise.
     */
    @Override
    @SafeVarargs
    public final <T> void open(StringBuilder stringBuilder, T... param) {
        super.open(stringBuilder, param);
        if (param != null && param.length > 0) {
            loadParam((VolatilityWindowParam) param[0]);
        }
        marketDataTVController.initColumnSort((List) this.param.getChildrenColumnSort().get(StageWindow.MARKET_DATA_TV.name()));
        marketDataTVDialog.getController().setParentDialog(parentDialog);
    }

    /**
     * Besides wiring the button clicks, binds the interest rate label's colour to
     * isIvmIrAndPmIrSame.
     */
    private void initButton() {
        fittingInterestBtn.setOnMouseClicked(e -> onFittingInterestClicked(e));
        fittingBtn.setOnMouseClicked(e -> onFittingClicked(e));
        fittingSaveBtn.setOnMouseClicked(e -> onFittingSaveClicked(e));
        fittingDiscardBtn.setOnMouseClicked(e -> onFittingDiscardClicked(e));

        // The anonymous binding registers its dependency in an instance initializer, so
        // computeValue runs again whenever the flag changes: black when the rates match, red
        // otherwise.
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

        mark1.setOnMouseClicked(e -> onMark1Clicked(e));
        mark2.setOnMouseClicked(e -> onMark2Clicked(e));
        mark3.setOnMouseClicked(e -> onMark3Clicked(e));
    }

    /**
     * Restores a saved window by selecting the main chain from the top down. Each select fires the
     * listener that fills the next combo, which is why each later lookup can find its item. If the
     * contract's underlying has no instruments for the saved expiration, the method returns early
     * and leaves the x axis, spinners, user, greeks type and refresh untouched.
     */
    private void loadParam(VolatilityWindowParam param) {
        if (param == null) {
            return;
        }
        this.param = param;
        if (StringUtils.isNotEmpty(param.getExchange())) {
            exchangeCB.getSelectionModel().select(param.getExchange());
            if (StringUtils.isNotEmpty(param.getUnderlying())) {
                // onUnderlyingListRefresh has just filled this list; a saved id that is no longer
                // listed selects null.
                underlyingCB.getSelectionModel().select(underlyingCB.getItems().stream().filter(k -> k.getProductId().equals(param.getUnderlying())).findFirst().orElse(null));
                if (StringUtils.isNotEmpty(param.getContract()) && param.getExpiration() > 0) {
                    ProductDataDto productDataDto = InstrumentManager.getInstrument(param.getContract());
                    if (productDataDto != null) {
                        // Checked before selecting, so a saved expiration with no instruments
                        // leaves the contract and expiration unselected.
                        List<ProductDataDto> productDataDtos = InstrumentManager.getInstrumentByUnderlyingAndMonth(productDataDto.getUnderlying(), param.getExpiration());
                        if (CollectionUtils.isEmpty(productDataDtos)) {
                            return;
                        }
                        contractCB.getSelectionModel().select(param.getContract());
                        // Selecting the expiration runs onExpirationChanged, which loads pricing
                        // in background tasks.
                        expirationCB.getSelectionModel().select(Integer.valueOf(param.getExpiration()));
                    }
                }
            }
        }
        if (StringUtils.isNotEmpty(param.getXAxis())) {
            xAxisCB.getSelectionModel().select(param.getXAxis());
        }
        // resetSpinnerValue writes both the saved value and the spinner, so the curves use these
        // values before any edit.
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
        // With an id of 0 the portfolio stays at the first entry that onUserChanged selected.
        if (param.getPortfolioId() != 0) {
            portfolio.getSelectionModel().select(userDataManager.getPortfolioProperty(param.getPortfolioId()));
        }

        // load greeks
        if (param.getGreeksConstants() != null) {
            // Selecting a radio button fires onGreeksTypeChanged, which redraws the bars and
            // stores the type back into param.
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
        // Restarts the periodic refresh so that a restored interval takes effect.
        refreshCurves();
    }

    /**
     * Selects the check boxes of the saved curve names, clears the others in checkboxMap, and adds
     * or removes each name in seriesSet. Names without a matching check box are skipped.
     * setSelected does not fire the click handler, so temporary curves are not added here.
     */
    private void loadCheckBox() {
        if (CollectionUtils.isEmpty(param.getCurveSelected())) {
            return;
        }
        List<String> selected = param.getCurveSelected().stream().sorted(Comparator.naturalOrder()).collect(Collectors.toList());
        for (String curve : selected) {
            CheckBox checkBox = checkboxMap.get(VolatilityCurve.get(curve));
            if (checkBox != null) {
                if (!checkBox.isSelected()) {
                    checkBox.setSelected(true);
                }

                showCurve(curve);
            }
        }

        // The second pass hides every mapped curve whose name is not in the saved list.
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

    /**
     * Embeds the market data table and calls initRowFactory with false.
     */
    private void initTableView() {
        marketDataTVDialog = screens.marketDataTVDialog();
        marketDataTV.getChildren().add(marketDataTVDialog.getRoot());
        marketDataTVController = (MarketDataTVController) marketDataTVDialog.getController();
        marketDataTVController.initRowFactory(false);
    }

    /**
     * Rebuilds the H set before the base set. It runs on the scheduler thread from refreshCurves
     * and on the calling thread from the spinner and fitting paths; each part skips work when its
     * inputs are unchanged.
     */
    private void tempVolAll() {
        tempVolH(false);
        tempVol(false);
    }

    /**
     * Like tempVolAll, but does not add the temporary curve names back into seriesSet.
     */
    private void wingVolAll() {
        wingVolH(false);
        wingVol(false);
    }

    /**
     * newSeries names a fresh series; reloadSeries refills a series already on the chart, so its
     * point objects and their nodes are reused.
     */
    private XYChart.Series<Number, Number> newSeries(String name, List<double[]> data) {
        XYChart.Series<Number,Number> series = new XYChart.Series<>();
        series.setName(name);
        return fillSeries(series, data);
    }

    private XYChart.Series<Number,Number> reloadSeries(XYChart.Series<Number,Number> series, List<double[]> data) {
        return fillSeries(series, data);
    }

	/**
	 * Filters formatData to the display window and writes it into series in place. Points are
	 * reused by index and the surplus is trimmed from the end, so a refresh moves existing nodes
	 * instead of rebuilding them. Example: a series of 10 points refilled with 7 accepted rows
	 * updates indexes 0 to 6, then the trailing loop removes 9, 8 and 7.
	 */
	private XYChart.Series<Number, Number> fillSeries(XYChart.Series<Number, Number> series, List<double[]> formatData) {
		// Drops points whose node is something other than a StackPane, which are the text labels
		// added by addLineText. Points with the chart's StackPane symbol, or with no node, are
		// kept and reused.
		Iterator<XYChart.Data<Number, Number>> iter = series.getData().iterator();
		while (iter.hasNext()) {
			XYChart.Data<Number, Number> data = iter.next();
			if (data.getNode() != null && !(data.getNode() instanceof StackPane)) {
				iter.remove();
			}
		}
		// Same ATM formula as drawCurves, so the filter window is centred on the ATM of the VM
		// pricing contract.
		double atm = pricingManager.basePrice(vmPCContractCB.getSelectionModel().getSelectedItem())
				* spinnerSavedValue.get(vmWeight).doubleValue() + spinnerSavedValue.get(vmSpread).doubleValue();
		// The filter is made positive and turned into a strike window around the ATM through
		// WingVolatility. Filtering is done on strikes, before any conversion.
		double logmoneynessFilter = Math.abs(spinnerSavedValue.get(logmoneynessFilterTF).doubleValue());
		double xValMax = WingVolatility.logMoneynessToStrikePrice(logmoneynessFilter, atm);
		double xValMin = WingVolatility.logMoneynessToStrikePrice(-logmoneynessFilter, atm);
		double volDispRangeUpper = spinnerSavedValue.get(volDispRangeUpperTF).doubleValue();
		double volDispRangeLower = spinnerSavedValue.get(volDispRangeLowerTF).doubleValue();

		// In log-moneyness mode only the x value is converted, after the filters pass; y stays a
		// volatility.
		VolatilityCurveXAxis xAxis = VolatilityCurveXAxis.get(xAxisCB.getSelectionModel().getSelectedItem());
		// i is the index of the last point written, -1 when nothing passed the filters; in that
		// case the trailing loop empties the series.
		int i = -1;
		for (double[] xy : formatData) {
			double xVal = xy[0];
			double yVal = xy[1];
			if (xVal > xValMax || xVal < xValMin) {
				continue;
			} else if (yVal > volDispRangeUpper || yVal < volDispRangeLower) {
				continue;
			}
			if (xAxis == VolatilityCurveXAxis.LOG_MONEYNESS) {
				xVal = WingVolatility.strikePriceToLogMoneyness(xVal, atm);
			}
			i++;
			if (series.getData().size() > i) {
				XYChart.Data<Number, Number> data = series.getData().get(i);
				data.setXValue(xVal);
				data.setYValue(yVal);
			} else {
				series.getData().add(new XYChart.Data<Number, Number>(xVal, yVal));
			}
		}
		// drop the points left over from a previous, longer fill
		int k;
		while (true) {
			k = series.getData().size() - 1;
			if (k > i) {
				series.getData().remove(k);
			} else {
				break;
			}
		}
		return series;
	}

	/**
	 * Hooks the curve check box clicks, gives each curve family its CSS colour, adds the myChk
	 * style class to the H and mark boxes, and registers the link click handler and the two greeks
	 * listeners.
	 */
	private void initCheckboxs() {
		initCurveCheckBox(cAChkB, pAChkB, tAChkB, cMChkB, pMChkB, tMChkB, cBChkB, pBChkB, tBChkB, cLChkB, pLChkB, hMChkB,
				chkMark1, chkMark2, chkMark3);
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
		hMChkB.setStyle("-fx-color:brown;");
		hMChkB.getStyleClass().add("myChk");
		chkMark1.setStyle("-fx-color:green");
		chkMark1.getStyleClass().add("myChk");
		chkMark2.setStyle("-fx-color:green");
		chkMark2.getStyleClass().add("myChk");
		chkMark3.setStyle("-fx-color:green");
		chkMark3.getStyleClass().add("myChk");
		link.setOnMouseClicked(e -> onLinkClicked(e));

		greeksToggleGroup.selectedToggleProperty().addListener((observable, oldValue, newValue) -> onGreeksTypeChanged(observable, oldValue, newValue));
		showGreeksCurve.selectedProperty().addListener((observable, oldValue, newValue) -> onGreeksVisibilityChanged(observable, oldValue, newValue));

	}

	/**
	 * Plots one grey vertical bar per strike on greeksChart, holding the summed greek of the
	 * chosen positions. It draws nothing when the greeks are hidden, no user is selected or no
	 * greek type is chosen. When lineChart1's x axis is not auto-ranging, the bars also set that
	 * axis' range, and greeksChart follows it through its bindings.
	 */
	private void drawBarChartGreeks() {
		if (!showGreeksCurve.selectedProperty().get()) {
			return;
		}

		if (user.getSelectionModel() == null || user.getSelectionModel().getSelectedIndex() == -1) {
			return;
		}

		Toggle selectedToggle = greeksToggleGroup.getSelectedToggle();
		if (selectedToggle == null) {
			return;
		}

		// Positions in the per-strike accumulator array.
		int DELTA_IDX = 0;
		int VEGA_IDX = 1;
		int GAMMA_IDX = 2;
		int THETA_IDX = 3;

		Collection<PositionProperty> position = null;
		if (portfolio.getSelectionModel() != null) {
			Map<Integer, Map<Integer, PositionProperty>> posMap = new HashMap<>();
			// A user id of 0 merges every user's maps with putAll, so when two users share a key,
			// the map seen last is kept.
			if (user.getSelectionModel().getSelectedItem().getUserId() == 0) {
				Map<Integer, Map<Integer, Map<Integer, PositionProperty>>> allPos = positionManager.getPosition();
				if (!CollectionUtils.isEmpty(allPos)) {
					for (Map<Integer, Map<Integer, PositionProperty>> value : allPos.values()) {
						posMap.putAll(value);
					}
				}
			} else {
				posMap = positionManager.getPosition(user.getSelectionModel().getSelectedItem().getUserId());
			}

			// Portfolio index 0 takes every position in posMap; any other index asks the manager
			// for that user and portfolio only.
			if (portfolio.getSelectionModel().getSelectedIndex() == 0) {
				if (!CollectionUtils.isEmpty(posMap)) {
					position = new ArrayList<>();
					for (Map<Integer, PositionProperty> value : posMap.values()) {
						position.addAll(value.values());
					}
				}
			} else {
				Map<Integer, PositionProperty> positionMap = positionManager.getPosition(
						user.getSelectionModel().getSelectedItem().getUserId(), portfolio.getSelectionModel().getSelectedItem().getId());
				if (!CollectionUtils.isEmpty(positionMap)) {
					position = positionMap.values();
				}
			}
		}

		// Keyed by the strike passed through NumberUtil.floorDouble, so positions at the same
		// strike add up. Example: deltas of 5 and -2 at strike 3000 give one bar of height 3.
		Map<Double, double[]> greeksMap = new HashMap<>();
		if (!CollectionUtils.isEmpty(position)) {
			for (PositionProperty value : position) {
				ProductDataDto productDataDto = InstrumentManager.getInstrument(value.getProductId());
				if (productDataDto == null) {
					continue;
				}
				// Only options on the selected contract and expiration count; other instruments
				// and unknown products are skipped.
				if (!productDataDto.isOption()) {
					continue;
				}
				if (!productDataDto.getUnderlying2().equals(contractCB.getSelectionModel().getSelectedItem())) {
					continue;
				}
				if (productDataDto.getMaturityDate() != expirationCB.getSelectionModel().getSelectedItem()) {
					continue;
				}
				double[] greeks = greeksMap.computeIfAbsent(NumberUtil.floorDouble(productDataDto.getStrikePrice()), k -> new double[]{0.0, 0.0, 0.0, 0.0});
				greeks[DELTA_IDX] += value.deltaHandProperty().get();
				greeks[VEGA_IDX] += value.vegaProperty().get();
				greeks[GAMMA_IDX] += value.gammaProperty().get();
				greeks[THETA_IDX] += value.thetaProperty().get();
			}
		}

		greeksChart.clearVerticalValueMarker();

		// The sentinels let the check after the loop tell whether any bar was plotted; maxVal
		// tracks the largest absolute value for the y range.
		double lower = 99999, upper = -99999, maxVal = 0;
		// Needed only to convert strikes into log-moneyness for the bars.
		double atm = pricingManager.basePrice(vmPCContractCB.getSelectionModel().getSelectedItem())
				* spinnerSavedValue.get(vmWeight).doubleValue() + spinnerSavedValue.get(vmSpread).doubleValue();

		boolean islogMoneyness = VolatilityCurveXAxis.LOG_MONEYNESS == VolatilityCurveXAxis.get(xAxisCB.getSelectionModel().getSelectedItem());

		for (Map.Entry<Double, double[]> entry : greeksMap.entrySet()) {
			double strike = entry.getKey();
			double[] greeks = entry.getValue();

			double value;

			if (showCharDelta == selectedToggle) {
				value = greeks[DELTA_IDX];
			} else if (showCharVega == selectedToggle) {
				value = greeks[VEGA_IDX];
			} else if (showCharGamma == selectedToggle) {
				value = greeks[GAMMA_IDX];
			} else if (showCharTheta == selectedToggle) {
				value = greeks[THETA_IDX];
			} else {
				continue;
			}

			if (Math.abs(value) > maxVal) {
				maxVal = Math.abs(value);
			}

			if (islogMoneyness) {
				strike = WingVolatility.strikePriceToLogMoneyness(strike, atm);
			}
			lower = Math.min(strike, lower);
			upper = Math.max(strike, upper);


			greeksChart.addVerticalBarLine(new XYChart.Data(strike, value), GREEKS_LINE_COLOR);
		}

		// Runs only when a bar exists and the main x axis has manual bounds, which
		// onCurveCheckBoxClicked sets once no curve is selected.
		if (lower != 99999 && upper != -99999) {
			if (!lineChart1.getXAxis().isAutoRanging()) {
				// In log-moneyness mode the bounds are clamped to plus or minus the filter; for
				// example, -0.9 becomes -0.3 with a filter of 0.3.
				if (islogMoneyness) {
					double logmoneynessFilter = Math.abs(spinnerSavedValue.get(logmoneynessFilterTF).doubleValue());
					if (lower < 0) {
						lower = -Math.min(logmoneynessFilter, -lower);
					}
					if (upper > 0) {
						upper = Math.min(logmoneynessFilter, upper);
					}
				}
				NumberAxis xAxis = (NumberAxis) lineChart1.getXAxis();

				// Each bound moves outward by a tenth of its own value: strikes 2800 to 3200 give
				// 2520 and 3520. The upper bound never goes below 0.
				xAxis.lowerBoundProperty().set(lower < 0
						? lower + (lower / 10) : lower - (lower / 10));
				xAxis.upperBoundProperty().set(Math.max(0, upper + (upper / 10)));

				// The tick is a tenth of the larger of |lower| and upper, taken before padding and
				// floored with 2 digits in log-moneyness or 0 for strikes; 2800 to 3200 gives 320.
				xAxis.setTickUnit(NumberUtil.floor(Math.max(Math.abs(lower), upper) / 10, islogMoneyness ? 2 : 0));

			}
		}
		// The y range is a tenth wider than the largest bar and symmetric about zero; a largest
		// delta of 50 gives bounds near ±55 with a tick about a tenth of the upper bound. The
		// rounding digits are 1 for delta, 3 for gamma and 0 for vega and theta.
		double max = maxVal + maxVal / 10;

		NumberAxis yAxis = (NumberAxis) greeksChart.getYAxis();
		// Each greek gets its own label format: up to two decimals for delta, four for gamma,
		// whole numbers for vega and theta.
		if (showCharDelta == selectedToggle) {
			yAxis.setTickLabelFormatter(new NumberAxis.DefaultFormatter(yAxis) {
				DecimalFormat sf = new DecimalFormat("0.##");

				@Override
				public String toString(Number object) {
					// show negative zero as plain zero
					String strObj = sf.format(object);
					if (strObj.equals("-0")) {
						return "0";
					}
					return strObj;
				}
			});
			((NumberAxis) greeksChart.getYAxis()).lowerBoundProperty().set(NumberUtil.ceil(-max, 1));
			((NumberAxis) greeksChart.getYAxis()).upperBoundProperty().set(NumberUtil.ceil(max, 1));
			((NumberAxis) greeksChart.getYAxis()).setTickUnit(NumberUtil.floor(((NumberAxis) greeksChart.getYAxis()).upperBoundProperty().get() / 10, 2));
		} else if (showCharGamma == selectedToggle) {
			yAxis.setTickLabelFormatter(new NumberAxis.DefaultFormatter(yAxis) {
				DecimalFormat sf = new DecimalFormat("0.####");

				@Override
				public String toString(Number object) {
					// show negative zero as plain zero
					String strObj = sf.format(object);
					if (strObj.equals("-0")) {
						return "0";
					}
					return strObj;
				}
			});
			((NumberAxis) greeksChart.getYAxis()).lowerBoundProperty().set(NumberUtil.ceil(-max, 3));
			((NumberAxis) greeksChart.getYAxis()).upperBoundProperty().set(NumberUtil.ceil(max, 3));
			((NumberAxis) greeksChart.getYAxis()).setTickUnit(NumberUtil.floor(((NumberAxis) greeksChart.getYAxis()).upperBoundProperty().get() / 10, 4));
		} else if (showCharVega == selectedToggle || showCharTheta == selectedToggle) {
			yAxis.setTickLabelFormatter(new NumberAxis.DefaultFormatter(yAxis) {

				@Override
				public String toString(Number object) {
					// intValue truncates toward zero, so a tick at 12.7 reads 12.
					return String.valueOf(object.intValue());
				}
			});
			((NumberAxis) greeksChart.getYAxis()).lowerBoundProperty().set(NumberUtil.ceil(-max, 0));
			((NumberAxis) greeksChart.getYAxis()).upperBoundProperty().set(NumberUtil.ceil(max, 0));
			((NumberAxis) greeksChart.getYAxis()).setTickUnit(NumberUtil.floor(((NumberAxis) greeksChart.getYAxis()).upperBoundProperty().get() / 10, 1));
		}

	}

	/**
	 * Turns the twelve H spinners off or on together; used when link changes and when settings are
	 * restored.
	 */
	private void disableH(boolean disable) {
		volatilityReferenceHTF.setDisable(disable);
		volatilityChangeRateHTF.setDisable(disable);
		slopeReferenceHTF.setDisable(disable);
		slopeChangeRateHTF.setDisable(disable);
		putCurvatureHTF.setDisable(disable);
		callCurvatureHTF.setDisable(disable);
		downCutoffHTF.setDisable(disable);
		upCutoffHTF.setDisable(disable);
		downSmRangeHTF.setDisable(disable);
		upSmRangeHTF.setDisable(disable);
		downSlopeHTF.setDisable(disable);
		upSlopeHTF.setDisable(disable);
	}

	/**
	 * Copies the twelve base values into the H spinners through resetSpinnerValue, so the saved H
	 * values match before tempVolH runs. Every base spinner must already have a saved value.
	 */
	private void syncHwithBase() {
		resetSpinnerValue(volatilityReferenceHTF, spinnerSavedValue.get(volatilityReferenceTF).doubleValue());
		resetSpinnerValue(volatilityChangeRateHTF, spinnerSavedValue.get(volatilityChangeRateTF).doubleValue());
		resetSpinnerValue(slopeReferenceHTF, spinnerSavedValue.get(slopeReferenceTF).doubleValue());
		resetSpinnerValue(slopeChangeRateHTF, spinnerSavedValue.get(slopeChangeRateTF).doubleValue());
		resetSpinnerValue(putCurvatureHTF, spinnerSavedValue.get(putCurvatureTF).doubleValue());
		resetSpinnerValue(callCurvatureHTF, spinnerSavedValue.get(callCurvatureTF).doubleValue());
		resetSpinnerValue(downCutoffHTF, spinnerSavedValue.get(downCutoffTF).doubleValue());
		resetSpinnerValue(upCutoffHTF, spinnerSavedValue.get(upCutoffTF).doubleValue());
		resetSpinnerValue(downSmRangeHTF, spinnerSavedValue.get(downSmRangeTF).doubleValue());
		resetSpinnerValue(upSmRangeHTF, spinnerSavedValue.get(upSmRangeTF).doubleValue());
		resetSpinnerValue(downSlopeHTF, spinnerSavedValue.get(downSlopeTF).doubleValue());
		resetSpinnerValue(upSlopeHTF, spinnerSavedValue.get(upSlopeTF).doubleValue());
	}

	/**
	 * These are click handlers, not selection listeners, so setSelected called from code in
	 * loadCheckBox, fitting or onExpirationChanged does not run onCurveCheckBoxClicked.
	 */
	private void initCurveCheckBox(CheckBox... checkboxs) {
		for (CheckBox checkBox : checkboxs) {
			checkBox.setOnMouseClicked(e -> onCurveCheckBoxClicked(checkBox, e));
		}
	}

	/**
	 * seriesSet is written from the scheduler thread through tempVol and read on the FX thread in
	 * drawSeries, so every access locks it.
	 */
	private void showCurve(String name) {
		synchronized (seriesSet) {
			seriesSet.add(name);
		}
	}

	private void unShowCurve(String name) {
		synchronized (seriesSet) {
			seriesSet.remove(name);
		}
	}

    /**
     * Fills the shared exchange list once, sorted, and maps twelve curves to their check boxes for
     * loadCheckBox.
     */
    private void initData() {
        exchangeList.addAll(InstrumentManager.getOptionExchanges());
        exchangeList.sort(Comparator.naturalOrder());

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
     * Resets the tab when the expiration is cleared: both pricing selections and their spinners,
     * the chart, the periodic refresh, the shown curves, markers, the rate flag and both wing
     * keys. Clearing the keys makes the next wingVol and wingVolH rebuild instead of skipping.
     */
    private void clear() {
        clearIvm(false);
        clearVm(false);
        lineChart1.clear();
        if(scheduledFuture != null && !scheduledFuture.isCancelled()) {
            scheduledFuture.cancel(true);
        }
        synchronized (seriesSet) {
            seriesSet.clear();
        }
        markers.clear();
        isIvmIrAndPmIrSame.set(false);
        lastWingVolKey = null;
        lastWingVolHKey = null;
    }

    /**
     * With follow true, the IVM pricing chain copies the main selection and picks the main
     * contract only if the IVM contract list holds it; with false, the chain is emptied. Either
     * way the IVM spinners return to their configured initial values.
     */
    private void clearIvm(boolean follow) {
        if(follow) {
            // Each select fires the listener that refills the next combo, so the contract lookup
            // below searches a list built for the copied underlying.
            ivmPCExchangeCB.getSelectionModel().select(exchangeCB.getSelectionModel().getSelectedItem());
            ivmPCUnderlyingCB.getSelectionModel().select(underlyingCB.getSelectionModel().getSelectedItem());
            ivmPCContractCB.getSelectionModel().select(ivmPCContractCB.getItems().stream().filter(k ->
                    k.equals(contractCB.getSelectionModel().getSelectedItem())).findFirst().orElse(null));

        } else {
            ivmPCExchangeCB.getSelectionModel().select(-1);
            ivmPCUnderlyingCB.getSelectionModel().select(-1);
            ivmPCContractCB.getSelectionModel().select(-1);
        }
        resetSpinner(ivmInterestRateTF, ivmWeight, ivmSpread, ivmOffset);

    }

    /**
     * Like clearIvm for the VM chain. It also zeroes the wing lines so drawLines hides them,
     * writes zero text into the result labels so they stay parseable, and resets every VM,
     * display, base, H and offset spinner.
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

    /**
     * Resets each spinner to its configured initial value, or to 0.0 when the spinner has no bound
     * field or the field has no limit.
     */
    @SafeVarargs
    private final void resetSpinner(Spinner<Double> ...spinners) {
        for (Spinner<Double> spinner : spinners) {
            ConfigField configField = fieldBinding.get(spinner);
            ConfigFieldLimitDto fieldLimit;
            if(configField != null && (fieldLimit = baseManager.getConfigFieldLimit(configField)) != null) {
                resetSpinnerValue(spinner, fieldLimit.getInitialValue());
            } else {
                resetSpinnerValue(spinner, 0.0);
            }
        }
    }

    /**
     * Installs items, converters and listeners for the main chain, both pricing chains, the x
     * axis, the user and the portfolio. The x-axis combo selects its first entry before its
     * listener is added, so startup does not run onXAxisChanged.
     */
    private void initComboBox() {

        exchangeCB.setItems(exchangeList);
        exchangeCB.setConverter(ConverterFactory.getExchangeConverter());
        exchangeCB.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) ->
                onUnderlyingListRefresh(observable, oldValue, newValue));
        underlyingCB.setItems(FXCollections.observableArrayList());
        underlyingCB.setConverter(new ProductDataConverter(resourceBundle));
        underlyingCB.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) ->
                onContractListRefresh(observable, oldValue, newValue));

        contractCB.setItems(FXCollections.observableArrayList());

        contractCB.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) ->
                onUnderlyingChanged(observable, oldValue, newValue));

        expirationCB.setItems(FXCollections.observableArrayList());
        expirationCB.setConverter(new MaturityDateConverter());
        expirationCB.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) ->
                onExpirationChanged(observable, oldValue, newValue));

        ivmPCExchangeCB.setItems(exchangeList);
        ivmPCExchangeCB.setConverter(ConverterFactory.getExchangeConverter());
        ivmPCExchangeCB.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) ->
                onIvmPCExchangeChanged(observable, oldValue, newValue));
        ivmPCUnderlyingCB.setItems(FXCollections.observableArrayList());
        ivmPCUnderlyingCB.setConverter(new ProductDataConverter(resourceBundle));
        ivmPCUnderlyingCB.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) ->
                onIvmPCUnderlyingProductChanged(observable, oldValue, newValue));
        ivmPCContractCB.setItems(FXCollections.observableArrayList());
        ivmPCContractCB.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) ->
                onIvmPCContractChanged(observable, oldValue, newValue));


        vmPCExchangeCB.setItems(exchangeList);
        vmPCExchangeCB.setConverter(ConverterFactory.getExchangeConverter());
        vmPCExchangeCB.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) ->
                onVmPCExchangeChanged(observable, oldValue, newValue));
        vmPCUnderlyingCB.setItems(FXCollections.observableArrayList());
        vmPCUnderlyingCB.setConverter(new ProductDataConverter(resourceBundle));
        vmPCUnderlyingCB.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) ->
                onVmPCUnderlyingProductChanged(observable, oldValue, newValue));
        vmPCContractCB.setItems(FXCollections.observableArrayList());
        vmPCContractCB.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) ->
                onVmPCContractChanged(observable, oldValue, newValue));

        xAxisCB.setItems(FXCollections.observableArrayList());
        xAxisCB.getItems().add(VolatilityCurveXAxis.STRIKE_PRICE.getValue());
        xAxisCB.getItems().add(VolatilityCurveXAxis.LOG_MONEYNESS.getValue());
        xAxisCB.getSelectionModel().selectFirst();
        xAxisCB.setConverter(new VolatilityCurveXAxisConverter());
        xAxisCB.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) ->
                onXAxisChanged(observable, oldValue, newValue));
        // The portfolio list is wrapped in a FilteredList so onUserChanged can narrow it without
        // changing the source list.
        user.setItems(userDataManager.getTradeUsersWithAll());
        user.setConverter(new UserConverter());
        user.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) ->
                onUserChanged(observable, oldValue, newValue));

        portfolioFiltedList = new FilteredList<>(userDataManager.getPortfolioPropertyWithAllList());
        portfolio.setItems(portfolioFiltedList);
        portfolio.setConverter(new PortfolioConverter());
        portfolio.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) ->
                onPortfolioChanged(observable, oldValue, newValue));
    }

    /**
     * Builds the IVM pricing request from the main selection, the IVM pricing chain and the saved
     * spinner values, with bid price types fixed for both sides. The main underlying and the IVM
     * pricing underlying must both be selected, since getProductId is called on each.
     */
    private PricingDto getIvm() {
        PricingDto ipd = new PricingDto();
        ipd.setUserId(processEngine.getUserId());
        ipd.setType(PricingType.IVM);
        ipd.setExchange(exchangeCB.getSelectionModel().getSelectedItem());
        ipd.setUnderlying(underlyingCB.getSelectionModel().getSelectedItem().getProductId());
        ipd.setContract(contractCB.getSelectionModel().getSelectedItem());
        ipd.setExpiration(expirationCB.getSelectionModel().getSelectedItem());
        ipd.setCallPriceType(PricingPriceType.BID);
        ipd.setPutPriceType(PricingPriceType.BID);
        ipd.setInterestRate(spinnerSavedValue.get(ivmInterestRateTF).doubleValue());
        ipd.setPcExchange(ivmPCExchangeCB.getSelectionModel().getSelectedItem());
        ipd.setPcUnderlying(ivmPCUnderlyingCB.getSelectionModel().getSelectedItem().getProductId());
        ipd.setPcContract(ivmPCContractCB.getSelectionModel().getSelectedItem());
        ipd.setPcWeight(spinnerSavedValue.get(ivmWeight).doubleValue());
        ipd.setPcSpread(spinnerSavedValue.get(ivmSpread).doubleValue());
        ipd.setPcOffset(spinnerSavedValue.get(ivmOffset).intValue());
        ipd.setPcCallPriceType(PricingPriceType.BID);
        ipd.setPcPutPriceType(PricingPriceType.BID);
        return ipd;
    }

    /**
     * Builds the VM pricing request like getIvm, without an interest rate or offset; callers add
     * the wing settings when they need them.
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
        pd.setPcExchange(vmPCExchangeCB.getSelectionModel().getSelectedItem());
        pd.setPcUnderlying(vmPCUnderlyingCB.getSelectionModel().getSelectedItem().getProductId());
        pd.setPcContract(vmPCContractCB.getSelectionModel().getSelectedItem());
        pd.setPcWeight(spinnerSavedValue.get(vmWeight).doubleValue());
        pd.setPcSpread(spinnerSavedValue.get(vmSpread).doubleValue());
        pd.setPcCallPriceType(PricingPriceType.BID);
        pd.setPcPutPriceType(PricingPriceType.BID);
        return pd;
    }

    /**
     * Takes a snapshot of the saved spinner values, wingVolAtm, the result labels and the link
     * flag, to be stored as JSON. The labels are parsed, so each must hold a number.
     */
    private VolSettingAndOffset getVolSettingAndOffset() {
        VolSettingAndOffset vso = new VolSettingAndOffset();

        vso.setAtm(wingVolAtm);

        vso.setAlpha(spinnerSavedValue.get(alphaTF).doubleValue());
        vso.setReferencePrice(spinnerSavedValue.get(referencePriceTF).doubleValue());
        vso.setSSR(spinnerSavedValue.get(SSRTF).doubleValue());
        vso.setVolatilityReference(spinnerSavedValue.get(volatilityReferenceTF).doubleValue());
        vso.setVolatilityChangeRate(spinnerSavedValue.get(volatilityChangeRateTF).doubleValue());
        vso.setSlopeReference(spinnerSavedValue.get(slopeReferenceTF).doubleValue());
        vso.setSlopeChangeRate(spinnerSavedValue.get(slopeChangeRateTF).doubleValue());
        vso.setPutCurvature(spinnerSavedValue.get(putCurvatureTF).doubleValue());
        vso.setCallCurvature(spinnerSavedValue.get(callCurvatureTF).doubleValue());
        vso.setDownCutoff(spinnerSavedValue.get(downCutoffTF).doubleValue());
        vso.setUpCutoff(spinnerSavedValue.get(upCutoffTF).doubleValue());
        vso.setDownSmRange(spinnerSavedValue.get(downSmRangeTF).doubleValue());
        vso.setUpSmRange(spinnerSavedValue.get(upSmRangeTF).doubleValue());
        vso.setDownSlope(spinnerSavedValue.get(downSlopeTF).doubleValue());
        vso.setUpSlope(spinnerSavedValue.get(upSlopeTF).doubleValue());

        vso.setVolatilityReferenceH(spinnerSavedValue.get(volatilityReferenceHTF).doubleValue());
        vso.setVolatilityChangeRateH(spinnerSavedValue.get(volatilityChangeRateHTF).doubleValue());
        vso.setSlopeReferenceH(spinnerSavedValue.get(slopeReferenceHTF).doubleValue());
        vso.setSlopeChangeRateH(spinnerSavedValue.get(slopeChangeRateHTF).doubleValue());
        vso.setPutCurvatureH(spinnerSavedValue.get(putCurvatureHTF).doubleValue());
        vso.setCallCurvatureH(spinnerSavedValue.get(callCurvatureHTF).doubleValue());
        vso.setDownCutoffH(spinnerSavedValue.get(downCutoffHTF).doubleValue());
        vso.setUpCutoffH(spinnerSavedValue.get(upCutoffHTF).doubleValue());
        vso.setDownSmRangeH(spinnerSavedValue.get(downSmRangeHTF).doubleValue());
        vso.setUpSmRangeH(spinnerSavedValue.get(upSmRangeHTF).doubleValue());
        vso.setDownSlopeH(spinnerSavedValue.get(downSlopeHTF).doubleValue());
        vso.setUpSlopeH(spinnerSavedValue.get(upSlopeHTF).doubleValue());

        vso.setVolatilityReferenceO(spinnerSavedValue.get(volatilityReferenceOTF).doubleValue());
        vso.setVolatilityChangeRateO(spinnerSavedValue.get(volatilityChangeRateOTF).doubleValue());
        vso.setSlopeReferenceO(spinnerSavedValue.get(slopeReferenceOTF).doubleValue());
        vso.setSlopeChangeRateO(spinnerSavedValue.get(slopeChangeRateOTF).doubleValue());
        vso.setPutCurvatureO(spinnerSavedValue.get(putCurvatureOTF).doubleValue());
        vso.setCallCurvatureO(spinnerSavedValue.get(callCurvatureOTF).doubleValue());
        vso.setDownCutoffO(spinnerSavedValue.get(downCutoffOTF).doubleValue());
        vso.setUpCutoffO(spinnerSavedValue.get(upCutoffOTF).doubleValue());
        vso.setDownSmRangeO(spinnerSavedValue.get(downSmRangeOTF).doubleValue());
        vso.setUpSmRangeO(spinnerSavedValue.get(upSmRangeOTF).doubleValue());
        vso.setDownSlopeO(spinnerSavedValue.get(downSlopeOTF).doubleValue());
        vso.setUpSlopeO(spinnerSavedValue.get(upSlopeOTF).doubleValue());

        vso.setSyntheticFwdPrice(Double.parseDouble(syntheticFwdPriceLabel.getText()));
        vso.setCurrentVolatility(Double.parseDouble(currentVolatilityLabel.getText()));
        vso.setCurrentSlope(Double.parseDouble(currentSlopeLabel.getText()));
        vso.setCurrentVolatilityH(Double.parseDouble(currentVolatilityHLabel.getText()));
        vso.setCurrentSlopeH(Double.parseDouble(currentSlopeHLabel.getText()));
        vso.setCurrentVolatilityO(Double.parseDouble(currentVolatilityOLabel.getText()));
        vso.setCurrentSlopeO(Double.parseDouble(currentSlopeOLabel.getText()));

        vso.setLink(link.isSelected());

        return vso;
    }

    /**
     * Creates the saved entry when it is missing, which is how a spinner first gets one, then sets
     * the spinner itself. The saved value is written first, so any listener fired by setValue
     * already sees it.
     */
    private void resetSpinnerValue(Spinner<Double> spinner, double val) {
        spinnerSavedValue.computeIfAbsent(spinner, k -> new AtomicDouble()).set(val);
        spinner.getValueFactory().setValue(val);
    }

    /**
     * Restores every base, H and offset spinner, the result labels and link from saved settings,
     * and enables or disables the H spinners to match link. wingVolAtm is left unchanged.
     */
    private void showVolSettingAndOffset(VolSettingAndOffset vso) {
        resetSpinnerValue(alphaTF, vso.getAlpha());
        resetSpinnerValue(referencePriceTF, vso.getReferencePrice());
        resetSpinnerValue(SSRTF, vso.getSSR());
        resetSpinnerValue(volatilityReferenceTF, vso.getVolatilityReference());
        resetSpinnerValue(volatilityChangeRateTF, vso.getVolatilityChangeRate());
        resetSpinnerValue(slopeReferenceTF, vso.getSlopeReference());
        resetSpinnerValue(slopeChangeRateTF, vso.getSlopeChangeRate());
        resetSpinnerValue(putCurvatureTF, vso.getPutCurvature());
        resetSpinnerValue(callCurvatureTF, vso.getCallCurvature());
        resetSpinnerValue(downCutoffTF, vso.getDownCutoff());
        resetSpinnerValue(upCutoffTF, vso.getUpCutoff());
        resetSpinnerValue(downSmRangeTF, vso.getDownSmRange());
        resetSpinnerValue(upSmRangeTF, vso.getUpSmRange());
        resetSpinnerValue(downSlopeTF, vso.getDownSlope());
        resetSpinnerValue(upSlopeTF, vso.getUpSlope());

        resetSpinnerValue(volatilityReferenceHTF, vso.getVolatilityReferenceH());
        resetSpinnerValue(volatilityChangeRateHTF, vso.getVolatilityChangeRateH());
        resetSpinnerValue(slopeReferenceHTF, vso.getSlopeReferenceH());
        resetSpinnerValue(slopeChangeRateHTF, vso.getSlopeChangeRateH());
        resetSpinnerValue(putCurvatureHTF, vso.getPutCurvatureH());
        resetSpinnerValue(callCurvatureHTF, vso.getCallCurvatureH());
        resetSpinnerValue(downCutoffHTF, vso.getDownCutoffH());
        resetSpinnerValue(upCutoffHTF, vso.getUpCutoffH());
        resetSpinnerValue(downSmRangeHTF, vso.getDownSmRangeH());
        resetSpinnerValue(upSmRangeHTF, vso.getUpSmRangeH());
        resetSpinnerValue(downSlopeHTF, vso.getDownSlopeH());
        resetSpinnerValue(upSlopeHTF, vso.getUpSlopeH());

        resetSpinnerValue(volatilityReferenceOTF, vso.getVolatilityReferenceO());
        resetSpinnerValue(volatilityChangeRateOTF, vso.getVolatilityChangeRateO());
        resetSpinnerValue(slopeReferenceOTF, vso.getSlopeReferenceO());
        resetSpinnerValue(slopeChangeRateOTF, vso.getSlopeChangeRateO());
        resetSpinnerValue(putCurvatureOTF, vso.getPutCurvatureO());
        resetSpinnerValue(callCurvatureOTF, vso.getCallCurvatureO());
        resetSpinnerValue(downCutoffOTF, vso.getDownCutoffO());
        resetSpinnerValue(upCutoffOTF, vso.getUpCutoffO());
        resetSpinnerValue(downSmRangeOTF, vso.getDownSmRangeO());
        resetSpinnerValue(upSmRangeOTF, vso.getUpSmRangeO());
        resetSpinnerValue(downSlopeOTF, vso.getDownSlopeO());
        resetSpinnerValue(upSlopeOTF, vso.getUpSlopeO());

        syntheticFwdPriceLabel.setText(String.valueOf(vso.getSyntheticFwdPrice()));
        currentVolatilityLabel.setText(String.valueOf(vso.getCurrentVolatility()));
        currentSlopeLabel.setText(String.valueOf(vso.getCurrentSlope()));
        currentVolatilityHLabel.setText(String.valueOf(vso.getCurrentVolatilityH()));
        currentSlopeHLabel.setText(String.valueOf(vso.getCurrentSlopeH()));
        currentVolatilityOLabel.setText(String.valueOf(vso.getCurrentVolatilityO()));
        currentSlopeOLabel.setText(String.valueOf(vso.getCurrentSlopeO()));

        link.setSelected(vso.isLink());
        if (vso.isLink()) {
            disableH(true);
        } else {
            disableH(false);
        }
    }

    /**
     * drawCurves does nothing while the tab is unselected, so this listener redraws when the tab
     * is shown again.
     */
    @Override
    public void setTab(Tab tab) {
        super.setTab(tab);
        tab.selectedProperty().addListener((observable, oldValue, newValue) -> onTabSelectionChanged(observable, oldValue, newValue));
    }

    /**
     * Cancels any running refresh, then either schedules a periodic rebuild or draws once. The
     * first run starts at once, and the fixed delay counts from the end of each run. Each run
     * rebuilds the temporary curves on the scheduler thread, then schedules the draw 200 ms later
     * on that thread, which hands it to the FX thread. Example: an interval of 5 rebuilds about
     * every 5 seconds plus run time.
     */
    private void refreshCurves() {
        if (scheduledFuture != null && !scheduledFuture.isCancelled()) {
            scheduledFuture.cancel(true);
        }
        long interval = (long) spinnerSavedValue.get(refreshIntervalTF).doubleValue();
        if (interval > 0) {
            scheduledFuture = scheduledExecutorService.scheduleWithFixedDelay(
                    () -> {
                        tempVolAll();
                        scheduledExecutorService.schedule(
                                () -> Platform.runLater(() -> drawCurves(200)),
                                200, TimeUnit.MILLISECONDS
                        );
                    },
                    0,
                    interval, TimeUnit.SECONDS
            );
        } else {
            drawCurves(100);
        }
    }

    /**
     * Redraws the curves and marker lines, then schedules the greeks bars. It returns early when
     * the tab is hidden, the chart is not built, or no contract or expiration is selected. The
     * argument is the bars' delay in milliseconds, raised to at least 100: 50 becomes 100, and
     * 2000 stays 2000.
     */
    private void drawCurves(int delayDrawGreeksChart) {
        if (!tab.isSelected()) {
            return;
        }

        if (lineChart1 == null) {
            return;
        }
        if (contractCB.getSelectionModel() == null || contractCB.getSelectionModel().getSelectedIndex() < 0
                || expirationCB.getSelectionModel() == null || expirationCB.getSelectionModel().getSelectedIndex() < 0) {
            return;
        }

        VolatilityCurveXAxis xAxis = VolatilityCurveXAxis.get(xAxisCB.getSelectionModel().getSelectedItem());
        if (xAxis != null) {
            // The axis label is looked up in the resource bundle under the x-axis value.
            lineChart1.getXAxis().setLabel(resourceBundle.getString(xAxis.getValue()));
        }

        double atm = pricingManager.basePrice(vmPCContractCB.getSelectionModel().getSelectedItem()) * spinnerSavedValue.get(vmWeight).doubleValue() + spinnerSavedValue.get(vmSpread).doubleValue();

        drawSeries(atm);
        drawLines(atm);

        scheduledExecutorService.schedule(
                () -> Platform.runLater(this::drawBarChartGreeks),
                delayDrawGreeksChart < 100 ? 100 : delayDrawGreeksChart, TimeUnit.MILLISECONDS
        );
    }

    /**
     * Copies seriesSet under its lock, removes chart series whose names are no longer shown, then
     * creates or refills one series per shown name from the pricing manager's formatted vols. A
     * NaN, infinite or zero ATM clears the whole chart instead. A new series gets its CSS class
     * from CURVE_STYLE_CLASS once, when it is added.
     */
    private void drawSeries(double atm) {
        List<String> shown;
        synchronized (seriesSet) {
            shown = new ArrayList<>(seriesSet);
        }
        lineChart1.getData().removeIf(series -> !shown.contains(series.getName()));

        if (Double.isNaN(atm) || Double.isInfinite(atm) || atm == 0) {
            lineChart1.getData().clear();
            return;
        }

        try {
            for (String name : shown) {
                List<double[]> formatData = pricingManager.getFormatVols(
                        contractCB.getSelectionModel().getSelectedItem(),
                        expirationCB.getSelectionModel().getSelectedItem(),
                        VolatilityCurve.get(name)
                );
                XYChart.Series<Number, Number> series = null;
                for (XYChart.Series<Number, Number> existSeries : lineChart1.getData()) {
                    if (existSeries.getName().equals(name)) {
                        series = existSeries;
                        break;
                    }
                }
                if (series == null) {
                    series = newSeries(name, formatData);
                    lineChart1.getData().add(series);
                    String styleClass = CURVE_STYLE_CLASS.get(VolatilityCurve.get(name));
                    this.lineChart1.setSeriesStyle(series, styleClass);
                } else {
                    reloadSeries(series, formatData);
                }
                addLineText(series.getData(), name);
            }
        } catch (ConcurrentModificationException e) {
            LOGGER.warn("drawSeries", e);
        }
    }

    /**
     * Places the ATM, reference and synthetic forward lines, then the four wing lines. The wing
     * lines are always removed first and shown again only while t.M is checked, each only when its
     * strike is above zero.
     */
    private void drawLines(double atm) {
        // ATM 线
        String pricingContract = vmPCContractCB.getSelectionModel().getSelectedItem();
        // The ATM line needs a top of book for the VM pricing contract; without one, no new line
        // is placed and any line drawn earlier stays.
        if (StringUtils.isNotEmpty(pricingContract)) {
            TopOfBookDto pcTopOfBook = marketDataManager.getTopOfBook(pricingContract);
            if (pcTopOfBook != null) {
                showLine(atm, atm, "f_atm", Color.GREEN);
            }
        }

        // 参考价线
        double ref = spinnerSavedValue.get(referencePriceTF).doubleValue();
        if (ref > 0) {
            showLine(ref, atm, "f_ref", Color.PURPLE);
        }

        // 合成远期价线
        if (StringUtils.isNotEmpty(syntheticFwdPriceLabel.getText())) {
            double syntheticFwdPrice = Double.parseDouble(syntheticFwdPriceLabel.getText());
            if (syntheticFwdPrice > 0) {
                showLine(syntheticFwdPrice, atm, "f_syn", Color.BLACK);
            }
        }

        removeLine("wing_line1");
        removeLine("wing_line2");
        removeLine("wing_line3");
        removeLine("wing_line4");
        if (!tMChkB.isSelected()) {
            return;
        }
        if (wingLine1 > 0) {
            showLine(wingLine1, atm, "wing_line1", Color.BLUE);
        }
        if (wingLine2 > 0) {
            showLine(wingLine2, atm, "wing_line2", Color.BLUE);
        }
        if (wingLine3 > 0) {
            showLine(wingLine3, atm, "wing_line3", Color.RED);
        }
        if (wingLine4 > 0) {
            showLine(wingLine4, atm, "wing_line4", Color.RED);
        }
    }

    /**
     * Converts the value into the current x-axis units, then creates, moves or removes the named
     * vertical marker. A result that is NaN, infinite or exactly zero removes the marker. An
     * existing marker only gets a new x value, so it keeps the colour it was created with.
     */
    private void showLine(double value, double baseValue, String markerType, Color color) {
        VolatilityCurveXAxis xAxis = VolatilityCurveXAxis.get(xAxisCB.getSelectionModel().getSelectedItem());
        double price = value;
        if (xAxis == VolatilityCurveXAxis.LOG_MONEYNESS) {
            price = WingVolatility.strikePriceToLogMoneyness(price, baseValue);
        }
        if (!Double.isNaN(price) && !Double.isInfinite(price) && price != 0) {
            if (!markers.containsKey(markerType)) {
                XYChart.Data<Number, Number> verticalMarker = new XYChart.Data<>(price, null);
                lineChart1.addVerticalValueMarker(verticalMarker, color, null);
                markers.put(markerType, verticalMarker);
            } else {
                XYChart.Data<Number, Number> verticalMarker = markers.get(markerType);
                verticalMarker.setXValue(price);
            }
        } else {
            if (markers.containsKey(markerType)) {
                XYChart.Data<Number, Number> verticalMarker = markers.get(markerType);
                if (verticalMarker != null) {
                    lineChart1.removeVerticalValueMarker(verticalMarker);
                }
                markers.remove(markerType);
            }
        }
    }

    /**
     * Removes the marker from both the map and the chart; an absent key does nothing.
     */
    private void removeLine(String markerType) {
        final XYChart.Data<Number, Number> verticalMarker = markers.remove(markerType);
        if (verticalMarker != null) {
            lineChart1.removeVerticalValueMarker(verticalMarker);
        }
    }

    /**
     * Binds every spinner to its config field, then sets each one up with its limits and change
     * handler. The map is cleared first, so a repeated call rebuilds it from scratch.
     */
    private void initSpinners() {

        // 3.初始化Spinner
        fieldBinding.clear();
        fieldBinding.put(ivmInterestRateTF, ConfigField.IVM_INTEREST_RATE);
        fieldBinding.put(ivmWeight, ConfigField.IVM_WEIGHT);
        fieldBinding.put(ivmSpread, ConfigField.IVM_SPREAD);
        fieldBinding.put(ivmOffset, ConfigField.IVM_OFFSET);
        fieldBinding.put(vmWeight, ConfigField.VM_WEIGHT);
        fieldBinding.put(vmSpread, ConfigField.VM_SPREAD);
        fieldBinding.put(alphaTF, ConfigField.ALPHA);
        fieldBinding.put(referencePriceTF, ConfigField.REFERENCE_PRICE);
        fieldBinding.put(SSRTF, ConfigField.SSR);
        fieldBinding.put(refreshIntervalTF, ConfigField.REFRESH_INTERVAL);
        fieldBinding.put(logmoneynessFilterTF, ConfigField.LOGMONEYNESS_FILTER);
        fieldBinding.put(volDispRangeUpperTF, ConfigField.VOL_DISP_RANGE_UPPER);
        fieldBinding.put(volDispRangeLowerTF, ConfigField.VOL_DISP_RANG_LOWER);
        fieldBinding.put(volatilityReferenceTF, ConfigField.VOLATILITY_REFERENCE);
        fieldBinding.put(volatilityChangeRateTF, ConfigField.VOLATILITY_CHANGE_RATE);
        fieldBinding.put(slopeReferenceTF, ConfigField.SLOPE_REFERENCE);
        fieldBinding.put(slopeChangeRateTF, ConfigField.SLOPE_CHANGE_RATE);
        fieldBinding.put(putCurvatureTF, ConfigField.PUT_CURVATURE);
        fieldBinding.put(callCurvatureTF, ConfigField.CALL_CURVATURE);
        fieldBinding.put(downCutoffTF, ConfigField.DOWN_CUTOFF);
        fieldBinding.put(upCutoffTF, ConfigField.UP_CUTOFF);
        fieldBinding.put(downSmRangeTF, ConfigField.DOWN_SM_RANGE);
        fieldBinding.put(upSmRangeTF, ConfigField.UP_SM_RANGE);
        fieldBinding.put(downSlopeTF, ConfigField.DOWN_SLOPE);
        fieldBinding.put(upSlopeTF, ConfigField.UP_SLOPE);
        fieldBinding.put(volatilityReferenceHTF, ConfigField.VOLATILITY_REFERENCE_H);
        fieldBinding.put(volatilityChangeRateHTF, ConfigField.VOLATILITY_CHANGE_RATE_H);
        fieldBinding.put(slopeReferenceHTF, ConfigField.SLOPE_REFERENCE_H);
        fieldBinding.put(slopeChangeRateHTF, ConfigField.SLOPE_CHANGE_RATE_H);
        fieldBinding.put(putCurvatureHTF, ConfigField.PUT_CURVATURE_H);
        fieldBinding.put(callCurvatureHTF, ConfigField.CALL_CURVATURE_H);
        fieldBinding.put(downCutoffHTF, ConfigField.DOWN_CUTOFF_H);
        fieldBinding.put(upCutoffHTF, ConfigField.UP_CUTOFF_H);
        fieldBinding.put(downSmRangeHTF, ConfigField.DOWN_SM_RANGE_H);
        fieldBinding.put(upSmRangeHTF, ConfigField.UP_SM_RANGE_H);
        fieldBinding.put(downSlopeHTF, ConfigField.DOWN_SLOPE_H);
        fieldBinding.put(upSlopeHTF, ConfigField.UP_SLOPE_H);

        fieldBinding.put(volatilityReferenceOTF, ConfigField.VOLATILITY_REFERENCE_OFFSET);
        fieldBinding.put(volatilityChangeRateOTF, ConfigField.VOLATILITY_CHANGE_RATE_OFFSET);
        fieldBinding.put(slopeReferenceOTF, ConfigField.SLOPE_REFERENCE_OFFSET);
        fieldBinding.put(slopeChangeRateOTF, ConfigField.SLOPE_CHANGE_RATE_OFFSET);
        fieldBinding.put(putCurvatureOTF, ConfigField.PUT_CURVATURE_OFFSET);
        fieldBinding.put(callCurvatureOTF, ConfigField.CALL_CURVATURE_OFFSET);
        fieldBinding.put(downCutoffOTF, ConfigField.DOWN_CUTOFF_OFFSET);
        fieldBinding.put(upCutoffOTF, ConfigField.UP_CUTOFF_OFFSET);
        fieldBinding.put(downSmRangeOTF, ConfigField.DOWN_SM_RANGE_OFFSET);
        fieldBinding.put(upSmRangeOTF, ConfigField.UP_SM_RANGE_OFFSET);
        fieldBinding.put(downSlopeOTF, ConfigField.DOWN_SLOPE_OFFSET);
        fieldBinding.put(upSlopeOTF, ConfigField.UP_SLOPE_OFFSET);
        fieldBinding.put(ivmNearest, ConfigField.NEAREST);

        initSpinner(ivmInterestRateTF, ivmWeight, ivmSpread, ivmOffset, vmWeight, vmSpread,
                alphaTF, referencePriceTF, SSRTF, refreshIntervalTF, logmoneynessFilterTF,
                volDispRangeUpperTF, volDispRangeLowerTF, volatilityReferenceTF, volatilityChangeRateTF,
                slopeReferenceTF, slopeChangeRateTF, putCurvatureTF, callCurvatureTF, downCutoffTF,
                upCutoffTF, downSmRangeTF, upSmRangeTF, downSlopeTF, upSlopeTF, volatilityReferenceHTF,
                volatilityChangeRateHTF, slopeReferenceHTF, slopeChangeRateHTF, putCurvatureHTF,
                callCurvatureHTF, downCutoffHTF, upCutoffHTF, downSmRangeHTF, upSmRangeHTF,
                downSlopeHTF, upSlopeHTF, volatilityReferenceOTF, volatilityChangeRateOTF,
                slopeReferenceOTF, slopeChangeRateOTF, putCurvatureOTF, callCurvatureOTF,
                downCutoffOTF, upCutoffOTF, downSmRangeOTF, upSmRangeOTF, downSlopeOTF, upSlopeOTF, ivmNearest);
    }

    /**
     * Shows the temporary theoretical curves for the checked t boxes, then rebuilds them through
     * wingVol. Curves for unchecked boxes are not removed here.
     */
    private void tempVol(boolean force) {
        // 如果选中, 就显示对应的曲线
        if (tMChkB.isSelected())
            showCurve(VolatilityCurve.TEMP_T_M.getValue());
        if (tAChkB.isSelected())
            showCurve(VolatilityCurve.TEMP_T_A.getValue());
        if (tBChkB.isSelected())
            showCurve(VolatilityCurve.TEMP_T_B.getValue());

        // 翼点波动率
        wingVol(force);
    }

    /**
     * Same for the H curve: shows TEMP_H_M when h.M is checked, then rebuilds it.
     */
    private void tempVolH(boolean force) {
        // 如果选中, 就显示对应的曲线
        if (hMChkB.isSelected()) {
            showCurve(VolatilityCurve.TEMP_H_M.getValue());
        }

        // 近月翼点波动率
        wingVolH(force);
    }

    /**
     * Sets up each spinner with its configured limits and one change handler that decides, by
     * spinner identity, what to rebuild, save and redraw. A spinner with no field or no limit is
     * skipped and gets a saved value only through resetSpinnerValue.
     */
    @SafeVarargs
    private final void initSpinner(Spinner<Double>... spinners) {
        for (Spinner<Double> spinner : spinners) {

            // 1.根据fieldBinging 找出对应的ConfigField
            ConfigField configField = fieldBinding.get(spinner);
            if (configField != null) {
                // 2.获取限制值
                ConfigFieldLimitDto fieldLimit = baseManager.getConfigFieldLimit(configField);
                if (fieldLimit != null) {
                    // 3.绑定事件 - Spinner
                    SpinnerUtil.initSpinner(spinnerSavedValue, spinner, fieldLimit.getMin(), fieldLimit.getMax(),
                            fieldLimit.getInitialValue(), fieldLimit.getStep(), fieldLimit.getDigits(),
                            (oldVal, newVal) -> {
                                // 2. 引起主要曲线的变化
                                if (spinner == alphaTF || spinner == referencePriceTF || spinner == SSRTF) {
                                    // Alpha, reference price and SSR enter both static parameter
                                    // arrays, so both curve sets are rebuilt, and the draw waits
                                    // 200 ms on the scheduler.
                                    tempVolAll();
                                    scheduledExecutorService.schedule(() -> {
                                        Platform.runLater(() -> {
                                            drawCurves(200);
                                        });
                                    }, 200, TimeUnit.MILLISECONDS);
                                }
                                // 3.只引起温度微笑, 温度正反波动率曲线变化
                                else if (spinner == volatilityReferenceTF || spinner == volatilityReferenceOTF
                                        || spinner == volatilityChangeRateTF || spinner == volatilityChangeRateOTF
                                        || spinner == slopeReferenceTF || spinner == slopeReferenceOTF
                                        || spinner == slopeChangeRateTF || spinner == slopeChangeRateOTF
                                        || spinner == putCurvatureTF || spinner == putCurvatureOTF
                                        || spinner == callCurvatureTF || spinner == callCurvatureOTF
                                        || spinner == downCutoffTF || spinner == downCutoffOTF
                                        || spinner == upCutoffTF || spinner == upCutoffOTF
                                        || spinner == downSmRangeTF || spinner == downSmRangeOTF
                                        || spinner == upSmRangeTF || spinner == upSmRangeOTF
                                        || spinner == downSlopeTF || spinner == downSlopeOTF
                                        || spinner == upSlopeTF || spinner == upSlopeOTF) {
                                    // With link on, base values are copied into H and TEMP_H_M is
                                    // rebuilt as well. The copy also runs for offset edits, though
                                    // it carries only base values.
                                    if (link.isSelected()) {
                                        syncHwithBase();
                                        tempVolH(false);
                                    }
                                    tempVol(false);
                                    scheduledExecutorService.schedule(() -> {
                                        Platform.runLater(() -> {
                                            drawCurves(200);
                                        });
                                    }, 100, TimeUnit.MILLISECONDS);
                                }
                                // 4.只引起近月温度微笑, 温度正反波动率变化
                                else if (spinner == volatilityReferenceHTF || spinner == slopeReferenceHTF ||
                                        spinner == putCurvatureHTF || spinner == callCurvatureHTF ||
                                        spinner == downCutoffHTF || spinner == upCutoffHTF ||
                                        spinner == volatilityChangeRateHTF || spinner == slopeChangeRateHTF ||
                                        spinner == downSmRangeHTF || spinner == upSmRangeHTF ||
                                        spinner == downSlopeHTF || spinner == upSlopeHTF) {

                                    // H edits rebuild only TEMP_H_M.
                                    tempVolH(false);
                                    scheduledExecutorService.schedule(() -> {
                                        Platform.runLater(() -> {
                                            drawCurves(200);
                                        });
                                    }, 100, TimeUnit.MILLISECONDS);
                                } else if (spinner == refreshIntervalTF) {
                                    // Restarts the refresh with the new interval, then stores it
                                    // in param.
                                    refreshCurves();
                                    // 更新参数
                                    param.setRefreshInterval(newVal);
                                } else if (spinner == logmoneynessFilterTF) {
                                    // The display filters only change which points are drawn, so
                                    // no rebuild is needed.
                                    scheduledExecutorService.schedule(() -> {
                                        Platform.runLater(() -> {
                                            drawCurves(200);
                                        });
                                    }, 200, TimeUnit.MILLISECONDS);
                                    // 更新参数
                                    param.setLogmoneynessFilter(newVal);
                                } else if (spinner == volDispRangeUpperTF) {
                                    scheduledExecutorService.schedule(() -> {
                                        Platform.runLater(() -> {
                                            drawCurves(200);
                                        });
                                    }, 200, TimeUnit.MILLISECONDS);
                                    // 更新参数
                                    param.setVolDispRangeUpper(newVal);
                                } else if (spinner == volDispRangeLowerTF) {
                                    scheduledExecutorService.schedule(() -> {
                                        Platform.runLater(() -> {
                                            drawCurves(200);
                                        });
                                    }, 200, TimeUnit.MILLISECONDS);
                                    // 更新参数
                                    param.setVolDispRangeLower(newVal);
                                } else if (spinner == ivmInterestRateTF || spinner == ivmSpread || spinner == ivmOffset ||
                                        spinner == ivmWeight) {
                                    // The new value is saved explicitly before getIvm reads it.
                                    // The redraw waits for notifyIvmDataPublishSuccess, because
                                    // curves that depend on IVM change only after the server
                                    // publishes.
                                    resetSpinnerValue(spinner, newVal);
                                    waitIvmDataDrawCurves = true;
                                    saveIvmParam();
                                } else if (spinner == vmSpread || spinner == vmWeight) {
                                    // These set the ATM, so after VM pricing is saved both curve
                                    // sets are rebuilt and drawn at once; the 200 is only the
                                    // greeks delay.
                                    resetSpinnerValue(spinner, newVal);
                                    saveVmParam();
                                    tempVolAll();
                                    drawCurves(200);
                                } else {
                                    // Any other bound spinner, such as ivmNearest, only redraws.
                                    scheduledExecutorService.schedule(() -> {
                                        Platform.runLater(() -> {
                                            drawCurves(200);
                                        });
                                    }, 200, TimeUnit.MILLISECONDS);
                                }
                            });
                }
            }
        }
    }

    /**
     * Saves the auto-fitting limits for the selected contract as JSON, each limit being an on flag
     * and an allowed range. It returns quietly when no expiration is selected, and alerts on a
     * serialization or save failure. The main underlying must be selected.
     */
    public void saveAutoFittingLimit(VolatilityAutoFittingProperty property) {
        if (expirationCB.getSelectionModel() == null || expirationCB.getSelectionModel().getSelectedIndex() < 0) {
            return;
        }
        // 生成param
        AutoFittingLimitParam param = new AutoFittingLimitParam();
        param.setVr(property.getVolatilityReference().isOpen());
        param.setRangeVr(property.getVolatilityReference().getValue());

        param.setSr(property.getSlopeRef().isOpen());
        param.setRangeSr(property.getSlopeRef().getValue());

        param.setPc(property.getPutCurv().isOpen());
        param.setRangePc(property.getPutCurv().getValue());

        param.setCc(property.getCallCurv().isOpen());
        param.setRangeCc(property.getCallCurv().getValue());

        param.setDc(property.getDnCutoff().isOpen());
        param.setRangeDc(property.getDnCutoff().getValue());

        param.setUc(property.getUpCutoff().isOpen());
        param.setRangeUc(property.getUpCutoff().getValue());

        param.setIr(property.getInterestRate().isOpen());
        param.setRangeIr(property.getInterestRate().getValue());

        AutoFittingLimitDto limitDto = new AutoFittingLimitDto();
        limitDto.setExchange(exchangeCB.getSelectionModel().getSelectedItem());
        limitDto.setUnderlying(underlyingCB.getSelectionModel().getSelectedItem().getProductId());
        limitDto.setContract(contractCB.getSelectionModel().getSelectedItem());
        limitDto.setExpiration(expirationCB.getSelectionModel().getSelectedItem());
        try {
            limitDto.setParam(mapper.writeValueAsString(param));
        } catch (JsonProcessingException e) {
            e.printStackTrace();
            alert(resourceBundle.getString("fail"));
            return;
        }
        if (!pricingManager.saveAutoFittingLimit(limitDto)) {
            alert(resourceBundle.getString("fail"));
        }
    }

    /**
     * Saves IVM pricing and refreshes the rate comparison. When the server reports success with a
     * result of "true" in any case, every open VolatilityAnalysisController is told on the FX
     * thread. Returns null when no expiration is selected.
     */
    private RestResponse saveIvmParam() {
        if (expirationCB.getSelectionModel() == null || expirationCB.getSelectionModel().getSelectedIndex() < 0) {
            return null;
        }
        PricingDto ivm = getIvm();
        RestResponse result = pricingManager.savePricing(ivm, PricingType.IVM, false);
        compareIvmIrAndPmIr();
        // Boolean.valueOf treats null or any other text as false.
        if (result != null && result.isSuccess() && Boolean.valueOf(result.getResult())) {
            // 通知波动率分析窗口更新IVM
            Platform.runLater(() -> {
                for (FXMLDialog dialog : PersonalityConfig.openFxmlDialogs) {
                    if (dialog.getController() instanceof VolatilityAnalysisController) {
                        ((VolatilityAnalysisController) dialog.getController()).onIvmUpdate(ivm);
                    }
                }
            });
        }
        return result;
    }

    /**
     * Sends only the VM pricing-contract fields; the wing settings are removed from the request,
     * and fittingSave is where they get stored.
     */
    private void saveVmParam() {
        if (expirationCB.getSelectionModel() == null || expirationCB.getSelectionModel().getSelectedIndex() < 0) {
            return;
        }
        PricingDto pd = getVm();
        pd.setVolSettingAndOffset(null);
        pricingManager.savePricing(pd, PricingType.VM, false);
    }

    private void alert(String msg) {
        showSystemAlert2(resourceBundle.getString("prompt"), msg, parentDialog);
    }

    /**
     * Inclusive band around the current value. Example: a current value of 0.20 with a range of
     * 0.05 accepts 0.24 and rejects 0.26.
     */
    private static boolean limitPass(double curVol, double range, double newVol) {
        return newVol >= curVol - range && newVol <= curVol + range;
    }

    /**
     * Fits the wing model to market mid volatilities and loads the result into the base spinners
     * and temporary curves. With slience, the confirm dialog is skipped and failures become
     * alarms; limitCheck compares the fit against the saved baseline. Returns true only when the
     * fit completes and passes the check. A failed check still applies the fitted values here, but
     * makes onAutoFitting stop before fittingSave.
     */
    @FXML
    public boolean fitting(boolean slience, boolean limitCheck) {
        if (slience || confirmDialog(resourceBundle.getString("FittingVM"), resourceBundle.getString("AutoFittingWingModel"))) {

            ProductDataDto underlyingSelected = underlyingCB.getSelectionModel().getSelectedItem();
            String contractCode = contractCB.getSelectionModel().getSelectedItem();
            Integer expiration = expirationCB.getSelectionModel().getSelectedItem();
            // Needs an underlying, a contract and a non-negative expiration; otherwise it fails
            // before any calculation.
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

                double atm = pricingManager.basePrice(vmPCContractCB.getSelectionModel().getSelectedItem()) * spinnerSavedValue.get(vmWeight).doubleValue()
                        + spinnerSavedValue.get(vmSpread).doubleValue();
                // A NaN, infinite or zero ATM means the VM pricing contract has no usable price,
                // so fitting stops.
                if (Double.isNaN(atm) || Double.isInfinite(atm) || atm == 0) {
                    if (!slience) {
                        alert(resourceBundle.getString("fitting") + resourceBundle.getString("fail"));
                        return false;
                    } else {
                        Platform.runLater(() -> warnMessageManager.onAlarm(resourceBundle.getString("AutoFitting") + " " + contractCode + " " + resourceBundle.getString("VolatilityModel") + " " + resourceBundle.getString("fail"), true));
                        return false;
                    }
                }


                List<Double> strikes = new ArrayList<>();
                List<Double> vols = new ArrayList<>();
                // Strikes come from the call series of the selected underlying and expiration; the
                // same set is used for the curves built below.
                Set<Double> strikeSet = InstrumentManager.getStrikeSet(underlyingCB.getSelectionModel().getSelectedItem().getUniqueProdId(), expiration, PutOrCall.CALL.value());
                // put vols below ATM, call vols above, their average at ATM
                for (double strike : strikeSet) {
                    double vol = 0;
                    if (strike < atm) {
                        vol = pMVols.getOrDefault(strike, 0D);
                    } else if (strike == atm) {
                        double callVol = cMVols.getOrDefault(strike, 0D);
                        double putVol = pMVols.getOrDefault(strike, 0D);
                        // At the ATM strike, when one side is zero the other side is used alone:
                        // call 0 with put 0.19 gives 0.19, while call 0.21 with put 0.19 gives
                        // 0.20. Strikes whose chosen vol is zero are left out of the fit.
                        if (callVol == 0 || putVol == 0) {
                            vol = callVol != 0 ? callVol : putVol;
                        } else {
                            vol = (callVol + putVol) / 2;
                        }
                    } else if (strike > atm) {
                        vol = cMVols.getOrDefault(strike, 0D);
                    }
                    if (vol != 0) {
                        strikes.add(strike);
                        vols.add(vol);
                    }
                }

                int dayInt = daysLeft();
                // Fit inputs in WingVolatility's order: volatility change rate, slope change rate,
                // SSR, reference price, alpha. The bounds array holds minus and plus the filter,
                // then the days left.
                double[] staticParam = {
                        spinnerSavedValue.get(volatilityChangeRateTF).doubleValue(),
                        spinnerSavedValue.get(slopeChangeRateTF).doubleValue(),
                        spinnerSavedValue.get(SSRTF).doubleValue(),
                        spinnerSavedValue.get(referencePriceTF).doubleValue(),
                        spinnerSavedValue.get(alphaTF).doubleValue()
                };
                double logmoneynessFilter = Math.abs(spinnerSavedValue.get(logmoneynessFilterTF).doubleValue());
                double[] param = {-logmoneynessFilter, logmoneynessFilter, dayInt};
                double[] temp = WingVolatility.wingVolFit(ArrayUtils.toPrimitive(strikes.toArray(new Double[]{})),
                        ArrayUtils.toPrimitive(vols.toArray(new Double[]{})),
                        atm, staticParam, param);

                // The first six fitted values are reference volatility, reference slope, put
                // curvature, call curvature, down cutoff and up cutoff, matching the base spinners
                // written below.
                double vr = temp[0], sr = temp[1], pc = temp[2], cc = temp[3], dc = temp[4], uc = temp[5];

                boolean pass = true;
                VolatilityAutoFittingProperty volatilityAutoFittingProperty = pricingManager.getAutoFittingLimitProperty(contractCode);
                // The check runs only with limitCheck, a stored limit for the contract and a
                // baseline; each parameter is tested only when its limit is switched on.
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


                    // The alarm lists each failed parameter with its current value, allowed range
                    // and new value.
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
                // The fitted values replace the base spinners whether or not the check passed.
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

                // Same arrays and key format as wingVol, so storing the key makes an immediate
                // wingVol with unchanged inputs skip its rebuild. The static array holds nine
                // values, unlike the five used for fitting: the smoothing ranges and wing slopes
                // are added, with up slope before down slope.
                double[] curveParam = new double[]{vr, sr, pc, cc, dc, uc, dayInt};
                double[] offsetCurveParam = new double[]{vrOffset, srOffset, pcOffset, ccOffset, dcOffset, ucOffset, dayInt};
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
                lastWingVolKey = atm + Arrays.toString(curveParam) + Arrays.toString(curveStaticParam) + Arrays.toString(offsetCurveParam) + Arrays.toString(offsetStaticParam);

                // In the ATM result, index 0 is the synthetic forward, 1 the ATM volatility and 2
                // the ATM slope, as written to the labels below.
                double[] atmResult = WingVolatility.param(atm, curveParam, curveStaticParam);
                // The offset ATM values are computed with offsetStaticParam.
                double[] atmOffsetResult = WingVolatility.param(atm, offsetCurveParam, offsetStaticParam);

                List<double[]> tmResult = new ArrayList<>();
                List<double[]> tAResult = new ArrayList<>();
                List<double[]> tBResult = new ArrayList<>();

                for (double strike : strikeSet) {
                    double tMVol = WingVolatility.wingVol(strike, atm, curveParam, curveStaticParam);
                    tmResult.add(new double[]{strike, VolatilityUtil.fixVol(tMVol)});
                    double offsetVol = WingVolatility.wingVol(strike, atm, offsetCurveParam, offsetStaticParam);
                    // A NaN or negative offset counts as zero, so both bands fall back to the mid
                    // curve at that strike. The bid band is mid minus offset and the ask band mid
                    // plus offset.
                    if (Double.isNaN(offsetVol) || offsetVol < 0) {
                        offsetVol = 0;
                    }
                    tAResult.add(new double[]{strike, VolatilityUtil.fixVol(tMVol + offsetVol)});
                    tBResult.add(new double[]{strike, VolatilityUtil.fixVol(tMVol - offsetVol)});
                }
                // With no strikes there is nothing to draw, so the fit is reported as failed and
                // the old temporary curves stay.
                if (tmResult.isEmpty()) {
                    if (!slience) {
                        alert(resourceBundle.getString("fitting") + resourceBundle.getString("fail"));
                        return false;
                    } else {
                        Platform.runLater(() -> warnMessageManager.onAlarm(resourceBundle.getString("AutoFitting") + " " + contractCode + " " + resourceBundle.getString("VolatilityModel") + " " + resourceBundle.getString("fail"), true));
                        return false;
                    }
                }
                this.wingVolAtm = atm;
                // The old temporary curves are discarded before writing, so strikes missing from
                // the new set do not linger.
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
                // With link on, H is copied from the new base values and rebuilt even if its key
                // is unchanged.
                if (link.isSelected()) {
                    syncHwithBase();
                    tempVolH(true);
                }
                // Rounded HALF_UP to 4 places, or 3 for slopes: 0.123456 shows as 0.1235.
                syntheticFwdPriceLabel.setText(BigDecimal.valueOf(atmResult[0]).setScale(4, RoundingMode.HALF_UP).toString());
                currentVolatilityLabel.setText(BigDecimal.valueOf(atmResult[1]).setScale(4, RoundingMode.HALF_UP).toString());
                currentSlopeLabel.setText(BigDecimal.valueOf(atmResult[2]).setScale(3, RoundingMode.HALF_UP).toString());

                currentVolatilityOLabel.setText(BigDecimal.valueOf(atmOffsetResult[1]).setScale(4, RoundingMode.HALF_UP).toString());
                currentSlopeOLabel.setText(BigDecimal.valueOf(atmOffsetResult[2]).setScale(3, RoundingMode.HALF_UP).toString());
                // Makes sure t.M is checked and both the saved and temporary mid curves are shown;
                // the A and B pairs are shown only when their boxes are already checked.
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
        return false;
    }

    /**
     * Builds the TEMP_T_M curve and its offset bands (TEMP_T_A, TEMP_T_B) from the saved spinner values,
     * unless the inputs are unchanged since the last run and {@code force} is false.
     */
    private void wingVol(boolean force) {
        // Returns quietly when the main selection is incomplete or the ATM is unusable, leaving
        // the previous temporary curves and key in place.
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

        // Base and offset parameters come from the saved values, not from the spinner text.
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


        double[] param2 = new double[]{vr, sr, pc, cc, dc, uc, dayInt};
        double[] param_offset = new double[]{vrOffset, srOffset, pcOffset, ccOffset, dcOffset, ucOffset, dayInt};

        // Static order: volatility change rate, slope change rate, SSR, reference price, down and
        // up smoothing ranges, up slope, down slope, alpha. fitting and wingVolH build the same
        // layout, and the offset array reuses the base SSR, reference price and alpha.
        double[] staticParam2 = new double[]{spinnerSavedValue.get(volatilityChangeRateTF).doubleValue(),
                spinnerSavedValue.get(slopeChangeRateTF).doubleValue(),
                spinnerSavedValue.get(SSRTF).doubleValue(),
                spinnerSavedValue.get(referencePriceTF).doubleValue(),
                spinnerSavedValue.get(downSmRangeTF).doubleValue(),
                spinnerSavedValue.get(upSmRangeTF).doubleValue(),
                spinnerSavedValue.get(upSlopeTF).doubleValue(),
                spinnerSavedValue.get(downSlopeTF).doubleValue(),
                spinnerSavedValue.get(alphaTF).doubleValue()};

        double[] staticParamOffset = new double[]{spinnerSavedValue.get(volatilityChangeRateOTF).doubleValue(),
                spinnerSavedValue.get(slopeChangeRateOTF).doubleValue(),
                spinnerSavedValue.get(SSRTF).doubleValue(),
                spinnerSavedValue.get(referencePriceTF).doubleValue(),
                spinnerSavedValue.get(downSmRangeOTF).doubleValue(),
                spinnerSavedValue.get(upSmRangeOTF).doubleValue(),
                spinnerSavedValue.get(upSlopeOTF).doubleValue(),
                spinnerSavedValue.get(downSlopeOTF).doubleValue(),
                spinnerSavedValue.get(alphaTF).doubleValue()};

        // The key joins the ATM and all four arrays as text, so any change in price or parameters
        // forces a rebuild. The days left appear as a double, for example 30.0.
        String key = atm + Arrays.toString(param2) + Arrays.toString(staticParam2) + Arrays.toString(param_offset) + Arrays.toString(staticParamOffset);
        if (!force && key.equals(lastWingVolKey)) {
            return;
        }

        double[] atmResult = WingVolatility.param(atm, param2, staticParam2);
        double[] atmOffsetResult = WingVolatility.param(atm, param_offset, staticParamOffset);

        List<double[]> tmResult = new ArrayList<>();
        List<double[]> tAResult = new ArrayList<>();
        List<double[]> tBResult = new ArrayList<>();

        Set<Double> strikeSet = InstrumentManager.getStrikeSet(underlyingCB.getSelectionModel().getSelectedItem().getUniqueProdId(), expiration, PutOrCall.CALL.value());
        for (double strike : strikeSet) {
            double tMVol = WingVolatility.wingVol(strike, atm, param2, staticParam2);
            tmResult.add(new double[]{strike, VolatilityUtil.fixVol(tMVol)});
            double offsetVol = WingVolatility.wingVol(strike, atm, param_offset, staticParamOffset);
            if (Double.isNaN(offsetVol) || offsetVol < 0) {
                offsetVol = 0;
            }
            tAResult.add(new double[]{strike, VolatilityUtil.fixVol(tMVol + offsetVol)});
            tBResult.add(new double[]{strike, VolatilityUtil.fixVol(tMVol - offsetVol)});
        }

        // With no strikes nothing is written and lastWingVolKey keeps its old value, so the next
        // call tries again.
        if (!tmResult.isEmpty()) {
            wingVolAtm = atm;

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

            // The labels are set through Platform.runLater because this method also runs on the
            // scheduler thread. The key is stored immediately, before the labels change.
            Platform.runLater(() -> {
                syntheticFwdPriceLabel.setText(BigDecimal.valueOf(NumberUtil.getDouble(atmResult[0])).setScale(4, RoundingMode.HALF_UP).toString());
                currentVolatilityLabel.setText(BigDecimal.valueOf(NumberUtil.getDouble(atmResult[1])).setScale(4, RoundingMode.HALF_UP).toString());
                currentSlopeLabel.setText(BigDecimal.valueOf(NumberUtil.getDouble(atmResult[2])).setScale(3, RoundingMode.HALF_UP).toString());
                currentVolatilityOLabel.setText(BigDecimal.valueOf(NumberUtil.getDouble(atmOffsetResult[1])).setScale(4, RoundingMode.HALF_UP).toString());
                currentSlopeOLabel.setText(BigDecimal.valueOf(NumberUtil.getDouble(atmOffsetResult[2])).setScale(3, RoundingMode.HALF_UP).toString());
            });
            lastWingVolKey = key;
        }
    }

    /**
     * Builds the TEMP_H_M curve from the saved spinner values,
     * unless the inputs are unchanged since the last run and {@code force} is false.
     */
    private void wingVolH(boolean force) {
        // Mirrors wingVol for the H set, with no offset band: H values for the curve and change
        // rates, plus the base SSR, reference price and alpha. It writes the synthetic forward
        // label that the base set also uses, but not wingVolAtm.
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

        // The H key contains no offset arrays, so offset edits never force an H rebuild.
        String key = atm + Arrays.toString(param2) + Arrays.toString(staticParam2);
        if (!force && key.equals(lastWingVolHKey)) {
            return;
        }

        double[] atmResult = WingVolatility.param(atm, param2, staticParam2);

        List<double[]> hmResult = new ArrayList<>();

        Set<Double> strikeSet = InstrumentManager.getStrikeSet(underlyingCB.getSelectionModel().getSelectedItem().getUniqueProdId(), expiration, PutOrCall.CALL.value());
        for (double strike : strikeSet) {
            double tMVol = WingVolatility.wingVol(strike, atm, param2, staticParam2);
            hmResult.add(new double[]{strike, VolatilityUtil.fixVol(tMVol)});
        }

        if (!hmResult.isEmpty()) {
            pricingManager.discardVol(underlying2, expiration, VolatilityCurve.TEMP_H_M);
            for (double[] obj : hmResult) {
                pricingManager.updateCurveVol(underlying, underlying2, expiration, VolatilityCurve.TEMP_H_M, obj[0], obj[1]);
            }

            Platform.runLater(() -> {
                syntheticFwdPriceLabel.setText(BigDecimal.valueOf(NumberUtil.getDouble(atmResult[0])).setScale(4, RoundingMode.HALF_UP).toString());
                currentVolatilityHLabel.setText(BigDecimal.valueOf(NumberUtil.getDouble(atmResult[1])).setScale(4, RoundingMode.HALF_UP).toString());
                currentSlopeHLabel.setText(BigDecimal.valueOf(NumberUtil.getDouble(atmResult[2])).setScale(3, RoundingMode.HALF_UP).toString());
            });
            lastWingVolHKey = key;
        }
    }

    /***
     * fit Save
     */
    @FXML
    public void fittingSave(boolean... silent) {
        // Promotes the temporary curves to the saved ones and publishes them. It copies TEMP_T_*
        // into T_* and TEMP_H_M into H_M, then saves VM pricing with the wing settings as JSON. On
        // success it pushes quote and position vols, stores the baseline and wing lines, and
        // forces a PM save. In every case the PM is then saved and compared, a snapshot is taken
        // and the chart is redrawn with a 2000 ms greeks delay. A missing or false first argument
        // means interactive.
        boolean slience = silent.length > 0 && silent[0];
        if (!slience && !confirmDialog(resourceBundle.getString("Set"),
                resourceBundle.getString("SaveReference"))) {
            return;
        }

        //b.refresh innerMap
        ProductDataDto underlyingPd = underlyingCB.getSelectionModel().getSelectedItem();
        String underlying = contractCB.getSelectionModel().getSelectedItem();
        Integer expiration = expirationCB.getSelectionModel().getSelectedItem();

        if (underlyingPd == null || StringUtils.isEmpty(underlying) || expiration == null || expiration < 0) {
            if (!slience) {
                alert(resourceBundle.getString("illegalParam"));
            }
            return;
        }
        Map<Double, Double> tA = pricingManager.getVols(underlying, expiration, VolatilityCurve.TEMP_T_A);//temp a
        Map<Double, Double> tB = pricingManager.getVols(underlying, expiration, VolatilityCurve.TEMP_T_B);//temp b
        Map<Double, Double> tM = pricingManager.getVols(underlying, expiration, VolatilityCurve.TEMP_T_M);//temp m
        Map<Double, Double> hM = pricingManager.getVols(underlying, expiration, VolatilityCurve.TEMP_H_M);//temp hm
        // The T curves are replaced only when one of the three temporary curves has data;
        // otherwise the saved curves stay untouched.
        if (tA != null && !tA.isEmpty() || tB != null && !tB.isEmpty() || tM != null && !tM.isEmpty()) {//tempt的vol有数据时
            //a: pricingManager.discardVol
            pricingManager.discardVol(underlying, expiration, VolatilityCurve.T_A);
            pricingManager.discardVol(underlying, expiration, VolatilityCurve.T_B);
            pricingManager.discardVol(underlying, expiration, VolatilityCurve.T_M);

            //b#1: update
            for (Map.Entry<Double, Double> obj : tM.entrySet()) {
                pricingManager
                        .updateCurveVol(underlyingPd.getProductId(), underlying, expiration, VolatilityCurve.T_M,
                                obj.getKey(), obj.getValue());
            }
            for (Map.Entry<Double, Double> obj : tA.entrySet()) {
                pricingManager
                        .updateCurveVol(underlyingPd.getProductId(), underlying, expiration, VolatilityCurve.T_A,
                                obj.getKey(), obj.getValue());
            }
            for (Map.Entry<Double, Double> obj : tB.entrySet()) {
                pricingManager
                        .updateCurveVol(underlyingPd.getProductId(), underlying, expiration, VolatilityCurve.T_B,
                                obj.getKey(), obj.getValue());
            }
            //b#2: unShowCurve
            this.unShowCurve(VolatilityCurve.TEMP_T_M.getValue());
            this.unShowCurve(VolatilityCurve.TEMP_T_A.getValue());
            this.unShowCurve(VolatilityCurve.TEMP_T_B.getValue());

            //b#3: remove
            pricingManager.discardVol(underlying, expiration, VolatilityCurve.TEMP_T_A);//temp a
            pricingManager.discardVol(underlying, expiration, VolatilityCurve.TEMP_T_B);//temp b
            pricingManager.discardVol(underlying, expiration, VolatilityCurve.TEMP_T_M);//temp m
        }

        // H_M is promoted on its own, independently of the T curves.
        if (hM != null && !hM.isEmpty()) {//temphm的vol有数据时
            pricingManager.discardVol(underlying, expiration, VolatilityCurve.H_M);
            for (Map.Entry<Double, Double> obj : hM.entrySet()) {
                pricingManager
                        .updateCurveVol(underlyingPd.getProductId(), underlying, expiration, VolatilityCurve.H_M,
                                obj.getKey(), obj.getValue());
            }
            this.unShowCurve(VolatilityCurve.TEMP_H_M.getValue());
            pricingManager.discardVol(underlying, expiration, VolatilityCurve.TEMP_H_M);

        }
        //2.send it to server
        Map<PricingPriceType, Map<Double, Double>> monthVolMap = new HashMap<>();

        String exchange = exchangeCB.getSelectionModel().getSelectedItem();
        String underlyingId = underlyingPd.getProductId();
        // getVm supplies the pricing-contract fields and the current settings snapshot is added as
        // JSON; a serialization failure aborts before anything is sent.
        PricingDto pd = getVm();//select vm
        VolSettingAndOffset vso;
        try {
            vso = getVolSettingAndOffset();
            pd.setVolSettingAndOffset(mapper.writeValueAsString(vso));

        } catch (JsonProcessingException e) {
            e.printStackTrace();
            if (!slience) {
                alert(resourceBundle.getString("fail"));
            }
            return;
        }
        // On a failed save the curves stay promoted locally, but nothing is pushed and the
        // baseline is unchanged.
        RestResponse result = pricingManager.savePricing(pd, PricingType.VM, false);
        if (result != null && result.isSuccess() && Boolean.valueOf(result.getResult())) {

            //save m,a,b,
            monthVolMap.put(PricingPriceType.ASK, pricingManager.getVols(underlying, expiration, VolatilityCurve.T_A));
            monthVolMap.put(PricingPriceType.BID, pricingManager.getVols(underlying, expiration, VolatilityCurve.T_B));
            monthVolMap.put(PricingPriceType.MID, pricingManager.getVols(underlying, expiration, VolatilityCurve.T_M));

            //通知server变更模型vol
            String volStr;
            try {
                volStr = mapper.writeValueAsString(monthVolMap);
            } catch (JsonProcessingException e) {
                e.printStackTrace();
                if (!slience) {
                    alert(resourceBundle.getString("fail"));
                }
                return;
            }

            // update server
            restManagement.getVolatilityRestClient()
                    .volUpdate(VolatilityType.QUOTE, processEngine.getUserId(), underlyingId,
                            String.valueOf(expiration),
                            PutOrCall.PUT, volStr);
            restManagement.getVolatilityRestClient()
                    .volUpdate(VolatilityType.QUOTE, processEngine.getUserId(), underlyingId,
                            String.valueOf(expiration),
                            PutOrCall.CALL, volStr);

            //save h_m
            monthVolMap = new HashMap<>();
            Map<Double, Double> hmVols = pricingManager.getVols(underlying, expiration, VolatilityCurve.H_M);
            monthVolMap.put(PricingPriceType.ASK, hmVols);
            monthVolMap.put(PricingPriceType.BID, hmVols);
            monthVolMap.put(PricingPriceType.MID, hmVols);
            try {
                volStr = mapper.writeValueAsString(monthVolMap);
            } catch (JsonProcessingException e) {
                e.printStackTrace();
                if (!slience) {
                    alert(resourceBundle.getString("fail"));
                }
                return;
            }
            // update server
            restManagement.getVolatilityRestClient()
                    .volUpdate(VolatilityType.POSITION, processEngine.getUserId(), underlyingId,
                            String.valueOf(expiration),
                            PutOrCall.PUT, volStr);
            restManagement.getVolatilityRestClient()
                    .volUpdate(VolatilityType.POSITION, processEngine.getUserId(), underlyingId,
                            String.valueOf(expiration),
                            PutOrCall.CALL, volStr);

            // The sent settings become the new baseline for limit checks, marks and discard; the
            // wing lines are recomputed only for a positive forward.
            this.volSettingAndOffset = vso;
            double fwdPx = volSettingAndOffset.getSyntheticFwdPrice();
            if (fwdPx > 0.0) {
                wingLine1 = fwdPx * Math
                        .exp(volSettingAndOffset.getDownCutoff() * (1 + volSettingAndOffset.getDownSmRange()));
                wingLine2 = fwdPx * Math.exp(volSettingAndOffset.getDownCutoff());
                wingLine3 = fwdPx * Math.exp(volSettingAndOffset.getUpCutoff());
                wingLine4 = fwdPx * Math.exp(volSettingAndOffset.getUpCutoff() * (1 + volSettingAndOffset.getUpSmRange()));
            }
            // savePm(true) runs only after a successful VM save; savePMAndCompareIR below runs in
            // every case.
            savePm(true);
        }
        // interest rate
        this.savePMAndCompareIR();

        // calculate the modelData for wingModel and snapshot
        pricingManager.wingModelSnapshot(exchange, underlyingId, underlying, expiration);

        drawCurves(2000);
    }

    /***
     * fit Discard
     */
    @FXML
    public void fittingDiscard() {
        // Asks first, then discards all four temporary curves. With a baseline, the spinners and
        // labels are restored and the temporary curves hidden; without one, the spinners keep
        // their values. The IVM rate is then set back to the PM rate and a redraw is scheduled.
        if (!confirmDialog(resourceBundle.getString("Revert2"),
                resourceBundle.getString("RevertReference"))) {
            return;
        }
        String underlying = contractCB.getSelectionModel().getSelectedItem();
        Integer expiration = expirationCB.getSelectionModel().getSelectedItem();
        if (StringUtils.isEmpty(underlying) || expiration == null) {
            alert(resourceBundle.getString("fail"));
        } else {
            //remove temp
            pricingManager.discardVol(underlying, expiration, VolatilityCurve.TEMP_T_A);//remove temp a
            pricingManager.discardVol(underlying, expiration, VolatilityCurve.TEMP_T_B);//remove temp b
            pricingManager.discardVol(underlying, expiration, VolatilityCurve.TEMP_T_M);//remove temp m
            pricingManager.discardVol(underlying, expiration, VolatilityCurve.TEMP_H_M);//remove temp hm
            if (volSettingAndOffset != null) {
                //Revert the wing curve
                this.showVolSettingAndOffset(volSettingAndOffset);

                // Hide the curve
                this.unShowCurve(VolatilityCurve.TEMP_T_M.getValue());
                this.unShowCurve(VolatilityCurve.TEMP_T_A.getValue());
                this.unShowCurve(VolatilityCurve.TEMP_T_B.getValue());
                this.unShowCurve(VolatilityCurve.TEMP_H_M.getValue());
            }
            this.revertInterestRate();

            scheduledExecutorService
                    .schedule(() -> Platform.runLater(() -> drawCurves(200)), 200, TimeUnit.MILLISECONDS);
        }
    }

    /***
     * 初始化两层曲线图表
     */
    private void initCurve() {
        // Stacks two charts in curve1: lineChart1 with the curves, and above it a transparent
        // greeksChart whose hidden x axis follows the main one and whose y axis sits on the right.
        curve1.prefWidthProperty().bind(volatilityCurvePane.widthProperty().subtract(50.0));
        curve1.maxWidthProperty().bind(volatilityCurvePane.widthProperty().subtract(50.0));

        final NumberAxis xAxis = new NumberAxis();
        final NumberAxis yAxis = new NumberAxis();
        xAxis.setLabel(resourceBundle.getString(VolatilityCurveXAxis.STRIKE_PRICE.getValue()));
        // Zero is not forced into either range, so curves far from zero fill the plot.
        xAxis.setForceZeroInRange(false);
        xAxis.setTickLabelFormatter(new NumberAxis.DefaultFormatter(xAxis) {
            DecimalFormat sf = new DecimalFormat("0.###");

            @Override
            public String toString(Number object) {
                String strObj = sf.format(object);
                if (strObj.equals("-0")) {
                    strObj = "0";
                }
                return strObj;
            }
        });
        yAxis.setLabel(resourceBundle.getString("Volatility"));
        yAxis.setForceZeroInRange(false);
        yAxis.setTickLabelFormatter(
                new NumberAxis.DefaultFormatter(yAxis) {
                    DecimalFormat sf = new DecimalFormat("0.####");

                    @Override
                    public String toString(Number object) {
                        String strObj = sf.format(object);
                        if (strObj.equals("-0")) {
                            strObj = "0";
                        }
                        return strObj;
                    }
                });

        lineChart1 = new LineChartWithMarkers<>(xAxis, yAxis);
        lineChart1.setAnimated(false);
        lineChart1.setLegendVisible(false);

        // 第二层greeks曲线图表
        final NumberAxis xAxis2 = new NumberAxis();
        xAxis2.setLabel(resourceBundle.getString(VolatilityCurveXAxis.STRIKE_PRICE.getValue()));
        // Auto-ranging is off, and the bounds and tick unit are bound to the main x axis, so the
        // bars line up with the curve strikes.
        xAxis2.setAutoRanging(false);
        xAxis2.setVisible(false);
        xAxis2.setOpacity(0);
        xAxis2.lowerBoundProperty()
                .bind(((NumberAxis) lineChart1.getXAxis()).lowerBoundProperty());
        xAxis2.upperBoundProperty()
                .bind(((NumberAxis) lineChart1.getXAxis()).upperBoundProperty());
        xAxis2.tickUnitProperty()
                .bind(((NumberAxis) lineChart1.getXAxis()).tickUnitProperty());
        xAxis2.setForceZeroInRange(false);
        xAxis2.setTickLabelFormatter(new NumberAxis.DefaultFormatter(xAxis2) {
            DecimalFormat sf = new DecimalFormat("0.###");

            @Override
            public String toString(Number object) {
                String strObj = sf.format(object);
                if (strObj.equals("-0")) {
                    strObj = "0";
                }
                return strObj;
            }
        });

        final NumberAxis yAxis2 = new NumberAxis();
        yAxis2.setLabel(resourceBundle.getString("Greeks"));
        yAxis2.setSide(Side.RIGHT);
        // The greeks y range starts fixed at ±100 with ticks of 10, until drawBarChartGreeks sets
        // it.
        yAxis2.setAutoRanging(false);

        yAxis2.setForceZeroInRange(true);
        yAxis2.setLowerBound(-100);
        yAxis2.setUpperBound(100);
        yAxis2.setTickUnit(10);

        greeksChart = new LineChartWithMarkers<>(xAxis2, yAxis2);
        greeksChart.setAnimated(false);
        greeksChart.setLegendVisible(false);
        if (!(showGreeksCurve.selectedProperty().get())) {
            greeksChart.setVisible(false);
        }

        // A transparent background lets the curves beneath show through.
        styleBackgroundChart(greeksChart);

        // 添加二层曲线图到curve1
        curve1.getChildren().add(resizeBaseChart());
        curve1.getChildren().add(resizeBackgroundChart());


        // 鼠标标志点
        final XYChart.Data<Number, Number> mouseVerticalMarker = new XYChart.Data<>(0, 0);
        lineChart1.setVerticalMouseMarker(mouseVerticalMarker);
        final XYChart.Data<Number, Number> mouseHorizontalMarker = new XYChart.Data<>(0, 0);
        lineChart1.setHorizontalMouseMarker(mouseHorizontalMarker);

        final XYChart.Data<Number, Number> mouseHorizontalMarker2 = new XYChart.Data<>(0, 0);
        greeksChart
                .setHorizontalMouseMarker(mouseHorizontalMarker2, false, Pos.BOTTOM_RIGHT);

        // 添加鼠标事件
        lineChart1.addEventFilter(MouseEvent.ANY,
                event -> onCurveMouseMoved(xAxis, yAxis, mouseVerticalMarker, mouseHorizontalMarker,
                        yAxis2, mouseHorizontalMarker2, event));

        //show hint
        try {
            // The hint overlay is optional; if loading fails, the stack trace is printed and the
            // charts work without it.
            StackPane p = FXMLLoader
                    .load(FxmlBeanConfiguration.class.getResource("volatilityCurveHint.fxml"));
            curve1.getChildren().add(p);
            p.setOpacity(0.6);
            StackPane.setAlignment(p, Pos.TOP_RIGHT);
            StackPane.setMargin(p, new Insets(0, 40, 0, 0));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the plot background by CSS class and makes it transparent, hides the grid lines and
     * the vertical zero line, keeps the horizontal zero line, and turns off point symbols.
     */
    private void styleBackgroundChart(LineChart xyLineChart) {
        final Node contentBackground = xyLineChart.lookup(".chart-content")
                .lookup(".chart-plot-background");
        contentBackground.setStyle("-fx-background-color: transparent;");
        xyLineChart.setVerticalZeroLineVisible(false);
        xyLineChart.setHorizontalZeroLineVisible(true);
        xyLineChart.setVerticalGridLinesVisible(false);
        xyLineChart.setHorizontalGridLinesVisible(false);
        xyLineChart.setCreateSymbols(false);
    }

    // 第一层图表的样式大小效果
    private Node resizeBaseChart() {
        // Wraps the main chart in an HBox that fills curve1. The y axis has a fixed width, so both
        // charts' plot areas start at the same offset.
        final HBox hBox = new HBox(lineChart1);
        hBox.setAlignment(Pos.CENTER);
        hBox.prefHeightProperty().bind(curve1.heightProperty());
        hBox.prefWidthProperty().bind(curve1.widthProperty());

        lineChart1.getXAxis().setAnimated(false);
        lineChart1.getYAxis().setAnimated(false);
        lineChart1.getYAxis().setPrefWidth(yAxisWidth);
        lineChart1.getYAxis().setMaxWidth(yAxisWidth);

        lineChart1.prefWidthProperty().bind(hBox.widthProperty().subtract(yAxisWidth));

        return hBox;
    }

    // 第二层图表的样式大小效果
    private Node resizeBackgroundChart() {
        // The wrapper ignores the mouse, so events reach lineChart1 underneath. greeksChart is
        // shifted right by the width of the main y axis so its plot lines up with the main plot.
        final HBox hBox = new HBox(greeksChart);
        hBox.setAlignment(Pos.CENTER);
        hBox.prefHeightProperty().bind(curve1.heightProperty());
        hBox.prefWidthProperty().bind(curve1.widthProperty());
        hBox.setMouseTransparent(true);

        greeksChart.prefWidthProperty().bind(hBox.widthProperty().subtract(yAxisWidth));

        greeksChart.getXAxis().setAnimated(false);
        greeksChart.getYAxis().setAnimated(false);
        greeksChart.getYAxis().setPrefWidth(yAxisWidth);
        greeksChart.getYAxis().setMaxWidth(yAxisWidth);

        greeksChart.translateXProperty().bind(lineChart1.getYAxis().widthProperty());

        return hBox;
    }

    private boolean confirmDialog(String title, String context) {
        return showAlert(title, context, parentDialog);
    }

    /**
     * Stores the market data table's column sort under that controller's name before returning
     * param.
     */
    @Override
    public WindowParam getParamEntity() {
        WindowParam windowParam2 = marketDataTVDialog.getController().getParamEntity();
        if (windowParam2 != null) {
            param.getChildrenColumnSort()
                    .put(this.marketDataTVDialog.getController().name(), windowParam2.getColumnSortList());
        }
        return param;
    }

    /**
     * Fits the IVM interest rate from call and put prices at each strike and saves it. With
     * slience there is no confirm dialog and failures become alarms. limitCheck compares the
     * result against the stored IVM rate and rejects it without applying. If exactly one flag is
     * passed and a response came back, the flag is set to whether the server accepted the save;
     * onAutoFitting uses this to defer VM fitting.
     */
    public boolean fittingInterest(boolean slience, boolean limitCheck, AtomicBoolean... waitUpdataIv) {
        if (!slience && !confirmDialog(resourceBundle.getString("FittingIVM"),
                resourceBundle.getString("AutoFittingIVMInterestRate"))) {
            return false;
        }
        ProductDataDto underlying = underlyingCB.getSelectionModel().getSelectedItem();
        String contractName = contractCB.getSelectionModel().getSelectedItem();
        Integer expiration = expirationCB.getSelectionModel().getSelectedItem();
        if (StringUtils.isEmpty(contractName) || expiration == null) {
            if (!slience) {
                alert(resourceBundle.getString("fail"));
            }
            return false;
        }
        try {
            double time = daysLeft();

            // This ATM uses the IVM pricing contract and the IVM weight and spread, not the VM
            // ones.
            double atm = pricingManager.basePrice(ivmPCContractCB.getSelectionModel().getSelectedItem()) * spinnerSavedValue.get(ivmWeight).doubleValue() + spinnerSavedValue.get(ivmSpread).doubleValue();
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
                int callUniqueProdId = InstrumentUtil.getInstrumentByUnderlyingMonthStrikePutOrCall(underlying.getProductId(), expiration, strike, PutOrCall.CALL.value());
                int putUniqueProdId = InstrumentUtil.getInstrumentByUnderlyingMonthStrikePutOrCall(underlying.getProductId(), expiration, strike, PutOrCall.PUT.value());

                ProductDataDto callProd = InstrumentManager.getInstrument(callUniqueProdId);
                ProductDataDto putProd = InstrumentManager.getInstrument(putUniqueProdId);
                if (callProd == null || putProd == null) {
                    continue;
                }

                TopOfBookDto callTopOfBook = marketDataManager.getTopOfBook(callProd.getProductId());
                TopOfBookDto putTopOfBook = marketDataManager.getTopOfBook(putProd.getProductId());

                // A strike counts only when both the call and put books exist, and each book has a
                // positive size on some side and a non-NaN price on some side.
                if (callTopOfBook != null && (!(callTopOfBook.getBidSize() <= 0) || !(callTopOfBook.getAskSize() <= 0)) && (!Double.isNaN(callTopOfBook.getBidPx()) || !Double.isNaN(callTopOfBook.getAskPx())) && putTopOfBook != null && (!(putTopOfBook.getBidSize() <= 0) || !(putTopOfBook.getAskSize() <= 0)) && (!Double.isNaN(putTopOfBook.getBidPx()) || !Double.isNaN(putTopOfBook.getAskPx()))) {
                    // A side is usable when its price is a number and its size is positive. With
                    // both sides usable the mid is taken, otherwise the usable side. Example: bid
                    // 10 with size 5 and ask 12 with size 3 give 11; with ask size 0 the result is
                    // 10.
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

                    // Keyed by the strike times one million as a long, so 2950.5 becomes
                    // 2950500000, which turns the double strike into an exact map key.
                    price.put((long) (strike * 1e6), new double[] {callPx, putPx});
                }
            }
            int nearest = spinnerSavedValue.get(ivmNearest).intValue();
            // The fitted rate is floored to the digits configured for the interest rate field, so
            // it matches the spinner's precision.
            double newInterestRate = NumberUtil.floor(WingVolatility.interestRateFit(atm, price, time, 0, nearest), baseManager.getConfigFieldLimit(ConfigField.IVM_INTEREST_RATE).getDigits());

            boolean pass = true;
            // A failed check raises an alarm and returns false before the spinner changes, so the
            // old rate stays.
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
                        Platform.runLater(() -> warnMessageManager.onAlarm(resourceBundle.getString("AutoFitting") + " " + contractName + " " + resourceBundle.getString("InterestRate") + "{curr:[" + DECIMAL_FORMAT.format(ivm.getInterestRate()) + "] range:[" + DECIMAL_FORMAT.format(interestRateCheck.getValue()) + "] new:[" + DECIMAL_FORMAT.format(newInterestRate) + "]}" + resourceBundle.getString("DeviationExceedAndNewVolNotWork"), true));
                        return false;
                    }
                }
            }

            // The rate is stored before saveIvmParam reads it through getIvm.
            resetSpinnerValue(ivmInterestRateTF, newInterestRate);
            RestResponse restResponse = saveIvmParam();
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
        // Unboxes the selected expiration, so callers must have one selected.
        int expiration = expirationCB.getSelectionModel().getSelectedItem();
        return InstrumentManager.getDaysLeft(expiration);
    }

    /**
     * Stops the periodic refresh, removes both pricing contracts from the market data table, drops
     * the top-of-book subscription for the contract and expiration, and notifies the dispatcher
     * about auto fitting when the full selection was set.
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
            marketDataHelper.unSubscribeTopOfBookByUnderlying2(contract, expirationCB.getSelectionModel().getSelectedItem());
        }

        if (exchangeCB.getSelectionModel().getSelectedIndex() >= 0 && underlyingCB.getSelectionModel().getSelectedIndex() >= 0 && contractCB.getSelectionModel().getSelectedIndex() >= 0 && expirationCB.getSelectionModel().getSelectedIndex() >= 0) {
            controllerDispatcher.onAutoFittingChange();
        }
    }

    /**
     * Saves the PM as a non-forced update, refreshes the rate colour and passes the PM to the
     * dispatcher on the FX thread; pm is null when no IVM pricing exists.
     */
    private void savePMAndCompareIR() {
        PricingDto pm = savePm(false);
        compareIvmIrAndPmIr();

        //更新param数据到主额
        Platform.runLater(() -> controllerDispatcher.onPMUpdate(VolatilityController.this, pm));
    }

    /**
     * Builds the PM from a copy of the stored IVM pricing with id 0 and type PM. The tick is the
     * larger of the existing PM tick and the configured initial value truncated to int: an initial
     * value of 5 with an existing tick of 3 gives 5, and an existing 8 gives 8. pcOffset is kept
     * from an existing PM. Returns null and saves nothing when there is no IVM pricing.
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

    /**
     * Copies the stored PM rate back into the IVM spinner and saves IVM; the redraw waits for
     * publication, as with a manual rate edit. Does nothing when there is no PM.
     */
    private void revertInterestRate() {
        PricingDto pmPricing = pricingManager.getPricing(contractCB.getSelectionModel().getSelectedItem(), PricingType.PM);
        if (pmPricing == null) {
            return;
        }
        resetSpinnerValue(ivmInterestRateTF, pmPricing.getInterestRate());
        waitIvmDataDrawCurves = true;
        saveIvmParam();
    }

    /**
     * The rates count as equal within 1e-8. A missing IVM or PM counts as different, so the label
     * turns red.
     */
    private void compareIvmIrAndPmIr() {
        PricingDto ivmPricing = pricingManager.getPricing(contractCB.getSelectionModel().getSelectedItem(), PricingType.IVM);
        PricingDto pmPricing = pricingManager.getPricing(contractCB.getSelectionModel().getSelectedItem(), PricingType.PM);

        if (ivmPricing != null && pmPricing != null && Math.abs(ivmPricing.getInterestRate() - pmPricing.getInterestRate()) < 0.00000001) {
            isIvmIrAndPmIrSame.set(true);
        } else {
            isIvmIrAndPmIrSame.set(false);
        }
    }

    /**
     * Ignores updates for any exchange, underlying, contract or expiration other than the full
     * current selection.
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

    /**
     * Returns null unless a contract and a positive expiration are selected.
     */
    public SelectedContract getSelectContract() {
        String contract = contractCB.getSelectionModel().getSelectedItem();
        Integer expiration = expirationCB.getSelectionModel().getSelectedItem();
        SelectedContract sc = null;

        if (StringUtils.isNotEmpty(contract) && expiration != null && expiration > 0) {
            sc = new SelectedContract();
            sc.setContract(contract);
            sc.setExpiration(expiration);
        }
        return sc;
    }

    /**
     * For mark curves only, appends a point at the series' first point that carries a green text
     * label with the curve name. fillSeries removes that point before the next fill, since its
     * node is not a StackPane, so each draw leaves one label.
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
            label.setTranslateX(label.getLayoutBounds().getWidth()/2.0);        // 移动到中心
            label.setTranslateY(-label.getLayoutBounds().getHeight()/2.0);
            label.setStyle("-fx-fill : green");
            newData.setNode(label);
            data.add(newData);
        }
    }

    /**
     * Clears the three labels, then shows the stored update time of each mark that exists for the
     * contract.
     */
    private void initMark() {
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

	/**
	 * After confirmation, stores a mark on the server holding the baseline settings and the
	 * current T_M vols, then copies those vols into the MK curve for this seq and redraws.
	 * Requires a full selection and a baseline; the mark holds the last saved settings, not
	 * unsaved spinner edits. An empty update time from the server stops the method before anything
	 * changes locally.
	 */
	public void mark(int seq) {
		if (confirmDialog(resourceBundle.getString("mark"), MessageFormat.format(resourceBundle.getString("isMark"), seq))) {
			// 输入校验
			ProductDataDto underlying = underlyingCB.getSelectionModel().getSelectedItem();
			String underlying2 = contractCB.getSelectionModel().getSelectedItem();
			Integer expiration = expirationCB.getSelectionModel().getSelectedItem();
			if (null == underlying || StringUtils.isEmpty(underlying2) || null == expiration || expiration < 0
					|| null == volSettingAndOffset) {
				alert(resourceBundle.getString("illegalParam"));
				return;
			}

			// 参数填充
			MarkDto mark = new MarkDto();
			mark.setUserId(userDataManager.getUserId());
			mark.setExchange(exchangeCB.getSelectionModel().getSelectedItem());
			mark.setUnderlying(underlyingCB.getSelectionModel().getSelectedItem().getProductId());
			mark.setContract(contractCB.getSelectionModel().getSelectedItem());
			mark.setExpiration(expirationCB.getSelectionModel().getSelectedItem());
			mark.setSeq(seq);

			MarkParam param = new MarkParam();
			param.setAtm(volSettingAndOffset.getAtm());
			param.setAlpha(volSettingAndOffset.getAlpha());
			param.setReferencePrice(volSettingAndOffset.getReferencePrice());
			param.setSSR(volSettingAndOffset.getSSR());

			param.setVolatilityReference(volSettingAndOffset.getVolatilityReference());
			param.setVolatilityChangeRate(volSettingAndOffset.getVolatilityChangeRate());
			param.setSlopeReference(volSettingAndOffset.getSlopeReference());
			param.setSlopeChangeRate(volSettingAndOffset.getSlopeChangeRate());
			param.setPutCurvature(volSettingAndOffset.getPutCurvature());
			param.setCallCurvature(volSettingAndOffset.getCallCurvature());

			param.setDownCutoff(volSettingAndOffset.getDownCutoff());
			param.setUpCutoff(volSettingAndOffset.getUpCutoff());
			param.setDownSmRange(volSettingAndOffset.getDownSmRange());
			param.setUpSmRange(volSettingAndOffset.getUpSmRange());
			param.setDownSlope(volSettingAndOffset.getDownSlope());
			param.setUpSlope(volSettingAndOffset.getUpSlope());
			try {
				mark.setParam(mapper.writeValueAsString(param));
			} catch (JsonProcessingException e) {
				e.printStackTrace();
				return;
			}

			// 把当前T_M的波动率保存到后台
			Map<Double, Double> tm = pricingManager.getVols(underlying2, expiration, VolatilityCurve.T_M);
			String volStr;
			try {
				volStr = mapper.writeValueAsString(tm);
			} catch (JsonProcessingException e) {
				e.printStackTrace();
				return;
			}
			mark.setVolatility(volStr);

			// 保存
			String updateTime = pricingManager.saveMark(mark);
			if (StringUtils.isEmpty(updateTime)) {
				return;
			}
			// The parsed time goes into the DTO, while the label shows the server's text as
			// returned.
			mark.setUpdateTime(DateUtil.getFormatedDate(updateTime, "yyyy-MM-dd HH:mm:ss"));

			// 保存到client;
			VolatilityCurve volatilityCurve = null;
			switch (mark.getSeq()) {
			case 1:
				volatilityCurve = VolatilityCurve.MK_1;
				labelMark1.setText(updateTime);
				break;
			case 2:
				volatilityCurve = VolatilityCurve.MK_2;
				labelMark2.setText(updateTime);
				break;
			case 3:
				volatilityCurve = VolatilityCurve.MK_3;
				labelMark3.setText(updateTime);
				break;
			}

			// The local MK curve is replaced by the same T_M vols that were sent.
			pricingManager.discardVol(underlying2, expiration, volatilityCurve);
			for (Map.Entry<Double, Double> entry : tm.entrySet()) {
				double x = entry.getKey();
				double y = entry.getValue();
				pricingManager.updateCurveVol(underlying.getProductId(), underlying2, expiration,
						volatilityCurve, x, y);
			}
			scheduledExecutorService.schedule(() -> {
				Platform.runLater(() -> {
					drawCurves(200);
				});
			}, 200, TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * Runs automatic fitting when the pricing manager says it is due: an optional
	 * reference-to-last step, then the interest rate, then the wing model, then a silent save.
	 * Each later step runs only if the earlier one succeeded. A VM fit that follows an accepted
	 * IVM save is deferred to notifyIvmDataPublishSuccess.
	 */
	public void onAutoFitting(boolean timeCheck) {
		if (exchangeCB.getSelectionModel().getSelectedIndex() < 0
				|| underlyingCB.getSelectionModel().getSelectedIndex() < 0
				|| contractCB.getSelectionModel().getSelectedIndex() < 0
				|| expirationCB.getSelectionModel().getSelectedIndex() < 0) {
			return;
		}
		if (!pricingManager.isAutoFitting(exchangeCB.getSelectionModel().getSelectedItem(),
				underlyingCB.getSelectionModel().getSelectedItem().getProductId(),
				contractCB.getSelectionModel().getSelectedItem(), timeCheck)) {
			return;
		}
		AutoFitting autoFitting = pricingManager.getAutoFitting();
		if (autoFitting == null) {
			return;
		}
		// While a deferred VM fit is pending, new calls return. If it has waited longer than
		// FITTING_MAX_TIME seconds, an alarm is raised and the run starts over; for example, a
		// wait that began 40 seconds ago exceeds the 30 second limit.
		if (fitting) {
			if (autoFitting.isVolatilityModel()) {
				// 已开启 autoFitting 且存在 autoFitting vm模型，并且长时间没有响应。提示用户
				if (System.currentTimeMillis() - lastFittingVmTime > FITTING_MAX_TIME * 1000) {
					String vmContract = vmPCContractCB.getSelectionModel().getSelectedItem();
					Platform.runLater(
							() -> warnMessageManager
									.onAlarm(resourceBundle.getString("AutoFitting") + " " + vmContract + " "
											+ resourceBundle.getString("VolatilityModel") + " "
											+ resourceBundle.getString("TimeOut") + " " + FITTING_MAX_TIME + "("
											+ resourceBundle.getString("Seconds") + ")", true));

				} else {
					return;
				}
			} else {
				return;
			}
		}

		fitting = false;
		lastFittingVmTime = 0;

		LOGGER.info("volatility start autoFitting with interestRate:{},volatilityModel:{}",
				autoFitting.isInterestRate(), autoFitting.isVolatilityModel());

		// Sets the reference price to the VM pricing contract's last price when that price is
		// positive and not Double.MAX_VALUE; otherwise raises an alarm. The curves are rebuilt
		// either way once a book exists.
		if (autoFitting.isSetRefToLast()) {
			// set ref to last
			String vmContract = vmPCContractCB.getSelectionModel().getSelectedItem();

			if (vmContract != null) {
				TopOfBookProperty topOfBookProperty = marketDataHelper.getTopOfBook(vmContract);
				if (topOfBookProperty != null) {
					double lastPx = topOfBookProperty.getLastPx();
					if (!Double.isNaN(lastPx) && lastPx != Double.MAX_VALUE && lastPx > 0) {
						resetSpinnerValue(referencePriceTF, lastPx);
					} else {
						Platform.runLater(
								() -> warnMessageManager
										.onAlarm(resourceBundle.getString("AutoFitting") + " " + vmContract + " "
												+ resourceBundle.getString("setRefToLast") + " "
												+ resourceBundle.getString("msg.save.fail"), true));
					}

					tempVolAll();
					scheduledExecutorService.schedule(() -> {
						Platform.runLater(() -> {
							drawCurves(200);
						});
					}, 200, TimeUnit.MILLISECONDS);
				}
			}
		}

		// Passed to fittingInterest so it can report whether the server accepted the IVM save.
		AtomicBoolean waitUpdataIv = new AtomicBoolean();

		if (autoFitting.isInterestRate() || autoFitting.isVolatilityModel()) {
			boolean saveSync = false;
			if (autoFitting.isInterestRate()) {
				boolean result = fittingInterest(true, true, waitUpdataIv);
				if (!result) {
					return;
				}
			}

			if (autoFitting.isVolatilityModel()) {
				// waitUpdataIv is true only when fittingInterest got an accepted IVM save. The VM
				// fit then waits for publication, and saveSync keeps fittingSave from running now.
				if (autoFitting.isInterestRate() && waitUpdataIv.get()) {
					// 如果勾选了自动拟合，并且隐波计算修改了Vm的数据，需要等待隐波数据完全下发完毕再执行vm拟合
					fitting = true;
					saveSync = true;
					lastFittingVmTime = System.currentTimeMillis();
				} else {
					boolean result = fitting(true, true);
					if (!result) {
						return;
					}
				}
			}
			if (!saveSync) {
				fittingSave(true);
			}
		}
	}

	/**
	 * Called once IVM data has been published. Redraws once if an IVM save asked for it, then runs
	 * any deferred VM fit and saves the result. The finally block clears the deferred state even
	 * if fitting throws, so a later onAutoFitting can start again.
	 */
	public void notifyIvmDataPublishSuccess() {
		if (waitIvmDataDrawCurves) {
			try {
				drawCurves(200);
			} catch (Exception e) {
				LOGGER.error("drawCurves", e);
			} finally {
				waitIvmDataDrawCurves = false;
			}
		}
		if (lastFittingVmTime == 0) {
			return;
		}
		try {
			boolean result = fitting(true, true);
			if (!result) {
				return;
			}
			fittingSave(true);
		} finally {
			fitting = false;
			lastFittingVmTime = 0;
		}

	}

	/**
	 * Both keys are null until all four main combos have a selection.
	 */
	public String autoFittingKey() {
		if (exchangeCB.getSelectionModel().getSelectedIndex() < 0
				|| underlyingCB.getSelectionModel().getSelectedIndex() < 0
				|| contractCB.getSelectionModel().getSelectedIndex() < 0
				|| expirationCB.getSelectionModel().getSelectedIndex() < 0) {
			return null;
		}
		return pricingManager.genAutoFittingKey(exchangeCB.getSelectionModel().getSelectedItem(),
				underlyingCB.getSelectionModel().getSelectedItem().getProductId(),
				contractCB.getSelectionModel().getSelectedItem());
	}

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

	/**
	 * Maps the cursor from scene coordinates into each axis's local space and then to data values.
	 * This moves the vertical and horizontal markers on the main chart and the horizontal marker
	 * on the greeks chart's right axis.
	 */
	private static void onCurveMouseMoved(NumberAxis xAxis, NumberAxis yAxis, XYChart.Data mouseVerticalMarker,
			XYChart.Data mouseHorizontalMarker, NumberAxis yAxis2, XYChart.Data mouseHorizontalMarker2,
			MouseEvent event) {
		Point2D mouseSceneCoords = new Point2D(event.getSceneX(), event.getSceneY());
		double x = xAxis.sceneToLocal(mouseSceneCoords).getX();
		double y = yAxis.sceneToLocal(mouseSceneCoords).getY();

		double valueX = xAxis.getValueForDisplay(x).doubleValue();
		double valueY = yAxis.getValueForDisplay(y).doubleValue();
		mouseVerticalMarker.setXValue(valueX);
		mouseHorizontalMarker.setYValue(valueY);

		double y2 = yAxis2.sceneToLocal(mouseSceneCoords).getY();
		double valueY2 = yAxis2.getValueForDisplay(y2).doubleValue();
		mouseHorizontalMarker2.setYValue(valueY2);
	}

	/**
	 * Redraws 200 ms after the tab becomes selected; deselection does nothing.
	 */
	private void onTabSelectionChanged(ObservableValue observable, Boolean oldValue, Boolean newValue) {
		if (newValue) {
			scheduledExecutorService.schedule(() -> {
				Platform.runLater(() -> {
					drawCurves(200);
				});
			}, 200, TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * Selecting a portfolio also makes sure a user is chosen, stores the id and redraws the bars.
	 */
	private void onPortfolioChanged(ObservableValue observable, PortfolioProperty oldValue,
			PortfolioProperty newValue) {
		if (null != newValue) {
			if (user.getSelectionModel().getSelectedItem() == null) {
				user.getSelectionModel().select(0);
			}
			param.setPortfolioId(newValue.getId());
			drawBarChartGreeks();
		}
	}

	/**
	 * User id 0 sees only portfolios of user 0; any other user sees their own portfolios plus
	 * portfolio id 0. The first entry is then selected, which runs onPortfolioChanged.
	 */
	private void onUserChanged(ObservableValue observable, UserDto oldValue, UserDto newValue) {
		if (null != newValue) {
			if (newValue.getUserId() == 0) { // super manager
				portfolioFiltedList.setPredicate(k -> (k.getUserId() == 0));
			} else { // other user
				portfolioFiltedList.setPredicate(k -> (k.getId() == 0 || k.getUserId() == newValue.getUserId()));
			}
			portfolio.getSelectionModel().select(0);
			param.setUserId(newValue.getUserId());
		}
	}

	/**
	 * The key in wingVol does not include the x axis, so usually only the redraw changes anything;
	 * fillSeries and showLine convert to the new units.
	 */
	private void onXAxisChanged(ObservableValue observable, String oldValue, String newValue) {
		if (null != newValue) {
			wingVolAll();
			drawCurves(200);
			param.setXAxis(newValue);
		}
	}

	/**
	 * Removes the old VM pricing contract from the table unless the IVM side also uses it,
	 * rebuilds the table from both pcSet entries, saves VM pricing and redraws. A null new value
	 * only clears pcSet[1].
	 */
	private void onVmPCContractChanged(ObservableValue observable, String oldValue, String newValue) {
		if (oldValue != null && !oldValue.equals(pcSet[0])) {
			// 移除旧的
			marketDataTVController.removeProduct(oldValue);
		}
		pcSet[1] = newValue;
		if (null != newValue) {
			marketDataTVController.clean();
			for (String product : pcSet) {
				if (StringUtils.isNotEmpty(product)) {
					marketDataTVController.addProduct(product);
				}
			}
			saveVmParam();
			scheduledExecutorService.schedule(() -> {
				Platform.runLater(() -> {
					drawCurves(200);
				});
			}, 200, TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * Refills the contract list, sorted, with futures of the chosen underlying; a null underlying
	 * leaves the list empty.
	 */
	private void onVmPCUnderlyingProductChanged(ObservableValue observable, ProductDataDto oldValue,
			ProductDataDto newValue) {
		vmPCContractCB.getItems().clear();
		if (newValue != null) {
			vmPCContractCB.getItems().addAll(InstrumentManager.getFutrueByUnderlying(newValue.getProductId()));
			vmPCContractCB.getItems().sort(Comparator.naturalOrder());
			// Fix display issue
			vmPCContractCB.show();
			vmPCContractCB.hide();
		}
	}

	/**
	 * Refills the underlying list for the chosen futures exchange.
	 */
	private void onVmPCExchangeChanged(ObservableValue observable, String oldValue, String newValue) {
		vmPCUnderlyingCB.getItems().clear();
		if (newValue != null) {
			vmPCUnderlyingCB.getItems().addAll(InstrumentManager.getUnderlyingByFutureExchange(newValue));
			// Fix display issue
			vmPCUnderlyingCB.show();
			vmPCUnderlyingCB.hide();
		}
	}

	/**
	 * Mirrors onVmPCContractChanged for the IVM side; the redraw waits for IVM data through
	 * waitIvmDataDrawCurves.
	 */
	private void onIvmPCContractChanged(ObservableValue observable, String oldValue, String newValue) {
		if (oldValue != null && !oldValue.equals(pcSet[1])) {
			// 移除旧的
			marketDataTVController.removeProduct(oldValue);
		}
		pcSet[0] = newValue;
		if (null != newValue) {
			marketDataTVController.clean();
			for (String product : pcSet) {
				if (StringUtils.isNotEmpty(product)) {
					marketDataTVController.addProduct(product);
				}
			}
			waitIvmDataDrawCurves = true;
			saveIvmParam();
		}
	}

	private void onIvmPCUnderlyingProductChanged(ObservableValue observable, ProductDataDto oldValue,
			ProductDataDto newValue) {
		ivmPCContractCB.getItems().clear();
		if (newValue != null) {
			ivmPCContractCB.getItems().addAll(InstrumentManager.getFutrueByUnderlying(newValue.getProductId()));
			ivmPCContractCB.getItems().sort(Comparator.naturalOrder());
			// Fix display issue
			ivmPCContractCB.show();
			ivmPCContractCB.hide();
		}
	}

	private void onIvmPCExchangeChanged(ObservableValue observable, String oldValue, String newValue) {
		ivmPCUnderlyingCB.getItems().clear();
		if (newValue != null) {
			ivmPCUnderlyingCB.getItems().addAll(InstrumentManager.getUnderlyingByFutureExchange(newValue));
			// Fix display issue
			ivmPCUnderlyingCB.show();
			ivmPCUnderlyingCB.hide();
		}
	}

    /**
     * Loads everything for a new expiration. A null value resets the tab. If another tab already
     * shows this contract and expiration, the choice is undone later on the FX thread with an
     * alert. Otherwise it subscribes to top of book and loads IVM and VM pricing in two background
     * tasks, whose success handlers fill the spinners, pricing chains and curve choices.
     */
    private void onExpirationChanged(ObservableValue observable, Integer oldValue, Integer newValue) {
        if (newValue == null) {
            this.clear();
            controllerDispatcher.onAutoFittingChange();
            tab.setText(resourceBundle.getString("Volatility"));
            return;
        }
        boolean isLimit = controllerDispatcher.volatilityContractLimitCheck(this, this.contractCB.getSelectionModel().getSelectedItem(), newValue);
        if(isLimit){
            // The undo is deferred with runLater instead of changing the selection inside its own
            // change listener.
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

                    // Selecting the exchange refills the underlying list first, so the lookup by
                    // product id searches the right items.
                    ivmPCExchangeCB.getSelectionModel().select(pricingDto.getPcExchange());
                    ivmPCUnderlyingCB.getSelectionModel().select(ivmPCUnderlyingCB.getItems().stream().filter(k -> k.getProductId().equals(pricingDto.getPcUnderlying())).findFirst().orElse(null));
                    // The contract is selected only when the instrument is known; otherwise the
                    // selection is cleared.
                    if (InstrumentManager.getInstrument(pricingDto.getPcContract()) != null)
                        ivmPCContractCB.getSelectionModel().select(pricingDto.getPcContract());
                    else
                        ivmPCContractCB.getSelectionModel().clearSelection();

                } else {
                    // Without IVM pricing, the IVM chain follows the main selection with initial
                    // spinner values.
                    clearIvm(true);
                }

                // Without saved choices, t.M, c.M and p.M are shown and stored as the defaults;
                // otherwise the saved choices are restored.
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

                scheduledExecutorService.schedule(() -> {
                    Platform.runLater(() -> drawCurves(200));
                }, 200, TimeUnit.MILLISECONDS);
            }

            @Override
            protected PricingDto call() {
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
                    // Saved wing settings fill the spinners and become the baseline, their ATM
                    // becomes wingVolAtm, and the wing lines follow from the forward. Empty
                    // settings reset the VM side to follow the main selection, while a JSON error
                    // is only printed and leaves the controls as they were.
                    if (StringUtils.isNotEmpty(pricingDto.getVolSettingAndOffset())) {
                        try {
                            VolSettingAndOffset vso = mapper.readValue(pricingDto.getVolSettingAndOffset(), VolSettingAndOffset.class);
                            if (vso != null) {
                                showVolSettingAndOffset(vso);
                                volSettingAndOffset = vso;
                                wingVolAtm = vso.getAtm();
                                double fwdPx = volSettingAndOffset.getSyntheticFwdPrice();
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

                // Restarts the periodic refresh so that the interval loaded with the settings
                // applies.
                refreshCurves();
            }

            @Override
            protected PricingDto call() {
                return pricingManager.getPricing(contractCB.getSelectionModel().getSelectedItem(), PricingType.VM);
            }
        };
        processEngine.runAsyncOnBackground(task2);


        // Loads the theoretical vols and records the selection in param when an underlying and a
        // contract are set.
        if (underlyingCB.getSelectionModel().getSelectedItem() != null && contractCB.getSelectionModel().getSelectedItem() != null) {

            //load theo vols
            pricingManager.getTheoVols(underlyingCB.getSelectionModel().getSelectedItem().getProductId(), this.contractCB.getSelectionModel().getSelectedItem(), newValue);

            this.param.set(exchangeCB.getSelectionModel().getSelectedItem(), underlyingCB.getSelectionModel().getSelectedItem().getProductId(), this.contractCB.getSelectionModel().getSelectedItem(), this.expirationCB.getSelectionModel().getSelectedItem());
        }

        // The rate colour and mark labels are refreshed for the new contract right away.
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
     * Handles a contract change by swapping the expiration list and the top-of-book subscription.
     * Clearing the items drops the expiration selection, which runs onExpirationChanged with null
     * and resets the tab. When only one expiration exists it is selected automatically.
     */
    private void onUnderlyingChanged(ObservableValue observable, String oldValue, String newValue) {
        // The old contract's options were taken for the expiration picked before the clear.
        Integer oldExpiration = this.expirationCB.getSelectionModel().getSelectedItem();
        this.expirationCB.getItems().clear();

        if (oldValue != null) {
            marketDataHelper.unSubscribeTopOfBookByUnderlying2(oldValue, oldExpiration);
        }
        if (newValue != null) {
            this.expirationCB.getItems().addAll(InstrumentManager.getOptionExpirationByUnderlying2(newValue));
            this.expirationCB.getItems().sort(Comparator.naturalOrder()); //可考虑单独提出作一个监听器
            if (this.expirationCB.getItems() != null && this.expirationCB.getItems().size() == 1) {
                this.expirationCB.getSelectionModel().select(0);
            }
        }
    }

    /**
     * Refills the contract list, sorted, for the chosen underlying.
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
     * Refills the underlying list for the exchange, unsorted, with the same show-and-hide step.
     */
    private void onUnderlyingListRefresh(ObservableValue observable, String oldValue, String newValue) {
        this.underlyingCB.getItems().clear();
        if (newValue != null) {
            this.underlyingCB.getItems().addAll(InstrumentManager.getUnderlyingByExchange(newValue));
            this.underlyingCB.show();
            this.underlyingCB.hide();
        }
    }

    /**
     * Adds or removes the clicked curve, along with its temporary partner for t.A, t.B, t.M and
     * h.M, records the choice in param and redraws after 200 ms. Checking a box with no expiration
     * selected unchecks it again. The x axis auto-ranges while any curve is checked and stops when
     * the last one is removed, which lets drawBarChartGreeks set its bounds.
     */
    private void onCurveCheckBoxClicked(CheckBox checkBox, MouseEvent e) {
        String name = checkBox.getText();
        if (chkMark1 == checkBox || chkMark2 == checkBox || chkMark3 == checkBox) {
            name = "Mark"+name;
        }

        if (checkBox.isSelected()) {
            if(expirationCB.getSelectionModel().getSelectedItem() == null) {
                checkBox.setSelected(false);
                return;
            }

            if(!lineChart1.getXAxis().isAutoRanging()) {
                lineChart1.getXAxis().setAutoRanging(true);
            }

            showCurve(name);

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
     * Shows the overlay and draws the bars, or hides it, then stores the choice.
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
     * Redraws for the new type and stores it; a toggle that matches none of the four stores null.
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
     * Checking link disables H, copies the base values into it, forces a TEMP_H_M rebuild and
     * redraws. Unchecking only enables H, which keeps the copied values.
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

    /**
     * Manual fit: shows the confirm dialog and skips the limit check.
     */
    private void onFittingClicked(MouseEvent e) {
        fitting(false, false);
    }

    /**
     * Manual interest-rate fit: shows the confirm dialog, skips the limit check and passes no
     * result flag.
     */
    private void onFittingInterestClicked(MouseEvent e) {
        fittingInterest(false, false);
    }
}
