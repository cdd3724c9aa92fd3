/*
 * Wraps one TransactionDetailDto as a set of JavaFX observable properties so UI controls can bind
 * to or listen on each field of a transaction record. The constructor copies the DTO's values into
 * the properties once. After that the object does not depend on the DTO and changes only through
 * its setters. Each observable field has a getter, a setter and an xxxProperty() accessor. The
 * accessor returns the same property instance every time, so bindings made on it see later setter
 * calls. The underlying and micCode values are held as plain fields, so changing them notifies no
 * listener.
 */
package com.dalvadex.client.model.transaction;

import com.dalvadex.common.messages.AccountType;
import com.dalvadex.common.messages.ExecType;
import com.dalvadex.common.messages.MicCode;
import com.dalvadex.common.messages.PositionEffect;
import com.dalvadex.common.messages.Side;
import com.dalvadex.common.messages.StrategyType;
import com.dalvadex.common.model.dto.TransactionDetailDto;
import com.dalvadex.common.util.NumberUtil;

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

/**
 * Property objects are created when the fields are initialised and no code here reassigns them.
 * Until set, numeric properties read 0, and string and object properties read null.
 */
public class TransactionDetailProperty {

    private IntegerProperty recordDate = new SimpleIntegerProperty();
    private IntegerProperty portfolioId = new SimpleIntegerProperty();
    private IntegerProperty orderId = new SimpleIntegerProperty();
    private StringProperty orderSysId = new SimpleStringProperty();
    private IntegerProperty userId = new SimpleIntegerProperty();
    private StringProperty userName = new SimpleStringProperty();
    private StringProperty execId = new SimpleStringProperty();
    private ObjectProperty<ExecType> execType = new SimpleObjectProperty<>();
    private StringProperty account = new SimpleStringProperty();
    private ObjectProperty<AccountType> accountType = new SimpleObjectProperty<>();
    private ObjectProperty<Side> side = new SimpleObjectProperty<>();
    private DoubleProperty price = new SimpleDoubleProperty();
    private DoubleProperty orderQty = new SimpleDoubleProperty();
    private StringProperty productId = new SimpleStringProperty();
    private ObjectProperty<PositionEffect> positionEffect = new SimpleObjectProperty<>();
    /**
     * Filled quantity of one execution, taken from the DTO's trade quantity; held as an int, while
     * orderQty is a double.
     */
    private IntegerProperty lastQty = new SimpleIntegerProperty();
    private DoubleProperty lastPx = new SimpleDoubleProperty();
    private LongProperty transactionTime = new SimpleLongProperty();
    private DoubleProperty tradeFee = new SimpleDoubleProperty();
    private IntegerProperty contractMultiplier = new SimpleIntegerProperty();
    private IntegerProperty strategyId = new SimpleIntegerProperty();
    private ObjectProperty<StrategyType> strategyType = new SimpleObjectProperty<>();
    private StringProperty exTradeTime = new SimpleStringProperty();
    private DoubleProperty futureBid = new SimpleDoubleProperty();
    private DoubleProperty futureAsk = new SimpleDoubleProperty();
    private DoubleProperty optionIV = new SimpleDoubleProperty();
    /**
     * Plain fields, not properties: reads return the current value, but setUnderlying and
     * setMicCode fire no change events and these values cannot be bound to.
     */
    private String underlying;
    private MicCode micCode;

    /**
     * Copies the DTO field by field through the setters; the DTO itself is not kept, so later
     * edits to it are not reflected here. userName, price and orderQty are never read from the DTO
     * and keep their defaults (null, 0.0, 0.0) until a caller sets them. A null source throws
     * NullPointerException at the first getter call.
     */
    public TransactionDetailProperty(TransactionDetailDto source) {
        setRecordDate(source.getRecordDate());
        setPortfolioId(source.getPortfolioId());
        setOrderId(source.getOrderId());
        setOrderSysId(source.getOrderSysId());
        setUserId(source.getUserId());
        setExecId(source.getExecId());
        setExecType(source.getExecType());
        setAccount(source.getAccount());
        setAccountType(source.getAccountType());
        setSide(source.getSide());
        setProductId(source.getProductId());
        setPositionEffect(source.getPositionEffect());
        // The DTO calls these trade quantity and trade price; here they land in lastQty and
        // lastPx.
        setLastQty(source.getTradeQty());
        setLastPx(source.getTradePrice());
        setTransactionTime(source.getTransactionTime());
        setTradeFee(source.getTradeFee());
        setContractMultiplier(source.getContractMultiplier());
        setStrategyId(source.getStrategyId());
        setStrategyType(source.getStrategyType());
        setExTradeTime(source.getExTradeTime());
        // These three values pass through NumberUtil.getDouble so that what the DTO returns
        // becomes the primitive double these properties store.
        setFutureAsk(NumberUtil.getDouble(source.getFutureAskPrice()));
        setFutureBid(NumberUtil.getDouble(source.getFutureBidPrice()));
        setOptionIV(NumberUtil.getDouble(source.getOptionIv()));
        // Assigned to the fields directly, since no property wraps them and there is no listener
        // to notify.
        underlying = source.getUnderlying();
        micCode = source.getMicCode();
    }

