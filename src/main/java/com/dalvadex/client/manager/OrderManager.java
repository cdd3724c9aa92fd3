/*
 * Keeps the client-side view of the user's orders, trades and own resting order book, and encodes
 * new-order and cancel messages for the transport. init must run first: it loads the order-type
 * config into the lookup maps that onNewOrderSingleSend and getChineseOrdType read, then queues a
 * REST reload of trade history. Orders enter through addNewOrder; execution reports then update
 * each order row, the trade lists, and per-product buy and sell price books whose best level is
 * published to OrderBookProperty objects. Several methods run on the shared orderExecutor, and
 * reports for orders not yet known are parked and replayed when the order arrives.
 */
package com.dalvadex.client.manager;

import com.dalvadex.client.fxml.FxmlBeanConfiguration;
import com.dalvadex.client.model.Order;
import com.dalvadex.client.model.OrderType;
import com.dalvadex.client.model.transaction.TransactionDetailProperty;
import com.dalvadex.client.model.view.OrderBookProperty;
import com.dalvadex.client.model.view.OrderProperty;
import com.dalvadex.client.module.quickorder.QuickOrderManager;
import com.dalvadex.client.util.DoubleComparator;
import com.dalvadex.common.constants.ChineseOrdType;
import com.dalvadex.common.constants.OrderTypeConfig;
import com.dalvadex.common.messages.ExecType;
import com.dalvadex.common.messages.MessageHeaderEncoder;
import com.dalvadex.common.messages.MicCode;
import com.dalvadex.common.messages.NewOrderSingleEncoder;
import com.dalvadex.common.messages.OrdStatus;
import com.dalvadex.common.messages.OrdType;
import com.dalvadex.common.messages.OrderCancelRequestEncoder;
import com.dalvadex.common.messages.OrderOrQuote;
import com.dalvadex.common.messages.Side;
import com.dalvadex.common.messages.StrategyType;
import com.dalvadex.common.messages.TimeInForce;
import com.dalvadex.common.model.constant.TradeConfigType;
import com.dalvadex.common.model.dto.ProductDataDto;
import com.dalvadex.common.model.dto.TransactionDetailDto;
import com.dalvadex.common.pool.BufferPoolManager;
import com.dalvadex.common.pool.WrappedByteBuffer;
import com.dalvadex.common.service.product.InstrumentManager;
import com.dalvadex.common.util.NumberUtil;

import it.unimi.dsi.fastutil.doubles.Double2ObjectRBTreeMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectArrayMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectRBTreeMap;
import it.unimi.dsi.fastutil.objects.Object2IntArrayMap;
import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import javafx.beans.Observable;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.media.MediaPlayer;
import javafx.util.Duration;

import javax.annotation.Resource;

import org.agrona.concurrent.UnsafeBuffer;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
public class OrderManager {
    private static final Logger logger = LoggerFactory.getLogger(OrderManager.class);

    @Resource
    private RestManagement restManagement;

    @Resource
    private UserDataManager userDataManager;

    @Resource
    private BufferPoolManager buffePoolManager;

    @Resource
    private ClientTransportManager clientTransportManager;

    @Resource
    private ExecutorService orderExecutor;

    @Resource
    private QuickOrderManager quickOrderManager;

    /**
     * Plays the trade sound from onExecutionReport; stays null if construction fails in init, and
     * playback is then skipped.
     */
    private static MediaPlayer mediaPlayer = null;

    /**
     * Order types per exchange key, which is the MIC code alone or "MIC_securityType" when the
     * config gives a security type; getOrderType looks up the same keys.
     */
    private final Map<String, List<OrderType>> ordTypeByExchange = new HashMap<>();
    /**
     * Config entry by order-type id, used by onNewOrderSingleSend to turn an order's
     * ChineseOrdType value into ordType and timeInForce characters.
     */
    private final Int2ObjectMap<ChineseOrdType.Exchange.ValidValue> orderTypeMap = new Int2ObjectArrayMap<>();
    /**
     * Entry marked def == 1 per exchange, the fallback when an order names no known type; if
     * several are marked for one MIC, the last loaded wins.
     */
    private final Map<MicCode, ChineseOrdType.Exchange.ValidValue> defaultValidValue = new HashMap<>();
    /**
     * Same OrderType objects as in ordTypeByExchange, indexed by id for getOrderTypeById.
     */
    private final Int2ObjectMap<OrderType> ordTypeById = new Int2ObjectArrayMap<>();

    /**
     * Newest trades sit at index 0; the extractor makes the list report an update when a row's
     * portfolioId changes, as changeTradePortfolio does.
     */
    private final ObservableList<TransactionDetailProperty> transactionPropList = FXCollections
            .observableList(Collections.synchronizedList(new ArrayList<>(1000)),
                    item -> new Observable[]{item.portfolioIdProperty()});
    /**
     * Per-portfolio views of the same TransactionDetailProperty rows, created on demand and also
     * newest first.
     */
    private final Map<Integer, ObservableList<TransactionDetailProperty>> portfolio2TransactionMap = new HashMap<>();
    /**
     * Trade rows keyed by execId concatenated with side, the same key getTransactionDetail builds.
     */
    private final Map<String, TransactionDetailProperty> execId2TransactionMap = new ConcurrentHashMap<>();
    /**
     * Exec ids (with side) already seen, used to skip duplicate transactions.
     */
    private final Set<String> tradeExecId = new HashSet<>();

    /**
     * Order rows, newest at index 0; the extractor fires list updates when status, cumulative
     * quantity or average price change.
     */
    private final ObservableList<OrderProperty> orderPropList = FXCollections.observableList(Collections.synchronizedList(new ArrayList<>(1000)),
            item -> new Observable[]{item.ordStatusProperty(), item.cumQtyProperty(), item.avgPxProperty()});

