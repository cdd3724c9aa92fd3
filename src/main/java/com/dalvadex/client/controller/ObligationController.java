/*
 * Backs a dialog for editing market-making obligations chosen by exchange, underlying and profile.
 * The three combo boxes cascade: picking an exchange fills the underlyings, picking an underlying
 * fills the profiles from ObligationManager, and picking a profile loads that obligation into two
 * tables. fixedTV lists the fixed parameters as key/value pairs, and changeTV lists option rows
 * with one column added per changed parameter. Both tables edit values through spinners that are
 * created lazily, cached in the spinners map and write edits back into the row objects. The
 * buttons add or delete rows, create profiles, and save or remove the obligation through
 * configManager.
 */
package com.dalvadex.client.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.base.CaseFormat;
import com.google.common.base.Joiner;
import com.google.common.util.concurrent.AtomicDouble;
import com.dalvadex.client.core.BaseDialogController;
import com.dalvadex.client.manager.ConfigManager;
import com.dalvadex.client.model.convert.ConverterFactory;
import com.dalvadex.client.model.convert.ProductDataConverter;
import com.dalvadex.client.model.view.PairProperty;
import com.dalvadex.client.model.window.ObligationWindowParam;
import com.dalvadex.client.model.window.WindowParam;
import com.dalvadex.client.util.GUIUtils;
import com.dalvadex.client.util.IDCell;
import com.dalvadex.client.util.SpinnerUtil;
import com.dalvadex.common.messages.MicCode;
import com.dalvadex.common.model.constant.ConfigField;
import com.dalvadex.common.model.constant.ExchangeConstants;
import com.dalvadex.common.model.dto.ConfigFieldLimitDto;
import com.dalvadex.common.model.dto.MarketMarkingObligationDto;
import com.dalvadex.common.model.dto.ProductDataDto;
import com.dalvadex.common.model.rest.RestResponse;
import com.dalvadex.common.service.manager.ObligationManager;
import com.dalvadex.common.service.product.InstrumentManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.util.Callback;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ReflectionUtils;

/**
 * start must run before loadParam, because loadParam relies on the combo-box listeners to cascade
 * the restored selections and finally load the tables.
 */
public class ObligationController extends BaseDialogController {
    protected static final Logger logger = LoggerFactory.getLogger(ObligationController.class);

    /**
     * Supplies the spinner limits per field type and performs the save and remove requests.
     */
    @Resource
    ConfigManager configManager;
    /**
     * Each row pairs a fixed parameter's name in lower_underscore form with its numeric value; the
     * key is converted back to a lowerCamel field name on save.
     */
    public TableView<PairProperty<String, Double>> fixedTV;
    public TableColumn<PairProperty, String> nameCol;
    public TableColumn<Object, Object> valueCol;
    /**
     * idCol is the only column changeTV keeps permanently; clear removes every other column by
     * comparing column ids.
     */
    public TableColumn idCol;
    /**
     * Rows are instances of the option class picked for the selected exchange, so the table is
     * typed Object.
     */
    public TableView<Object> changeTV;

    public ComboBox<String> exchangeCB;
    public ComboBox<ProductDataDto> underlyingCB;
    public ComboBox<String> profileCB;
    public Button saveBtn;
    public Button createBtn;
    public Button removeBtn;
    public Button deleteBtn;
    public Button addBtn;
    public Label message;

    private final ObservableList<String> exchangeList = FXCollections.observableArrayList();
    /**
     * Backs profileCB; the create button adds to it, the remove button deletes from it, and the
     * underlying listener rebuilds it.
     */
    private ObservableList<String> profileComboxList = FXCollections.observableArrayList();

    private ObservableList<PairProperty<String, Double>> fixedList = FXCollections.observableArrayList();
    private ObservableList<Object> changeList = FXCollections.observableArrayList();

    /**
     * A single factory shared by valueCol and every column added to changeTV, so all value cells
     * render as spinners.
     */
    private Callback<TableColumn<Object, Object>, TableCell<Object, Object>> spinnerCallback;
    /**
     * Maps table id to cell key to spinner, so recycled cells reuse one spinner per key; clear
     * empties it whenever the tables reload.
     */
    Map<String, Map<String, Spinner<Double>>> spinners = new HashMap<>();
    /**
     * Holds the last value set on each spinner; it is passed to SpinnerUtil.initSpinner and
     * updated by resetSpinnerValue.
     */
    Map<Spinner, AtomicDouble> spinnerSavedValue = new ConcurrentHashMap();
    /**
     * Tracks the current exchange, underlying and profile; the listeners update it and
     * getParamEntity returns it.
     */
    private ObligationWindowParam param = new ObligationWindowParam();
    /**
     * True only while loadParam runs, which tells the listeners to select the preset underlying
     * and profile instead of waiting for the user.
     */
    private AtomicBoolean loading = new AtomicBoolean();

