/*
 * Shows a live top-of-book table of subscribed products and keeps each row tied to a market-data
 * subscription. addProduct, removeProduct, clean and the delete menu items all keep three things
 * in step: the subscribedProdIds set, the marketDataHelper subscriptions and the marketList rows.
 * Static cell factories, built once when the class loads, format each column's values. start must
 * run before any rows are shown, because it binds the columns and items. Column layout can come
 * from an explicit list given to initColumnSort or from settings that ComponentColumnUtil saves
 * under "marketData_" plus the parent controller's name; getParamEntity produces that list again.
 */
package com.dalvadex.client.controller;

import com.dalvadex.client.core.BaseDialogController;
import com.dalvadex.client.core.FXMLDialog;
import com.dalvadex.client.core.StageWindow;
import com.dalvadex.client.engine.view.MarketDataHelper;
import com.dalvadex.client.model.view.TopOfBookProperty;
import com.dalvadex.client.model.window.WindowParam;
import com.dalvadex.client.util.ComponentColumnUtil;
import com.dalvadex.client.util.FXUtil;
import com.dalvadex.client.util.FormatUtil;
import com.dalvadex.client.util.GUIUtils;
import com.dalvadex.client.util.TableViewUtils;
import com.dalvadex.common.util.NumberUtil;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.paint.Color;
import javafx.util.Callback;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.CollectionUtils;

public class MarketDataTVController extends BaseDialogController {

    @FXML
    public TableView<TopOfBookProperty> marketDataTV;

    @FXML
    public TableColumn<TopOfBookProperty, String> productId;

    @FXML
    public TableColumn<TopOfBookProperty, String> productName;

    @FXML
    public TableColumn<TopOfBookProperty, Integer> bidSize;

    @FXML
    public TableColumn<TopOfBookProperty, Double> bid;

    @FXML
    public TableColumn<TopOfBookProperty, Double> ask;

    @FXML
    public TableColumn<TopOfBookProperty, Integer> askSize;

    @FXML
    public TableColumn<TopOfBookProperty, Double> last;

    @FXML
    public TableColumn<TopOfBookProperty, Integer> volume;

    @FXML
    public TableColumn<TopOfBookProperty, Double> openPos;

    @FXML
    public TableColumn<TopOfBookProperty, Double> change;

    @FXML
    public TableColumn<TopOfBookProperty, Double> changePercent;

    @FXML
    public TableColumn<TopOfBookProperty, Double> openPx;

    @FXML
    public TableColumn<TopOfBookProperty, Double> highPx;

    @FXML
    public TableColumn<TopOfBookProperty, Double> lowPx;

    @FXML
    public TableColumn<TopOfBookProperty, Double> preSettle;

    @FXML
    public TableColumn<TopOfBookProperty, Double> preClose;

    @FXML
    public TableColumn<TopOfBookProperty, Long> updateTime;

    @FXML
    public TableColumn<TopOfBookProperty, Double> settlePx;

    @FXML
    public TableColumn<TopOfBookProperty, Double> closePx;

    @FXML
    public TableColumn<TopOfBookProperty, Double> avgPrice;

    public TableColumn<TopOfBookProperty, Double> upperLimitPrice;

    public TableColumn<TopOfBookProperty, Double> lowerLimitPrice;

    /**
     * Backing list of the table; rows are added and removed only alongside changes to
     * subscribedProdIds, so each row matches one subscribed product id.
     */
    private ObservableList<TopOfBookProperty> marketList = FXCollections.observableArrayList();

    /**
     * Shared by every instance and filled by initCallBack from the static initializer, so they are
     * ready before any start call; each call to a factory still builds a new cell.
     */
    private static Callback<TableColumn<TopOfBookProperty, String>, TableCell<TopOfBookProperty, String>> stringCallback = null;
    private static Callback<TableColumn<TopOfBookProperty, Integer>, TableCell<TopOfBookProperty, Integer>> integerCallback = null;
    private static Callback<TableColumn<TopOfBookProperty, Double>, TableCell<TopOfBookProperty, Double>> doubleCallback = null;
    private static Callback<TableColumn<TopOfBookProperty, Double>, TableCell<TopOfBookProperty, Double>> doubleCallback2 = null;
    private static Callback<TableColumn<TopOfBookProperty, Long>, TableCell<TopOfBookProperty, Long>> updateTimeCallback = null;
    private static Callback<TableColumn<TopOfBookProperty, Double>, TableCell<TopOfBookProperty, Double>> priceFluctuationCallback = null;