    /**
     * Order rows by client-generated UUID, filled by addNewOrder; the first lookup for execution
     * reports and UUID cancels.
     */
    private final Map<String, OrderProperty> uuid2OrderProp = new ConcurrentHashMap<>();
    /**
     * Order rows by exchange order system id, registered when a NEW execution report arrives; used
     * as a second lookup and by cancel-by-sys-id.
     */
    private final Map<String, OrderProperty> id2OrderProp = new ConcurrentHashMap<>();
    /**
     * Cancelled or rejected orders in arrival order, kept so the oldest can be dropped from the
     * view once the cap is reached.
     */
    private final LinkedList<OrderProperty> finallyOrder = new LinkedList<>();
    /**
     * Cap on finallyOrder; at 1000 entries, each new cancelled or rejected order evicts the oldest
     * one.
     */
    private static final int VIEW_CANCEL_ORDER_SIZE = 1000;

    /**
     * Config type per key from genForChineseOrdTypeKey, read back by getChineseOrdType.
     */
    private final Map<String, com.dalvadex.common.messages.ChineseOrdType> chineseOrdTypeMap = new HashMap<>();

    /**
     * 孤儿成交的集合
     */
    private Map<String, List<TransactionDetailDto>> notOrderTransaction = new HashMap<>();

    /**
     * Per uniqueProdId: price level to a map of orderSysId to remaining quantity, holding only
     * this user's working buy orders with a positive price.
     */
    private final Int2ObjectMap<Double2ObjectRBTreeMap<Object2IntMap>> orderBuyBook = new Int2ObjectRBTreeMap<>();
    private final Int2ObjectMap<Double2ObjectRBTreeMap<Object2IntMap>> orderSellBook = new Int2ObjectRBTreeMap<>();
    /**
     * Top-of-book property per uniqueProdId, shared between onOrderBookUpdate and getOrderBook so
     * UI bindings keep seeing later updates.
     */
    private final Int2ObjectMap<OrderBookProperty> orderBooks = new Int2ObjectArrayMap<>();

    /**
     * Must run before orders are sent, since an empty orderTypeMap and defaultValidValue make
     * onNewOrderSingleSend return "No TradingOrder Type!".
     */
    public void init() {
        // A missing or unplayable media resource is ignored here, leaving mediaPlayer null.
        try {
            mediaPlayer = new MediaPlayer(FxmlBeanConfiguration.TRANSACTION_MEDIA);
        } catch (Exception e) {
        }
        ChineseOrdType chineseOrderType = new OrderTypeConfig().loadConfig();
        {
            // One builder reused per exchange; setLength(0) resets it so keys do not run together.
            StringBuilder exchangeStr = new StringBuilder();
            for (ChineseOrdType.Exchange exchange : chineseOrderType.getExchanges()) {
                exchangeStr.setLength(0);
                exchangeStr.append(exchange.getMicCode());
                // With a security type the key becomes e.g. "X_S" for MIC "X" and type "S",
                // otherwise just "X".
                if (exchange.getSecurityType() != null && !exchange.getSecurityType().isEmpty()) {
                    exchangeStr.append("_").append(exchange.getSecurityType());
                }
                String key = exchangeStr.toString();
                // Exchanges with the same key append to one shared list rather than replacing it.
                List<OrderType> ordTypes = ordTypeByExchange.computeIfAbsent(key, k -> new LinkedList<>());
                for (ChineseOrdType.Exchange.ValidValue validValue : exchange.getValidValues()) {
                    // Label is the English value only when the bundle's locale equals en_US
                    // exactly; any other locale gets the default value.
                    OrderType orderType = new OrderType(validValue.getId().shortValue(),
                            FxmlBeanConfiguration.resourceBundle.getLocale().equals(new Locale("en", "US"))
                                    ? validValue.getValEn()
                                    : validValue.getVal());
                    ordTypes.add(orderType);
                    // Id-indexed maps are shared across exchanges, so a repeated id keeps the
                    // entry loaded last.
                    orderTypeMap.put(validValue.getId().intValue(), validValue);
                    ordTypeById.put(orderType.getId(), orderType);

                    com.dalvadex.common.messages.ChineseOrdType cot = com.dalvadex.common.messages.ChineseOrdType.get(validValue.getId());
                    String coKey = genForChineseOrdTypeKey(exchange.getMicCode(),
                            StringUtils.isNotEmpty(exchange.getSecurityType()) ? exchange.getSecurityType() : "",
                            validValue.getOrdType(), validValue.getTimeInForce(), validValue.getMaxPriceLevels(),
                            validValue.getMinQty());
                    chineseOrdTypeMap.put(coKey, cot);
                    // def == 1 marks the fallback type for this MIC, used when an order's
                    // ChineseOrdType is null or not in orderTypeMap.
                    if (validValue.getDef() == 1) {
                        defaultValidValue.put(MicCode.valueOf(exchange.getMicCode()), validValue);
                    }
                }
            }
        }
        // Trade history is loaded only after the type maps are filled; the load itself runs later
        // on the executor.
        initTransactionDetail();
    }