    @Override
    public void start() {
        // initCallback must come before initTableView, which installs spinnerCallback as
        // valueCol's cell factory; in the other order the factory would be null.
        super.start();
        initComboBox();
        initButton();
        initCallback();
        initTableView();
    }

    @Override
    public <T> void open(StringBuilder stringBuilder, T... param) {
        super.open(stringBuilder, param);


        // Only the first argument is used, and it must be an ObligationWindowParam or the cast
        // throws ClassCastException.
        if (param != null && param.length > 0) {
            loadParam((ObligationWindowParam) param[0]);
        }
    }

    /**
     * Storing param first matters, because the underlying and profile listeners read their preset
     * values from this.param while loading is true.
     */
    private void loadParam(ObligationWindowParam param) {
        this.param = param;
        try {
            loading.set(true);

            // Selecting the exchange fires its listener, which selects the preset underlying,
            // whose listener selects the preset profile, whose listener loads the obligation.
            if (StringUtils.isNotEmpty(param.getExchange())) {
                exchangeCB.getSelectionModel().select(exchangeCB.getItems()
                        .stream().filter((k) -> k.equals(param.getExchange())).findFirst().orElse(null));
            }
            // Returns at once unless all three boxes have a selection; when it runs again after
            // the profile listener it calls clear first, so no rows are duplicated.
            loadObligation();
        } finally {
            // Resetting in finally stops later user selections from being forced back to the
            // preset values, even if loading threw.
            loading.set(false);
        }

    }

