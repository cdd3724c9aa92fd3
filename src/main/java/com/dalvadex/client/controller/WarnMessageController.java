/*
 * Shows the warning messages held by the manager in a sortable table. The time column turns
 * millisecond timestamps into hour:minute:second.millisecond text, and the message column wraps
 * its text to the column width. start wires everything: it builds a filtered, then sorted, view
 * over the manager's alarm list and binds the sort order to the table's column-header sorting. It
 * also filters rows by the search field's text, which becomes the tab title. A custom right-click
 * table menu is added once, the first time the table gets a non-zero size.
 */
package com.dalvadex.client.controller;

import com.dalvadex.client.core.BaseDialogController;
import com.dalvadex.client.core.FXMLDialog;
import com.dalvadex.client.manager.WarnMessageManager;
import com.dalvadex.client.model.view.AlarmProperty;
import com.dalvadex.client.util.TableViewUtils;
import com.dalvadex.common.util.NumberUtil;

import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.fxml.FXML;
import javafx.geometry.Bounds;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.text.Text;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 预警信息
 */
public class WarnMessageController extends BaseDialogController {
    private static final Logger logger = LoggerFactory.getLogger(WarnMessageController.class);
    /**
     * One DateTime shared by every time cell; withMillis returns a new immutable Joda instance, so
     * rendering never changes this one.
     */
    private final DateTime dateTime = new DateTime();
    private final DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern("HH:mm:ss.SSS");
    @FXML
    public TableColumn time;
    @FXML
    public TextField messageSearch;
    @FXML
    public TableColumn<AlarmProperty, String> alarmMsg;
    @FXML
    private TableView tableview;

    @Resource
    private WarnMessageManager warnMessageManager;
    private FilteredList<AlarmProperty> filteredList;

    /**
     * Guards the one-time menu setup: compareAndSet switches it from false to true only once, so a
     * later shrink to 0x0 followed by a regrow does not add the menu again.
     */
    private AtomicBoolean customContextMenuInit = new AtomicBoolean();

    @Override
    public void setParentDialog(FXMLDialog parentDialog) {
        this.parentDialog = parentDialog;
    }

    @Override
    public void start() {
        tableview.setPlaceholder(new Label(""));
        tableview.setTableMenuButtonVisible(true);
        tableview.layoutBoundsProperty().addListener((ChangeListener<Bounds>) (observable, oldValue, newValue) -> {
            // Matches only the change from a 0x0 size to a non-zero size, such as 0x0 to 800x300;
            // a resize from 800x300 to 900x300 does not match.
            if (NumberUtil.isEq(oldValue.getWidth(), 0.0) && NumberUtil.isEq(oldValue.getHeight(), 0.0)
                    && !(NumberUtil.isEq(newValue.getWidth(), 0.0) && NumberUtil.isEq(newValue.getHeight(), 0.0))) {
                if (customContextMenuInit.compareAndSet(false, true)) {
                    //表格第一次有尺寸时初始化表格右键菜单，只执行一次
                    Platform.runLater(() -> {
                        // Deferred with runLater so the menu is built on the FX thread after this
                        // bounds listener has returned.
                        TableViewUtils.addCustomTableMenu(tableview, null);
                    });
                }
            }
        });

        //将毫秒时间转换成时分秒毫秒字符串
        time.setCellFactory(column -> {
            TableCell<AlarmProperty, Long> tc = new TableCell<AlarmProperty, Long>() {
                @Override
                protected void updateItem(Long item, boolean empty) {
                    super.updateItem(item, empty);
                    if (!empty) {
                        // The text is the time of day in the JVM default time zone, and the date
                        // part is dropped.
                        final String result = dateTime.withMillis(item).toString(dateTimeFormatter);
                        setText(result);
                    } else {
                        // Cells are reused for other rows, so an empty cell must clear its text or
                        // it would still show a previous row's time.
                        setText(null);
                        setGraphic(null);
                    }
                }
            };
            tc.setAlignment(Pos.CENTER);
            return tc;
        });

        //设置预警内容列内容换行，并同步列宽
        alarmMsg.setCellFactory(column -> {
            TableCell<AlarmProperty, String> cell = new TableCell<>();
            Text text = new Text();
            cell.setGraphic(text);
            // The Text wraps at the column's current width, so resizing the column re-wraps the
            // message. Its content follows the cell's item through the binding, so no updateItem
            // override is needed.
            text.wrappingWidthProperty().bind(alarmMsg.widthProperty());
            text.textProperty().bind(cell.itemProperty());
            return cell;
        });

        // With no predicate set, every alarm is shown until the search text first changes.
        // Additions to the manager's list pass through both wrappers to the table.
        filteredList = new FilteredList<>(warnMessageManager.getAlarms());

        SortedList<AlarmProperty> sortedList = new SortedList<>(filteredList);
        tableview.setItems(sortedList);
        // Binding to the table's comparator makes header clicks reorder this SortedList rather
        // than the underlying alarm list.
        sortedList.comparatorProperty().bind(tableview.comparatorProperty());

        messageSearch.textProperty().addListener((ChangeListener<String>) (observable, oldValue, newValue) -> {
            if (!newValue.equals(oldValue)) {
                if (StringUtils.isNotEmpty(newValue)) {
                    // The tab title mirrors the search text and falls back to the localized
                    // default title when the field is cleared.
                    tab.setText(newValue);
                } else {
                    tab.setText(resourceBundle.getString("earlyWarning"));
                }
                // The predicate re-reads the field text each time it is evaluated. It does a
                // case-sensitive substring match, and an empty search matches every alarm because
                // contains("") is true.
                filteredList.setPredicate(alarmProperty -> alarmProperty.getAlarm().contains(messageSearch.getText()));
            }
        });
    }
}
