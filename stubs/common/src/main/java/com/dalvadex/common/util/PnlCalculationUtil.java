// Stand-in for the maker's library com.dalvadex.common: the P&L of a position valued at its
// theoretical price.
package com.dalvadex.common.util;

import com.dalvadex.common.model.dto.PositionDto;

public class PnlCalculationUtil {

    /**
     * Sets theoPositionPnl, theoTradePnl and theoPnl from theoPrice, preSettle, contractMultiplier,
     * the long and short positions, today's part of them, today's average buy and sell prices and
     * the trade adjustment:
     * <ul>
     * <li>position P&L: the position carried from yesterday, (long - longToday) - (short -
     * shortToday), plus the lots booked by trade adjustment (held in today's counts without a trade
     * price), valued from the previous settlement price;</li>
     * <li>trade P&L: today's traded lots, valued from their average prices.</li>
     * </ul>
     */
    public static void doAnalysisCalculationPnl(PositionDto position) {
        double theoPrice = position.getTheoPrice();
        double multiplier = position.getContractMultiplier();
        int adjustment = position.getTradeAdjustment();
        int boughtToday = position.getLongPositionToday() - Math.max(adjustment, 0);
        int soldToday = position.getShortPositionToday() - Math.max(-adjustment, 0);
        int carried = position.getLongPosition() - position.getLongPositionToday()
                - (position.getShortPosition() - position.getShortPositionToday()) + adjustment;

        double positionPnl = (theoPrice - position.getPreSettle()) * carried * multiplier;
        double tradePnl = ((theoPrice - position.getBuyAvgPxTdy()) * boughtToday
                + (position.getSellAvgPxTdy() - theoPrice) * soldToday) * multiplier;
        position.setTheoPositionPnl(positionPnl);
        position.setTheoTradePnl(tradePnl);
        position.setTheoPnl(positionPnl + tradePnl);
    }
}
