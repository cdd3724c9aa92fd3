/*
 * Gathers the call and put sides of one strike and maturity into JavaFX properties for a view,
 * drawing on market data (TopOfBookProperty), valuation (Greeks), positions (PositionProperty) and
 * per-side quoting settings (TradeRelationProperty). The relation setters link this class's own
 * setting fields to the current relation objects: one way for counters, bidirectionally for
 * settings, and each call first drops the earlier links. bindCall and bindPut then turn the
 * Greeks' theo bid, ask, EE and tick-width properties, and the trade relation's obligation
 * properties, into computed bindings that call TradingCommonUtil, ObligationManager and
 * InstrumentManager. bindCallPosition and bindPutPosition mirror positions, whose net values feed
 * both those price adjustments and the totPos sum built in the constructor. The bind methods read
 * whatever Greeks, book, relations, product ids and tick sizes are set at that moment, so those
 * setters come first, and unbind releases the links again.
 */
package com.dalvadex.client.model.view;

import com.dalvadex.client.manager.ConfigManager;
import com.dalvadex.common.messages.Side;
import com.dalvadex.common.model.constant.ConfigField;
import com.dalvadex.common.model.dto.ConfigFieldLimitDto;
import com.dalvadex.common.model.dto.ProductDataDto;
import com.dalvadex.common.service.manager.ObligationManager;
import com.dalvadex.common.service.product.InstrumentManager;
import com.dalvadex.common.util.NumberUtil;
import com.dalvadex.common.util.SpringContextHolder;
import com.dalvadex.common.util.TradingCommonUtil;

import java.util.List;

import javafx.beans.binding.DoubleBinding;
import javafx.beans.binding.IntegerBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.springframework.util.CollectionUtils;

/**
 * Per-side settings live here as properties that stay the same objects while the relation objects
 * behind them are replaced through the setters. Accessors for book and Greeks data instead forward
 * to whichever object is currently set, and fall back to a fresh property when none is.
 */
public class TStructure {

    private String           key;
    private int              maturityDate;
    /**
     * callProductId and putProductId are looked up through InstrumentManager every time a price or
     * obligation binding recomputes, so they must be set before those bindings are first read.
     */
    private String           callProductId;
    private String           callProductName;
    private String           putProductId;
    private String           putProductName;
    private double           strike;
    private String           underlying;

    /**
     * Price increments used to snap EE prices to the grid and to turn price widths into tick
     * counts. They start at 0 and change only through setCallTickSize and setPutTickSize, apart
     * from the tick size that Greeks reports.
     */
    private double           callTickSize;
    private double           putTickSize;

    /**
     * Shared switch for both sides: the theo quote bindings move to the mid price and the
     * exchange-spread calculation only when this and the side's ExQt flag are both true.
     */
    private BooleanProperty  exQuote    = new SimpleBooleanProperty();

    private BooleanProperty  callExQuote    = new SimpleBooleanProperty();
    private BooleanProperty  putExQuote    = new SimpleBooleanProperty();
    /**
     * Holds callNetPosition plus putNetPosition through the binding made in init; unbind()
     * releases it and leaves the last sum in place.
     */
    private IntegerProperty  totPos     = new SimpleIntegerProperty();

    /**
     * Market-data sources for each side. While one is null, every book accessor returns a new
     * detached property, so a binding made before assignment never sees later market data.
     */
    private TopOfBookProperty   callTopOfBook;
    private TopOfBookProperty   putTopOfBook;
    /**
     * Valuation objects whose theo bid, ask, EE bid, EE ask and tick-width properties become
     * computed bindings in bindCall and bindPut; their original theo bid, ask and mid prices are
     * the inputs.
     */
    private Greeks           callGreeks;
    private Greeks           putGreeks;

    /**
     * Position sources that bindCallPosition and bindPutPosition mirror into the position
     * properties; setting them alone binds nothing.
     */
    private PositionProperty callPositionProp;
    private PositionProperty putPositionProp;
    /**
     * Three relations per side: the trade relation carries quoting settings, counters and
     * obligations, the EE relation carries the EE spread, quantities, switches and fd qty, and the
     * RFQ relation carries the RFQ count and switch. Each has a setter that relinks the matching
     * properties.
     */
    private TradeRelationProperty  callTradeRelation;
    private TradeRelationProperty  putTradeRelation;
    private TradeRelationProperty  callEERelation;
    private TradeRelationProperty  putEERelation;
    private TradeRelationProperty  callRfqRelation;
    private TradeRelationProperty  putRfqRelation;

    /**
     * Profile passed to the exchange-spread helper and to every obligation lookup. Each price and
     * obligation binding lists it as a dependency, so setting a new profile recomputes all of them
     * on both sides.
     */
    private StringProperty   marketMakerProfile = new SimpleStringProperty();

    /** position Properties */
    private StringProperty   callPosition            = new SimpleStringProperty();
    /**
     * Read-only mirrors of the PositionProperty values once bound. The net positions also feed
     * totPos and the fd adjustments inside the theo and EE price bindings.
     */
    private StringProperty   putPosition             = new SimpleStringProperty();
    private IntegerProperty  callNetPosition         = new SimpleIntegerProperty();
    private IntegerProperty  putNetPosition          = new SimpleIntegerProperty();
    private IntegerProperty  callLongPositionToday   = new SimpleIntegerProperty();
    private IntegerProperty  putLongPositionToday    = new SimpleIntegerProperty();
    private IntegerProperty  callShortPositionToday  = new SimpleIntegerProperty();
    private IntegerProperty  putShortPositionToday   = new SimpleIntegerProperty();

    /** Relation Properties */
    private StringProperty   callMMTradedCnt         = new SimpleStringProperty();
    /**
     * Counters in this block are bound one way from callTradeRelation by callBaseBindOpt, so they
     * show the relation's value and cannot be set directly while linked.
     */
    private IntegerProperty  callMmBidTradedCnt      = new SimpleIntegerProperty();
    private IntegerProperty  callMmAskTradedCnt      = new SimpleIntegerProperty();
    private IntegerProperty  callMMCanceledCnt       = new SimpleIntegerProperty();
    /**
     * From here to callAskMMEnable the fields are linked bidirectionally with callTradeRelation:
     * edits made here reach the relation, and at link time the relation's current value replaces
     * the value held here.
     */
    private BooleanProperty  callClosePosition       = new SimpleBooleanProperty();
    private BooleanProperty  callHungProtect         = new SimpleBooleanProperty();
    private IntegerProperty  callBidMMQty            = new SimpleIntegerProperty();
    private IntegerProperty  callAskMMQty            = new SimpleIntegerProperty();
    private DoubleProperty   callQuoteSpread         = new SimpleDoubleProperty();
    private DoubleProperty   callOffset              = new SimpleDoubleProperty();
    /**
     * Starts from the QUOTE_TICK default set in init and keeps it until a trade relation is linked
     * and its tick value replaces it. The price bindings send any tick below 1 to the helpers as
     * 1.
     */
    private IntegerProperty  callQuoteTick           = new SimpleIntegerProperty();
    private BooleanProperty  callBidMMEnable         = new SimpleBooleanProperty();
    private BooleanProperty  callAskMMEnable         = new SimpleBooleanProperty();
    /**
     * callRspCount, callRspRfqCount, callMarketRfqCount and the two exchange-requirement strings
     * are one-way mirrors; callRspRfqEnable is bidirectional and is a dependency of both theo
     * price bindings.
     */
    private StringProperty   callRspCount            = new SimpleStringProperty();
    private IntegerProperty  callRspRfqCount         = new SimpleIntegerProperty();
    private IntegerProperty  callMarketRfqCount      = new SimpleIntegerProperty();
    /**
     * Mirrors the relation's quote exchange quantity, which bindCall derives from
     * ObligationManager. The value therefore flows from the profile into the relation and then
     * into this field.
     */
    private IntegerProperty  callQuoteExchangeQty    = new SimpleIntegerProperty();
    private IntegerProperty  callRspExchangeQty      = new SimpleIntegerProperty();
    private BooleanProperty  callRspRfqEnable        = new SimpleBooleanProperty();
    private StringProperty   callExchangeRequireQuote= new SimpleStringProperty();
    private StringProperty   callExchangeRequireRsp  = new SimpleStringProperty();

    /**
     * fd qty, exchange spread ticks and the ExQt switch are linked bidirectionally with
     * callTradeRelation. ExQt together with exQuote picks the exchange-spread path in the theo
     * price bindings.
     */
    private IntegerProperty  callFdQty               = new SimpleIntegerProperty();
    private IntegerProperty  callExSprTk             = new SimpleIntegerProperty();
    private BooleanProperty  callExQt                = new SimpleBooleanProperty();

    /**
     * EE settings are linked bidirectionally with callEERelation by callEEBindOpt. callEESpread
     * and callEEFdQty are dependencies of the EE bid and ask bindings, so editing them reprices
     * the EE quotes.
     */
    private DoubleProperty   callEESpread            = new SimpleDoubleProperty();
    private IntegerProperty  callAskEEQty            = new SimpleIntegerProperty();
    private IntegerProperty  callBidEEQty            = new SimpleIntegerProperty();
    private BooleanProperty  callBidEEEnable         = new SimpleBooleanProperty();
    private BooleanProperty  callAskEEEnable         = new SimpleBooleanProperty();
    private IntegerProperty  callEEFdQty             = new SimpleIntegerProperty();

    /**
     * The RFQ switch is linked bidirectionally with callRfqRelation, while the RFQ count is a
     * one-way mirror of it.
     */
    private BooleanProperty  callRfqEnable           = new SimpleBooleanProperty();
    private IntegerProperty  callRfqCnt              = new SimpleIntegerProperty();

    /**
     * Bidirectional with the trade relation's traded-count limit, so the setter below writes
     * through to the relation while linked.
     */
    private IntegerProperty  callTradedCntLimit      = new SimpleIntegerProperty();

    /**
     * The put fields repeat the call fields one for one and are wired the same way by
     * putBaseBindOpt, putEEBindOpt and putRfqBindOpt.
     */
    private StringProperty   putMMTradedCnt          = new SimpleStringProperty();
    private IntegerProperty  putMmBidTradedCnt       = new SimpleIntegerProperty();
    private IntegerProperty  putMmAskTradedCnt       = new SimpleIntegerProperty();
    private IntegerProperty  putMMCanceledCnt        = new SimpleIntegerProperty();
    private BooleanProperty  putClosePosition        = new SimpleBooleanProperty();
    private BooleanProperty  putHungProtect          = new SimpleBooleanProperty();
    private IntegerProperty  putBidMMQty             = new SimpleIntegerProperty();
    private IntegerProperty  putAskMMQty             = new SimpleIntegerProperty();
    private DoubleProperty   putQuoteSpread          = new SimpleDoubleProperty();
    private DoubleProperty   putOffset               = new SimpleDoubleProperty();
    private IntegerProperty  putQuoteTick            = new SimpleIntegerProperty();
    private BooleanProperty  putBidMMEnable          = new SimpleBooleanProperty();
    private BooleanProperty  putAskMMEnable          = new SimpleBooleanProperty();
    private StringProperty   putRspCount             = new SimpleStringProperty();
    private IntegerProperty  putRspRfqCount          = new SimpleIntegerProperty();
    private IntegerProperty  putMarketRfqCount       = new SimpleIntegerProperty();
    private IntegerProperty  putQuoteExchangeQty     = new SimpleIntegerProperty();
    private BooleanProperty  putRspRfqEnable         = new SimpleBooleanProperty();
    private StringProperty   putExchangeRequireQuote = new SimpleStringProperty();
    private IntegerProperty  putRspExchangeQty       = new SimpleIntegerProperty();
    private StringProperty   putExchangeRequireRsp   = new SimpleStringProperty();
    private IntegerProperty  putFdQty                = new SimpleIntegerProperty();

    private DoubleProperty   putEESpread             = new SimpleDoubleProperty();
    private IntegerProperty  putAskEEQty             = new SimpleIntegerProperty();
    private IntegerProperty  putBidEEQty             = new SimpleIntegerProperty();
    private BooleanProperty  putBidEEEnable          = new SimpleBooleanProperty();
    private BooleanProperty  putAskEEEnable          = new SimpleBooleanProperty();
    private IntegerProperty  putEEFdQty              = new SimpleIntegerProperty();

    private BooleanProperty  putExQt                 = new SimpleBooleanProperty();
    private IntegerProperty  putExSprTk              = new SimpleIntegerProperty();
    
    private BooleanProperty  putRfqEnable            = new SimpleBooleanProperty();
    private IntegerProperty  putRfqCnt               = new SimpleIntegerProperty();
    
    private IntegerProperty  putTradedCntLimit       = new SimpleIntegerProperty();

    /** open position Properties */
    private BooleanProperty  callOpBidEnable         = new SimpleBooleanProperty();
    /**
     * Open-position switches and tick are linked bidirectionally with the trade relation's
     * opBidEnable, opAskEnable and opTick properties.
     */
    private BooleanProperty  callOpAskEnable         = new SimpleBooleanProperty();
    private IntegerProperty  callOpTk                = new SimpleIntegerProperty();
    private BooleanProperty  putOpBidEnable          = new SimpleBooleanProperty();
    private BooleanProperty  putOpAskEnable          = new SimpleBooleanProperty();
    private IntegerProperty  putOpTk                 = new SimpleIntegerProperty();