    /**
     * volumeDecimalFormat0 formats with 0 fraction digits (used for open position) and
     * volumeDecimalFormat4 with 4 (used for prices and change).
     */
    private static DecimalFormat volumeDecimalFormat0 = FormatUtil.getDecimalFormatter(0);
    private static DecimalFormat volumeDecimalFormat4 = FormatUtil.getDecimalFormatter(4);
    /**
     * Set.add and Set.remove return booleans that decide whether to subscribe or unsubscribe, so a
     * repeated add or remove of the same id does nothing to the helper or the table.
     */
    private Set<String> subscribedProdIds = new HashSet<>();
    /**
     * Makes sure the custom table menu is installed only once, even if the layout listener fires
     * again.
     */
    private AtomicBoolean customContextMenuInit = new AtomicBoolean();

    @Resource
    private MarketDataHelper marketDataHelper;
    /**
     * Non-empty only after initColumnSort; setParentDialog checks it to decide whether saved
     * columns should be applied.
     */
    private List<String> columnSortList;

    static {
        initCallBack();
    }

    @Override
    public void start() {
        super.start();
        // Cell factories must be in place before items are set, or the first rows would render
        // with the default cells.
        startCellFactory();
        marketDataTV.setItems(marketList);
        marketDataTV.setTableMenuButtonVisible(true);
        // Every mouse click on the table, not only a selection change, triggers onProductSelect.
        marketDataTV.setOnMouseClicked(event -> onProductSelect());

        // Add the custom table menu once, the first time the table gets a non-empty layout
        marketDataTV.layoutBoundsProperty().addListener((observable, oldValue, newValue) -> {
            // Only the change from a zero-size layout to a non-zero one counts, for example 0x0 to
            // 800x300; later resizes have an old size that is not zero and are ignored.
            if (NumberUtil.isEq(oldValue.getWidth(), 0D) && NumberUtil.isEq(oldValue.getHeight(), 0D)) {
                if (!NumberUtil.isEq(newValue.getWidth(), 0D) || !NumberUtil.isEq(newValue.getHeight(), 0D)) {
                    if (customContextMenuInit.compareAndSet(false, true)) {
                        // Deferred with runLater so the menu is added after the current layout
                        // pass; the callback saves the columns under the same key used in
                        // setParentDialog.
                        Platform.runLater(() -> TableViewUtils.addCustomTableMenu(marketDataTV, () -> {
                            ComponentColumnUtil.saveColumns(marketDataTV, "marketData_" + parentDialog.getController().name());
                        }));
                    }
                }
            }
        });

        // Any change to the column list (reorder, add, remove or the sort in initColumnSort) saves
        // the layout, but only once a parent dialog exists to supply the key.
        marketDataTV.getColumns().addListener((ListChangeListener) observable -> {
            if (parentDialog != null) {
                ComponentColumnUtil.saveColumns(marketDataTV, "marketData_" + parentDialog.getController().name());
            }
        });
    }

    /**
     * Returns the selected row's product id and falls back to the superclass when no row is
     * selected.
     */
    @Override
    protected String getSelectProduct() {
        if (marketDataTV.getSelectionModel() != null) {
            TopOfBookProperty topOfBookProperty = marketDataTV.getSelectionModel().getSelectedItem();
            if (topOfBookProperty != null) {
                return topOfBookProperty.getProductId();
            }
        }
        return super.getSelectProduct();
    }

    /**
     * Saved columns are restored only when initColumnSort has not already given a list, so calling
     * initColumnSort before this method makes its list win.
     */
    @Override
    public void setParentDialog(FXMLDialog dialog) {
        super.setParentDialog(dialog);
        if (parentDialog != null) {
            if (CollectionUtils.isEmpty(columnSortList)) {
                ComponentColumnUtil.setColumns(marketDataTV, "marketData_" + parentDialog.getController().name());
            }
        }
    }

