/*
 * Receives binary messages from the gateway transport, reads the message header to find the
 * template id, and hands the body to a message-specific decoder. Each decoded message is copied
 * into a client-side object (position, order, strategy, execution report) or into alarm text, and
 * then passed to the matching manager. Work that touches the JavaFX UI is posted with
 * Platform.runLater, execution reports are queued on orderExecutor, and everything else runs on
 * the thread that delivered the message. Connection callbacks track whether a connection is the
 * first one, so that later connections start a login retry.
 */
package com.dalvadex.client.listener;

import com.dalvadex.client.engine.ProcessEngine;
import com.dalvadex.client.engine.view.ControllerDispatcher;
import com.dalvadex.client.fxml.FxmlBeanConfiguration;
import com.dalvadex.client.manager.MarketDataManager;
import com.dalvadex.client.manager.OrderManager;
import com.dalvadex.client.manager.PositionManager;
import com.dalvadex.client.manager.StrategyManager;
import com.dalvadex.client.manager.UserDataManager;
import com.dalvadex.client.manager.WarnMessageManager;
import com.dalvadex.client.model.Order;
import com.dalvadex.common.constants.GlobalConfig;
import com.dalvadex.common.messages.AlarmDecoder;
import com.dalvadex.common.messages.BooleanType;
import com.dalvadex.common.messages.EodNotifyDecoder;
import com.dalvadex.common.messages.ExecutionReportDecoder;
import com.dalvadex.common.messages.LoginResponseDecoder;
import com.dalvadex.common.messages.MessageHeaderDecoder;
import com.dalvadex.common.messages.NewOrderSingleDecoder;
import com.dalvadex.common.messages.OrdStatus;
import com.dalvadex.common.messages.PositionDecoder;
import com.dalvadex.common.messages.PositionDifferenceNotifyDecoder;
import com.dalvadex.common.messages.SettlementPriceNotifyDecoder;
import com.dalvadex.common.messages.StrategyInfoDecoder;
import com.dalvadex.common.messages.StrategyOptionInfoDecoder;
import com.dalvadex.common.messages.TradePortfolioChangeDecoder;
import com.dalvadex.common.messages.UserTradeProductUpdateDecoder;
import com.dalvadex.common.model.dto.PositionDto;
import com.dalvadex.common.model.dto.ProductDataDto;
import com.dalvadex.common.model.dto.StrategyInfoDto;
import com.dalvadex.common.model.dto.StrategyOptionDto;
import com.dalvadex.common.model.dto.TransactionDetailDto;
import com.dalvadex.common.service.product.InstrumentManager;
import com.dalvadex.common.transport.Client;
import com.dalvadex.common.transport.MessageListener;
import com.dalvadex.common.transport.Session;
import com.dalvadex.common.transport.TaskMessage;
import com.dalvadex.common.util.RecordDateUtil;
import com.dalvadex.common.util.Utils;

import java.util.concurrent.ExecutorService;

import javafx.application.Platform;

import javax.annotation.Resource;

