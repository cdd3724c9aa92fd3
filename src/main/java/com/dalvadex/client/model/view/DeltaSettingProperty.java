/*
 * Keeps one tier of quoting settings, keyed by a plain int index, as JavaFX properties that
 * controls can bind to through the xxxProperty() accessors. Construction calls init(), which
 * fetches ConfigManager from SpringContextHolder and seeds qTick and pegRatio from the QUOTE_TICK
 * and PEG_RATIO limits when those exist. Every other value starts at the property default of 0 or
 * false. Setters write into the same property objects the accessors return, so a listener or
 * binding attached once follows every later change.
 */
package com.dalvadex.client.model.view;

import com.dalvadex.client.manager.ConfigManager;
import com.dalvadex.common.model.constant.ConfigField;
import com.dalvadex.common.model.dto.ConfigFieldLimitDto;
import com.dalvadex.common.util.SpringContextHolder;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;

/**
 * No property field is reassigned after construction, so each xxxProperty() call returns the same
 * object for the life of the instance.
 */
public class DeltaSettingProperty {

    // 档位
    private int index;

    // 下限
    private DoubleProperty lower = new SimpleDoubleProperty();

    // 上限
    private DoubleProperty upper = new SimpleDoubleProperty();

    // 数量报价买
    private BooleanProperty qBid = new SimpleBooleanProperty();

    // 数量报价卖
    private BooleanProperty qAsk = new SimpleBooleanProperty();

    // 数量报价买数量
    private IntegerProperty qBidQty = new SimpleIntegerProperty();

    // 数量报价卖数量
    private IntegerProperty qAskQty = new SimpleIntegerProperty();

    // 数量报价价差
    private DoubleProperty qSprTick = new SimpleDoubleProperty();

    // 数量报价显示
    private IntegerProperty qFdQty = new SimpleIntegerProperty();

    // 数量报价步长
    private IntegerProperty qTick = new SimpleIntegerProperty();

    // 数量报价保护价
    private BooleanProperty qProtect = new SimpleBooleanProperty();

    // 跟价买
    private BooleanProperty qOpBid = new SimpleBooleanProperty();

    // 跟价卖
    private BooleanProperty qOpAsk = new SimpleBooleanProperty();

    // 跟价+-
    private IntegerProperty qOpTick = new SimpleIntegerProperty();

    // Fix 买
    private BooleanProperty eBid = new SimpleBooleanProperty();

    // Fix 卖
    private BooleanProperty eAsk = new SimpleBooleanProperty();

    // Fix 买数量
    private IntegerProperty eBidQty = new SimpleIntegerProperty();

    // Fix 卖数量
    private IntegerProperty eAskQty = new SimpleIntegerProperty();

    // Fix 报价价差
    private DoubleProperty eSprTick = new SimpleDoubleProperty();

    // Fix 报价显示
    private IntegerProperty eFdQty = new SimpleIntegerProperty();

    // 询价
    private BooleanProperty rfq = new SimpleBooleanProperty();

    // 平仓
    private BooleanProperty trdClose = new SimpleBooleanProperty();

    // 交易次数限制
    private IntegerProperty trdCntLimit = new SimpleIntegerProperty();

    // 是否回应
    private BooleanProperty rsp = new SimpleBooleanProperty();

    // 交易所报价
    private BooleanProperty exQt = new SimpleBooleanProperty();

    // 交易所报价价差
    private IntegerProperty exSprTk = new SimpleIntegerProperty();

    // Peg
    private BooleanProperty pegEnable = new SimpleBooleanProperty();

    // Peg 系数
    private DoubleProperty pegRatio = new SimpleDoubleProperty();

    // Peg 范围
    private IntegerProperty pegRangeTk = new SimpleIntegerProperty();

    // Peg偏移
    private IntegerProperty pegOffsetTk = new SimpleIntegerProperty();

    /**
     * Field initializers run before this body, so init() sets values on property objects that
     * already exist; the config defaults are read once per instance and are not re-read
     * afterwards.
     */
    public DeltaSettingProperty() {
        init();
    }

    private void init() {
        // Looked up through the static holder, so building an instance relies on the Spring
        // context being ready and holding a ConfigManager bean.
        ConfigManager baseManager = SpringContextHolder.getBean(ConfigManager.class);
        ConfigFieldLimitDto tickCfl = baseManager.getConfigFieldLimit(ConfigField.QUOTE_TICK);
        // A missing QUOTE_TICK limit leaves qTick at 0 instead of failing.
        if (tickCfl != null) {
            // When the configured value is fractional, the int cast truncates it toward zero, for
            // example 2.9 gives 2.
            qTick.set((int)tickCfl.getInitialValue());
        }

        ConfigFieldLimitDto pegRatioCfl = baseManager.getConfigFieldLimit(ConfigField.PEG_RATIO);
        // pegRatio is a double property, so the initial value is kept without truncation; with no
        // PEG_RATIO limit it stays 0.
        if (pegRatioCfl != null) {
            pegRatio.set(pegRatioCfl.getInitialValue());
        }
    }

