// Stand-in backend: how the REST side of the stand-in reaches the clients logged in on the gateway.
// A message for a user goes to that user's sessions and to every logged-in risk user; a buffer
// holds one SBE message starting with its header.
package com.dalvadex.stubserver;

import com.dalvadex.common.messages.AccountType;
import com.dalvadex.common.messages.OrdType;
import com.dalvadex.common.messages.PositionEffect;
import com.dalvadex.common.messages.Side;
import com.dalvadex.common.messages.StrategyType;
import com.dalvadex.common.model.dto.PositionDto;
import com.dalvadex.common.model.dto.TransactionDetailDto;

import org.agrona.DirectBuffer;

public interface Push {
    void toUser(int userId, DirectBuffer buffer, int offset, int length);

    void toAll(DirectBuffer buffer, int offset, int length);

    /**
     * Sends the position (as the store holds it) with greeks and P&L at the current market.
     */
    void positionChanged(PositionDto position);

    /**
     * Sends an execution report that the store already recorded to report.getUserId().
     */
    void executionReport(TransactionDetailDto report);

    /**
     * Runs an order for the user through the gateway as if the user had sent it (reports, fill,
     * position); false when the product is unknown or the quantity not positive.
     */
    boolean order(int userId, int portfolioId, String productId, Side side, double price, int quantity,
                  OrdType ordType, PositionEffect positionEffect, String account, AccountType accountType,
                  StrategyType strategyType);
}
