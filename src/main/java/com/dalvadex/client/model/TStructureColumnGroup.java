/*
 * Builds a fixed registry of column groupings for a table at class load: ordered maps from group
 * name to column list, plus flat sets used for membership checks. Several maps share the same list
 * objects, so one list change shows in every map that holds it. The two static blocks run in
 * source order: the first puts references to still-empty lists into the maps, and the second fills
 * those lists. The maps therefore see the columns because they hold the lists themselves. The sets
 * are built from list contents at the moment they are created, and all maps, lists and sets remain
 * mutable.
 */
package com.dalvadex.client.model;

import com.dalvadex.client.model.enums.TStructureColumn;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class TStructureColumnGroup {

    /**
     * LinkedHashMap keeps insertion order, so iterating yields MarketData, Volatility, Greeks(t),
     * Greeks(h), Quote, ElectronicEye, Trade in that order.
     */
    public static final Map<String, List<TStructureColumn>> BASE_TRADING_GROUP = new LinkedHashMap<>();

    /**
     * UntradeBaseTradingGroup
     */
    public static final Map<String, List<TStructureColumn>> UNTRADE_BASE_TRADING_GROUP = new LinkedHashMap<>();

    /**
     * MarkerGroup
     */
    public static final Map<String, List<TStructureColumn>> MARKER_GROUP = new LinkedHashMap<>();

    /**
     * UntradeMarkerGroup, shares the untraded base trading groups
     */
    public static final Map<String, List<TStructureColumn>> UNTRADE_MARKER_GROUP = UNTRADE_BASE_TRADING_GROUP;

    /**
     * Belongs to none of the maps; it holds STRIKE and TOT_POS, and TOT_POS also appears in TRADE.
     */
    public static final List<TStructureColumn> PUBLIC_MID_GROUP = new ArrayList<>();


    private static final List<TStructureColumn> MARKET_DATA = new ArrayList<>();
    private static final List<TStructureColumn> VOLATILITY = new ArrayList<>();
    private static final List<TStructureColumn> GREEKS_T = new ArrayList<>();
    private static final List<TStructureColumn> GREEKS_H = new ArrayList<>();
    private static final List<TStructureColumn> BASE_QUOTE = new ArrayList<>();
    private static final List<TStructureColumn> MARKET_QUOTE = new ArrayList<>();
    /**
     * Union of BASE_QUOTE and MARKET_QUOTE; because MARKET_QUOTE already contains all 12 base
     * columns, it ends up with MARKET_QUOTE's 19 distinct columns.
     */
    public static final Set<TStructureColumn> QUOTE_SET = new HashSet<>();
    private static final List<TStructureColumn> EE = new ArrayList<>();
    /**
     * Blank final assigned once in the second static block from EE's contents at that time; later
     * adds to EE do not reach it.
     */
    public static final Set<TStructureColumn> EE_SET;
    private static final List<TStructureColumn> TRADE = new ArrayList<>();
    private static final List<TStructureColumn> EXCHANGE_REQUIREMENTS = new ArrayList<>();
    private static final List<TStructureColumn> RESPONDER = new ArrayList<>();
    public static final Set<TStructureColumn> RESPONDER_SET;

    static {
        // These puts store list references before any column is added; the maps show the columns
        // only because the second block fills these same list objects.
        BASE_TRADING_GROUP.put("MarketData", MARKET_DATA);
        BASE_TRADING_GROUP.put("Volatility", VOLATILITY);
        BASE_TRADING_GROUP.put("Greeks(t)", GREEKS_T);
        BASE_TRADING_GROUP.put("Greeks(h)", GREEKS_H);
        BASE_TRADING_GROUP.put("Quote", BASE_QUOTE);
        BASE_TRADING_GROUP.put("ElectronicEye", EE);
        BASE_TRADING_GROUP.put("Trade", TRADE);

        // The untraded map holds only the four display groups and omits Quote, ElectronicEye and
        // Trade; UNTRADE_MARKER_GROUP is this same map object, so a put on either changes both.
        UNTRADE_BASE_TRADING_GROUP.put("MarketData", MARKET_DATA);
        UNTRADE_BASE_TRADING_GROUP.put("Volatility", VOLATILITY);
        UNTRADE_BASE_TRADING_GROUP.put("Greeks(t)", GREEKS_T);
        UNTRADE_BASE_TRADING_GROUP.put("Greeks(h)", GREEKS_H);

        MARKER_GROUP.put("MarketData", MARKET_DATA);
        MARKER_GROUP.put("Volatility", VOLATILITY);
        MARKER_GROUP.put("Greeks(t)", GREEKS_T);
        MARKER_GROUP.put("Greeks(h)", GREEKS_H);
        // Uses MARKET_QUOTE where BASE_TRADING_GROUP uses BASE_QUOTE, and appends Responder and
        // ExchangeRequirements after Trade.
        MARKER_GROUP.put("Quote", MARKET_QUOTE);
        MARKER_GROUP.put("ElectronicEye", EE);
        MARKER_GROUP.put("Trade", TRADE);
        MARKER_GROUP.put("Responder", RESPONDER);
        MARKER_GROUP.put("ExchangeRequirements", EXCHANGE_REQUIREMENTS);
    }

    static {
        PUBLIC_MID_GROUP.add(TStructureColumn.STRIKE);
        PUBLIC_MID_GROUP.add(TStructureColumn.TOT_POS);

        MARKET_DATA.add(TStructureColumn.PRODUCT_ID);
        MARKET_DATA.add(TStructureColumn.PRODUCT_NAME);
        MARKET_DATA.add(TStructureColumn.BID_SIZE);
        MARKET_DATA.add(TStructureColumn.BID_PRICE);
        MARKET_DATA.add(TStructureColumn.ASK_PRICE);
        MARKET_DATA.add(TStructureColumn.ASK_SIZE);
        MARKET_DATA.add(TStructureColumn.LAST_PRICE);
        MARKET_DATA.add(TStructureColumn.WIDTH_TICK);
        MARKET_DATA.add(TStructureColumn.VOLUME);
        MARKET_DATA.add(TStructureColumn.OPEN_INTEREST);
        MARKET_DATA.add(TStructureColumn.CHANGE);
        MARKET_DATA.add(TStructureColumn.CHANGE_PERCENT);
        MARKET_DATA.add(TStructureColumn.OPEN_PRICE);
        MARKET_DATA.add(TStructureColumn.HIGH_PRICE);
        MARKET_DATA.add(TStructureColumn.LOW_PRICE);
        MARKET_DATA.add(TStructureColumn.PRE_SETTLE);
        MARKET_DATA.add(TStructureColumn.PRE_CLOSE);
        MARKET_DATA.add(TStructureColumn.SETTLEMENT_PRICE);
        MARKET_DATA.add(TStructureColumn.CLOSE_PRICE);
        MARKET_DATA.add(TStructureColumn.UPDATE_TIME);

        VOLATILITY.add(TStructureColumn.THEO_BID_VOL);
        VOLATILITY.add(TStructureColumn.THEO_MID_VOL);
        VOLATILITY.add(TStructureColumn.THEO_ASK_VOL);
        VOLATILITY.add(TStructureColumn.BID_VOL);
        VOLATILITY.add(TStructureColumn.MID_VOL);
        VOLATILITY.add(TStructureColumn.ASK_VOL);
        VOLATILITY.add(TStructureColumn.HEDGE_VOL);

        GREEKS_T.add(TStructureColumn.THEO_BID);
        GREEKS_T.add(TStructureColumn.THEO_MID);
        GREEKS_T.add(TStructureColumn.THEO_ASK);
        GREEKS_T.add(TStructureColumn.DELTA_T);
        GREEKS_T.add(TStructureColumn.GAMMA_T);
        GREEKS_T.add(TStructureColumn.VEGA_T);
        GREEKS_T.add(TStructureColumn.THETA_T);
        GREEKS_T.add(TStructureColumn.RHO_T);

        GREEKS_H.add(TStructureColumn.HEDGE_MID);
        GREEKS_H.add(TStructureColumn.DELTA_H);
        GREEKS_H.add(TStructureColumn.GAMMA_H);
        GREEKS_H.add(TStructureColumn.VEGA_H);
        GREEKS_H.add(TStructureColumn.THETA_H);
        GREEKS_H.add(TStructureColumn.RHO_H);

        BASE_QUOTE.add(TStructureColumn.Q_BID_PRICE);
        BASE_QUOTE.add(TStructureColumn.Q_ASK_PRICE);
        BASE_QUOTE.add(TStructureColumn.BID_MM_ENABLE);
        BASE_QUOTE.add(TStructureColumn.ASK_MM_ENABLE);
        BASE_QUOTE.add(TStructureColumn.BID_MM_QTY);
        BASE_QUOTE.add(TStructureColumn.ASK_MM_QTY);
        BASE_QUOTE.add(TStructureColumn.QUOTE_W_TK);
        BASE_QUOTE.add(TStructureColumn.QUOTE_SPREAD);
        BASE_QUOTE.add(TStructureColumn.QUOTE_TICK);
        BASE_QUOTE.add(TStructureColumn.QUOTE_FD_QTY);
        BASE_QUOTE.add(TStructureColumn.OFFSET);
        BASE_QUOTE.add(TStructureColumn.HUNG_PROTECT);

        MARKET_QUOTE.add(TStructureColumn.Q_OP_ASK_ENABLE);
        MARKET_QUOTE.add(TStructureColumn.Q_OP_BID_ENABLE);
        MARKET_QUOTE.add(TStructureColumn.Q_OP_TICK);
        MARKET_QUOTE.add(TStructureColumn.PEG);
        MARKET_QUOTE.add(TStructureColumn.PEG_OFFSET_TK);
        MARKET_QUOTE.add(TStructureColumn.PEG_RANGE_TK);
        MARKET_QUOTE.add(TStructureColumn.PEG_RATIO);
        // addAll copies BASE_QUOTE's elements as they are now, so it must run after BASE_QUOTE is
        // filled; this gives 7 market columns first, then the 12 base columns.
        MARKET_QUOTE.addAll(BASE_QUOTE);


        // Runs after both quote lists are complete; the HashSet drops the 12 columns that appear
        // in both.
        QUOTE_SET.addAll(BASE_QUOTE);
        QUOTE_SET.addAll(MARKET_QUOTE);

        EE.add(TStructureColumn.EE_BID_PX);
        EE.add(TStructureColumn.EE_ASK_PX);
        EE.add(TStructureColumn.EE_BID_ENABLE);
        EE.add(TStructureColumn.EE_ASK_ENABLE);
        EE.add(TStructureColumn.EE_BID_QTY);
        EE.add(TStructureColumn.EE_ASK_QTY);
        EE.add(TStructureColumn.EE_SPREAD);
        EE.add(TStructureColumn.EE_FD_QTY);
        // Collectors.toSet makes no promise about the set's type or whether it can be changed.
        EE_SET = EE.stream().collect(Collectors.toSet());

        TRADE.add(TStructureColumn.RFQ);
        TRADE.add(TStructureColumn.RFQ_CNT);
        TRADE.add(TStructureColumn.CLOSE_POSITION);
        TRADE.add(TStructureColumn.MM_TRADED_CNT);
        TRADE.add(TStructureColumn.MM_CANCELED_CNT);
        TRADE.add(TStructureColumn.POSITION);
        TRADE.add(TStructureColumn.TRADED_CNT_CONTACT);
        TRADE.add(TStructureColumn.NET_POSITION);
        // TOT_POS is listed both here and in PUBLIC_MID_GROUP.
        TRADE.add(TStructureColumn.TOT_POS);

        EXCHANGE_REQUIREMENTS.add(TStructureColumn.EX_SPR_TICK);
        EXCHANGE_REQUIREMENTS.add(TStructureColumn.EX_QT);
        EXCHANGE_REQUIREMENTS.add(TStructureColumn.EX_REQ_Q);
        EXCHANGE_REQUIREMENTS.add(TStructureColumn.EX_REQ_R);

        RESPONDER.add(TStructureColumn.RSP);
        RESPONDER.add(TStructureColumn.RSP_CNT);
        // Built from RESPONDER after its two columns are added, with the same snapshot behaviour
        // as EE_SET.
        RESPONDER_SET = RESPONDER.stream().collect(Collectors.toSet());
    }

}