    /**
     * Rebuilds the trade lists from the server; it clears tradeExecId, so reports arriving during
     * the reload are checked against an emptied set.
     */
    public void initTransactionDetail() {
        // Runs asynchronously; callers return before the lists are refilled.
        orderExecutor.execute(() -> {
            // refresh the transaction
            transactionPropList.clear();
            // Clearing the dedup set lets the reloaded rows pass the add check below.
            tradeExecId.clear();
            for (ObservableList<TransactionDetailProperty> value : portfolio2TransactionMap.values()) {
                value.clear();
            }

            // Each list from the REST client is inserted at index 0, so the last DTO returned ends
            // up first.
            List<TransactionDetailDto> transactionDetailDtoList = restManagement.getTransactionRestClient().findDetailList(userDataManager.getUserId());
            if (!CollectionUtils.isEmpty(transactionDetailDtoList)) {
                for (TransactionDetailDto execReport : transactionDetailDtoList) {
                    // Set.add returns false for an execId+side already seen, so duplicates in the
                    // response add one row only.
                    if (!tradeExecId.add(execReport.getExecId() + execReport.getSide())) {
                        continue;
                    }
                    // Trades for products the InstrumentManager does not know are dropped without
                    // a row.
                    ProductDataDto productDataDto = InstrumentManager.getInstrument(execReport.getProductId());
                    if (productDataDto == null) {
                        continue;
                    }
                    execReport.setMicCode(productDataDto.getMicCode());
                    execReport.setUnderlying(productDataDto.getUnderlying());
                    execReport.setUnderlying2(productDataDto.getUnderlying2());
                    execReport.setContractMultiplier((int) productDataDto.getContractMultiplier());
                    execReport.setSecurityType(productDataDto.getSecurityType());
                    execReport.setMaturityDate(productDataDto.getMaturityDate());
                    // The sys id is trimmed, since orders are matched on it elsewhere.
                    execReport.setOrderSysId(StringUtils.trim(execReport.getOrderSysId()));

                    TransactionDetailProperty transactionDetailProperty = new TransactionDetailProperty(execReport);
                    // Risk users see the trading user's name for each row; other users see their
                    // own name.
                    if (userDataManager.isRisk()) {
                        transactionDetailProperty.setUserName(userDataManager.getTradeUserName(execReport.getUserId()));
                    } else {
                        transactionDetailProperty.setUserName(userDataManager.getUsername());
                    }
                    // Each row is added both to the overall list and to its portfolio list,
                    // creating that list if needed.
                    transactionPropList.add(0, transactionDetailProperty);
                    portfolio2TransactionMap.computeIfAbsent(execReport.getPortfolioId(),
                                    k -> FXCollections.observableList(new LinkedList<TransactionDetailProperty>()))
                            .add(0, transactionDetailProperty);
                }
            }

        });
    }

    /**
     * Builds the lookup key, e.g. ("X", "S", "2", "0", 5, 100.0) gives "X_S_2_0_5_100"; minQty is
     * truncated by intValue, so 100.7 also yields 100, a null maxPriceLevels appears as "null",
     * and a null minQty throws when unboxed.
     */
    private String genForChineseOrdTypeKey(String micCode, String securityType, String orderType, String timeInForce,
                                           Integer maxPriceLevels, Double minQty) {
        // 交易所_证券类型_订单类型_有效指令_深度_数量
        return micCode + "_" + securityType + "_" + orderType + "_" + timeInForce + "_" + maxPriceLevels + "_" + minQty.intValue();
    }

    /**
     * Returns null when no loaded config entry matches all six values.
     */
    public com.dalvadex.common.messages.ChineseOrdType getChineseOrdType(MicCode micCode, String securityType, OrdType ordType, TimeInForce timeInForce,
                                            Integer maxPriceLevels, Double minQty) {
        // Enum byte values are turned into one-character strings so they match the config's
        // ordType and timeInForce text; config values longer than one character can never match
        // here.
        String coKey = genForChineseOrdTypeKey(micCode.name(), securityType, (char) ordType.value() + "", (char) timeInForce.value() + "",
                maxPriceLevels, minQty);
        return chineseOrdTypeMap.get(coKey);
    }

    public ObservableList<TransactionDetailProperty> getTransactionPropList() {
        return transactionPropList;
    }

    /**
     * Creates and stores an empty list for an unseen portfolio, so callers can bind before its
     * first trade arrives.
     */
    public ObservableList<TransactionDetailProperty> getTransactionPropList(int portfolioId) {
        return portfolio2TransactionMap.computeIfAbsent(portfolioId,
                k -> FXCollections.observableList(new LinkedList<TransactionDetailProperty>()));
    }

    public OrderType getOrderTypeById(int id) {
        return ordTypeById.get(id);
    }

    /**
     * Tries "exchange_securityType" first and falls back to the plain exchange key; returns null
     * when neither was loaded.
     */
    public List<OrderType> getOrderType(String exchange, String securityType) {
        if (securityType == null || securityType.isEmpty()) {
            return ordTypeByExchange.get(exchange);
        } else {
            if(ordTypeByExchange.containsKey(exchange + "_" + securityType)){
                return ordTypeByExchange.get(exchange + "_" + securityType);
            }else{
                return ordTypeByExchange.get(exchange);
            }
        }
    }

