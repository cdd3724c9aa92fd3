/*
 * Shows the order manager's orders in a table, narrows them with a row of filter controls, and
 * lets the user cancel one or all orders from a row menu. start() wraps the order list in a
 * FilteredList and a SortedList bound to the table's sort order. It then wires every control so a
 * change writes its value into windowParam and, unless loading is set, calls filter() to rebuild
 * the tab title and the row predicate. open() hands a saved OrderDetailWindowParam to loadParam,
 * which replays it into the controls with loading set and then filters once; getParamEntity()
 * returns that same object with the visible column ids added. start() must run before filter() is
 * reached, because it creates filteredList.
 */
package com.dalvadex.client.controller;

import com.dalvadex.client.core.BaseDialogController;
import com.dalvadex.client.core.FXMLDialog;
import com.dalvadex.client.manager.OrderManager;
import com.dalvadex.client.manager.UserDataManager;
import com.dalvadex.client.model.OrderType;
import com.dalvadex.client.model.ViewOrderTypeEnum;
import com.dalvadex.client.model.convert.ConverterFactory;
import com.dalvadex.client.model.convert.OrdStatusConverter;
import com.dalvadex.client.model.convert.PortfolioConverter;
import com.dalvadex.client.model.convert.StrategyTypeConverter;
import com.dalvadex.client.model.convert.UserConverter;
import com.dalvadex.client.model.user.PortfolioProperty;
import com.dalvadex.client.model.view.OrderProperty;
import com.dalvadex.client.model.window.OrderDetailWindowParam;
import com.dalvadex.client.model.window.WindowParam;
import com.dalvadex.client.util.ComponentColumnUtil;
import com.dalvadex.client.util.DelayTaskHelper;
import com.dalvadex.client.util.FRTask;
import com.dalvadex.client.util.FXUtil;
import com.dalvadex.client.util.GUIUtils;
import com.dalvadex.client.util.IDCell;
import com.dalvadex.client.util.PortfolioChangeListener;
import com.dalvadex.client.util.TableViewUtils;
import com.dalvadex.common.messages.ChineseOrdType;
import com.dalvadex.common.messages.MicCode;
import com.dalvadex.common.messages.OrdStatus;
import com.dalvadex.common.messages.OrderOrQuote;
import com.dalvadex.common.messages.PositionEffect;
import com.dalvadex.common.messages.Side;
import com.dalvadex.common.messages.StrategyType;
import com.dalvadex.common.messages.TimeInForce;
import com.dalvadex.common.model.dto.UserDto;
import com.dalvadex.common.util.NumberUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Bounds;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.util.Callback;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * Column layout is saved and restored under the key "order_" plus the parent dialog controller's
 * name, by setParentDialog, the custom table menu and the column list listener. Of the portfolio
 * callbacks, only a rename has an effect.
 */
public class OrderDetailController extends BaseDialogController implements PortfolioChangeListener{
    private final static Logger LOGGER = LoggerFactory.getLogger(LoginController.class);

    @FXML
    public ComboBox<PortfolioProperty> portfolio;

    @FXML
    public TextField contract;

    @FXML
    public ComboBox<String> exchangeCB;

    @FXML
    public TextField underlying;

    @FXML
    public ComboBox<OrdStatus> status;

    @FXML
    public TableView<OrderProperty> orderTable;

    /**
     * Untyped column whose cells come from IDCell in initTableCellFactory.
     */
    @FXML
    public TableColumn id;

    @FXML
    public TableColumn<OrderProperty, Integer> portfolioCol;

    @FXML
    public TableColumn<OrderProperty, OrdStatus> ordStatusCol;

    @FXML
    public TableColumn<OrderProperty, Long> transactionTimeCol;

    @FXML
    public TableColumn<OrderProperty, OrderOrQuote> orderOrQuoteCol;

    @FXML
    public TableColumn<OrderProperty, Double> percentageCumQtyCol;

    @FXML
    public TableColumn<OrderProperty, Side> sideCol;

    @FXML
    public TableColumn<OrderProperty, PositionEffect> positionEffectCol;

    @FXML
    public TableColumn<OrderProperty, ChineseOrdType> chineseOrdTypeCol;

    @FXML
    public TableColumn<OrderProperty, StrategyType> strategyTypeCol;

    @FXML
    public ComboBox<UserDto> user;

    public ComboBox<StrategyType> strategyType;

    /**
     * Public and unannotated like strategyType; it offers every ViewOrderTypeEnum value, which
     * filter() turns into a time-in-force match.
     */
    public ComboBox<ViewOrderTypeEnum> orderType;

    //表横向滚动条实例
    private ScrollBar horizontalBar = null;

    @Resource
    private UserDataManager userDataManager;

    @Resource
    private OrderManager orderManager;