    private void initCallback() {
        spinnerCallback = new Callback<TableColumn<Object, Object>, TableCell<Object, Object>>() {
            // Returns the cached spinner for this table and key or builds one; a null key happens
            // only when the table id matches neither table. Fixed fields are found by converting
            // the key from lower_underscore to lowerCamel, so a key max_spread looks up maxSpread.
            // Changed fields are found by column id in the field map of the option class chosen by
            // the selected exchange.
            final Spinner<Double> getSpinner(String tableId, String key, Object property, String columnId) {
                if (key == null) {
                    return null;
                }
                return spinners.computeIfAbsent(tableId, (k) -> new HashMap<>()).computeIfAbsent(key, (k) -> {
                            Spinner<Double> spinner = new Spinner<>();

                            ConfigFieldLimitDto cfl = null;
                            Field field = null;
                            if (fixedTV.getId().equals(tableId)) {
                                field = ObligationManager.FIXED_FIELDS.get(CaseFormat.LOWER_UNDERSCORE.to(CaseFormat.LOWER_CAMEL, key));
                            } else if (changeTV.getId().equals(tableId)) {
                                MicCode micCode = MicCode.valueOf(exchangeCB.getSelectionModel().getSelectedItem());
                                Class classKey = ObligationManager.micCode2OptionClass(micCode);
                                Map<String, Field> fieldMap = ObligationManager.CHANGED_FIELDS.get(classKey);
                                field = fieldMap.get(columnId);
                            }
                            // The field's primitive type selects the limits: int fields use
                            // OBLIGATION_INTEGER and double fields use OBLIGATION_DOUBLE.
                            if (field.getType().getName().equals("int")) {
                                cfl = configManager.getConfigFieldLimit(ConfigField.OBLIGATION_INTEGER);
                            } else if (field.getType().getName().equals("double")) {
                                cfl = configManager.getConfigFieldLimit(ConfigField.OBLIGATION_DOUBLE);
                            }
                            // The lambda below needs an effectively final copy of the field.
                            Field finalField = field;
                            // The change callback writes each new value back: for fixedTV into the
                            // PairProperty, for changeTV into the row object's field by
                            // reflection, with int fields getting the truncated value, so 2.7
                            // becomes 2.
                            SpinnerUtil.initSpinner(spinnerSavedValue, spinner, cfl.getMin(), cfl.getMax(),
                                    cfl.getInitialValue(), cfl.getStep(), cfl.getDigits(),
                                    (oldValue, newValue) -> {
                                        if (fixedTV.getId().equals(tableId)) {
                                            ((PairProperty) property).setValue(newValue);
                                        } else if (changeTV.getId().equals(tableId)) {
                                            ReflectionUtils.setField(finalField, property, newValue.intValue());
                                            if (finalField.getType().getName().equals("int")) {
                                                ReflectionUtils.setField(finalField, property, newValue.intValue());
                                            } else if (finalField.getType().getName().equals("double")) {
                                                ReflectionUtils.setField(finalField, property, newValue);
                                            }
                                        }
                                    });
                            return spinner;
                        }
                );
            }

            @Override
            public TableCell<Object, Object> call(TableColumn<Object, Object> param) {
                TableCell<Object, Object> tc = new TableCell<Object, Object>() {

                    //Override the updateItem method of the TableCell class
                    @Override
                    protected void updateItem(Object item, boolean empty) {
                        super.updateItem(item, empty);
                        if (!empty) {
                            // Cells with no row or no row item are blanked by nullCheck and get no
                            // spinner.
                            if (ObligationController.nullCheck(this)) {
                                return;
                            }
                            Object property = super.getTableRow().getItem();
                            String key = null;
                            String tableId = param.getTableView().getId();
                            // In fixedTV the parameter name is unique per row, so it serves as the
                            // spinner key.
                            if (fixedTV.getId().equals(tableId)) {
                                key = ((PairProperty) property).getKey().toString();
                            } else if (changeTV.getId().equals(tableId)) {
                                // one spinner per row object and column
                                key = System.identityHashCode(property) + "_" + param.getId();
                            }
                            // A null value leaves the cell without a newly assigned spinner.
                            if (item != null) {
                                Spinner<Double> spinner = getSpinner(tableId, key, property, param.getId());
                                setGraphic(spinner);
                                // The cell's value is parsed from its string form, so an Integer 5
                                // becomes 5.0; resetting syncs a reused cached spinner with the
                                // row's current value.
                                resetSpinnerValue(spinner, Double.parseDouble(item.toString()));
                            }
                        } else {
                            // Empty cells drop their graphic so a recycled cell does not keep
                            // showing another row's spinner.
                            setGraphic(null);
                        }
                    }
                };
                tc.setAlignment(Pos.CENTER);
                return tc;
            }
        };
    }


    /**
     * Records val as the spinner's saved value, creating the entry on first use, and then shows it
     * through the value factory.
     */
    final void resetSpinnerValue(Spinner<Double> spinner, double val) {
        spinnerSavedValue.computeIfAbsent(spinner, (k) -> new AtomicDouble()).set(val);
        spinner.getValueFactory().setValue(val);
    }