    /**
     * index is a plain int, not a property, so changing it notifies no listener or binding.
     */
    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public double getLower() {
        return lower.get();
    }

    /**
     * Returns the live property; once it is bound to another observable, setLower throws, since
     * JavaFX refuses set() on a bound property. The same holds for each xxxProperty() accessor
     * below.
     */
    public DoubleProperty lowerProperty() {
        return lower;
    }

    /**
     * Setting the value already held fires no change listener; JavaFX notifies change listeners
     * only when the stored value differs.
     */
    public void setLower(double lower) {
        this.lower.set(lower);
    }

    public double getUpper() {
        return upper.get();
    }

    public DoubleProperty upperProperty() {
        return upper;
    }

    /**
     * Stored independently of lower; any ordering between the two bounds is left to the caller.
     */
    public void setUpper(double upper) {
        this.upper.set(upper);
    }

    public boolean isqBid() {
        return qBid.get();
    }

    public BooleanProperty qBidProperty() {
        return qBid;
    }

    public void setqBid(boolean qBid) {
        this.qBid.set(qBid);
    }

    public boolean isqAsk() {
        return qAsk.get();
    }

    public BooleanProperty qAskProperty() {
        return qAsk;
    }

    public void setqAsk(boolean qAsk) {
        this.qAsk.set(qAsk);
    }

    /**
     * Quantities start at 0 until a setter runs, and the setters apply no minimum.
     */
    public int getqBidQty() {
        return qBidQty.get();
    }

    public IntegerProperty qBidQtyProperty() {
        return qBidQty;
    }

    public void setqBidQty(int qBidQty) {
        this.qBidQty.set(qBidQty);
    }

    public int getqAskQty() {
        return qAskQty.get();
    }

    public IntegerProperty qAskQtyProperty() {
        return qAskQty;
    }

    public void setqAskQty(int qAskQty) {
        this.qAskQty.set(qAskQty);
    }

    /**
     * This spread is a double, while qTick beside it holds an int.
     */
    public double getqSprTick() {
        return qSprTick.get();
    }

    public DoubleProperty qSprTickProperty() {
        return qSprTick;
    }

    public void setqSprTick(double qSprTick) {
        this.qSprTick.set(qSprTick);
    }

    public int getqFdQty() {
        return qFdQty.get();
    }

    public IntegerProperty qFdQtyProperty() {
        return qFdQty;
    }

    public void setqFdQty(int qFdQty) {
        this.qFdQty.set(qFdQty);
    }

    /**
     * Returns the QUOTE_TICK initial value seeded by init() until setqTick replaces it, or 0 if
     * that limit was absent.
     */
    public int getqTick() {
        return qTick.get();
    }

    public IntegerProperty qTickProperty() {
        return qTick;
    }

    /**
     * init() runs only from the constructor, so the value set here is never reseeded from config.
     */
    public void setqTick(int qTick) {
        this.qTick.set(qTick);
    }

    public boolean isqProtect() {
        return qProtect.get();
    }

    public BooleanProperty qProtectProperty() {
        return qProtect;
    }

    public void setqProtect(boolean qProtect) {
        this.qProtect.set(qProtect);
    }

    /**
     * The e group has bid, ask, quantity, spread and display members like the q group but no tick
     * or protect member, so init() seeds nothing here.
     */
    public boolean iseBid() {
        return eBid.get();
    }

    public BooleanProperty eBidProperty() {
        return eBid;
    }

    public void seteBid(boolean eBid) {
        this.eBid.set(eBid);
    }

    public boolean iseAsk() {
        return eAsk.get();
    }

    public BooleanProperty eAskProperty() {
        return eAsk;
    }

    public void seteAsk(boolean eAsk) {
        this.eAsk.set(eAsk);
    }

    public int geteBidQty() {
        return eBidQty.get();
    }

    public IntegerProperty eBidQtyProperty() {
        return eBidQty;
    }

    public void seteBidQty(int eBidQty) {
        this.eBidQty.set(eBidQty);
    }

    public int geteAskQty() {
        return eAskQty.get();
    }

    public IntegerProperty eAskQtyProperty() {
        return eAskQty;
    }