    /**
     * Shows exactly the columns whose ids are in the list and orders them to match; for example
     * ["bid","ask"] leaves only bid and ask visible. An empty or null list changes nothing.
     */
    public void initColumnSort(List<String> columnSortList) {
        if (!CollectionUtils.isEmpty(columnSortList)) {
            this.columnSortList = columnSortList;
            for (TableColumn<TopOfBookProperty, ?> column : marketDataTV.getColumns()) {
                column.setVisible(columnSortList.contains(column.getId()));
            }
            // Reordering the column list fires the listener registered in start, which saves this
            // layout when a parent dialog is set.
            marketDataTV.getColumns().sort((o1, o2) -> ComponentColumnUtil.columnSort(columnSortList, o1.getId(), o2.getId()));
        }
    }

    /**
     * When delete is true each row menu also offers delete and delete-all; users for whom isRisk
     * is true do not get the two order items; every row gets auto-fit.
     */
    public void initRowFactory(boolean delete) {
        marketDataTV.setRowFactory(tableView -> {
            final TableRow<TopOfBookProperty> row = new TableRow<>();
            final ContextMenu contextMenu = new ContextMenu();
            MenuItem quickOrderMenuItem = new MenuItem(resourceBundle.getString("quickOrder"));
            quickOrderMenuItem.setOnAction(event -> {
                showingCommonTrading();
            });
            MenuItem litumOrder = new MenuItem(resourceBundle.getString("litumOrder"));
            litumOrder.setOnAction(event -> {
                showingQuickTrading();
            });
            MenuItem autoFitColumnSizeMenuItem = new MenuItem(resourceBundle.getString("autoFitColumnSize"));
            autoFitColumnSizeMenuItem.setOnAction(event -> FXUtil.runLaterOnApplicationThread(() -> GUIUtils.autoFitTable(marketDataTV)));
            if (delete) {
                MenuItem removeMenuItem = new MenuItem(resourceBundle.getString("delete"));
                MenuItem removeAllMenuItem = new MenuItem(resourceBundle.getString("deleteAll"));
                removeMenuItem.setOnAction(event -> {
                    // Acts on the selected row, not necessarily the row that was right-clicked.
                    TopOfBookProperty property = marketDataTV.getSelectionModel().getSelectedItem();
                    if (property != null) {
                        // Unsubscribes and drops the row only if the id was in the set, so a row
                        // not tracked here stays put.
                        if (subscribedProdIds.remove(property.getProductId())) {
                            marketDataHelper.unSubscribeTopOfBook(property.getProductId());
                            marketList.remove(property);
                        }
                    }
                });
                removeAllMenuItem.setOnAction(event -> {
                    // Iterator.remove is used so rows can be dropped while walking the list
                    // without a concurrent-modification error.
                    Iterator<TopOfBookProperty> iterator = marketList.iterator();
                    while (iterator.hasNext()) {
                        TopOfBookProperty property = iterator.next();
                        if (subscribedProdIds.remove(property.getProductId())) {
                            marketDataHelper.unSubscribeTopOfBook(property.getProductId());
                            iterator.remove();
                        }
                    }
                });
                contextMenu.getItems().addAll(removeMenuItem, removeAllMenuItem);
            }
            if (!userDataManager.isRisk()) {
                contextMenu.getItems().addAll(quickOrderMenuItem, litumOrder);
            }
            contextMenu.getItems().addAll(autoFitColumnSizeMenuItem);
            // Empty rows get no context menu, so the order and delete actions never run against a
            // blank row.
            row.contextMenuProperty().bind(
                    Bindings.when(row.emptyProperty()).then((ContextMenu) null).otherwise(contextMenu));
            return row;
        });
    }

    /**
     * The row is found by comparing marketList entries with whatever getTopOfBook returns for the
     * id at this moment.
     */
    public void removeProduct(String productId) {
        if (subscribedProdIds.remove(productId)) {
            marketDataHelper.unSubscribeTopOfBook(productId);
            marketList.remove(marketDataHelper.getTopOfBook(productId));
        }
    }

    /**
     * Subscribes before fetching the top-of-book object, and adds a row only the first time an id
     * is seen.
     */
    public void addProduct(String productId) {
        if (subscribedProdIds.add(productId)) {
            marketDataHelper.subscribeTopOfBook(productId);
            marketList.add(marketDataHelper.getTopOfBook(productId));
        }
    }

