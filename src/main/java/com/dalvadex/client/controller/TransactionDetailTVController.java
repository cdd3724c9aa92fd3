/*
 * Shows trade (transaction) details from OrderManager in a JavaFX table, with custom cells,
 * filtering, saved column layout and CSV export. initData wraps the manager's list in a
 * FilteredList and then a SortedList whose comparator is bound to the table's, so clicking a
 * header sorts only the view. filter and clear swap the FilteredList predicate, so one of the init
 * methods that creates filteredList must run first. Column visibility and order come either from
 * an explicit list (initColumnSort) or from a layout saved under "trade_" plus the parent dialog
 * controller's name, and column changes write that layout back. csv and getParamEntity read the
 * visible columns in their current order.
 */
package com.dalvadex.client.controller;

import com.google.common.base.Joiner;
import com.dalvadex.client.core.BaseDialogController;
import com.dalvadex.client.core.FXMLDialog;
import com.dalvadex.client.core.StageWindow;
import com.dalvadex.client.manager.OrderManager;
import com.dalvadex.client.model.transaction.TransactionDetailProperty;
import com.dalvadex.client.model.user.PortfolioProperty;
import com.dalvadex.client.model.window.WindowParam;
import com.dalvadex.client.util.ComponentColumnUtil;
import com.dalvadex.client.util.FXUtil;
import com.dalvadex.client.util.FormatUtil;
import com.dalvadex.client.util.GUIUtils;
import com.dalvadex.client.util.IDCell;
import com.dalvadex.client.util.TableViewUtils;
import com.dalvadex.common.messages.AccountType;
import com.dalvadex.common.messages.MicCode;
import com.dalvadex.common.messages.PositionEffect;
import com.dalvadex.common.messages.Side;
import com.dalvadex.common.messages.StrategyType;
import com.dalvadex.common.model.dto.ProductDataDto;
import com.dalvadex.common.service.product.InstrumentManager;
import com.dalvadex.common.util.NumberUtil;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.Property;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.fxml.FXML;
import javafx.geometry.Bounds;
import javafx.geometry.Pos;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.util.Callback;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ReflectionUtils;

public class TransactionDetailTVController extends BaseDialogController {

    /**
     * Row-number column rendered by IDCell; csv skips it by matching its id, since it has no
     * backing property.
     */
    @FXML public TableColumn id;
    @FXML private TableColumn<TransactionDetailProperty, AccountType> accountTypeCol;
    @FXML private TableColumn<TransactionDetailProperty, Integer> portfolioCol;
    @FXML private TableColumn<TransactionDetailProperty, Long> ordTimeCol;
    @FXML private TableColumn<TransactionDetailProperty, Side> ordSide;
    @FXML private TableColumn<TransactionDetailProperty, PositionEffect> ordPositionEffect;
    @FXML private TableColumn<TransactionDetailProperty, String> userName;
    @FXML private TableView<TransactionDetailProperty> tableView;
    @FXML private TableColumn<TransactionDetailProperty, StrategyType> strategyType;
    @FXML public TableColumn<TransactionDetailProperty, Double> lastPx;
    @FXML public TableColumn<TransactionDetailProperty, Double> futureBid;
    @FXML public TableColumn<TransactionDetailProperty, Double> futureAsk;
    @FXML public TableColumn<TransactionDetailProperty, Double> optionIV;

    /**
     * Injected source of every list this table shows, both the full transaction list and the
     * per-portfolio lists.
     */
    @Resource
    private OrderManager orderManager;

    /**
     * Null until initData or initOptionTradeByPortfolio runs; filter dereferences it directly,
     * while clear checks for null first.
     */
    private FilteredList<TransactionDetailProperty> filteredList;
    /**
     * Lets initData bind the table items only once, so later calls keep the first list, sort
     * binding and selection mode.
     */
    private AtomicBoolean dataInit = new AtomicBoolean();
    /**
     * Ensures the custom column menu is installed only the first time the table gets a real size.
     */
    private AtomicBoolean customContextMenuInit = new AtomicBoolean();
    /**
     * Set only by initColumnSort with a non-empty list; setParentDialog checks it so an explicit
     * layout is not overwritten by the saved one.
     */
    private List<String> columnSortList;
    /**
     * Shared by the bid, ask and IV cells; unlike lastPx these do not use a per-product price
     * scale.
     */
    private DecimalFormat decimalFormat_4 = FormatUtil.getDecimalFormatter(4);

