/*
 * Runs a price-ladder order dialog that works on one instrument at a time. onProductSelected loads
 * the instrument, subscribes to its top of book, fills the table with QuickOrderManager's rows
 * from highest to lowest price, and resets the marker maps and follow mode. onPxChange receives
 * fresh last, high and low prices, moves the high and low markers, and restyles the cached price
 * cells directly instead of refreshing the table. Clicking a bid or ask size cell sends a new
 * order and clicking an own-order cell cancels orders; both run as background tasks, while the
 * arrow buttons switch to a neighbouring strike, expiry, maturity or product class. The follow
 * buttons bind followPrice to the last, bid or ask price so the ladder scrolls with it, and
 * closeWindow unsubscribes and syncs the manager with the products still loaded in other quick
 * order dialogs.
 */
package com.dalvadex.client.module.quickorder;

import javafx.scene.control.skin.TableViewSkin;
import javafx.scene.control.skin.VirtualFlow;
import com.dalvadex.client.config.PersonalityConfig;
import com.dalvadex.client.controls.SpinnerValueFactoryExtend;
import com.dalvadex.client.core.BaseDialogController;
import com.dalvadex.client.core.FXMLDialog;
import com.dalvadex.client.engine.view.MarketDataHelper;
import com.dalvadex.client.manager.OrderManager;
import com.dalvadex.client.manager.PositionManager;
import com.dalvadex.client.model.Order;
import com.dalvadex.client.model.OrderType;
import com.dalvadex.client.model.convert.OrderTypeConverter;
import com.dalvadex.client.model.convert.PortfolioConverter;
import com.dalvadex.client.model.user.PortfolioProperty;
import com.dalvadex.client.model.view.PositionProperty;
import com.dalvadex.client.model.view.TopOfBookProperty;
import com.dalvadex.client.util.DelayTaskHelper;
import com.dalvadex.client.util.FRTask;
import com.dalvadex.client.util.FXUtil;
import com.dalvadex.client.util.InstrumentUtil;
import com.dalvadex.common.messages.ChineseOrdType;
import com.dalvadex.common.messages.PositionEffect;
import com.dalvadex.common.messages.PriceSelect;
import com.dalvadex.common.messages.PutOrCall;
import com.dalvadex.common.messages.Side;
import com.dalvadex.common.model.dto.ProductDataDto;
import com.dalvadex.common.service.product.InstrumentManager;
import com.dalvadex.common.util.NumberUtil;