    /**
     * Peg settings are linked bidirectionally with the trade relation and are dependencies of the
     * theo price bindings. callPegRatio and putPegRatio start from the PEG_RATIO default until a
     * relation replaces them.
     */
    private BooleanProperty  callPegEnable           = new SimpleBooleanProperty();
    private DoubleProperty   callPegRatio            = new SimpleDoubleProperty();
    private IntegerProperty  callPegRangeTk          = new SimpleIntegerProperty();
    private IntegerProperty  callPegOffsetTk         = new SimpleIntegerProperty();
    private BooleanProperty  putPegEnable            = new SimpleBooleanProperty();
    private DoubleProperty   putPegRatio             = new SimpleDoubleProperty();
    private IntegerProperty  putPegRangeTk           = new SimpleIntegerProperty();
    private IntegerProperty  putPegOffsetTk          = new SimpleIntegerProperty();
    
    /**
     * Only key, strike and maturity are set here. Product ids, tick sizes, Greeks, book data,
     * positions and relations all arrive later through setters, so a new row has just the config
     * defaults and the totPos binding.
     */
    public TStructure(String key, int maturityDate, double strike) {
        this.key = key;
        this.strike = strike;
        this.maturityDate = maturityDate;
        init();
    }

    private void init() {
        // Anonymous binding that registers both net positions in its initializer and recomputes
        // their sum lazily when read after a change. For example, a call net of 5 and a put net of
        // -3 give totPos 2.
        totPos.bind(new IntegerBinding() {
            {
                // Without this registration the binding would never be invalidated, and totPos
                // would keep the first sum it computed.
                super.bind(callNetPosition, putNetPosition);
            }

            @Override
            protected int computeValue() {
                return callNetPosition.get() + putNetPosition.get();
            }
        });

        // ConfigManager is fetched from SpringContextHolder on every construction rather than
        // being passed in.
        ConfigManager baseManager = SpringContextHolder.getBean(ConfigManager.class);
        // If no QUOTE_TICK limit is configured, both quote ticks stay 0. The int cast truncates a
        // fractional initial value toward zero.
        ConfigFieldLimitDto tickCfl = baseManager.getConfigFieldLimit(ConfigField.QUOTE_TICK);
        if (tickCfl != null) {
            callQuoteTick.set((int) tickCfl.getInitialValue());
            putQuoteTick.set((int) tickCfl.getInitialValue());
        }
        // The same PEG_RATIO default goes to both sides; if no limit is configured, both ratios
        // stay 0.
        ConfigFieldLimitDto pegRatioCfl = baseManager.getConfigFieldLimit(ConfigField.PEG_RATIO);
        if (pegRatioCfl != null) {
            callPegRatio.set(pegRatioCfl.getInitialValue());
            putPegRatio.set(pegRatioCfl.getInitialValue());

        }
    }

    /**
     * Unbinds first, so that with a replaced or null callPositionProp the four properties are free
     * and keep their last values. With a source present, each one is then bound one way. Call this
     * after setCallPositionProp, which only stores the source.
     */
    public void bindCallPosition() {
        callPosition.unbind();
        callNetPosition.unbind();
        callLongPositionToday.unbind();
        callShortPositionToday.unbind();
        if (callPositionProp != null) {
            callPosition.bind(callPositionProp.positionProperty());
            // Binding the net position also drives totPos and the call fd adjustments, so a change
            // in the position source reprices the call side.
            callNetPosition.bind(callPositionProp.netPositionProperty());
            callLongPositionToday.bind(callPositionProp.longPositionTodayProperty());
            callShortPositionToday.bind(callPositionProp.shortPositionTodayProperty());
        }
    }

    /**
     * Same steps as bindCallPosition for the put side. putNetPosition feeds totPos and the put fd
     * adjustments.
     */
    public void bindPutPosition() {
        putPosition.unbind();
        putNetPosition.unbind();
        putLongPositionToday.unbind();
        putShortPositionToday.unbind();
        if (putPositionProp != null) {
            putPosition.bind(putPositionProp.positionProperty());
            putNetPosition.bind(putPositionProp.netPositionProperty());
            putLongPositionToday.bind(putPositionProp.longPositionTodayProperty());
            putShortPositionToday.bind(putPositionProp.shortPositionTodayProperty());
        }
    }

    /**
     * call side unbind
     * 
     */
    public void unbindCall() {
        // Releases the five computed Greeks properties, which stop tracking their inputs, keep
        // their last values and become settable again; this is skipped when no Greeks are set. On
        // the trade relation it releases the RFQ-response width and quantity bindings.
        if (callGreeks != null) {
            callGreeks.theoBidPxProperty().unbind();
            callGreeks.theoAskPxProperty().unbind();
            callGreeks.theoEeBidPxProperty().unbind();
            callGreeks.theoEeAskPxProperty().unbind();
            callGreeks.tkWidthProperty().unbind();
        }
        if (callTradeRelation != null) {
            callTradeRelation.rspRfqExchangeWidthProperty().unbind();
            callTradeRelation.rspRfqExchangeQtyProperty().unbind();
        }
    }

    /**
     * put side unbind
     * 
     */
    public void unbindPut() {
        // Put-side twin of unbindCall, touching putGreeks and putTradeRelation only when they are
        // set.
        if (putGreeks != null) {
            putGreeks.theoBidPxProperty().unbind();
            putGreeks.theoAskPxProperty().unbind();
            putGreeks.theoEeBidPxProperty().unbind();
            putGreeks.theoEeAskPxProperty().unbind();
            putGreeks.tkWidthProperty().unbind();
        }
        if (putTradeRelation != null) {
            putTradeRelation.rspRfqExchangeWidthProperty().unbind();
            putTradeRelation.rspRfqExchangeQtyProperty().unbind();
        }
    }
    
    
    /**
     * Releases the bindings of both sides and of the total position.
     */
    public void unbind(){
        // Releases the computed prices first, then every relation link, then totPos. The relation
        // and Greeks fields are kept, so the setters or bindCall and bindPut can link them again
        // later.
        unbindCall();
        unbindPut();
        // With false, one-way bindings are released unconditionally, but bidirectional ones only
        // when a relation is set, because unbindBidirectional needs the same partner properties.
        callBaseBindOpt(false);
        putBaseBindOpt(false);
        callEEBindOpt(false);
        putEEBindOpt(false);
        callRfqBindOpt(false);
        putRfqBindOpt(false);
        // After this totPos keeps its last sum and no longer follows the net positions.
        totPos.unbind();
    }

