/*
 * Runs an admin dialog with three areas: the daily times at which automatic fitting runs, the
 * position-snapshot times (a tab shown only to risk users), and a table of volatility fitting
 * rows. Each row has an auto toggle and seven parameters, and each parameter is a checkbox plus a
 * numeric spinner. start builds spinners, buttons, listeners, cell factories and tables in that
 * order, then loads the saved times; open restores the persisted repeat interval. Cell controls
 * are built once per row key and cached in maps, so redraws reuse them. Column-wide "all" controls
 * push values into every built row control and save each row, while the interval checkbox and
 * spinner re-arm one background repeating fitting job.
 */
package com.dalvadex.client.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.util.concurrent.AtomicDouble;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.dalvadex.client.config.PersonalityConfig;
import com.dalvadex.client.controls.TimeSpinner;
import com.dalvadex.client.core.BaseDialogController;
import com.dalvadex.client.core.FXMLDialog;
import com.dalvadex.client.fxml.FxmlBeanConfiguration;
import com.dalvadex.client.manager.ConfigManager;
import com.dalvadex.client.manager.PricingManager;
import com.dalvadex.client.manager.TimeSettingManager;
import com.dalvadex.client.model.user.TimeSettingProperty;
import com.dalvadex.client.model.view.VolatilityAutoFittingProperty;
import com.dalvadex.client.util.FRTask;
import com.dalvadex.client.util.FXUtil;
import com.dalvadex.client.util.IDCell;
import com.dalvadex.client.util.SpinnerUtil;
import com.dalvadex.common.model.constant.ConfigField;
import com.dalvadex.common.model.constant.TimeSettingType;
import com.dalvadex.common.model.dto.ConfigFieldLimitDto;
import com.dalvadex.common.model.dto.TimeSettingDto;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.util.Callback;
import javafx.util.StringConverter;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extends the base dialog controller, which supplies userDataManager, resourceBundle, dialog,
 * mapper and the alert helpers used unqualified throughout this class.
 */
public class AdminTimeSettingController extends BaseDialogController {

    private static final Logger LOGGER = LoggerFactory.getLogger(AdminTimeSettingController.class);
    @FXML
    public TableColumn<TimeSettingProperty, String> afTimeTC;
    public TableColumn<TimeSettingProperty, Boolean> afActionTC;
    @FXML
    public Label message;
    public TableColumn afId;
    public TableView autoFittingTimeTV;
    public Button autoFittingTimeAddBtn;
    /**
     * The three fitting flags: any change to one of them sends all three current states together
     * to the pricing manager (see initCheckBox).
     */
    public CheckBox setRefCB;
    public CheckBox interestRateCB;
    public CheckBox volatilityModelCB;
    public TableView positionTimeTV;
    public TableColumn posId;
    public TableColumn<TimeSettingProperty, String> posTimeTC;
    public TableColumn<TimeSettingProperty, Boolean> posActionTC;
    public Label message2;
    public Button positionTimeAddBtn;
    public Button positionTimeApplyBtn;
    //自动拟合表格
    public TableColumn<VolatilityAutoFittingProperty, Boolean> isAuto;
    public TableColumn<VolatilityAutoFittingProperty, String> exchange;
    public TableColumn<VolatilityAutoFittingProperty, String> underlying;
    public TableColumn<VolatilityAutoFittingProperty, String> contract;
    public TableColumn<VolatilityAutoFittingProperty, String> lastUpdate;
    public TableView<VolatilityAutoFittingProperty> volatilityTV;
    /**
     * Triggers a single fitting immediately, separate from the repeating job.
     */
    @FXML
    public Button autoFittingRun;
    //时间
    @FXML
    public CheckBox intervalCB;
    /**
     * Repeat interval, in seconds, for the background fitting job. Its limits come from the
     * AUTO_FITTING_INTERVAL config field, and each committed change re-arms the job and persists
     * the user config.
     */
    @FXML
    public Spinner<Double> intervalTF;
    @FXML
    public Tab positionTab;
    @FXML
    public TabPane tabPane;

    /**
     * The seven parameter columns. Each cell shows its CheckParam's open checkbox and value
     * spinner, built by checkParamBack.
     */
    public TableColumn<VolatilityAutoFittingProperty, VolatilityAutoFittingProperty.CheckParam> interestRate;
    public TableColumn<VolatilityAutoFittingProperty, VolatilityAutoFittingProperty.CheckParam> volatilityReference;
    public TableColumn<VolatilityAutoFittingProperty, VolatilityAutoFittingProperty.CheckParam> slopeRef;
    public TableColumn<VolatilityAutoFittingProperty, VolatilityAutoFittingProperty.CheckParam> putCurv;
    public TableColumn<VolatilityAutoFittingProperty, VolatilityAutoFittingProperty.CheckParam> dnCutoff;
    public TableColumn<VolatilityAutoFittingProperty, VolatilityAutoFittingProperty.CheckParam> upCutoff;
    public TableColumn<VolatilityAutoFittingProperty, VolatilityAutoFittingProperty.CheckParam> callCurv;
    /**
     * Per-parameter "all" controls. Ticking a CheckAll box sets that parameter's checkbox in every
     * row that already has one. Changing an All spinner writes the value into every row that
     * already has a spinner, then saves that row.
     */
    public CheckBox interestRateCheckAll;
    public Spinner<Double> interestRateAll;
    public CheckBox volatilityReferenceCheckAll;
    public Spinner<Double> volatilityReferenceAll;
    public CheckBox slopeRefCheckAll;
    public Spinner<Double> slopeRefAll;
    public CheckBox putCurvCheckAll;
    public Spinner<Double> putCurvAll;
    public CheckBox callCurvCheckAll;
    public Spinner<Double> callCurvAll;
    public CheckBox dnCutoffCheckAll;
    public Spinner<Double> dnCutoffAll;
    public CheckBox upCutoffCheckAll;
    public Spinner<Double> upCutoffAll;

    /**
     * Toggles the auto flag on every row. Its userData holds the current all-on state as a
     * Boolean, and the isAuto cells rewrite it after each redraw.
     */
    public Button isAutoAll;

    @Resource
    private TimeSettingManager timeSettingManager;
    @Resource
    private PricingManager pricingManager;
    @Resource
    private ConfigManager configManager;