    @Override
    public void start() {
        // Base setup runs first, then the cell factories are installed before any rows are
        // rendered.
        super.start();
        startCellFactory();
        tableView.setTableMenuButtonVisible(true);
        // Each row gets its own context menu whose single item auto-fits the columns of this
        // table.
        tableView.setRowFactory(tv -> {
            // 定义首先的行
            TableRow<TransactionDetailProperty> row = new TableRow<>();
            // 设置菜单名称
            MenuItem autoFitColumnSizeMenuItem = new MenuItem(resourceBundle.getString("autoFitColumnSize"));
            // The fit is queued on the FX application thread because it measures and resizes
            // nodes.
            autoFitColumnSizeMenuItem.setOnAction(event -> FXUtil.runLaterOnApplicationThread(() -> GUIUtils.autoFitTable(tv)));
            ContextMenu contextMenu = new ContextMenu();
            contextMenu.getItems().addAll(autoFitColumnSizeMenuItem);
            // 只有行不为空的时候才能打开菜单
            row.contextMenuProperty().bind(
                    Bindings.when(row.emptyProperty())
                            .then((ContextMenu) null)
                            .otherwise(contextMenu));
            return row;
        });
        // Only risk users see who made each trade; for others the column starts hidden.
        if (!userDataManager.isRisk()) {
            userName.setVisible(false);
        }
        // Any click, including on the header or empty space, triggers product selection;
        // getSelectProduct below supplies the selected row's product id.
        tableView.setOnMouseClicked(event -> onProductSelect());
        // Watches the table's size to find the first layout in which it becomes visible.
        tableView.layoutBoundsProperty().addListener((ChangeListener<Bounds>) (observable, oldValue, newValue) -> {
            // True only when the old bounds were 0 x 0 and the new ones are not, for example 0 x 0
            // to 800 x 0; later resizes leave the old bounds non-zero.
            if (NumberUtil.isEq(oldValue.getWidth(), 0D) && NumberUtil.isEq(oldValue.getHeight(), 0D)
                    && (!NumberUtil.isEq(newValue.getWidth(), 0D) || !NumberUtil.isEq(newValue.getHeight(), 0D))) {
                if (customContextMenuInit.compareAndSet(false, true)) {
                    // Deferred with runLater so the header exists when the menu is attached; the
                    // menu's callback saves columns under the same "trade_" key used elsewhere.
                    Platform.runLater(() -> TableViewUtils.addCustomTableMenu(tableView, () -> ComponentColumnUtil.saveColumns(tableView, "trade_" + parentDialog.getController().name())));
                }
            }
        });
        // Any add, remove or reorder of columns persists the layout, including the sort done by
        // initColumnSort; before setParentDialog there is no key, so nothing is saved.
        tableView.getColumns().addListener((ListChangeListener) observable -> {
            if (parentDialog != null) ComponentColumnUtil.saveColumns(tableView, "trade_" + parentDialog.getController().name());
        });
    }

    @Override
    protected String getSelectProduct() {
        // Prefers the selected trade's product; with no selection the base class decides.
        TransactionDetailProperty transactionDetailProperty = tableView.getSelectionModel().getSelectedItem();
        if (transactionDetailProperty != null) {
            return transactionDetailProperty.getProductId();
        }
        return super.getSelectProduct();
    }

    /**
     * Applies a stored window layout: only columns whose id is in the list stay visible, then
     * columns are reordered by that list. A null or empty list changes nothing and keeps any
     * earlier list.
     */
    public void initColumnSort(List<String> columnSortList) {
        if(!CollectionUtils.isEmpty(columnSortList)){
            this.columnSortList = columnSortList;
            for(TableColumn<TransactionDetailProperty,?> column:tableView.getColumns()){
                column.setVisible(columnSortList.contains(column.getId()));
            }
            // Reordering the column list fires the column listener registered in start, which
            // saves the new layout once a parent dialog is set.
            tableView.getColumns().sort((o1,o2)-> ComponentColumnUtil.columnSort(columnSortList,o1.getId(),o2.getId()));
        }
    }