    /**
     * Installs every call-side computed value: theo bid and ask quote prices, EE bid and ask
     * prices, the tick width between theo bid and ask, and the trade relation's quote and
     * RFQ-response width and quantity obligations. Dependencies are captured from callGreeks,
     * callTopOfBook and callTradeRelation at this moment, so set those, callProductId and the tick
     * size first. Calling it again replaces the bindings.
     */
    public void bindCall() {
        // Clears the previous Greeks and RFQ-response bindings before the new ones are made.
        unbindCall();
        if (callGreeks != null) {
            // Theo bid: a theo price is chosen, then run through a TradingCommonUtil pricing
            // helper together with the book, the settings and the net position, and the first row
            // of the returned list becomes the bid.
            callGreeks.theoBidPxProperty().bind(new DoubleBinding() {
                {
                    // callBidPriceProperty() is evaluated once, here. If callTopOfBook is null
                    // now, a detached property is registered and book updates will not invalidate
                    // the price. The setting properties are bidirectionally linked to
                    // callTradeRelation, so a change on either side invalidates this binding even
                    // though computeValue reads the relation's getters.
                    super.bind(callGreeks.theoBidPxOriginalProperty(), callGreeks.theoMidPxOriginalProperty(), callBidPriceProperty(), callExQtProperty(), 
                            callExSprTkProperty(), marketMakerProfile, exQuote, callRspRfqEnable, callQuoteTickProperty(), callHungProtectProperty(), 
                            callQuoteSpreadProperty(), callFdQtyProperty(), callOffsetProperty(), callNetPositionProperty(), callPegEnableProperty(), 
                            callPegRatioProperty(), callPegRangeTkProperty(), callPegOffsetTkProperty()
                            );
                }

                @Override
                protected double computeValue() {
                    double theoPx;
                    // In exchange-quote mode the price starts from the original theo mid;
                    // otherwise it starts from the original theo bid.
                    if (exQuote.get() && callExQt.get()) {
                        theoPx = callGreeks.getTheoMidPxOriginal();
                    } else {
                        theoPx = callGreeks.getTheoBidPxOriginal();
                    }
                    // A NaN theo price means there is no valuation yet, so the binding yields NaN
                    // instead of running the helpers.
                    if (!Double.isNaN(theoPx)) {//with out record, can't calculate.
                        ProductDataDto pd = InstrumentManager.getInstrument(callProductId);
                        // Fixed order passed to both helpers: bid price, offer price, last price,
                        // bid size, offer size, with the sizes widened to double. A missing book
                        // gives all zeros.
                        double[] topOfBook = new double[]{callBidPriceProperty().get(), callOfferPriceProperty().get(), callLastPxProperty().get(), callBidSizeProperty().get(), callOfferSizeProperty().get()};
                        // Stays null when there is no trade relation, which leads to the
                        // empty-list branch and a price of 0.
                        List<double[]> priceList = null;
                        if (callTradeRelation != null) {
                            if (exQuote.get() && callExQt.get()) {
                                // Exchange-spread path: the profile, exchange spread ticks and
                                // RFQ-response switch are passed, but no quote spread. A relation
                                // tick below 1 is sent as 1, so 0 or -2 both become 1. The bid MM
                                // quantity and Side.BUY mark this as the bid.
                                priceList = TradingCommonUtil.calcExchangeSpread(pd, marketMakerProfile.get(), theoPx, callTradeRelation.getTick() < 1 ? 1 : callTradeRelation.getTick(), 
                                        callTradeRelation.getOffset(), callHungProtectProperty().get(), topOfBook, callTradeRelation.getBidMMQty(), Side.BUY, 
                                        callTradeRelation.getFdQty(), callExSprTk.get(), callNetPositionProperty().intValue(), callRspRfqEnable.get(),
                                        callTradeRelation.isPegEnable(), callTradeRelation.getPegRatio(), callTradeRelation.getPegRangeTk(), callTradeRelation.getPegOffsetTk());
                            } else {
                                // Hung-quote path: a constant 1 is the third argument, and the
                                // relation spread is passed along with the same tick clamp, bid
                                // quantity, BUY side, fd qty, net position and peg settings.
                                priceList = TradingCommonUtil.calcPxByHung(pd, theoPx, 1, callTradeRelation.getTick() < 1 ? 1 : callTradeRelation.getTick(), 
                                        callTradeRelation.getSpread(), callTradeRelation.getOffset(), callHungProtectProperty().get(), topOfBook, 
                                        callTradeRelation.getBidMMQty(), Side.BUY, callTradeRelation.getFdQty(), callNetPositionProperty().intValue(), 
                                        callTradeRelation.isPegEnable(), callTradeRelation.getPegRatio(), callTradeRelation.getPegRangeTk(), callTradeRelation.getPegOffsetTk());
                            }
                        }
                        // A null or empty list gives 0, which differs from the NaN of the
                        // no-valuation case. tkWidth treats both as missing because it needs
                        // prices above 0.
                        if (CollectionUtils.isEmpty(priceList)) {
                            return 0;
                        }
                        // Only the first value of the first row is used as the bid.
                        return priceList.get(0)[0];
                    }
                    return Double.NaN;
                }
            });

            // Theo ask mirrors the bid binding: it starts from the original ask, registers the
            // offer price instead of the bid price, and passes the ask MM quantity with Side.SELL.
            callGreeks.theoAskPxProperty().bind(new DoubleBinding() {
                {
                    // As with the bid, the offer price property is captured once here, and a null
                    // book at this point means book changes never invalidate the ask.
                    super.bind(callGreeks.theoAskPxOriginalProperty(), callGreeks.theoMidPxOriginalProperty(), callOfferPriceProperty(), callExQtProperty(), 
                            callExSprTkProperty(), marketMakerProfile, exQuote, callRspRfqEnable, callQuoteTickProperty(), callHungProtectProperty(), 
                            callQuoteSpreadProperty(), callFdQtyProperty(), callOffsetProperty(), callNetPositionProperty(), callPegEnableProperty(), 
                            callPegRatioProperty(), callPegRangeTkProperty(), callPegOffsetTkProperty());
                }

                @Override
                protected double computeValue() {
                    double theoPx;
                    if (exQuote.get() && callExQt.get()) {
                        theoPx = callGreeks.getTheoMidPxOriginal();
                    } else {
                        theoPx = callGreeks.getTheoAskPxOriginal();
                    }
                    if (!Double.isNaN(theoPx)) {//with out record, can't calculate.
                        ProductDataDto pd = InstrumentManager.getInstrument(callProductId);
                        double[] topOfBook = new double[]{callBidPriceProperty().get(), callOfferPriceProperty().get(), callLastPxProperty().get(), callBidSizeProperty().get(), callOfferSizeProperty().get()};
                        List<double[]> priceList = null;
                        if (callTradeRelation != null) {
                            if (exQuote.get() && callExQt.get()) {
                                // Same exchange-spread call as the bid path, differing only in the
                                // ask quantity and SELL side; the tick is still clamped to at
                                // least 1.
                                priceList = TradingCommonUtil.calcExchangeSpread(pd, marketMakerProfile.get(), theoPx, callTradeRelation.getTick() < 1 ? 1 : callTradeRelation.getTick(), 
                                        callTradeRelation.getOffset(), callHungProtectProperty().get(), topOfBook, callTradeRelation.getAskMMQty(), Side.SELL, 
                                        callTradeRelation.getFdQty(), callExSprTk.get(), callNetPositionProperty().intValue(), callRspRfqEnable.get(), 
                                        callTradeRelation.isPegEnable(), callTradeRelation.getPegRatio(), callTradeRelation.getPegRangeTk(), callTradeRelation.getPegOffsetTk());
                            } else {
                                // Same hung-quote call as the bid path, differing only in the ask
                                // quantity and SELL side.
                                priceList = TradingCommonUtil.calcPxByHung(pd, theoPx, 1, callTradeRelation.getTick() < 1 ? 1 : callTradeRelation.getTick(), 
                                        callTradeRelation.getSpread(), callTradeRelation.getOffset(), callHungProtectProperty().get(), topOfBook, 
                                        callTradeRelation.getAskMMQty(), Side.SELL, 
                                        callTradeRelation.getFdQty(), callNetPositionProperty().intValue(), callTradeRelation.isPegEnable(),
                                        callTradeRelation.getPegRatio(), callTradeRelation.getPegRangeTk(), callTradeRelation.getPegOffsetTk());
                            }
                        }
                        // Empty or missing results give 0 here too, matching the bid.
                        if (CollectionUtils.isEmpty(priceList)) {
                            return 0;
                        }
                        return priceList.get(0)[0];
                    }
                    return Double.NaN;
                }
            });

            // EE bid: the original theo bid, less half the EE spread in ticks, less one tick per
            // full fd qty of long net position, floored onto the callTickSize grid. With both tick
            // sizes 0.25: spread 4 gives 0.5, net 7 with fd qty 3 gives 2 ticks or 0.5, 10.1 - 1.0
            // = 9.1, 9.1 / 0.25 = 36.4, floored to 36, times 0.25 = 9.0.
            callGreeks.theoEeBidPxProperty().bind(new DoubleBinding() {
                {
                    // Neither the mid price nor exQuote is a dependency here; only the original
                    // bid, EE spread, EE fd qty and net position invalidate the EE bid.
                    super.bind(callGreeks.theoBidPxOriginalProperty(), callEESpreadProperty(), callEEFdQtyProperty(), callNetPositionProperty());
                }

                @Override
                protected double computeValue() {
                    double spread = 0;
                    double fd = 0;
                    // Without an EE relation both adjustments stay 0, and the result is the
                    // original bid snapped down onto the tick grid.
                    if (callEERelation != null) {
                        spread = callEERelation.getSpread() / 2 * callGreeks.getTickSize();
                        // Only a long position counts, because Math.max turns a short net into 0.
                        // An fd qty of 0 or less skips the division and gives no adjustment.
                        fd = (callEERelation.getFdQty() > 0 ? Math.floor(Math.max(callNetPositionProperty().intValue(), 0) / callEERelation.getFdQty()) : 0) * callGreeks.getTickSize();
                    }
                    // The int cast keeps the tick count whole. While callTickSize is still 0 the
                    // quotient is infinite or NaN, the cast turns it into an int limit or 0, and
                    // multiplying by 0 gives 0 before NumberUtil.floor applies the Greeks price
                    // scale. A NaN original bid also becomes 0 through the cast.
                    return NumberUtil.floor((int) Math.floor((callGreeks.getTheoBidPxOriginal() - spread - fd) / callTickSize) * callTickSize, callGreeks.getPriceScale());
                }
            });

            // EE ask: the original theo ask, plus half the EE spread, plus one tick per full fd
            // qty of short net position, raised onto the grid. With tick 0.25, spread 4, net -7
            // and fd qty 3: 10.1 + 0.5 + 0.5 = 11.1, which is 44.4 ticks, ceiled to 45, giving
            // 11.25.
            callGreeks.theoEeAskPxProperty().bind(new DoubleBinding() {
                {
                    // Dependencies match the EE bid, with the original ask in place of the
                    // original bid.
                    super.bind(callGreeks.theoAskPxOriginalProperty(), callEESpreadProperty(), callEEFdQtyProperty(), callNetPositionProperty());
                }

                @Override
                protected double computeValue() {
                    double spread = 0;
                    double fd = 0;
                    if (callEERelation != null) {
                        spread = callEERelation.getSpread() / 2 * callGreeks.getTickSize();
                        // Math.min keeps only a short net position, and Math.abs makes its tick
                        // count positive, so a long net adds nothing on the ask side.
                        fd = (callEERelation.getFdQty() > 0 ? Math.floor(Math.abs(Math.min(callNetPositionProperty().intValue(), 0) / callEERelation.getFdQty())) : 0) * callGreeks.getTickSize();
                    }
                    // Ceil here and floor on the bid move each EE price outward to the next grid
                    // point, so snapping never narrows the EE bid-ask gap.
                    return NumberUtil.floor((int) Math.ceil((callGreeks.getTheoAskPxOriginal() + spread + fd) / callTickSize) * callTickSize, callGreeks.getPriceScale());
                }
            });

            // Width between the computed theo ask and bid in whole ticks; for example, ask 11.25
            // and bid 9.0 with tick size 0.25 give 9. It depends on the two properties bound just
            // above, so any repricing of them updates it.
            callGreeks.tkWidthProperty().bind(new DoubleBinding() {
                {
                    // In this branch callGreeks is set, so these accessors return the Greeks' own
                    // computed theo properties, not detached ones.
                    super.bind(callTheoBidProperty(), callTheoAskProperty());
                }

                @Override
                protected double computeValue() {
                    // A 0 price (nothing priced) or NaN price (no valuation) on either side fails
                    // this test and gives NaN.
                    if (callGreeks.getTheoAskPx() > 0 && callGreeks.getTheoBidPx() > 0) {
                        // Math.round absorbs floating error in the division, so a quotient such as
                        // 8.9999999 still counts as 9 ticks.
                        return Math.round((callGreeks.getTheoAskPx() - callGreeks.getTheoBidPx()) / getCallTickSize());
                    }
                    return Double.NaN;
                }
            });
        }
        // The obligation bindings are made whenever a trade relation is set, even without Greeks.
        // In that case callTheoBidProperty() hands them a detached property holding 0.
        if (callTradeRelation != null) {
            // Maximum quote width from ObligationManager for this product at the current theo bid,
            // converted from price into whole ticks and rounded down; for example, 2.0 with tick
            // 0.25 gives 8. The false flag selects the quote obligation, while the RFQ-response
            // binding below passes true.
            callTradeRelation.quoteExchangeWidthProperty().bind(new DoubleBinding() {
                {
                    super.bind(callTheoBidProperty(), marketMakerProfile);
                }

                @Override
                protected double computeValue() {
                    // Product data is looked up again on every recompute, keyed by the current
                    // callProductId.
                    ProductDataDto pd = InstrumentManager.getInstrument(callProductId);
                    double px = callTheoBidProperty().get();
                    // callTickSize is a plain field and not a dependency, so a tick size change
                    // shows up only after the theo bid or profile next changes.
                    return Math.floor(ObligationManager.getMaxExchangeWidth(pd.getMicCode(), pd.getContractPeriodType(), pd.getUnderlying(), px, false, marketMakerProfile.get()) / callTickSize);
                }
            });

            // Minimum order volume for quoting. Its only dependency is the profile, so after the
            // first read it is recomputed only when the profile changes.
            callTradeRelation.quoteExchangeQtyProperty().bind(new IntegerBinding() {
                {
                    super.bind(marketMakerProfile);
                }

                @Override
                protected int computeValue() {
                    ProductDataDto pd = InstrumentManager.getInstrument(callProductId);
                    // The false flag marks the quote case; the result reaches callQuoteExchangeQty
                    // through the one-way link made in callBaseBindOpt.
                    return ObligationManager.getMinOrderVolum(pd.getMicCode(), pd.getUnderlying(), false, marketMakerProfile.get());
                }
            });

            // RFQ-response width, computed like the quote width but with the flag set to true.
            callTradeRelation.rspRfqExchangeWidthProperty().bind(new DoubleBinding() {
                {
                    super.bind(callTheoBidProperty(), marketMakerProfile);
                }

                @Override
                protected double computeValue() {
                    ProductDataDto pd = InstrumentManager.getInstrument(callProductId);
                    double px = callTheoBidProperty().get();
                    // Same price-to-ticks conversion as the quote width: the width is divided by
                    // callTickSize and floored.
                    return Math.floor(ObligationManager.getMaxExchangeWidth(pd.getMicCode(), pd.getContractPeriodType(), pd.getUnderlying(), px, true, marketMakerProfile.get()) / callTickSize);
                }
            });

            // RFQ-response minimum volume with the flag set to true. unbindCall releases this
            // binding and the RFQ-response width, and callRspExchangeQty mirrors this value.
            callTradeRelation.rspRfqExchangeQtyProperty().bind(new IntegerBinding() {
                {
                    super.bind(marketMakerProfile);
                }

                @Override
                protected int computeValue() {
                    ProductDataDto pd = InstrumentManager.getInstrument(callProductId);
                    // Recomputed only when marketMakerProfile changes, using the product data
                    // current at that time.
                    return ObligationManager.getMinOrderVolum(pd.getMicCode(), pd.getUnderlying(), true, marketMakerProfile.get());
                }
            });

        }
    }
    