    /**
     * Portfolio choices for the combo box; the user listener replaces its predicate so only
     * portfolios fitting the selected user stay visible.
     */
    private FilteredList<PortfolioProperty> portfolioFiltedList;
    /**
     * View over the order manager's list whose predicate is replaced by filter(); the table shows
     * it through a SortedList. It is created in start(), so it is null before then.
     */
    private FilteredList<OrderProperty> filteredList;

    /**
     * Exchange choices as MicCode names; filter() converts the selection back with
     * MicCode.valueOf, so only exact enum names may be added.
     */
    private final ObservableList<String> exchangeList = FXCollections.observableArrayList();

    /**
     * Collects the current filter values for saving. The listeners write into it, and loadParam
     * swaps in the saved object, so later writes land in that object.
     */
    private OrderDetailWindowParam windowParam = new OrderDetailWindowParam();

    /**
     * Set once the table first gets a non-zero size, so the custom column menu is added only one
     * time.
     */
    private AtomicBoolean initWidthListener = new AtomicBoolean();

    /**
     * Set on the first layout-bounds change so the scroll bar lookup runs only once.
     */
    private AtomicBoolean inited = new AtomicBoolean();

    /**
     * Flips after each scroll nudge so the next nudge goes the other way and the bar returns to
     * where it was.
     */
    private AtomicBoolean scrollSide = new AtomicBoolean();

    /**
     * True only while loadParam replays saved values; listeners then just record values and skip
     * filter(), which loadParam calls once at the end.
     */
    private AtomicBoolean loading = new AtomicBoolean();

    /**
     * Hands a tiny scroll bar nudge to DelayTaskHelper under the ORDER_MOVE_BAR task type with the
     * value 200. It does nothing until start() has found the horizontal bar.
     */
    private void moveHorizontalBar() {
        if (horizontalBar != null) {
            DelayTaskHelper.put(DelayTaskHelper.TaskType.ORDER_MOVE_BAR, 200, () -> {
                try {
                    if (horizontalBar != null) {
                        // The sign alternates: a value of 0.5 becomes 0.5001 on one call and goes
                        // back to 0.5 on the next, so the visible offset doesn't drift.
                        double step = scrollSide.get() ? .0001 : -0.0001;
                        // The bar is a scene node, so its value is changed on the FX application
                        // thread. The toggle below runs at once on the calling thread, before that
                        // queued update.
                        Platform.runLater(() -> horizontalBar.setValue(horizontalBar.getValue() + step));
                        scrollSide.set(!scrollSide.get());
                    }
                } catch (Exception e) {
                    // Exceptions raised while scheduling the nudge are printed and not rethrown.
                    e.printStackTrace();
                }
            });
        }
    }

