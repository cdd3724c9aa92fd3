/*
 * Holds one order as JavaFX properties so views can observe or bind each of its values. The values
 * are filled in bulk by copy from an Order, or one at a time through setters, and are read through
 * getters or property accessors. Most values sit in Simple*Property objects created with the
 * instance and kept for its whole life, so a binding taken from an accessor stays attached across
 * later copy calls. userId, riskUserId, underlying and micCode are plain fields: they raise no
 * change events and have no property accessor. toString reads every value back through the
 * getters.
 */
package com.dalvadex.client.model.view;

import com.dalvadex.client.model.Order;
import com.dalvadex.common.messages.AccountType;
import com.dalvadex.common.messages.ChineseOrdType;
import com.dalvadex.common.messages.MicCode;
import com.dalvadex.common.messages.OrdStatus;
import com.dalvadex.common.messages.OrdType;
import com.dalvadex.common.messages.OrderOrQuote;
import com.dalvadex.common.messages.PositionEffect;
import com.dalvadex.common.messages.Side;
import com.dalvadex.common.messages.StrategyType;
import com.dalvadex.common.messages.TimeInForce;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class OrderProperty {

    /**
     * Plain int, not a property: copy and setUserId change it without notifying anyone, so a view
     * cannot bind to it.
     */
    private int userId;

    /**
     * Also a plain int with no change events; only copy and setRiskUserId write it.
     */
    private int riskUserId;

    /**
     * Holds 0 until copy or setOrderId runs; orderIdProperty hands out this same object, so
     * listeners attached to it see every later change.
     */
    private IntegerProperty orderId = new SimpleIntegerProperty();

    /**
     * String and object properties start as null and stay null until copy or a setter gives them a
     * value.
     */
    private StringProperty orderSysId = new SimpleStringProperty();

    private StringProperty account = new SimpleStringProperty();

    private ObjectProperty<AccountType> accountType = new SimpleObjectProperty<>();

    private IntegerProperty portfolioId = new SimpleIntegerProperty();

    private IntegerProperty strategyId = new SimpleIntegerProperty();

    private ObjectProperty<StrategyType> strategyType = new SimpleObjectProperty<>();

    /**
     * Whole-number quantity, while cumQty below is a double; arithmetic mixing the two widens to
     * double.
     */
    private IntegerProperty orderQty = new SimpleIntegerProperty();

    /**
     * The explicit 0.0 is the same as the SimpleDoubleProperty default, so a fresh instance
     * reports zero filled.
     */
    private DoubleProperty cumQty = new SimpleDoubleProperty(0.0);

    private ObjectProperty<OrdStatus> ordStatus = new SimpleObjectProperty();

    private DoubleProperty price = new SimpleDoubleProperty();

    private DoubleProperty avgPx = new SimpleDoubleProperty();

    private ObjectProperty<OrdType> ordType = new SimpleObjectProperty<>();

    private ObjectProperty<Side> side = new SimpleObjectProperty();

    private StringProperty productId = new SimpleStringProperty();

    private ObjectProperty<TimeInForce> timeInForce = new SimpleObjectProperty<>();

    private ObjectProperty<ChineseOrdType> chineseOrdType = new SimpleObjectProperty<>();

    /**
     * Stored as a long and 0 on a fresh instance; the value is taken from Order as is, with no
     * conversion here.
     */
    private LongProperty transactionTime = new SimpleLongProperty();

    private ObjectProperty<PositionEffect> positionEffect =  new SimpleObjectProperty<>();

    private StringProperty text = new SimpleStringProperty();

    /**
     * A long, whereas orderId is an int, so comparing the two widens orderId to long.
     */
    private LongProperty parentId = new SimpleLongProperty();

    private StringProperty orderUuid = new SimpleStringProperty();

    private ObjectProperty<OrderOrQuote> orderOrQuote = new SimpleObjectProperty<>();

    /**
     * Plain field like micCode below: no property wraps it, so it has no listeners and no binding.
     */
    private String underlying;

    private MicCode micCode;

    /**
     * Overwrites every value with the matching one from order, one set call per field in the order
     * written. Each property notifies its listeners as soon as its own set runs, so a listener on
     * an early field can still see later fields holding the previous order's values. A null order
     * throws NullPointerException on the first getter, before anything changes. A property that a
     * caller has bound throws on set, which stops the copy partway.
     */
    public void copy(Order order) {

        // The two plain ids are assigned before any property fires, so listeners already see the
        // new userId and riskUserId.
        userId = order.getUserId();

        riskUserId = order.getRiskUserId();

        orderId.set(order.getOrderId());

        orderSysId.set(order.getOrderSysId());

        account.set(order.getAccount());

        accountType.set(order.getAccountType());

        portfolioId.set(order.getPortfolioId());

        strategyId.set(order.getStrategyId());

        strategyType.set(order.getStrategyType());

        orderQty.set(order.getOrderQty());

        cumQty.set(order.getCumQty());

        ordStatus.set(order.getOrdStatus());

        price.set(order.getPrice());

        avgPx.set(order.getAvgPx());

        ordType.set(order.getOrdType());

        side.set(order.getSide());

        productId.set(order.getProductId());

        timeInForce.set(order.getTimeInForce());

        chineseOrdType.set(order.getChineseOrdType());

        transactionTime.set(order.getTransactionTime());

        parentId.set(order.getParentId());

        positionEffect.set(order.getPositionEffect());

        text.set(order.getText());

        orderUuid.set(order.getOrderUuid());

        orderOrQuote.set(order.getOrderOrQuote());

        // underlying and micCode are assigned only after every property has fired, so a listener
        // running during copy still reads the previous order's values for these two.
        underlying = order.getUnderlying();

        micCode = order.getMicCode();
    }

    public OrderOrQuote getOrderOrQuote() {
        return orderOrQuote.get();
    }

    /**
     * Each value has a getter, a setter and an xxxProperty accessor; the accessor returns the live
     * property object itself, not a copy, so binding to it tracks every later set or copy.
     */
    public ObjectProperty<OrderOrQuote> orderOrQuoteProperty() {
        return orderOrQuote;
    }

    public void setOrderOrQuote(OrderOrQuote orderOrQuote) {
        this.orderOrQuote.set(orderOrQuote);
    }

    /**
     * No userIdProperty exists; this getter is the only way to read the value, and it cannot be
     * bound.
     */
    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getOrderId() {
        return orderId.get();
    }

    public IntegerProperty orderIdProperty() {
        return orderId;
    }

    public void setOrderId(int orderId) {
        this.orderId.set(orderId);
    }

    public String getOrderSysId() {
        return orderSysId.get();
    }

    public StringProperty orderSysIdProperty() {
        return orderSysId;
    }

    public void setOrderSysId(String orderSysId) {
        this.orderSysId.set(orderSysId);
    }

    public String getAccount() {
        return account.get();
    }

    public StringProperty accountProperty() {
        return account;
    }

    public void setAccount(String account) {
        this.account.set(account);
    }

    public AccountType getAccountType() {
        return accountType.get();
    }

    public ObjectProperty<AccountType> accountTypeProperty() {
        return accountType;
    }

    public void setAccountType(AccountType accountType) {
        this.accountType.set(accountType);
    }

    public int getPortfolioId() {
        return portfolioId.get();
    }

    public IntegerProperty portfolioIdProperty() {
        return portfolioId;
    }

    public void setPortfolioId(int portfolioId) {
        this.portfolioId.set(portfolioId);
    }

    public int getStrategyId() {
        return strategyId.get();
    }

    public IntegerProperty strategyIdProperty() {
        return strategyId;
    }

    public void setStrategyId(int strategyId) {
        this.strategyId.set(strategyId);
    }

    public StrategyType getStrategyType() {
        return strategyType.get();
    }

    public ObjectProperty<StrategyType> strategyTypeProperty() {
        return strategyType;
    }

    public void setStrategyType(StrategyType strategyType) {
        this.strategyType.set(strategyType);
    }

    public int getOrderQty() {
        return orderQty.get();
    }

    public IntegerProperty orderQtyProperty() {
        return orderQty;
    }

    public void setOrderQty(int orderQty) {
        this.orderQty.set(orderQty);
    }

    public double getCumQty() {
        return cumQty.get();
    }

    public DoubleProperty cumQtyProperty() {
        return cumQty;
    }

    /**
     * Listeners fire only when the new double differs from the held one, so repeating a value
     * fires nothing; NaN fires every time because NaN never equals itself.
     */
    public void setCumQty(double cumQty) {
        this.cumQty.set(cumQty);
    }

    public OrdStatus getOrdStatus() {
        return ordStatus.get();
    }

    public ObjectProperty<OrdStatus> ordStatusProperty() {
        return ordStatus;
    }

    /**
     * Object properties compare by reference, so setting the same enum constant again fires no
     * change event.
     */
    public void setOrdStatus(OrdStatus ordStatus) {
        this.ordStatus.set(ordStatus);
    }

    public double getPrice() {
        return price.get();
    }

    public DoubleProperty priceProperty() {
        return price;
    }

    public void setPrice(double price) {
        this.price.set(price);
    }

    public double getAvgPx() {
        return avgPx.get();
    }

    public DoubleProperty avgPxProperty() {
        return avgPx;
    }

    public void setAvgPx(double avgPx) {
        this.avgPx.set(avgPx);
    }

    public OrdType getOrdType() {
        return ordType.get();
    }

    public ObjectProperty<OrdType> ordTypeProperty() {
        return ordType;
    }

    public void setOrdType(OrdType ordType) {
        this.ordType.set(ordType);
    }

    public Side getSide() {
        return side.get();
    }

    public ObjectProperty<Side> sideProperty() {
        return side;
    }

    public void setSide(Side side) {
        this.side.set(side);
    }

    public String getProductId() {
        return productId.get();
    }

    public StringProperty productIdProperty() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId.set(productId);
    }

    public TimeInForce getTimeInForce() {
        return timeInForce.get();
    }

    public ObjectProperty<TimeInForce> timeInForceProperty() {
        return timeInForce;
    }

    public void setTimeInForce(TimeInForce timeInForce) {
        this.timeInForce.set(timeInForce);
    }

    public ChineseOrdType getChineseOrdType() {
        return chineseOrdType.get();
    }

    public ObjectProperty<ChineseOrdType> chineseOrdTypeProperty() {
        return chineseOrdType;
    }

    public void setChineseOrdType(ChineseOrdType chineseOrdType) {
        this.chineseOrdType.set(chineseOrdType);
    }

    public long getTransactionTime() {
        return transactionTime.get();
    }

    public LongProperty transactionTimeProperty() {
        return transactionTime;
    }

    public void setTransactionTime(long transactionTime) {
        this.transactionTime.set(transactionTime);
    }

    public PositionEffect getPositionEffect() {
        return positionEffect.get();
    }

    public ObjectProperty<PositionEffect> positionEffectProperty() {
        return positionEffect;
    }

    public void setPositionEffect(PositionEffect positionEffect) {
        this.positionEffect.set(positionEffect);
    }

    public String getText() {
        return text.get();
    }

    public StringProperty textProperty() {
        return text;
    }

    public void setText(String text) {
        this.text.set(text);
    }

    public String getOrderUuid() {
        return orderUuid.get();
    }

    public StringProperty orderUuidProperty() {
        return orderUuid;
    }

    public void setOrderUuid(String orderUuid) {
        this.orderUuid.set(orderUuid);
    }

    public long getParentId() {
        return parentId.get();
    }

    public LongProperty parentIdProperty() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId.set(parentId);
    }

    /**
     * Returns whatever the last copy or setUnderlying stored; null on a fresh instance.
     */
    public String getUnderlying() {
        return underlying;
    }

    public void setUnderlying(String underlying) {
        this.underlying = underlying;
    }

    public MicCode getMicCode() {
        return micCode;
    }

    public void setMicCode(MicCode micCode) {
        this.micCode = micCode;
    }

    /**
     * Plain field like userId; reading it never involves a property.
     */
    public int getRiskUserId() {
        return riskUserId;
    }

    public void setRiskUserId(int riskUserId) {
        this.riskUserId = riskUserId;
    }

    @Override
    public String toString() {
        // Builds one line with every value in a fixed order. Unset strings and objects print as
        // null and unset numbers as 0 or 0.0, so a fresh instance begins OrderProperty(userId=0,
        // riskUserId=0, orderId=0, orderSysId=null, and shows cumQty=0.0.
        return "OrderProperty(" +
                "userId=" + getUserId() +
                ", riskUserId=" + getRiskUserId() +
                ", orderId=" + getOrderId() +
                ", orderSysId=" + getOrderSysId() +
                ", account=" + getAccount() +
                ", accountType=" + getAccountType() +
                ", portfolioId=" + getPortfolioId() +
                ", strategyId=" + getStrategyId() +
                ", strategyType=" + getStrategyType() +
                ", orderQty=" + getOrderQty() +
                ", cumQty=" + getCumQty() +
                ", ordStatus=" + getOrdStatus() +
                ", price=" + getPrice() +
                ", avgPx=" + getAvgPx() +
                ", ordType=" + getOrdType() +
                ", side=" + getSide() +
                ", productId=" + getProductId() +
                ", timeInForce=" + getTimeInForce() +
                ", chineseOrdType=" + getChineseOrdType() +
                ", transactionTime=" + getTransactionTime() +
                ", positionEffect=" + getPositionEffect() +
                ", text=" + getText() +
                ", parentId=" + getParentId() +
                ", orderUuid=" + getOrderUuid() +
                ", orderOrQuote=" + getOrderOrQuote() +
                ", underlying=" + getUnderlying() +
                ", micCode=" + getMicCode() +
                ')';
    }

}