    /**
     * Sends out the Order.
     * @return null on success, otherwise an error message
     */
    public String onNewOrderSingleSend(Order order) {
        // Returns null after queuing the order row and sending; returns a message and sends
        // nothing when the product is unknown, the user lacks manual-order rights for the
        // underlying, or no order type resolves.
        logger.info("TradingOrder {}", order);
        // find product.
        ProductDataDto instrument = InstrumentManager.getInstrument(order.getProductId());
        if (instrument != null) {
            // The authorisation check is per underlying and per manual-order config type.
            if (!userDataManager.isTradeAuth(instrument.getUnderlying(), TradeConfigType.MANUAL_ORDER)) {
                return FxmlBeanConfiguration.resourceBundle.getString("user.unauthorized");
            }
            // Pooled buffer shared by the header and body encoders; its limit is set once the
            // encoded length is known.
            WrappedByteBuffer wrappedByteBuffer = buffePoolManager.allocate(68);
            UnsafeBuffer unsafeBuffer = new UnsafeBuffer(wrappedByteBuffer.getByteBuffer());

            MessageHeaderEncoder messageHeaderEncoder = new MessageHeaderEncoder();
            NewOrderSingleEncoder newOrderSingleEncoder = new NewOrderSingleEncoder();

            // Header written at offset 0; the body is wrapped right after it, at the header's
            // encoded length.
            messageHeaderEncoder.wrap(unsafeBuffer, 0).blockLength(newOrderSingleEncoder.sbeBlockLength())
                    .templateId(newOrderSingleEncoder.sbeTemplateId()).schemaId(newOrderSingleEncoder.sbeSchemaId())
                    .version(newOrderSingleEncoder.sbeSchemaId()).userId(userDataManager.getUserId());

            // The order object is filled before encoding so the row added by addNewOrder shows the
            // same status, MIC and UUID as the message.
            order.setUserId(userDataManager.getUserId());
            order.setOrdStatus(OrdStatus.PENDING_NEW);
            order.setTransactionTime(System.currentTimeMillis());
            order.setMicCode(instrument.getMicCode());
            order.setUniqueProdId(instrument.getUniqueProdId());
            // A fresh UUID links this row in uuid2OrderProp to the execution reports that echo it
            // back.
            order.setOrderUuid(UUID.randomUUID().toString());
            order.setUnderlying(instrument.getUnderlying());
            order.setStrategyType(StrategyType.Manual);
            order.setOrderOrQuote(OrderOrQuote.ORDER);

            // The exchange field reads order.getMicCode(), which was set from the instrument just
            // above.
            newOrderSingleEncoder
                    .wrap(unsafeBuffer, messageHeaderEncoder.encodedLength())
                    .productID(order.getProductId())
                    .uniqueProdID(instrument.getUniqueProdId())
                    .transactTime(System.currentTimeMillis())
                    .orderQty(order.getOrderQty())
                    .price(order.getPrice())
                    .portfolioID(order.getPortfolioId())
                    .side(order.getSide())
                    .positionEffect(order.getPositionEffect())
                    .exchange(order.getMicCode())
                    .orderOrQuote(OrderOrQuote.ORDER)
            ;

            // Resolution order: the order's own type id, then the exchange default.
            ChineseOrdType.Exchange.ValidValue validValue = null;
            if (order.getChineseOrdType() != null) {
                validValue = orderTypeMap.get(order.getChineseOrdType().value());
            }
            if (validValue == null) { // 如果没有找到指定的OrderType则查找默认值
                validValue = defaultValidValue.get(instrument.getMicCode());
            }

            // Without a resolved type nothing is encoded past the common fields and nothing is
            // sent.
            if (validValue != null) {
                // The config stores ordType as text; its first character is the wire byte, e.g.
                // "2" becomes byte 0x32.
                byte ordType_byte = (byte) validValue.getOrdType().charAt(0);
                OrdType ordType = OrdType.get(ordType_byte);
                // Market-style types carry no limit price, so price is zeroed both in the message
                // and on the order; buildOrderBook then leaves such orders out of the price book,
                // since it requires price > 0.
                if (ordType == OrdType.MARKET_5_LEVEL_ORDER || ordType == OrdType.MARKET_ORDER
                        || ordType == OrdType.MARKET_LIMIT_ORDER
                        || ordType == OrdType.OUR_OPTIMAL
                        || ordType == OrdType.OPPOSITE_OPTIMAL) {
                    newOrderSingleEncoder.price(0.0D);
                    order.setPrice(0.0D);
                }

                // ordType and timeInForce on the order come from the resolved config entry, not
                // from anything the caller set.
                order.setOrdType(ordType);
                order.setTimeInForce(TimeInForce.get((byte) validValue.getTimeInForce().charAt(0)));
                newOrderSingleEncoder.chineseOrdType(order.getChineseOrdType() != null ? order.getChineseOrdType()
                                : com.dalvadex.common.messages.ChineseOrdType.get(validValue.getId()))
                        .ordType(ordType)
                        .timeInForce(order.getTimeInForce())
                        .strategyType(order.getStrategyType())
                        .orderUuid(order.getOrderUuid());

                // Header plus body length; limiting the byte buffer to it makes the transport send
                // only the encoded bytes.
                int length = messageHeaderEncoder.encodedLength() + newOrderSingleEncoder.encodedLength();
                // The row is queued with local = true, so addNewOrder skips the replay of parked
                // reports for this UUID.
                unsafeBuffer.byteBuffer().limit(length);
                logger.info("Send out order {}", newOrderSingleEncoder);
                // UI update
                addNewOrder(order, true);
                // send out
                clientTransportManager.send(wrappedByteBuffer);
            } else {
                logger.warn("TradingOrder {} don't have a valid chineseOrderType", order);
                return "No TradingOrder Type!";
            }
        } else {
            logger.warn("TradingOrder {} is not a valid trading product.", order);
            return "No Product!";
        }

        return null;
    }