    @Override
    public void start() {
        super.start();
        // Wraps the shared list without copying it. With no predicate set, every order is shown
        // until filter() installs one.
        filteredList = new FilteredList<>(orderManager.getOrderPropList());
        SortedList<OrderProperty> sortedList = new SortedList<>(filteredList);
        orderTable.setItems(sortedList);
        // Binding the comparator makes column header clicks sort the filtered rows without
        // reordering the order manager's list.
        sortedList.comparatorProperty().bind(orderTable.comparatorProperty());
        // Every sub-change in a batch, such as an add followed by a removal, requests its own
        // scroll nudge.
        filteredList.addListener((ListChangeListener<OrderProperty>) change -> {
            while (change.next()) {
                moveHorizontalBar();
            }
        });

        orderTable.layoutBoundsProperty().addListener((observable, oldValue, newValue) -> {
            // compareAndSet lets only the first layout change do the CSS lookup of the table's
            // scroll bars. A vertical bar found there is skipped.
            if (inited.compareAndSet(false, true)) {
                //获取横向滚动条
                Set<Node> scrollBars = orderTable.lookupAll(".scroll-bar");
                for (Node node : scrollBars) {
                    ScrollBar bar = (ScrollBar) node;
                    if (bar.getOrientation() == Orientation.HORIZONTAL) {
                        horizontalBar = bar;
                    }
                }
            }
        });

        // The user listener below treats portfolios with id 0 or user id 0 as the catch-all
        // choices in this list.
        portfolioFiltedList = new FilteredList<>(userDataManager.getPortfolioPropertyWithAllList());
        portfolio.setItems(portfolioFiltedList);
        portfolio.setConverter(new PortfolioConverter());
        // The portfolio is selected before its onAction handler is attached, so this choice
        // triggers no filter.
        portfolio.getSelectionModel().selectFirst();

        // NULL_VAL is moved to index 0 so that selectFirst below picks it, and filter() treats
        // NULL_VAL as no status restriction. The other values keep enum order.
        List<OrdStatus> ordStatus = new ArrayList<>();
        for(OrdStatus ordStatus1: OrdStatus.values()) {
            if(ordStatus1 == OrdStatus.NULL_VAL) ordStatus.add(0, ordStatus1);
            else ordStatus.add(ordStatus1);
        }

        status.getItems().addAll(ordStatus);
        status.setConverter(new OrdStatusConverter());
        status.getSelectionModel().selectFirst();

        // NULL_VAL goes first for the same reason: it is the default, and filter() treats it as
        // any exchange.
        exchangeList.addAll(MicCode.NULL_VAL.name(), MicCode.XDCE.name(), MicCode.XZCE.name(), 
        				MicCode.XINE.name(),MicCode.XSGE.name(),MicCode.CCFX.name());
        exchangeCB.setItems(exchangeList);
        exchangeCB.setConverter(ConverterFactory.getExchangeConverter());
        exchangeCB.getSelectionModel().selectFirst();

        // Fires when the selected portfolio changes. The id is stored even while loading, so the
        // saved param follows the choice.
        portfolio.setOnAction((event) -> {
            if (portfolio.getSelectionModel() != null
                    && portfolio.getSelectionModel().getSelectedItem() != null) {
                windowParam.setPortfolioId(portfolio.getSelectionModel().getSelectedItem().getId());
                if (!loading.get()) {
                    filter();
                }
            }
        });

        //用户选择框变化事件监听
        user.setItems(userDataManager.getTradeUsersWithAll());
        user.setConverter(new UserConverter());
        // Fires on every selection change, including select calls made by open() and loadParam. A
        // null selection is ignored.
        user.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                windowParam.setUserId(newValue.getUserId());

                //如果选择所有用户，则组合下拉框中只有一个所有组合的选项
                if (newValue.getUserId() == 0) {
                    portfolioFiltedList.setPredicate(k -> k.getUserId() == 0);
                } else { //否则显示所有组合和在用户名下的组合
                    // For example, with user 7 selected, the list keeps portfolio id 0 plus every
                    // portfolio owned by user 7.
                    portfolioFiltedList.setPredicate(k -> k.getId() == 0 || k.getUserId() == newValue.getUserId());
                }

                if (!loading.get()) { //不是加载UI
                    // Outside loading, the portfolio resets to the first visible entry, then the
                    // table is refiltered for the new user.
                    portfolio.getSelectionModel().select(0);
                    filter();
                } else if (windowParam.getPortfolioId() > 0) { //加载UI
                    // While loading, the saved portfolio is reselected after the list has been
                    // narrowed for the restored user.
                    portfolio.getSelectionModel().select(userDataManager.getPortfolioProperty(windowParam.getPortfolioId()));
                }
            }
        });
        // Fixed strategy choices with NULL_VAL first as the default meaning no strategy filter.
        // OPTION_MARKET_MAKING isn't offered; filter() matches it under BASE_TRADING.
        strategyType.setItems(FXCollections.observableArrayList(
                StrategyType.NULL_VAL, StrategyType.BASE_TRADING, StrategyType.ELECTRONIC_EYE,
                StrategyType.RSP, StrategyType.PORTFOLIO_HEDGE, StrategyType.Manual, StrategyType.TRADE_ADJUSTMENT, StrategyType.CLOSE_LOCK_POSITION, StrategyType.UNKNOWN_TYPE));
        strategyType.setConverter(new StrategyTypeConverter());
        strategyType.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<StrategyType>() {
            @Override
            public void changed(ObservableValue<? extends StrategyType> observable, StrategyType oldValue, StrategyType newValue) {
                if (newValue != null) {
                    //不是加载UI
                    if (!loading.get()) {
                        filter();
                    }
                    // The value is saved after filter(), which reads the combo box itself rather
                    // than windowParam.
                    windowParam.setStrategyType(newValue);
                }
            }
        });
        // Selecting after the listener is attached fires it now: loading is false, so filter()
        // runs during start() and windowParam receives NULL_VAL.
        strategyType.getSelectionModel().selectFirst();

        orderType.setConverter(ConverterFactory.getViewOrderTypeConvert());
        orderType.getItems().addAll(ViewOrderTypeEnum.values());
        orderType.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<ViewOrderTypeEnum>() {
            @Override
            public void changed(ObservableValue<? extends ViewOrderTypeEnum> observable, ViewOrderTypeEnum oldValue, ViewOrderTypeEnum newValue) {
                if(newValue != null) {
                    //不是加载UI
                    if (!loading.get()) {
                        filter();
                    }
                    windowParam.setViewOrderTypeEnum(newValue);
                }
            }
        });
        // Selecting the first ViewOrderTypeEnum value fires the listener just attached, so
        // filter() runs again here.
        orderType.getSelectionModel().selectFirst();
        
        // This handler filters before storing the value; filter() reads the combo box directly, so
        // the order doesn't change the result.
        exchangeCB.setOnAction((event) -> {
        	//不是加载UI
            if (!loading.get()) {
                filter();
            }
            windowParam.setExchange(exchangeCB.getSelectionModel().getSelectedItem());

        });

        underlying.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                if(!oldValue.equals(newValue)) {
	            	// The text is stored in windowParam so getParamEntity can save it and
	            	// loadParam can restore it.
	            	windowParam.setUnderlying(underlying.getText());
	            	//不是加载UI
	            	if (!loading.get()) {
	            		filter();
	            	}
                }
            }
        });

        contract.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
            	if(!oldValue.equals(newValue)) {
	            	// The contract text drives the product id match in filter(), where commas,
	            	// semicolons or spaces separate several patterns.
	            	windowParam.setContract(contract.getText());
	            	//不是加载UI
	            	if (!loading.get()) {
	            		filter();
	            	}
            	}
            }
        });

        status.setOnAction((event) -> {
            // The status is stored first, then the table is refiltered from the combo box value.
            windowParam.setOrdStatus(status.getSelectionModel().getSelectedItem());
            //不是加载UI
            if (!loading.get()) {
                filter();
            }
        });

        initTableCellFactory();

        orderTable.setTableMenuButtonVisible(true);
        // Each row gets its own context menu, and its cancel item acts on the table's current
        // selection.
        orderTable.setRowFactory( column -> {
            TableRow<OrderProperty> row = new TableRow<>();
            final ContextMenu contextMenu = new ContextMenu();
            final MenuItem removeMenuItem = new MenuItem(resourceBundle.getString("CancelOrder"));
            final MenuItem removeAllMenuItem = new MenuItem(resourceBundle.getString("CancelAllOrder"));
            final MenuItem autoFitColumnSizeMenuItem = new MenuItem(resourceBundle.getString("autoFitColumnSize"));
            autoFitColumnSizeMenuItem.setOnAction(event -> FXUtil.runLaterOnApplicationThread(() -> GUIUtils.autoFitTable(orderTable)));
            removeMenuItem.setOnAction(event -> {
                // The selection is read inside call(), when the task runs in the background;
                // nothing is sent if no row is selected at that point.
                Task<Void> task = new FRTask<Void>() {
                    @Override
                    protected Void call() {
                        OrderProperty orderProperty = orderTable.getSelectionModel().getSelectedItem();
                        if (orderProperty != null) {
                            orderManager.onOrderCancelRequest(orderProperty.getOrderUuid());
                        }
                        return null;
                    }
                };
                processEngine.runAsyncOnBackground(task);
            });
            // cancelAllOrder receives no filter values or selection, so the visible rows don't
            // limit what it is asked to cancel.
            removeAllMenuItem.setOnAction(event -> {
                Task<Void> task = new FRTask<Void>() {
                    @Override
                    protected Void call() {
                        orderManager.cancelAllOrder();
                        return null;
                    }
                };
                processEngine.runAsyncOnBackground(task);
            });
            contextMenu.getItems().addAll(removeMenuItem, removeAllMenuItem, autoFitColumnSizeMenuItem);

            // Empty rows get no menu, so right-clicking below the last order shows nothing.
            row.contextMenuProperty().bind(Bindings.when(row.emptyProperty()).then((ContextMenu) null)
                    .otherwise(contextMenu));
            return row;
        });

        // Any click on the table calls the base onProductSelect; getSelectProduct below reports
        // the selected row's product id.
        orderTable.setOnMouseClicked(event -> onProductSelect());

        orderTable.layoutBoundsProperty().addListener((observable, oldValue, newValue) -> {
            // Matches only the change from a 0 by 0 size to a non-zero one: 0x0 to 800x0 counts,
            // while 800x600 to 900x600 doesn't. NumberUtil.isEq compares the doubles.
            if (NumberUtil.isEq(oldValue.getWidth(), 0.0d) && NumberUtil.isEq(oldValue.getHeight(), 0.0d) && (!NumberUtil.isEq(newValue.getWidth(), 0.0d) || !NumberUtil.isEq(newValue.getHeight(), 0.0d))) {
                //初始化宽度变为非初始化，添加自定义列菜单，筛选列
                if (initWidthListener.compareAndSet(false, true)) {
                    // The menu is added on a later FX pulse; its callback saves the column layout
                    // under the same key that setParentDialog restores from.
                    Platform.runLater(() -> {
                        TableViewUtils.addCustomTableMenu(orderTable, () -> ComponentColumnUtil.saveColumns(orderTable, "order_" + parentDialog.getController().name()));
                    });
                }
            }
        });

        // Reordering, adding or removing columns saves the layout. Before a parent dialog is set
        // there is no key, so nothing is saved.
        orderTable.getColumns().addListener((ListChangeListener<? super TableColumn<OrderProperty, ?>>) observable -> {
            if (parentDialog != null) {
                ComponentColumnUtil.saveColumns(orderTable, "order_" + parentDialog.getController().name());
            }
        });
    }

    @Override
    protected String getSelectProduct() {
        // Falls back to the base class when no row is selected.
        OrderProperty orderProperty = orderTable.getSelectionModel().getSelectedItem();
        if(orderProperty != null) {
            return orderProperty.getProductId();
        }
        return super.getSelectProduct();
    }

    @Override
    public void setParentDialog(FXMLDialog dialog) {
        super.setParentDialog(dialog);
        if (parentDialog != null) {
            // Restores the saved columns under the same key that the column listener and the
            // custom menu save to.
            ComponentColumnUtil.setColumns(orderTable, "order_" + parentDialog.getController().name());
        }
    }

    /**
     * Installs a renderer per column. Each renderer centers its text and clears it for empty
     * cells, which matters because cells are reused while scrolling.
     */
    private void initTableCellFactory() {

        id.setCellFactory(new IDCell<OrderProperty>());

        portfolioCol.setCellFactory(new Callback<TableColumn<OrderProperty, Integer>, TableCell<OrderProperty, Integer>>() {
            @Override public TableCell<OrderProperty, Integer> call(TableColumn<OrderProperty, Integer> p) {
                TableCell<OrderProperty, Integer> tc = new TableCell<OrderProperty, Integer>() {
                    @Override protected void updateItem(Integer item, boolean empty) {
                        super.updateItem(item, empty);
                        if (! empty && item != null) {
                            // The column holds a portfolio id, which is looked up for its name; an
                            // unknown id shows blank text.
                            PortfolioProperty portfolio = userDataManager.getPortfolioProperty(item);
                            if(portfolio != null) {
                                setText(portfolio.getName());
                            } else {
                                setText(null);
                            }
                        } else {
                            setText(null);
                            setGraphic( null );
                        }
                    }
                };
                tc.setAlignment( Pos.CENTER );
                return tc;
            }
        });

        ordStatusCol.setCellFactory(new Callback<TableColumn<OrderProperty, OrdStatus>, TableCell<OrderProperty, OrdStatus>>() {
            @Override public TableCell<OrderProperty, OrdStatus> call(TableColumn<OrderProperty, OrdStatus> p) {
                TableCell<OrderProperty, OrdStatus> tc = new TableCell<OrderProperty, OrdStatus>() {
                    @Override protected void updateItem(OrdStatus item, boolean empty) {
                        super.updateItem(item, empty);
                        if (! empty && item != null) {
                            // The text is localized using the enum name as the key;
                            // ResourceBundle.getString throws MissingResourceException when a name
                            // has no entry.
                            setText(resourceBundle.getString(item.name()));
                        } else {
                            setText(null);
                        }
                    }
                };
                tc.setAlignment( Pos.CENTER );
                return tc;
            }
        });

        transactionTimeCol.setCellFactory(column -> {
            TableCell<OrderProperty, Long> tc = new TableCell<OrderProperty, Long>() {
                @Override protected void updateItem(Long item, boolean empty) {
                    super.updateItem(item, empty);
                    if (! empty) {
                        // Null or 0 shows empty text. Any other value is read by Joda DateTime as
                        // epoch milliseconds in the default time zone.
                        if (item != null && item != 0) {
                            setText(new DateTime(item).toString("yyyy-MM-dd HH:mm:ss"));
                        } else {
                            setText("");
                        }
                    } else {
                        setText(null);
                        setGraphic( null );
                    }
                }
            };
            tc.setAlignment( Pos.CENTER );
            return tc;
        });

        orderOrQuoteCol.setCellFactory((column) -> {
            TableCell<OrderProperty, OrderOrQuote> tc = new TableCell<OrderProperty, OrderOrQuote>() {
                @Override protected void updateItem(OrderOrQuote item, boolean empty) {
                    super.updateItem(item, empty);
                    if (! empty) {
                        // A filled row with no value shows an empty string rather than null text.
                        if (item == null) {
                            setText("");
                        } else {
                            String orderQuoteTypeValue = resourceBundle.getString(item.name());
                            setText(orderQuoteTypeValue);
                        }
                    } else {
                        setText(null);
                        setGraphic( null );
                    }
                }
            };
            tc.setAlignment( Pos.CENTER );
            return tc;
        });

        percentageCumQtyCol.setCellFactory(new Callback<TableColumn<OrderProperty, Double>, TableCell<OrderProperty, Double>>() {
            @Override public TableCell<OrderProperty, Double> call(TableColumn<OrderProperty, Double> p) {
                TableCell<OrderProperty, Double> tc = new TableCell<OrderProperty, Double>() {
                    @Override protected void updateItem(Double item, boolean empty) {
                        super.updateItem(item, empty);
                        if (! empty && item != null) {
                            // The percentage also needs the order quantity, so the whole order is
                            // taken from the row; the cell value gives only the numerator.
                            TableRow tr = super.getTableRow();
                            if(tr != null) {
                                OrderProperty order = super.getTableRow().getItem();
                                if (order != null) {
                                    // The result is truncated toward zero: a value of 3 with an
                                    // order quantity of 7 gives 300 / 7 = 42.857, shown as "42%".
                                    setText(((int) (item * 100 / order.getOrderQty())) + "%");
                                }
                            }else{
                                setText(null);
                                setGraphic( null );
                            }
                        }else {
                            setText(null);
                            setGraphic( null );
                        }
                    }
                };
                tc.setAlignment( Pos.CENTER );
                return tc;
            }
        });

        sideCol.setCellFactory(new Callback<TableColumn<OrderProperty, Side>, TableCell<OrderProperty, Side>>() {
            @Override public TableCell<OrderProperty, Side> call(TableColumn<OrderProperty, Side> p) {
                TableCell<OrderProperty, Side> tc = new TableCell<OrderProperty, Side>() {
                    @Override protected void updateItem(Side item, boolean empty) {
                        super.updateItem(item, empty);
                        if (! empty && item != null) {
                            // BUY gets one background style and every other side gets another.
                            if (item == Side.BUY) {
                                setStyle("-fx-background-color:#FFCECE;-fx-border-width:0.3;");
                            } else {
                                setStyle("-fx-background-color:#CCFDBC;-fx-border-width:0.3;");
                            }

                            setText(resourceBundle.getString(item.name()));
                        } else {
                            setText(null);
                            setGraphic( null );
                            // The style is cleared for empty cells so a reused cell doesn't keep a
                            // side's background.
                            setStyle(null);
                        }
                    }
                };
                tc.setAlignment( Pos.CENTER );
                return tc;
            }
        });

        positionEffectCol.setCellFactory(new Callback<TableColumn<OrderProperty, PositionEffect>, TableCell<OrderProperty, PositionEffect>>() {
            @Override public TableCell<OrderProperty, PositionEffect> call(TableColumn<OrderProperty, PositionEffect> p) {
                TableCell<OrderProperty, PositionEffect> tc = new TableCell<OrderProperty, PositionEffect>() {
                    @Override protected void updateItem(PositionEffect item, boolean empty) {
                        super.updateItem(item, empty);
                        if (! empty && item != null) {
                            setText(resourceBundle.getString(item.name()));
                        } else {
                            setText(null);
                            setGraphic( null );
                        }
                    }
                };
                tc.setAlignment( Pos.CENTER );
                return tc;
            }
        });

        chineseOrdTypeCol.setCellFactory(new Callback<TableColumn<OrderProperty, ChineseOrdType>, TableCell<OrderProperty, ChineseOrdType>>() {
            @Override public TableCell<OrderProperty, ChineseOrdType> call(TableColumn<OrderProperty, ChineseOrdType> p) {
                TableCell<OrderProperty, ChineseOrdType> tc = new TableCell<OrderProperty, ChineseOrdType>() {
                    @Override protected void updateItem(ChineseOrdType item, boolean empty) {
                        super.updateItem(item, empty);
                        if (! empty && item != null) {
                            // The enum's value is used as an id into the order manager's order
                            // types. That type's key is shown, or blank text if the id is unknown.
                            OrderType orderType = orderManager.getOrderTypeById(item.value());
                            setText(orderType == null ? null : orderType.getKey());
                        } else {
                            setText(null);
                            setGraphic(null);
                        }
                    }
                };
                tc.setAlignment( Pos.CENTER );
                return tc;
            }
        });

        strategyTypeCol.setCellFactory(column -> {
            TableCell<OrderProperty, StrategyType> tc = new TableCell<OrderProperty, StrategyType>() {
                @Override protected void updateItem(StrategyType item, boolean empty) {
                    super.updateItem(item, empty);
                    if (! empty && item != null) {
                        setText(resourceBundle.getString(item.name()));
                    } else {
                        setText(null);
                    }
                }
            };
            tc.setAlignment( Pos.CENTER );
            return tc;
        });
    }

    /**
     * Reads the controls on the FX thread. It builds the tab title from every active criterion
     * joined by "-", then replaces the table predicate on orderExecutor. For example, user u1,
     * portfolio p1 and a status gives "u1-p1-<status text>". With no criterion, the
     * "OrderManagement" text is used.
     */
    public void filter() {
        StringBuilder titelBuilder = new StringBuilder();
        // The selections are captured into final locals so the predicate lambda can use them; the
        // predicate never reads the controls itself.
        final UserDto userDto = user.getSelectionModel().getSelectedItem();
        if(userDto != null) {
            titelBuilder.append(userDto.getUserName()).append("-");
        }

        final PortfolioProperty portfolioProperty = portfolio.getSelectionModel().getSelectedItem();
        if(portfolioProperty != null) {
            titelBuilder.append(portfolioProperty.getName()).append("-");
        }

        OrdStatus ordStatus = status.getSelectionModel().getSelectedItem();
        if(ordStatus != null && ordStatus != OrdStatus.NULL_VAL) {
            titelBuilder.append(resourceBundle.getString(ordStatus.name())).append("-");
        }
        
        String exchange = exchangeCB.getSelectionModel().getSelectedItem();
        // An exchange is added to the title only when there is a real selection index and the name
        // isn't NULL_VAL.
        if(exchangeCB.getSelectionModel().getSelectedIndex() >=0 && StringUtils.isNotEmpty(exchange) && !exchange.equals(MicCode.NULL_VAL.name())) {
            titelBuilder.append(resourceBundle.getString(exchange)).append("-");
        }

        final String underlyingFilter = underlying.getText();
        if(!StringUtils.isEmpty(underlyingFilter))
        {
            titelBuilder.append(underlyingFilter).append("-");
        }

        final String productIdStr = contract.getText();
        if(StringUtils.isNotEmpty(productIdStr)) {
            titelBuilder.append(productIdStr).append("-");
        }

        final StrategyType strategyTypeSelected = strategyType.getSelectionModel().getSelectedItem();
        if(strategyTypeSelected != null && strategyTypeSelected != StrategyType.NULL_VAL) {
            titelBuilder.append(resourceBundle.getString(strategyTypeSelected.name())).append("-");
        }

        final ViewOrderTypeEnum selOrderType = orderType.getSelectionModel().getSelectedItem();
        if(selOrderType != null && selOrderType != ViewOrderTypeEnum.NULL_VAL) {
            titelBuilder.append(resourceBundle.getString(selOrderType.name())).append("-");
        }

        if(titelBuilder.length() == 0) {
            titelBuilder.append(resourceBundle.getString("OrderManagement"));
        }else{
            // Drops only the trailing "-" left after the last criterion.
            titelBuilder.replace(titelBuilder.length()-1, titelBuilder.length(), "");
        }
        // The title update is queued for the FX application thread.
        FXUtil.runLaterOnApplicationThread(()->{tab.setText(titelBuilder.toString());});

        // orderPropList changes on orderExecutor, so the predicate is replaced there too.
        orderExecutor.execute(() -> {
            filteredList.setPredicate((s) -> {
                boolean result = true;

                // User id 0 stands for all users and adds no restriction.
                if (userDto != null && userDto.getUserId() > 0) {
                    result = userDto.getUserId() == s.getUserId();
                }

                // A portfolio id of 0 likewise adds no restriction.
                if (portfolioProperty != null) {
                    int portfolioId = portfolioProperty.getId();
                    if (portfolioId > 0) {
                        result = portfolioId == s.getPortfolioId();
                    }
                }

                if(StringUtils.isNotEmpty(exchange)) {
                	// valueOf throws IllegalArgumentException for a string that isn't a MicCode
                	// name; exchangeList holds only such names.
                	MicCode micCode = MicCode.valueOf(exchange);
                    if (micCode != MicCode.NULL_VAL) {
                        result = result && (micCode == s.getMicCode());
                    }
                }
                
                // The whole text is first matched as a substring of the product id. Otherwise it
                // is split on comma, semicolon or space and a row matches if any non-empty piece is a
                // substring. For example, "IF,IC" keeps products containing IF or IC. Text without
                // a separator gets only the first check.
                if (StringUtils.isNotEmpty(productIdStr)) {
                    boolean check = false;

                    if (s.getProductId().contains(productIdStr)) {
                        check = true;
                    } else {
                        //过滤条件中包含分隔符,需要逐个判断
                        String[] productIdAry = productIdStr.split("[,; ]");
                        if (productIdAry.length != 1) {
                            for (String productIdSp : productIdAry) {
                                // Adjacent separators produce empty pieces: "IF, IC" splits into
                                // "IF", "" and "IC". An empty piece would match every product, so
                                // it is skipped.
                                if (!productIdSp.isEmpty() && s.getProductId().contains(productIdSp)) {
                                    check = true;
                                    break;
                                }
                            }
                        }
                    }
                    result = result && check;
                }

                if (ordStatus != null && ordStatus != OrdStatus.NULL_VAL) {
                    result = result && s.getOrdStatus() == ordStatus;
                }

                if(strategyTypeSelected != null && strategyTypeSelected != StrategyType.NULL_VAL) {
                    // BASE_TRADING also keeps OPTION_MARKET_MAKING rows; every other type matches
                    // only itself.
                    result = result && (s.getStrategyType() == strategyTypeSelected
                            || (strategyTypeSelected == StrategyType.BASE_TRADING && s.getStrategyType() == StrategyType.OPTION_MARKET_MAKING));
                }

                if(selOrderType != null && selOrderType != ViewOrderTypeEnum.NULL_VAL) {
                    if(selOrderType == ViewOrderTypeEnum.IOC) {
                        result = result && s.getTimeInForce() == TimeInForce.FILL_AND_KILL;
                    }else if(selOrderType == ViewOrderTypeEnum.FOK) {
                        result = result && s.getTimeInForce() == TimeInForce.FILL_OR_KILL;
                    }else{
                        // Any other choice besides NULL_VAL keeps only rows whose time in force is
                        // neither FILL_AND_KILL nor FILL_OR_KILL.
                        result = result && (s.getTimeInForce() != TimeInForce.FILL_AND_KILL && s.getTimeInForce() != TimeInForce.FILL_OR_KILL);
                    }
                }

                return result;
            });
        });
    }

    @Override
    public WindowParam getParamEntity() {
        // Only visible columns are recorded, in their current table order. loadParam later hides
        // every column missing from this list and sorts the rest by it.
        List<String> columnSortList = new ArrayList<>();
        for(TableColumn<OrderProperty, ?> column : orderTable.getColumns()) {
            if (column.isVisible()) {
                columnSortList.add(column.getId());
            }
        }
        windowParam.setColumnSortList(columnSortList);
        return windowParam;
    }

    @Override
    @SafeVarargs
    public final <T> void open(StringBuilder stringBuilder, T... param) {
        super.open(stringBuilder, param);
        if (param != null && param.length > 0) {
            // The first argument must be an OrderDetailWindowParam; any other type fails the cast.
            loadParam((OrderDetailWindowParam) param[0]);
        }

        // With no user restored, the first entry is selected here. Loading is false by now, so the
        // user listener resets the portfolio and calls filter().
        if (user.getSelectionModel().getSelectedIndex() == -1) {
            user.getSelectionModel().select(0);
        }

    }

    private void loadParam(OrderDetailWindowParam windowParam) {
        if (windowParam == null) {
            return;
        }

        // The saved object is swapped in before loading starts, so the listeners, which still
        // write their values while loading, fill this saved object.
        this.windowParam = windowParam;
        try {
            // While this flag is set, listeners record values but skip filter(); the finally block
            // clears it even if restoring throws.
            loading.set(true);
            // The user is restored first, because its listener narrows the portfolio list and
            // reselects the saved portfolio.
            if (windowParam.getUserId() > 0) {
                user.getSelectionModel().select(userDataManager.getTradeUser(windowParam.getUserId()));
            } else {
                user.getSelectionModel().select(0);
            }

            if (StringUtils.isNotEmpty(windowParam.getExchange())) {
            	exchangeCB.getSelectionModel().select(windowParam.getExchange());
            }

            if (StringUtils.isNotEmpty(windowParam.getUnderlying())) {
            	underlying.textProperty().set(windowParam.getUnderlying());
            }

            if (StringUtils.isNotEmpty(windowParam.getContract())) {
            	contract.textProperty().set(windowParam.getContract());
            }

            if (windowParam.getOrdStatus() != null) {
                status.getSelectionModel().select(windowParam.getOrdStatus());
            }

            if (windowParam.getStrategyType() != null) {
                // Picks the choice equal to the saved type, or null when the saved type isn't
                // among the choices.
                strategyType.getSelectionModel().select(strategyType.getItems().stream().filter(k -> k == windowParam.getStrategyType()).findFirst().orElse(null));
            }

            if(windowParam.getViewOrderTypeEnum() != null) {
                orderType.getSelectionModel().select(orderType.getItems().stream().filter(k -> k == windowParam.getViewOrderTypeEnum()).findFirst().orElse(null));
            }

            List<String> columnSortList = windowParam.getColumnSortList();
            if(!CollectionUtils.isEmpty(columnSortList)){
                //设置列的隐藏与显示
                for(TableColumn<OrderProperty, ?> column : orderTable.getColumns()){
                    // A column is shown exactly when its id was saved.
                    column.setVisible(columnSortList.contains(column.getId()));
                }

                //重新设置列的顺序
                orderTable.getColumns().sort((o1, o2) -> {
                    return ComponentColumnUtil.columnSort(columnSortList, o1.getId(), o2.getId());
                });
            }

            // This is the only filter() call during loading. The predicate is built later on
            // orderExecutor from the control values read here.
            filter();

        } finally {
            loading.set(false);
        }
    }

    @Override
    public void closeWindow() {
        super.closeWindow();
    }

    @Override
    public void onPortfolioAdded(PortfolioProperty portfolioProperty) {

    }

    @Override
    public void onPortfolioRemoved(PortfolioProperty portfolioProperty) {

    }

    @Override
    public void onPortfolioNameChange(PortfolioProperty portfolioProperty) {
        PortfolioProperty portfolioSelected = portfolio.getSelectionModel().getSelectedItem();
        // Compared by identity: only the currently selected property instance updates the prompt
        // text and the tab title.
        if(portfolioSelected == portfolioProperty) {
            // Rows are matched by portfolio id, so the rename changes only the prompt and title
            // text, although filter() also reinstalls the predicate.
            portfolio.setPromptText(portfolioProperty.getName());
            filter();
        }
    }
}