    /**
     * Put-side twin of bindCall, using putGreeks, putTopOfBook, putTradeRelation, putEERelation,
     * putProductId and putTickSize. The formulas, clamps and fallbacks are the same as on the call
     * side.
     */
    public void bindPut() {
        unbindPut();
        // Without put Greeks, no price bindings are made, but the obligation bindings further down
        // still run when a put trade relation is set.
        if (putGreeks != null) {
            // Put theo bid, chosen and priced exactly as the call theo bid.
            putGreeks.theoBidPxProperty().bind(new DoubleBinding() {
                {
                    super.bind(putGreeks.theoBidPxOriginalProperty(), putGreeks.theoMidPxOriginalProperty(), putBidPriceProperty(), putExQtProperty(), 
                            putExSprTkProperty(), marketMakerProfile, exQuote, putRspRfqEnable, putQuoteTickProperty(), putHungProtectProperty(), 
                            putQuoteSpreadProperty(), putFdQtyProperty(), putOffsetProperty(), putNetPositionProperty(), putPegEnableProperty(), 
                            putPegRatioProperty(), putPegRangeTkProperty(), putPegOffsetTkProperty()
                            );
                }

                @Override
                protected double computeValue() {
                    double theoPx;
                    // Exchange-quote mode needs both the shared exQuote switch and putExQt;
                    // otherwise the original theo bid is used.
                    if (exQuote.get() && putExQt.get()) {
                        theoPx = putGreeks.getTheoMidPxOriginal();
                    } else {
                        theoPx = putGreeks.getTheoBidPxOriginal();
                    }
                    // No valuation yet gives NaN rather than a price.
                    if (!Double.isNaN(theoPx)) {//with out record, can't calculate.
                        ProductDataDto pd = InstrumentManager.getInstrument(putProductId);
                        // The same five-value book snapshot as on the call side, filled with zeros
                        // when putTopOfBook is null.
                        double[] topOfBook = new double[]{putBidPriceProperty().get(), putOfferPriceProperty().get(), putLastPxProperty().get(), putBidSizeProperty().get(), putOfferSizeProperty().get()};
                        List<double[]> priceList = null;
                        if (putTradeRelation != null) {
                            if (exQuote.get() && putExQt.get()) {
                                // A put relation tick below 1 is sent as 1 to the exchange-spread
                                // helper.
                                priceList = TradingCommonUtil.calcExchangeSpread(pd, marketMakerProfile.get(), theoPx, putTradeRelation.getTick() < 1 ? 1 : putTradeRelation.getTick(), 
                                        putTradeRelation.getOffset(), putHungProtectProperty().get(), topOfBook, putTradeRelation.getBidMMQty(), Side.BUY, 
                                        putTradeRelation.getFdQty(), putExSprTk.get(), putNetPositionProperty().intValue(), putRspRfqEnable.get(),
                                        putTradeRelation.isPegEnable(), putTradeRelation.getPegRatio(), putTradeRelation.getPegRangeTk(), putTradeRelation.getPegOffsetTk());
                            } else {
                                // Hung-quote path for the put bid, with the bid quantity and
                                // Side.BUY.
                                priceList = TradingCommonUtil.calcPxByHung(pd, theoPx, 1, putTradeRelation.getTick() < 1 ? 1 : putTradeRelation.getTick(), 
                                        putTradeRelation.getSpread(), putTradeRelation.getOffset(), putHungProtectProperty().get(), topOfBook, 
                                        putTradeRelation.getBidMMQty(), Side.BUY, putTradeRelation.getFdQty(), putNetPositionProperty().intValue(), 
                                        putTradeRelation.isPegEnable(), putTradeRelation.getPegRatio(), putTradeRelation.getPegRangeTk(), putTradeRelation.getPegOffsetTk());
                            }
                        }
                        // No put trade relation or an empty result gives 0.
                        if (CollectionUtils.isEmpty(priceList)) {
                            return 0;
                        }
                        return priceList.get(0)[0];
                    }
                    return Double.NaN;
                }
            });

            // Put theo ask: the original ask or mid, priced with the ask quantity and Side.SELL;
            // the offer price is registered as a dependency.
            putGreeks.theoAskPxProperty().bind(new DoubleBinding() {
                {
                    super.bind(putGreeks.theoAskPxOriginalProperty(), putGreeks.theoMidPxOriginalProperty(), putOfferPriceProperty(), putExQtProperty(),
                            putExSprTkProperty(), marketMakerProfile, exQuote, putRspRfqEnable, putQuoteTickProperty(), putHungProtectProperty(), 
                            putQuoteSpreadProperty(), putFdQtyProperty(), putOffsetProperty(), putNetPositionProperty(), putPegEnableProperty(), 
                            putPegRatioProperty(), putPegRangeTkProperty(), putPegOffsetTkProperty()
                            );
                }

                @Override
                protected double computeValue() {
                    double theoPx;
                    if (exQuote.get() && putExQt.get()) {
                        theoPx = putGreeks.getTheoMidPxOriginal();
                    } else {
                        theoPx = putGreeks.getTheoAskPxOriginal();
                    }
                    if (!Double.isNaN(theoPx)) {//with out record, can't calculate.
                        ProductDataDto pd = InstrumentManager.getInstrument(putProductId);
                        double[] topOfBook = new double[]{putBidPriceProperty().get(), putOfferPriceProperty().get(), putLastPxProperty().get(), putBidSizeProperty().get(), putOfferSizeProperty().get()};
                        List<double[]> priceList = null;
                        if (putTradeRelation != null) {
                            if (exQuote.get() && putExQt.get()) {
                                // Exchange-spread path for the put ask, with the tick clamped to
                                // at least 1.
                                priceList = TradingCommonUtil.calcExchangeSpread(pd, marketMakerProfile.get(), theoPx, putTradeRelation.getTick() < 1 ? 1 : putTradeRelation.getTick(), 
                                        putTradeRelation.getOffset(), putHungProtectProperty().get(), topOfBook, putTradeRelation.getAskMMQty(), Side.SELL, 
                                        putTradeRelation.getFdQty(), putExSprTk.get(), putNetPositionProperty().intValue(), putRspRfqEnable.get(), 
                                        putTradeRelation.isPegEnable(), putTradeRelation.getPegRatio(), putTradeRelation.getPegRangeTk(), putTradeRelation.getPegOffsetTk());
                            } else {
                                // Hung-quote path for the put ask, with the same constant 1 and
                                // relation spread as the bid path.
                                priceList = TradingCommonUtil.calcPxByHung(pd, theoPx, 1, putTradeRelation.getTick() < 1 ? 1 : putTradeRelation.getTick(), 
                                        putTradeRelation.getSpread(), putTradeRelation.getOffset(), putHungProtectProperty().get(), topOfBook, 
                                        putTradeRelation.getAskMMQty(), Side.SELL, 
                                        putTradeRelation.getFdQty(), putNetPositionProperty().intValue(), putTradeRelation.isPegEnable(),
                                        putTradeRelation.getPegRatio(), putTradeRelation.getPegRangeTk(), putTradeRelation.getPegOffsetTk());
                            }
                        }
                        if (CollectionUtils.isEmpty(priceList)) {
                            return 0;
                        }
                        return priceList.get(0)[0];
                    }
                    return Double.NaN;
                }
            });

            // Put EE bid, built like the call EE bid from putEERelation and putTickSize. With a
            // flat or short put position the fd term is 0, and only half the spread is subtracted
            // before flooring.
            putGreeks.theoEeBidPxProperty().bind(new DoubleBinding() {
                {
                    super.bind(putGreeks.theoBidPxOriginalProperty(), putEESpreadProperty(), putEEFdQtyProperty(), putNetPositionProperty());
                }

                @Override
                protected double computeValue() {
                    double spread = 0;
                    double fd = 0;
                    if (putEERelation != null) {
                        spread = putEERelation.getSpread() / 2 * putGreeks.getTickSize();
                        // For example, a put net of 5 with an fd qty of 2 gives 2 ticks of
                        // adjustment, because 2.5 or 2 both floor to 2.
                        fd = (putEERelation.getFdQty() > 0 ? Math.floor(Math.max(putNetPositionProperty().intValue(), 0) / putEERelation.getFdQty()) : 0) * putGreeks.getTickSize();
                    }
                    // While putTickSize is still 0, the int cast and the multiplication by 0
                    // produce 0 before NumberUtil.floor is applied.
                    return NumberUtil.floor((int) Math.floor((putGreeks.getTheoBidPxOriginal() - spread - fd) / putTickSize) * putTickSize, putGreeks.getPriceScale());
                }
            });

            // Put EE ask: the original ask plus half the spread and one tick per full fd qty of
            // short put position, raised onto the putTickSize grid.
            putGreeks.theoEeAskPxProperty().bind(new DoubleBinding() {
                {
                    super.bind(putGreeks.theoAskPxOriginalProperty(), putEESpreadProperty(), putEEFdQtyProperty(), putNetPositionProperty());
                }

                @Override
                protected double computeValue() {
                    double spread = 0;
                    double fd = 0;
                    if (putEERelation != null) {
                        spread = putEERelation.getSpread() / 2 * putGreeks.getTickSize();
                        // For example, a net of -5 with an fd qty of 2 gives a quotient of -2.5 or
                        // -2, whose absolute value floors to 2 ticks.
                        fd = (putEERelation.getFdQty() > 0 ? Math.floor(Math.abs(Math.min(putNetPositionProperty().intValue(), 0) / putEERelation.getFdQty())) : 0) * putGreeks.getTickSize();
                    }
                    // Ceil moves the ask up to the next grid point, opposite to the floor used for
                    // the bid.
                    return NumberUtil.floor((int) Math.ceil((putGreeks.getTheoAskPxOriginal() + spread + fd) / putTickSize) * putTickSize, putGreeks.getPriceScale());
                }
            });

            // Put tick width between the computed put theo ask and bid, rounded to whole ticks of
            // putTickSize.
            putGreeks.tkWidthProperty().bind(new DoubleBinding() {
                {
                    super.bind(putTheoBidProperty(), putTheoAskProperty());
                }

                @Override
                protected double computeValue() {
                    // A 0 or NaN price on either side gives NaN.
                    if (putGreeks.getTheoAskPx() > 0 && putGreeks.getTheoBidPx() > 0) {
                        return Math.round((putGreeks.getTheoAskPx() - putGreeks.getTheoBidPx()) / getPutTickSize());
                    }
                    return Double.NaN;
                }
            });
        }

        // Put obligation bindings, made whenever a put trade relation is set; without put Greeks
        // the theo bid they read is a detached 0.
        if (putTradeRelation != null) {
            // Maximum quote width in whole put ticks, rounded down, with the quote flag false.
            putTradeRelation.quoteExchangeWidthProperty().bind(new DoubleBinding() {
                {
                    super.bind(putTheoBidProperty(), marketMakerProfile);
                }

                @Override
                protected double computeValue() {
                    ProductDataDto pd = InstrumentManager.getInstrument(putProductId);
                    double px = putTheoBidProperty().get();
                    // putTickSize is not a dependency, so only theo bid or profile changes
                    // recompute this width.
                    return Math.floor(ObligationManager.getMaxExchangeWidth(pd.getMicCode(), pd.getContractPeriodType(), pd.getUnderlying(), px, false, marketMakerProfile.get()) / putTickSize);
                }
            });

            // Minimum quote volume for the put product; it depends only on the profile.
            putTradeRelation.quoteExchangeQtyProperty().bind(new IntegerBinding() {
                {
                    super.bind(marketMakerProfile);
                }

                @Override
                protected int computeValue() {
                    ProductDataDto pd = InstrumentManager.getInstrument(putProductId);
                    return ObligationManager.getMinOrderVolum(pd.getMicCode(), pd.getUnderlying(), false, marketMakerProfile.get());
                }
            });

            // RFQ-response width for the put product, with the flag set to true.
            putTradeRelation.rspRfqExchangeWidthProperty().bind(new DoubleBinding() {
                {
                    super.bind(putTheoBidProperty(), marketMakerProfile);
                }

                @Override
                protected double computeValue() {
                    ProductDataDto pd = InstrumentManager.getInstrument(putProductId);
                    double px = putTheoBidProperty().get();
                    // The width is divided by putTickSize and floored, as for the quote width.
                    return Math.floor(ObligationManager.getMaxExchangeWidth(pd.getMicCode(), pd.getContractPeriodType(), pd.getUnderlying(), px, true, marketMakerProfile.get()) / putTickSize);
                }
            });

            // RFQ-response minimum volume for the put product; unbindPut releases it.
            putTradeRelation.rspRfqExchangeQtyProperty().bind(new IntegerBinding() {
                {
                    super.bind(marketMakerProfile);
                }

                @Override
                protected int computeValue() {
                    ProductDataDto pd = InstrumentManager.getInstrument(putProductId);
                    return ObligationManager.getMinOrderVolum(pd.getMicCode(), pd.getUnderlying(), true, marketMakerProfile.get());
                }
            });

        }
    }
    
    
    /**
     * Links or releases every call setting against callTradeRelation. With true and a relation
     * present, counters are bound one way and settings bidirectionally; with no relation nothing
     * is linked and the fields keep their own values. setCallTradeRelation calls it with false
     * before swapping the relation and with true after.
     */
    private void callBaseBindOpt(boolean isBind) {
        if (isBind) {
            if (callTradeRelation != null) {
                // One-way links: these fields follow the relation's counters and obligation values
                // and cannot be set while bound.
                callMMTradedCnt.bind(callTradeRelation.mmTradedCntProperty());
                callMmBidTradedCnt.bind(callTradeRelation.mmBidTradedCntProperty());
                callMmAskTradedCnt.bind(callTradeRelation.mmAskTradedCntProperty());
                callMMCanceledCnt.bind(callTradeRelation.mmCanceledCntProperty());
                callRspCount.bind(callTradeRelation.rspCountProperty());
                callRspRfqCount.bind(callTradeRelation.rspRfqCountProperty());
                callMarketRfqCount.bind(callTradeRelation.marketRfqCountProperty());
                callQuoteExchangeQty.bind(callTradeRelation.quoteExchangeQtyProperty());
                callRspExchangeQty.bind(callTradeRelation.rspRfqExchangeQtyProperty());
                callExchangeRequireQuote.bind(callTradeRelation.exchangeQuoteProperty());
                callExchangeRequireRsp.bind(callTradeRelation.exchangeRspProperty());

                // Bidirectional links: each call copies the relation's current value into the
                // field, then keeps both in step in either direction.
                callClosePosition.bindBidirectional(callTradeRelation.closePositionProperty());
                callHungProtect.bindBidirectional(callTradeRelation.hungProtectProperty());
                callBidMMQty.bindBidirectional(callTradeRelation.bidMMQtyProperty());
                callAskMMQty.bindBidirectional(callTradeRelation.askMMQtyProperty());
                callQuoteSpread.bindBidirectional(callTradeRelation.spreadProperty());
                callOffset.bindBidirectional(callTradeRelation.offsetProperty());
                // The QUOTE_TICK default from init is replaced by the relation's tick at this
                // point.
                callQuoteTick.bindBidirectional(callTradeRelation.tickProperty());
                callBidMMEnable.bindBidirectional(callTradeRelation.bidMMEnableProperty());
                callAskMMEnable.bindBidirectional(callTradeRelation.askMMEnableProperty());

                // The RFQ-response switch is passed to the exchange-spread helper and is a
                // dependency of both theo price bindings.
                callRspRfqEnable.bindBidirectional(callTradeRelation.rspRfqEnableProperty());
                callFdQty.bindBidirectional(callTradeRelation.fdQtyProperty());
                callTradedCntLimit.bindBidirectional(callTradeRelation.tradedCntLimitProperty());

                // ExQt and the exchange spread ticks together with exQuote decide whether the theo
                // prices use the exchange-spread path.
                callExQt.bindBidirectional(callTradeRelation.exQtProperty());
                callExSprTk.bindBidirectional(callTradeRelation.exSprTkProperty());
                callOpBidEnable.bindBidirectional(callTradeRelation.opBidEnableProperty());
                callOpAskEnable.bindBidirectional(callTradeRelation.opAskEnableProperty());
                callOpTk.bindBidirectional(callTradeRelation.opTickProperty());
                
                // Peg settings, including the ratio seeded from PEG_RATIO, take the relation's
                // values from here on.
                callPegEnable.bindBidirectional(callTradeRelation.pegEnableProperty());
                callPegRatio.bindBidirectional(callTradeRelation.pegRatioProperty());
                callPegRangeTk.bindBidirectional(callTradeRelation.pegRangeTkProperty());
                callPegOffsetTk.bindBidirectional(callTradeRelation.pegOffsetTkProperty());
            }
        } else {
            // One-way bindings can be released without the relation, and each field keeps its last
            // value.
            callMMTradedCnt.unbind();
            callMmBidTradedCnt.unbind();
            callMmAskTradedCnt.unbind();
            callMMCanceledCnt.unbind();
            callRspCount.unbind();
            callRspRfqCount.unbind();
            callMarketRfqCount.unbind();
            callQuoteExchangeQty.unbind();
            callRspExchangeQty.unbind();
            callExchangeRequireQuote.unbind();
            callExchangeRequireRsp.unbind();
            // Bidirectional links can only be removed by naming the same partner properties, so
            // this uses the relation still stored in the field. Changing the field before this
            // call would leave the old links active.
            if (callTradeRelation != null) {
                callClosePosition.unbindBidirectional(callTradeRelation.closePositionProperty());
                callHungProtect.unbindBidirectional(callTradeRelation.hungProtectProperty());
                callBidMMQty.unbindBidirectional(callTradeRelation.bidMMQtyProperty());
                callAskMMQty.unbindBidirectional(callTradeRelation.askMMQtyProperty());
                callQuoteSpread.unbindBidirectional(callTradeRelation.spreadProperty());
                callOffset.unbindBidirectional(callTradeRelation.offsetProperty());
                callQuoteTick.unbindBidirectional(callTradeRelation.tickProperty());
                callBidMMEnable.unbindBidirectional(callTradeRelation.bidMMEnableProperty());
                callAskMMEnable.unbindBidirectional(callTradeRelation.askMMEnableProperty());

                callRspRfqEnable.unbindBidirectional(callTradeRelation.rspRfqEnableProperty());
                callFdQty.unbindBidirectional(callTradeRelation.fdQtyProperty());
                callTradedCntLimit.unbindBidirectional(callTradeRelation.tradedCntLimitProperty());

                callExQt.unbindBidirectional(callTradeRelation.exQtProperty());
                callExSprTk.unbindBidirectional(callTradeRelation.exSprTkProperty());
                callOpBidEnable.unbindBidirectional(callTradeRelation.opBidEnableProperty());
                callOpAskEnable.unbindBidirectional(callTradeRelation.opAskEnableProperty());
                callOpTk.unbindBidirectional(callTradeRelation.opTickProperty());
                
                callPegEnable.unbindBidirectional(callTradeRelation.pegEnableProperty());
                callPegRatio.unbindBidirectional(callTradeRelation.pegRatioProperty());
                callPegRangeTk.unbindBidirectional(callTradeRelation.pegRangeTkProperty());
                callPegOffsetTk.unbindBidirectional(callTradeRelation.pegOffsetTkProperty());
            }
        }
    }

