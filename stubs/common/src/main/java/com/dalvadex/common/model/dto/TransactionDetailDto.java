// Stand-in for the maker's library com.dalvadex.common: an execution report (order event or trade)
// with the details of its instrument.
package com.dalvadex.common.model.dto;

import com.dalvadex.common.messages.AccountType;
import com.dalvadex.common.messages.ExecType;
import com.dalvadex.common.messages.MicCode;
import com.dalvadex.common.messages.OrdStatus;
import com.dalvadex.common.messages.PositionEffect;
import com.dalvadex.common.messages.Side;
import com.dalvadex.common.messages.StrategyType;

import lombok.Data;

@Data
public class TransactionDetailDto {

    private int userId;

    private int portfolioId;

    private int recordDate;

    private int orderId;

    private String orderUuid;

    private String orderSysId;

    private String execId;

    private ExecType execType;

    private OrdStatus ordStatus;

    private String account;

    private AccountType accountType;

    private String productId;

    private MicCode micCode;

    private String underlying;

    private String underlying2;

    private String securityType;

    private int maturityDate;

    private int contractMultiplier;

    private Side side;

    private PositionEffect positionEffect;

    private double tradePrice;

    private int tradeQty;

    private double tradeFee;

    private long transactionTime;

    private String exTradeTime;

    private String text;

    private int strategyId;

    private StrategyType strategyType;

    private double futureAskPrice;

    private double futureBidPrice;

    private double optionIv;
}