    @Override
    public void setParentDialog(FXMLDialog dialog) {
        // Restores the saved layout only when no explicit list was applied, so calling
        // initColumnSort before this method makes the explicit list win.
        super.setParentDialog(dialog);
        if (parentDialog != null && CollectionUtils.isEmpty(columnSortList)) {
            ComponentColumnUtil.setColumns(tableView, "trade_" + parentDialog.getController().name());
        }
    }

    /**
     * isMultiple turns on multi-row selection; it only takes effect on the first call, because
     * later calls do nothing.
     */
    void initData(boolean isMultiple) {
        if (dataInit.compareAndSet(false, true)) {
            // The filter is created with no predicate, so every transaction shows until filter or
            // clear is called.
            filteredList = new FilteredList<>(orderManager.getTransactionPropList());
            SortedList<TransactionDetailProperty> sortedList = new SortedList<>(filteredList);
            tableView.setItems(sortedList);
            if (isMultiple) tableView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
            // With the sorted list following the table's comparator, header clicks reorder only
            // this view and never the manager's list.
            sortedList.comparatorProperty().bind((ObservableValue<? extends Comparator<? super TransactionDetailProperty>>) tableView.comparatorProperty());
        }
    }

    /**
     * Returns the selection model's live list, which changes as the user selects rows.
     */
    public List<TransactionDetailProperty> getSelected() {
        return tableView.getSelectionModel().getSelectedItems();
    }

    /**
     * Shows the portfolio's list as is, without filter or sort wrappers; filteredList is not
     * replaced, so filter and clear keep acting on whatever list it held before.
     */
    public void initDataByPortfolio(int portfolioId) {
        tableView.setItems(orderManager.getTransactionPropList(portfolioId));
    }

    /**
     * Builds a new filter fixed to option trades whose instrument's underlying2 equals the
     * argument; a later filter call replaces this predicate.
     */
    public void initOptionTradeByPortfolio(int portfolioId, String underlying2) {
        filteredList = new FilteredList<>(orderManager.getTransactionPropList(portfolioId), (transactionDetailProperty) -> {
            ProductDataDto productDataDto = InstrumentManager.getInstrument(transactionDetailProperty.getProductId());
            // Trades whose product is not found in InstrumentManager are excluded.
            return productDataDto != null && productDataDto.isOption() && productDataDto.getUnderlying2().equals(underlying2);
        });
        SortedList<TransactionDetailProperty> sortedList = new SortedList<>(filteredList);
        tableView.setItems(sortedList);
    }