    /**
     * Assigned in initCallBack. That method must run before initTableView, which hands these field
     * values to the columns at install time.
     */
    private Callback<TableColumn<TimeSettingProperty, String>, TableCell<TimeSettingProperty, String>> timeCallBack;
    private Callback<TableColumn<VolatilityAutoFittingProperty, Boolean>, TableCell<VolatilityAutoFittingProperty, Boolean>> isAutoCallBack;
    private Callback<TableColumn<VolatilityAutoFittingProperty, VolatilityAutoFittingProperty.CheckParam>, TableCell<VolatilityAutoFittingProperty, VolatilityAutoFittingProperty.CheckParam>> checkParamBack;
    /**
     * Backing lists for the two time tables. The auto-fitting list is saved on every add, edit and
     * delete; the position list is saved only when Apply is pressed.
     */
    private ObservableList<TimeSettingProperty> autoFittingTimeSettingList = FXCollections.observableArrayList();
    private ObservableList<TimeSettingProperty> positionTimeSettingList = FXCollections.observableArrayList();

    /**
     * Control caches keyed per row. timeSpinners uses row uuid plus "_" plus column id, buttons
     * uses exchange plus contract, and wingStackPane uses exchange plus contract plus parameter
     * name. Nothing in this class removes entries, so a cached control keeps the listener bound to
     * the row object it was first built for.
     */
    Map<String, TimeSpinner> timeSpinners = new HashMap<>();
    Map<String, Button> buttons = new HashMap<>();
    Map<String, StackPane> wingStackPane = new HashMap<>();
    /**
     * Last committed value per spinner, shared with SpinnerUtil. The reset helpers below write it
     * before they move a spinner, and scheduleAutoFitting reads the interval from the double map
     * rather than from the spinner itself.
     */
    Map<Spinner, String> spinnerSavedStringValue = new ConcurrentHashMap<>();
    private Map<Spinner, AtomicDouble> spinnerSavedDoubleValue = new ConcurrentHashMap<>();
    /**
     * The single currently armed repeating job; null until the first time a job is armed.
     */
    private ScheduledFuture scheduledFuture;
    /**
     * Static, so every instance of this controller shares one named worker thread. Scheduled
     * fittings run off the FX thread, one at a time.
     */
    private static ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder()
            .setNameFormat("auto fitting").build());

    /**
     * The order matters here. Spinners and callbacks must exist before the tables install them,
     * and initData fills the time lists after their tables are bound to them.
     */
    @Override
    public void start() {
        super.start();
        initSpinner();
        initButton();
        initCheckBox();
        initCallBack();
        initTableView();
        initData();
        // Non-risk users lose the position tab entirely; its Apply handler also re-checks the risk
        // role before saving.
        if (!userDataManager.isRisk()) {
            tabPane.getTabs().remove(positionTab);
        }
    }

    /**
     * Configures the interval spinner and the seven column-wide "all" spinners from their config
     * field limits (min, max, initial value, step, digits). Each "all" callback walks the rows
     * currently in the table. It skips rows whose spinner has not been built yet or that have no
     * volatility controller, writes the new value to the row's CheckParam, moves the row spinner
     * and saves that row. Rows never drawn therefore keep their own value.
     */
    private void initSpinner() {
        //定时器间隔
        ConfigFieldLimitDto fieldLimit = configManager.getConfigFieldLimit(ConfigField.AUTO_FITTING_INTERVAL);
        // On each new interval, the job is re-armed first, then the interval is stored as whole
        // seconds (for example 30.7 becomes 30) and the whole user config is written as JSON. A
        // serialisation failure is only printed, and the in-memory setting stays changed.
        SpinnerUtil.initSpinner(spinnerSavedDoubleValue, this.intervalTF, fieldLimit.getMin(), fieldLimit.getMax(), fieldLimit.getInitialValue(),
                fieldLimit.getStep(), fieldLimit.getDigits(), (oldVal, newVal) -> {
                    //定时任务
                    scheduleAutoFitting();
                    //保存定时器时间
                    PersonalityConfig.userConfig.setAutoFittingInterval(((Double) newVal).longValue());
                    try {
                        PersonalityConfig.userConfigReadWriter.putDataString(mapper.writeValueAsString(PersonalityConfig.userConfig));
                    } catch (JsonProcessingException e) {
                        e.printStackTrace();
                    }
                });
        ConfigFieldLimitDto irFieldLimit = configManager.getConfigFieldLimit(ConfigField.RANGE_IVM_INTEREST_RATE);
        //利率
        SpinnerUtil.initSpinner(spinnerSavedDoubleValue, this.interestRateAll, irFieldLimit.getMin(), irFieldLimit.getMax(), irFieldLimit.getInitialValue(),
                irFieldLimit.getStep(), irFieldLimit.getDigits(), (oldVal, newVal) -> {
                    //修改所有限制
                    ObservableList<VolatilityAutoFittingProperty> list = volatilityTV.getItems();
                    // Iterates the sorted view, so the order is exchange, then underlying, then
                    // contract; each row is saved separately.
                    for (VolatilityAutoFittingProperty volatilityAutoFittingProperty : list) {
                        Spinner<Double> spinner = volatilityAutoFittingProperty.getInterestRate().getValueSpinner();
                        // A row spinner exists only after its cell has been drawn once (see
                        // getStackPane), so rows not yet scrolled into view are left alone.
                        if (spinner == null || volatilityAutoFittingProperty.getVolatilityController() == null) continue;
                        // newVal is converted through its string form to a Double. The CheckParam
                        // is updated before the spinner so the saved row carries the new value.
                        volatilityAutoFittingProperty.getInterestRate().setValue(Double.valueOf(newVal.toString()));
                        // Records the value in spinnerSavedDoubleValue before the row spinner
                        // itself changes.
                        resetDoubleSpinnerValue(spinner, Double.valueOf(newVal.toString()));
                        //保存限制
                        volatilityAutoFittingProperty.getVolatilityController().saveAutoFittingLimit(volatilityAutoFittingProperty);
                    }
                });
        // Same pattern as the interest-rate block above, applied to the volatility reference
        // parameter of every built row.
        ConfigFieldLimitDto vrFieldLimit = configManager.getConfigFieldLimit(ConfigField.RANGE_VOLATILITY_REFERENCE);
        //波动率参考
        SpinnerUtil.initSpinner(spinnerSavedDoubleValue, this.volatilityReferenceAll, vrFieldLimit.getMin(), vrFieldLimit.getMax(), vrFieldLimit.getInitialValue(),
                vrFieldLimit.getStep(), vrFieldLimit.getDigits(), (oldVal, newVal) -> {
                    //修改所有限制
                    ObservableList<VolatilityAutoFittingProperty> list = volatilityTV.getItems();
                    for (VolatilityAutoFittingProperty volatilityAutoFittingProperty : list) {
                        Spinner<Double> spinner = volatilityAutoFittingProperty.getVolatilityReference().getValueSpinner();
                        if (spinner == null || volatilityAutoFittingProperty.getVolatilityController() == null) continue;
                        volatilityAutoFittingProperty.getVolatilityReference().setValue(Double.valueOf(newVal.toString()));
                        resetDoubleSpinnerValue(spinner, Double.valueOf(newVal.toString()));
                        //保存限制
                        volatilityAutoFittingProperty.getVolatilityController().saveAutoFittingLimit(volatilityAutoFittingProperty);
                    }
                });
        // Same pattern again, for the slope reference parameter.
        ConfigFieldLimitDto srFieldLimit = configManager.getConfigFieldLimit(ConfigField.RANGE_SLOPE_REFERENCE);
        //偏移参考
        SpinnerUtil.initSpinner(spinnerSavedDoubleValue, this.slopeRefAll, srFieldLimit.getMin(), srFieldLimit.getMax(), srFieldLimit.getInitialValue(),
                srFieldLimit.getStep(), srFieldLimit.getDigits(), (oldVal, newVal) -> {
                    //修改所有限制
                    ObservableList<VolatilityAutoFittingProperty> list = volatilityTV.getItems();
                    for (VolatilityAutoFittingProperty volatilityAutoFittingProperty : list) {
                        Spinner<Double> spinner = volatilityAutoFittingProperty.getSlopeRef().getValueSpinner();
                        if (spinner == null || volatilityAutoFittingProperty.getVolatilityController() == null) continue;
                        volatilityAutoFittingProperty.getSlopeRef().setValue(Double.valueOf(newVal.toString()));
                        resetDoubleSpinnerValue(spinner, Double.valueOf(newVal.toString()));
                        //保存限制
                        volatilityAutoFittingProperty.getVolatilityController().saveAutoFittingLimit(volatilityAutoFittingProperty);
                    }
                });
        // Same pattern again, for the put curvature parameter.
        ConfigFieldLimitDto pcFieldLimit = configManager.getConfigFieldLimit(ConfigField.RANGE_PUT_CURVATURE);
        //下曲率
        SpinnerUtil.initSpinner(spinnerSavedDoubleValue, this.putCurvAll, pcFieldLimit.getMin(), pcFieldLimit.getMax(), pcFieldLimit.getInitialValue(),
                pcFieldLimit.getStep(), pcFieldLimit.getDigits(), (oldVal, newVal) -> {
                    //修改所有限制
                    ObservableList<VolatilityAutoFittingProperty> list = volatilityTV.getItems();
                    for (VolatilityAutoFittingProperty volatilityAutoFittingProperty : list) {
                        Spinner<Double> spinner = volatilityAutoFittingProperty.getPutCurv().getValueSpinner();
                        if (spinner == null || volatilityAutoFittingProperty.getVolatilityController() == null) continue;
                        volatilityAutoFittingProperty.getPutCurv().setValue(Double.valueOf(newVal.toString()));
                        resetDoubleSpinnerValue(spinner, Double.valueOf(newVal.toString()));
                        //保存限制
                        volatilityAutoFittingProperty.getVolatilityController().saveAutoFittingLimit(volatilityAutoFittingProperty);
                    }
                });
        // Same pattern again, for the call curvature parameter.
        ConfigFieldLimitDto ccFieldLimit = configManager.getConfigFieldLimit(ConfigField.RANGE_CALL_CURVATURE);
        //上曲率
        SpinnerUtil.initSpinner(spinnerSavedDoubleValue, this.callCurvAll, ccFieldLimit.getMin(), ccFieldLimit.getMax(), ccFieldLimit.getInitialValue(),
                ccFieldLimit.getStep(), ccFieldLimit.getDigits(), (oldVal, newVal) -> {
                    //修改所有限制
                    ObservableList<VolatilityAutoFittingProperty> list = volatilityTV.getItems();
                    for (VolatilityAutoFittingProperty volatilityAutoFittingProperty : list) {
                        Spinner<Double> spinner = volatilityAutoFittingProperty.getCallCurv().getValueSpinner();
                        if (spinner == null || volatilityAutoFittingProperty.getVolatilityController() == null) continue;
                        volatilityAutoFittingProperty.getCallCurv().setValue(Double.valueOf(newVal.toString()));
                        resetDoubleSpinnerValue(spinner, Double.valueOf(newVal.toString()));
                        //保存限制
                        volatilityAutoFittingProperty.getVolatilityController().saveAutoFittingLimit(volatilityAutoFittingProperty);
                    }
                });
        // Same pattern again, for the down cutoff parameter.
        ConfigFieldLimitDto dcFieldLimit = configManager.getConfigFieldLimit(ConfigField.RANGE_DOWN_CUTOFF);
        //下截止
        SpinnerUtil.initSpinner(spinnerSavedDoubleValue, this.dnCutoffAll, dcFieldLimit.getMin(), dcFieldLimit.getMax(), dcFieldLimit.getInitialValue(),
                dcFieldLimit.getStep(), dcFieldLimit.getDigits(), (oldVal, newVal) -> {
                    //修改所有限制
                    ObservableList<VolatilityAutoFittingProperty> list = volatilityTV.getItems();
                    for (VolatilityAutoFittingProperty volatilityAutoFittingProperty : list) {
                        Spinner<Double> spinner = volatilityAutoFittingProperty.getDnCutoff().getValueSpinner();
                        if (spinner == null || volatilityAutoFittingProperty.getVolatilityController() == null) continue;
                        volatilityAutoFittingProperty.getDnCutoff().setValue(Double.valueOf(newVal.toString()));
                        resetDoubleSpinnerValue(spinner, Double.valueOf(newVal.toString()));
                        //保存限制
                        volatilityAutoFittingProperty.getVolatilityController().saveAutoFittingLimit(volatilityAutoFittingProperty);
                    }
                });
        // Same pattern again, for the up cutoff parameter.
        ConfigFieldLimitDto ucFieldLimit = configManager.getConfigFieldLimit(ConfigField.RANGE_UP_CUTOFF);
        //上截止
        SpinnerUtil.initSpinner(spinnerSavedDoubleValue, this.upCutoffAll, ucFieldLimit.getMin(), ucFieldLimit.getMax(), ucFieldLimit.getInitialValue(),
                ucFieldLimit.getStep(), ucFieldLimit.getDigits(), (oldVal, newVal) -> {
                    //修改所有限制
                    ObservableList<VolatilityAutoFittingProperty> list = volatilityTV.getItems();
                    for (VolatilityAutoFittingProperty volatilityAutoFittingProperty : list) {
                        Spinner<Double> spinner = volatilityAutoFittingProperty.getUpCutoff().getValueSpinner();
                        if (spinner == null || volatilityAutoFittingProperty.getVolatilityController() == null) continue;
                        volatilityAutoFittingProperty.getUpCutoff().setValue(Double.valueOf(newVal.toString()));
                        resetDoubleSpinnerValue(spinner, Double.valueOf(newVal.toString()));
                        //保存限制
                        volatilityAutoFittingProperty.getVolatilityController().saveAutoFittingLimit(volatilityAutoFittingProperty);
                    }
                });
    }

    /**
     * Binds one row's parameter spinner to the limits of configField. It returns without
     * configuring anything when configField is null (a CheckParam name outside the seven mapped
     * ones) or when no limit exists for it. Each committed change stores the value in the
     * CheckParam and saves the whole row through the given volatility controller.
     */
    final void resetSpinner(Spinner<Double> spinner, ConfigField configField,
                            VolatilityController volatilityController,
                            VolatilityAutoFittingProperty property,
                            VolatilityAutoFittingProperty.CheckParam item) {
        if (configField == null) {
            return;
        }
        ConfigFieldLimitDto fieldLimit = configManager.getConfigFieldLimit(configField);
        if (fieldLimit == null) {
            return;
        }
        SpinnerUtil.initSpinner(spinnerSavedDoubleValue, spinner, fieldLimit.getMin(), fieldLimit.getMax(), fieldLimit.getInitialValue(),
                fieldLimit.getStep(), fieldLimit.getDigits(), (oldVal, newVal) -> {
                    //更新参数值
                    item.setValue(Double.valueOf(newVal.toString()));
                    //保存限制
                    volatilityController.saveAutoFittingLimit(property);
                });
    }

    /**
     * Cancels any armed job (interrupting it if it is running). A new fixed-delay job is armed
     * only when the interval box is ticked and the saved interval is positive. For example, an
     * interval of 60 runs a fitting 60 s after arming, then 60 s after each run finishes. The
     * interval is truncated to whole seconds, so a saved 0.5 gives 0 and nothing is scheduled.
     */
    private void scheduleAutoFitting() {
        if (scheduledFuture != null && !scheduledFuture.isCancelled()) {
            scheduledFuture.cancel(true);
        }
        if (intervalCB.isSelected()) {
            long interval = (spinnerSavedDoubleValue.get(intervalTF)).longValue();
            if (interval > 0) {
                scheduledFuture = scheduledExecutorService.scheduleWithFixedDelay(() -> {
                    // Checked again on every run, so a job that fires after the box is cleared
                    // does nothing. The manual Run button passes false instead of true.
                    if (intervalCB.isSelected()) {
                        timeSettingManager.autoFitting(true);
                    }
                }, interval, interval, TimeUnit.SECONDS);
            }
        }
    }

    /**
     * Wires three groups of listeners: the three fitting flags plus the interval box, the seven
     * CheckAll boxes, and the isAutoAll toggle button.
     */
    private void initCheckBox() {
        // Each flag listener sends its own new value together with the other two boxes' current
        // states, so the pricing manager always receives the full triple.
        setRefCB.selectedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
            pricingManager.updateAutoFitting(newValue, interestRateCB.isSelected(), volatilityModelCB.isSelected());
        });
        interestRateCB.selectedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
            pricingManager.updateAutoFitting(setRefCB.isSelected(), newValue, volatilityModelCB.isSelected());
        });
        volatilityModelCB.selectedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
            pricingManager.updateAutoFitting(setRefCB.isSelected(), interestRateCB.isSelected(), newValue);
        });
        // Ticking re-arms the repeating job with the saved interval; clearing cancels it and arms
        // nothing.
        intervalCB.selectedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
            scheduleAutoFitting();
        });

        // Setting a row checkbox fires that checkbox's own listener from getStackPane, which
        // updates the CheckParam and saves the row. So one click here saves every built row, and
        // rows without a checkbox yet are skipped.
        interestRateCheckAll.selectedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) ->
        {
            ObservableList<VolatilityAutoFittingProperty> list = volatilityTV.getItems();
            for (VolatilityAutoFittingProperty volatilityAutoFittingProperty : list) {
                if (volatilityAutoFittingProperty.getInterestRate().getOpenCheckBox() == null) continue;
                volatilityAutoFittingProperty.getInterestRate().getOpenCheckBox().selectedProperty().set(newValue);
            }
        });
        volatilityReferenceCheckAll.selectedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) ->
        {
            ObservableList<VolatilityAutoFittingProperty> list = volatilityTV.getItems();
            for (VolatilityAutoFittingProperty volatilityAutoFittingProperty : list) {
                if (volatilityAutoFittingProperty.getVolatilityReference().getOpenCheckBox() == null) continue;
                volatilityAutoFittingProperty.getVolatilityReference().getOpenCheckBox().selectedProperty().set(newValue);
            }
        });
        slopeRefCheckAll.selectedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) ->
        {
            ObservableList<VolatilityAutoFittingProperty> list = volatilityTV.getItems();
            for (VolatilityAutoFittingProperty volatilityAutoFittingProperty : list) {
                if (volatilityAutoFittingProperty.getSlopeRef().getOpenCheckBox() == null) continue;
                volatilityAutoFittingProperty.getSlopeRef().getOpenCheckBox().selectedProperty().set(newValue);
            }
        });
        putCurvCheckAll.selectedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) ->
        {
            ObservableList<VolatilityAutoFittingProperty> list = volatilityTV.getItems();
            for (VolatilityAutoFittingProperty volatilityAutoFittingProperty : list) {
                if (volatilityAutoFittingProperty.getPutCurv().getOpenCheckBox() == null) continue;
                volatilityAutoFittingProperty.getPutCurv().getOpenCheckBox().selectedProperty().set(newValue);
            }
        });
        callCurvCheckAll.selectedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) ->
        {
            ObservableList<VolatilityAutoFittingProperty> list = volatilityTV.getItems();
            for (VolatilityAutoFittingProperty volatilityAutoFittingProperty : list) {
                if (volatilityAutoFittingProperty.getCallCurv().getOpenCheckBox() == null) continue;
                volatilityAutoFittingProperty.getCallCurv().getOpenCheckBox().selectedProperty().set(newValue);
            }
        });
        dnCutoffCheckAll.selectedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) ->
        {
            ObservableList<VolatilityAutoFittingProperty> list = volatilityTV.getItems();
            for (VolatilityAutoFittingProperty volatilityAutoFittingProperty : list) {
                if (volatilityAutoFittingProperty.getDnCutoff().getOpenCheckBox() == null) continue;
                volatilityAutoFittingProperty.getDnCutoff().getOpenCheckBox().selectedProperty().set(newValue);
            }
        });
        upCutoffCheckAll.selectedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) ->
        {
            ObservableList<VolatilityAutoFittingProperty> list = volatilityTV.getItems();
            for (VolatilityAutoFittingProperty volatilityAutoFittingProperty : list) {
                if (volatilityAutoFittingProperty.getUpCutoff().getOpenCheckBox() == null) continue;
                volatilityAutoFittingProperty.getUpCutoff().getOpenCheckBox().selectedProperty().set(newValue);
            }
        });

        // userData starts as false, meaning "not all rows auto". It is read back through toString
        // and parsed, so any value other than "true" counts as false.
        isAutoAll.setUserData(false);
        isAutoAll.setOnMouseClicked(event ->
        {
            // Flips the stored state (false becomes true, and the reverse), applies it to every
            // row in the table, and styles the button green while on.
            boolean isAuto = !Boolean.parseBoolean(isAutoAll.getUserData().toString());
            isAutoAll.setUserData(isAuto);
            ObservableList<VolatilityAutoFittingProperty> list = volatilityTV.getItems();
            for (VolatilityAutoFittingProperty volatilityAutoFittingProperty : list) {
                volatilityAutoFittingProperty.setIsAuto(isAuto);
            }
            if (isAuto) {
                isAutoAll.setStyle("-fx-background-color: green;-fx-text-fill:white;-fx-text-base-color: white;");
            } else {
                isAutoAll.setStyle(null);
            }

        });
    }

    /**
     * Both Add buttons ask for a time in a dialog. result[0] says whether it was confirmed and
     * result[1] holds the entered text. A trimmed, non-empty entry is appended to the list; blank
     * input is ignored.
     */
    private void initButton() {
        autoFittingTimeAddBtn.setOnMouseClicked(e -> {
            Object[] result = showTimeInputAlert(resourceBundle.getString("newTimeSettingSaving"), resourceBundle.getString("time2"), dialog);
            if ((Boolean) result[0]) {
                String time = result[1].toString().trim();
                if (StringUtils.isNotEmpty(time)) {
                    LOGGER.info("adding new timeSettings with name: {}", time);
                    // Appends the new time, then saves the complete auto-fitting list, not just
                    // the added entry.
                    autoFittingTimeSettingList.add(new TimeSettingProperty(time));
                    saveAutoFitting();
                }
            }
        });

        // Position times are only added to the table here; they reach the server only when Apply
        // is pressed.
        positionTimeAddBtn.setOnMouseClicked(e -> {
            Object[] result = showTimeInputAlert(resourceBundle.getString("newTimeSettingSaving"), resourceBundle.getString("time2"), dialog);
            if ((Boolean) result[0]) {
                String time = result[1].toString().trim();
                if (StringUtils.isNotEmpty(time)) {
                    LOGGER.info("adding new timeSettings with name: {}", time);
                    positionTimeSettingList.add(new TimeSettingProperty(time));
                }
            }
        });
        // Clears the status label first so an earlier "success" is not left showing. Then all
        // position times, in table order, are sent as one POSITION_SNAPSHOT setting, and success
        // is shown once saveTimes returns.
        positionTimeApplyBtn.setOnMouseClicked(e -> {
            message2.setText(null);
            if (!userDataManager.isRisk()) {
                return;
            }
            TimeSettingDto timeSettingDto = new TimeSettingDto();
            timeSettingDto.setUserId(0);
            timeSettingDto.setType(TimeSettingType.POSITION_SNAPSHOT);
            List<String> times = new ArrayList<>();
            for (TimeSettingProperty ts : positionTimeSettingList) {
                times.add(ts.getTime());
            }
            timeSettingDto.setTimes(times);
            timeSettingManager.saveTimes(timeSettingDto);
            message2.setText(resourceBundle.getString("success"));
        });
        // Runs one fitting with false (the scheduled job passes true), then shows the success
        // prompt as soon as the call returns.
        autoFittingRun.setOnMouseClicked(e -> {
            timeSettingManager.autoFitting(false);
            showSystemAlert2(resourceBundle.getString("prompt"),
                    resourceBundle.getString("success"), dialog);
        });

    }

    /**
     * Sends the logged-in user's complete auto-fitting time list, in table order, as one
     * AUTO_FITTING setting. An empty table sends an empty list. It is called after an add, after a
     * delete in that table, and after each time-spinner edit there.
     */
    final void saveAutoFitting() {
        TimeSettingDto timeSettingDto = new TimeSettingDto();
        timeSettingDto.setUserId(userDataManager.getUserId());
        timeSettingDto.setType(TimeSettingType.AUTO_FITTING);
        List<String> times = new ArrayList<>();
        for (TimeSettingProperty ts : autoFittingTimeSettingList) {
            times.add(ts.getTime());
        }
        timeSettingDto.setTimes(times);
        timeSettingManager.saveTimesAndRefresh(timeSettingDto);
    }

    /**
     * Rows are sorted by exchange display name (looked up in the resource bundle), then
     * underlying, then contract, all as plain string comparisons. Equal exchange codes skip the
     * lookup. Contracts compare lexicographically, so "C10" sorts before "C9".
     */
    private void initTableView() {
        //自动拟合表格
        SortedList<VolatilityAutoFittingProperty> sortedList = new SortedList<>(pricingManager.getAutoFittingList(), (o1, o2) ->
        {
            if (o1.getExchange().equals(o2.getExchange())) {
                if (o1.getUnderlying().equals(o2.getUnderlying())) {
                    if (o1.getContract().equals(o2.getContract())) {
                        return 0;
                    } else {
                        return o1.getContract().compareTo(o2.getContract());
                    }
                } else {
                    return o1.getUnderlying().compareTo(o2.getUnderlying());
                }
            } else {
                return FxmlBeanConfiguration.resourceBundle.getString(o1.getExchange())
                        .compareTo(FxmlBeanConfiguration.resourceBundle.getString(o2.getExchange()));
            }
        });

        // The table shows a sorted view over the pricing manager's list. Rows added or removed
        // there appear here already re-sorted, and the view itself cannot be added to directly.
        volatilityTV.setItems(sortedList);

        // The isAuto column reads the row's isAuto property; its cells are toggle buttons built by
        // isAutoCallBack.
        isAuto.setCellValueFactory(new PropertyValueFactory<>("isAuto"));
        isAuto.setCellFactory(isAutoCallBack);
        interestRate.setCellValueFactory(new PropertyValueFactory<>("interestRate"));
        volatilityReference.setCellValueFactory(new PropertyValueFactory<>("volatilityReference"));
        slopeRef.setCellValueFactory(new PropertyValueFactory<>("slopeRef"));
        putCurv.setCellValueFactory(new PropertyValueFactory<>("putCurv"));
        dnCutoff.setCellValueFactory(new PropertyValueFactory<>("dnCutoff"));
        upCutoff.setCellValueFactory(new PropertyValueFactory<>("upCutoff"));
        callCurv.setCellValueFactory(new PropertyValueFactory<>("callCurv"));
        interestRate.setCellFactory(checkParamBack);
        volatilityReference.setCellFactory(checkParamBack);
        slopeRef.setCellFactory(checkParamBack);
        putCurv.setCellFactory(checkParamBack);
        dnCutoff.setCellFactory(checkParamBack);
        upCutoff.setCellFactory(checkParamBack);
        callCurv.setCellFactory(checkParamBack);
        exchange.setCellValueFactory(new PropertyValueFactory<>("exchange"));
        // Exchange codes are shown through a resource bundle lookup. A null code shows blank text,
        // and an empty cell clears both text and graphic.
        exchange.setCellFactory(p -> {
            TableCell<VolatilityAutoFittingProperty, String> tc = new TableCell<>() {
                @Override
                protected void updateItem(String item, boolean empty) {
                    super.updateItem(item, empty);
                    if (!empty) {
                        if (item == null) {
                            setText("");
                        } else {
                            setText(FxmlBeanConfiguration.resourceBundle.getString(item));
                        }
                    } else {
                        setText(null);
                        setGraphic(null);
                    }
                }
            };
            tc.setAlignment(Pos.CENTER);
            return tc;
        });
        underlying.setCellValueFactory(new PropertyValueFactory<>("underlying"));
        contract.setCellValueFactory(new PropertyValueFactory<>("contract"));
        lastUpdate.setCellValueFactory(new PropertyValueFactory<>("lastUpdate"));

        // Both time tables share timeCallBack. The column id in the cache key keeps their spinners
        // apart, and only autoFittingTimeTV edits are saved immediately.
        autoFittingTimeTV.setEditable(true);
        autoFittingTimeTV.setItems(autoFittingTimeSettingList);
        afId.setCellFactory(new IDCell<>());
        afTimeTC.setCellFactory(timeCallBack);
        afActionTC.setSortable(false);
        // Each row gets a delete cell bound to its own table, so deletions affect only that
        // table's list.
        afActionTC.setCellFactory(column -> new HandleActionCell(dialog, autoFittingTimeTV));
        positionTimeTV.setEditable(true);
        positionTimeTV.setItems(positionTimeSettingList);
        posId.setCellFactory(new IDCell<>());
        posTimeTC.setCellFactory(timeCallBack);
        posActionTC.setSortable(false);
        posActionTC.setCellFactory(column -> new HandleActionCell(dialog, positionTimeTV));
    }

    /**
     * Builds the three cell factories used by initTableView. Each cell fetches or creates a cached
     * control for its row and sets it as the cell graphic, so the same control object is reused
     * across redraws.
     */
    private void initCallBack() {
        isAutoCallBack = new Callback<TableColumn<VolatilityAutoFittingProperty, Boolean>, TableCell<VolatilityAutoFittingProperty, Boolean>>() {
            // Returns the one button per exchange+contract key. Its click handler flips the auto
            // flag of the property captured when the button was first built, so the key must be
            // unique per row for the button to toggle that row.
            final Button getButton(String tableId, String key, VolatilityAutoFittingProperty property, String columnId) {
                return buttons.computeIfAbsent(key, k -> {
                    Button button = new Button();
                    button.setOnMouseClicked(e -> {
                        property.setIsAuto(!property.isIsAuto());
                    });
                    return button;
                });
            }

            @Override
            public TableCell<VolatilityAutoFittingProperty, Boolean> call(TableColumn<VolatilityAutoFittingProperty, Boolean> param) {
                TableCell<VolatilityAutoFittingProperty, Boolean> tableCell = new TableCell<>() {
                    @Override
                    protected void updateItem(Boolean item, boolean empty) {
                        super.updateItem(item, empty);
                        if (!empty) {
                            // A cell can be updated before a row or row item is attached;
                            // nullCheck blanks such a cell and returns early.
                            if (nullCheck(this)) return;
                            VolatilityAutoFittingProperty property = super.getTableRow().getItem();
                            String key = property.getExchange() + property.getContract();
                            Button button = getButton(param.getTableView().getId(), key, property, param.getId());
                            // The label is the same for every row; only the green style shows
                            // whether the row is auto.
                            button.setText(resourceBundle.getString("AutoFitting2"));
                            setGraphic(button);
                            if (item) {
                                button.setStyle("-fx-background-color: green;-fx-text-fill:white;-fx-text-base-color: white;");
                            } else {
                                button.setStyle(null);
                            }
                            // Recomputes the header toggle after each redraw. isAll stays true
                            // only while every row is auto and stops at the first row that is not;
                            // an empty list leaves it false. For example, rows [true, false, true]
                            // stop at the second row and turn the toggle off.
                            ObservableList<VolatilityAutoFittingProperty> list = volatilityTV.getItems();
                            boolean isAll = false;
                            for (VolatilityAutoFittingProperty volatilityAutoFittingProperty : list) {
                                isAll = volatilityAutoFittingProperty.isIsAuto();
                                if (!isAll) break;
                            }
                            isAutoAll.setStyle(isAll ? "-fx-background-color: green;-fx-text-fill:white;-fx-text-base-color: white;" : null);
                            // Keeps the header button's next click consistent, because it flips
                            // from this recomputed state.
                            isAutoAll.setUserData(isAll);
                        } else {
                            setGraphic(null);
                        }
                    }
                };
                tableCell.setAlignment(Pos.CENTER);
                return tableCell;
            }
        };
        checkParamBack = new Callback<TableColumn<VolatilityAutoFittingProperty, VolatilityAutoFittingProperty.CheckParam>, TableCell<VolatilityAutoFittingProperty, VolatilityAutoFittingProperty.CheckParam>>() {
            // Builds, once per exchange+contract+parameter key, a checkbox on the left and a
            // spinner on the right stacked in one pane, then returns that cached pane on later
            // calls. References to both controls are stored on the CheckParam so the "all"
            // controls can reach them. Both controls save the whole row through the controller
            // passed in at first build.
            final StackPane getStackPane(String key, VolatilityAutoFittingProperty.CheckParam item, VolatilityAutoFittingProperty property, VolatilityController volatilityController) {
                return wingStackPane.computeIfAbsent(key, k -> {
                    StackPane stackPane = new StackPane();
                    CheckBox checkBox = new CheckBox();
                    // The checkbox starts from the stored open flag before its listener is
                    // attached, so this initial set does not trigger a save.
                    checkBox.selectedProperty().set(item.isOpen());
                    checkBox.selectedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) ->
                    {
                        item.setOpen(newValue);
                        volatilityController.saveAutoFittingLimit(property);
                    });

                    Spinner<Double> spinner = new Spinner<>();
                    spinner.setPrefWidth(80);

                    ConfigField configField = null;
                    // Maps the parameter name to its limit field. A name not listed here leaves
                    // configField null, and resetSpinner then leaves the spinner unconfigured.
                    switch (item.getName()) {
                        case interestRate:
                            configField = ConfigField.RANGE_IVM_INTEREST_RATE;
                            break;
                        case volatilityReference:
                            configField = ConfigField.RANGE_VOLATILITY_REFERENCE;
                            break;
                        case slopeRef:
                            configField = ConfigField.RANGE_SLOPE_REFERENCE;
                            break;
                        case putCurv:
                            configField = ConfigField.RANGE_PUT_CURVATURE;
                            break;
                        case callCurv:
                            configField = ConfigField.RANGE_CALL_CURVATURE;
                            break;
                        case dnCutoff:
                            configField = ConfigField.RANGE_DOWN_CUTOFF;
                            break;
                        case upCutoff:
                            configField = ConfigField.RANGE_UP_CUTOFF;
                            break;
                    }
                    // Limits and the save listener are installed first. Then the stored value is
                    // applied through resetDoubleSpinnerValue, which records it in
                    // spinnerSavedDoubleValue before moving the spinner.
                    resetSpinner(spinner, configField, volatilityController, property, item);
                    resetDoubleSpinnerValue(spinner, item.getValue());
                    //存控件引用
                    item.setValueSpinner(spinner);
                    item.setOpenCheckBox(checkBox);
                    stackPane.getChildren().add(checkBox);
                    stackPane.getChildren().add(spinner);
                    StackPane.setAlignment(checkBox, Pos.CENTER_LEFT);
                    StackPane.setAlignment(spinner, Pos.CENTER_RIGHT);
                    return stackPane;
                });
            }

            @Override
            public TableCell<VolatilityAutoFittingProperty, VolatilityAutoFittingProperty.CheckParam> call(TableColumn<VolatilityAutoFittingProperty, VolatilityAutoFittingProperty.CheckParam> param) {
                TableCell<VolatilityAutoFittingProperty, VolatilityAutoFittingProperty.CheckParam> tableCell = new TableCell<>() {
                    @Override
                    protected void updateItem(VolatilityAutoFittingProperty.CheckParam item, boolean empty) {
                        super.updateItem(item, empty);
                        if (!empty) {
                            if (nullCheck(this)) return;
                            VolatilityAutoFittingProperty property = super.getTableRow().getItem();
                            // The key includes the parameter name, so each of the seven columns in
                            // a row gets its own pane.
                            setGraphic(getStackPane(property.getExchange() + property.getContract() + item.getName(), item, property, property.getVolatilityController()));
                        } else {
                            setGraphic(null);
                        }
                    }
                };
                tableCell.setAlignment(Pos.CENTER);
                return tableCell;
            }
        };
        timeCallBack = new Callback<TableColumn<TimeSettingProperty, String>, TableCell<TimeSettingProperty, String>>() {
            // Returns one TimeSpinner per time row and column. Each committed change writes the
            // new text back to the row property and, only when the spinner belongs to the
            // auto-fitting table, saves that whole list.
            final TimeSpinner getTimeSpinner(String tableId, String key, TimeSettingProperty property, String columnId) {
                return timeSpinners.computeIfAbsent(key, k -> {
                    TimeSpinner timeSpinner = new TimeSpinner();
                    SpinnerUtil.initTimeSpinner(spinnerSavedStringValue, timeSpinner, (oldValue, newValue) -> {
                        property.setTime((String) newValue);
                        if (autoFittingTimeTV.getId().equals(tableId)) {
                            saveAutoFitting();
                        }
                    });
                    return timeSpinner;
                });
            }

            @Override
            public TableCell<TimeSettingProperty, String> call(TableColumn<TimeSettingProperty, String> param) {
                TableCell<TimeSettingProperty, String> tableCell = new TableCell<>() {
                    @Override
                    protected void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);
                        if (!empty) {
                            if (nullCheck(this)) return;
                            TimeSettingProperty property = super.getTableRow().getItem();
                            // The uuid identifies the row independently of its time text, so
                            // editing the time does not change the cache key.
                            String key = property.getUuid() + "_" + param.getId();
                            TimeSpinner timeSpinner = getTimeSpinner(param.getTableView().getId(), key, property, param.getId());
                            setGraphic(timeSpinner);
                            // The spinner is reset to the row's current time string on every
                            // redraw; a null time leaves it unchanged.
                            resetSpinnerValue(timeSpinner, item);
                        } else {
                            setGraphic(null);
                        }
                    }
                };
                tableCell.setAlignment(Pos.CENTER);
                return tableCell;
            }
        };
    }

    /**
     * Records val as the spinner's saved string, then parses it with the spinner's own converter
     * and sets the parsed time. A null val changes neither the map nor the spinner.
     */
    final void resetSpinnerValue(TimeSpinner spinner, String val) {
        if (val == null) {
            return;
        }
        spinnerSavedStringValue.put(spinner, val);
        StringConverter<LocalTime> convert = spinner.getValueFactory().getConverter();
        spinner.getValueFactory().setValue(convert.fromString(val));
    }

    /**
     * Creates the spinner's saved AtomicDouble on first use and sets it, then moves the spinner.
     * For example, a first call with 0.02 adds an entry holding 0.02 and shows 0.02.
     */
    final void resetDoubleSpinnerValue(Spinner<Double> spinner, double val) {
        spinnerSavedDoubleValue.computeIfAbsent(spinner, k -> new AtomicDouble()).set(val);
        spinner.getValueFactory().setValue(val);
    }

    /**
     * Appends the saved times of each type in the order the manager returns them. It adds without
     * clearing, so rows already present stay.
     */
    public void initData() {
        List<String> times = timeSettingManager.getTimes(TimeSettingType.AUTO_FITTING);
        for (String time : times) {
            autoFittingTimeSettingList.add(new TimeSettingProperty(time));
        }
        times = timeSettingManager.getTimes(TimeSettingType.POSITION_SNAPSHOT);
        for (String time : times) {
            positionTimeSettingList.add(new TimeSettingProperty(time));
        }
    }

    /**
     * Restores the persisted interval each time the dialog opens. A stored value of 0 or less
     * keeps whatever the spinner already shows.
     */
    @Override
    public void open(StringBuilder stringBuilder, Object... param) {
        super.open(stringBuilder, param);
        if (PersonalityConfig.userConfig.getAutoFittingInterval() > 0) {
            //初始化设置
            resetDoubleSpinnerValue(intervalTF, PersonalityConfig.userConfig.getAutoFittingInterval());
        }
    }

    /**
     * Returns true and blanks the cell's text and graphic when the cell has no row or the row has
     * no item, so callers can return before reading row data.
     */
    static boolean nullCheck(TableCell tableCell) {
        if (tableCell.getTableRow() == null) {
            tableCell.setText(null);
            tableCell.setGraphic(null);
            return true;
        }
        if (tableCell.getTableRow().getItem() == null) {
            tableCell.setText(null);
            tableCell.setGraphic(null);
            return true;
        }
        return false;
    }

    /**
     * Delete cell shared by both time tables. The tableView it is given decides which list is
     * edited and whether the change is saved immediately.
     */
    private class HandleActionCell extends TableCell<TimeSettingProperty, Boolean> {

        final Button removeButton = new Button(resourceBundle.getString("delete"));
        final HBox paddedButton = new HBox(2);
        /**
         * Holds the screen Y position of the last mouse press on the delete button.
         */
        final DoubleProperty buttonY = new SimpleDoubleProperty();

        /**
         * Builds the padded button pane once per cell; updateItem later decides whether the button
         * is shown.
         */
        HandleActionCell(FXMLDialog parentDialog, TableView tableView) {
            paddedButton.setAlignment(Pos.CENTER);
            paddedButton.setPadding(new Insets(3));
            paddedButton.getChildren().addAll(removeButton);

            removeButton.setOnMousePressed(e -> buttonY.set(e.getScreenY()));
            removeButton.styleProperty().set("-fx-text-base-color:red;-fx-font-weight: bold;");
            // The deletion runs as a task on the FX application thread. It asks for confirmation
            // and, on YES, removes the row item. Only the auto-fitting table is saved immediately,
            // and the first status label is cleared.
            removeButton.setOnAction((ActionEvent e) -> {
                FXUtil.runLaterOnApplicationThread(new FRTask<Void>() {

                    @Override
                    protected Void call() {
                        // The row item is read when the task runs, not when the cell was built,
                        // because the table reuses cells for different rows. A missing item ends
                        // the task without asking.
                        TimeSettingProperty timeSettingProperty = getActionCell().getTableRow().getItem();
                        if (timeSettingProperty == null) {
                            return null;
                        }
                        Optional result = showSystemAlert1(resourceBundle.getString("prompt"), resourceBundle.getString("isDelete"), parentDialog);
                        result.ifPresent((Consumer<ButtonType>) buttonType -> {
                            if (buttonType.getButtonData() == ButtonBar.ButtonData.YES) {
                                tableView.getItems().remove(timeSettingProperty);
                                if (tableView == autoFittingTimeTV) {
                                    saveAutoFitting();
                                }
                                message.textProperty().set(null);
                            }
                        });
                        return null;
                    }

                    @Override
                    protected void succeeded() {

                        super.succeeded();
                    }
                });
            });
        }

        /**
         * Lets the anonymous task reach this cell, since inside the task body "this" refers to the
         * task.
         */
        private HandleActionCell getActionCell() {
            return this;
        }

        /**
         * Rebuilds the pane contents on each update and shows the delete button only when the row
         * has an item; the Boolean cell value itself is not read.
         */
        @Override
        protected void updateItem(Boolean item, boolean empty) {
            super.updateItem(item, empty);
            if (!empty) {
                paddedButton.getChildren().clear();
                TimeSettingProperty timeSettingProperty = (TimeSettingProperty) getTableRow().getItem();
                if (timeSettingProperty != null) {
                    paddedButton.getChildren().add(removeButton);
                }
                setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                setGraphic(paddedButton);
            } else {
                setGraphic(null);
            }
        }
    }
}