import org.agrona.concurrent.UnsafeBuffer;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class GatewayListener implements MessageListener {
    private static final Logger logger = LoggerFactory.getLogger(GatewayListener.class);
    @Resource
    private UserDataManager userDataManager;
    @Resource
    private ProcessEngine processEngine;
    @Resource
    private MarketDataManager marketDataManager;
    @Resource
    private OrderManager orderManager;
    @Resource
    private PositionManager positionManager;
    @Resource
    private StrategyManager strategyManager;
    @Resource
    private WarnMessageManager warnMessageManager;
    @Resource
    private ControllerDispatcher controllerDispatcher;
    /**
     * Tells the first connection apart from reconnects. It starts true and is set to false on the
     * first onConnect, and nothing sets it back, so every later onConnect counts as a reconnect.
     */
    private boolean firstConnect = true;
    /**
     * Executor that runs orderManager.onExecutionReport. Execution reports are handled there
     * instead of on the message-receiving thread, while new orders and all other messages are
     * handled inline.
     */
    @Resource
    private ExecutorService orderExecutor;

    /**
     * Only logs the login. The actual login outcome arrives later as a LoginResponse message in
     * parseMessage.
     */
    @Override
    public void onLogin(Client client) {
        logger.info("On Client login {}", client);
    }

    /**
     * Trace: the first call just clears firstConnect. A second or later call, such as after a
     * dropped connection, asks processEngine to retry the user login.
     */
    @Override
    public void onConnect(Session session) {
        logger.info("On Connection {}", session);
        logger.info("onConnect:firstConnect {}", firstConnect);
        if (firstConnect) {
            firstConnect = false;
        } else {
            processEngine.onUserLoginRetry();
        }
    }

    /**
     * Wraps the payload in an Agrona UnsafeBuffer, parses it, and logs any exception without
     * rethrowing it, so one bad message cannot break the transport's delivery loop.
     */
    @Override
    public void onMessage(TaskMessage message) {
        UnsafeBuffer unsafeBuffer;
        // Payloads come in two forms: a pooled wrapped ByteBuffer or a plain byte array. Only the
        // first form needs releasing afterwards.
        if (message.isByteBuffer()) {
            unsafeBuffer = new UnsafeBuffer(message.getWrappedBuffer().getByteBuffer());
        } else {
            unsafeBuffer = new UnsafeBuffer(message.getData());
        }
        try {
            parseMessage(unsafeBuffer);
        } catch (Exception e) {
            logger.error("onMessage error", e);
        } finally {
            // The wrapped buffer is released in finally, so it is returned even when parsing
            // throws. parseMessage therefore has to read every value it needs before it returns,
            // and any deferred lambda may capture only values already read, never a decoder or the
            // buffer.
            if (message.isByteBuffer()) {
                message.getWrappedBuffer().release();
            }
        }
    }

    /**
     * The header sits at offset 0 and the body starts right after it, at the header's
     * encodedLength. Each body decoder also gets the header's blockLength and version, so it reads
     * the fields as the sender laid them out. A template id that matches no branch is silently
     * ignored.
     */
    private void parseMessage(UnsafeBuffer unsafeBuffer) {
        // A new header decoder is allocated per message instead of being shared, so concurrent
        // calls do not interfere through decoder state.
        MessageHeaderDecoder messageHeaderDecoder = new MessageHeaderDecoder();
        messageHeaderDecoder.wrap(unsafeBuffer, 0);
        int templateId = messageHeaderDecoder.templateId();
        if (templateId == LoginResponseDecoder.TEMPLATE_ID) {
            LoginResponseDecoder loginResponseDecoder = new LoginResponseDecoder();
            loginResponseDecoder.wrap(unsafeBuffer, messageHeaderDecoder.encodedLength(),
                    messageHeaderDecoder.blockLength(), messageHeaderDecoder.version());
            logger.info("Received LoginResponseDecoder:{}", loginResponseDecoder);
            // Success is true only when the flag equals FIX_TRUE; any other encoded value is
            // treated as a failed login.
            userDataManager.onLoginResponse(loginResponseDecoder.username(),
                    loginResponseDecoder.userID(), loginResponseDecoder.success() == BooleanType.FIX_TRUE,
                    loginResponseDecoder.text(), loginResponseDecoder.root(), loginResponseDecoder.token(),
                    loginResponseDecoder.tradeProduct(), loginResponseDecoder.marginRatioAdjustment());
        } else if (templateId == ExecutionReportDecoder.TEMPLATE_ID) {
            ExecutionReportDecoder executionReportDecoder = new ExecutionReportDecoder();
            executionReportDecoder.wrap(unsafeBuffer, messageHeaderDecoder.encodedLength(),
                    messageHeaderDecoder.blockLength(), messageHeaderDecoder.version());
            logger.info("Received ExecutionReportDecoder:{}", executionReportDecoder);
            // The user id is taken from the message header, not from the execution report body.
            onExecReport(executionReportDecoder, messageHeaderDecoder.userId());
        } else if (templateId == StrategyOptionInfoDecoder.TEMPLATE_ID) {
            StrategyOptionInfoDecoder strategyOptionInfoDecoder = new StrategyOptionInfoDecoder();
            strategyOptionInfoDecoder.wrap(unsafeBuffer, messageHeaderDecoder.encodedLength(),
                    messageHeaderDecoder.blockLength(), messageHeaderDecoder.version());
            onStrategyOptionInfo(strategyOptionInfoDecoder);
        } else if (templateId == StrategyInfoDecoder.TEMPLATE_ID) {
            StrategyInfoDecoder strategyInfoDecoder = new StrategyInfoDecoder();
            strategyInfoDecoder.wrap(unsafeBuffer, messageHeaderDecoder.encodedLength(),
                    messageHeaderDecoder.blockLength(), messageHeaderDecoder.version());
            logger.info("Received StrategyInfoDecoder:{}", strategyInfoDecoder);
            onStrategyInfo(strategyInfoDecoder);
        } else if (templateId == NewOrderSingleDecoder.TEMPLATE_ID) {
            NewOrderSingleDecoder newOrderSingleDecoder = new NewOrderSingleDecoder();
            newOrderSingleDecoder.wrap(unsafeBuffer, messageHeaderDecoder.encodedLength(),
                    messageHeaderDecoder.blockLength(), messageHeaderDecoder.version());
            logger.info("Received NewOrderSingleDecoder:{}", newOrderSingleDecoder);
            // As with execution reports, the owning user id comes from the header.
            onNewOrder(newOrderSingleDecoder, messageHeaderDecoder.userId());
        } else if (messageHeaderDecoder.templateId() == AlarmDecoder.TEMPLATE_ID) {
            AlarmDecoder alarmDecoder = new AlarmDecoder();
            alarmDecoder.wrap(unsafeBuffer, messageHeaderDecoder.encodedLength(),
                    messageHeaderDecoder.blockLength(), messageHeaderDecoder.version());
            logger.info("Received AlarmDecoder:{}", alarmDecoder);
            // Text and time are read here, on the receiving thread, because the buffer may be
            // released before the runLater lambda runs on the FX thread.
            String alarm = alarmDecoder.text();
            long time = alarmDecoder.time();
            Platform.runLater(() -> warnMessageManager.onAlarm(time, alarm, true));
        } else if (messageHeaderDecoder.templateId() == PositionDecoder.TEMPLATE_ID) {
            PositionDecoder positionDecoder = new PositionDecoder();
            positionDecoder.wrap(unsafeBuffer, messageHeaderDecoder.encodedLength(), messageHeaderDecoder.blockLength(),
                    messageHeaderDecoder.version());
            onPosition(positionDecoder);
        } else if (messageHeaderDecoder.templateId() == EodNotifyDecoder.TEMPLATE_ID) {
            EodNotifyDecoder eodNotifyDecoder = new EodNotifyDecoder();
            eodNotifyDecoder.wrap(unsafeBuffer, messageHeaderDecoder.encodedLength(), messageHeaderDecoder.blockLength(),
                    messageHeaderDecoder.version());
            logger.info("Received EodNotifyDecoder:{}", eodNotifyDecoder);
            // Only FIX_TRUE means the end-of-day settlement succeeded.
            boolean result = eodNotifyDecoder.result() == BooleanType.FIX_TRUE;
            int recordDate = eodNotifyDecoder.recordDate();
            // The message is built from resource-bundle entries plus the formatted record date, so
            // its language follows the loaded bundle. The success and failure wording come from
            // different keys.
            String alarm = FxmlBeanConfiguration.resourceBundle.getString("TradingDay2")
                    + RecordDateUtil.verseDate(recordDate)+ "  " + (result ?
                    FxmlBeanConfiguration.resourceBundle.getString("SettleSuccess") :
                    FxmlBeanConfiguration.resourceBundle.getString("SettleFail"));
            Platform.runLater(() -> warnMessageManager.onAlarm(alarm, true));

            // Settlement data is refreshed only when the settlement succeeded and is for the
            // record date the client is currently on. For example, a successful notification for
            // an earlier record date shows the alarm but leaves instruments, top of book and
            // positions alone. On a match, instrument settle prices are updated first, then
            // top-of-book settle prices, and then positions are cleared.
            if (result && recordDate == GlobalConfig.getRecordDate()) {
                processEngine.updateInstrumentSettle();
                marketDataManager.updateTopOfBookSettle();
                positionManager.clearPosition();
            }
        } else if (messageHeaderDecoder.templateId() == PositionDifferenceNotifyDecoder.TEMPLATE_ID) {
            PositionDifferenceNotifyDecoder positionDifferenceNotifyDecoder = new PositionDifferenceNotifyDecoder();
            positionDifferenceNotifyDecoder.wrap(unsafeBuffer, messageHeaderDecoder.encodedLength(),
                    messageHeaderDecoder.blockLength(), messageHeaderDecoder.version());
            // Hard-coded English text rather than resource-bundle text. For product P with
            // exchange 10 long / 2 short and system 8 long / 2 short, it reads "Position
            // Difference, Product[P],ExchangePosition[10/2],SystemPosition[8/2]".
            String alarm = "Position Difference, Product[" + positionDifferenceNotifyDecoder.productID() + "],"
                    + "ExchangePosition[" + positionDifferenceNotifyDecoder.exchangeLongPosition() + "/" +
                    positionDifferenceNotifyDecoder.exchangeShortPosition() + "],"
                    + "SystemPosition[" + positionDifferenceNotifyDecoder.systemLongPosition() + "/"
                    + positionDifferenceNotifyDecoder.systemShortPosition() + "]";
            Platform.runLater(() -> warnMessageManager.onAlarm(alarm, true));
        } else if (templateId == SettlementPriceNotifyDecoder.TEMPLATE_ID) {
            SettlementPriceNotifyDecoder settlementPriceNotifyDecoder = new SettlementPriceNotifyDecoder();
            settlementPriceNotifyDecoder.wrap(unsafeBuffer, messageHeaderDecoder.encodedLength(),
                    messageHeaderDecoder.blockLength(), messageHeaderDecoder.version());
            // Unlike the end-of-day branch, this compares against Utils.getTradingDay() and never
            // clears positions. It only refreshes instrument and top-of-book settle prices for the
            // current trading day.
            int recordDate = settlementPriceNotifyDecoder.recordDate();
            if (settlementPriceNotifyDecoder.success() == BooleanType.FIX_TRUE) {
                if (recordDate == Utils.getTradingDay()) {
                    processEngine.updateInstrumentSettle();
                    marketDataManager.updateTopOfBookSettle();
                }
                // The success alarm is shown whatever the record date, even when the price refresh
                // above was skipped.
                Platform.runLater( () -> warnMessageManager.onAlarm(
                        FxmlBeanConfiguration.resourceBundle.getString("TradingDay2") + RecordDateUtil.verseDate(recordDate)
                        + "  " + FxmlBeanConfiguration.resourceBundle.getString("GetSettlePxSuccess"), true));
            } else {
                // The failing exchange codes arrive joined by '-'. Each piece is used as a
                // resource-bundle key, so "A-B" gives the names for A and B, each followed by a
                // comma, including a trailing one. A piece with no bundle entry makes
                // ResourceBundle.getString throw; that exception is caught and logged in
                // onMessage, and no alarm is shown.
                String[] failMicCode = settlementPriceNotifyDecoder.failMicCode().split("-");
                StringBuilder exchange = new StringBuilder();
                for (String s : failMicCode) {
                    exchange.append(FxmlBeanConfiguration.resourceBundle.getString(s)).append(",");
                }
                Platform.runLater( () -> warnMessageManager.onAlarm(
                        FxmlBeanConfiguration.resourceBundle.getString("TradingDay2") + RecordDateUtil.verseDate(recordDate)
                                + "  " + FxmlBeanConfiguration.resourceBundle.getString("exchange0") + exchange.toString()
                                + "  " + FxmlBeanConfiguration.resourceBundle.getString("GetSettlePxFail"), true));
            }
        } else if (templateId == UserTradeProductUpdateDecoder.TEMPLATE_ID) {
            UserTradeProductUpdateDecoder userTradeProductUpdateDecoder = new UserTradeProductUpdateDecoder();
            userTradeProductUpdateDecoder.wrap(unsafeBuffer, messageHeaderDecoder.encodedLength(),
                    messageHeaderDecoder.blockLength(), messageHeaderDecoder.version());
            // The values are copied before the lambda so the FX-thread update does not read the
            // buffer. The manager is updated synchronously, and the controller only later, on the
            // FX thread.
            int userId = userTradeProductUpdateDecoder.userID();
            String tradeProduct = userTradeProductUpdateDecoder.tradeProduct();
            userDataManager.updateUserTradeProduct(userId, tradeProduct);
            Platform.runLater(() -> controllerDispatcher.updateUserTradeProduct(userId, tradeProduct));
        } else if (templateId == TradePortfolioChangeDecoder.TEMPLATE_ID) {
            TradePortfolioChangeDecoder tradePortfolioChangeDecoder = new TradePortfolioChangeDecoder();
            tradePortfolioChangeDecoder.wrap(unsafeBuffer, messageHeaderDecoder.encodedLength(),
                    messageHeaderDecoder.blockLength(), messageHeaderDecoder.version());
            // Passes the trade's new portfolio, its exec id and its side straight to the position
            // manager. No UI or alarm is produced here.
            positionManager.updateTradePortfolio(tradePortfolioChangeDecoder.newPortfolioID(),
                    tradePortfolioChangeDecoder.execID(), tradePortfolioChangeDecoder.side());
        }
    }

    /**
     * Builds a PositionDto from a position message and pushes it to positionManager. If
     * InstrumentManager does not know the product id, the update is dropped without logging. The
     * record date comes from GlobalConfig, not from the message. Product id, unique id, contract
     * multiplier, strike and the option flag come from instrument data, and all quantities,
     * greeks, prices and PnL figures come from the decoder.
     */
    private void onPosition(PositionDecoder positionDecoder) {
        ProductDataDto productData = InstrumentManager.getInstrument(positionDecoder.productID());
        if (productData == null) {
            return;
        }
        PositionDto position = new PositionDto();
        position.setRecordDate(GlobalConfig.getRecordDate());
        position.setUserId(positionDecoder.userId());
        position.setPortfolioId(positionDecoder.portfolioID());
        position.setProductId(productData.getProductId());
        position.setUniqueProdId(productData.getUniqueProdId());
        position.setNetPosition(positionDecoder.netPosition());
        position.setLongPosition(positionDecoder.longPosition());
        position.setLongPositionToday(positionDecoder.longPositionToday());
        position.setShortPosition(positionDecoder.shortPosition());
        position.setShortPositionToday(positionDecoder.shortPositionToday());
        position.setTradeAdjustment(positionDecoder.tradeAdjustment());

        position.setBuyAvgPxTdy(positionDecoder.buyAvgPxTdy());
        position.setSellAvgPxTdy(positionDecoder.sellAvgPxTdy());

        position.setDelta(positionDecoder.delta());
        // The decoder's deltaHand field is stored as DeltaLot.
        position.setDeltaLot(positionDecoder.deltaHand());
        position.setDeltaCash(positionDecoder.deltaCash());
        position.setDeltaCashOnePercent(positionDecoder.deltaCashOnePercent());
        position.setBaseDelta(positionDecoder.baseDelta());

        position.setGamma(positionDecoder.gamma());
        position.setGammaCash(positionDecoder.gammaCash());
        position.setGammaCashOnePercent(positionDecoder.gammaCashOnePercent());
        position.setGammaOnePercent(positionDecoder.gammaOnePercent());
        position.setBaseGamma(positionDecoder.baseGamma());

        position.setVega(positionDecoder.vega());
        position.setBaseVega(positionDecoder.baseVega());

        position.setRho(positionDecoder.rho());
        position.setBaseRho(positionDecoder.baseRho());

        position.setTheta(positionDecoder.theta());
        position.setBaseTheta(positionDecoder.baseTheta());

        // The plain PnL fields take the decoder's last* values; the theo, close, settle and
        // pricing-theo variants are filled separately below.
        position.setPnl(positionDecoder.lastPnl());
        position.setPnlTrade(positionDecoder.lastTradePnl());
        position.setPnlPosition(positionDecoder.lastPositionPnl());

        position.setContractMultiplier(productData.getContractMultiplier());
        position.setSettlePrice(positionDecoder.settlePx());
        position.setClosePrice(positionDecoder.closePx());

        position.setStrikePrice(productData.getStrikePrice());
        position.setTradeFee(positionDecoder.tradeFee());
        position.setLastPx(positionDecoder.lastPx());
        position.setTheoPrice(positionDecoder.theoPx());
        position.setOpponentPx(positionDecoder.opponentPx());
        position.setOpponentPnl(positionDecoder.opponentPnl());
        position.setOpponentTradePnl(positionDecoder.opponentTradePnl());
        position.setOpponentPositionPnl(positionDecoder.opponentPositionPnl());

        position.setTheoTradePnl(positionDecoder.theoTradePnl());
        position.setTheoPositionPnl(positionDecoder.theoPositionPnl());
        position.setTheoPnl(positionDecoder.theoPnl());
        position.setOption(productData.isOption());

        position.setClosePrice(positionDecoder.closePx());
        position.setCloseTradePnl(positionDecoder.closeTradePnl());
        position.setClosePositionPnl(positionDecoder.closePositionPnl());
        position.setClosePnl(positionDecoder.closePnl());

        position.setSettlePrice(positionDecoder.settlePx());
        position.setSettleTradePnl(positionDecoder.settleTradePnl());
        position.setSettlePositionPnl(positionDecoder.settlePositionPnl());
        position.setSettlePnl(positionDecoder.settlePnl());

        position.setPricingTheoPrice(positionDecoder.pricingTheoPx());
        position.setPricingTheoTradePnl(positionDecoder.pricingTheoTradePnl());
        position.setPricingTheoPositionPnl(positionDecoder.pricingTheoPositionPnl());
        position.setPricingTheoPnl(positionDecoder.pricingTheoPnl());
        // Base long and short margins are the last fields copied before the finished DTO goes to
        // the manager.
        position.setBaseLongMargin(positionDecoder.baseLongMargin());
        position.setBaseShortMargin(positionDecoder.baseShortMargin());
        positionManager.onPositionUpdate(position);
    }

    /**
     * Builds a client-side Order from a NewOrderSingle seen on the gateway. The underlying is
     * copied onto the order when the product is known to InstrumentManager.
     */
    private void onNewOrder(NewOrderSingleDecoder newOrderSingleDecoder, int userId) {
        // A null lookup does not stop the order from being built; only the underlying depends on
        // it.
        ProductDataDto productData = InstrumentManager.getInstrument(newOrderSingleDecoder.productID());
        Order order = new Order();
        order.setUserId(userId);
        order.setAccount(newOrderSingleDecoder.account());
        order.setAccountType(newOrderSingleDecoder.accountType());
        order.setPortfolioId(newOrderSingleDecoder.portfolioID());
        order.setStrategyId(newOrderSingleDecoder.strategyID());
        order.setStrategyType(newOrderSingleDecoder.strategyType());
        order.setOrderQty(newOrderSingleDecoder.orderQty());
        // Status is not read from the message, so every order built here starts as PENDING_NEW.
        order.setOrdStatus(OrdStatus.PENDING_NEW);
        order.setPrice(newOrderSingleDecoder.price());
        order.setOrdType(newOrderSingleDecoder.ordType());
        order.setSide(newOrderSingleDecoder.side());
        order.setProductId(newOrderSingleDecoder.productID());
        order.setUniqueProdId(newOrderSingleDecoder.uniqueProdID());
        order.setTimeInForce(newOrderSingleDecoder.timeInForce());
        order.setChineseOrdType(newOrderSingleDecoder.chineseOrdType());
        order.setTransactionTime(newOrderSingleDecoder.transactTime());
        order.setMicCode(newOrderSingleDecoder.exchange());
        order.setPositionEffect(newOrderSingleDecoder.positionEffect());
        order.setOrderUuid(newOrderSingleDecoder.orderUuid());
        if (productData != null) {
            order.setUnderlying(productData.getUnderlying());
        }
        order.setOrderOrQuote(newOrderSingleDecoder.orderOrQuote());
        order.setRiskUserId(newOrderSingleDecoder.riskUserID());

        // Runs synchronously on the receiving thread, unlike execution reports, which are handed
        // to orderExecutor.
        orderManager.addNewOrder(order, false);
    }

    /**
     * Converts a strategy status message into a StrategyInfoDto. Only FIX_TRUE counts as running.
     */
    private void onStrategyInfo(StrategyInfoDecoder strategyInfoDecoder) {
        StrategyInfoDto strategyInfoDto = new StrategyInfoDto();
        strategyInfoDto.setUserId(strategyInfoDecoder.userID());
        strategyInfoDto.setPortfolioId(strategyInfoDecoder.portfolioID());
        strategyInfoDto.setStrategyId(strategyInfoDecoder.strategyID());
        strategyInfoDto.setRunning(strategyInfoDecoder.isRunning() == BooleanType.FIX_TRUE);
        strategyManager.onStrategyInfo(strategyInfoDto);
    }

    /**
     * Copies a strategy option configuration message into a StrategyOptionDto for strategyManager.
     * Every BooleanType field becomes true only on FIX_TRUE. Some names differ between wire and
     * DTO: quoteOffset is stored as Offset and peg as PegEnable.
     */
    private void onStrategyOptionInfo(StrategyOptionInfoDecoder strategyOptionInfoDecoder) {
        StrategyOptionDto strategyOptionDto = new StrategyOptionDto();
        strategyOptionDto.setStrategyId(strategyOptionInfoDecoder.strategyID());
        strategyOptionDto.setParentId(strategyOptionInfoDecoder.parentID());
        strategyOptionDto.setProductId(strategyOptionInfoDecoder.productID());
        strategyOptionDto.setBidEnable(strategyOptionInfoDecoder.bidEnable() == BooleanType.FIX_TRUE);
        strategyOptionDto.setAskEnable(strategyOptionInfoDecoder.askEnable() == BooleanType.FIX_TRUE);
        strategyOptionDto.setBidQty(strategyOptionInfoDecoder.bidQty());
        strategyOptionDto.setAskQty(strategyOptionInfoDecoder.askQty());
        strategyOptionDto.setHungProtect(strategyOptionInfoDecoder.hungProtect() == BooleanType.FIX_TRUE);
        strategyOptionDto.setClosePosition(strategyOptionInfoDecoder.closePosition() == BooleanType.FIX_TRUE);
        strategyOptionDto.setUserId(strategyOptionInfoDecoder.userID());
        strategyOptionDto.setPortfolioId(strategyOptionInfoDecoder.portfolioID());
        strategyOptionDto.setBidTradedCount(strategyOptionInfoDecoder.bidTradedCount());
        strategyOptionDto.setAskTradedCount(strategyOptionInfoDecoder.askTradedCount());
        strategyOptionDto.setCanceledCount(strategyOptionInfoDecoder.canceledCount());
        strategyOptionDto.setRfqCount(strategyOptionInfoDecoder.rfqCount());
        strategyOptionDto.setTick(strategyOptionInfoDecoder.tick());
        strategyOptionDto.setRfqEnable(strategyOptionInfoDecoder.rfqEnable() == BooleanType.FIX_TRUE);
        strategyOptionDto.setSpread(strategyOptionInfoDecoder.spread());
        strategyOptionDto.setOffset(strategyOptionInfoDecoder.quoteOffset());
        strategyOptionDto.setBidTradedCountTotal(strategyOptionInfoDecoder.bidTradedCountTotal());
        strategyOptionDto.setAskTradedCountTotal(strategyOptionInfoDecoder.askTradedCountTotal());
        strategyOptionDto.setFdQty(strategyOptionInfoDecoder.fdQty());
        strategyOptionDto.setRspRfqEnable(strategyOptionInfoDecoder.rspRfqEnable() == BooleanType.FIX_TRUE);
        strategyOptionDto.setRspRfqCount(strategyOptionInfoDecoder.rspRfqCount());
        strategyOptionDto.setMarketRfqCount(strategyOptionInfoDecoder.marketRfqCount());
        strategyOptionDto.setTradedCntLimit(strategyOptionInfoDecoder.tradedCntLimit());

        // The exQt, opBidEnable and opAskEnable flags use the same FIX_TRUE rule; exSprTk and opTk
        // are copied as they are.
        strategyOptionDto.setExQt(strategyOptionInfoDecoder.exQt() == BooleanType.FIX_TRUE);
        strategyOptionDto.setExSprTk(strategyOptionInfoDecoder.exSprTk());
        strategyOptionDto.setOpTk(strategyOptionInfoDecoder.opTk());
        strategyOptionDto.setOpBidEnable(strategyOptionInfoDecoder.opBidEnable() == BooleanType.FIX_TRUE);
        strategyOptionDto.setOpAskEnable(strategyOptionInfoDecoder.opAskEnable() == BooleanType.FIX_TRUE);

        strategyOptionDto.setPegEnable(strategyOptionInfoDecoder.peg() == BooleanType.FIX_TRUE);
        strategyOptionDto.setPegRatio(strategyOptionInfoDecoder.pegRatio());
        strategyOptionDto.setPegOffsetTk(strategyOptionInfoDecoder.pegOffsetTk());
        strategyOptionDto.setPegRangeTk(strategyOptionInfoDecoder.pegRangeTk());
        strategyManager.onStrategyOptionInfo(strategyOptionDto);
    }

    /**
     * Copies every needed field into a TransactionDetailDto on the receiving thread before queuing
     * it. This matters because onMessage may release the underlying buffer as soon as parseMessage
     * returns, so the queued task must not read the decoder.
     */
    private void onExecReport(ExecutionReportDecoder executionReportDecoder, int userId) {
        TransactionDetailDto execReport = new TransactionDetailDto();
        execReport.setRecordDate(executionReportDecoder.recordDate());
        execReport.setPortfolioId(executionReportDecoder.portfolioID());
        execReport.setOrderId(executionReportDecoder.orderID());
        execReport.setExecId(executionReportDecoder.execID());
        execReport.setExecType(executionReportDecoder.execType());
        execReport.setAccount(executionReportDecoder.account());
        execReport.setAccountType(executionReportDecoder.accountType());
        execReport.setSide(executionReportDecoder.side());
        execReport.setProductId(executionReportDecoder.productID());
        execReport.setPositionEffect(executionReportDecoder.positionEffect());
        execReport.setTradePrice(executionReportDecoder.tradePrice());
        execReport.setTradeQty(executionReportDecoder.tradeQty());
        execReport.setTransactionTime(executionReportDecoder.transactTime());
        execReport.setOrderUuid(executionReportDecoder.orderUuid());
        execReport.setOrdStatus(executionReportDecoder.ordStatus());
        // The exchange-assigned order id is trimmed of surrounding whitespace. StringUtils.trim
        // returns null for null input instead of throwing.
        execReport.setOrderSysId(StringUtils.trim(executionReportDecoder.orderSysID()));
        execReport.setText(executionReportDecoder.text());
        execReport.setStrategyId(executionReportDecoder.strategyID());
        execReport.setStrategyType(executionReportDecoder.strategyType());
        execReport.setUserId(userId);
        execReport.setExTradeTime(executionReportDecoder.exTradeTime());
        execReport.setFutureAskPrice(executionReportDecoder.futAsk());
        execReport.setFutureBidPrice(executionReportDecoder.futBid());
        execReport.setOptionIv(executionReportDecoder.optionVol());

        // The task catches and logs its own exceptions, so a failing report is recorded here
        // instead of escaping into the executor's worker thread.
        orderExecutor.execute(() -> {
            try {
                orderManager.onExecutionReport(execReport);
            } catch (Exception e) {
                logger.error("Exception when fire task.", e);
            }
        });
    }

    /**
     * Only logs. Reconnection is noticed in onConnect through firstConnect.
     */
    @Override
    public void onDisconnected(Session session) {
        logger.warn("On disconnected:{}", session);
    }

    /**
     * Heartbeats are logged at debug level only and do not change any state.
     */
    @Override
    public void onHeartBeat(TaskMessage heartbeat) {
        logger.debug("on heartbeat:{}", heartbeat.getSession());
    }
}