    /**
     * Put-side twin of callBaseBindOpt against putTradeRelation, called the same way by
     * setPutTradeRelation.
     */
    private void putBaseBindOpt(boolean isBind) {
        if (isBind) {
            if (putTradeRelation != null) {
                // One-way put counters and obligation mirrors, read-only while bound.
                putMMTradedCnt.bind(putTradeRelation.mmTradedCntProperty());
                putMmBidTradedCnt.bind(putTradeRelation.mmBidTradedCntProperty());
                putMmAskTradedCnt.bind(putTradeRelation.mmAskTradedCntProperty());
                putMMCanceledCnt.bind(putTradeRelation.mmCanceledCntProperty());
                putRspCount.bind(putTradeRelation.rspCountProperty());
                putRspRfqCount.bind(putTradeRelation.rspRfqCountProperty());
                putMarketRfqCount.bind(putTradeRelation.marketRfqCountProperty());
                putQuoteExchangeQty.bind(putTradeRelation.quoteExchangeQtyProperty());
                putRspExchangeQty.bind(putTradeRelation.rspRfqExchangeQtyProperty());
                putExchangeRequireQuote.bind(putTradeRelation.exchangeQuoteProperty());
                putExchangeRequireRsp.bind(putTradeRelation.exchangeRspProperty());

                // Bidirectional put settings; the relation's values replace the QUOTE_TICK and
                // PEG_RATIO defaults.
                putClosePosition.bindBidirectional(putTradeRelation.closePositionProperty());
                putHungProtect.bindBidirectional(putTradeRelation.hungProtectProperty());
                putBidMMQty.bindBidirectional(putTradeRelation.bidMMQtyProperty());
                putAskMMQty.bindBidirectional(putTradeRelation.askMMQtyProperty());
                putQuoteSpread.bindBidirectional(putTradeRelation.spreadProperty());
                putOffset.bindBidirectional(putTradeRelation.offsetProperty());
                putQuoteTick.bindBidirectional(putTradeRelation.tickProperty());
                putBidMMEnable.bindBidirectional(putTradeRelation.bidMMEnableProperty());
                putAskMMEnable.bindBidirectional(putTradeRelation.askMMEnableProperty());

                putRspRfqEnable.bindBidirectional(putTradeRelation.rspRfqEnableProperty());
                putFdQty.bindBidirectional(putTradeRelation.fdQtyProperty());
                putTradedCntLimit.bindBidirectional(putTradeRelation.tradedCntLimitProperty());

                putExQt.bindBidirectional(putTradeRelation.exQtProperty());
                putExSprTk.bindBidirectional(putTradeRelation.exSprTkProperty());
                putOpBidEnable.bindBidirectional(putTradeRelation.opBidEnableProperty());
                putOpAskEnable.bindBidirectional(putTradeRelation.opAskEnableProperty());
                putOpTk.bindBidirectional(putTradeRelation.opTickProperty());
                
                putPegEnable.bindBidirectional(putTradeRelation.pegEnableProperty());
                putPegRatio.bindBidirectional(putTradeRelation.pegRatioProperty());
                putPegRangeTk.bindBidirectional(putTradeRelation.pegRangeTkProperty());
                putPegOffsetTk.bindBidirectional(putTradeRelation.pegOffsetTkProperty());
            }
        } else {
            // Put one-way bindings are released regardless of the relation and keep their last
            // values.
            putMMTradedCnt.unbind();
            putMmBidTradedCnt.unbind();
            putMmAskTradedCnt.unbind();
            putMMCanceledCnt.unbind();
            putRspCount.unbind();
            putRspRfqCount.unbind();
            putMarketRfqCount.unbind();
            putQuoteExchangeQty.unbind();
            putRspExchangeQty.unbind();
            putExchangeRequireQuote.unbind();
            putExchangeRequireRsp.unbind();
            // Bidirectional put links are removed against the relation currently stored, before
            // any replacement.
            if (putTradeRelation != null) {
                putClosePosition.unbindBidirectional(putTradeRelation.closePositionProperty());
                putHungProtect.unbindBidirectional(putTradeRelation.hungProtectProperty());
                putBidMMQty.unbindBidirectional(putTradeRelation.bidMMQtyProperty());
                putAskMMQty.unbindBidirectional(putTradeRelation.askMMQtyProperty());
                putQuoteSpread.unbindBidirectional(putTradeRelation.spreadProperty());
                putOffset.unbindBidirectional(putTradeRelation.offsetProperty());
                putQuoteTick.unbindBidirectional(putTradeRelation.tickProperty());
                putBidMMEnable.unbindBidirectional(putTradeRelation.bidMMEnableProperty());
                putAskMMEnable.unbindBidirectional(putTradeRelation.askMMEnableProperty());

                putRspRfqEnable.unbindBidirectional(putTradeRelation.rspRfqEnableProperty());
                putFdQty.unbindBidirectional(putTradeRelation.fdQtyProperty());
                putTradedCntLimit.unbindBidirectional(putTradeRelation.tradedCntLimitProperty());

                putExQt.unbindBidirectional(putTradeRelation.exQtProperty());
                putExSprTk.unbindBidirectional(putTradeRelation.exSprTkProperty());
                putOpBidEnable.unbindBidirectional(putTradeRelation.opBidEnableProperty());
                putOpAskEnable.unbindBidirectional(putTradeRelation.opAskEnableProperty());
                putOpTk.unbindBidirectional(putTradeRelation.opTickProperty());
                
                putPegEnable.unbindBidirectional(putTradeRelation.pegEnableProperty());
                putPegRatio.unbindBidirectional(putTradeRelation.pegRatioProperty());
                putPegRangeTk.unbindBidirectional(putTradeRelation.pegRangeTkProperty());
                putPegOffsetTk.unbindBidirectional(putTradeRelation.pegOffsetTkProperty());
            }
        }
    }

    /**
     * Links or releases the six call EE settings bidirectionally with callEERelation. Both
     * directions need a relation because every link here is bidirectional; with none, nothing
     * happens.
     */
    private void callEEBindOpt(boolean isBind) {
        if (isBind) {
            if (callEERelation != null) {
                callEESpread.bindBidirectional(callEERelation.spreadProperty());
                callAskEEQty.bindBidirectional(callEERelation.askMMQtyProperty());
                callBidEEQty.bindBidirectional(callEERelation.bidMMQtyProperty());
                callBidEEEnable.bindBidirectional(callEERelation.bidMMEnableProperty());
                callAskEEEnable.bindBidirectional(callEERelation.askMMEnableProperty());
                callEEFdQty.bindBidirectional(callEERelation.fdQtyProperty());
            }
        } else {
            // The release uses the relation still stored, which is why setCallEERelation calls
            // this before assigning a new one.
            if (callEERelation != null) {
                callEESpread.unbindBidirectional(callEERelation.spreadProperty());
                callAskEEQty.unbindBidirectional(callEERelation.askMMQtyProperty());
                callBidEEQty.unbindBidirectional(callEERelation.bidMMQtyProperty());
                callBidEEEnable.unbindBidirectional(callEERelation.bidMMEnableProperty());
                callAskEEEnable.unbindBidirectional(callEERelation.askMMEnableProperty());
                callEEFdQty.unbindBidirectional(callEERelation.fdQtyProperty());
            }
        }
    }

    /**
     * Put-side twin of callEEBindOpt against putEERelation.
     */
    private void putEEBindOpt(boolean isBind) {
        if (isBind) {
            if (putEERelation != null) {
                putEESpread.bindBidirectional(putEERelation.spreadProperty());
                putAskEEQty.bindBidirectional(putEERelation.askMMQtyProperty());
                putBidEEQty.bindBidirectional(putEERelation.bidMMQtyProperty());
                putBidEEEnable.bindBidirectional(putEERelation.bidMMEnableProperty());
                putAskEEEnable.bindBidirectional(putEERelation.askMMEnableProperty());
                putEEFdQty.bindBidirectional(putEERelation.fdQtyProperty());
            }
        } else {
            if (putEERelation != null) {
                putEESpread.unbindBidirectional(putEERelation.spreadProperty());
                putAskEEQty.unbindBidirectional(putEERelation.askMMQtyProperty());
                putBidEEQty.unbindBidirectional(putEERelation.bidMMQtyProperty());
                putBidEEEnable.unbindBidirectional(putEERelation.bidMMEnableProperty());
                putAskEEEnable.unbindBidirectional(putEERelation.askMMEnableProperty());
                putEEFdQty.unbindBidirectional(putEERelation.fdQtyProperty());
            }
        }
    }

    /**
     * The RFQ count is a one-way mirror and the RFQ switch is bidirectional with callRfqRelation.
     */
    private void callRfqBindOpt(boolean isBind){
        if (isBind){
            if (callRfqRelation != null){
                callRfqCnt.bind(callRfqRelation.rfqCntProperty());
                callRfqEnable.bindBidirectional(callRfqRelation.rfqEnableProperty());
            }
        }else{
            // The count binding is released even without a relation, while the switch needs the
            // stored relation to unlink.
            callRfqCnt.unbind();
            if (callRfqRelation != null){
                callRfqEnable.unbindBidirectional(callRfqRelation.rfqEnableProperty());
            }
        }
    }
    
    /**
     * Put-side twin of callRfqBindOpt against putRfqRelation.
     */
    private void putRfqBindOpt(boolean isBind){
        if (isBind){
            if (putRfqRelation != null){
                putRfqCnt.bind(putRfqRelation.rfqCntProperty());
                putRfqEnable.bindBidirectional(putRfqRelation.rfqEnableProperty());
            }
        }else{
            // The put RFQ count is freed unconditionally and keeps its last value.
            putRfqCnt.unbind();
            if (putRfqRelation != null){
                putRfqEnable.unbindBidirectional(putRfqRelation.rfqEnableProperty());
            }
        }
    }

    public int getTotPos() {
        return totPos.get();
    }

    public IntegerProperty totPosProperty() {
        return totPos;
    }

    public void setTotPos(int totPos) {
        this.totPos.set(totPos);
    }

    public TopOfBookProperty getCallTopOfBook() {
        return callTopOfBook;
    }

    public Greeks getCallGreeks() {
        return callGreeks;
    }

    public Greeks getPutGreeks() {
        return putGreeks;
    }

    public String getKey() {
        return key;
    }

    public String getCallProductId() {
        return callProductId;
    }

    public String getPutProductId() {
        return putProductId;
    }

