/*
 * Plain mutable order record whose getters, setters, equals, hashCode and toString are all
 * generated by Lombok's @Data. Its fields carry user and order identifiers, account and strategy
 * links, quantities, prices, status and routing enums. No logic or validation lives here, so
 * callers set every field themselves.
 */
package com.dalvadex.client.model;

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

import lombok.Data;

@Data
public class Order
{
    private int userId;

    private int riskUserId;

    private int orderId;

    private String orderSysId;

    private String account;

    private AccountType accountType;

    private int portfolioId;

    private int strategyId;

    private StrategyType strategyType;

    private int basketId;

    private int orderQty;

    private double cumQty;

    /**
     * Every new Order starts as PENDING_NEW until a setter changes it.
     */
    private OrdStatus ordStatus = OrdStatus.PENDING_NEW;

    /**
     * Stays null until set explicitly, because the generated setter for ordStatus does not record
     * the previous value here.
     */
    private OrdStatus prevOrdStatus;

    private double price;

    private double avgPx;

    private OrdType ordType;

    private Side side;

    private String productId;

    private int uniqueProdId;

    private TimeInForce timeInForce;

    private ChineseOrdType chineseOrdType;

    private long transactionTime;

    private double minQty;

    private int maxPriceLevel;

    private MicCode micCode;

    private PositionEffect positionEffect;

    private String text;

    private long parentId;

    private String quoteRequestId;

    private double tradeFee;

    private String orderUuid;

    private String underlying;

    private OrderOrQuote orderOrQuote;
}