    public void seteAskQty(int eAskQty) {
        this.eAskQty.set(eAskQty);
    }

    public double geteSprTick() {
        return eSprTick.get();
    }

    public DoubleProperty eSprTickProperty() {
        return eSprTick;
    }

    public void seteSprTick(double eSprTick) {
        this.eSprTick.set(eSprTick);
    }

    public int geteFdQty() {
        return eFdQty.get();
    }

    public IntegerProperty eFdQtyProperty() {
        return eFdQty;
    }

    public void seteFdQty(int eFdQty) {
        this.eFdQty.set(eFdQty);
    }

    public boolean isRfq() {
        return rfq.get();
    }

    public BooleanProperty rfqProperty() {
        return rfq;
    }

    public void setRfq(boolean rfq) {
        this.rfq.set(rfq);
    }

    public boolean isTrdClose() {
        return trdClose.get();
    }

    public BooleanProperty trdCloseProperty() {
        return trdClose;
    }

    public void setTrdClose(boolean trdClose) {
        this.trdClose.set(trdClose);
    }

    /**
     * Starts at 0, the IntegerProperty default, as no config seed applies to it.
     */
    public int getTrdCntLimit() {
        return trdCntLimit.get();
    }

    public IntegerProperty trdCntLimitProperty() {
        return trdCntLimit;
    }

    public void setTrdCntLimit(int trdCntLimit) {
        this.trdCntLimit.set(trdCntLimit);
    }

    public boolean isRsp() {
        return rsp.get();
    }

    public BooleanProperty rspProperty() {
        return rsp;
    }

    public void setRsp(boolean rsp) {
        this.rsp.set(rsp);
    }

    public boolean isExQt() {
        return exQt.get();
    }

    public BooleanProperty exQtProperty() {
        return exQt;
    }

    public void setExQt(boolean exQt) {
        this.exQt.set(exQt);
    }

    /**
     * Unlike qSprTick and eSprTick, this spread is an int, so a caller holding a double must
     * convert before calling setExSprTk.
     */
    public int getExSprTk() {
        return exSprTk.get();
    }

    public IntegerProperty exSprTkProperty() {
        return exSprTk;
    }

    public void setExSprTk(int exSprTk) {
        this.exSprTk.set(exSprTk);
    }

    /**
     * The qOp accessors sit here, after the exchange ones, though their fields are declared next
     * to the q group.
     */
    public boolean isqOpBid() {
        return qOpBid.get();
    }

    public BooleanProperty qOpBidProperty() {
        return qOpBid;
    }

    public void setqOpBid(boolean qOpBid) {
        this.qOpBid.set(qOpBid);
    }

    public boolean isqOpAsk() {
        return qOpAsk.get();
    }

    public BooleanProperty qOpAskProperty() {
        return qOpAsk;
    }

    public void setqOpAsk(boolean qOpAsk) {
        this.qOpAsk.set(qOpAsk);
    }

    /**
     * The setter accepts any int, including negatives.
     */
    public int getqOpTick() {
        return qOpTick.get();
    }

    public IntegerProperty qOpTickProperty() {
        return qOpTick;
    }

    public void setqOpTick(int qOpTick) {
        this.qOpTick.set(qOpTick);
    }

    public boolean isPegEnable() {
        return pegEnable.get();
    }

    public BooleanProperty pegEnableProperty() {
        return pegEnable;
    }

    public void setPegEnable(boolean pegEnable) {
        this.pegEnable.set(pegEnable);
    }

    /**
     * Returns the PEG_RATIO initial value seeded in init() until setPegRatio runs, or 0 if that
     * limit was absent.
     */
    public double getPegRatio() {
        return pegRatio.get();
    }

    public DoubleProperty pegRatioProperty() {
        return pegRatio;
    }

    public void setPegRatio(double pegRatio) {
        this.pegRatio.set(pegRatio);
    }

    /**
     * Range and offset are ints starting at 0 with no config seed, unlike pegRatio.
     */
    public int getPegRangeTk() {
        return pegRangeTk.get();
    }

    public IntegerProperty pegRangeTkProperty() {
        return pegRangeTk;
    }

    public void setPegRangeTk(int pegRangeTk) {
        this.pegRangeTk.set(pegRangeTk);
    }

    public int getPegOffsetTk() {
        return pegOffsetTk.get();
    }

    public IntegerProperty pegOffsetTkProperty() {
        return pegOffsetTk;
    }

    public void setPegOffsetTk(int pegOffsetTk) {
        this.pegOffsetTk.set(pegOffsetTk);
    }
}
