// Stand-in backend: the trading gateway. It logs users in against the store, fills orders against
// the stand-in's market (at once when marketable, otherwise when a later step of the market
// crosses them), cancels resting orders, stops strategies, and after each fill sends the user's new
// Position with greeks and P&L, sent again at each step of the market so that P&L stays live. As
// Push it is the channel the REST side of the stand-in uses: messages for a user go to that user's
// sessions and to every logged-in risk user.
package com.dalvadex.stubserver;

import com.dalvadex.common.messages.AccountType;
import com.dalvadex.common.messages.BooleanType;
import com.dalvadex.common.messages.ExecType;
import com.dalvadex.common.messages.ExecutionReportEncoder;
import com.dalvadex.common.messages.LoginRequestDecoder;
import com.dalvadex.common.messages.LoginResponseEncoder;
import com.dalvadex.common.messages.MessageHeaderDecoder;
import com.dalvadex.common.messages.MessageHeaderEncoder;
import com.dalvadex.common.messages.NewOrderSingleDecoder;
import com.dalvadex.common.messages.OrdStatus;
import com.dalvadex.common.messages.OrdType;
import com.dalvadex.common.messages.OrderCancelRequestDecoder;
import com.dalvadex.common.messages.PositionEffect;
import com.dalvadex.common.messages.PositionEncoder;
import com.dalvadex.common.messages.Side;
import com.dalvadex.common.messages.StopStrategyDecoder;
import com.dalvadex.common.messages.StrategyInfoEncoder;
import com.dalvadex.common.messages.StrategyType;
import com.dalvadex.common.messages.TimeInForce;
import com.dalvadex.common.model.constant.PricingType;
import com.dalvadex.common.model.dto.PositionDto;
import com.dalvadex.common.model.dto.ProductDataDto;
import com.dalvadex.common.model.dto.StrategyDto;
import com.dalvadex.common.model.dto.TransactionDetailDto;
import com.dalvadex.common.pool.BufferPoolManager;
import com.dalvadex.common.transport.Client;
import com.dalvadex.common.transport.MessageListener;
import com.dalvadex.common.transport.Session;
import com.dalvadex.common.transport.TaskMessage;
import com.dalvadex.stubserver.store.Store;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.agrona.DirectBuffer;
import org.agrona.concurrent.UnsafeBuffer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class Gateway implements MessageListener, Push {
    private static final Logger logger = LoggerFactory.getLogger(Gateway.class);
    /** The bundle key the client shows for a failed login. */
    private static final String LOGIN_FAILED = "login.user.invalid";
    private static final double MARGIN_RATE = 0.1;
    private static final DateTimeFormatter TRADE_TIME = DateTimeFormatter.ofPattern("HH:mm:ss");

    private final Store store;
    private final Market market;
    private final OptionPricer pricer;
    private final Map<Session, LoggedIn> loggedIn = new ConcurrentHashMap<>();
    /** Orders resting in the market by order id, guarded by this. */
    private final Map<Integer, Order> restingOrders = new LinkedHashMap<>();

    Gateway(Store store, Market market, OptionPricer pricer) {
        this.store = store;
        this.market = market;
        this.pricer = pricer;
    }

    @Override
    public void onLogin(Client client) {
        logger.info("Gateway connection {}", client);
    }

    @Override
    public void onConnect(Session session) {
    }

    @Override
    public void onMessage(TaskMessage message) {
        UnsafeBuffer buffer = new UnsafeBuffer(message.getData());
        MessageHeaderDecoder header = new MessageHeaderDecoder().wrap(buffer, 0);
        int offset = header.encodedLength();
        LoggedIn user = loggedIn.get(message.getSession());
        switch (header.templateId()) {
            case LoginRequestDecoder.TEMPLATE_ID:
                login(message.getSession(),
                        new LoginRequestDecoder().wrap(buffer, offset, header.blockLength(), header.version()));
                break;
            case NewOrderSingleDecoder.TEMPLATE_ID:
                if (user != null) {
                    newOrder(user, new NewOrderSingleDecoder().wrap(buffer, offset, header.blockLength(), header.version()));
                }
                break;
            case OrderCancelRequestDecoder.TEMPLATE_ID:
                if (user != null) {
                    cancel(new OrderCancelRequestDecoder().wrap(buffer, offset, header.blockLength(), header.version()).orderID());
                }
                break;
            case StopStrategyDecoder.TEMPLATE_ID:
                if (user != null) {
                    stopStrategies(new StopStrategyDecoder().wrap(buffer, offset, header.blockLength(), header.version()).userID());
                }
                break;
            default:
                logger.warn("Gateway ignores template {} from {}", header.templateId(), message.getSession());
        }
    }

    @Override
    public void onDisconnected(Session session) {
        loggedIn.remove(session);
    }

    @Override
    public void onHeartBeat(TaskMessage heartbeat) {
    }

    @Override
    public void toUser(int userId, DirectBuffer buffer, int offset, int length) {
        loggedIn.forEach((session, user) -> {
            if (user.userId == userId || user.risk) {
                session.send(buffer, offset, length);
            }
        });
    }

    @Override
    public void toAll(DirectBuffer buffer, int offset, int length) {
        loggedIn.keySet().forEach(session -> session.send(buffer, offset, length));
    }

    /**
     * Fills the resting orders that the market's last step crossed, at their own price.
     */
    synchronized void matchRestingOrders() {
        Iterator<Order> orders = restingOrders.values().iterator();
        while (orders.hasNext()) {
            Order order = orders.next();
            Market.Book book = market.book(order.productId);
            if (book != null && crosses(order, book)) {
                orders.remove();
                fill(order, order.price, book);
            }
        }
    }

    /** Sends every position again at the market's current prices. */
    void sendPositions() {
        store.positions(0).forEach(this::sendPosition);
    }

    private void login(Session session, LoginRequestDecoder request) {
        String userName = request.username();
        boolean success = store.checkPassword(userName, request.password());
        Store.User user = success ? store.user(userName) : null;
        success = user != null;
        UnsafeBuffer buffer = newBuffer();
        MessageHeaderEncoder header = new MessageHeaderEncoder();
        LoginResponseEncoder response = new LoginResponseEncoder().wrapAndApplyHeader(buffer, 0, header);
        response.username(userName).success(success ? BooleanType.FIX_TRUE : BooleanType.FIX_FALSE);
        if (success) {
            header.userId(user.getUserId());
            response.userID(user.getUserId()).text("").root(user.getRoot()).token(store.issueToken(user.getUserId()))
                    .tradeProduct(nonNull(user.getTradeProduct())).marginRatioAdjustment(user.getMarginRatioAdjustment());
            loggedIn.put(session, new LoggedIn(user.getUserId(), user.getUserName(), user.isRisk()));
        } else {
            response.userID(0).text(LOGIN_FAILED).root(0).token("").tradeProduct("").marginRatioAdjustment(0);
        }
        logger.info("Login of {} on {}: {}", userName, session, success);
        session.send(buffer, 0, header.encodedLength() + response.encodedLength());
    }

    private void newOrder(LoggedIn user, NewOrderSingleDecoder request) {
        Order order = new Order();
        order.userId = user.userId;
        order.account = user.userName;
        order.accountType = AccountType.SPECULATION;
        order.productId = request.productID();
        order.side = request.side();
        order.price = request.price();
        order.quantity = request.orderQty();
        order.positionEffect = request.positionEffect();
        order.orderUuid = request.orderUuid();
        order.strategyType = request.strategyType();
        order.timeInForce = request.timeInForce();
        order.portfolioId = request.portfolioID();
        place(order);
    }

    @Override
    public boolean order(int userId, int portfolioId, String productId, Side side, double price, int quantity,
                         OrdType ordType, PositionEffect positionEffect, String account, AccountType accountType,
                         StrategyType strategyType) {
        Order order = new Order();
        order.userId = userId;
        order.account = account;
        order.accountType = accountType;
        order.productId = productId;
        order.side = side;
        order.price = ordType == OrdType.LIMIT_ORDER ? price : 0;
        order.quantity = quantity;
        order.positionEffect = positionEffect;
        order.orderUuid = UUID.randomUUID().toString();
        order.strategyType = strategyType;
        order.timeInForce = TimeInForce.DAY;
        order.portfolioId = portfolioId;
        return place(order);
    }

    @Override
    public void positionChanged(PositionDto position) {
        sendPosition(position);
    }

    /**
     * Acknowledges the order, then fills it when marketable, cancels it when it may not rest, or
     * leaves it resting; false when it is rejected.
     */
    private synchronized boolean place(Order order) {
        order.orderId = store.nextOrderId();
        if (order.portfolioId == 0) {
            order.portfolioId = store.defaultPortfolio(order.userId, order.productId);
        }
        Market.Book book = market.book(order.productId);
        if (book == null || order.quantity <= 0) {
            report(order, ExecType.REJECTED, OrdStatus.REJECTED, 0, 0, book, "Unknown product or quantity");
            return false;
        }
        report(order, ExecType.NEW, OrdStatus.NEW, 0, 0, book, "");
        if (crosses(order, book)) {
            fill(order, order.side == Side.BUY ? book.ask() : book.bid(), book);
        } else if (order.timeInForce == TimeInForce.FILL_AND_KILL || order.timeInForce == TimeInForce.FILL_OR_KILL) {
            report(order, ExecType.CANCELED, OrdStatus.CANCELED, 0, 0, book, "Not marketable");
        } else {
            restingOrders.put(order.orderId, order);
        }
        return true;
    }

    private synchronized void cancel(int orderId) {
        Order order = restingOrders.remove(orderId);
        if (order == null) {
            logger.info("Cancel of order {} that is not resting", orderId);
            return;
        }
        report(order, ExecType.CANCELED, OrdStatus.CANCELED, 0, 0, market.book(order.productId), "");
    }

    private void stopStrategies(int userId) {
        for (StrategyDto strategy : store.stopAllStrategies(userId)) {
            UnsafeBuffer buffer = newBuffer();
            MessageHeaderEncoder header = new MessageHeaderEncoder();
            StrategyInfoEncoder info = new StrategyInfoEncoder().wrapAndApplyHeader(buffer, 0, header);
            header.userId(userId);
            info.userID(userId).portfolioID(strategy.getPortfolioId()).strategyID(strategy.getStrategyId())
                    .isRunning(BooleanType.FIX_FALSE);
            toUser(userId, buffer, 0, header.encodedLength() + info.encodedLength());
        }
    }

    /** A market order (price 0) always crosses; a limit order when it reaches the other side. */
    private static boolean crosses(Order order, Market.Book book) {
        if (order.side == Side.BUY) {
            return order.price == 0 || order.price >= book.ask();
        }
        return order.price == 0 || order.price <= book.bid();
    }

    private void fill(Order order, double price, Market.Book book) {
        PositionDto position = report(order, ExecType.TRADE, OrdStatus.FILLED, order.quantity, price, book, "");
        if (position != null) {
            sendPosition(position);
        }
    }

    /**
     * Records one execution report in the store and sends it; returns the position a trade changed.
     */
    private PositionDto report(Order order, ExecType execType, OrdStatus ordStatus, int quantity, double price,
                               Market.Book book, String text) {
        TransactionDetailDto report = new TransactionDetailDto();
        report.setRecordDate(store.recordDate());
        report.setUserId(order.userId);
        report.setPortfolioId(order.portfolioId);
        report.setOrderId(order.orderId);
        report.setOrderSysId(String.valueOf(order.orderId));
        report.setExecId(store.nextExecId());
        report.setExecType(execType);
        report.setOrdStatus(ordStatus);
        report.setAccount(nonNull(order.account));
        report.setAccountType(order.accountType);
        report.setSide(order.side);
        report.setProductId(order.productId);
        report.setPositionEffect(order.positionEffect);
        report.setTradePrice(price);
        report.setTradeQty(quantity);
        report.setTransactionTime(System.currentTimeMillis());
        report.setOrderUuid(order.orderUuid);
        report.setText(text);
        report.setStrategyType(order.strategyType);
        report.setExTradeTime(execType == ExecType.TRADE ? LocalTime.now().format(TRADE_TIME) : "");
        if (book != null) {
            Market.Book future = book.product.isOption() ? market.book(book.product.getUnderlying2()) : book;
            if (future != null) {
                report.setFutureAskPrice(future.ask());
                report.setFutureBidPrice(future.bid());
                if (book.product.isOption() && price > 0) {
                    report.setOptionIv(pricer.impliedVol(book.product, price, future.mid,
                            pricer.interestRate(order.userId, book.product)));
                }
            }
        }
        PositionDto position = store.recordExecution(report);
        executionReport(report);
        return position;
    }

    @Override
    public void executionReport(TransactionDetailDto report) {
        UnsafeBuffer buffer = newBuffer();
        MessageHeaderEncoder header = new MessageHeaderEncoder();
        ExecutionReportEncoder encoder = new ExecutionReportEncoder().wrapAndApplyHeader(buffer, 0, header);
        header.userId(report.getUserId());
        encoder.recordDate(report.getRecordDate()).portfolioID(report.getPortfolioId()).orderID(report.getOrderId())
                .execID(nonNull(report.getExecId())).execType(report.getExecType()).account(nonNull(report.getAccount()))
                .accountType(orNull(report.getAccountType(), AccountType.NULL_VAL)).side(report.getSide())
                .productID(report.getProductId())
                .positionEffect(orNull(report.getPositionEffect(), PositionEffect.NULL_VAL))
                .tradePrice(report.getTradePrice()).tradeQty(report.getTradeQty())
                .transactTime(report.getTransactionTime()).orderUuid(nonNull(report.getOrderUuid()))
                .ordStatus(report.getOrdStatus()).orderSysID(nonNull(report.getOrderSysId()))
                .text(nonNull(report.getText())).strategyID(report.getStrategyId())
                .strategyType(orNull(report.getStrategyType(), StrategyType.NULL_VAL))
                .exTradeTime(nonNull(report.getExTradeTime())).futAsk(report.getFutureAskPrice())
                .futBid(report.getFutureBidPrice()).optionVol(report.getOptionIv());
        toUser(report.getUserId(), buffer, 0, header.encodedLength() + encoder.encodedLength());
    }

    /**
     * Sends the position with greeks at the current market (as the client's risk views compute
     * them: per lot figures times position and multiplier) and P&L at each kind of price.
     */
    private void sendPosition(PositionDto position) {
        ProductDataDto product = store.instrument(position.getProductId());
        Market.Book book = market.book(position.getProductId());
        if (product == null || book == null) {
            return;
        }
        int net = position.getLongPosition() - position.getShortPosition();
        double multiplier = product.getContractMultiplier();
        double baseMultiplier = multiplier;
        double price = book.mid;
        double theo = book.mid;
        double[] unit = new double[8];
        if (product.isOption()) {
            Market.Book future = market.book(product.getUnderlying2());
            if (future == null) {
                return;
            }
            price = future.mid;
            baseMultiplier = future.product.getContractMultiplier();
            double vol = pricer.vol(position.getUserId(), PricingType.PM, product, book.mid, future.mid);
            unit = pricer.greeks(product, future.bid(), future.ask(), vol,
                    pricer.interestRate(position.getUserId(), product));
            theo = unit[2];
        } else {
            unit[3] = 1;
        }
        double delta = unit[3] * net * multiplier;
        double opponent = net > 0 ? book.bid() : net < 0 ? book.ask() : book.mid;
        double settle = product.getSettlPrice();
        double close = product.getClosePx() > 0 ? product.getClosePx() : product.getPrevClosePx();
        double[] lastPnl = pnl(position, product, book.lastPx);
        double[] theoPnl = pnl(position, product, theo);
        double[] opponentPnl = pnl(position, product, opponent);
        double[] closePnl = pnl(position, product, close);
        double[] settlePnl = pnl(position, product, settle);
        // margin of one lot: a share of the contract's value, scaled by the user's margin ratio
        // adjustment; a bought option needs none, a sold one its premium on top
        Store.User user = store.user(position.getUserId());
        double adjustment = (user == null ? 1 : user.getMarginRatioAdjustment()) * multiplier;
        double longMargin = product.isOption() ? 0 : book.mid * MARGIN_RATE * adjustment;
        double shortMargin = product.isOption() ? (book.mid + price * MARGIN_RATE) * adjustment : longMargin;

        UnsafeBuffer buffer = newBuffer();
        MessageHeaderEncoder header = new MessageHeaderEncoder();
        PositionEncoder encoder = new PositionEncoder().wrapAndApplyHeader(buffer, 0, header);
        header.userId(position.getUserId());
        encoder.productID(position.getProductId()).userId(position.getUserId()).portfolioID(position.getPortfolioId())
                .netPosition(net).longPosition(position.getLongPosition())
                .longPositionToday(position.getLongPositionToday()).shortPosition(position.getShortPosition())
                .shortPositionToday(position.getShortPositionToday()).tradeAdjustment(position.getTradeAdjustment())
                .buyAvgPxTdy(position.getBuyAvgPxTdy()).sellAvgPxTdy(position.getSellAvgPxTdy())
                .delta(delta).deltaHand(delta / baseMultiplier).deltaCash(delta * price)
                .deltaCashOnePercent(delta * price * 0.01).baseDelta(unit[3])
                .gamma(unit[4] * net * multiplier / baseMultiplier).gammaCash(unit[4] * net * price * multiplier)
                .gammaCashOnePercent(unit[4] * net * 0.01 * price * price * multiplier)
                .gammaOnePercent(unit[4] * price * 0.01 * net * multiplier / baseMultiplier).baseGamma(unit[4])
                .vega(unit[5] * net * multiplier).baseVega(unit[5])
                .rho(unit[7] * net * multiplier).baseRho(unit[7])
                .theta(unit[6] * net * multiplier).baseTheta(unit[6])
                .lastPnl(lastPnl[0] + lastPnl[1]).lastTradePnl(lastPnl[0]).lastPositionPnl(lastPnl[1])
                .settlePx(settle).closePx(close).tradeFee(0).lastPx(book.lastPx).theoPx(theo).opponentPx(opponent)
                .opponentPnl(opponentPnl[0] + opponentPnl[1]).opponentTradePnl(opponentPnl[0])
                .opponentPositionPnl(opponentPnl[1])
                .theoTradePnl(theoPnl[0]).theoPositionPnl(theoPnl[1]).theoPnl(theoPnl[0] + theoPnl[1])
                .closeTradePnl(closePnl[0]).closePositionPnl(closePnl[1]).closePnl(closePnl[0] + closePnl[1])
                .settleTradePnl(settlePnl[0]).settlePositionPnl(settlePnl[1]).settlePnl(settlePnl[0] + settlePnl[1])
                .pricingTheoPx(theo).pricingTheoTradePnl(theoPnl[0]).pricingTheoPositionPnl(theoPnl[1])
                .pricingTheoPnl(theoPnl[0] + theoPnl[1]).baseLongMargin(longMargin).baseShortMargin(shortMargin);
        toUser(position.getUserId(), buffer, 0, header.encodedLength() + encoder.encodedLength());
    }

    /**
     * {today's trades P&L, P&L of the position held from the day before} at the price; zeros for
     * a price that is not known (0). Lots booked by trade adjustment sit in today's counts without
     * a trade price, so they count with the position held from the day before, as
     * PnlCalculationUtil.doAnalysisCalculationPnl does.
     */
    private static double[] pnl(PositionDto position, ProductDataDto product, double price) {
        if (!(price > 0)) {
            return new double[] {0, 0};
        }
        double multiplier = product.getContractMultiplier();
        int adjustment = position.getTradeAdjustment();
        double trade = ((price - position.getBuyAvgPxTdy()) * (position.getLongPositionToday() - Math.max(adjustment, 0))
                + (position.getSellAvgPxTdy() - price) * (position.getShortPositionToday() - Math.max(-adjustment, 0))) * multiplier;
        double preSettle = product.getPriorSettlPx() > 0 ? product.getPriorSettlPx() : product.getSettlPrice();
        int held = (position.getLongPosition() - position.getLongPositionToday())
                - (position.getShortPosition() - position.getShortPositionToday()) + adjustment;
        return new double[] {trade, (price - preSettle) * held * multiplier};
    }

    private static UnsafeBuffer newBuffer() {
        return new UnsafeBuffer(new byte[BufferPoolManager.BUFFER_SIZE]);
    }

    private static String nonNull(String value) {
        return value == null ? "" : value;
    }

    private static <E extends Enum<E>> E orNull(E value, E nullValue) {
        return value == null ? nullValue : value;
    }

    private static final class LoggedIn {
        private final int userId;
        private final String userName;
        private final boolean risk;

        private LoggedIn(int userId, String userName, boolean risk) {
            this.userId = userId;
            this.userName = userName;
            this.risk = risk;
        }
    }

    private static final class Order {
        private int orderId;
        private int userId;
        private int portfolioId;
        private String account;
        private AccountType accountType;
        private String productId;
        private Side side;
        private double price;
        private int quantity;
        private PositionEffect positionEffect;
        private String orderUuid;
        private StrategyType strategyType;
        private TimeInForce timeInForce;
    }
}