    /**
     * Applies an execution report to the matching order, the transaction lists and the order book.
     */
    public void onExecutionReport(TransactionDetailDto execReport) {
        // Reports for products not in the InstrumentManager are dropped entirely.
        ProductDataDto productDataDto = InstrumentManager.getInstrument(execReport.getProductId());
        if (productDataDto == null) {
            return;
        }

        // Product fields are copied onto the report before it is stored in any row.
        execReport.setMicCode(productDataDto.getMicCode());
        execReport.setUnderlying(productDataDto.getUnderlying());
        execReport.setUnderlying2(productDataDto.getUnderlying2());

        // Lookup by client UUID first, then by exchange sys id, which covers reports whose UUID is
        // not registered, e.g. after id2OrderProp was filled by an earlier NEW report.
        OrderProperty orderProperty = uuid2OrderProp.get(execReport.getOrderUuid());
        if (orderProperty == null) {
            orderProperty = id2OrderProp.get(execReport.getOrderSysId());
        }
        // An unmatched report is parked under its UUID for addNewOrder to replay, and processing
        // still continues, so a TRADE still adds its trade row now; on replay tradeExecId blocks a
        // second row while the order's fill totals are applied.
        if (orderProperty == null) {
            List<TransactionDetailDto> transactionDetailDtoList = notOrderTransaction.computeIfAbsent(execReport.getOrderUuid(),
                    k -> new ArrayList<>());
            transactionDetailDtoList.add(execReport);
        }

        // update order.
        if (orderProperty != null && (execReport.getExecType() == ExecType.TRADE
                || (execReport.getExecType() == ExecType.NEW && orderProperty.getOrdStatus() == OrdStatus.PENDING_NEW)
                || isFinalizedOrder(execReport.getOrdStatus()))) {
            // The order fields below change only for a trade, for the first NEW while PENDING_NEW,
            // or for a final status; other reports, such as a NEW after a cancel is pending, leave
            // status untouched.
            if (execReport.getExecType() == ExecType.NEW) {
                orderProperty.setPositionEffect(execReport.getPositionEffect());
            }
            orderProperty.setOrdStatus(execReport.getOrdStatus());
            // A zero orderId in the report never overwrites a known one; the stored orderId is
            // what cancel messages carry.
            if (execReport.getOrderId() != 0 && orderProperty.getOrderId() != execReport.getOrderId()) {
                orderProperty.setOrderId(execReport.getOrderId());
            }
            // The sys id is taken from the report only while the row has none.
            if (StringUtils.isEmpty(orderProperty.getOrderSysId()) && !execReport.getOrderSysId().equals(orderProperty.getOrderSysId())) {
                orderProperty.setOrderSysId(execReport.getOrderSysId());
            }
            // Account is compared and stored trimmed.
            if (!execReport.getAccount().trim().equals(orderProperty.getAccount())) {
                orderProperty.setAccount(execReport.getAccount().trim());
            }
            orderProperty.setPositionEffect(execReport.getPositionEffect());
        }

        // update table.
        if (execReport.getExecType() == ExecType.TRADE || execReport.getExecType() == ExecType.TRANSFER_IN) {
            // Trades and transfers-in become trade rows; an execId+side seen before adds no second
            // row.
            TransactionDetailProperty transactionDetailProperty = null;
            if (tradeExecId.add(execReport.getExecId() + execReport.getSide())) {
                transactionDetailProperty = new TransactionDetailProperty(execReport);
                if (userDataManager.isRisk()) {
                    transactionDetailProperty.setUserName(userDataManager.getTradeUserName(execReport.getUserId()));
                } else {
                    transactionDetailProperty.setUserName(userDataManager.getUsername());
                }
                transactionPropList.add(0, transactionDetailProperty);
                // Registered under the same execId+side key that getTransactionDetail builds.
                execId2TransactionMap.put(transactionDetailProperty.getExecId() + transactionDetailProperty.getSide(),
                        transactionDetailProperty);
                portfolio2TransactionMap.computeIfAbsent(execReport.getPortfolioId(), k -> FXCollections.observableList(new LinkedList<>())).add(0, transactionDetailProperty);
            }
            if (orderProperty != null) {
                // Volume-weighted average, floored to 4 decimals; e.g. avgPx 10.0 on 100 filled
                // plus 50 at 10.3 gives (1000 + 515) / 150 = 10.1. cumQty is read here before
                // being increased below.
                orderProperty.setAvgPx(NumberUtil.floor((orderProperty.getAvgPx() * orderProperty.getCumQty()
                                + execReport.getTradeQty() * execReport.getTradePrice()) / (orderProperty.getCumQty() + execReport.getTradeQty()),
                        4));
                // cumQty must be updated before buildOrderBook runs, since a partial fill's
                // remaining quantity is orderQty - cumQty.
                orderProperty.setCumQty(orderProperty.getCumQty() + execReport.getTradeQty());
            }
        } else if (orderProperty != null) {
            // Registering the sys id on NEW enables cancel-by-sys-id and report lookup by sys id
            // for this order.
            if (execReport.getExecType() == ExecType.NEW) {
                id2OrderProp.put(execReport.getOrderSysId(), orderProperty);
            }
            // Checks the status just applied above; filled orders are not capped and stay in the
            // view.
            if (isCancelOrder(orderProperty.getOrdStatus())) {
                // E.g. with 1000 cancelled rows held, the oldest is removed from the list and both
                // maps before this one is appended, keeping 1000.
                if (finallyOrder.size() >= VIEW_CANCEL_ORDER_SIZE) {
                    OrderProperty removeOrder = finallyOrder.removeFirst();
                    if (removeOrder != null) {
                        orderPropList.remove(removeOrder);
                        uuid2OrderProp.remove(removeOrder.getOrderUuid());
                        if (StringUtils.isNotEmpty(removeOrder.getOrderSysId())) {
                            id2OrderProp.remove(removeOrder.getOrderSysId());
                        }
                    }
                }
                finallyOrder.addLast(orderProperty);
            }
            // Non-trade reports carry their text, such as a reject reason, onto the row.
            orderProperty.setText(execReport.getText());
        }

        // The price book is only touched for reports matched to a known order, and after cumQty
        // has been updated.
        if (orderProperty != null) {
            // update order book.
            buildOrderBook(productDataDto, execReport, orderProperty);
        }

        // Seeking to zero with auto-play restarts the sound for each trade; playback errors are
        // ignored.
        if (execReport.getExecType() == ExecType.TRADE) {
            try {
                if (mediaPlayer != null) {
                    mediaPlayer.seek(Duration.ZERO);
                    mediaPlayer.setAutoPlay(true);
                }
            } catch (Exception e) {

            }
        }

    }

