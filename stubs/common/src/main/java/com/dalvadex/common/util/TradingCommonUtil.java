// Stand-in for the maker's library com.dalvadex.common: the prices at which the market maker quotes
// one side of an option. Each call returns, per price level, {price, quantity}.
//
// From the theoretical price of the side (its theoretical mid on the exchange-spread path):
// 1. half the spread goes to the side's side of it (down for BUY, up for SELL) and the offset moves
//    both sides alike (spread and offset in ticks of the product);
// 2. the position pushes the side away by one tick for every fdQty lots held the side's way (long
//    lowers the bid, short raises the ask);
// 3. pegging: when the market's best price of the side is within pegRangeTk ticks, the price moves
//    pegRatio of the way to that best price improved by pegOffsetTk ticks;
// 4. the price is rounded onto the quote grid of tick product ticks, down for BUY, up for SELL;
// 5. hung protection keeps the quote from trading at once: a bid stays below the market's best ask,
//    an ask above its best bid;
// 6. a bid below zero becomes 0, an ask is at least one tick.
// The market is {bid price, ask price, last price, bid size, ask size}.
package com.dalvadex.common.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.dalvadex.common.messages.Side;
import com.dalvadex.common.model.dto.ProductDataDto;
import com.dalvadex.common.service.manager.ObligationManager;

public class TradingCommonUtil {

    /**
     * Rounding tolerance, in grid steps.
     */
    private static final double GRID_EPSILON = 1e-9;

    /**
     * Decimals kept of a price, to rid it of the binary noise of step multiples.
     */
    private static final int PRICE_SCALE = 8;

    /**
     * The exchange quote: spreadTicks ticks wide around theoMidPx, no wider than the obligation of
     * the profile allows at that price (continuous quote, or answer to a request for quote when
     * rspRfqEnable), with at least the obligation's order size. One level.
     */
    public static List<double[]> calcExchangeSpread(ProductDataDto product, String profile, double theoMidPx, int tick,
                                                    double offset, boolean hungProtect, double[] market, int mmQty,
                                                    Side side, int fdQty, int spreadTicks, int netPosition,
                                                    boolean rspRfqEnable, boolean pegEnable, double pegRatio,
                                                    int pegRangeTk, int pegOffsetTk) {
        if (product == null || Double.isNaN(theoMidPx)) {
            return Collections.emptyList();
        }
        double tickSize = tickSize(product);
        double width = spreadTicks;
        double maxWidth = ObligationManager.getMaxExchangeWidth(product.getMicCode(), product.getContractPeriodType(),
                product.getUnderlying(), theoMidPx, rspRfqEnable, profile);
        if (maxWidth > 0) {
            width = Math.min(width, Math.floor(maxWidth / tickSize + GRID_EPSILON));
        }
        int qty = Math.max(mmQty, ObligationManager.getMinOrderVolum(product.getMicCode(), product.getUnderlying(),
                rspRfqEnable, profile));
        return quote(tickSize, theoMidPx, 1, tick, width, offset, hungProtect, market, qty, side, fdQty, netPosition,
                pegEnable, pegRatio, pegRangeTk, pegOffsetTk);
    }

    /**
     * The resting quote around the theoretical price of the side: levels levels, each a grid step
     * further from the market than the one before.
     */
    public static List<double[]> calcPxByHung(ProductDataDto product, double theoPx, int levels, int tick,
                                              double spread, double offset, boolean hungProtect, double[] market,
                                              int mmQty, Side side, int fdQty, int netPosition, boolean pegEnable,
                                              double pegRatio, int pegRangeTk, int pegOffsetTk) {
        if (product == null || Double.isNaN(theoPx)) {
            return Collections.emptyList();
        }
        return quote(tickSize(product), theoPx, levels, tick, spread, offset, hungProtect, market, mmQty, side, fdQty,
                netPosition, pegEnable, pegRatio, pegRangeTk, pegOffsetTk);
    }

    private static List<double[]> quote(double tickSize, double theoPx, int levels, int tick, double spread,
                                        double offset, boolean hungProtect, double[] market, int qty, Side side,
                                        int fdQty, int netPosition, boolean pegEnable, double pegRatio, int pegRangeTk,
                                        int pegOffsetTk) {
        boolean buy = side == Side.BUY;
        int away = buy ? -1 : 1;
        double step = Math.max(tick, 1) * tickSize;

        double px = theoPx + (away * spread / 2 + offset) * tickSize;
        int heldAway = buy ? Math.max(netPosition, 0) : Math.max(-netPosition, 0);
        if (fdQty > 0) {
            px += away * Math.floor(heldAway / (double) fdQty) * tickSize;
        }

        double best = buy ? market[0] : market[1];
        double bestSize = buy ? market[3] : market[4];
        if (pegEnable && best > 0 && bestSize > 0 && Math.abs(best - px) / tickSize <= pegRangeTk + GRID_EPSILON) {
            double target = best - away * pegOffsetTk * tickSize;
            px += pegRatio * (target - px);
        }

        px = onGrid(px, step, buy);
        if (hungProtect) {
            double opposite = buy ? market[1] : market[0];
            double oppositeSize = buy ? market[4] : market[3];
            if (opposite > 0 && oppositeSize > 0 && (buy ? px >= opposite - GRID_EPSILON * step
                    : px <= opposite + GRID_EPSILON * step)) {
                px = onGrid(opposite + away * tickSize, step, buy);
            }
        }

        List<double[]> prices = new ArrayList<>();
        for (int level = 0; level < Math.max(levels, 1); level++) {
            double levelPx = px + away * level * step;
            levelPx = buy ? Math.max(levelPx, 0) : Math.max(levelPx, tickSize);
            prices.add(new double[] {NumberUtil.getDouble(levelPx, PRICE_SCALE), qty});
        }
        return prices;
    }

    private static double onGrid(double px, double step, boolean down) {
        double steps = px / step;
        return (down ? Math.floor(steps + GRID_EPSILON) : Math.ceil(steps - GRID_EPSILON)) * step;
    }

    private static double tickSize(ProductDataDto product) {
        return product.getTickSize() > 0 ? product.getTickSize() : 1;
    }
}