import it.unimi.dsi.fastutil.doubles.Double2ObjectArrayMap;
import it.unimi.dsi.fastutil.doubles.Double2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.objects.Object2DoubleArrayMap;
import it.unimi.dsi.fastutil.objects.Object2DoubleMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectArrayMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectMap;
import it.unimi.dsi.fastutil.objects.ObjectArraySet;
import it.unimi.dsi.fastutil.objects.ObjectSet;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.Observable;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Skin;
import javafx.scene.control.Spinner;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.paint.Color;
import javafx.util.Callback;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.textfield.TextFields;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QuickOrderController extends BaseDialogController {
    private final static Logger logger = LoggerFactory.getLogger(QuickOrderController.class);
    public TableView<QuickOrderProperty> fastTradingTV;
    public TextField productId;
    public Label netPos;
    public Button cancelBidOrder;
    public Button cancelAskOrder;
    @FXML
    public SplitPane splitPane;

    @FXML
    public CheckBox confirmation;
    @FXML
    public CheckBox link;
    @FXML
    public Button lastFind;
    @FXML
    public Button bidFind;
    @FXML
    public Button askFind;

    /**
     * Puts the Call and Put radio buttons in one group so that selecting one deselects the other.
     */
    private ToggleGroup callPutGroup = new ToggleGroup();
    public RadioButton selectCall;
    public RadioButton selectPut;

    @FXML
    public ComboBox<PortfolioProperty> portfolio;
    @FXML
    public ComboBox<OrderType> quoteType;
    @FXML
    public Button up;
    @FXML
    public Button left;
    @FXML
    public Button right;
    @FXML
    public Button down;
    @FXML
    public Spinner qty;
    @FXML
    public Spinner step;

    @FXML
    public Button qty0;
    @FXML
    public Button qty1;
    @FXML
    public Button qty2;
    @FXML
    public Button qty3;
    @FXML
    public Button qty4;

    /**
     * Last price, rounded to the product's price scale, as of the latest ladder redraw. The price
     * cell factory highlights the row equal to it, and a value of 0 or less means no row is
     * highlighted. onPxChange compares against it to skip redraws, and onProductSelected seeds it
     * from the top of book.
     */
    private double lastLastPx;

    /**
     * Backing list of the ladder table; it is cleared and refilled with the manager's rows on
     * every product switch.
     */
    private ObservableList<QuickOrderProperty> fastTradingDataList = FXCollections.observableArrayList();
    private final ObservableList<OrderType> quoteTypeList = FXCollections.observableArrayList();

    @Resource
    private OrderManager orderManager;
    @Resource
    private MarketDataHelper marketDataHelper;
    @Resource
    private QuickOrderManager quickOrderManager;
    @Resource
    private PositionManager positionManager;

    /**
     * Id of the product whose top of book is currently subscribed, or null before the first
     * subscription. onPxChange ignores updates for any other id, and action, addOrder and
     * cancelOrder resolve the instrument or order product from it.
     */
    private String subscribedProductId = null;
    /**
     * Top-of-book source of the loaded product, read by priceSelect and findPrice. A follow button
     * click does nothing while it is null.
     */
    private TopOfBookProperty topOfBookProperty;

    private ProductDataDto productDataDto;

    /**
     * Preset quantities, shown on and applied by the qty0 to qty4 buttons by position.
     */
    private static int QTYS[] = {1, 5, 10, 20, 100};
    /**
     * Cells of the priceType and fastPrice columns that have displayed a real price, kept so
     * onPxChange can restyle them without a table refresh. Both sets are emptied in
     * onProductSelected, and cells add themselves back on their next updateItem.
     */
    private ObjectSet<TableCell> priceTypeTableCell = new ObjectArraySet<>();
    private ObjectSet<TableCell> priceTableCell = new ObjectArraySet<>();
    /**
     * Virtual flow of the table skin, captured when the skin is set. findPrice reads the visible
     * row indexes from it and skips scrolling while it is null.
     */
    private VirtualFlow flow;
    /**
     * Shared background for whichever follow button is active.
     */
    private static Background GREEN_BG = new Background(new BackgroundFill(Color.GREEN, null, null));
    /**
     * Active follow mode, or null when following is off. The backgrounds of the three find buttons
     * are bound to it.
     */
    private ObjectProperty<PriceSelect> auto = new SimpleObjectProperty<>();;
    /**
     * Bound to the followed top-of-book price; every change triggers findPrice so the ladder keeps
     * that price in view.
     */
    private DoubleProperty followPrice = new SimpleDoubleProperty();

    /**
     * Marker lookups in both directions: price2TypeMap gives the set of markers on a rounded
     * price, and type2PriceMap gives the price each marker sits on. The two are kept in step so a
     * moving marker can be removed from its old price. C, S and O are set once per product, while
     * H and L move with onPxChange.
     */
    private Double2ObjectMap<ObjectSet<PriceType>> price2TypeMap = new Double2ObjectArrayMap<>();
    private Object2DoubleMap<PriceType> type2PriceMap = new Object2DoubleArrayMap<>();
    /**
     * One shared bold, coloured label per marker kind. A JavaFX node can have only one parent, so
     * adding a label to one cell's box takes it out of any other cell that showed it.
     */
    private Object2ObjectMap<PriceType, Label> type2Labels = new Object2ObjectArrayMap<PriceType, Label>() {
        {
            put(PriceType.C, new Label() {
                {
                    setText(PriceType.C.name());
                    setTextFill(Color.GRAY);
                    setStyle("-fx-font-weight: bold");
                }
            });

            put(PriceType.S, new Label() {
                {
                    setText(PriceType.S.name());
                    setTextFill(Color.GOLD);
                    setStyle("-fx-font-weight: bold");
                }
            });

            put(PriceType.O, new Label() {
                {
                    setText(PriceType.O.name());
                    setTextFill(Color.BLUE);
                    setStyle("-fx-font-weight: bold");
                }
            });

            put(PriceType.H, new Label() {
                {
                    setText(PriceType.H.name());
                    setTextFill(Color.INDIANRED);
                    setStyle("-fx-font-weight: bold");
                }
            });

            put(PriceType.L, new Label() {
                {
                    setText(PriceType.L.name());
                    setTextFill(Color.GREEN);
                    setStyle("-fx-font-weight: bold");
                }
            });
        }
    };

    /**
     * Cell factory for the fastPrice column. It prints the price and paints the cell yellow when
     * the price equals lastLastPx, so the row of the last trade stands out.
     */
    private final Callback<TableColumn<QuickOrderProperty, ?>, TableCell<QuickOrderProperty, ?>> priceCallBack = column -> {
        TableCell<QuickOrderProperty, Double> treeTableCell = new TableCell<QuickOrderProperty, Double>() {
            @Override
            protected void updateItem(Double item, boolean empty) {
                super.updateItem(item, empty);
                if (!empty) {
                    if (item == null || Double.isNaN(item)) {
                        setText(null);
                        setStyle(DEFAULT);
                        setGraphic(null);
                    } else {
                        setText(item.toString());
                        TableRow row = getTableRow();
                        // A cell not yet attached to a row gets the default style.
                        if (row != null) {
                            double prevLastPx = lastLastPx;
                            if (prevLastPx > 0 && NumberUtil.isEq(item, prevLastPx)) {
                                setStyle(YELLOW);
                            } else {
                                setStyle(DEFAULT);
                            }
                        } else {
                            setStyle(DEFAULT);
                        }
                        // Registers the cell so onPxChange can restyle it when the last price
                        // moves; because this is a set, repeated updates do not add the cell
                        // twice.
                        priceTableCell.add(this);
                    }
                } else {
                    setText(null);
                    setStyle(DEFAULT);
                    setGraphic(null);
                }
            }
        };
        treeTableCell.setAlignment(Pos.CENTER);
        treeTableCell.setStyle(DEFAULT);
        return treeTableCell;
    };

    /**
     * Cell factory for the priceType column, which shows a marker label next to the row's price.
     * The outer box holds an inner right-aligned box that grows to fill the width, and onPxChange
     * relies on that inner box being child 0 of the graphic.
     */
    private final Callback<TableColumn<QuickOrderProperty, ?>, TableCell<QuickOrderProperty, ?>> priceTypeCallBack = column -> {
        TableCell<QuickOrderProperty, Double> treeTableCell = new TableCell<QuickOrderProperty, Double>() {
            final HBox hbox = new HBox(2);
            final HBox types = new HBox(1);

            {
                hbox.setAlignment(Pos.CENTER_LEFT);
                hbox.setPadding(new Insets(0,2,0,2));

                types.setAlignment(Pos.CENTER_RIGHT);
                hbox.getChildren().addAll(types);
                HBox.setHgrow(types, Priority.ALWAYS);
            }

            @Override
            protected void updateItem(Double item, boolean empty) {
                super.updateItem(item, empty);
                if (!empty) {
                    if (item == null || Double.isNaN(item)) {
                        setGraphic(null);
                    } else {
                        // Looks up markers by the exact price value. Stored prices are rounded to
                        // the product's scale, so a row price matches only if it carries the same
                        // rounding. Only the first marker in the set's iteration order is shown,
                        // for example when the close and settlement prices are equal.
                        ObjectSet<PriceType> priceTypes = price2TypeMap.getOrDefault(item, null);
                        types.getChildren().clear();
                        if (priceTypes != null) {
                            for (Iterator<PriceType> iterator = priceTypes.iterator(); iterator.hasNext(); ) {
                                PriceType priceType = iterator.next();
                                types.getChildren().add(type2Labels.get(priceType));
                                break;
                            }
                        }
                        setGraphic(hbox);
                        priceTypeTableCell.add(this);
                    }
                } else {
                    setGraphic(null);
                }
            }
        };
        treeTableCell.setAlignment(Pos.CENTER);
        treeTableCell.setStyle(DEFAULT);
        return treeTableCell;
    };

    /**
     * Base cell style; YELLOW adds the background of the last-trade row to the same border and
     * font.
     */
    protected static final String DEFAULT = "-fx-border-color: black;-fx-border-width:0.3;-fx-font-size: 11";
    protected static final String YELLOW = "-fx-background-color:yellow;-fx-border-color: black;-fx-border-width:0.3;-fx-font-size: 11";

    /**
     * The table columns and cell factories are set up first, then listeners and buttons, then the
     * spinners. The title carries no product until onProductSelected adds one.
     */
    @Override
    public void start() {
        super.start();
        initFastTradingTV();
        initButtons();
        initSpinners();
        // Uses the localized dialog name.
        dialog.setTitle(resourceBundle.getString("litumOrder"));
    }

    private void initSpinners(){
        // The qty factory is kept in a local variable because the step field's listener below
        // changes its step amount.
        SpinnerValueFactoryExtend.DoubleSpinnerFactory factory = new SpinnerValueFactoryExtend.DoubleSpinnerFactory(1, 10000, 1,3,0);
        qty.setValueFactory(factory);
        qty.setEditable(true);
        // The up and down arrow keys in the editable text field step the quantity the same way the
        // spinner arrows do.
        qty.getEditor().setOnKeyPressed(event -> {
            if(event.getCode() == KeyCode.UP){
                qty.increment();
            }else if(event.getCode() == KeyCode.DOWN){
                qty.decrement();
            }
        });
        step.setValueFactory(new SpinnerValueFactoryExtend.DoubleSpinnerFactory(1, 10000, 3,1,0));
        step.setEditable(true);
        // Each edit of the step field becomes the qty factory's amount to step by. For example,
        // typing 5 makes one qty increment move 1 to 6.
        step.getEditor().textProperty().addListener((ChangeListener<String>) (observable, oldValue, newValue) -> {
            if(newValue != null){
                try {
                    factory.setAmountToStepBy(Integer.valueOf(newValue));
                } catch (NumberFormatException e) {
                    // Text that is not a whole number keeps the previous step size.
                }
            }
        });
    }

    /**
     * Rounds the three prices to the product's scale and moves the H and L markers. If the last
     * price moved, it then rewrites the marker labels and highlight styles of every cached cell
     * still attached to a row. Example: an old high of 101.0 and a new high of 102.0 removes H
     * from the set at 101.0, drops that key once the set is empty, and adds H to the set at 102.0.
     */
    public void onPxChange(String productId, double lastPx, double highPx, double lowPx) {
        // Updates for any product other than the subscribed one are dropped. productId must not be
        // null.
        if (!productId.equals(subscribedProductId)) {
            return;
        }
        int priceScale = productDataDto.getPriceScale();
        lastPx = NumberUtil.getDouble(lastPx, priceScale);
        highPx = NumberUtil.getDouble(highPx, priceScale);
        lowPx = NumberUtil.getDouble(lowPx, priceScale);

        // Before any high or low has been stored, getDouble returns the map's default return
        // value, so the removals below find nothing unless a marker set sits on that price.
        double oldHighPrice = NumberUtil.getDouble(type2PriceMap.getDouble(PriceType.H), priceScale);
        double oldLowPrice = NumberUtil.getDouble(type2PriceMap.getDouble(PriceType.L), priceScale);

        ObjectSet<PriceType> oldHighPriceTypes = price2TypeMap.get(oldHighPrice);
        if (oldHighPriceTypes != null) {
            oldHighPriceTypes.remove(PriceType.H);
            if (oldHighPriceTypes.isEmpty()) {
                price2TypeMap.remove(oldHighPrice);
            }
        }

        ObjectSet<PriceType> oldLowPriceTypes = price2TypeMap.get(oldLowPrice);
        if (oldLowPriceTypes != null) {
            oldLowPriceTypes.remove(PriceType.L);
            if (oldLowPriceTypes.isEmpty()) {
                price2TypeMap.remove(oldLowPrice);
            }
        }

        // The new high and low are added after the old entries are cleared, so an unchanged high
        // is simply removed and added back at the same key.
        price2TypeMap.computeIfAbsent(highPx, k -> new ObjectArraySet<>()).add(PriceType.H);
        price2TypeMap.computeIfAbsent(lowPx, k -> new ObjectArraySet<>()).add(PriceType.L);

        type2PriceMap.put(PriceType.H, highPx);
        type2PriceMap.put(PriceType.L, lowPx);

        // Nothing to redraw while the last price has not moved
        if (lastLastPx > 0 && Math.abs(lastPx - lastLastPx) < 1E-8) {
            // The marker changes above stay in the maps and appear on the next redraw or the next
            // cell update.
            return;
        }

        // Rewrites the marker labels of the cached priceType cells from the current maps, skipping
        // cells that are detached from a row or have no item.
        for (Iterator<TableCell> iterator = priceTypeTableCell.iterator(); iterator.hasNext(); ) {
            TableCell tableCell = iterator.next();
            if (tableCell.getTableRow() == null) {
                continue;
            }
            QuickOrderProperty qop = (QuickOrderProperty) tableCell.getTableRow().getItem();
            if (qop == null) {
                continue;
            }
            ObjectSet<PriceType> priceTypes = price2TypeMap.getOrDefault(qop.getFastPrice(), null);
            Node node = tableCell.getGraphic();
            if (node != null) {
                // Child 0 of the cell graphic is the inner types box built in priceTypeCallBack.
                HBox types = (HBox) ((HBox) node).getChildren().get(0);
                types.getChildren().clear();
                if (priceTypes != null) {
                    for (Iterator<PriceType> iterator1 = priceTypes.iterator(); iterator1.hasNext(); ) {
                        PriceType priceType = iterator1.next();
                        types.getChildren().add(type2Labels.get(priceType));
                        break;
                    }
                }
            }
        }


        // Moves the yellow highlight: the cached cell whose row price equals the new last price
        // gets YELLOW, and every other cached cell gets DEFAULT.
        for (Iterator<TableCell> iterator = priceTableCell.iterator(); iterator.hasNext(); ) {
            TableCell tableCell = iterator.next();
            if (tableCell.getTableRow() == null) {
                continue;
            }
            QuickOrderProperty qop = (QuickOrderProperty) tableCell.getTableRow().getItem();
            if (qop == null) {
                continue;
            }
            if (NumberUtil.isEq(qop.getFastPrice(), lastPx)) {
                tableCell.setStyle(YELLOW);
            } else {
                tableCell.setStyle(DEFAULT);
            }
        }
        // Stored only after a redraw, so the early return above keeps the previous value for the
        // next comparison.
        lastLastPx = lastPx;
    }

    /**
     * Marker kinds shown beside prices. C, S and O come from the instrument's previous close,
     * prior settlement and open in onProductSelected; H and L come from onPxChange's high and low.
     */
    enum PriceType {
        C, S, O, H, L
    }

    /**
     * Directions of the four arrow buttons, handled in action.
     */
    enum Action {
        UP,
        DOWN,
        LEFT,
        RIGHT;
    }

    /**
     * Switches to a neighbouring instrument of the loaded one and reloads through
     * onProductSelected. For options, UP and DOWN move to the next lower or higher strike with the
     * same expiry and call/put side, and LEFT and RIGHT move to the previous or next expiry at the
     * nearest strike. For futures, UP and DOWN move between maturities of the same product group,
     * and LEFT and RIGHT move between product classes of the same exchange at the nearest
     * maturity. Any other instrument kind does nothing.
     */
    private void action(Action action) {
        // With no product loaded there is nothing to move from.
        if (StringUtils.isEmpty(subscribedProductId)) {
            return;
        }
        ProductDataDto product = InstrumentManager.getInstrument(subscribedProductId);
        if (action == Action.UP || action == Action.DOWN) {
            if (product.isOption()) {
                ProductDataDto target = null;
                List<ProductDataDto> options = new ArrayList<>();
                // The candidates share the underlying, maturity and put/call side of the current
                // option, and are then sorted by ascending strike.
                List<ProductDataDto> req = InstrumentManager.getOptions2(product.getUnderlying2());
                for (ProductDataDto p : req) {
                    if (p.getMaturityDate() == product.getMaturityDate() && p.getPutOrCall() == product.getPutOrCall()) {
                        options.add(p);
                    }
                }
                options.sort(Comparator.comparing(ProductDataDto::getStrikePrice));
                for (int i = 0; i < options.size(); i++) {
                    ProductDataDto option = options.get(i);
                    if (option.getProductId().equals(product.getProductId())) {
                        if (action == Action.UP) {
                            // Neighbours are clamped to the ends of the list, so at the lowest
                            // strike UP picks the current option itself, and the check below turns
                            // that into no change. Example: with strikes 2900, 3000 and 3100 and
                            // 3000 loaded, UP gives 2900 and DOWN gives 3100.
                            target = options.get(Math.max(i - 1, 0));
                        } else {
                            target = options.get(Math.min(i + 1, options.size() - 1));
                        }
                        break;
                    }
                }

                if (target != null && !target.getProductId().equals(product.getProductId())) {
                    productId.setText(target.getProductId());
                    // Passes the selected portfolio's id only when the selected index is above 0,
                    // otherwise 0. onProductSelected treats 0 as keeping the current selection, or
                    // picking a default when nothing is selected.
                    int portfolioId = portfolio.getSelectionModel().getSelectedIndex() > 0 ? portfolio.getSelectionModel().getSelectedItem().getId() : 0;
                    onProductSelected(productId.getText(), portfolioId);
                }
            } else if (product.isFuture()) {
                ProductDataDto target = null;
                List<ProductDataDto> futures = new ArrayList<>();
                futures.addAll(InstrumentManager.getFuturesByProductClass(product.getProductGroup()));
                // Futures of the same product group in ascending maturity, so UP moves to the
                // earlier maturity and DOWN to the later one.
                futures.sort(Comparator.comparing(ProductDataDto::getMaturityDate));

                for (int i = 0; i < futures.size(); i++) {
                    ProductDataDto future = futures.get(i);
                    if (future.getProductId().equals(product.getProductId())) {
                        if (action == Action.UP) {
                            target = futures.get(Math.max(i - 1, 0));
                        } else {
                            target = futures.get(Math.min(i + 1, futures.size() - 1));
                        }
                        break;
                    }
                }

                if (target != null && !target.getProductId().equals(product.getProductId())) {
                    productId.setText(target.getProductId());
                    int portfolioId = portfolio.getSelectionModel().getSelectedIndex() > 0 ? portfolio.getSelectionModel().getSelectedItem().getId() : 0;
                    onProductSelected(productId.getText(), portfolioId);
                }
            }

        } else if (action == Action.LEFT || action == Action.RIGHT) {
            if (product.isOption()) {
                // Expiries listed for the option's underlying, in ascending order. LEFT takes the
                // earlier one and RIGHT the later one, clamped at the ends.
                List<Integer> maturityDates = new ArrayList<>();
                maturityDates.addAll(InstrumentManager.getMaturityDateByUnderlying(product.getUnderlying()));
                maturityDates.sort(Comparator.naturalOrder());
                Integer targetMaturityDate = null;
                for (int i = 0; i < maturityDates.size(); i++) {
                    Integer maturityDate = maturityDates.get(i);
                    if (maturityDate == product.getMaturityDate()) {
                        if (action == Action.LEFT) {
                            targetMaturityDate = maturityDates.get(Math.max(i - 1, 0));
                        } else {
                            targetMaturityDate = maturityDates.get(Math.min(i + 1, maturityDates.size() - 1));
                        }
                        break;
                    }
                }

                // A clamped result equal to the current expiry means there is nowhere to move.
                if (targetMaturityDate != null && targetMaturityDate != product.getMaturityDate()) {
                    List<ProductDataDto> options = new ArrayList<>();
                    List<ProductDataDto> req = InstrumentManager.getInstrumentByUnderlyingAndMonth(product.getUnderlying(), targetMaturityDate);
                    for (ProductDataDto p : req) {
                        if (p.getPutOrCall() == product.getPutOrCall()) {
                            options.add(p);
                        }
                    }
                    // Orders the target expiry's options on the same side by distance from the
                    // current strike. The sort is stable, so on a tie, such as 2950 and 3050
                    // around 3000, the option the instrument manager listed first wins.
                    options.sort((o1, o2) -> {
                        double i1 = Math.abs(o1.getStrikePrice() - product.getStrikePrice());
                        double i2 = Math.abs(o2.getStrikePrice() - product.getStrikePrice());
                        return Double.compare(i1, i2);
                    });

                    ProductDataDto target = null;
                    // An expiry with no option on the same side leaves the dialog unchanged.
                    if (options.size() > 0) {
                        target = options.get(0);
                    }

                    if (target != null) {
                        productId.setText(target.getProductId());
                        int portfolioId = portfolio.getSelectionModel().getSelectedIndex() > 0 ? portfolio.getSelectionModel().getSelectedItem().getId() : 0;
                        onProductSelected(productId.getText(), portfolioId);
                    }

                }

            } else if (product.isFuture()) {
                // Product classes traded on the same exchange, in natural string order. LEFT and
                // RIGHT pick the neighbour of the current product group, clamped at the ends.
                List<String> productClasses = new ArrayList<>();
                productClasses.addAll(InstrumentManager.getProductClassesByExchange(product.getMicCode()));
                productClasses.sort(Comparator.naturalOrder());
                String targetProductClasses = null;

                for (int i = 0; i < productClasses.size(); i++) {
                    String productClass = productClasses.get(i);
                    if (productClass.equals(product.getProductGroup())) {
                        if (action == Action.LEFT) {
                            targetProductClasses = productClasses.get(Math.max(i - 1, 0));
                        } else {
                            targetProductClasses = productClasses.get(Math.min(i + 1, productClasses.size() - 1));
                        }
                    }
                }

                if (targetProductClasses != null && !targetProductClasses.equals(product.getProductGroup())) {
                    List<ProductDataDto> futures = new ArrayList<>();
                    futures.addAll(InstrumentManager.getFuturesByProductClass(targetProductClasses));
                    // Picks the future in the target class whose maturity value is closest to the
                    // current one, by absolute difference.
                    futures.sort((o1, o2) -> {
                        int i1 = Math.abs(o1.getMaturityDate() - product.getMaturityDate());
                        int i2 = Math.abs(o2.getMaturityDate() - product.getMaturityDate());
                        return Integer.compare(i1, i2);
                    });

                    ProductDataDto target = null;
                    if (futures.size() > 0) {
                        target = futures.get(0);
                    }

                    if (target != null) {
                        productId.setText(target.getProductId());
                        int portfolioId = portfolio.getSelectionModel().getSelectedIndex() > 0 ? portfolio.getSelectionModel().getSelectedItem().getId() : 0;
                        onProductSelected(productId.getText(), portfolioId);
                    }

                }

            }
        }
    }

    /**
     * Wires every control except the table and the spinners. Product entry, the call/put toggles
     * and the arrow buttons all end in onProductSelected; the quantity presets, cancel-all buttons
     * and follow buttons act on the product already loaded.
     */
    private void initButtons() {
        // Suggestions are the ids of every instrument that is not an index. A chosen suggestion
        // loads that product with no explicit portfolio.
        TextFields.bindAutoCompletion(productId, InstrumentManager.getInstruments().stream().filter(k -> !k.isIDX()).map(ProductDataDto::getProductId).collect(Collectors.toList()))
                .setOnAutoCompleted(event -> {
                    String product = (String) event.getCompletion();
                    if (product != null) {
                        // The load goes to DelayTaskHelper under the QUICK_ORDER_PRODUCT task type
                        // with a delay argument of 100, then back to the FX thread through
                        // Platform.runLater, where control changes must happen. The task reads the
                        // field text when it runs, not the completion value.
                        DelayTaskHelper.put(DelayTaskHelper.TaskType.QUICK_ORDER_PRODUCT, 100, () ->
                                Platform.runLater(() -> onProductSelected(productId.getText(), 0)));
                    }
                });

        productId.setOnKeyReleased(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                // Pressing Enter loads the typed id through the same task type as an
                // autocompletion.
                DelayTaskHelper.put(DelayTaskHelper.TaskType.QUICK_ORDER_PRODUCT, 100, () ->
                        Platform.runLater(() -> onProductSelected(productId.getText(), 0)));
            }
        });

        // Colours the net position red when positive, green when negative and black at zero; the
        // text is parsed as a whole number.
        netPos.textProperty().addListener((Observable observable) -> {
            int netPosInt = Integer.parseInt(netPos.getText().trim());
            if (netPosInt > 0) {
                netPos.setTextFill(Color.RED);
            } else if (netPosInt < 0) {
                netPos.setTextFill(Color.GREEN);
            } else {
                netPos.setTextFill(Color.BLACK);
            }
        });

        quoteType.setItems(quoteTypeList);
        quoteType.setConverter(new OrderTypeConverter(resourceBundle));

        // Uses the user's portfolio list. When that list changes while nothing is selected and a
        // product is loaded, the default portfolio for the product's underlying is selected.
        portfolio.setItems(userDataManager.getPortfolioPropertyList());
        portfolio.setConverter(new PortfolioConverter());
        portfolio.getItems().addListener((ListChangeListener<PortfolioProperty>) c -> {
            if (portfolio.getSelectionModel().getSelectedIndex() == -1 && productDataDto != null) {
                portfolio.getSelectionModel().select(userDataManager.getDefaultPortfolioProperty(productDataDto.getUnderlying()));
            }
        });
        // Changing the portfolio rebinds the net position label to that portfolio's position.
        portfolio.getSelectionModel().selectedItemProperty().addListener((ChangeListener<PortfolioProperty>) (observable, oldValue, newValue) -> bingNetPosition());

        selectCall.setToggleGroup(callPutGroup);
        selectPut.setToggleGroup(callPutGroup);

        // onProductSelected sets these toggles itself after the switch. Because the loaded product
        // is then a call, this guard stops the listener from switching again.
        selectCall.selectedProperty().addListener((Observable observable) -> {
            // This switches only when a put is loaded, finding the call with the same underlying,
            // maturity and strike.
            if (selectCall.isSelected() && productDataDto.isOption() && productDataDto.getPutOrCall() == PutOrCall.PUT.value()) {
                // Inside this listener, productId and productDataDto are locals that shadow the
                // fields; they hold the matching call's int id and its instrument, which is loaded
                // with portfolio 0.
                int productId = InstrumentUtil.getInstrumentByUnderlyingMonthStrikePutOrCall(productDataDto.getUnderlying(),
                        productDataDto.getMaturityDate(), productDataDto.getStrikePrice(), PutOrCall.CALL.value());
                ProductDataDto productDataDto = InstrumentManager.getInstrument(productId);
                if (productDataDto != null) {
                    onProductSelected(productDataDto.getProductId(), 0);
                }
            }
        });

        // Mirror of the call listener: selecting Put while a call is loaded switches to the put
        // with the same underlying, maturity and strike.
        selectPut.selectedProperty().addListener((Observable observable) -> {
            if (selectPut.isSelected() && productDataDto.isOption() && productDataDto.getPutOrCall() == PutOrCall.CALL.value()) {
                int productId = InstrumentUtil.getInstrumentByUnderlyingMonthStrikePutOrCall(productDataDto.getUnderlying(),
                        productDataDto.getMaturityDate(), productDataDto.getStrikePrice(), PutOrCall.PUT.value());
                ProductDataDto productDataDto = InstrumentManager.getInstrument(productId);
                if (productDataDto != null) {
                    onProductSelected(productDataDto.getProductId(), 0);
                }
            }
        });

        up.setOnMouseClicked(event -> action(Action.UP));
        down.setOnMouseClicked(event -> action(Action.DOWN));
        left.setOnMouseClicked(event -> action(Action.LEFT));
        right.setOnMouseClicked(event -> action(Action.RIGHT));

        qty0.setText(String.valueOf(QTYS[0]));
        // The qty factory holds doubles, so each preset is cast before it is set.
        qty0.setOnMouseClicked(event -> qty.getValueFactory().setValue((double) QTYS[0]));

        qty1.setText(String.valueOf(QTYS[1]));
        qty1.setOnMouseClicked(event -> qty.getValueFactory().setValue((double) QTYS[1]));

        qty2.setText(String.valueOf(QTYS[2]));
        qty2.setOnMouseClicked(event -> qty.getValueFactory().setValue((double) QTYS[2]));

        qty3.setText(String.valueOf(QTYS[3]));
        qty3.setOnMouseClicked(event -> qty.getValueFactory().setValue((double) QTYS[3]));

        qty4.setText(String.valueOf(QTYS[4]));
        qty4.setOnMouseClicked(event -> qty.getValueFactory().setValue((double) QTYS[4]));

        // These buttons cancel every order on one side of the product, while a click on an
        // own-order row cancels only at that row's price.
        cancelBidOrder.setOnMouseClicked(event -> cancelOrder(Side.BUY, true));
        cancelAskOrder.setOnMouseClicked(event -> cancelOrder(Side.SELL, true));
        bindPriceButton(lastFind, PriceSelect.LAST_PRICE);
        bindPriceButton(bidFind, PriceSelect.BID_PRICE);
        bindPriceButton(askFind, PriceSelect.ASK_PRICE);
        // Each move of the followed price re-centres lazily: findPrice without force scrolls only
        // when the price row is at or beyond the visible edges. runLater defers the scroll to the
        // FX thread.
        followPrice.addListener((observable, oldValue, newValue) -> Platform.runLater(() -> findPrice(auto.get())));
        // Order confirmation starts switched on.
        confirmation.setSelected(true);
    }

    /**
     * Makes a button toggle follow mode for one price source and shows it green with white text
     * while that mode is active. The background binding is installed only once the skin exists, so
     * the button's own background can be captured first and restored when the mode is off.
     */
    private void bindPriceButton(Button button, PriceSelect priceSelect) {
        button.skinProperty().addListener(new ChangeListener<Skin>() {
            @Override
            public void changed(ObservableValue<? extends Skin> observable, Skin oldSkin, Skin newSkin) {
                if (newSkin == null) {
                    return;
                }
                AtomicReference<Background> defaultBackground = new AtomicReference<>();
                defaultBackground.set(button.getBackground());
                // While this binding is in place, the background cannot be set elsewhere. It
                // recomputes whenever auto changes, and the text colour is set as a side effect of
                // that computation.
                button.backgroundProperty().bind(new ObjectBinding<Background>() {
                    {
                        super.bind(auto);
                    }

                    @Override
                    protected Background computeValue() {
                        if (auto.get() == priceSelect) {
                            button.setStyle("-fx-text-fill:white;");
                            return GREEN_BG;
                        } else {
                            button.setStyle("-fx-text-fill:black;");
                            return defaultBackground.get();
                        }
                    }
                });
            }
        });

        button.setOnMouseClicked(event -> {
            if (topOfBookProperty == null) {
                return;
            }
            // Clicking another mode switches to it. Clicking the active mode unbinds followPrice
            // and sets auto to null, which returns every follow button to its default look.
            if (auto.get() != priceSelect) {
                priceSelect(priceSelect);
            } else {
                followPrice.unbind();
                auto.set(null);
            }
        });
    }

    /**
     * Binds followPrice to the chosen top-of-book price, records the mode and centres the ladder
     * on that price once. A null mode falls back to LAST_PRICE, so onProductSelected, which passes
     * the current auto, turns following back on with the last price even if the user had switched
     * it off. topOfBookProperty must be set.
     */
    private void priceSelect(PriceSelect priceSelect) {
        if (priceSelect == null) {
            priceSelect = PriceSelect.LAST_PRICE;
        }
        switch (priceSelect) {
            case LAST_PRICE:
                followPrice.bind(topOfBookProperty.lastPxProperty());
                break;
            case BID_PRICE:
                followPrice.bind(topOfBookProperty.bidPriceProperty());
                break;
            case ASK_PRICE:
                followPrice.bind(topOfBookProperty.offerPriceProperty());
                break;
        }
        auto.set(priceSelect);
        // The forced call centres the ladder now; later price moves go through the followPrice
        // listener without force.
        findPrice(auto.get(), true);
    }

    /**
     * Binds the net position label to the loaded product's position in the selected portfolio. The
     * old binding is removed first, so with no portfolio selected or no position found the label
     * stays unbound and keeps its last text.
     */
    private void bingNetPosition() {
        if (StringUtils.isEmpty(productId.getText())) {
            return;
        }
        netPos.textProperty().unbind();
        PortfolioProperty portfolioProperty = portfolio.getSelectionModel().getSelectedItem();
        if (portfolioProperty != null) {
            PositionProperty positionProperty = positionManager.getPositionProperty(userDataManager.getUserId(), portfolioProperty.getId(), productId.getText());
            if (positionProperty != null) {
                netPos.textProperty().bind(new StringBinding() {
                    {
                        super.bind(positionProperty.netPositionProperty());
                    }

                    @Override
                    protected String computeValue() {
                        return String.valueOf(positionProperty.netPositionProperty().get());
                    }
                });
            }
        }
    }

    /**
     * Reports whether the link check box is ticked; onLink ticks it.
     */
    public boolean isLink() {
        return link.isSelected();
    }

    public void onLink() {
        link.setSelected(true);
    }

    /**
     * Loads an instrument into the dialog, in this order: resolve the id (an unknown id only sets
     * the field text), show the call/put toggles for options, seed the C, S and O markers,
     * subscribe to the top of book, rebuild the ladder rows, reload the order types, pick a
     * portfolio, rebind the net position, reset the cell caches and the last price, and restart
     * following.
     */
    public void onProductSelected(String productId, int portfolioId) {
        this.productId.setText(productId);
        ProductDataDto instrument = InstrumentManager.getInstrument(productId);
        if (instrument == null) {
            return;
        }
        productDataDto = instrument;

        if (productDataDto.isOption()) {
            selectCall.setVisible(true);
            selectPut.setVisible(true);
            if (productDataDto.getPutOrCall() == PutOrCall.CALL.value()) {
                selectCall.setSelected(true);
                selectPut.setSelected(false);
            } else {
                selectCall.setSelected(false);
                selectPut.setSelected(true);
            }
        } else {
            selectCall.setVisible(false);
            selectPut.setVisible(false);
        }

        // The previous product's markers are cleared; H and L reappear only after the next
        // onPxChange for this product.
        price2TypeMap.clear();
        type2PriceMap.clear();
        int priceScale = productDataDto.getPriceScale();
        // Static prices are rounded to the product's price scale so they match the ladder's row
        // prices when used as map keys.
        double prevClosePx = NumberUtil.getDouble(productDataDto.getPrevClosePx(), priceScale);
        price2TypeMap.computeIfAbsent(prevClosePx, k -> new ObjectArraySet<>()).add(PriceType.C);
        type2PriceMap.put(PriceType.C, prevClosePx);
        double priorSettlPx = NumberUtil.getDouble(productDataDto.getPriorSettlPx(), priceScale);
        price2TypeMap.computeIfAbsent(priorSettlPx, k -> new ObjectArraySet<>()).add(PriceType.S);
        type2PriceMap.put(PriceType.S, priorSettlPx);
        double openPx = NumberUtil.getDouble(productDataDto.getOpenPx(), priceScale);
        price2TypeMap.computeIfAbsent(openPx, k -> new ObjectArraySet<>()).add(PriceType.O);
        type2PriceMap.put(PriceType.O, openPx);

        dialog.setTitle(productId + " - " + resourceBundle.getString("litumOrder"));
        // Switches the top-of-book subscription to this id; an id equal to the current
        // subscription is kept without resubscribing.
        subscribeProduct(productId);
        fastTradingDataList.clear();
        topOfBookProperty = marketDataHelper.getTopOfBook(productId);
        // The manager builds or returns the rows for this product keyed by scaled price.
        // updateQuickOrder runs before the rows are copied, and the table shows them with the
        // highest price first.
        Long2ObjectMap<QuickOrderProperty> map = quickOrderManager.getOrBuildQuickOrder(productId);
        quickOrderManager.updateQuickOrder(productId);
        fastTradingDataList.addAll(map.values().stream().sorted(Comparator.comparing(QuickOrderProperty::getFastPrice).reversed()).collect(Collectors.toList()));
        quoteTypeList.clear();
        List<OrderType> orderTypes;
        if (productDataDto.isOption()) {
            // Options first try the order types for their security type and fall back to the
            // exchange-wide list when none come back. The first type is preselected.
            orderTypes = orderManager.getOrderType(productDataDto.getMicCode().name(), productDataDto.getSecurityType());
            if (orderTypes == null) {
                orderTypes = orderManager.getOrderType(productDataDto.getMicCode().name(), null);
            }
        } else {
            orderTypes = orderManager.getOrderType(productDataDto.getMicCode().name(), null);
        }
        if (orderTypes != null && orderTypes.size() > 0) {
            quoteTypeList.addAll(orderTypes);
            quoteType.getSelectionModel().select(0);
        }

        // An explicit portfolio id selects the portfolio with that id. Otherwise the underlying's
        // default is chosen only when nothing is selected yet, so a switch with id 0 keeps the
        // current portfolio.
        if (portfolioId > 0) {
            portfolio.getSelectionModel().select(portfolio.getItems().stream().filter(k -> k.getId() == portfolioId).findFirst().orElse(null));
        } else if (StringUtils.isNotEmpty(productDataDto.getUnderlying()) && portfolio.getSelectionModel().getSelectedIndex() < 0) {
            portfolio.getSelectionModel().select(userDataManager.getDefaultPortfolioProperty(productDataDto.getUnderlying()));
        }

        bingNetPosition();
        // The cell caches are emptied because the rows changed; cells add themselves again on
        // their next update with the new prices.
        priceTableCell.clear();
        priceTypeTableCell.clear();
        // Seeding lastLastPx from the current top of book lets the highlight appear before the
        // first price update arrives.
        lastLastPx = NumberUtil.getDouble(topOfBookProperty.getLastPx(), productDataDto.getPriceScale());
        // Drops any follow binding to the previous product's top of book before priceSelect binds
        // to the new one.
        followPrice.unbind();
        priceSelect(auto.get());

    }

    /**
     * Configures the ladder table: click handling by column, cell factories chosen by column id,
     * cell selection so a click identifies one column, and a fixed column order.
     */
    private void initFastTradingTV() {
        fastTradingTV.setItems(fastTradingDataList);

        fastTradingTV.setOnSort(event -> fastTradingTV.getSelectionModel().clearSelection());

        // The flow is taken from the skin's children once a skin is set; findPrice needs it for
        // the visible row indexes.
        fastTradingTV.skinProperty().addListener((ChangeListener<Skin>) (observable, oldSkin, newSkin) -> {
            if (newSkin == null) {
                return;
            }
            TableViewSkin tvs = (TableViewSkin) newSkin;
            ObservableList kids = tvs.getChildren();
            if ((kids != null) && !kids.isEmpty()) {
                // The skin's second child is the virtual flow used for scrolling
                flow = (VirtualFlow) kids.get(1);
            }
        });

        // Primary clicks act on the focused cell's column. A bid size cell buys and an ask size
        // cell sells at the row's price, and an own-order cell cancels that side's orders at that
        // price. The selection is cleared only after these handlers have read the selected row.
        fastTradingTV.setOnMouseClicked(event -> {
            if (!event.getButton().equals(MouseButton.PRIMARY)) {
                return;
            }
            TablePosition tablePosition = fastTradingTV.getFocusModel().getFocusedCell();
            TableColumn tableColumn = tablePosition.getTableColumn();
            if (tableColumn == null || StringUtils.isEmpty(tableColumn.getId())) {
                return;
            }

            switch (tableColumn.getId()) {
                case "bidSize":
                    addOrder(Side.BUY);
                    break;
                case "askSize":
                    addOrder(Side.SELL);
                    break;
                case "myOrderBidSize":
                    cancelOrder(Side.BUY, false);
                    break;
                case "myOrderOfferSize":
                    cancelOrder(Side.SELL, false);
                    break;
            }
            fastTradingTV.getSelectionModel().clearSelection();
        });

        // Each column's id in the layout decides its value and cell factory. Both the fastPrice
        // and priceType columns read the row's fastPrice, one to print it and one to show markers.
        ObservableList<TableColumn<QuickOrderProperty, ?>> columns = fastTradingTV.getColumns();
        for (Iterator<TableColumn<QuickOrderProperty, ?>> iterator = columns.iterator(); iterator.hasNext(); ) {
            TableColumn tableColumn = iterator.next();
            switch (tableColumn.getId()) {
                case "fastPrice":
                    tableColumn.setCellValueFactory(new PropertyValueFactory<>("fastPrice"));
                    tableColumn.setCellFactory(priceCallBack);
                    break;
                case "priceType":
                    tableColumn.setCellValueFactory(new PropertyValueFactory<>("fastPrice"));
                    tableColumn.setCellFactory(priceTypeCallBack);
                    break;
                case "bidSize":
                    tableColumn.setCellValueFactory(new PropertyValueFactory<>("bidSize"));
                    tableColumn.setCellFactory(Config.bidQtyCallBack);
                    break;
                case "askSize":
                    tableColumn.setCellValueFactory(new PropertyValueFactory<>("askSize"));
                    tableColumn.setCellFactory(Config.askQtyCallBack);
                    break;
                case "myOrderOfferSize":
                    tableColumn.setCellValueFactory(new PropertyValueFactory<>("myOrderOfferSize"));
                    tableColumn.setCellFactory(Config.myQtyCallBack);
                    break;
                case "myOrderBidSize":
                    tableColumn.setCellValueFactory(new PropertyValueFactory<>("myOrderBidSize"));
                    tableColumn.setCellFactory(Config.myQtyCallBack);
                    break;

            }
        }

        fastTradingTV.setOnSort(event -> fastTradingTV.getSelectionModel().clearSelection());

        // Cell selection makes the focused cell carry a column, which the click handler switches
        // on.
        fastTradingTV.getSelectionModel().setCellSelectionEnabled(true);
        // Reordering is disabled for every column.
        for (TableColumn column : fastTradingTV.getColumns()) {
            column.setReorderable(false);
        }
    }

    /**
     * Keeps at most one top-of-book subscription for this dialog. An empty id or the id already
     * subscribed does nothing; otherwise the old id is unsubscribed before the new one is
     * subscribed and recorded.
     */
    private void subscribeProduct(String productId) {
        if (StringUtils.isEmpty(productId)) {
            return;
        }
        if (StringUtils.isNotEmpty(subscribedProductId) && productId.equals(subscribedProductId)) {
            return;
        }

        if (StringUtils.isNotEmpty(subscribedProductId)) {
            marketDataHelper.unSubscribeTopOfBook(subscribedProductId);
            subscribedProductId = null;
        }
        marketDataHelper.subscribeTopOfBook(productId);
        subscribedProductId = productId;
    }


    /**
     * Sends a new order for the given side at the selected row's price. The checks run in order
     * (row, product, portfolio, order type, quantity), and the first one that fails shows a prompt
     * and stops. With confirmation ticked, the user must approve a line such as "<product>  <side>
     * 5 @ 3500.0" for a quantity of 5.0 on the 3500.0 row.
     */
    private void addOrder(Side side) {
        QuickOrderProperty item = fastTradingTV.getSelectionModel().getSelectedItem();

        if (item == null) {
            return;
        }

        if (productDataDto == null) {
            showSystemAlert2(resourceBundle.getString("prompt"), resourceBundle.getString("PleaseSelectContract"), dialog);
            return;
        }

        if (portfolio.getSelectionModel() == null || portfolio.getSelectionModel().getSelectedIndex() < 0) {
            showSystemAlert2(resourceBundle.getString("prompt"), resourceBundle.getString("PleaseSelectPortfolio"), dialog);
            return;
        }

        if (quoteType.getSelectionModel().getSelectedIndex() < 0) {
            showSystemAlert2(resourceBundle.getString("prompt"), resourceBundle.getString("PleaseSelectQuoteType"), dialog);
            return;
        }

        if (qty.getValue() == null) {
            showSystemAlert2(resourceBundle.getString("prompt"), resourceBundle.getString("mandatory.field") + "(" + resourceBundle.getString("qty2") + ")", dialog);
            return;
        }

        if (confirmation.isSelected()) {
            String sendConfirm = productDataDto.getProductId()
                    + "  " + resourceBundle.getString(side.name())
                    + "  " + Double.valueOf(qty.getValue().toString()).intValue()
                    + " @ " + item.getFastPrice();
            if (!showAlert(resourceBundle.getString("ConfirmationOrder").toString(), sendConfirm, dialog)) {
                return;
            }
        }

        Order order = new Order();
        // The order uses the subscribed id, the row price, the quantity truncated to an int, the
        // selected order type's id as the Chinese order type, the selected portfolio, and an
        // opening position effect.
        order.setProductId(subscribedProductId);
        order.setSide(side);
        order.setPrice(item.getFastPrice());
        order.setOrderQty(((Double) qty.getValue()).intValue());
        order.setChineseOrdType(ChineseOrdType.get((short) quoteType.getSelectionModel().getSelectedItem().getId()));
        order.setPortfolioId(portfolio.getSelectionModel().getSelectedItem().getId());
        order.setPositionEffect(PositionEffect.OPEN);
        order.setMicCode(productDataDto.getMicCode());

        // Sending goes through processEngine's background runner. A non-empty result string from
        // onNewOrderSingleSend is shown as a prompt, and a failure shows the order-failed message.
        processEngine.runAsyncOnBackground(new FRTask<String>() {
            @Override
            protected String call() {
                return orderManager.onNewOrderSingleSend(order);
            }

            @Override
            protected void succeeded() {
                String result = getValue();
                if (!StringUtils.isEmpty(result)) {
                    showSystemAlert2(resourceBundle.getString("prompt"), result, dialog);
                }
            }

            @Override
            protected void failed() {
                super.failed();
                showSystemAlert2(resourceBundle.getString("prompt"), resourceBundle.getString("order.failed"), dialog);
            }
        });
    }

    /**
     * Cancels orders on one side of the loaded product: with cancelAll, every order on that side
     * (price 0 plus the all flag); otherwise, the orders at the selected row's price. The row is
     * read on the calling thread before the task starts. With no row selected, the task reports
     * success and nothing is sent. A false result or a failure shows the cancel-failed prompt.
     */
    private void cancelOrder(Side side, boolean cancelAll) {
        ProductDataDto product = InstrumentManager.getInstrument(subscribedProductId);
        if (product == null) {
            return;
        }

        QuickOrderProperty item = fastTradingTV.getSelectionModel().getSelectedItem();

        processEngine.runAsyncOnBackground(new FRTask<Boolean>() {
            @Override
            protected Boolean call() {
                if (!cancelAll) {
                    if (item == null) {
                        return true;
                    }
                    return orderManager.onOrderCancelRequest(product.getUniqueProdId(), side, item.getFastPrice(), false);
                } else {
                    return orderManager.onOrderCancelRequest(product.getUniqueProdId(), side, 0D, true);
                }
            }

            @Override
            protected void succeeded() {
                boolean result = getValue();
                if (!result) {
                    showSystemAlert2(resourceBundle.getString("prompt"), resourceBundle.getString("order.cancel.failed"), dialog);
                }
            }

            @Override
            protected void failed() {
                super.failed();
                showSystemAlert2(resourceBundle.getString("prompt"), resourceBundle.getString("order.cancel.failed"), dialog);
            }
        });
    }

    /**
     * Finds the ladder row for the chosen price source and scrolls to it, returning the row index,
     * or 0 when there is no product or no matching row. A null or unknown source uses the highest
     * of offer, bid and last. With force, the row is centred: with rows 10 to 30 visible and the
     * price on row 50, the table scrolls to row 40. Without force, it scrolls only when the row is
     * at or beyond the first or last visible row.
     */
    private int findPrice(PriceSelect priceSelect, boolean... forceCenter) {
        if (productDataDto == null) {
            return 0;
        }
        boolean force = false;
        // Without the optional argument there is no forced centring.
        if (forceCenter.length > 0) {
            force = forceCenter[0];
        }
        Long2ObjectMap<QuickOrderProperty> map = quickOrderManager.getOrBuildQuickOrder(productDataDto.getProductId());
        double indexPrice = 0;
        // Without a top of book the index price stays 0.
        if (topOfBookProperty != null) {
            if (priceSelect == PriceSelect.LAST_PRICE) {
                indexPrice = NumberUtil.getDouble(topOfBookProperty.getLastPx(), productDataDto.getPriceScale());
            } else if (priceSelect == PriceSelect.BID_PRICE) {
                indexPrice = NumberUtil.getDouble(topOfBookProperty.getBidPrice(), productDataDto.getPriceScale());
            } else if (priceSelect == PriceSelect.ASK_PRICE) {
                indexPrice = NumberUtil.getDouble(topOfBookProperty.getOfferPrice(), productDataDto.getPriceScale());
            } else {
                indexPrice = NumberUtil.getDouble(Math.max(Math.max(topOfBookProperty.getOfferPrice(), topOfBookProperty.getBidPrice()), topOfBookProperty.getLastPx()), productDataDto.getPriceScale());
            }
        }
        int index = 0;
        // PRICE_MULTIPLE is 1,000,000, so a price of 3.25 looks up row key 3,250,000. The cast truncates, so
        // the scaled price must land on a whole number to hit a row.
        if (!Double.isNaN(indexPrice)) {
            // Rows are keyed by the price scaled to a long
            QuickOrderProperty quickOrderProperty = map.get((long) (NumberUtil.getDouble(indexPrice) * QuickOrderManager.PRICE_MULTIPLE));
            // A price with no row leaves the index at 0, so any scroll goes towards the top of the
            // ladder.
            if (quickOrderProperty != null) {
                index = quickOrderProperty.getIndex();
            }

            if (flow != null && flow.getFirstVisibleCell() != null && flow.getLastVisibleCell() != null) {
                int first = flow.getFirstVisibleCell().getIndex();
                int last = flow.getLastVisibleCell().getIndex();
                if (force) {
                    // Near the top, where centring would need a negative row, no scroll happens.
                    if (index - (last - first) / 2 >= 0) {
                        fastTradingTV.scrollTo(index - (last - first) / 2);
                    }
                } else if(index <= first || index >= last) {
                    // Scrolls just far enough to bring the row into view, without centring it.
                    flow.scrollTo(index);
                }
            }
        }
        return index;
    }

    /**
     * Styles and cell factories for the size columns. Bid and ask cells differ only in colour: a
     * non-zero size gets its side's colour with black text, while a zero or empty cell keeps the
     * same background without the text fill rule.
     */
    private static class Config {
        private static final DecimalFormat qtyFormat = FXUtil.getDecimalFormatter(0);

        /**
         * RED and GREEN use the same backgrounds as BUY and SELL plus a black text fill; they
         * style non-zero bid and ask sizes.
         */
        private static final String RED = "-fx-background-color:#FFCECE;-fx-border-color: black;-fx-border-width:0.3;-fx-font-size: 11;-fx-text-fill:black;";
        private static final String GREEN = "-fx-background-color:#CCFDBC;-fx-border-color: black;-fx-border-width:0.3;-fx-font-size: 11;-fx-text-fill:black;";
        private static final String YELLOW = "-fx-background-color:#F5EF3F;-fx-border-color: black;-fx-border-width:0.3;-fx-font-size: 11";
        private static final String DEFAULT = "-fx-border-color: black;-fx-border-width:0.3;-fx-font-size: 11";

        private static final String BUY = "-fx-background-color:#FFCECE;-fx-border-color: black;-fx-border-width:0.3;-fx-font-size: 11";
        private static final String SELL = "-fx-background-color:#CCFDBC;-fx-border-color: black;-fx-border-width:0.3;-fx-font-size: 11";

        private final static Callback<TableColumn<QuickOrderProperty, ?>, TableCell<QuickOrderProperty, ?>> bidQtyCallBack = column -> getQtyCallBack(RED, BUY);

        private final static Callback<TableColumn<QuickOrderProperty, ?>, TableCell<QuickOrderProperty, ?>> askQtyCallBack = column -> getQtyCallBack(GREEN, SELL);

        /**
         * Own-order cells show their size on yellow, and stay blank with the default style at
         * zero.
         */
        private final static Callback<TableColumn<QuickOrderProperty, ?>, TableCell<QuickOrderProperty, ?>> myQtyCallBack = column -> {
            TableCell<QuickOrderProperty, Integer> treeTableCell = new TableCell<QuickOrderProperty, Integer>() {
                @Override
                protected void updateItem(Integer item, boolean empty) {
                    super.updateItem(item, empty);
                    if (!empty) {
                        if (item == 0) {
                            setText("");
                            setStyle(DEFAULT);
                        } else {
                            setText(item.toString());
                            setStyle(YELLOW);
                        }
                        setGraphic(null);
                    } else {
                        setText("");
                        setGraphic(null);
                        setStyle(DEFAULT);
                    }
                }
            };
            treeTableCell.setAlignment(Pos.CENTER);
            treeTableCell.setStyle(DEFAULT);
            return treeTableCell;
        };

        /**
         * Returns a new size cell on each call; bidQtyCallBack and askQtyCallBack call it for
         * every cell the column requests. style applies to non-zero sizes and defaultStyle to zero
         * or empty cells.
         */
        private static TableCell<QuickOrderProperty, Integer> getQtyCallBack(String style, String defaultStyle) {
            TableCell<QuickOrderProperty, Integer> treeTableCell = new TableCell<QuickOrderProperty, Integer>() {
                @Override
                protected void updateItem(Integer item, boolean empty) {
                    super.updateItem(item, empty);
                    if (!empty) {
                        // A zero size is left blank so only the levels that hold quantity stand
                        // out.
                        if (item == 0) {
                            setText("");
                            setStyle(defaultStyle);
                        } else {
                            setText(qtyFormat.format(item));
                            setStyle(style);
                        }
                        setGraphic(null);
                    } else {
                        setText("");
                        setGraphic(null);
                        setStyle(defaultStyle);
                    }
                }
            };
            treeTableCell.setAlignment(Pos.CENTER);
            treeTableCell.setStyle(defaultStyle);
            return treeTableCell;
        }
    }


    /**
     * Drops this dialog's top-of-book subscription, then collects the products loaded in every
     * quick order dialog found in the open dialog list and passes that set to syncQuickOrder.
     */
    @Override
    public void closeWindow() {
        super.closeWindow();
        if (StringUtils.isNotEmpty(subscribedProductId)) {
            marketDataHelper.unSubscribeTopOfBook(subscribedProductId);
        }
        Set<String> openedProductIds = new HashSet<>();
        for (FXMLDialog dialog : PersonalityConfig.openFxmlDialogs) {
            if (dialog.getController() instanceof QuickOrderController) {
                // productSelected returns null for an empty or unknown id, so such dialogs add
                // nothing to the set.
                String productId = ((QuickOrderController) dialog.getController()).productSelected();
                if (StringUtils.isNotEmpty(productId)) {
                    openedProductIds.add(productId);
                }
            }
        }

        quickOrderManager.syncQuickOrder(openedProductIds);
    }

    /**
     * Resolves the field text to the instrument's product id, returning null when the field is
     * empty or names no instrument; closeWindow calls it on each open quick order dialog.
     */
    public String productSelected() {
        if (StringUtils.isNotEmpty(productId.getText())) {
            ProductDataDto product = InstrumentManager.getInstrument(productId.getText());
            if (product != null) {
                return product.getProductId();
            }
        }
        return null;
    }

}