    /**
     * Clears the rows first, then unsubscribes every tracked id, then empties the set, leaving the
     * controller ready for new addProduct calls.
     */
    public void clean() {
        marketList.clear();
        for (String productId : subscribedProdIds) {
            marketDataHelper.unSubscribeTopOfBook(productId);
        }
        subscribedProdIds.clear();
    }

    /**
     * The superclass closes the window first, then all subscriptions are released.
     */
    @Override
    public void closeWindow() {
        super.closeWindow();
        clean();
    }

    /**
     * Does nothing when no row is selected or the selected row has an empty product id.
     */
    public void showingCommonTrading() {
        TopOfBookProperty topOfBookProperty = marketDataTV.getSelectionModel().getSelectedItem();
        if (topOfBookProperty != null && StringUtils.isNotEmpty(topOfBookProperty.getProductId())) {
            showCommonTrading(topOfBookProperty.getProductId(), 0, true);
        }
    }

    public void showingQuickTrading() {
        TopOfBookProperty topOfBookProperty = marketDataTV.getSelectionModel().getSelectedItem();
        if (topOfBookProperty != null && StringUtils.isNotEmpty(topOfBookProperty.getProductId())) {
            showQuickTrading(topOfBookProperty.getProductId(), 0, true);
        }
    }

    /**
     * Each PropertyValueFactory string names a property read from TopOfBookProperty; several
     * differ from the column names, for example askSize reads offerSize and productName reads
     * securityDesc.
     */
    private void startCellFactory() {
        productId.setCellValueFactory(new PropertyValueFactory("productId"));
        productId.setCellFactory(stringCallback);

        productName.setCellValueFactory(new PropertyValueFactory("securityDesc"));
        productName.setCellFactory(stringCallback);

        bidSize.setCellValueFactory(new PropertyValueFactory("bidSize"));
        bidSize.setCellFactory(integerCallback);

        askSize.setCellValueFactory(new PropertyValueFactory("offerSize"));
        askSize.setCellFactory(integerCallback);

        volume.setCellValueFactory(new PropertyValueFactory("volume"));
        volume.setCellFactory(integerCallback);

        // Open position is the only double column with the zero-decimal formatter; all other
        // double columns but the change percent use four decimals.
        openPos.setCellValueFactory(new PropertyValueFactory("openPosition"));
        openPos.setCellFactory(doubleCallback);

        bid.setCellValueFactory(new PropertyValueFactory("bidPrice"));
        bid.setCellFactory(doubleCallback2);

        ask.setCellValueFactory(new PropertyValueFactory("offerPrice"));
        ask.setCellFactory(doubleCallback2);

        last.setCellValueFactory(new PropertyValueFactory("lastPx"));
        last.setCellFactory(doubleCallback2);

        settlePx.setCellValueFactory(new PropertyValueFactory("settlementPx"));
        settlePx.setCellFactory(doubleCallback2);

        closePx.setCellValueFactory(new PropertyValueFactory("closePx"));
        closePx.setCellFactory(doubleCallback2);

        avgPrice.setCellValueFactory(new PropertyValueFactory("avgPx"));
        avgPrice.setCellFactory(doubleCallback2);

        upperLimitPrice.setCellValueFactory(new PropertyValueFactory("upperLimitPrice"));
        upperLimitPrice.setCellFactory(doubleCallback2);

        lowerLimitPrice.setCellValueFactory(new PropertyValueFactory("lowerLimitPrice"));
        lowerLimitPrice.setCellFactory(doubleCallback2);

        openPx.setCellValueFactory(new PropertyValueFactory("openPx"));
        openPx.setCellFactory(doubleCallback2);

        highPx.setCellValueFactory(new PropertyValueFactory("highPx"));
        highPx.setCellFactory(doubleCallback2);

        lowPx.setCellValueFactory(new PropertyValueFactory("lowPx"));
        lowPx.setCellFactory(doubleCallback2);

        preSettle.setCellValueFactory(new PropertyValueFactory("prevSettlement"));
        preSettle.setCellFactory(doubleCallback2);

        preClose.setCellValueFactory(new PropertyValueFactory("prevClose"));
        preClose.setCellFactory(doubleCallback2);

        updateTime.setCellValueFactory(new PropertyValueFactory("marketUpdateTime"));
        updateTime.setCellFactory(updateTimeCallback);

        // change uses the plain four-decimal cell, while changePercent below gets the coloured
        // percent cell.
        change.setCellValueFactory(new PropertyValueFactory("priceChange"));
        change.setCellFactory(doubleCallback2);

        changePercent.setCellValueFactory(new PropertyValueFactory("priceFluctuation"));
        changePercent.setCellFactory(priceFluctuationCallback);
    }


