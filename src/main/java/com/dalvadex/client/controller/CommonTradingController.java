/*
 * A JavaFX quick-order dialog: the user picks a product (autocomplete ids load on a background
 * task), a side, quantity, price, portfolio and order type, then putOrder sends one order through
 * OrderManager on a background task. Choosing a product, through onProductSelected or
 * onFakSetting, keeps one top-of-book subscription, loads tick size, price format and order types,
 * and fills the price from the opposite side of the book. With priceSync the price is bound live;
 * otherwise it is copied once. decimalFormat stays null until a product is chosen, and while null
 * both price filling and tick stepping are skipped. closeWindow stops the auto-close executor and
 * drops the subscription.
 */
package com.dalvadex.client.controller;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.dalvadex.client.core.BaseDialogController;
import com.dalvadex.client.core.FXMLDialog;
import com.dalvadex.client.engine.view.MarketDataHelper;
import com.dalvadex.client.manager.OrderManager;
import com.dalvadex.client.model.Order;
import com.dalvadex.client.model.OrderType;
import com.dalvadex.client.model.convert.OrderTypeConverter;
import com.dalvadex.client.model.convert.PortfolioConverter;
import com.dalvadex.client.model.user.PortfolioProperty;
import com.dalvadex.client.model.view.TopOfBookProperty;
import com.dalvadex.client.util.FRTask;
import com.dalvadex.client.util.FXUtil;
import com.dalvadex.client.util.PortfolioChangeListener;
import com.dalvadex.common.messages.ChineseOrdType;
import com.dalvadex.common.messages.OrdType;
import com.dalvadex.common.messages.PositionEffect;
import com.dalvadex.common.messages.Side;
import com.dalvadex.common.messages.TimeInForce;
import com.dalvadex.common.model.constant.TradeConfigType;
import com.dalvadex.common.model.dto.ProductDataDto;
import com.dalvadex.common.service.product.InstrumentManager;

