// Stand-in backend: the REST side of the admin daemon (DATA_CENTER) and of the trading engine
// (STRATEGY). It serves every method of the REST clients of stubs/common (rest.* and
// service.product.InstrumentHttpClient): POST /<service>/<method> with the arguments as a JSON
// array and the login token in the "token" header, answered with the JSON of the result, from the
// store. Actions that the clients hear of on the gateway are pushed through Push. The trading
// engine keeps the strategies' settings and running state only: a started quote, market maker or
// hedge places no quote, response or hedge order.
package com.dalvadex.stubserver.rest;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import org.agrona.concurrent.UnsafeBuffer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.dalvadex.common.messages.AccountType;
import com.dalvadex.common.messages.AlarmEncoder;
import com.dalvadex.common.messages.BooleanType;
import com.dalvadex.common.messages.EodNotifyEncoder;
import com.dalvadex.common.messages.ExecType;
import com.dalvadex.common.messages.MessageHeaderEncoder;
import com.dalvadex.common.messages.MicCode;
import com.dalvadex.common.messages.OrdStatus;
import com.dalvadex.common.messages.OrdType;
import com.dalvadex.common.messages.PositionDifferenceNotifyEncoder;
import com.dalvadex.common.messages.PositionEffect;
import com.dalvadex.common.messages.PutOrCall;
import com.dalvadex.common.messages.SettlementPriceNotifyEncoder;
import com.dalvadex.common.messages.Side;
import com.dalvadex.common.messages.StrategyInfoEncoder;
import com.dalvadex.common.messages.StrategyOptionInfoEncoder;
import com.dalvadex.common.messages.StrategyType;
import com.dalvadex.common.messages.TradePortfolioChangeEncoder;
import com.dalvadex.common.messages.UserTradeProductUpdateEncoder;
import com.dalvadex.common.messages.VolatilityType;
import com.dalvadex.common.model.constant.DeltaSettingType;
import com.dalvadex.common.model.constant.SystemLogType;
import com.dalvadex.common.model.constant.UserOperationType;
import com.dalvadex.common.model.dto.AutoFittingLimitDto;
import com.dalvadex.common.model.dto.ChangePasswordDto;
import com.dalvadex.common.model.dto.DeltaSettingDto;
import com.dalvadex.common.model.dto.MarkDto;
import com.dalvadex.common.model.dto.MarketMarkingObligationDto;
import com.dalvadex.common.model.dto.PortfolioDto;
import com.dalvadex.common.model.dto.PortfolioRiskDto;
import com.dalvadex.common.model.dto.PositionDto;
import com.dalvadex.common.model.dto.PricingDto;
import com.dalvadex.common.model.dto.RiskOrder;
import com.dalvadex.common.model.dto.SettlementDataDto;
import com.dalvadex.common.model.dto.StrategyDto;
import com.dalvadex.common.model.dto.StrategyOptionDto;
import com.dalvadex.common.model.dto.TimeSettingDto;
import com.dalvadex.common.model.dto.TransactionDetailDto;
import com.dalvadex.common.model.dto.UserTradeConfigDto;
import com.dalvadex.common.model.rest.RestResponse;
import com.dalvadex.common.model.rest.RestResponseObject;
import com.dalvadex.common.util.concurrent.NamedThreadFactory;
import com.dalvadex.stubserver.Push;
import com.dalvadex.stubserver.store.Store;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class RestServer {

    private static final Logger logger = LoggerFactory.getLogger(RestServer.class);

    private static final String TOKEN_HEADER = "token";

    private final Store store;

    private final Push push;

    private final ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final Map<String, Handler> handlers = new LinkedHashMap<>();

    private HttpServer server;

    private BiConsumer<String, Boolean> serviceSwitch = (service, up) -> { };

    /**
     * One REST method: computes the result from the call's arguments and the store.
     */
    private interface Handler {
        Object handle(Call call) throws Exception;
    }

    /**
     * A request: its JSON arguments, the user of its token, and what to push once the store is
     * released.
     */
    private final class Call {
        private final JsonNode arguments;
        private final Store.User caller;
        private final List<Runnable> pushes = new ArrayList<>();

        private Call(JsonNode arguments, Store.User caller) {
            this.arguments = arguments;
            this.caller = caller;
        }

        private int i(int index) {
            return arguments.path(index).asInt();
        }

        private double d(int index) {
            return arguments.path(index).asDouble();
        }

        private boolean b(int index) {
            return arguments.path(index).asBoolean();
        }

        private String s(int index) {
            JsonNode node = arguments.path(index);
            return node.isNull() || node.isMissingNode() ? null : node.asText();
        }

        private <T> T get(int index, Class<T> type) {
            return mapper.convertValue(arguments.path(index), type);
        }

        private <T> List<T> list(int index, Class<T> type) {
            JavaType listType = mapper.getTypeFactory().constructCollectionType(List.class, type);
            List<T> result = mapper.convertValue(arguments.path(index), listType);
            return result == null ? new ArrayList<>() : result;
        }

        /**
         * The user id an argument names, or the caller's when it names none.
         */
        private int userOr(int userId) {
            return userId != 0 ? userId : caller.getUserId();
        }
    }

    public RestServer(Store store, Push push) {
        this.store = store;
        this.push = push;
        registerConfiguration();
        registerEod();
        registerMonitor();
        registerPricing();
        registerSystem();
        registerTradingEngine();
        registerTransaction();
        registerUserGroup();
        registerVolatility();
        registerInstrument();
    }

    /**
     * Listens on the loopback address; port 0 picks a free port. Returns the bound port.
     */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::serve);
        server.setExecutor(Executors.newCachedThreadPool(new NamedThreadFactory("rest-" + server.getAddress().getPort(), true)));
        server.start();
        return server.getAddress().getPort();
    }

    /**
     * What the operator's switch does to a service besides its status: (service, up).
     */
    public void onServiceSwitch(BiConsumer<String, Boolean> serviceSwitch) {
        this.serviceSwitch = serviceSwitch;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] body;
        Call call = null;
        try (InputStream in = exchange.getRequestBody()) {
            Handler handler = handlers.get(exchange.getRequestURI().getPath());
            Store.User caller = store.userOfToken(exchange.getRequestHeaders().getFirst(TOKEN_HEADER));
            if (handler == null) {
                status = 404;
                body = ("No REST method " + exchange.getRequestURI().getPath()).getBytes();
            } else if (caller == null && !exchange.getRequestURI().getPath().startsWith("/admin/")) {
                status = 401;
                body = "Unknown or missing login token".getBytes();
            } else {
                call = new Call(mapper.readTree(in), caller);
                synchronized (store) {
                    body = mapper.writeValueAsBytes(handler.handle(call));
                }
            }
        } catch (Exception e) {
            logger.error("REST {} failed", exchange.getRequestURI(), e);
            status = 500;
            body = String.valueOf(e).getBytes();
        }
        exchange.getResponseHeaders().set("Content-Type", status == 200 ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        if (call != null && status == 200) {
            for (Runnable pushed : call.pushes) {
                try {
                    pushed.run();
                } catch (RuntimeException e) {
                    logger.error("Push after {} failed", exchange.getRequestURI(), e);
                }
            }
        }
    }

    private static RestResponse ok(String result) {
        return new RestResponse(true, result);
    }

    private static RestResponse fail(String reason) {
        return new RestResponse(false, reason);
    }

    private static <T> RestResponseObject<T> answer(boolean success, String message, T data) {
        RestResponseObject<T> response = new RestResponseObject<>();
        response.setSuccess(success);
        response.setMessage(message);
        response.setData(data);
        return response;
    }

    // ---------------------------------------------------------------- pushes (SBE, header first)

    private static final int HEADER_LENGTH = MessageHeaderEncoder.ENCODED_LENGTH;

    private static UnsafeBuffer header(int blockLength, int templateId, int schemaId, int version, int userId) {
        UnsafeBuffer buffer = new UnsafeBuffer(new byte[HEADER_LENGTH + blockLength]);
        new MessageHeaderEncoder().wrap(buffer, 0).blockLength(blockLength).templateId(templateId).schemaId(schemaId).version(version).userId(userId);
        return buffer;
    }

    private void toUser(Call call, int userId, UnsafeBuffer buffer) {
        call.pushes.add(() -> push.toUser(userId, buffer, 0, buffer.capacity()));
    }

    private void toAll(Call call, UnsafeBuffer buffer) {
        call.pushes.add(() -> push.toAll(buffer, 0, buffer.capacity()));
    }

    private void positionsChanged(Call call, Collection<PositionDto> positions) {
        List<PositionDto> changed = positions.stream().filter(p -> p != null).collect(Collectors.toList());
        call.pushes.add(() -> changed.forEach(push::positionChanged));
    }

    private void strategyInfo(Call call, StrategyDto strategy, boolean running) {
        StrategyInfoEncoder encoder = new StrategyInfoEncoder();
        UnsafeBuffer buffer = header(encoder.sbeBlockLength(), encoder.sbeTemplateId(), encoder.sbeSchemaId(), encoder.sbeSchemaVersion(),
                strategy.getUserId());
        encoder.wrap(buffer, HEADER_LENGTH).userID(strategy.getUserId()).portfolioID(strategy.getPortfolioId()).strategyID(strategy.getStrategyId())
                .isRunning(running ? BooleanType.FIX_TRUE : BooleanType.FIX_FALSE);
        toUser(call, strategy.getUserId(), buffer);
    }

    private static BooleanType flag(boolean value) {
        return value ? BooleanType.FIX_TRUE : BooleanType.FIX_FALSE;
    }

    private void strategyOptionInfo(Call call, StrategyOptionDto option) {
        StrategyOptionInfoEncoder encoder = new StrategyOptionInfoEncoder();
        UnsafeBuffer buffer = header(encoder.sbeBlockLength(), encoder.sbeTemplateId(), encoder.sbeSchemaId(), encoder.sbeSchemaVersion(),
                option.getUserId());
        encoder.wrap(buffer, HEADER_LENGTH).strategyID(option.getStrategyId()).parentID(option.getParentId()).productID(option.getProductId())
                .bidEnable(flag(option.isBidEnable())).askEnable(flag(option.isAskEnable())).bidQty(option.getBidQty()).askQty(option.getAskQty())
                .hungProtect(flag(option.isHungProtect())).closePosition(flag(option.isClosePosition())).userID(option.getUserId())
                .portfolioID(option.getPortfolioId()).bidTradedCount(option.getBidTradedCount()).askTradedCount(option.getAskTradedCount())
                .canceledCount(option.getCanceledCount()).rfqCount(option.getRfqCount()).tick(option.getTick()).rfqEnable(flag(option.isRfqEnable()))
                .spread(option.getSpread()).quoteOffset(option.getOffset()).bidTradedCountTotal(option.getBidTradedCountTotal())
                .askTradedCountTotal(option.getAskTradedCountTotal()).fdQty(option.getFdQty()).rspRfqEnable(flag(option.isRspRfqEnable()))
                .rspRfqCount(option.getRspRfqCount()).marketRfqCount(option.getMarketRfqCount()).tradedCntLimit(option.getTradedCntLimit())
                .exQt(flag(option.isExQt())).exSprTk(option.getExSprTk()).opTk(option.getOpTk()).opBidEnable(flag(option.isOpBidEnable()))
                .opAskEnable(flag(option.isOpAskEnable())).peg(flag(option.isPegEnable())).pegRatio(option.getPegRatio())
                .pegOffsetTk(option.getPegOffsetTk()).pegRangeTk(option.getPegRangeTk());
        toUser(call, option.getUserId(), buffer);
    }

    private void eodNotify(Call call, boolean result, int recordDate) {
        EodNotifyEncoder encoder = new EodNotifyEncoder();
        UnsafeBuffer buffer = header(encoder.sbeBlockLength(), encoder.sbeTemplateId(), encoder.sbeSchemaId(), encoder.sbeSchemaVersion(), 0);
        encoder.wrap(buffer, HEADER_LENGTH).result(flag(result)).recordDate(recordDate);
        toAll(call, buffer);
    }

    private void alarm(Call call, int userId, String text) {
        AlarmEncoder encoder = new AlarmEncoder();
        UnsafeBuffer buffer = header(encoder.sbeBlockLength(), encoder.sbeTemplateId(), encoder.sbeSchemaId(), encoder.sbeSchemaVersion(), userId);
        encoder.wrap(buffer, HEADER_LENGTH).text(text).time(System.currentTimeMillis());
        toUser(call, userId, buffer);
    }

    private void userTradeProductUpdate(Call call, int userId) {
        UserTradeProductUpdateEncoder encoder = new UserTradeProductUpdateEncoder();
        UnsafeBuffer buffer = header(encoder.sbeBlockLength(), encoder.sbeTemplateId(), encoder.sbeSchemaId(), encoder.sbeSchemaVersion(), userId);
        encoder.wrap(buffer, HEADER_LENGTH).userID(userId).tradeProduct(store.tradeProduct(userId));
        toUser(call, userId, buffer);
    }

    // ---------------------------------------------------------------- /config (ConfigurationRestClient)

    private void registerConfiguration() {
        handlers.put("/config/getAllConfigFieldLimits", call -> store.configFieldLimits());
        handlers.put("/config/findOption2FutureMapping", call -> store.option2FutureMapping());
        handlers.put("/config/findCanceledCountLimit", call -> store.canceledCountLimit());
        handlers.put("/config/getAllMMObligation", call -> store.obligations());
        handlers.put("/config/getSystemVersion", call -> store.systemVersion());
        handlers.put("/config/tradeConfig", call -> store.tradeConfig());
        handlers.put("/config/clientConfig", call -> store.clientConfig());
        handlers.put("/config/getUnderlyingTradeTime", call -> store.underlyingTradeTimes());
        handlers.put("/config/saveObligation", call -> {
            MarketMarkingObligationDto obligation = call.get(0, MarketMarkingObligationDto.class);
            if (isEmpty(obligation.getExchange()) || isEmpty(obligation.getUnderlying()) || isEmpty(obligation.getProfile())) {
                return fail("Exchange, underlying and profile are required");
            }
            store.saveObligation(obligation);
            return ok(obligation.getProfile());
        });
        handlers.put("/config/removeObligation", call -> store.removeObligation(call.s(1), call.s(2), call.s(3))
                ? ok(call.s(3)) : fail("No obligation profile " + call.s(3) + " for " + call.s(2)));
        handlers.put("/config/checkAuctionTradeTime", call -> store.exchangesOutOfAuction(LocalTime.now()));
        handlers.put("/config/getAuctionTradeTime", call -> store.auctionTradeTimes());
        handlers.put("/config/getDceSettleDataDownloadLink", call -> store.dceSettleDataDownloadLink());
        handlers.put("/config/marketDataIsReplay", call -> store.marketDataReplay());
        handlers.put("/config/getDefaultStopOrderTime", call -> store.defaultStopOrderTime());
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    // ---------------------------------------------------------------- /eod (EodRestClient)

    private void registerEod() {
        handlers.put("/eod/getPrevTradingDayPosition", call -> {
            Map<Integer, Map<String, PositionDto>> result = new LinkedHashMap<>();
            for (PositionDto position : store.prevPositions(call.caller.getUserId())) {
                result.computeIfAbsent(position.getPortfolioId(), k -> new LinkedHashMap<>()).put(position.getProductId(), position);
            }
            return result;
        });
        handlers.put("/eod/saveTradeAdjustment", call -> {
            List<TransactionDetailDto> adjustments = call.list(0, TransactionDetailDto.class);
            List<PositionDto> changed = store.saveTradeAdjustment(adjustments, call.i(1));
            if (changed == null) {
                return false;
            }
            if (call.i(1) == 0 || call.i(1) == store.recordDate()) {
                call.pushes.add(() -> adjustments.forEach(push::executionReport));
            }
            positionsChanged(call, changed);
            return true;
        });
        handlers.put("/eod/findPrevTradeAdjustment", call -> store.prevAdjustments(call.userOr(call.i(0))));
        handlers.put("/eod/getAndSaveProductSettlePrice", call -> {
            int recordDate = call.i(0);
            Set<MicCode> failed = store.takeSettlePrices(recordDate);
            SettlementPriceNotifyEncoder encoder = new SettlementPriceNotifyEncoder();
            UnsafeBuffer buffer = header(encoder.sbeBlockLength(), encoder.sbeTemplateId(), encoder.sbeSchemaId(), encoder.sbeSchemaVersion(), 0);
            encoder.wrap(buffer, HEADER_LENGTH).recordDate(recordDate).success(flag(failed.isEmpty()))
                    .failMicCode(failed.stream().map(MicCode::name).collect(Collectors.joining("-")));
            toAll(call, buffer);
            return failed;
        });
        handlers.put("/eod/isEodTime", call -> store.isEodTime(LocalTime.now()));
        handlers.put("/eod/isTradeTime", call -> store.isTradeTime(LocalDate.now(), LocalTime.now()));
        handlers.put("/eod/getEodTimeStr", call -> store.eodTimeText());
        handlers.put("/eod/settle", call -> {
            int settled = store.settle();
            eodNotify(call, true, settled);
            positionsChanged(call, store.positions(0));
            return true;
        });
        handlers.put("/eod/settleByPrevRecordDate", call -> {
            List<PositionDto> changed = store.settlePrevRecordDate();
            eodNotify(call, true, store.prevTradingDay());
            positionsChanged(call, changed);
            return true;
        });
        handlers.put("/eod/getPrevTradingDay", call -> store.prevTradingDay());
        handlers.put("/eod/importSettleData", call -> {
            List<SettlementDataDto> data = call.list(1, SettlementDataDto.class);
            String error = store.importSettleData(call.i(0), data);
            return error == null ? ok(String.valueOf(data.size())) : fail(error);
        });
    }

    // ---------------------------------------------------------------- /monitor (MonitorRestClient)

    private void registerMonitor() {
        handlers.put("/monitor/queryPositionDiff", call -> {
            for (Map.Entry<String, int[]> entry : store.positionDifferences().entrySet()) {
                PositionDifferenceNotifyEncoder encoder = new PositionDifferenceNotifyEncoder();
                UnsafeBuffer buffer = header(encoder.sbeBlockLength(), encoder.sbeTemplateId(), encoder.sbeSchemaId(), encoder.sbeSchemaVersion(),
                        call.caller.getUserId());
                int[] row = entry.getValue();
                encoder.wrap(buffer, HEADER_LENGTH).productID(entry.getKey()).exchangeLongPosition(row[0]).exchangeShortPosition(row[1])
                        .systemLongPosition(row[2]).systemShortPosition(row[3]);
                toUser(call, call.caller.getUserId(), buffer);
            }
            return null;
        });
        handlers.put("/monitor/queryAllStatus", call -> store.serviceStatuses());
        // The operator's switch, taken without a login token: ["MARKET_DATA", 0] takes that service
        // down (the monitor shows it down, a TCP service stops listening), ["MARKET_DATA", 1] brings it
        // back up.
        handlers.put("/admin/service", call -> {
            boolean known = store.serviceStatus(call.s(0), call.i(1));
            if (known) {
                call.pushes.add(() -> serviceSwitch.accept(call.s(0), call.i(1) == 1));
            }
            return known;
        });
    }

    // ---------------------------------------------------------------- /pricing (PricingRestClient)

    private void registerPricing() {
        handlers.put("/pricing/autoFittingLimitQuery", call -> store.autoFittingLimits(call.userOr(call.i(0))));
        handlers.put("/pricing/pricingQuery", call -> store.pricings(call.userOr(call.i(0))));
        handlers.put("/pricing/markQuery", call -> store.marks(call.userOr(call.i(0))));
        handlers.put("/pricing/savePricing", call -> {
            PricingDto pricing = call.get(0, PricingDto.class);
            pricing.setUserId(call.userOr(pricing.getUserId()));
            // the result "true" tells the client that the saved pricing is now the one in force
            return store.savePricing(pricing, call.b(1)) ? ok("true") : fail("A newer pricing of " + pricing.getContract() + " was saved");
        });
        handlers.put("/pricing/saveAutoFittingLimit", call -> {
            AutoFittingLimitDto limit = call.get(0, AutoFittingLimitDto.class);
            limit.setUserId(call.userOr(limit.getUserId()));
            store.saveAutoFittingLimit(limit);
            return ok(limit.getContract());
        });
        handlers.put("/pricing/saveMark", call -> {
            MarkDto mark = call.get(0, MarkDto.class);
            mark.setUserId(call.userOr(mark.getUserId()));
            store.saveMark(mark);
            // the client shows the saved mark's update time
            return ok(LocalDateTime.ofInstant(mark.getUpdateTime().toInstant(), ZoneId.systemDefault())
                    .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        });
        handlers.put("/pricing/wingModelSnapshot", call -> {
            store.wingModelSnapshot(call.userOr(call.i(0)), call.s(1), call.s(2), call.s(3), call.i(4));
            return null;
        });
    }

    // ---------------------------------------------------------------- /system (SystemRestClient)

    private void registerSystem() {
        handlers.put("/system/addUserOperationLog", call -> {
            logger.info("User operation: user {} ({}) {} mac {} ip {} version {} language {}", call.i(0), call.s(1),
                    call.get(2, UserOperationType.class), call.s(3), call.s(4), call.s(5), call.s(6));
            return null;
        });
        handlers.put("/system/addLog", call -> {
            logger.info("Client log of user {} [{}]: {}", call.i(0), call.get(1, SystemLogType.class), call.s(2));
            return null;
        });
        handlers.put("/system/getUserOperationLogExpireTime", call -> store.userOperationLogExpireMinutes());
    }

    // ---------------------------------------------------------------- /engine (TradingEngineRestClient)

    private void registerTradingEngine() {
        handlers.put("/engine/getTodayTradePosition", call -> {
            Map<Integer, Map<Integer, PositionDto>> result = new LinkedHashMap<>();
            for (PositionDto position : store.positions(call.caller.getUserId())) {
                result.computeIfAbsent(position.getPortfolioId(), k -> new LinkedHashMap<>()).put(position.getUniqueProdId(), position);
            }
            return result;
        });
        handlers.put("/engine/queryUnderlying", call -> store.strategyUnderlyings(call.i(0), call.userOr(call.i(1))));
        handlers.put("/engine/queryStrategyByContract", call -> store.findStrategy(call.userOr(call.i(0)), call.get(1, StrategyType.class),
                call.s(2), call.s(3), call.s(4), call.i(5)));
        handlers.put("/engine/queryStrategyByPortfolio", call -> store.findStrategy(call.userOr(call.i(0)), call.get(1, StrategyType.class), call.i(2)));
        handlers.put("/engine/saveStrategy", call -> {
            StrategyDto strategy = call.get(0, StrategyDto.class);
            strategy.setUserId(call.userOr(strategy.getUserId()));
            int strategyId = store.saveStrategy(strategy);
            if (strategyId == 0) {
                return answer(false, "unauthorized", 0);
            }
            strategyInfo(call, strategy, store.isRunning(strategyId));
            return answer(true, null, strategyId);
        });
        handlers.put("/engine/saveStrategyOption", call -> saveOptions(call, List.of(call.get(0, StrategyOptionDto.class))));
        handlers.put("/engine/saveBatchStrategyOption", call -> saveOptions(call, call.list(0, StrategyOptionDto.class)));
        handlers.put("/engine/portfolioCanDelete", call -> answer(true, null, store.portfolioCanDelete(call.i(0))));
        handlers.put("/engine/start", call -> run(call, true));
        handlers.put("/engine/stop", call -> run(call, false));
        handlers.put("/engine/refreshTradedCount", call -> {
            List<StrategyOptionDto> options = store.refreshTradedCount(call.i(0), call.userOr(call.i(1)));
            if (options == null) {
                return answer(false, "No strategy " + call.i(0) + " of the user", 0);
            }
            options.forEach(option -> strategyOptionInfo(call, option));
            return answer(true, null, options.size());
        });
        handlers.put("/engine/getPositionAccount", call -> store.accountPositions());
        handlers.put("/engine/sendRiskOrder", call -> {
            List<RiskOrder> orders = call.list(0, RiskOrder.class);
            List<Integer> refused = new ArrayList<>();
            for (RiskOrder order : orders) {
                PortfolioDto portfolio = store.portfolio(order.getPortfolioId());
                if (store.user(order.getUserId()) == null || portfolio == null || portfolio.getUserId() != order.getUserId()
                        || store.instrument(order.getProductId()) == null || order.getOrderQty() <= 0) {
                    refused.add(order.getIndex());
                }
            }
            if (!refused.isEmpty()) {
                return answer(false, "ToUserPortfolioIsEmpty", refused);
            }
            String riskUser = call.caller.getUserName();
            for (RiskOrder order : orders) {
                call.pushes.add(() -> push.order(order.getUserId(), order.getPortfolioId(), order.getProductId(), order.getSide(), order.getPrice(),
                        order.getOrderQty(), order.getOrdType() != null ? order.getOrdType() : OrdType.LIMIT_ORDER, order.getPositionEffect(),
                        order.getAccount(), order.getAccountType() != null ? AccountType.valueOf(order.getAccountType()) : null,
                        order.getStrategyType() != null ? order.getStrategyType() : StrategyType.CLOSE_LOCK_POSITION));
                alarm(call, order.getUserId(), "Risk order by " + riskUser + ": " + order.getSide() + " " + order.getOrderQty() + " "
                        + order.getProductId() + " " + order.getPositionEffect());
            }
            return answer(true, null, new ArrayList<Integer>());
        });
    }

    private RestResponse saveOptions(Call call, List<StrategyOptionDto> options) {
        List<StrategyOptionDto> saved = new ArrayList<>();
        for (StrategyOptionDto option : options) {
            StrategyDto strategy = store.strategy(option.getStrategyId());
            if (strategy == null || strategy.getUserId() != call.caller.getUserId()) {
                return fail("No strategy " + option.getStrategyId() + " of the user");
            }
        }
        for (StrategyOptionDto option : options) {
            saved.add(store.saveStrategyOption(option));
        }
        saved.forEach(option -> strategyOptionInfo(call, option));
        return ok(String.valueOf(saved.size()));
    }

    private RestResponseObject<Integer> run(Call call, boolean running) {
        int strategyId = call.i(0);
        if (!store.setRunning(strategyId, call.userOr(call.i(1)), running)) {
            return answer(false, "No strategy " + strategyId + " of the user", 0);
        }
        strategyInfo(call, store.strategy(strategyId), running);
        return answer(true, null, strategyId);
    }

    // ---------------------------------------------------------------- /transaction (TransactionRestClient)

    private void registerTransaction() {
        handlers.put("/transaction/getDeltaSettings", call -> store.deltaSetting(call.userOr(call.i(0)), call.get(1, DeltaSettingType.class),
                call.s(2), call.s(3), call.s(4), call.i(5)));
        handlers.put("/transaction/changeTradePortfolio", call -> {
            String execId = call.s(0);
            int portfolioId = call.i(1);
            Side side = call.get(2, Side.class);
            List<PositionDto> changed = new ArrayList<>();
            TransactionDetailDto trade = store.moveTrade(execId, side, portfolioId, call.userOr(call.i(3)), changed);
            if (trade == null) {
                return fail("No trade " + execId + " that can move to portfolio " + portfolioId);
            }
            TradePortfolioChangeEncoder encoder = new TradePortfolioChangeEncoder();
            UnsafeBuffer buffer = header(encoder.sbeBlockLength(), encoder.sbeTemplateId(), encoder.sbeSchemaId(), encoder.sbeSchemaVersion(),
                    trade.getUserId());
            encoder.wrap(buffer, HEADER_LENGTH).newPortfolioID(portfolioId).execID(execId).side(side);
            toUser(call, trade.getUserId(), buffer);
            positionsChanged(call, changed);
            return ok(execId);
        });
        handlers.put("/transaction/findDetailList", call -> store.transactions(call.userOr(call.i(0))));
        handlers.put("/transaction/saveDeltaSettings", call -> {
            DeltaSettingDto setting = call.get(0, DeltaSettingDto.class);
            setting.setUserId(call.userOr(setting.getUserId()));
            store.saveDeltaSetting(setting);
            return ok(String.valueOf(setting.getType()));
        });
    }

    // ---------------------------------------------------------------- /user (UserGroupRestClient)

    private void registerUserGroup() {
        handlers.put("/user/getAllTradeUsers", call -> store.tradeUsers());
        handlers.put("/user/queryTradeProduct", call -> store.tradeConfigs(call.i(0)));
        handlers.put("/user/getPortfolio", call -> store.portfolios(call.userOr(call.i(0))));
        handlers.put("/user/getPortfolioRisk", call -> store.portfolioRisks(call.userOr(call.i(0))));
        handlers.put("/user/newPortfolio", call -> store.newPortfolio(call.userOr(call.i(0)), call.s(1)));
        handlers.put("/user/updatePortfolio", call -> {
            String error = store.renamePortfolio(call.userOr(call.i(0)), call.i(1), call.s(2));
            return error == null ? ok(call.s(2)) : fail(error);
        });
        handlers.put("/user/deletePortfolio", call -> {
            String error = store.deletePortfolio(call.userOr(call.i(0)), call.i(1));
            return error == null ? ok(String.valueOf(call.i(1))) : fail(error);
        });
        handlers.put("/user/savePortfolioRisk", call -> store.savePortfolioRisk(call.userOr(call.i(0)), call.get(1, PortfolioRiskDto.class))
                ? ok(null) : fail("Unknown portfolio"));
        handlers.put("/user/saveBatchPortfolioRisk", call -> {
            List<PortfolioRiskDto> risks = call.list(1, PortfolioRiskDto.class);
            for (PortfolioRiskDto risk : risks) {
                if (!store.savePortfolioRisk(call.userOr(call.i(0)), risk)) {
                    return fail("Unknown portfolio " + risk.getPortfolioId());
                }
            }
            return ok(String.valueOf(risks.size()));
        });
        handlers.put("/user/saveTradeProduct", call -> {
            int userId = call.i(0);
            if (!call.caller.isRisk()) {
                return fail("Only a risk user changes trade products");
            }
            if (store.user(userId) == null) {
                return fail("Unknown user " + userId);
            }
            for (int changed : store.saveTradeConfigs(userId, call.list(1, UserTradeConfigDto.class))) {
                userTradeProductUpdate(call, changed);
            }
            return ok(store.tradeProduct(userId));
        });
        handlers.put("/user/saveBooking", call -> {
            TransactionDetailDto booking = call.get(1, TransactionDetailDto.class);
            booking.setUserId(booking.getUserId() != 0 ? booking.getUserId() : call.userOr(call.i(0)));
            if (store.instrument(booking.getProductId()) == null || booking.getTradeQty() <= 0 || booking.getSide() == null) {
                return fail("A booking needs a known product, a side and a quantity");
            }
            PortfolioDto portfolio = store.portfolio(booking.getPortfolioId());
            if (portfolio == null || portfolio.getUserId() != booking.getUserId()) {
                booking.setPortfolioId(store.defaultPortfolio(booking.getUserId(), booking.getProductId()));
            }
            booking.setOrderId(store.nextOrderId());
            booking.setExecId(store.nextExecId());
            booking.setExecType(ExecType.TRADE);
            booking.setOrdStatus(OrdStatus.FILLED);
            if (booking.getStrategyType() == null) {
                booking.setStrategyType(StrategyType.Manual);
            }
            if (booking.getPositionEffect() == null) {
                booking.setPositionEffect(PositionEffect.OPEN);
            }
            PositionDto position = store.recordExecution(booking);
            call.pushes.add(() -> push.executionReport(booking));
            positionsChanged(call, List.of(position));
            return ok(booking.getExecId());
        });
        handlers.put("/user/stopAllStrategy", call -> {
            for (StrategyDto strategy : store.stopAllStrategies(call.userOr(call.i(0)))) {
                strategyInfo(call, strategy, false);
            }
            return null;
        });
        handlers.put("/user/createTradeUser", call -> {
            String userName = call.s(1);
            if (!call.caller.isRisk()) {
                return fail("Only a risk user creates users");
            }
            if (isEmpty(userName)) {
                return fail("A user name is required");
            }
            int userId = store.createTradeUser(userName);
            return userId > 0 ? ok(String.valueOf(userId)) : fail("User " + userName + " exists");
        });
        handlers.put("/user/deleteTradeUser", call -> {
            if (!call.caller.isRisk()) {
                return fail("Only a risk user deletes users");
            }
            return store.deleteTradeUser(call.i(1)) ? ok(String.valueOf(call.i(1))) : fail("No trade user " + call.i(1));
        });
        handlers.put("/user/updateMarginRatioAdjustment", call -> store.updateMarginRatioAdjustment(call.userOr(call.i(0)), call.d(1))
                ? ok(String.valueOf(call.d(1))) : fail("Unknown user"));
        handlers.put("/user/updateUserPwd", call -> {
            ChangePasswordDto change = call.get(0, ChangePasswordDto.class);
            // the client shows a failure's result as a bundle key
            return store.changePassword(call.userOr(change.getUserId()), change.getOldPassword(), change.getNewPassword())
                    ? ok("success") : fail("password.old.wrong");
        });
        handlers.put("/user/getTimeSettings", call -> store.timeSettings(call.i(0)));
        handlers.put("/user/saveTimeSetting", call -> {
            store.saveTimeSetting(call.get(0, TimeSettingDto.class));
            return null;
        });
    }

    // ---------------------------------------------------------------- /volatility (VolatilityRestClient)

    private void registerVolatility() {
        handlers.put("/volatility/volUpdate", call -> {
            store.saveVolatility(call.get(0, VolatilityType.class), call.userOr(call.i(1)), call.s(2), Integer.parseInt(call.s(3)),
                    call.get(4, PutOrCall.class).value(), call.s(5));
            return null;
        });
        handlers.put("/volatility/volQuery", call -> store.volatility(call.get(0, VolatilityType.class), call.userOr(call.i(1)), call.s(2),
                call.i(3), call.i(4)));
    }

    // ---------------------------------------------------------------- /instrument (InstrumentHttpClient)

    private void registerInstrument() {
        handlers.put("/instrument/queryProductData", call -> store.instruments());
        handlers.put("/instrument/queryRecordDate", call -> String.valueOf(store.recordDate()));
    }
}