    /**
     * Five of the six factories centre the cell once when it is created; doubleCallback2 sets the
     * alignment again on every update.
     */
    private static void initCallBack() {
        stringCallback = new Callback<TableColumn<TopOfBookProperty, String>, TableCell<TopOfBookProperty, String>>() {
            @Override
            public TableCell<TopOfBookProperty, String> call(TableColumn<TopOfBookProperty, String> param) {
                TableCell<TopOfBookProperty, String> tableCell = new TableCell<TopOfBookProperty, String>() {
                    @Override
                    protected void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);
                        // Empty rows and null values both clear the text and graphic, so a reused
                        // cell shows no stale value.
                        if (!empty) {
                            if ((item) != null) {
                                setText(item);
                            } else {
                                setText(null);
                                setGraphic(null);
                            }
                        } else {
                            setText(null);
                            setGraphic(null);
                        }
                    }
                };
                tableCell.setAlignment(Pos.CENTER);
                return tableCell;
            }
        };

        integerCallback = new Callback<TableColumn<TopOfBookProperty, Integer>, TableCell<TopOfBookProperty, Integer>>() {
            @Override
            public TableCell<TopOfBookProperty, Integer> call(TableColumn<TopOfBookProperty, Integer> param) {
                TableCell<TopOfBookProperty, Integer> tableCell = new TableCell<TopOfBookProperty, Integer>() {
                    @Override
                    protected void updateItem(Integer item, boolean empty) {
                        super.updateItem(item, empty);
                        if (!empty) {
                            if ((item) != null) {
                                setText(String.valueOf(item));
                            } else {
                                setText(null);
                            }
                        } else {
                            setText(null);
                        }
                    }
                };
                tableCell.setAlignment(Pos.CENTER);
                return tableCell;
            }
        };

        doubleCallback = new Callback<TableColumn<TopOfBookProperty, Double>, TableCell<TopOfBookProperty, Double>>() {
            @Override
            public TableCell<TopOfBookProperty, Double> call(TableColumn<TopOfBookProperty, Double> param) {
                TableCell<TopOfBookProperty, Double> tableCell = new TableCell<TopOfBookProperty, Double>() {
                    @Override
                    protected void updateItem(Double item, boolean empty) {
                        super.updateItem(item, empty);
                        if (!empty) {
                            // Null, NaN, zero and Double.MAX_VALUE all render as blank; for
                            // example 1234.6 shows as the 0-digit format of 1234.6.
                            if (item != null && !Double.isNaN(item)
                                    && !(item == 0)
                                    && !(Double.MAX_VALUE == item)) {
                                // BigDecimal.valueOf goes through the double's string form, so the
                                // formatter sees the shortest decimal value rather than the binary
                                // expansion.
                                setText(volumeDecimalFormat0.format(BigDecimal.valueOf(item)));
                            } else {
                                setText(null);
                                setGraphic(null);
                            }
                        } else {
                            setText(null);
                            setGraphic(null);
                        }
                    }
                };
                tableCell.setAlignment(Pos.CENTER);
                return tableCell;
            }
        };

        doubleCallback2 = new Callback<TableColumn<TopOfBookProperty, Double>, TableCell<TopOfBookProperty, Double>>() {
            @Override
            public TableCell<TopOfBookProperty, Double> call(TableColumn<TopOfBookProperty, Double> topOfBookPropertyDoubleTableColumn) {
                TableCell<TopOfBookProperty, Double> tableCell = new TableCell<TopOfBookProperty, Double>() {
                    @Override
                    protected void updateItem(Double item, boolean empty) {
                        super.updateItem(item, empty);
                        if (!empty) {
                            // Same blank cases as doubleCallback, but a filled row with no value
                            // gets an empty string rather than null; a value such as 12.5 goes
                            // through the 4-digit formatter.
                            if (item != null && !Double.isNaN(item)
                                    && !(item == 0)
                                    && !(Double.MAX_VALUE == item)) {
                                setText(volumeDecimalFormat4.format(BigDecimal.valueOf(item)));
                            } else {
                                setText("");
                                setGraphic(null);
                            }
                        } else {
                            setText(null);
                            setGraphic(null);
                        }
                        setAlignment(Pos.CENTER);
                    }
                };
                return tableCell;
            }
        };

        updateTimeCallback = new Callback<TableColumn<TopOfBookProperty, Long>, TableCell<TopOfBookProperty, Long>>() {
            @Override
            public TableCell<TopOfBookProperty, Long> call(TableColumn<TopOfBookProperty, Long> param) {
                TableCell<TopOfBookProperty, Long> tableCell = new TableCell<TopOfBookProperty, Long>() {
                    @Override
                    protected void updateItem(Long item, boolean empty) {
                        super.updateItem(item, empty);
                        if (!empty) {
                            // Null and zero render as an empty string.
                            if (!(item == null) && !(item == 0)) {
                                // value is HHmmssSSS: split off milliseconds, then hours, minutes, seconds
                                long mSec = item % 1000;
                                item /= 1000;
                                // Example: 93015123 gives mSec 123, then item 93015, so hours 9,
                                // minutes 30, seconds 15 and text 9:30:15.123; the parts are not
                                // zero-padded.
                                setText((item / 10000) + ":" + (item / 100) % 100 + ":" + (item % 100) + "." + mSec);
                            } else {
                                setText("");
                                setGraphic(null);
                            }
                        } else {
                            setText(null);
                            setGraphic(null);
                        }
                    }
                };
                tableCell.setAlignment(Pos.CENTER);
                return tableCell;
            }
        };

        priceFluctuationCallback = new Callback<TableColumn<TopOfBookProperty, Double>, TableCell<TopOfBookProperty, Double>>() {
            @Override
            public TableCell<TopOfBookProperty, Double> call(TableColumn<TopOfBookProperty, Double> topOfBookPropertyDoubleTableColumn) {
                TableCell<TopOfBookProperty, Double> tableCell = new TableCell<TopOfBookProperty, Double>() {
                    @Override
                    protected void updateItem(Double item, boolean empty) {
                        super.updateItem(item, empty);
                        if (!empty) {
                            // Only null and NaN are hidden here, so a zero change shows as a
                            // formatted 0 with a percent sign.
                            if ((item) != null && !Double.isNaN(item)) {
                                // A new two-digit formatter is fetched on each update rather than
                                // kept in a static field like the other formats.
                                DecimalFormat decimalFormat = FormatUtil.getDecimalFormatter(2);
                                setText(decimalFormat.format(BigDecimal.valueOf(item)) + "%");

                                // Negative values are green; zero and positive values are red.
                                if (item < 0) {
                                    setTextFill(Color.GREEN);
                                } else {
                                    setTextFill(Color.RED);
                                }
                            } else {
                                setText(null);
                                setGraphic(null);
                            }
                        } else {
                            setText(null);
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
     * Returns the live set itself, so changes made by a caller also change what this controller
     * treats as subscribed.
     */
    public Set<String> getSubscribedProdIds() {
        return subscribedProdIds;
    }

    /**
     * Collects the ids of visible columns in their current display order, the same form
     * initColumnSort accepts, so the layout can be restored from it.
     */
    @Override
    public WindowParam getParamEntity() {
        WindowParam windowParam = new WindowParam();
        List<String> columnSortList =  new ArrayList<>();
        for (TableColumn<TopOfBookProperty, ?> column : marketDataTV.getColumns()) {
            if (column.isVisible()) {
                columnSortList.add(column.getId());
            }
        }
        windowParam.setColumnSortList(columnSortList);
        return windowParam;
    }

    @Override
    public String name() {
        return StageWindow.MARKET_DATA_TV.name();
    }
}