import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.binding.StringBinding;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.KeyCode;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.textfield.TextFields;
import org.joda.time.LocalTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommonTradingController extends BaseDialogController implements PortfolioChangeListener {

    private static final Logger logger = LoggerFactory.getLogger(CommonTradingController.class);

    @Resource
    private OrderManager orderManager;
    @Resource
    private MarketDataHelper marketDataHelper;

    /**
     * Backing list of the quoteType combo; cleared and refilled on each product change, so its
     * contents always belong to the current product's exchange.
     */
    private final ObservableList<OrderType> quoteTypeList = FXCollections.observableArrayList();

    @FXML
    public TextField product;

    @FXML
    public TextField price;

    @FXML
    public TextField quantity;

    @FXML
    public ToggleGroup side;

    @FXML
    public RadioButton buy;

    @FXML
    public RadioButton sell;

    @FXML
    public ComboBox<PortfolioProperty> portfolio;
    @FXML
    public ComboBox<OrderType> quoteType;
    @FXML
    private Button putOrder;
    @FXML
    public Label message;
    @FXML
    public CheckBox link;
    @FXML
    public CheckBox confirmation;

    /**
     * Price step for the UP/DOWN keys, taken from the instrument each time a product is chosen.
     */
    private double tickSize;
    private DecimalFormat decimalFormat;

    /**
     * Set only by onFakSetting. When true, the price text is bound to the live book, so key
     * stepping is turned off because a bound text cannot be set.
     */
    private boolean priceSync;
    /**
     * Set only by onFakSetting. When true, a successful send starts a countdown that closes the
     * dialog.
     */
    private boolean autoClose;

    /**
     * A single thread runs the auto-close countdown. It is shut down after the countdown or in
     * closeWindow, so it can run the countdown at most once.
     */
    private ExecutorService executorService = Executors.newSingleThreadExecutor(new ThreadFactoryBuilder().setNameFormat("AutoClose").build());

    /**
     * Product whose top of book is currently subscribed, or null when none. subscribeProduct and
     * closeWindow use it so at most one subscription is open at a time.
     */
    private String subscribedProductId = null;

    @Override
    public void setDialog(FXMLDialog dialog) {
        this.dialog = dialog;
        this.dialog.setTitle(resourceBundle.getString("quickOrder"));
    }

    @Override
    public void start() {
        super.start();

        // On gaining focus the whole price is selected so typing replaces it; runLater defers this
        // until the focus change has been handled.
        price.focusedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
            if (!oldValue && newValue) {
                Platform.runLater(() -> price.selectAll());
            }
        });

        quoteType.setItems(quoteTypeList);
        quoteType.setConverter(new OrderTypeConverter(resourceBundle));

        portfolio.setItems(userDataManager.getPortfolioPropertyList());
        portfolio.setConverter(new PortfolioConverter());

        price.setOnKeyPressed(event -> {
            // UP adds one tick and DOWN subtracts one, and the result is reformatted to the
            // instrument's scale. For example, with tickSize 0.2 and text 100.4, UP gives 100.6.
            // Blank text or no product yet means nothing happens.
            if ((event.getCode() == KeyCode.UP || event.getCode() == KeyCode.DOWN) && !priceSync && decimalFormat != null && StringUtils.isNotBlank(price.getText())) {
                double tick = event.getCode() == KeyCode.UP ? tickSize : -1.0 * tickSize;
                double p = Double.parseDouble(price.getText().trim());
                Platform.runLater(() -> price.setText(decimalFormat.format(tick + p)));
            }
        });

        // A buyer is priced from the offer (Side.SELL of the book) and a seller from the bid. The
        // listener acts only when a button becomes selected, so re-selecting the current side does
        // not refill the price.
        buy.selectedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
            if (newValue) {
                if (!priceSync) {
                    setTopOfBookPrice(Side.SELL);
                } else {
                    bindTopOfBookPrice(Side.SELL);
                }
            }
        });
        sell.selectedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
            if (newValue) {
                if (!priceSync) {
                    setTopOfBookPrice(Side.BUY);
                } else {
                    bindTopOfBookPrice(Side.BUY);
                }
            }
        });

        // When the portfolio list changes and nothing is selected, the default portfolio for the
        // current product's underlying is picked; an unknown product leaves it empty.
        portfolio.getItems().addListener((ListChangeListener<PortfolioProperty>) c -> {
            if (portfolio.getSelectionModel().getSelectedIndex() == -1) {
                ProductDataDto instrument = InstrumentManager.getInstrument(product.getText());
                if (instrument != null) {
                    portfolio.getSelectionModel().select(userDataManager.getDefaultPortfolioProperty(instrument.getUnderlying()));
                }
            }
        });

        putOrder.setOnAction(event -> {
            putOrder();
        });

        // Product ids for autocomplete are collected off the FX thread, leaving out instruments
        // whose isCMB or isIDX is true.
        Task<List<String>> task = new FRTask<List<String>>() {
            @Override
            protected List<String> call() {
                List<ProductDataDto> instruments = InstrumentManager.getInstruments();
                return instruments.stream().filter(k -> !k.isCMB() && !k.isIDX()).map(ProductDataDto::getProductId).collect(Collectors.toList());
            }

            @Override
            protected void succeeded() {
                super.succeeded();
                List<String> productIds = getValue();
                logger.debug("Retrived {} productIds.", productIds.size());

                // Autocompletion is attached only once the ids arrive. A completion passes the
                // selected portfolio id, or 0 when none, and 0 tells onProductSelected to use the
                // underlying's default portfolio.
                TextFields.bindAutoCompletion(product, productIds).setOnAutoCompleted(event -> {
                    String product = event.getCompletion();
                    if (product != null) {
                        int portfolioId = 0;
                        PortfolioProperty pp = portfolio.getSelectionModel().getSelectedItem();
                        if (pp != null) {
                            portfolioId = pp.getId();
                        }

                        onProductSelected(product, portfolioId);
                    }
                });
            }
        };

        processEngine.runAsyncOnBackground(task);

        // Confirmation starts enabled, so putOrder asks before sending unless the user unticks it.
        confirmation.setSelected(true);
    }


    /**
     * The price is cleared first so a price from the previous product or side never stays. It
     * remains empty when no product was picked, there is no top of book or the chosen side's price
     * is NaN.
     */
    private void setTopOfBookPrice(Side side) {
        price.setText(null);
        if (StringUtils.isNotEmpty(product.getText())) {
            TopOfBookProperty topOfBook = marketDataHelper.getTopOfBook(product.getText());
            if (topOfBook == null || decimalFormat == null) {
                return;
            }
            // Here the side names the book side: BUY reads the bid, SELL reads the offer.
            if (side == Side.BUY && !Double.isNaN(topOfBook.getBidPrice())) {
                price.setText(decimalFormat.format(topOfBook.getBidPrice()));
            } else if (side == Side.SELL && !Double.isNaN(topOfBook.getOfferPrice())) {
                price.setText(decimalFormat.format(topOfBook.getOfferPrice()));
            }
        }
    }

    /**
     * Live counterpart of setTopOfBookPrice. Any earlier binding is removed first, so the field
     * follows at most one book price. If there is no book, no format, or the chosen price is NaN,
     * the field is left unbound with whatever text it had.
     */
    private void bindTopOfBookPrice(Side side) {
        price.textProperty().unbind();
        if (StringUtils.isNotEmpty(product.getText())) {
            TopOfBookProperty topOfBook = marketDataHelper.getTopOfBook(product.getText());
            if (topOfBook == null || decimalFormat == null) {
                return;
            }
            if (side == Side.BUY && !Double.isNaN(topOfBook.getBidPrice())) {
                // The initializer registers the bid property as a dependency, so computeValue
                // reruns and the text is reformatted on every bid update.
                price.textProperty().bind(new StringBinding() {
                    {
                        super.bind(topOfBook.bidPriceProperty());
                    }

                    @Override
                    protected String computeValue() {
                        return decimalFormat.format(topOfBook.getBidPrice());
                    }
                });
            } else if (side == Side.SELL && !Double.isNaN(topOfBook.getOfferPrice())) {
                price.textProperty().bind(new StringBinding() {
                    {
                        super.bind(topOfBook.offerPriceProperty());
                    }

                    @Override
                    protected String computeValue() {
                        return decimalFormat.format(topOfBook.getOfferPrice());
                    }
                });
            }
        }
    }

    /**
     * Keeps a single subscription. An empty id is ignored, the same id as now is a no-op, and a
     * different id unsubscribes the old product before subscribing the new one.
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
        this.subscribedProductId = productId;
    }

    /**
     * Resets the dialog for a product. An unknown id returns after clearing the message and leaves
     * the previous product's state untouched. The subscription and decimalFormat are set before
     * the price is filled because that fill reads both.
     */
    public void onProductSelected(String productId, int portfolioId) {
        message.setText("");

        ProductDataDto instrument = InstrumentManager.getInstrument(productId);
        if (instrument == null) {
            return;
        }

        subscribeProduct(productId);
        tickSize = instrument.getTickSize();
        decimalFormat = FXUtil.getDecimalFormatterWithoutComma(instrument.getPriceScale());
        product.setText(productId);

        quoteTypeList.clear();
        List<OrderType> orderTypes;
        // Options first try order types specific to their security type and fall back to the
        // exchange-wide list when that lookup gives null.
        if (instrument.isOption()) {
            orderTypes = orderManager.getOrderType(instrument.getMicCode().name(), instrument.getSecurityType());
            if (orderTypes == null) {
                orderTypes = orderManager.getOrderType(instrument.getMicCode().name(), null);
            }
        } else {
            orderTypes = orderManager.getOrderType(instrument.getMicCode().name(), null);
        }
        if (orderTypes != null && orderTypes.size() > 0) {
            quoteTypeList.addAll(orderTypes);
        }
        // If no order types were found this selects nothing, and putOrder then refuses to send.
        quoteType.getSelectionModel().selectFirst();

        // Selecting buy fires its listener, which fills the price. The explicit fill below covers
        // the case where buy was already selected and the listener did not fire.
        if (!buy.isSelected()) {
            buy.setSelected(true);
        }
        if (priceSync) {
            bindTopOfBookPrice(buy.isSelected() ? Side.SELL : Side.BUY);
        } else if (buy.isSelected()) {
            setTopOfBookPrice(Side.SELL);
        } else if (sell.isSelected()) {
            setTopOfBookPrice(Side.BUY);
        }
        // Quantity is reset to 1 for every newly chosen product.
        quantity.setText("1");

        // A positive id selects the portfolio with that id, or clears the selection if none
        // matches. Otherwise the underlying's default is used, and only when the underlying is
        // non-empty.
        if (portfolioId > 0) {
            portfolio.getSelectionModel().select(portfolio.getItems().stream().filter(k -> k.getId() == portfolioId).findFirst().orElse(null));
        } else if (StringUtils.isNotEmpty(instrument.getUnderlying())) {
            portfolio.getSelectionModel().select(userDataManager.getDefaultPortfolioProperty(instrument.getUnderlying()));
        }
    }

    @Override
    public void open(StringBuilder stringBuilder, Object... param) {
        super.open(stringBuilder, param);
    }

    /**
     * Validates in a fixed order: quantity, then the mandatory fields, then product existence,
     * then trade authorisation, then confirmation. Each failure shows a message and returns
     * without sending. For example, "abc" fails the parse step, while "0" parses but fails the qty
     * <= 0 check.
     */
    @FXML
    private void putOrder() {
        if (StringUtils.isEmpty(quantity.getText()) || quantity.getText().isEmpty()) {
            message.setText(resourceBundle.getString("mandatory.field") + "(" + resourceBundle.getString("qty2") + ")");
            message.setVisible(true);
            return;
        }
        int qty;
        try {
            qty = Integer.parseInt(quantity.getText());
        } catch (NumberFormatException e) {
            message.setText(resourceBundle.getString("mandatory.field") + "(" + resourceBundle.getString("qty2") + ")");
            message.setVisible(true);
            return;
        }

        if (StringUtils.isEmpty(product.getText()) || product.getText().isEmpty() || (!buy.isSelected() && !sell.isSelected()) || qty <= 0
                || StringUtils.isEmpty(price.getText())
                || price.getText().trim().isEmpty()
                || portfolio.getSelectionModel().getSelectedIndex() < 0
                || quoteType.getSelectionModel().getSelectedIndex() < 0) {
            message.setText(resourceBundle.getString("mandatory.field"));
            message.setVisible(true);
            return;
        }

        ProductDataDto productDataDto = InstrumentManager.getInstrument(product.getText());
        if (productDataDto == null) {
            message.setText(resourceBundle.getString("ContractNotExist") + "(" + resourceBundle.getString("Contract") + ")");
            message.setVisible(true);
            return;
        }

        // Manual-order permission is checked against the product's underlying, not the product id.
        if (!userDataManager.isTradeAuth(productDataDto.getUnderlying(), TradeConfigType.MANUAL_ORDER)) {
            message.setText(resourceBundle.getString("user.unauthorized"));
            message.setVisible(true);
            return;
        }

        Side side = buy.isSelected() ? Side.BUY : Side.SELL;

        // The confirmation text reads product, localized side, quantity and price, e.g. "<product>
        // <side>  3 @ 101.5".
        String sendConfirm = product.getText() + "  " + resourceBundle.getString(side.name()) + "  " + qty + " @ " + price.getText();
        // A declined confirmation returns here, before any order object is built.
        if (confirmation.isSelected() && !showAlert(resourceBundle.getString("ConfirmationOrder"), sendConfirm, dialog)) {
            return;
        }

        Order order = new Order();
        order.setProductId(product.getText());
        order.setSide(side);
        try {
            // The price is parsed only after confirmation; text that is not a number aborts the
            // send with the mandatory-field message.
            order.setPrice(Double.parseDouble(price.getText().trim()));
        } catch (NumberFormatException e) {
            message.setText(resourceBundle.getString("mandatory.field"));
            message.setVisible(true);
            return;
        }
        order.setOrderQty(qty);
        // The combo item's id is narrowed to short to look up the ChineseOrdType. Every order from
        // this dialog is sent with PositionEffect.OPEN.
        order.setChineseOrdType(ChineseOrdType.get((short) quoteType.getSelectionModel().getSelectedItem().getId()));
        order.setPortfolioId(portfolio.getSelectionModel().getSelectedItem().getId());
        order.setPositionEffect(PositionEffect.OPEN);
        order.setMicCode(productDataDto.getMicCode());

        // The send runs on a background thread, and succeeded/failed run on the FX thread. An
        // empty result string means success; any other string is shown as the error text with the
        // time.
        Task<String> task = new FRTask<String>() {
            @Override
            protected String call() {
                logger.info("order sending");
                return orderManager.onNewOrderSingleSend(order);
            }

            @Override
            protected void succeeded() {
                String result = getValue();
                if (StringUtils.isEmpty(result)) {
                    final String sendStr = resourceBundle.getString("order.succeed") + " " + LocalTime.now().toString("HH:mm:ss");
                    message.setText(sendStr);
                    // After a successful send, auto-close disables the button so the order cannot
                    // be sent twice. It then counts down 5 to 1 at one-second intervals, closes
                    // the dialog and shuts down the executor.
                    if (autoClose) {
                        putOrder.setDisable(true);
                        executorService.execute(() -> {
                            try {
                                // An AtomicInteger gives the lambdas an effectively final holder
                                // for a counter that changes.
                                AtomicInteger time = new AtomicInteger(5);
                                while (time.get() > 0) {
                                    Platform.runLater(() -> message.setText(sendStr + ", " + MessageFormat.format(resourceBundle.getString("CloseDialogSecLater"),
                                            time.get())));
                                    TimeUnit.SECONDS.sleep(1);
                                    time.decrementAndGet();
                                }
                                Platform.runLater(() -> dialog.close());
                                executorService.shutdown();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        });
                    }
                } else {
                    message.setText(result + " " + LocalTime.now().toString("HH:mm:ss"));
                }
            }

            @Override
            protected void failed() {
                super.failed();
                message.setText(resourceBundle.getString("order.failed") + " " + LocalTime.now().toString("HH:mm:ss"));
            }
        };

        processEngine.runAsyncOnBackground(task);
    }

    /**
     * Presets the dialog for a limit fill-and-kill order chosen by the caller. The priceSync and
     * autoClose flags are stored before the product lookup, so they apply even when the product is
     * unknown and the method returns early. A qty below 1 is raised to 1.
     */
    public void onFakSetting(String productId, Side side, int qty, int portfolioId, boolean immutable, boolean autoClose, boolean priceSync) {
        link.setDisable(true);

        message.setText("");
        if (qty < 1) {
            qty = 1;
        }

        this.priceSync = priceSync;
        this.autoClose = autoClose;

        ProductDataDto instrument = InstrumentManager.getInstrument(productId);
        if (instrument == null) {
            return;
        }

        subscribeProduct(productId);
        tickSize = instrument.getTickSize();
        decimalFormat = FXUtil.getDecimalFormatterWithoutComma(instrument.getPriceScale());
        product.setText(productId);

        quoteTypeList.clear();
        List<OrderType> orderTypes;
        if (instrument.isOption()) {
            orderTypes = orderManager.getOrderType(instrument.getMicCode().name(), instrument.getSecurityType());
            if (orderTypes == null) {
                orderTypes = orderManager.getOrderType(instrument.getMicCode().name(), null);
            }
        } else {
            orderTypes = orderManager.getOrderType(instrument.getMicCode().name(), null);
        }

        if (orderTypes != null && orderTypes.size() > 0) {
            quoteTypeList.addAll(orderTypes);
        }

        // Looks up the order type matching limit plus fill-and-kill for the exchange and security
        // type, and retries with an empty security type when that returns null.
        ChineseOrdType chineseOrdType = orderManager.getChineseOrdType(instrument.getMicCode(), instrument.getSecurityType(), OrdType.LIMIT_ORDER, TimeInForce.FILL_AND_KILL, 0, 0.0);
        if (chineseOrdType == null) {
            chineseOrdType = orderManager.getChineseOrdType(instrument.getMicCode(), "", OrdType.LIMIT_ORDER, TimeInForce.FILL_AND_KILL, 0, 0.0);
        }

        if (chineseOrdType != null) {
            ChineseOrdType finalChineseOrdType = chineseOrdType;
            // Selects the combo entry whose id equals the found type's value; if the list has no
            // such entry, the selection is set to null.
            quoteType.getSelectionModel().select(quoteTypeList.stream().filter(k -> k.getId() == finalChineseOrdType.value()).findFirst().orElse(null));
        }

        // priceSync is already set at this point, so the side listeners pick bind or copy
        // correctly when they fire.
        if (side == Side.BUY) {
            buy.setSelected(true);
        } else {
            sell.setSelected(true);
        }
        quantity.setText(qty + "");

        if (portfolioId > 0) {
            portfolio.getSelectionModel().select(portfolio.getItems().stream().filter(k -> k.getId() == portfolioId).findFirst().orElse(null));
        }

        // Immutable mode locks every order field, leaving only confirmation and sending to the
        // user.
        if (immutable) {
            product.setDisable(true);

            buy.setDisable(true);
            sell.setDisable(true);

            quantity.setDisable(true);
            price.setDisable(true);

            portfolio.setDisable(true);

            quoteType.setDisable(true);
        }

        // The price is filled explicitly here because the side listener does not fire when the
        // requested side was already selected.
        if (priceSync) {
            bindTopOfBookPrice(side == Side.BUY ? Side.SELL : Side.BUY);
        } else {
            setTopOfBookPrice(side == Side.BUY ? Side.SELL : Side.BUY);
        }
    }

    @Override
    public void closeWindow() {
        super.closeWindow();
        executorService.shutdown();

        if (StringUtils.isNotEmpty(subscribedProductId)) {
            marketDataHelper.unSubscribeTopOfBook(subscribedProductId);
        }
    }

    @Override
    public void onPortfolioAdded(PortfolioProperty portfolioProperty) {

    }

    @Override
    public void onPortfolioRemoved(PortfolioProperty portfolioProperty) {

    }

    @Override
    public void onPortfolioNameChange(PortfolioProperty portfolioProperty) {
        // The comparison is by reference: the prompt text changes only when the renamed object is
        // the one currently selected.
        PortfolioProperty portfolioSelected = portfolio.getSelectionModel().getSelectedItem();
        if (portfolioSelected == portfolioProperty) {
            portfolio.setPromptText(portfolioProperty.getName());
        }
    }

    /**
     * Reports whether the link box is ticked; onFakSetting disables the box, so the user cannot
     * change it afterwards.
     */
    public boolean isLink() {
        return this.link.isSelected();
    }

    public void onLink() {
        this.link.setSelected(true);
    }

}