    /**
     * local is true for orders sent from this client, false for orders learned elsewhere; only the
     * latter replay parked execution reports.
     */
    public void addNewOrder(Order order, boolean local) {
        // Runs on orderExecutor, so the row appears after this method returns.
        orderExecutor.execute(() -> {

            try {
                // A UUID already present is ignored, so the same order added twice yields one row.
                if (uuid2OrderProp.containsKey(order.getOrderUuid())) {
                    return;
                }
                OrderProperty orderProperty = new OrderProperty();
                orderProperty.copy(order);
                orderPropList.add(0, orderProperty);
                uuid2OrderProp.put(order.getOrderUuid(), orderProperty);
                // Locally sent orders cannot have parked reports to replay, so the work ends here.
                if (local) {
                    return;
                }
                // Parked reports are removed before replay; each is handled by onExecutionReport
                // now that the UUID is registered, so none is parked again.
                List<TransactionDetailDto> transactionDetailDtoList = notOrderTransaction.remove(order.getOrderUuid());
                if (!CollectionUtils.isEmpty(transactionDetailDtoList)) {
                    for (TransactionDetailDto transactionDetailDto : transactionDetailDtoList) {
                        onExecutionReport(transactionDetailDto);
                    }
                    return;
                }
            } catch (Exception e) {
                logger.error("Exception when fire task.", e);
            }
        });
    }

    public ObservableList<OrderProperty> getOrderPropList() {
        return orderPropList;
    }

    /**
     * Final states: rejected, cancelled or filled; no cancel is sent for these.
     */
    private static boolean isFinalizedOrder(OrdStatus ordStatus) {
        return (ordStatus == OrdStatus.REJECTED || ordStatus == OrdStatus.CANCELED || ordStatus == OrdStatus.FILLED);
    }

    /**
     * Only these two states feed the capped finallyOrder history.
     */
    private static boolean isCancelOrder(OrdStatus ordStatus) {
        return (ordStatus == OrdStatus.REJECTED || ordStatus == OrdStatus.CANCELED);
    }

    /**
     * Unknown UUIDs and orders already in a final state are ignored without sending.
     */
    public void onOrderCancelRequest(String orderUuid) {
        OrderProperty order = uuid2OrderProp.get(orderUuid);
        if (order == null || isFinalizedOrder(order.getOrdStatus())) {
            return;
        }
        onOrderCancelRequest(order);
    }

    /**
     * Sets PENDING_CANCEL before sending; the status is later replaced by the final state from a
     * report.
     */
    private void onOrderCancelRequest(OrderProperty order) {
        logger.info("Received onOrderCancelRequest:{}", order);
        order.setOrdStatus(OrdStatus.PENDING_CANCEL);

        MessageHeaderEncoder headerEncoder = new MessageHeaderEncoder();
        OrderCancelRequestEncoder cancelRequest = new OrderCancelRequestEncoder();
        WrappedByteBuffer wbf = buffePoolManager.allocate(70);
        UnsafeBuffer buffer = new UnsafeBuffer(wbf.getByteBuffer());

        int offset = 0;
        headerEncoder.wrap(buffer, offset).blockLength(cancelRequest.sbeBlockLength())
                .schemaId(OrderCancelRequestEncoder.SCHEMA_ID).templateId(OrderCancelRequestEncoder.TEMPLATE_ID)
                .version(OrderCancelRequestEncoder.SCHEMA_VERSION).userId(userDataManager.getUserId());
        // The message carries only the exchange orderId set from execution reports, not the UUID
        // or sys id.
        cancelRequest.wrap(buffer, headerEncoder.encodedLength())
                .orderID(order.getOrderId());
        int buffLen = offset + headerEncoder.encodedLength() + cancelRequest.encodedLength();
        // Limit equals header plus body, so only the encoded bytes are sent.
        wbf.getByteBuffer().limit(buffLen);

        clientTransportManager.send(wbf);
    }

    /**
     * Returns false when the sys id is unknown or the order is already final, true once a cancel
     * is sent.
     */
    public boolean onOrderCancelRequestBySysId(String orderSysId) {
        OrderProperty order = id2OrderProp.get(orderSysId);
        if (order == null || isFinalizedOrder(order.getOrdStatus())) {
            return false;
        }
        onOrderCancelRequest(order);
        return true;
    }