    private void initComboBox() {
        // Exchanges are sorted in natural order and shown through the exchange converter.
        exchangeList.addAll(InstrumentManager.getOptionExchanges());

        exchangeList.sort(Comparator.naturalOrder());
        exchangeCB.setItems(exchangeList);
        exchangeCB.setConverter(ConverterFactory.getExchangeConverter());
        exchangeCB.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {

                    // Every exchange change empties the underlying list; a null exchange leaves it
                    // empty.
                    underlyingCB.getItems().clear();

                    if (newValue != null) {
                        underlyingCB.getItems().addAll(InstrumentManager.getUnderlyingByExchange(newValue));
                        // 让comboxBox 加载items
                        underlyingCB.show();
                        underlyingCB.hide();
                        // During loadParam the preset underlying is matched by product id;
                        // otherwise the user must choose one.
                        if (loading.get() && StringUtils.isNotEmpty(param.getUnderlying())) {
                            underlyingCB.getSelectionModel().select(underlyingCB.getItems()
                                    .stream().filter((k) -> k.getProductId().equals(param.getUnderlying())).findFirst().orElse(null));
                        }
                        param.setExchange(newValue);
                    }
                }
        );
        underlyingCB.setItems(FXCollections.observableArrayList());
        underlyingCB.setConverter(new ProductDataConverter(resourceBundle));
        underlyingCB.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue)
                -> {
                    // The profile list is rebuilt for each new underlying, since profiles depend
                    // on both exchange and underlying.
                    profileCB.getItems().clear();
                    if (newValue != null) {
                        profileComboxList.clear();
                        //重新设置
                        Set<String> profileSet = ObligationManager.getObligationProfile(MicCode.valueOf(exchangeCB.getSelectionModel().getSelectedItem()), underlyingCB.getSelectionModel().getSelectedItem().getProductId());
                        if (!CollectionUtils.isEmpty(profileSet)) {
                            List<String> profileList = new ArrayList<>(profileSet);
                            profileList.sort(String::compareTo);
                            profileComboxList.addAll(profileList);
                        }
                        if (loading.get() && StringUtils.isNotEmpty(param.getProfile())) {
                            profileCB.getSelectionModel().select(profileCB.getItems()
                                    .stream().filter((k) -> k.equals(param.getProfile())).findFirst().orElse(null));
                        }

                        // Recorded only after the profile list and any preset profile are in
                        // place.
                        param.setUnderlying(newValue.getProductId());

                    }

                }
        );

        profileCB.setItems(profileComboxList);
        // A profile selection loads its obligation; a null selection, such as after removal
        // deselects the profile, empties both tables.
        profileCB.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
                    if (newValue != null) {
                        //加载
                        loadObligation();
                        param.setProfile(newValue);

                    } else {
                        clear();
                    }
                }
        );

    }


    private void initTableView() {
        fixedTV.setItems(fixedList);
        // Both columns read the key and value properties of PairProperty.
        nameCol.setCellValueFactory(new PropertyValueFactory("key"));
        valueCol.setCellValueFactory(new PropertyValueFactory("value"));
        valueCol.setCellFactory(spinnerCallback);
        changeTV.setItems(changeList);

        idCol.setCellFactory(new IDCell());

        // Each changeTV row gets a context menu whose only item auto-fits the columns.
        changeTV.setRowFactory(tableView -> {
            TableRow<Object> row = new TableRow<>();
            row.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> {
                // A secondary press clears the table selection before the context menu opens, so a
                // later delete reports that no item is selected.
                if (e.getButton() == MouseButton.SECONDARY) {
                    changeTV.getSelectionModel().clearSelection();
                }
            });

            MenuItem autoFitColumnSizeMenuItem = new MenuItem(resourceBundle.getString("autoFitColumnSize"));
            autoFitColumnSizeMenuItem.setOnAction(event -> GUIUtils.autoFitTable(changeTV));

            final ContextMenu contextMenu = new ContextMenu();
            contextMenu.getItems().addAll(autoFitColumnSizeMenuItem);
            row.setContextMenu(contextMenu);
            return row;
        });
    }

    private void initButton() {
        // Needs an exchange and an underlying. result[0] is the confirm flag and result[1] the
        // entered text, which is trimmed; blank names are ignored, and an existing name is not
        // added again but is still selected. Selecting the profile triggers loadObligation, and a
        // new profile with no stored obligation shows default values.
        createBtn.setOnMouseClicked(e -> {
            message.setText(null);

            if (exchangeCB.getSelectionModel().getSelectedIndex() < 0
                    || underlyingCB.getSelectionModel().getSelectedIndex() < 0) {
                return;
            }
            Object[] result = showInputAlert(resourceBundle.getString("create"), resourceBundle.getString("Profile2"), parentDialog);

            if ((Boolean) result[0]) {
                String profile = result[1].toString().trim();
                if (StringUtils.isNotEmpty(profile)) {
                    if (!profileComboxList.contains(profile)) {
                        profileComboxList.add(profile);
                    }
                    profileCB.getSelectionModel().select(profile);
                }
            }
        });

        saveBtn.setOnMouseClicked(e -> {
            message.setText(null);

            // Saving needs all three selections and a confirmation.
            if (exchangeCB.getSelectionModel().getSelectedIndex() < 0
                    || underlyingCB.getSelectionModel().getSelectedIndex() < 0
                    || profileCB.getSelectionModel().getSelectedIndex() < 0

            ) {
                return;
            }
            if (!showAlert(resourceBundle.getString("save"), resourceBundle.getString("saveConfirm"), parentDialog)) {
                return;
            }

            MicCode micCode = MicCode.valueOf(exchangeCB.getSelectionModel().getSelectedItem());
            // The DTO stores the exchange string mapped from the MicCode, not the MicCode itself.
            String exchange = ExchangeConstants.MICCODE_EXCHANGE_MAPPINGS.get(micCode);
            MarketMarkingObligationDto obligationDto = new MarketMarkingObligationDto();
            obligationDto.setExchange(exchange);
            obligationDto.setUnderlying(
                    underlyingCB.getSelectionModel().getSelectedItem().getProductId()
            );
            obligationDto.setProfile(
                    profileCB.getSelectionModel().getSelectedItem()
            );
            // Each fixed pair is written back into the DTO field named by its lowerCamel key; int
            // fields take the truncated value, so 3.9 becomes 3.
            for (PairProperty<String, Double> pair : fixedList) {
                Field field = ObligationManager.FIXED_FIELDS.get(CaseFormat.LOWER_UNDERSCORE.to(CaseFormat.LOWER_CAMEL, pair.getKey().toString()));
                if (field.getType().getName().equals("int")) {
                    ReflectionUtils.setField(field, obligationDto, Double.valueOf(pair.getValue().toString()).intValue());
                } else if (field.getType().getName().equals("double")) {
                    ReflectionUtils.setField(field, obligationDto, Double.valueOf(pair.getValue().toString()));
                }
            }
            try {
                // The changeTV rows are serialized to JSON with the shared mapper; if that fails
                // the trace is printed and the save still goes ahead without the obligation
                // string.
                obligationDto.setObligation(mapper.writeValueAsString(changeList));
            } catch (JsonProcessingException e1) {
                e1.printStackTrace();
            }
            RestResponse res = configManager.saveObligation(obligationDto);
            // On success the DTO is also loaded into ObligationManager, so reopening the profile
            // shows the saved values; on failure the response's result text is shown.
            if (res.isSuccess()) {
                ObligationManager.load(obligationDto);
                message.setText(resourceBundle.getString("success"));
            } else {
                message.setText(res.getResult());
            }

        });
        removeBtn.setOnMouseClicked(e -> {
            message.setText(null);

            // Removal needs all three selections and a confirmation.
            if (exchangeCB.getSelectionModel().getSelectedIndex() < 0
                    || underlyingCB.getSelectionModel().getSelectedIndex() < 0
                    || profileCB.getSelectionModel().getSelectedIndex() < 0
            ) {
                return;
            }
            if (!showAlert(resourceBundle.getString("Remove"), resourceBundle.getString("removeConfirm"), parentDialog)) {
                return;
            }

            MicCode micCode = MicCode.valueOf(exchangeCB.getSelectionModel().getSelectedItem());
            String exchange = ExchangeConstants.MICCODE_EXCHANGE_MAPPINGS.get(micCode);
            String underlying = underlyingCB.getSelectionModel().getSelectedItem().getProductId();

            String profile = profileCB.getSelectionModel().getSelectedItem();
            RestResponse res = configManager.removeObligation(
                    exchange,
                    underlying,
                    profile
            );
            // After a successful removal the tables are cleared, the profile is dropped from the
            // list and deselected, and the entry is removed from ObligationManager; on failure
            // nothing changes and no message is set.
            if (res.isSuccess()) {
                clear();
                profileComboxList.remove(profile);
                profileCB.getSelectionModel().select(-1);

                ObligationManager.remove(micCode, underlying, profile);
            }
        });

        addBtn.setOnMouseClicked(e -> {

                    // Adding a row needs all three selections.
                    if (exchangeCB.getSelectionModel().getSelectedIndex() < 0
                            || underlyingCB.getSelectionModel().getSelectedIndex() < 0
                            || profileCB.getSelectionModel().getSelectedIndex() < 0
                    ) {
                        return;
                    }

                    MicCode micCode = MicCode.valueOf(exchangeCB.getSelectionModel().getSelectedItem());
                    Class classKey = ObligationManager.micCode2OptionClass(micCode);
                    try {
                        // A new row is an instance of the option class for the selected exchange,
                        // built by its no-argument constructor; if that throws, the trace is
                        // printed and no row is added.
                        changeList.add(classKey.newInstance());
                    } catch (InstantiationException e1) {
                        e1.printStackTrace();
                    } catch (IllegalAccessException e1) {
                        e1.printStackTrace();
                    }
                }
        );
        deleteBtn.setOnMouseClicked(e -> {

                    if (exchangeCB.getSelectionModel().getSelectedIndex() < 0
                            || underlyingCB.getSelectionModel().getSelectedIndex() < 0
                            || profileCB.getSelectionModel().getSelectedIndex() < 0
                    ) {
                        return;
                    }
                    Object selected = changeTV.getSelectionModel().getSelectedItem();
                    if (selected == null) {
                        message.setText(resourceBundle.getString("noItemSelected"));
                        return;
                    }
                    // The row is removed, but its spinners stay cached under its identity-based
                    // key until the next clear.
                    changeList.remove(selected);
                }
        );
    }

    /**
     * Runs only when all three boxes have a selection. It sets the tab title to
     * exchange-underlying-profile, for example with the mapped exchange name first, then clears
     * and refills both tables.
     */
    private void loadObligation() {
        if (exchangeCB.getSelectionModel().getSelectedIndex() < 0
                || underlyingCB.getSelectionModel().getSelectedIndex() < 0
                || profileCB.getSelectionModel().getSelectedIndex() < 0
        ) {
            return;
        }
        String exchange = exchangeCB.getSelectionModel().getSelectedItem();
        String underlying = underlyingCB.getSelectionModel().getSelectedItem().getProductId();


        String profile = profileCB.getSelectionModel().getSelectedItem();
        if (tab != null) {
            tab.setText(Joiner.on("-").join(ExchangeConstants.MICCODE_EXCHANGE_MAPPINGS.get(MicCode.valueOf(exchange)),
                    underlyingCB.getSelectionModel().getSelectedItem().getProductId(),
                    profileCB.getSelectionModel().getSelectedItem()));
        }

        clear();

        MicCode micCode = MicCode.valueOf(exchange);
        MarketMarkingObligationDto obligation = ObligationManager.getObligation(micCode, underlying, profile);

        // With no stored obligation a fresh DTO is used, so the fixed table shows its default
        // field values.
        if (obligation == null) {
            obligation = new MarketMarkingObligationDto();
        }
        // Each fixed parameter becomes a pair whose key is the field name in lower_underscore form
        // and whose value is the field's value as a Double, so an int 5 shows as 5.0.
        for (String name : ObligationManager.FIXED_PARAMS) {
            Object val = ReflectionUtils.getField(ObligationManager.FIXED_FIELDS.get(name), obligation);

            fixedList.add(new PairProperty(CaseFormat.LOWER_CAMEL.to(CaseFormat.LOWER_UNDERSCORE, name),
                    Double.valueOf(val.toString()))
            );
        }

        // One column is added per changed parameter; the column id is the field name, which
        // getSpinner uses to find the field and PropertyValueFactory uses to read it.
        Class classKey = ObligationManager.micCode2OptionClass(micCode);
        if (classKey != null) {
            for (String name : ObligationManager.CHANGED_PARAMS.get(classKey)) {
                TableColumn column = new TableColumn<>(resourceBundle.getString(name));
                column.setId(name);
                column.setStyle("-fx-alignment: CENTER");

                changeTV.getColumns().add(column);
                column.setCellValueFactory(new PropertyValueFactory(name));
                column.setCellFactory(spinnerCallback);
                // A preferred width of 150 is set only when the obligation has no option rows.
                if (obligation.getObligationExchangeOption() == null) {
                    column.setPrefWidth(150);

                }
            }
            // The obligation's option objects themselves become the rows, so spinner edits change
            // them in place and save serializes them from changeList.
            if (obligation.getObligationExchangeOption() != null) {

                for (Object ob : obligation.getObligationExchangeOption()
                ) {
                    changeList.add(ob);
                }
            }
        }


    }

    /**
     * Empties both tables and both spinner maps so no stale spinner is reused, and removes every
     * changeTV column except idCol so loadObligation can rebuild them.
     */
    private void clear() {
        fixedList.clear();
        changeList.clear();
        spinners.clear();
        spinnerSavedValue.clear();
        List<TableColumn> removedCols = new ArrayList<>();
        for (TableColumn column : changeTV.getColumns()) {
            if (!idCol.getId().equals(column.getId())) {
                removedCols.add(column);
            }

        }
        changeTV.getColumns().removeAll(removedCols);
    }

    /**
     * Returns true, after blanking the cell's text and graphic, when the cell has no row or the
     * row has no item; otherwise returns false.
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
     * Returns the live param object, which reflects the latest exchange, underlying and profile
     * choices.
     */
    @Override
    public WindowParam getParamEntity() {
        return param;
    }
}
