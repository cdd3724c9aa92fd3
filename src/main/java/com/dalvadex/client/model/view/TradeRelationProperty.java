/*
 * Holds one trade relation's trading settings and counters as JavaFX properties. UI controls bind
 * through the xxxProperty accessors, and other code reads and writes through the plain getters and
 * setters. The constructor makes four string properties into views built from pairs of numeric
 * properties, so a change to a count, quantity or width recomputes the matching text. It then sets
 * the starting tick and peg ratio from configuration limits, fetched through the ConfigManager
 * bean from SpringContextHolder. Every other property starts at the JavaFX default of 0, 0.0,
 * false or null.
 */
package com.dalvadex.client.model.view;

import com.dalvadex.client.manager.ConfigManager;
import com.dalvadex.common.model.constant.ConfigField;
import com.dalvadex.common.model.dto.ConfigFieldLimitDto;
import com.dalvadex.common.util.SpringContextHolder;

import javafx.beans.binding.StringBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class TradeRelationProperty {
    /**
     * Holds the text "bid/ask" built from mmBidTradedCnt and mmAskTradedCnt. Only the binding set
     * up in the constructor writes it.
     */
    private StringProperty mmTradedCnt = new SimpleStringProperty();
    private IntegerProperty mmBidTradedCnt = new SimpleIntegerProperty();
    private IntegerProperty mmAskTradedCnt = new SimpleIntegerProperty();

    private BooleanProperty closePosition = new SimpleBooleanProperty();// 自动平仓
    private BooleanProperty hungProtect = new SimpleBooleanProperty();// 间谍防范
    /**
     * Like the remaining plain properties, this starts at the JavaFX default until a setter or a
     * bound control changes it.
     */
    private IntegerProperty bidMMQty = new SimpleIntegerProperty();
    private IntegerProperty askMMQty = new SimpleIntegerProperty();
    private BooleanProperty bidMMEnable = new SimpleBooleanProperty();
    private BooleanProperty askMMEnable = new SimpleBooleanProperty();
    private IntegerProperty mmCanceledCnt = new SimpleIntegerProperty();
    /**
     * Starts at the QUOTE_TICK initial value when that limit exists, otherwise at 0.
     */
    private IntegerProperty tick = new SimpleIntegerProperty();
    private BooleanProperty rfqEnable = new SimpleBooleanProperty();
    private DoubleProperty spread = new SimpleDoubleProperty();
    private IntegerProperty fdQty = new SimpleIntegerProperty();

    private DoubleProperty offset = new SimpleDoubleProperty();

    private DoubleProperty quoteExchangeWidth = new SimpleDoubleProperty();
    private IntegerProperty quoteExchangeQty = new SimpleIntegerProperty();
    /**
     * Holds the text "qty @ width Tk", bound in the constructor to quoteExchangeQty and
     * quoteExchangeWidth.
     */
    private StringProperty exchangeQuote = new SimpleStringProperty();

    private DoubleProperty rspRfqExchangeWidth = new SimpleDoubleProperty();
    private IntegerProperty rspRfqExchangeQty = new SimpleIntegerProperty();
    /**
     * Holds the same "qty @ width Tk" text, built from rspRfqExchangeQty and rspRfqExchangeWidth.
     */
    private StringProperty exchangeRsp = new SimpleStringProperty();

    private IntegerProperty rspRfqCount = new SimpleIntegerProperty();
    private IntegerProperty marketRfqCount = new SimpleIntegerProperty();
    private BooleanProperty rspRfqEnable = new SimpleBooleanProperty();
    /**
     * Holds the text "rspRfqCount/marketRfqCount", bound in the constructor.
     */
    private StringProperty rspCount = new SimpleStringProperty();

    private IntegerProperty tradedCntLimit = new SimpleIntegerProperty();


    private BooleanProperty exQt = new SimpleBooleanProperty();
    private IntegerProperty exSprTk = new SimpleIntegerProperty();


    private BooleanProperty opBidEnable = new SimpleBooleanProperty();
    private BooleanProperty opAskEnable = new SimpleBooleanProperty();
    private IntegerProperty opTick = new SimpleIntegerProperty();

    private BooleanProperty pegEnable = new SimpleBooleanProperty();
    /**
     * Starts at the PEG_RATIO initial value when that limit exists, otherwise at 0.0.
     */
    private DoubleProperty pegRatio = new SimpleDoubleProperty();
    private IntegerProperty pegRangeTk = new SimpleIntegerProperty();
    private IntegerProperty pegOffsetTk = new SimpleIntegerProperty();

    private IntegerProperty rfqCnt = new SimpleIntegerProperty();

    public TradeRelationProperty() {
        // In each anonymous StringBinding, the instance initializer registers its dependencies
        // with super.bind. Without that call the binding would never be invalidated and would keep
        // the first value it computed.
        this.mmTradedCnt.bind(new StringBinding() {
            {
                super.bind(mmBidTradedCnt, mmAskTradedCnt);
            }

            @Override
            protected String computeValue() {
                // Recomputed lazily on the next read after either count changes; for example, bid
                // 3 and ask 5 give "3/5".
                return mmBidTradedCnt.intValue() + "/" + mmAskTradedCnt.intValue();
            }
        });

        this.rspCount.bind(new StringBinding() {
            {
                super.bind(rspRfqCount, marketRfqCount);
            }

            @Override
            protected String computeValue() {
                // For example, rspRfqCount 2 and marketRfqCount 7 give "2/7".
                return rspRfqCount.intValue() + "/" + marketRfqCount.intValue();
            }
        });


        this.exchangeQuote.bind(new StringBinding() {
            {
                super.bind(quoteExchangeQty, quoteExchangeWidth);
            }

            @Override
            protected String computeValue() {
                // The cast to int drops the fraction toward zero, so quantity 10 with width 2.7
                // shows "10 @ 2 Tk", and width -1.5 would show -1.
                return quoteExchangeQty.get() + " @ " + (int) quoteExchangeWidth.get() + " Tk";
            }
        });

        this.exchangeRsp.bind(new StringBinding() {
            {
                super.bind(rspRfqExchangeQty, rspRfqExchangeWidth);
            }

            @Override
            protected String computeValue() {
                // Uses the same format as exchangeQuote; for example, quantity 4 and width 3.0
                // give "4 @ 3 Tk".
                return rspRfqExchangeQty.get() + " @ " + (int) rspRfqExchangeWidth.get() + " Tk";
            }
        });

        // The configuration is read only once, here, so an existing instance does not pick up
        // later changes to these limits.
        ConfigManager baseManager = SpringContextHolder.getBean(ConfigManager.class);
        ConfigFieldLimitDto tickCfl = baseManager.getConfigFieldLimit(ConfigField.QUOTE_TICK);

        // A missing QUOTE_TICK limit leaves tick at 0 instead of failing.
        if (tickCfl != null) {
            // The int cast keeps only the whole part of the configured initial value.
            this.tick.set((int) tickCfl.getInitialValue());
        }

        ConfigFieldLimitDto pegRatioCfl = baseManager.getConfigFieldLimit(ConfigField.PEG_RATIO);
        // A missing PEG_RATIO limit leaves pegRatio at 0.0; unlike tick, this value keeps its
        // fraction.
        if (pegRatioCfl != null) {
            this.pegRatio.set(pegRatioCfl.getInitialValue());
        }

    }

    public double getRspRfqExchangeWidth() {
        return rspRfqExchangeWidth.get();
    }

    public DoubleProperty rspRfqExchangeWidthProperty() {
        return rspRfqExchangeWidth;
    }

    /**
     * Invalidates exchangeRsp, so its text shows the new width on the next read.
     */
    public void setRspRfqExchangeWidth(double rspRfqExchangeWidth) {
        this.rspRfqExchangeWidth.set(rspRfqExchangeWidth);
    }

    public int getRspRfqExchangeQty() {
        return rspRfqExchangeQty.get();
    }

    public IntegerProperty rspRfqExchangeQtyProperty() {
        return rspRfqExchangeQty;
    }

    /**
     * Invalidates exchangeRsp, so its text shows the new quantity on the next read.
     */
    public void setRspRfqExchangeQty(int rspRfqExchangeQty) {
        this.rspRfqExchangeQty.set(rspRfqExchangeQty);
    }

    public int getRspRfqCount() {
        return rspRfqCount.get();
    }

    public IntegerProperty rspRfqCountProperty() {
        return rspRfqCount;
    }

    /**
     * Supplies the left-hand number of rspCount.
     */
    public void setRspRfqCount(int rspRfqCount) {
        this.rspRfqCount.set(rspRfqCount);
    }

    public boolean isRspRfqEnable() {
        return rspRfqEnable.get();
    }

    public BooleanProperty rspRfqEnableProperty() {
        return rspRfqEnable;
    }

    public void setRspRfqEnable(boolean rspRfqEnable) {
        this.rspRfqEnable.set(rspRfqEnable);
    }

    public int getMarketRfqCount() {
        return marketRfqCount.get();
    }

    public IntegerProperty marketRfqCountProperty() {
        return marketRfqCount;
    }

    /**
     * Supplies the right-hand number of rspCount.
     */
    public void setMarketRfqCount(int marketRfqCount) {
        this.marketRfqCount.set(marketRfqCount);
    }

    public String getRspCount() {
        return rspCount.get();
    }

    public StringProperty rspCountProperty() {
        return rspCount;
    }

    /**
     * The constructor binds rspCount, so JavaFX throws a RuntimeException from this set while that
     * binding is in place.
     */
    public void setRspCount(String rspCount) {
        this.rspCount.set(rspCount);
    }

    public String getMmTradedCnt() {
        return mmTradedCnt.get();
    }

    /**
     * Returns the live property, so a listener attached to it sees each recomputed "bid/ask" text.
     */
    public StringProperty mmTradedCntProperty() {
        return mmTradedCnt;
    }

    /**
     * The constructor binds mmTradedCnt, so JavaFX rejects this set with a RuntimeException unless
     * the property is unbound first.
     */
    public void setMmTradedCnt(String mmTradedCnt) {
        this.mmTradedCnt.set(mmTradedCnt);
    }

    public int getMmBidTradedCnt() {
        return mmBidTradedCnt.get();
    }

    public IntegerProperty mmBidTradedCntProperty() {
        return mmBidTradedCnt;
    }

    /**
     * Supplies the left part of mmTradedCnt.
     */
    public void setMmBidTradedCnt(int mmBidTradedCnt) {
        this.mmBidTradedCnt.set(mmBidTradedCnt);
    }

    public int getMmAskTradedCnt() {
        return mmAskTradedCnt.get();
    }

    public IntegerProperty mmAskTradedCntProperty() {
        return mmAskTradedCnt;
    }

    /**
     * Supplies the right part of mmTradedCnt.
     */
    public void setMmAskTradedCnt(int mmAskTradedCnt) {
        this.mmAskTradedCnt.set(mmAskTradedCnt);
    }

    public boolean isClosePosition() {
        return closePosition.get();
    }

    public BooleanProperty closePositionProperty() {
        return closePosition;
    }

    public void setClosePosition(boolean closePosition) {
        this.closePosition.set(closePosition);
    }

    public boolean isHungProtect() {
        return hungProtect.get();
    }

    public BooleanProperty hungProtectProperty() {
        return hungProtect;
    }

    public void setHungProtect(boolean hungProtect) {
        this.hungProtect.set(hungProtect);
    }

    public int getBidMMQty() {
        return bidMMQty.get();
    }

    public IntegerProperty bidMMQtyProperty() {
        return bidMMQty;
    }

    public void setBidMMQty(int bidMMQty) {
        this.bidMMQty.set(bidMMQty);
    }

    public int getAskMMQty() {
        return askMMQty.get();
    }

    public IntegerProperty askMMQtyProperty() {
        return askMMQty;
    }

    public void setAskMMQty(int askMMQty) {
        this.askMMQty.set(askMMQty);
    }

    public boolean isBidMMEnable() {
        return bidMMEnable.get();
    }

    public BooleanProperty bidMMEnableProperty() {
        return bidMMEnable;
    }

    public void setBidMMEnable(boolean bidMMEnable) {
        this.bidMMEnable.set(bidMMEnable);
    }

    public boolean isAskMMEnable() {
        return askMMEnable.get();
    }

    public BooleanProperty askMMEnableProperty() {
        return askMMEnable;
    }

    public void setAskMMEnable(boolean askMMEnable) {
        this.askMMEnable.set(askMMEnable);
    }

    public int getMmCanceledCnt() {
        return mmCanceledCnt.get();
    }

    public IntegerProperty mmCanceledCntProperty() {
        return mmCanceledCnt;
    }

    public void setMmCanceledCnt(int mmCanceledCnt) {
        this.mmCanceledCnt.set(mmCanceledCnt);
    }

    public int getTick() {
        return tick.get();
    }

    public IntegerProperty tickProperty() {
        return tick;
    }

    /**
     * Replaces the starting value taken from QUOTE_TICK.
     */
    public void setTick(int tick) {
        this.tick.set(tick);
    }

    public boolean isRfqEnable() {
        return rfqEnable.get();
    }

    public BooleanProperty rfqEnableProperty() {
        return rfqEnable;
    }

    public void setRfqEnable(boolean rfqEnable) {
        this.rfqEnable.set(rfqEnable);
    }

    public double getSpread() {
        return spread.get();
    }

    public DoubleProperty spreadProperty() {
        return spread;
    }

    public void setSpread(double spread) {
        this.spread.set(spread);
    }

    public int getFdQty() {
        return fdQty.get();
    }

    public IntegerProperty fdQtyProperty() {
        return fdQty;
    }

    public void setFdQty(int fdQty) {
        this.fdQty.set(fdQty);
    }

    public double getQuoteExchangeWidth() {
        return quoteExchangeWidth.get();
    }

    public DoubleProperty quoteExchangeWidthProperty() {
        return quoteExchangeWidth;
    }

    /**
     * Invalidates exchangeQuote; only the whole part of the width appears in that text.
     */
    public void setQuoteExchangeWidth(double quoteExchangeWidth) {
        this.quoteExchangeWidth.set(quoteExchangeWidth);
    }

    public int getQuoteExchangeQty() {
        return quoteExchangeQty.get();
    }

    public IntegerProperty quoteExchangeQtyProperty() {
        return quoteExchangeQty;
    }

    /**
     * Invalidates exchangeQuote, so its text shows the new quantity.
     */
    public void setQuoteExchangeQty(int quoteExchangeQty) {
        this.quoteExchangeQty.set(quoteExchangeQty);
    }

    public String getExchangeQuote() {
        return exchangeQuote.get();
    }

    public StringProperty exchangeQuoteProperty() {
        return exchangeQuote;
    }

    /**
     * The constructor binds exchangeQuote, so JavaFX throws a RuntimeException from this set while
     * the binding holds.
     */
    public void setExchangeQuote(String exchangeQuote) {
        this.exchangeQuote.set(exchangeQuote);
    }

    public String getExchangeRsp() {
        return exchangeRsp.get();
    }

    public StringProperty exchangeRspProperty() {
        return exchangeRsp;
    }

    /**
     * The constructor binds exchangeRsp, so JavaFX throws a RuntimeException from this set while
     * the binding holds.
     */
    public void setExchangeRsp(String exchangeRsp) {
        this.exchangeRsp.set(exchangeRsp);
    }

    public int getTradedCntLimit() {
        return tradedCntLimit.get();
    }

    public IntegerProperty tradedCntLimitProperty() {
        return tradedCntLimit;
    }

    public void setTradedCntLimit(int tradedCntLimit) {
        this.tradedCntLimit.set(tradedCntLimit);
    }

    public int getRfqCnt() {
        return rfqCnt.get();
    }

    public IntegerProperty rfqCntProperty() {
        return rfqCnt;
    }

    public void setRfqCnt(int rfqCnt) {
        this.rfqCnt.set(rfqCnt);
    }

    public double getOffset() {
        return offset.get();
    }

    public DoubleProperty offsetProperty() {
        return offset;
    }

    public void setOffset(double offset) {
        this.offset.set(offset);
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

    public int getExSprTk() {
        return exSprTk.get();
    }

    public IntegerProperty exSprTkProperty() {
        return exSprTk;
    }

    public void setExSprTk(int exSprTk) {
        this.exSprTk.set(exSprTk);
    }

    public boolean isOpBidEnable() {
        return opBidEnable.get();
    }

    public BooleanProperty opBidEnableProperty() {
        return opBidEnable;
    }

    public void setOpBidEnable(boolean opBidEnable) {
        this.opBidEnable.set(opBidEnable);
    }

    public boolean isOpAskEnable() {
        return opAskEnable.get();
    }

    public BooleanProperty opAskEnableProperty() {
        return opAskEnable;
    }

    public void setOpAskEnable(boolean opAskEnable) {
        this.opAskEnable.set(opAskEnable);
    }

    public int getOpTick() {
        return opTick.get();
    }

    public IntegerProperty opTickProperty() {
        return opTick;
    }

    public void setOpTick(int opTick) {
        this.opTick.set(opTick);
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

    public double getPegRatio() {
        return pegRatio.get();
    }

    public DoubleProperty pegRatioProperty() {
        return pegRatio;
    }

    /**
     * Replaces the starting value taken from PEG_RATIO.
     */
    public void setPegRatio(double pegRatio) {
        this.pegRatio.set(pegRatio);
    }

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