    public String getExTradeTime() {
        return exTradeTime.get();
    }

    /**
     * Returns the live property, not a copy: a binding or listener added here follows every later
     * setExTradeTime call, and each xxxProperty() accessor below works the same way.
     */
    public StringProperty exTradeTimeProperty() {
        return exTradeTime;
    }

    /**
     * JavaFX change listeners fire only when the stored value actually changes, so setting the
     * same value twice notifies them once.
     */
    public void setExTradeTime(String exTradeTime) {
        this.exTradeTime.set(exTradeTime);
    }

    public int getRecordDate() {
        return recordDate.get();
    }

    public IntegerProperty recordDateProperty() {
        return recordDate;
    }

    public void setRecordDate(int recordDate) {
        this.recordDate.set(recordDate);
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

    public int getUserId() {
        return userId.get();
    }

    public IntegerProperty userIdProperty() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId.set(userId);
    }

    /**
     * Never filled by the constructor; returns null until setUserName is called, so code
     * displaying it must allow for null.
     */
    public String getUserName() {
        return userName.get();
    }

    public StringProperty userNameProperty() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName.set(userName);
    }

    public String getExecId() {
        return execId.get();
    }

    public StringProperty execIdProperty() {
        return execId;
    }

    public void setExecId(String execId) {
        this.execId.set(execId);
    }

    public ExecType getExecType() {
        return execType.get();
    }

    public ObjectProperty<ExecType> execTypeProperty() {
        return execType;
    }

    public void setExecType(ExecType execType) {
        this.execType.set(execType);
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

    public Side getSide() {
        return side.get();
    }

    public ObjectProperty<Side> sideProperty() {
        return side;
    }

    public void setSide(Side side) {
        this.side.set(side);
    }

    /**
     * Not copied from the DTO; reads 0.0 until setPrice is called, whereas lastPx holds the DTO's
     * trade price.
     */
    public double getPrice() {
        return price.get();
    }

    public DoubleProperty priceProperty() {
        return price;
    }

    public void setPrice(double price) {
        this.price.set(price);
    }

    /**
     * Not copied from the DTO; reads 0.0 until setOrderQty is called, whereas lastQty holds the
     * DTO's trade quantity.
     */
    public double getOrderQty() {
        return orderQty.get();
    }

    public DoubleProperty orderQtyProperty() {
        return orderQty;
    }

    public void setOrderQty(double orderQty) {
        this.orderQty.set(orderQty);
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

    public PositionEffect getPositionEffect() {
        return positionEffect.get();
    }

    public ObjectProperty<PositionEffect> positionEffectProperty() {
        return positionEffect;
    }

    public void setPositionEffect(PositionEffect positionEffect) {
        this.positionEffect.set(positionEffect);
    }

    public int getLastQty() {
        return lastQty.get();
    }

    public IntegerProperty lastQtyProperty() {
        return lastQty;
    }

    public void setLastQty(int lastQty) {
        this.lastQty.set(lastQty);
    }

    public double getLastPx() {
        return lastPx.get();
    }

    public DoubleProperty lastPxProperty() {
        return lastPx;
    }

    public void setLastPx(double lastPx) {
        this.lastPx.set(lastPx);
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

    public double getTradeFee() {
        return tradeFee.get();
    }

    public DoubleProperty tradeFeeProperty() {
        return tradeFee;
    }

    public void setTradeFee(double tradeFee) {
        this.tradeFee.set(tradeFee);
    }

    public int getContractMultiplier() {
        return contractMultiplier.get();
    }

    public IntegerProperty contractMultiplierProperty() {
        return contractMultiplier;
    }

    public void setContractMultiplier(int contractMultiplier) {
        this.contractMultiplier.set(contractMultiplier);
    }

    /**
     * No property accessor exists for this value, so callers can only read it on demand;
     * setUnderlying changes it without notifying anyone.
     */
    public String getUnderlying() {
        return underlying;
    }

    public void setUnderlying(String underlying) {
        this.underlying = underlying;
    }

    /**
     * Same as underlying: a plain field with no property, set once by the constructor from the
     * DTO's MIC code and changed silently by setMicCode.
     */
    public MicCode getMicCode() {
        return micCode;
    }

    public void setMicCode(MicCode micCode) {
        this.micCode = micCode;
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

    public double getFutureBid() {
        return futureBid.get();
    }

    public DoubleProperty futureBidProperty() {
        return futureBid;
    }

    public void setFutureBid(double futureBid) {
        this.futureBid.set(futureBid);
    }

    public double getFutureAsk() {
        return futureAsk.get();
    }

    public DoubleProperty futureAskProperty() {
        return futureAsk;
    }

    public void setFutureAsk(double futureAsk) {
        this.futureAsk.set(futureAsk);
    }

    /**
     * Starts as the value converted by NumberUtil.getDouble in the constructor; later setOptionIV
     * calls replace it and notify listeners.
     */
    public double getOptionIV() {
        return optionIV.get();
    }

    public DoubleProperty optionIVProperty() {
        return optionIV;
    }

    public void setOptionIV(double optionIV) {
        this.optionIV.set(optionIV);
    }
}