    public double getStrike() {
        return strike;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setCallProductId(String callProductId) {
        this.callProductId = callProductId;
    }

    public void setPutProductId(String putProductId) {
        this.putProductId = putProductId;
    }

    public String getCallProductName() {
        return callProductName;
    }

    public void setCallProductName(String callProductName) {
        this.callProductName = callProductName;
    }

    public String getPutProductName() {
        return putProductName;
    }

    public void setPutProductName(String putProductName) {
        this.putProductName = putProductName;
    }

    public void setStrike(double strike) {
        this.strike = strike;
    }

    public void setCallTopOfBook(TopOfBookProperty callTopOfBook) {
        this.callTopOfBook = callTopOfBook;
    }

    public void setPutTopOfBook(TopOfBookProperty putTopOfBook) {
        this.putTopOfBook = putTopOfBook;
    }

    public String getUnderlying() {
        return underlying;
    }

    public void setUnderlying(String underlying) {
        this.underlying = underlying;
    }

    public void setCallGreeks(Greeks callGreeks) {
        this.callGreeks = callGreeks;
    }

    public void setPutGreeks(Greeks putGreeks) {
        this.putGreeks = putGreeks;
    }

    public int getMaturityDate() {
        return maturityDate;
    }

    public void setMaturityDate(int maturityDate) {
        this.maturityDate = maturityDate;
    }

    /**
     * below for the all field property for work
     */
    // #region putTopOfBook

    public DoubleProperty putBidPriceProperty() {
        // Forwards to the put book's bid price. Without a book, each call returns a new unbound
        // property holding 0, so values written to it or bindings made on it are not shared.
        if (putTopOfBook == null) {
            return new SimpleDoubleProperty();
        } else {
            return putTopOfBook.bidPriceProperty();
        }
    }

    public IntegerProperty putBidSizeProperty() {
        if (putTopOfBook == null) {
            return new SimpleIntegerProperty();
        } else {
            return putTopOfBook.bidSizeProperty();
        }
    }

    public DoubleProperty putOfferPriceProperty() {
        if (putTopOfBook == null) {
            return new SimpleDoubleProperty();
        } else {
            return putTopOfBook.offerPriceProperty();
        }
    }

    public IntegerProperty putOfferSizeProperty() {
        if (putTopOfBook == null) {
            return new SimpleIntegerProperty();
        } else {
            return putTopOfBook.offerSizeProperty();
        }
    }

    /**
     * Open position here comes from the book data, separate from the PositionProperty mirrors.
     */
    public DoubleProperty putOpenPositionProperty() {
        if (putTopOfBook == null) {
            return new SimpleDoubleProperty();
        } else {
            return putTopOfBook.openPositionProperty();
        }
    }

    public DoubleProperty putLastPxProperty() {
        if (putTopOfBook == null) {
            return new SimpleDoubleProperty();
        } else {
            return putTopOfBook.lastPxProperty();
        }
    }

    /**
     * A missing book gives a status of 0 from a fresh property.
     */
    public IntegerProperty putStatusProperty() {
        if (putTopOfBook == null) {
            return new SimpleIntegerProperty();
        } else {
            return putTopOfBook.statusProperty();
        }
    }

    // #endregion

    // #region callTopOfBook
    public DoubleProperty callBidPriceProperty() {
        // bindCall registers this property as a theo bid dependency, so whichever object it
        // returns at bind time is the one that invalidates the price.
        if (callTopOfBook == null) {
            return new SimpleDoubleProperty();
        } else {
            return callTopOfBook.bidPriceProperty();
        }
    }

    public DoubleProperty callOpenPositionProperty() {
        if (callTopOfBook == null) {
            return new SimpleDoubleProperty();
        } else {
            return callTopOfBook.openPositionProperty();
        }
    }

    public IntegerProperty callBidSizeProperty() {
        if (callTopOfBook == null) {
            return new SimpleIntegerProperty();
        } else {
            return callTopOfBook.bidSizeProperty();
        }
    }

    /**
     * Registered by bindCall as a dependency of the theo ask; it is also the second value of the
     * book snapshot.
     */
    public DoubleProperty callOfferPriceProperty() {
        if (callTopOfBook == null) {
            return new SimpleDoubleProperty();
        } else {
            return callTopOfBook.offerPriceProperty();
        }
    }

    public IntegerProperty callOfferSizeProperty() {
        if (callTopOfBook == null) {
            return new SimpleIntegerProperty();
        } else {
            return callTopOfBook.offerSizeProperty();
        }
    }

    /**
     * Last price is the third value of the book snapshot sent to the pricing helpers, but it is
     * not a registered dependency.
     */
    public DoubleProperty callLastPxProperty() {
        if (callTopOfBook == null) {
            return new SimpleDoubleProperty();
        } else {
            return callTopOfBook.lastPxProperty();
        }
    }

    public IntegerProperty callStatusProperty() {
        if (callTopOfBook == null) {
            return new SimpleIntegerProperty();
        } else {
            return callTopOfBook.statusProperty();
        }
    }

    /**
     * Minimum and maximum price properties forward to the book and default to 0 without one.
     */
    public DoubleProperty callMinPriceProperty() {
        if (callTopOfBook == null) {
            return new SimpleDoubleProperty();
        } else {
            return callTopOfBook.minPriceProperty();
        }
    }

    public DoubleProperty callMaxPriceProperty() {
        if (callTopOfBook == null) {
            return new SimpleDoubleProperty();
        } else {
            return callTopOfBook.maxPriceProperty();
        }
    }

    public DoubleProperty putMinPriceProperty() {
        if (putTopOfBook == null) {
            return new SimpleDoubleProperty();
        } else {
            return putTopOfBook.minPriceProperty();
        }
    }

    public DoubleProperty putMaxPriceProperty() {
        if (putTopOfBook == null) {
            return new SimpleDoubleProperty();
        } else {
            return putTopOfBook.maxPriceProperty();
        }
    }

    // #endregion

    // #region putGreek;
    public DoubleProperty putDeltaProperty() {
        // Greeks accessors return NaN when there are no Greeks, unlike the vol and theo accessors,
        // which default to 0.
        if (putGreeks == null) {
            return new SimpleDoubleProperty(Double.NaN);
        } else {
            return putGreeks.deltaProperty();
        }
    }

    public DoubleProperty putGammaProperty() {
        if (putGreeks == null) {
            return new SimpleDoubleProperty(Double.NaN);
        } else {
            return putGreeks.gammaProperty();
        }
    }

    public DoubleProperty putVegaProperty() {
        if (putGreeks == null) {
            return new SimpleDoubleProperty(Double.NaN);
        } else {
            return putGreeks.vegaProperty();
        }
    }

    public DoubleProperty putThetaProperty() {
        if (putGreeks == null) {
            return new SimpleDoubleProperty(Double.NaN);
        } else {
            return putGreeks.thetaProperty();
        }
    }

    public DoubleProperty putRhoProperty() {
        if (putGreeks == null) {
            return new SimpleDoubleProperty(Double.NaN);
        } else {
            return putGreeks.rhoProperty();
        }
    }

    /**
     * Hedge values forward to the Greeks' hedge properties, with the same NaN fallback.
     */
    public DoubleProperty putHDeltaProperty() {
        if (putGreeks == null) {
            return new SimpleDoubleProperty(Double.NaN);
        } else {
            return putGreeks.hedgeDeltaProperty();
        }
    }

    public DoubleProperty putHGammaProperty() {
        if (putGreeks == null) {
            return new SimpleDoubleProperty(Double.NaN);
        } else {
            return putGreeks.hedgeGammaProperty();
        }
    }

    public DoubleProperty putHVegaProperty() {
        if (putGreeks == null) {
            return new SimpleDoubleProperty(Double.NaN);
        } else {
            return putGreeks.hedgeVegaProperty();
        }
    }

    public DoubleProperty putHThetaProperty() {
        if (putGreeks == null) {
            return new SimpleDoubleProperty(Double.NaN);
        } else {
            return putGreeks.hedgeThetaProperty();
        }
    }

    public DoubleProperty putHRhoProperty() {
        if (putGreeks == null) {
            return new SimpleDoubleProperty(Double.NaN);
        } else {
            return putGreeks.hedgeRhoProperty();
        }
    }

    // #endregion

    // #region greeks
    public DoubleProperty callBidVolProperty() {
        // Vol accessors without Greeks return a fresh property holding 0.
        if (callGreeks == null) {
            return new SimpleDoubleProperty();
        } else {
            return callGreeks.bidVolProperty();
        }
    }

    public DoubleProperty callMidVolProperty() {
        if (callGreeks == null) {
            return new SimpleDoubleProperty();
        } else {
            return callGreeks.midVolProperty();
        }
    }

    public DoubleProperty callOfferVolProperty() {
        if (callGreeks == null) {
            return new SimpleDoubleProperty();
        } else {
            return callGreeks.offerVolProperty();
        }
    }

    public DoubleProperty putBidVolProperty() {
        if (putGreeks == null) {
            return new SimpleDoubleProperty();
        } else {
            return putGreeks.bidVolProperty();
        }
    }

    public DoubleProperty putMidVolProperty() {
        if (putGreeks == null) {
            return new SimpleDoubleProperty();
        } else {
            return putGreeks.midVolProperty();
        }
    }

    /**
     * Theo vol accessors forward to the Greeks' theo mid, bid and ask vol properties.
     */
    public DoubleProperty callTheoMidVolProperty() {
        if (callGreeks == null) {
            return new SimpleDoubleProperty();
        } else {
            return callGreeks.theoMidVolProperty();
        }
    }

    public DoubleProperty callTheoBidVolProperty() {
        if (callGreeks == null) {
            return new SimpleDoubleProperty();
        } else {
            return callGreeks.theoBidVolProperty();
        }
    }

    public DoubleProperty callTheoAskVolProperty() {
        if (callGreeks == null) {
            return new SimpleDoubleProperty();
        } else {
            return callGreeks.theoAskVolProperty();
        }
    }

    public DoubleProperty putTheoMidVolProperty() {
        if (putGreeks == null) {
            return new SimpleDoubleProperty();
        } else {
            return putGreeks.theoMidVolProperty();
        }
    }

    public DoubleProperty putTheoBidVolProperty() {
        if (putGreeks == null) {
            return new SimpleDoubleProperty();
        } else {
            return putGreeks.theoBidVolProperty();
        }
    }

    public DoubleProperty putTheoAskVolProperty() {
        if (putGreeks == null) {
            return new SimpleDoubleProperty();
        } else {
            return putGreeks.theoAskVolProperty();
        }
    }

    public DoubleProperty putOfferVolProperty() {
        if (putGreeks == null) {
            return new SimpleDoubleProperty();
        } else {
            return putGreeks.offerVolProperty();
        }
    }

    /**
     * After bindPut this is the computed put theo bid that the put tick width and obligation
     * bindings depend on; without Greeks it is a detached 0.
     */
    public DoubleProperty putTheoBidProperty() {
        if (putGreeks == null) {
            return new SimpleDoubleProperty();
        } else {
            return putGreeks.theoBidPxProperty();
        }
    }

    public DoubleProperty putTheoAskProperty() {
        if (putGreeks == null) {
            return new SimpleDoubleProperty();
        } else {
            return putGreeks.theoAskPxProperty();
        }
    }

    public DoubleProperty callDeltaProperty() {
        if (callGreeks == null) {
            return new SimpleDoubleProperty(Double.NaN);
        } else {
            return callGreeks.deltaProperty();
        }
    }

    public DoubleProperty callGammaProperty() {
        if (callGreeks == null) {
            return new SimpleDoubleProperty(Double.NaN);
        } else {
            return callGreeks.gammaProperty();
        }
    }

    public DoubleProperty callVegaProperty() {
        if (callGreeks == null) {
            return new SimpleDoubleProperty(Double.NaN);
        } else {
            return callGreeks.vegaProperty();
        }
    }

    public DoubleProperty callThetaProperty() {
        if (callGreeks == null) {
            return new SimpleDoubleProperty(Double.NaN);
        } else {
            return callGreeks.thetaProperty();
        }
    }

    public DoubleProperty callRhoProperty() {
        if (callGreeks == null) {
            return new SimpleDoubleProperty(Double.NaN);
        } else {
            return callGreeks.rhoProperty();
        }
    }

    public DoubleProperty callHDeltaProperty() {
        if (callGreeks == null) {
            return new SimpleDoubleProperty(Double.NaN);
        } else {
            return callGreeks.hedgeDeltaProperty();
        }
    }

    public DoubleProperty callHGammaProperty() {
        if (callGreeks == null) {
            return new SimpleDoubleProperty(Double.NaN);
        } else {
            return callGreeks.hedgeGammaProperty();
        }
    }

    public DoubleProperty callHVegaProperty() {
        if (callGreeks == null) {
            return new SimpleDoubleProperty(Double.NaN);
        } else {
            return callGreeks.hedgeVegaProperty();
        }
    }

    public DoubleProperty callHThetaProperty() {
        if (callGreeks == null) {
            return new SimpleDoubleProperty(Double.NaN);
        } else {
            return callGreeks.hedgeThetaProperty();
        }
    }

    public DoubleProperty callHRhoProperty() {
        if (callGreeks == null) {
            return new SimpleDoubleProperty(Double.NaN);
        } else {
            return callGreeks.hedgeRhoProperty();
        }
    }

    /**
     * After bindCall this is the computed call theo bid; tkWidth and both call width obligations
     * read it.
     */
    public DoubleProperty callTheoBidProperty() {
        if (callGreeks == null) {
            return new SimpleDoubleProperty();
        } else {
            return callGreeks.theoBidPxProperty();
        }
    }

    public DoubleProperty callTheoAskProperty() {
        if (callGreeks == null) {
            return new SimpleDoubleProperty();
        } else {
            return callGreeks.theoAskPxProperty();
        }
    }

    /**
     * level 1 property
     */

    public StringProperty callMMTradedCntProperty() {
        return callMMTradedCnt;
    }

    /**
     * Accessors from here on return this class's own fields instead of forwarding, so the same
     * object comes back every time, and view bindings to it survive relation swaps.
     */
    public StringProperty putMMTradedCntProperty() {
        return putMMTradedCnt;
    }

    public IntegerProperty callMmBidTradedCntProperty() {
        return callMmBidTradedCnt;
    }

    public IntegerProperty callMmAskTradedCntProperty() {
        return callMmAskTradedCnt;
    }

    public IntegerProperty putMmBidTradedCntProperty() {
        return putMmBidTradedCnt;
    }

    public IntegerProperty putMmAskTradedCntProperty() {
        return putMmAskTradedCnt;
    }

    public IntegerProperty callMMCanceledCntProperty() {
        return callMMCanceledCnt;
    }

    public IntegerProperty putMMCanceledCntProperty() {
        return putMMCanceledCnt;
    }

    public BooleanProperty callClosePositionProperty() {
        return callClosePosition;
    }

    public BooleanProperty putClosePositionProperty() {
        return putClosePosition;
    }

    /**
     * The hung-protect flag is passed to both pricing helpers and is a dependency of the theo
     * prices on its side.
     */
    public BooleanProperty callHungProtectProperty() {
        return callHungProtect;
    }

    public BooleanProperty putHungProtectProperty() {
        return putHungProtect;
    }

    public IntegerProperty callBidMMQtyProperty() {
        return callBidMMQty;
    }

    public IntegerProperty callAskMMQtyProperty() {
        return callAskMMQty;
    }

    public IntegerProperty putBidMMQtyProperty() {
        return putBidMMQty;
    }

    public IntegerProperty putAskMMQtyProperty() {
        return putAskMMQty;
    }

    /**
     * A theo price dependency; the price bindings read the same value through the relation's
     * getSpread while linked.
     */
    public DoubleProperty callQuoteSpreadProperty() {
        return callQuoteSpread;
    }

    public DoubleProperty callEESpreadProperty() {
        return callEESpread;
    }

    public DoubleProperty putQuoteSpreadProperty() {
        return putQuoteSpread;
    }

    public DoubleProperty callOffsetProperty() {
        return callOffset;
    }

    public DoubleProperty putOffsetProperty() {
        return putOffset;
    }

    public DoubleProperty putEESpreadProperty() {
        return putEESpread;
    }

    public IntegerProperty callAskEEQtyProperty() {
        return callAskEEQty;
    }

    public IntegerProperty callBidEEQtyProperty() {
        return callBidEEQty;
    }

    public IntegerProperty putBidEEQtyProperty() {
        return putBidEEQty;
    }

    public IntegerProperty putAskEEQtyProperty() {
        return putAskEEQty;
    }

    /**
     * A theo price dependency; the bindings send any value below 1 as 1.
     */
    public IntegerProperty callQuoteTickProperty() {
        return callQuoteTick;
    }

    public IntegerProperty putQuoteTickProperty() {
        return putQuoteTick;
    }

    public BooleanProperty callBidMMEnableProperty() {
        return callBidMMEnable;
    }

    public BooleanProperty callRfqEnableProperty() {
        return callRfqEnable;
    }

    public BooleanProperty putRfqEnableProperty() {
        return putRfqEnable;
    }

    public IntegerProperty callRfqCntProperty() {
        return callRfqCnt;
    }

    public IntegerProperty putRfqCntProperty() {
        return putRfqCnt;
    }

    public BooleanProperty callBidEEEnableProperty() {
        return callBidEEEnable;
    }

    public BooleanProperty callAskEEEnableProperty() {
        return callAskEEEnable;
    }

    public BooleanProperty putBidEEEnableProperty() {
        return putBidEEEnable;
    }

    public BooleanProperty putAskEEEnableProperty() {
        return putAskEEEnable;
    }

    public BooleanProperty callAskMMEnableProperty() {
        return callAskMMEnable;
    }

    public BooleanProperty putBidMMEnableProperty() {
        return putBidMMEnable;
    }

    public BooleanProperty putAskMMEnableProperty() {
        return putAskMMEnable;
    }

    /**
     * Releases the links to the old relation, stores the new one, then links it. Passing null just
     * unlinks, and the fields keep their last values. The price bindings read this field when they
     * recompute and so use the new relation, but obligation bindings stay on the old relation's
     * properties until bindCall runs again.
     */
    public void setCallTradeRelation(TradeRelationProperty callTradeRelation) {
        // This must run before the field changes, because bidirectional unlinking needs the old
        // partner properties.
        callBaseBindOpt(false);
        this.callTradeRelation = callTradeRelation;
        callBaseBindOpt(true);
    }

    /**
     * Put-side twin of setCallTradeRelation, with the same unlink, store and link order.
     */
    public void setPutTradeRelation(TradeRelationProperty putTradeRelation) {
        putBaseBindOpt(false);
        this.putTradeRelation = putTradeRelation;
        putBaseBindOpt(true);
    }

    public TradeRelationProperty getCallTradeRelation() {
        return callTradeRelation;
    }

    public TradeRelationProperty getPutTradeRelation() {
        return putTradeRelation;
    }

    public TradeRelationProperty getCallEERelation() {
        return callEERelation;
    }

    /**
     * The EE price bindings read callEERelation when they recompute, so the new relation's spread
     * and fd qty apply from the next invalidation.
     */
    public void setCallEERelation(TradeRelationProperty callEERelation) {
        callEEBindOpt(false);
        this.callEERelation = callEERelation;
        callEEBindOpt(true);
    }
    
    /**
     * Relinks the call RFQ count and switch to the new relation; null leaves them unlinked.
     */
    public void setCallRfqRelation(TradeRelationProperty callRfqRelation){
        callRfqBindOpt(false);
        this.callRfqRelation = callRfqRelation;
        callRfqBindOpt(true);
    }
    /**
     * Relinks the put RFQ count and switch to the new relation; null leaves them unlinked.
     */
    public void setPutRfqRelation(TradeRelationProperty putRfqRelation){
        putRfqBindOpt(false);
        this.putRfqRelation = putRfqRelation;
        putRfqBindOpt(true);
    }
    

    public TradeRelationProperty getPutEERelation() {
        return putEERelation;
    }

    /**
     * Unlinks from the old put EE relation before storing and linking the new one.
     */
    public void setPutEERelation(TradeRelationProperty putEERelation) {
        putEEBindOpt(false);
        this.putEERelation = putEERelation;
        putEEBindOpt(true);
    }

    public PositionProperty getCallPositionProp() {
        return callPositionProp;
    }

    /**
     * Only stores the source; bindCallPosition must follow for the position properties and totPos
     * to track it.
     */
    public void setCallPositionProp(PositionProperty callPositionProp) {
        this.callPositionProp = callPositionProp;
    }

    public PositionProperty getPutPositionProp() {
        return putPositionProp;
    }

    /**
     * Only stores the source; bindPutPosition must follow.
     */
    public void setPutPositionProp(PositionProperty putPositionProp) {
        this.putPositionProp = putPositionProp;
    }

    public StringProperty callPositionProperty() {
        return callPosition;
    }

    public StringProperty putPositionProperty() {
        return putPosition;
    }

    public IntegerProperty callNetPositionProperty() {
        return callNetPosition;
    }

    public IntegerProperty putNetPositionProperty() {
        return putNetPosition;
    }

    public IntegerProperty callLongPositionTodayProperty() {
        return callLongPositionToday;
    }

    public IntegerProperty callShortPositionTodayProperty() {
        return callShortPositionToday;
    }

    public IntegerProperty putLongPositionTodayProperty() {
        return putLongPositionToday;
    }

    public IntegerProperty putShortPositionTodayProperty() {
        return putShortPositionToday;
    }

    // level1

    public IntegerProperty callVolumeProperty() {
        // Volume without a book is a fresh property holding 0.
        if (callTopOfBook == null) {
            return new SimpleIntegerProperty();
        }
        return callTopOfBook.volumeProperty();
    }

    public IntegerProperty putVolumeProperty() {
        if (putTopOfBook == null) {
            return new SimpleIntegerProperty();
        }
        return putTopOfBook.volumeProperty();
    }

    // lv2
    public DoubleProperty callOpenPxProperty() {
        if (callTopOfBook == null) {
            return new SimpleDoubleProperty();
        }
        return callTopOfBook.openPxProperty();
    }

    public DoubleProperty callHighPxProperty() {
        if (callTopOfBook == null) {
            return new SimpleDoubleProperty();
        }
        return callTopOfBook.highPxProperty();
    }

    public DoubleProperty callLowPxProperty() {
        if (callTopOfBook == null) {
            return new SimpleDoubleProperty();
        }
        return callTopOfBook.lowPxProperty();
    }

    public DoubleProperty callPreSettleProperty() {
        if (callTopOfBook == null) {
            return new SimpleDoubleProperty();
        }
        return callTopOfBook.prevSettlementProperty();
    }

    public DoubleProperty callPreCloseProperty() {
        if (callTopOfBook == null) {
            return new SimpleDoubleProperty();
        }
        return callTopOfBook.prevCloseProperty();
    }

    /**
     * Update time forwards to the book's market update time; without a book it is a fresh long
     * property holding 0.
     */
    public LongProperty callUpdateTimeProperty() {
        if (callTopOfBook == null) {
            return new SimpleLongProperty();
        }
        return callTopOfBook.marketUpdateTimeProperty();
    }

    public DoubleProperty putOpenPxProperty() {
        if (putTopOfBook == null) {
            return new SimpleDoubleProperty();
        }
        return putTopOfBook.openPxProperty();
    }

    public DoubleProperty putHighPxProperty() {
        if (putTopOfBook == null) {
            return new SimpleDoubleProperty();
        }
        return putTopOfBook.highPxProperty();
    }

    public DoubleProperty putLowPxProperty() {
        if (putTopOfBook == null) {
            return new SimpleDoubleProperty();
        }
        return putTopOfBook.lowPxProperty();
    }

    public DoubleProperty putPreSettleProperty() {
        if (putTopOfBook == null) {
            return new SimpleDoubleProperty();
        }
        return putTopOfBook.prevSettlementProperty();
    }

    public DoubleProperty putPreCloseProperty() {
        if (putTopOfBook == null) {
            return new SimpleDoubleProperty();
        }
        return putTopOfBook.prevCloseProperty();
    }

    public LongProperty putUpdateTimeProperty() {
        if (putTopOfBook == null) {
            return new SimpleLongProperty();
        }
        return putTopOfBook.marketUpdateTimeProperty();
    }

    // lv3
    public DoubleProperty callHedgeVolProperty() {
        // Hedge vol forwards to the Greeks' hedge mid vol.
        if (callGreeks == null) {
            return new SimpleDoubleProperty();
        }
        return callGreeks.hedgeMidVolProperty();
    }

    public DoubleProperty putHedgeVolProperty() {
        if (putGreeks == null) {
            return new SimpleDoubleProperty();
        }
        return putGreeks.hedgeMidVolProperty();
    }

    // lv4

    public DoubleProperty callChangeProperty() {
        if (callTopOfBook == null) {
            return new SimpleDoubleProperty();
        }
        return callTopOfBook.priceChangeProperty();
    }

    public DoubleProperty putChangeProperty() {
        if (putTopOfBook == null) {
            return new SimpleDoubleProperty();
        }
        return putTopOfBook.priceChangeProperty();
    }

    /**
     * Change percent forwards to the book's price fluctuation property.
     */
    public DoubleProperty callChangePercentProperty() {
        if (callTopOfBook == null) {
            return new SimpleDoubleProperty();
        }
        return callTopOfBook.priceFluctuationProperty();
    }

    public DoubleProperty putChangePercentProperty() {
        if (putTopOfBook == null) {
            return new SimpleDoubleProperty();
        }
        return putTopOfBook.priceFluctuationProperty();
    }

    /**
     * Without a book, the width shows the text "--" instead of a number.
     */
    public StringProperty callWidthTickProperty() {
        if (callTopOfBook == null) {
            return new SimpleStringProperty("--");
        }
        return callTopOfBook.widthTickProperty();
    }

    public StringProperty putWidthTickProperty() {
        if (putTopOfBook == null) {
            return new SimpleStringProperty("--");
        }
        return putTopOfBook.widthTickProperty();
    }

    /**
     * Original theo prices are the unadjusted inputs of the price bindings, not their computed
     * results.
     */
    public DoubleProperty callTheoBidOriginalProperty() {
        if (callGreeks == null) {
            return new SimpleDoubleProperty();
        }
        return callGreeks.theoBidPxOriginalProperty();
    }

    public DoubleProperty putTheoBidOriginalProperty() {
        if (putGreeks == null) {
            return new SimpleDoubleProperty();
        }
        return putGreeks.theoBidPxOriginalProperty();
    }

    public DoubleProperty callTheoAskOriginalProperty() {
        if (callGreeks == null) {
            return new SimpleDoubleProperty();
        }
        return callGreeks.theoAskPxOriginalProperty();
    }

    public DoubleProperty putTheoAskOriginalProperty() {
        if (putGreeks == null) {
            return new SimpleDoubleProperty();
        }
        return putGreeks.theoAskPxOriginalProperty();
    }

    /**
     * The original theo mid is the starting price in exchange-quote mode.
     */
    public DoubleProperty callTheoMidOriginalProperty() {
        if (callGreeks == null) {
            return new SimpleDoubleProperty();
        }
        return callGreeks.theoMidPxOriginalProperty();
    }

    public DoubleProperty putTheoMidOriginalProperty() {
        if (putGreeks == null) {
            return new SimpleDoubleProperty();
        }
        return putGreeks.theoMidPxOriginalProperty();
    }

    /**
     * Hedge mid original forwards to the Greeks and defaults to 0 without them.
     */
    public DoubleProperty callHedgeMidOriginalProperty() {
        if (callGreeks == null) {
            return new SimpleDoubleProperty();
        }
        return callGreeks.hedgeMidPxOriginalProperty();
    }

    public DoubleProperty putHedgeMidOriginalProperty() {
        if (putGreeks == null) {
            return new SimpleDoubleProperty();
        }
        return putGreeks.hedgeMidPxOriginalProperty();
    }

    /**
     * Settlement and close prices forward to the book and default to 0 without one.
     */
    public DoubleProperty callSettleProperty() {
        if (callTopOfBook == null) {
            return new SimpleDoubleProperty();
        }
        return callTopOfBook.settlementPxProperty();
    }

    public DoubleProperty putSettleProperty() {
        if (putTopOfBook == null) {
            return new SimpleDoubleProperty();
        }
        return putTopOfBook.settlementPxProperty();
    }

    public DoubleProperty callCloseProperty() {
        if (callTopOfBook == null) {
            return new SimpleDoubleProperty();
        }
        return callTopOfBook.closePxProperty();
    }

    public DoubleProperty putCloseProperty() {
        if (putTopOfBook == null) {
            return new SimpleDoubleProperty();
        }
        return putTopOfBook.closePxProperty();
    }

    // levelPlus
    public DoubleProperty callTheoEeBidPxProperty() {
        // After bindCall this is the computed call EE bid; without Greeks it is a detached 0.
        if (callGreeks == null) {
            return new SimpleDoubleProperty();
        }
        return callGreeks.theoEeBidPxProperty();
    }

    public DoubleProperty putTheoEeBidPxProperty() {
        if (putGreeks == null) {
            return new SimpleDoubleProperty();
        }
        return putGreeks.theoEeBidPxProperty();
    }

    public DoubleProperty callTheoEeAskPxProperty() {
        if (callGreeks == null) {
            return new SimpleDoubleProperty();
        }
        return callGreeks.theoEeAskPxProperty();
    }

    public DoubleProperty putTheoEeAskPxProperty() {
        if (putGreeks == null) {
            return new SimpleDoubleProperty();
        }
        return putGreeks.theoEeAskPxProperty();
    }

    /**
     * Tick width is NaN until both computed theo prices are above 0.
     */
    public DoubleProperty callTkWidthProperty() {
        if (callGreeks == null) {
            return new SimpleDoubleProperty();
        }
        return callGreeks.tkWidthProperty();
    }

    public DoubleProperty putTkWidthProperty() {
        if (putGreeks == null) {
            return new SimpleDoubleProperty();
        }
        return putGreeks.tkWidthProperty();
    }

    // fd qty.
    public IntegerProperty callFdQtyProperty() {
        // A theo price dependency; the price bindings read the fd qty through the relation's
        // getFdQty while linked.
        return callFdQty;
    }

    public IntegerProperty putFdQtyProperty() {
        return putFdQty;
    }

    /**
     * EE fd qty is a dependency of the EE price bindings: one tick is added or subtracted per full
     * multiple of it in the net position.
     */
    public IntegerProperty callEEFdQtyProperty() {
        return callEEFdQty;
    }

    public IntegerProperty putEEFdQtyProperty() {
        return putEEFdQty;
    }

    /**
     * tkWidth reads this accessor, so it uses the tick size current at the time it recomputes.
     */
    public double getCallTickSize() {
        return callTickSize;
    }

    public StringProperty callRspCountProperty() {
        return callRspCount;
    }

    public StringProperty putRspCountProperty() {
        return putRspCount;
    }

    public IntegerProperty callRspRfqCountProperty() {
        return callRspRfqCount;
    }

    public IntegerProperty putRspRfqCountProperty() {
        return putRspRfqCount;
    }

    public IntegerProperty callMarketRfqCountProperty() {
        return callMarketRfqCount;
    }

    public IntegerProperty putMarketRfqCountProperty() {
        return putMarketRfqCount;
    }

    public IntegerProperty callQuoteExchangeQtyProperty() {
        return callQuoteExchangeQty;
    }

    /**
     * Reads the mirrored RFQ-response volume, which is 0 until a trade relation has been linked.
     */
    public int getPutRspExchangeQty() {
        return putRspExchangeQty.get();
    }

    public int getCallRspExchangeQty() {
        return callRspExchangeQty.get();
    }

    public IntegerProperty putQuoteExchangeQtyProperty() {
        return putQuoteExchangeQty;
    }

    public BooleanProperty callRspRfqEnableProperty() {
        return callRspRfqEnable;
    }

    public BooleanProperty putRspRfqEnableProperty() {
        return putRspRfqEnable;
    }

    public StringProperty callExchangeRequireQuoteProperty() {
        return callExchangeRequireQuote;
    }

    public StringProperty callExchangeRequireRspProperty() {
        return callExchangeRequireRsp;
    }

    public StringProperty putExchangeRequireQuoteProperty() {
        return putExchangeRequireQuote;
    }

    public StringProperty putExchangeRequireRspProperty() {
        return putExchangeRequireRsp;
    }

    /**
     * A plain field, not a property, so changing it does not invalidate existing bindings; EE
     * prices, tick width and width obligations use the new size only on their next recompute.
     */
    public void setCallTickSize(double callTickSize) {
        this.callTickSize = callTickSize;
    }

    public double getPutTickSize() {
        return putTickSize;
    }

    /**
     * Like setCallTickSize, this does not trigger any recompute by itself.
     */
    public void setPutTickSize(double putTickSize) {
        this.putTickSize = putTickSize;
    }

    public String getMarketMakerProfile() {
        return marketMakerProfile.get();
    }

    public StringProperty marketMakerProfileProperty() {
        return marketMakerProfile;
    }

    /**
     * Invalidates every price and obligation binding on both sides, since each one lists the
     * profile as a dependency.
     */
    public void setMarketMakerProfile(String marketMakerProfile) {
        this.marketMakerProfile.set(marketMakerProfile);
    }

    public int getCallTradedCntLimit() {
        return callTradedCntLimit.get();
    }

    public IntegerProperty callTradedCntLimitProperty() {
        return callTradedCntLimit;
    }

    /**
     * While a trade relation is linked, this write also reaches its traded-count limit.
     */
    public void setCallTradedCntLimit(int callTradedCntLimit) {
        this.callTradedCntLimit.set(callTradedCntLimit);
    }

    public int getPutTradedCntLimit() {
        return putTradedCntLimit.get();
    }

    public IntegerProperty putTradedCntLimitProperty() {
        return putTradedCntLimit;
    }

    public void setPutTradedCntLimit(int putTradedCntLimit) {
        this.putTradedCntLimit.set(putTradedCntLimit);
    }

    public boolean isCallExQt() {
        return callExQt.get();
    }

    public BooleanProperty callExQtProperty() {
        return callExQt;
    }

    /**
     * Together with exQuote this picks the exchange-spread path for the call theo prices, and
     * while linked the value also reaches the relation.
     */
    public void setCallExQt(boolean callExQt) {
        this.callExQt.set(callExQt);
    }

    public boolean isPutExQt() {
        return putExQt.get();
    }

    public BooleanProperty putExQtProperty() {
        return putExQt;
    }

    public void setPutExQt(boolean putExQt) {
        this.putExQt.set(putExQt);
    }

    /**
     * Exchange spread ticks are passed only on the exchange-spread path.
     */
    public int getCallExSprTk() {
        return callExSprTk.get();
    }

    public IntegerProperty callExSprTkProperty() {
        return callExSprTk;
    }

    public void setCallExSprTk(int callExSprTk) {
        this.callExSprTk.set(callExSprTk);
    }

    public int getPutExSprTk() {
        return putExSprTk.get();
    }

    public IntegerProperty putExSprTkProperty() {
        return putExSprTk;
    }

    public void setPutExSprTk(int putExSprTk) {
        this.putExSprTk.set(putExSprTk);
    }

    /**
     * Returns the relation's computed quote width in ticks, or 0 when no call trade relation is
     * set.
     */
    public double getCallQuoteExchangeWidth() {
        if (callTradeRelation != null) {
            return callTradeRelation.getQuoteExchangeWidth();
        }
        return 0;
    }

    /**
     * RFQ-response width in ticks from the relation, or 0 without one.
     */
    public double getCallRspExchangeWidth() {
        if (callTradeRelation != null) {
            return callTradeRelation.getRspRfqExchangeWidth();
        }
        return 0;
    }

    public double getPutQuoteExchangeWidth() {
        if (putTradeRelation != null) {
            return putTradeRelation.getQuoteExchangeWidth();
        }
        return 0;
    }

    public double getPutRspExchangeWidth() {
        if (putTradeRelation != null) {
            return putTradeRelation.getRspRfqExchangeWidth();
        }
        return 0;
    }

    public boolean isExQuote() {
        return exQuote.get();
    }

    public BooleanProperty exQuoteProperty() {
        return exQuote;
    }

    /**
     * Affects both sides at once, but each side also needs its own ExQt flag to switch to exchange
     * pricing.
     */
    public void setExQuote(boolean exQuote) {
        this.exQuote.set(exQuote);
    }

    public boolean isCallExQuote() {
        return callExQuote.get();
    }

    public BooleanProperty callExQuoteProperty() {
        return callExQuote;
    }

    public void setCallExQuote(boolean callExQuote) {
        this.callExQuote.set(callExQuote);
    }

    public boolean isPutExQuote() {
        return putExQuote.get();
    }

    public BooleanProperty putExQuoteProperty() {
        return putExQuote;
    }

    public void setPutExQuote(boolean putExQuote) {
        this.putExQuote.set(putExQuote);
    }

    public boolean isCallOpBidEnable() {
        return callOpBidEnable.get();
    }

    public BooleanProperty callOpBidEnableProperty() {
        return callOpBidEnable;
    }

    /**
     * While a trade relation is linked, this writes through to its opBidEnable property.
     */
    public void setCallOpBidEnable(boolean callOpBidEnable) {
        this.callOpBidEnable.set(callOpBidEnable);
    }

    public boolean isCallOpAskEnable() {
        return callOpAskEnable.get();
    }

    public BooleanProperty callOpAskEnableProperty() {
        return callOpAskEnable;
    }

    public void setCallOpAskEnable(boolean callOpAskEnable) {
        this.callOpAskEnable.set(callOpAskEnable);
    }

    public int getCallOpTk() {
        return callOpTk.get();
    }

    public IntegerProperty callOpTkProperty() {
        return callOpTk;
    }

    /**
     * Writes the open-position tick, which the bidirectional link passes on to the relation's
     * opTick.
     */
    public void setCallOpTk(int callOpTk) {
        this.callOpTk.set(callOpTk);
    }

    public boolean isPutOpBidEnable() {
        return putOpBidEnable.get();
    }

    public BooleanProperty putOpBidEnableProperty() {
        return putOpBidEnable;
    }

    public void setPutOpBidEnable(boolean putOpBidEnable) {
        this.putOpBidEnable.set(putOpBidEnable);
    }

    public boolean isPutOpAskEnable() {
        return putOpAskEnable.get();
    }

    public BooleanProperty putOpAskEnableProperty() {
        return putOpAskEnable;
    }

    public void setPutOpAskEnable(boolean putOpAskEnable) {
        this.putOpAskEnable.set(putOpAskEnable);
    }

    public int getPutOpTk() {
        return putOpTk.get();
    }

    public IntegerProperty putOpTkProperty() {
        return putOpTk;
    }

    public void setPutOpTk(int putOpTk) {
        this.putOpTk.set(putOpTk);
    }

    public boolean isCallPegEnable() {
        return callPegEnable.get();
    }

    public BooleanProperty callPegEnableProperty() {
        return callPegEnable;
    }

    /**
     * A dependency of both call theo prices; the bindings read the relation's isPegEnable while
     * linked.
     */
    public void setCallPegEnable(boolean callPegEnable) {
        this.callPegEnable.set(callPegEnable);
    }

    public double getCallPegRatio() {
        return callPegRatio.get();
    }

    public DoubleProperty callPegRatioProperty() {
        return callPegRatio;
    }

    /**
     * Replaces the PEG_RATIO default; while linked the value also reaches the relation and
     * reprices the call theo quotes.
     */
    public void setCallPegRatio(double callPegRatio) {
        this.callPegRatio.set(callPegRatio);
    }

    public int getCallPegRangeTk() {
        return callPegRangeTk.get();
    }

    public IntegerProperty callPegRangeTkProperty() {
        return callPegRangeTk;
    }

    /**
     * The peg range in ticks is another theo price dependency on the call side.
     */
    public void setCallPegRangeTk(int callPegRangeTk) {
        this.callPegRangeTk.set(callPegRangeTk);
    }

    public int getCallPegOffsetTk() {
        return callPegOffsetTk.get();
    }

    public IntegerProperty callPegOffsetTkProperty() {
        return callPegOffsetTk;
    }

    /**
     * The peg offset in ticks is passed to both pricing helpers through the relation.
     */
    public void setCallPegOffsetTk(int callPegOffsetTk) {
        this.callPegOffsetTk.set(callPegOffsetTk);
    }

    public boolean isPutPegEnable() {
        return putPegEnable.get();
    }

    public BooleanProperty putPegEnableProperty() {
        return putPegEnable;
    }

    /**
     * A dependency of both put theo prices, written through to the put trade relation while
     * linked.
     */
    public void setPutPegEnable(boolean putPegEnable) {
        this.putPegEnable.set(putPegEnable);
    }

    public double getPutPegRatio() {
        return putPegRatio.get();
    }

    public DoubleProperty putPegRatioProperty() {
        return putPegRatio;
    }

    /**
     * Replaces the put PEG_RATIO default and reprices the put theo quotes.
     */
    public void setPutPegRatio(double putPegRatio) {
        this.putPegRatio.set(putPegRatio);
    }

    public int getPutPegRangeTk() {
        return putPegRangeTk.get();
    }

    public IntegerProperty putPegRangeTkProperty() {
        return putPegRangeTk;
    }

    /**
     * A put peg range change invalidates the put theo prices.
     */
    public void setPutPegRangeTk(int putPegRangeTk) {
        this.putPegRangeTk.set(putPegRangeTk);
    }

    public int getPutPegOffsetTk() {
        return putPegOffsetTk.get();
    }

    public IntegerProperty putPegOffsetTkProperty() {
        return putPegOffsetTk;
    }

    /**
     * A put peg offset change invalidates the put theo prices and, while linked, reaches the
     * relation.
     */
    public void setPutPegOffsetTk(int putPegOffsetTk) {
        this.putPegOffsetTk.set(putPegOffsetTk);
    }
    
    
    
}