    /**
     * Cancels this user's working orders on one side of one product, either at one price level or,
     * with cancelAll, at every level.
     */
    public boolean onOrderCancelRequest(int uniqueProdId, Side side, double price, boolean cancelAll) {
        Double2ObjectRBTreeMap<Object2IntMap> priceToOrder;
        if (side == Side.BUY) {
            priceToOrder = orderBuyBook.get(uniqueProdId);
        } else {
            priceToOrder = orderSellBook.get(uniqueProdId);
        }
        // No book for the side means nothing to cancel, which counts as success.
        if (priceToOrder == null) {
            return true;
        }
        // cancel all order.
        if (cancelAll) {
            // True only if every order id in the book produced a cancel.
            boolean cancelResult = true;
            for (Object2IntMap order : priceToOrder.values()) {
                for (Object orderId : order.keySet()) {
                    // The call comes first in the && so every order is attempted even after one
                    // returns false.
                    cancelResult = onOrderCancelRequestBySysId(orderId.toString()) && cancelResult;
                }
            }
            return cancelResult;
        }
        // cancel by price
        Object2IntMap cancelPriceToOrderMap = priceToOrder.get(price);
        // A price with no level returns true; the price must match a stored key under the book's
        // comparator.
        if (cancelPriceToOrderMap == null) {
            return true;
        }
        // A snapshot of the level's sys ids is iterated, so changes to the level map during the
        // loop do not affect it; individual results are not collected and the method returns true.
        List<String> orderSysIdList = new ArrayList<>(cancelPriceToOrderMap.keySet());
        for (String orderSysId : orderSysIdList) {
            onOrderCancelRequestBySysId(orderSysId);
        }
        return true;
    }

    /**
     * Queued on orderExecutor; goes over every known order row, skipping final ones.
     */
    public void cancelAllOrder() {
        orderExecutor.execute(() -> {
            boolean isRisk = userDataManager.isRisk();
            final int userId = userDataManager.getUserId();
            for (OrderProperty orderProperty : uuid2OrderProp.values()) {
                if (isFinalizedOrder(orderProperty.getOrdStatus())) {
                    continue;
                }
                // A non-risk user cancels own orders not placed through a risk user; a risk user
                // cancels only orders whose riskUserId is their own id.
                if ((!isRisk && orderProperty.getUserId() == userId && orderProperty.getRiskUserId() == 0)
                        || (isRisk && orderProperty.getRiskUserId() != 0 && orderProperty.getRiskUserId() == userId)) {
                    onOrderCancelRequest(orderProperty.getOrderUuid());
                }
            }
        });

    }

    /**
     * Side is appended via string concatenation, matching the key used when rows are stored;
     * returns null for unknown trades.
     */
    public TransactionDetailProperty getTransactionDetail(String execId, Side side) {
        return execId2TransactionMap.get(execId + side);
    }

    /**
     * Runs on orderExecutor; moves one trade row between portfolio lists and leaves it in place in
     * the overall list.
     */
    void changeTradePortfolio(final TransactionDetailProperty transactionDetailProperty, final int newPortfolioId) {
        orderExecutor.execute(() -> {
            final int oldPortfolioId = transactionDetailProperty.getPortfolioId();
            // Setting portfolioId makes transactionPropList report an update through its
            // extractor.
            transactionDetailProperty.setPortfolioId(newPortfolioId);

            final ObservableList<TransactionDetailProperty> oldList = portfolio2TransactionMap.computeIfAbsent(oldPortfolioId,
                    k -> FXCollections.observableList(new LinkedList<>()));
            // Old and new lists are created if missing, and the row is inserted first in the new
            // one.
            oldList.remove(transactionDetailProperty);

            final ObservableList<TransactionDetailProperty> newList = portfolio2TransactionMap.computeIfAbsent(newPortfolioId,
                    k -> FXCollections.observableList(new LinkedList<>()));
            newList.add(0, transactionDetailProperty);

        });
    }

    /**
     * Fetches the user's trade details from the REST client directly, without touching the cached
     * lists.
     */
    public List<TransactionDetailDto> getTransaction() {
        return restManagement.getTransactionRestClient().findDetailList(userDataManager.getUserId());
    }

    /**
     * Fetches the previous trade adjustments for the user from the EOD REST client.
     */
    public List<TransactionDetailDto> findPrevTradeAdjustment() {
        return restManagement.getEodRestClient().findPrevTradeAdjustment(userDataManager.getUserId());
    }

    /**
     * Keeps the per-side price book in step with an order's status: NEW adds its quantity,
     * PARTIALLY_FILLED sets the remainder, and FILLED, CANCELED or REJECTED remove it, each time
     * republishing the top of book and refreshing quick orders.
     */
    private void buildOrderBook(ProductDataDto product, TransactionDetailDto execReport, OrderProperty order) {
        int uniqueProdId = product.getUniqueProdId();
        Side side = execReport.getSide();
        Double2ObjectRBTreeMap<Object2IntMap> priceBook;
        if (side == Side.BUY) {
            priceBook = orderBuyBook.get(uniqueProdId);
        } else {
            priceBook = orderSellBook.get(uniqueProdId);
        }
        // Driven by the report's status; any other status changes nothing here.
        switch (execReport.getOrdStatus()) {
            case NEW: {
                if (priceBook == null) {
                    priceBook = new Double2ObjectRBTreeMap<>(new DoubleComparator());
                    if (side == Side.BUY) {
                        orderBuyBook.put(uniqueProdId, priceBook);
                    } else {
                        orderSellBook.put(uniqueProdId, priceBook);
                    }
                }
                // Orders with price 0, such as market types zeroed at send, are never put into the
                // book, though quick orders are still refreshed.
                if (order.getPrice() > 0) {
                    Object2IntMap o = priceBook.get(order.getPrice());
                    if (o == null) {
                        o = new Object2IntArrayMap();
                        priceBook.put(order.getPrice(), o);
                    }
                    // Keyed by sys id, so a second NEW for the same order overwrites its quantity
                    // rather than adding to it.
                    o.put(order.getOrderSysId(), order.getOrderQty());

                    updateOrderBookGui(uniqueProdId, order.getPrice(), priceBook, side, true);
                }

                // Quick orders for the product are refreshed on every NEW, priced or not.
                quickOrderManager.updateQuickOrder(product.getProductId());
            }
            break;
            case PARTIALLY_FILLED: {
                if (priceBook != null && order.getPrice() > 0) {
                    Object2IntMap ordersOnMarket = priceBook.get(order.getPrice());
                    if (ordersOnMarket != null) {
                        // Remaining quantity, e.g. 500 ordered with 200 filled stores 300; the
                        // level is updated only if it already exists.
                        ordersOnMarket.put(order.getOrderSysId(), (int) (order.getOrderQty() - order.getCumQty()));
                        updateOrderBookGui(uniqueProdId, order.getPrice(), priceBook, side, true);
                    }
                }

                quickOrderManager.updateQuickOrder(product.getProductId());
            }
            break;
            case FILLED:
            case CANCELED:
            case REJECTED: {
                if (priceBook != null && order.getPrice() > 0) {
                    Object2IntMap ordersOnMarket = priceBook.get(order.getPrice());
                    if (ordersOnMarket != null) {
                        // Removes by the report's sys id, and drops the price level once its last
                        // order is gone.
                        ordersOnMarket.remove(execReport.getOrderSysId());
                        if (ordersOnMarket.size() == 0) {
                            priceBook.remove(order.getPrice());
                        }
                    }
                    // The top of book is republished even when the level was not found, so it
                    // reflects the book as it now stands.
                    updateOrderBookGui(uniqueProdId, order.getPrice(), priceBook, side, false);
                }

                quickOrderManager.updateQuickOrder(product.getProductId());
            }
            break;
        }
    }

