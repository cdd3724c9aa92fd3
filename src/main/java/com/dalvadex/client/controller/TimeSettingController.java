/*
 * Edits the list of stop-order times for one exchange, underlying, contract and expiration in a
 * table dialog. start builds the table and its cell factories, and init loads the stored times
 * into timeSettingList, which backs the table. Each row's time cell shows a TimeSpinner cached per
 * row and column; a spinner change writes the new time into that row's property and saves. Adding
 * through a prompt or deleting through a confirmed row button also saves. Each save sends the full
 * current list, built from the context set in init, so init should run before any edit.
 */
package com.dalvadex.client.controller;

import com.dalvadex.client.controls.TimeSpinner;
import com.dalvadex.client.core.BaseDialogController;
import com.dalvadex.client.core.FXMLDialog;
import com.dalvadex.client.manager.TimeSettingManager;
import com.dalvadex.client.manager.UserDataManager;
import com.dalvadex.client.model.user.TimeSettingProperty;
import com.dalvadex.client.util.FRTask;
import com.dalvadex.client.util.FXUtil;
import com.dalvadex.client.util.IDCell;
import com.dalvadex.client.util.SpinnerUtil;
import com.dalvadex.common.model.constant.TimeSettingType;
import com.dalvadex.common.model.dto.TimeSettingDto;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;
import javafx.util.Callback;
import javafx.util.StringConverter;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeSettingController extends BaseDialogController {
    private static final Logger LOGGER = LoggerFactory.getLogger(TimeSettingController.class);

    @FXML
    public TableView<TimeSettingProperty> tableView;

    @FXML
    public TableColumn<TimeSettingProperty, String> timeTC;

    public TableColumn<TimeSettingProperty, Boolean> actionTC;

    @FXML
    public Label message;

    public TableColumn id;

    @Resource
    private UserDataManager userDataManager;

    @Resource
    private TimeSettingManager timeSettingManager;


    private Callback<TableColumn<TimeSettingProperty, String>, TableCell<TimeSettingProperty, String>> timeCallBack;

    private ObservableList<TimeSettingProperty> timeSettingList = FXCollections.observableArrayList();

    /**
     * Spinner cache keyed by row uuid plus column id, so a row's spinner is reused when table
     * cells are recycled.
     */
    Map<String, TimeSpinner> timeSpinners = new HashMap<>();

    /**
     * Value last pushed into each spinner by resetSpinnerValue; the same map is handed to
     * SpinnerUtil.initTimeSpinner.
     */
    Map<Spinner, String> spinnerSavedValue = new ConcurrentHashMap<>();

    /**
     * Context set by init and copied into every saved DTO; it is null or zero until init runs.
     */
    private String exchange;
    private String underlying;
    private String contract;
    private int expiration;


    @Override
    public void start() {
        super.start();
        initCallBack();
        initTableView();

    }

    /**
     * The table shows timeSettingList directly, so adding to or removing from the list updates the
     * rows without further calls.
     */
    private void initTableView() {
        tableView.setEditable(true);
        tableView.setItems(timeSettingList);
        id.setCellFactory(new IDCell());
        timeTC.setCellFactory(timeCallBack);
        actionTC.setSortable(false);
        // Each action cell gets the dialog so its confirmation alert has that dialog as its owner.
        actionTC.setCellFactory(column -> new HandleActionCell(dialog));

    }


    private void initCallBack() {
        timeCallBack = new Callback<TableColumn<TimeSettingProperty, String>, TableCell<TimeSettingProperty, String>>() {
            // computeIfAbsent builds the spinner and its change listener only once per key; the
            // listener keeps the property passed on that first call.
            final TimeSpinner getTimeSpinner(String key, TimeSettingProperty property, String columnId) {
                return timeSpinners.computeIfAbsent(key, k -> {
                    TimeSpinner timeSpinner = new TimeSpinner();
                    // A change copies the new time into the row's property and then saves the
                    // whole list.
                    SpinnerUtil.initTimeSpinner(spinnerSavedValue, timeSpinner, (oldValue, newValue) -> {
                        property.setTime((String) newValue);
                        save();
                    });
                    return timeSpinner;
                });
            }


            @Override
            public TableCell<TimeSettingProperty, String> call(TableColumn<TimeSettingProperty, String> param) {
                TableCell<TimeSettingProperty, String> tableCell = new TableCell<TimeSettingProperty, String>() {

                    @Override
                    protected void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);
                        if (!empty) {
                            // Skips cells that are not yet attached to a row or whose row has no
                            // item; nullCheck has already cleared them.
                            if (nullCheck(this)) return;
                            TimeSettingProperty property = (TimeSettingProperty) super.getTableRow().getItem();
                            // For example, uuid "a1" in a column with id "timeTC" gives the key
                            // "a1_timeTC", which stays the same however often the cell is reused.
                            String key = property.getUuid() + "_" + param.getId();
                            TimeSpinner timeSpinner = getTimeSpinner(key, property, param.getId());
                            setGraphic(timeSpinner);
                            // The spinner is set from the cell's item each time the cell updates,
                            // so a recycled spinner shows the current row's time.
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
     * A null value leaves the spinner as it is. Otherwise the map entry is updated before the
     * value changes, and the spinner's own converter parses the string into a LocalTime.
     */
    final void resetSpinnerValue(TimeSpinner spinner, String val) {
        if (val != null) {
            spinnerSavedValue.put(spinner, val);
            StringConverter<LocalTime> convert = spinner.getValueFactory().getConverter();
            spinner.getValueFactory().setValue(convert.fromString(val));
        }
    }


    /**
     * Stores the context for later saves and appends each fetched time as a new row; existing rows
     * are kept, so a second call adds to them.
     */
    public void init(String exchange, String underlying, String contract, int expiration) {
        this.exchange = exchange;
        this.underlying = underlying;
        this.contract = contract;
        this.expiration = expiration;

        List<String> times = timeSettingManager.getTimes(TimeSettingType.STOP_ORDER, exchange,
                underlying, contract, expiration);
        for (String time : times) {
            timeSettingList.add(new TimeSettingProperty(time));
        }
    }

    /**
     * Only delegates to the base dialog.
     */
    @Override
    public void open(StringBuilder stringBuilder, Object... param) {
        super.open(stringBuilder, param);
    }


    /**
     * result[0] tells whether the prompt was confirmed and result[1] holds the text. Input is
     * trimmed and a blank entry is dropped, so "  10:00 " becomes "10:00" and "   " adds nothing.
     */
    @FXML
    public void add() {
        Object[] result = showTimeInputAlert(resourceBundle.getString("newTimeSettingSaving"), resourceBundle.getString("time2"), dialog);
        if ((Boolean) result[0]) {
            String time = result[1].toString().trim();
            if (StringUtils.isNotEmpty(time)) {
                LOGGER.info("adding new timeSettings with name: {}", time);
                timeSettingList.add(new TimeSettingProperty(time));
                save();
            }
        }
    }

    /**
     * Sends every time in table order with the user id, STOP_ORDER type and init context; the
     * whole list goes out each time, not only the change.
     */
    final void save() {
        TimeSettingDto settingDto = new TimeSettingDto();
        settingDto.setUserId(userDataManager.getUserId());
        settingDto.setType(TimeSettingType.STOP_ORDER);
        settingDto.setExchange(exchange);
        settingDto.setUnderlying(underlying);
        settingDto.setContract(contract);
        settingDto.setExpiration(expiration);
        List<String> times = new ArrayList<>();
        for (TimeSettingProperty ts : timeSettingList) {
            times.add(ts.getTime());
        }
        settingDto.setTimes(times);
        timeSettingManager.saveTimesAndRefresh(settingDto);
    }

    /**
     * Returns true after clearing the cell's text and graphic when it has no row or the row has no
     * item; callers return right away in that case.
     */
    static boolean nullCheck(TableCell tableCell) {
        if (tableCell.getTableRow() == null) {
            tableCell.setText(null);
            tableCell.setGraphic(null);
            return true;
        } else {
            TimeSettingProperty timeSettingProperty = (TimeSettingProperty) tableCell.getTableRow().getItem();
            if (timeSettingProperty == null) {
                tableCell.setText(null);
                tableCell.setGraphic(null);
                return true;
            }
        }
        return false;
    }

    /**
     * Row cell holding a red delete button that removes the row's time after the user confirms.
     */
    private class HandleActionCell extends TableCell<TimeSettingProperty, Boolean> {

        final Button removeButton;

        final HBox paddedButton;

        final DoubleProperty buttonY;

        HandleActionCell(FXMLDialog parentDialog) {
            removeButton = new Button(resourceBundle.getString("delete"));
            paddedButton = new HBox(2);
            buttonY = new SimpleDoubleProperty();

            paddedButton.setPadding(new Insets(3));
            paddedButton.getChildren().addAll(removeButton);
            paddedButton.setAlignment(Pos.CENTER);

            removeButton.setOnMousePressed(e -> buttonY.set(e.getScreenY()));

            removeButton.styleProperty().set("-fx-text-base-color:red;-fx-font-weight: bold;");
            // The work runs through FXUtil on the application thread. The row item is read at
            // click time because cells move between rows, and a click on a row with no item does
            // nothing.
            removeButton.setOnAction(e -> FXUtil.runLaterOnApplicationThread(new FRTask<Void>() {
                @Override
                protected Void call() {
                    final TimeSettingProperty timeSettingProperty = getActionCell().getTableRow().getItem();
                    if (timeSettingProperty == null) {
                        return null;
                    }
                    // Only a YES answer removes the row, saves the shortened list and clears the
                    // message label; any other answer or a closed dialog leaves everything
                    // unchanged.
                    Optional result = showSystemAlert1(resourceBundle.getString("prompt"),
                            resourceBundle.getString("isDelete"), parentDialog);
                    result.ifPresent((Consumer<ButtonType>) buttonType -> {
                        if (buttonType.getButtonData() == ButtonBar.ButtonData.YES) {
                            timeSettingList.remove(timeSettingProperty);
                            save();
                            message.textProperty().set(null);
                        }
                    });
                    return null;
                }

                @Override
                protected void succeeded() {
                    super.succeeded();
                }

            }));
        }

        private HandleActionCell getActionCell() {
            return this;
        }

        @Override
        protected void updateItem(Boolean i, boolean empty) {
            super.updateItem(i, empty);
            if (!empty) {
                // The box is emptied first so the button is added at most once, and only when the
                // row holds an item.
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