    private void startCellFactory() {
        id.setCellFactory(new IDCell());
        // Portfolio column shows the portfolio name looked up by id; an id with no known portfolio
        // shows blank.
        portfolioCol.setCellFactory(new Callback<TableColumn<TransactionDetailProperty, Integer>, TableCell<TransactionDetailProperty, Integer>>() {
            @Override
            public TableCell<TransactionDetailProperty, Integer> call(TableColumn<TransactionDetailProperty, Integer> p) {
                TableCell<TransactionDetailProperty, Integer> tc = new TableCell<TransactionDetailProperty, Integer>() {
                    @Override
                    protected void updateItem(Integer item, boolean empty) {
                        super.updateItem(item, empty);
                        if (!empty) {
                            PortfolioProperty portfolio = userDataManager.getPortfolioProperty(item);
                            if (portfolio != null) {
                                setText(portfolio.getName());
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
                return tc;
            }
        });
        // Time column turns epoch milliseconds into text; a null or 0 value shows an empty string
        // rather than a formatted epoch.
        ordTimeCol.setCellFactory(new Callback<TableColumn<TransactionDetailProperty, Long>, TableCell<TransactionDetailProperty, Long>>() {
            @Override
            public TableCell<TransactionDetailProperty, Long> call(TableColumn<TransactionDetailProperty, Long> p) {
                TableCell<TransactionDetailProperty, Long> tc = new TableCell<TransactionDetailProperty, Long>() {
                    @Override
                    protected void updateItem(Long item, boolean empty) {
                        super.updateItem(item, empty);
                        if (!empty) {
                            if (item == null || item == 0) {
                                setText("");
                            } else {
                                setText(convertCransactionTime(item));
                            }
                        } else {
                            setText(null);
                            setGraphic(null);
                        }
                    }
                };
                return tc;
            }
        });
        // Side column tints BUY with one background and every other side with the other, and shows
        // the localized enum name.
        ordSide.setCellFactory(param -> {
            TableCell<TransactionDetailProperty, Side> tc = new TableCell<TransactionDetailProperty, Side>() {
                @Override
                protected void updateItem(Side item, boolean empty) {
                    super.updateItem(item, empty);
                    if (!empty && item != null) {
                        if (item == Side.BUY) {
                            setStyle("-fx-background-color:#FFCECE;-fx-border-width:0.3;");
                        } else {
                            setStyle("-fx-background-color:#CCFDBC;-fx-border-width:0.3;");
                        }
                        setText(resourceBundle.getString(item.name()));
                    } else {
                        setText(null);
                        setGraphic(null);
                        // Style is cleared as well because cells are reused; otherwise an empty
                        // row would keep the previous side's color.
                        setStyle(null);
                    }
                }
            };
            tc.setAlignment(Pos.CENTER);
            return tc;
        });
        // Position effect, account type and strategy type below all show the resource bundle text
        // keyed by the enum constant's name.
        ordPositionEffect.setCellFactory(param -> {
            TableCell<TransactionDetailProperty, PositionEffect> tc = new TableCell<TransactionDetailProperty, PositionEffect>() {
                @Override
                protected void updateItem(PositionEffect item, boolean empty) {
                    super.updateItem(item, empty);
                    if (!empty && item != null) {
                        setText(resourceBundle.getString(item.name()));
                    } else {
                        setText(null);
                        setGraphic(null);
                    }
                }
            };
            return tc;
        });
        userName.setCellFactory(param -> {
            TableCell<TransactionDetailProperty, String> tc = new TableCell<TransactionDetailProperty, String>() {
                @Override
                protected void updateItem(String item, boolean empty) {
                    super.updateItem(item, empty);
                    if (!empty && item != null) {
                        setText(item);
                    } else {
                        setText(null);
                    }
                }
            };
            return tc;
        });
        accountTypeCol.setCellFactory(new Callback<TableColumn<TransactionDetailProperty, AccountType>, TableCell<TransactionDetailProperty, AccountType>>() {
            @Override
            public TableCell<TransactionDetailProperty, AccountType> call(
                    TableColumn<TransactionDetailProperty, AccountType> p) {
                TableCell<TransactionDetailProperty, AccountType> tc = new TableCell<TransactionDetailProperty, AccountType>() {
                    @Override
                    protected void updateItem(AccountType item, boolean empty) {
                        super.updateItem(item, empty);
                        if (!empty && item != null) {
                            setText(resourceBundle.getString(item.name()));
                        } else {
                            setText(null);
                            setGraphic(null);
                        }
                    }
                };
                return tc;
            }
        });
        strategyType.setCellFactory(param -> {
            TableCell<TransactionDetailProperty, StrategyType> tc = new TableCell<TransactionDetailProperty, StrategyType>() {
                @Override
                protected void updateItem(StrategyType item, boolean empty) {
                    super.updateItem(item, empty);
                    if (!empty && item != null) {
                        setText(resourceBundle.getString(item.name()));
                    } else {
                        setText(null);
                    }
                }
            };
            return tc;
        });
        // Last price is formatted with the scale of the row's own instrument, so it needs the row
        // item and not just the cell value.
        lastPx.setCellFactory(param -> {
            TableCell<TransactionDetailProperty, Double> tc = new TableCell<TransactionDetailProperty, Double>() {
                @Override
                protected void updateItem(Double item, boolean empty) {
                    super.updateItem(item, empty);
                    if (!empty) {
                        TableRow tr = super.getTableRow();
                        if (tr != null) {
                            TransactionDetailProperty row = (TransactionDetailProperty) tr.getItem();
                            if (row != null) {
                                // Null, NaN and zero prices show blank rather than a number.
                                if (item != null && !Double.isNaN(item) && item != 0D) {
                                    DecimalFormat decimalFormat = null;
                                    ProductDataDto productData = InstrumentManager.getInstrument(row.getProductId());
                                    if (productData != null) {
                                        // The formatter comes from the instrument's price scale;
                                        // an unknown instrument leaves it null.
                                        decimalFormat = FormatUtil.getDecimalFormatter(productData.getPriceScale());
                                    }
                                    if (decimalFormat != null) {
                                        setText(decimalFormat.format(BigDecimal.valueOf(item)));
                                    } else {
                                        // Without instrument data the raw double text is shown,
                                        // for example 12.5 stays "12.5".
                                        setText(String.valueOf(item));
                                    }
                                } else {
                                    setText(null);
                                }
                            } else {
                                setText(null);
                            }
                        } else {
                            setText(null);
                        }
                    } else {
                        setText(null);
                    }
                }
            };
            return tc;
        });
        // One factory serves three columns; each call still makes a new cell, so no cell is
        // shared.
        Callback<TableColumn<TransactionDetailProperty, Double>, TableCell<TransactionDetailProperty, Double>> priceCellFactory = param -> new TableCell<TransactionDetailProperty, Double>() {
            @Override
            protected void updateItem(Double item, boolean empty) {
                super.updateItem(item, empty);
                if (!empty && item != null) {
                    // NaN and zero show "--" here, whereas lastPx shows blank for the same values.
                    if (Double.isNaN(item) || item == 0D) {
                        setText("--");
                    } else {
                        // BigDecimal.valueOf goes through Double.toString, so 0.1 is formatted as
                        // 0.1 and not its longer binary expansion.
                        setText(decimalFormat_4.format(BigDecimal.valueOf(item)));
                    }
                } else {
                    setText(null);
                }
            }
        };
        futureBid.setCellFactory(priceCellFactory);
        futureAsk.setCellFactory(priceCellFactory);
        optionIV.setCellFactory(priceCellFactory);
    }

    /**
     * Shared by the time cells and csv so both show the same text; the time is rendered in the
     * JVM's default time zone, and zero or negative input gives "".
     */
    private String convertCransactionTime(long time) {
        if (time <= 0) return "";
        return new DateTime(time).toString("yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Each criterion applies only when set: userId and portfolioId above 0, a non-empty product
     * set, a micCode other than null or NULL_VAL, non-empty productId text, and a strategy other
     * than null or NULL_VAL. All applied criteria must hold.
     */
    public void filter(int userId, int portfolioId, Set<String> productIdSet, String productId, MicCode micCode, String underlying, StrategyType strategyType) {
        filteredList.setPredicate(s -> {
            boolean result = true;
            if (userId > 0) {
                result = userId == s.getUserId();
            }
            if (portfolioId > 0) {
                result = result && portfolioId == s.getPortfolioId();
            }
            if(!CollectionUtils.isEmpty(productIdSet)){
                result = result && productIdSet.contains(s.getProductId());
            }
            if (micCode != null && micCode != MicCode.NULL_VAL) {
                result = result && (micCode == s.getMicCode());
            }
            // productId is free text: the whole text is tried as a substring first, then split on
            // comma, semicolon or space and any piece may match.
            if (StringUtils.isNotEmpty(productId)) {
                boolean check = false;
                if(s.getProductId().contains(productId)){
                    check = true;
                }else{
                    // For "AB,CD" and product "XCDY", the whole text misses, the split gives "AB"
                    // and "CD", and "CD" matches. An input like "AB," splits to just "AB", because
                    // split drops trailing empty strings.
                    String[] productIdAry = productId.split("[,; ]");
                    if(productIdAry.length==1){
                        check = s.getProductId().contains(productIdAry[0]);
                    } else {
                        for(String productIdSp : productIdAry){
                            // Empty pieces, as from "AB,,CD", are skipped; an empty string would
                            // be contained in every product id.
                            if(StringUtils.isNotEmpty(productIdSp) && s.getProductId().contains(productIdSp)){
                                check = true;
                                break;
                            }
                        }
                    }
                }
                result = (result && check);
            }
            if (strategyType != null && strategyType != StrategyType.NULL_VAL) {
                // Choosing BASE_TRADING also shows OPTION_MARKET_MAKING trades; any other strategy
                // must match exactly.
                result = result && (s.getStrategyType() == strategyType || (strategyType == StrategyType.BASE_TRADING && s.getStrategyType() == StrategyType.OPTION_MARKET_MAKING));
            }
            return result;
        });
    }

    /**
     * Exposes the current filter so callers can read the rows that pass it.
     */
    public FilteredList<TransactionDetailProperty> getFilteredList() {
        return filteredList;
    }

    /**
     * Hides all rows while leaving the manager's data untouched; before any init method has run it
     * does nothing.
     */
    public void clear() {
        if (filteredList == null) return;
        filteredList.setPredicate(s -> false);
    }

    /**
     * Builds CSV lines: a header line of visible column titles, then one line per row the table
     * currently shows, in its filter and sort order.
     */
    public List<String> csv() {
        List<String> data = new ArrayList<>();
        Map<String, Field> fields = new HashMap<>();
        // Maps field names to fields, including inherited ones, so each column's property name can
        // be read by reflection.
        ReflectionUtils.doWithFields(TransactionDetailProperty.class, field -> {
            field.setAccessible(true);
            fields.put(field.getName(), field);
        });
        ObservableList<TableColumn<TransactionDetailProperty, ?>> tvColumns = tableView.getColumns();
        List<String> headers = new ArrayList<>();
        List<String> properties = new ArrayList<>();
        for (TableColumn tvColumn : tvColumns) {
            if (!tvColumn.isVisible()) continue;
            // The row-number column is left out of the export.
            if (id.getId().equals(tvColumn.getId())) continue;
            // Every other visible column must use a PropertyValueFactory, whose property name is
            // taken as the field name.
            String name = ((PropertyValueFactory) tvColumn.getCellValueFactory()).getProperty();
            headers.add(tvColumn.getText());
            properties.add(name);
        }
        data.add(toCsvLine(headers));
        for (TransactionDetailProperty property : tableView.getItems()) {
            List<Object> line = new ArrayList<>();
            for (String name : properties) {
                Object val = ReflectionUtils.getField(fields.get(name), property);
                if (val == null) {
                    line.add("");
                    continue;
                }
                // The field holds a JavaFX property; its current value is what gets exported, and
                // a null value becomes an empty cell.
                Object obj = ((Property) val).getValue();
                if (obj == null) {
                    line.add("");
                    continue;
                }
                // These cases match what the cells display: portfolio name, formatted time and
                // localized enum names; other columns export the value as is.
                switch (name) {
                    case "portfolioId":
                        PortfolioProperty portfolioProperty = userDataManager.getPortfolioProperty(Integer.parseInt(obj.toString()));
                        if (portfolioProperty != null) {
                            line.add(portfolioProperty.getName());
                        } else {
                            line.add("");
                        }
                        break;
                    case "transactionTime":
                        line.add(convertCransactionTime(Long.parseLong(obj.toString())));
                        break;
                    case "strategyType":
                        line.add(resourceBundle.getString(obj.toString()));
                        break;
                    case "positionEffect":
                        line.add(resourceBundle.getString(obj.toString()));
                        break;
                    case "side":
                        line.add(resourceBundle.getString(obj.toString()));
                        break;
                    default:
                        line.add(obj);
                        break;
                }
            }
            data.add(toCsvLine(line));
        }
        return data;
    }

    /**
     * A null value becomes an empty field, any other value passes through FormatUtil.csvField, and
     * the results are joined with commas.
     */
    private static String toCsvLine(List<?> values) {
        List<String> escaped = new ArrayList<>();
        for (Object v : values) {
            escaped.add(v == null ? "" : FormatUtil.csvField(v));
        }
        return Joiner.on(",").join(escaped);
    }

    /**
     * Records the ids of visible columns in display order; this is the list initColumnSort takes
     * to restore the layout.
     */
    @Override
    public WindowParam getParamEntity() {
        WindowParam windowParam = new WindowParam();
        List<String> columnSortList = new ArrayList<>();
        for(TableColumn<TransactionDetailProperty,?> column:tableView.getColumns()){
            if(column.isVisible()){
                columnSortList.add(column.getId());
            }
        }
        windowParam.setColumnSortList(columnSortList);
        return windowParam;
    }

    @Override
    public String name() {
        return StageWindow.TRANSACTION_TV.name();
    }

    /**
     * Re-runs every cell's updateItem, which re-reads portfolio names and instrument price scales
     * looked up inside the cells.
     */
    public void refreshTable(){
        tableView.refresh();
    }

}