    /**
     * update gui only when top of price book need to be updated.
     *
     * @param uniqueProdId
     * @param price
     * @param priceBook
     * @param side
     * @param active       true for add/partial fill, false for filled/cancelled.
     */
    private void updateOrderBookGui(int uniqueProdId, double price, Double2ObjectRBTreeMap<Object2IntMap> priceBook, Side side, boolean active) {

        // When active, the top changes only if the touched price is the best level; using the
        // comparator's order, the buy side's best is the last key and the sell side's the first.
        if (active) {
            // add order, if price == bestbid/ask update top of book.
            double firstLevelPrice = (side == Side.BUY) ? priceBook.lastDoubleKey() : priceBook.firstDoubleKey();
            // E.g. buy levels 10.0 and 10.5: adding at 10.0 publishes nothing, adding at 10.5
            // publishes 10.5 with the level's total.
            if (price == firstLevelPrice) {
                // Total is the sum of remaining quantities at that level, e.g. orders of 300 and
                // 200 give 500.
                int totalQty = 0;
                Object2IntMap ordersOnMarket = priceBook.get(firstLevelPrice);
                for (int quantity : ordersOnMarket.values()) {
                    totalQty += quantity;
                }
                onOrderBookUpdate(uniqueProdId, side, firstLevelPrice, totalQty);
            }
        } else {
            //remove order
            if (priceBook.isEmpty()) {
                // An empty side is published as price NaN and size 0.
                onOrderBookUpdate(uniqueProdId, side, Double.NaN, 0);
            } else {
                double firstLevelPrice = (side == Side.BUY) ? priceBook.lastDoubleKey() : priceBook.firstDoubleKey();
                int totalQty = 0;
                Object2IntMap ordersOnMarket = priceBook.get(firstLevelPrice);
                for (int quantity : ordersOnMarket.values()) {
                    totalQty += quantity;
                }
                onOrderBookUpdate(uniqueProdId, side, firstLevelPrice, totalQty);
            }
        }
    }

    /**
     * Public so top-of-book values can be pushed from outside as well; the property is created for
     * the product if none exists yet.
     */
    public void onOrderBookUpdate(int uniqueProdId, Side side, double firstLevelPrice, int total) {
        if (logger.isDebugEnabled()) {
            logger.debug("OrderBook update:{} {} {} {}", uniqueProdId, side, firstLevelPrice, total);
        }
        // Bid fields are written for BUY, ask fields for any other side.
        OrderBookProperty orderBookProperty = orderBooks.get(uniqueProdId);
        if (orderBookProperty == null) {
            orderBookProperty = new OrderBookProperty();
            orderBooks.put(uniqueProdId, orderBookProperty);
        }
        if (side == Side.BUY) {
            orderBookProperty.setBidPrice(firstLevelPrice);
            orderBookProperty.setBidSize(total);
        } else {
            orderBookProperty.setAskPrice(firstLevelPrice);
            orderBookProperty.setAskSize(total);
        }
    }

    /**
     * Returns the same property object each time for a product, creating it on first request;
     * returns null when the product is unknown.
     */
    public OrderBookProperty getOrderBook(String productId) {
        ProductDataDto productData = InstrumentManager.getInstrument(productId);

        if (productData != null) {
            OrderBookProperty orderBookProperty = orderBooks.get(productData.getUniqueProdId());
            if (orderBookProperty == null) {
                orderBookProperty = new OrderBookProperty();
                orderBooks.put(productData.getUniqueProdId(), orderBookProperty);
            }
            return orderBookProperty;
        } else {
            logger.info("TopOfBook productId {} was not in the trading list when construct TStructure.", productId);
        }
        return null;
    }

    /**
     * Returns the live book, not a copy; changes made through it are visible to this class.
     */
    public Int2ObjectMap<Double2ObjectRBTreeMap<Object2IntMap>> getOrderBuyBook() {
        return orderBuyBook;
    }

    /**
     * Returns the live sell book, keyed the same way as the buy book.
     */
    public Int2ObjectMap<Double2ObjectRBTreeMap<Object2IntMap>> getOrderSellBook() {
        return orderSellBook;
    }
}
