// Stand-in backend: the in-memory store behind the admin daemon, the trading engine and the
// gateway stand-ins. It starts from the data file /stub-data.json; saves change only the running
// store. Every public method holds the store's lock.
package com.dalvadex.stubserver.store;

import java.io.IOException;
import java.io.InputStream;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import com.dalvadex.common.constants.Role;
import com.dalvadex.common.constants.StrategyOptionField;
import com.dalvadex.common.constants.SystemConfig;
import com.dalvadex.common.messages.ExecType;
import com.dalvadex.common.messages.MicCode;
import com.dalvadex.common.messages.OrdStatus;
import com.dalvadex.common.messages.PortfolioType;
import com.dalvadex.common.messages.PositionEffect;
import com.dalvadex.common.messages.PutOrCall;
import com.dalvadex.common.messages.Side;
import com.dalvadex.common.messages.StrategyType;
import com.dalvadex.common.messages.VolatilityType;
import com.dalvadex.common.model.constant.ConfigField;
import com.dalvadex.common.model.constant.DeltaSettingType;
import com.dalvadex.common.model.constant.PricingType;
import com.dalvadex.common.model.dto.AutoFittingLimitDto;
import com.dalvadex.common.model.dto.AutoFittingLimitParam;
import com.dalvadex.common.model.dto.ConfigFieldLimitDto;
import com.dalvadex.common.model.dto.DeltaSettingDto;
import com.dalvadex.common.model.dto.MarkDto;
import com.dalvadex.common.model.dto.MarkParam;
import com.dalvadex.common.model.dto.MarketMarkingObligationDto;
import com.dalvadex.common.model.dto.PortfolioDto;
import com.dalvadex.common.model.dto.PortfolioRiskDto;
import com.dalvadex.common.model.dto.PositionAccountDto;
import com.dalvadex.common.model.dto.PositionDto;
import com.dalvadex.common.model.dto.PricingDto;
import com.dalvadex.common.model.dto.ProductDataDto;
import com.dalvadex.common.model.dto.ServiceStatusDto;
import com.dalvadex.common.model.dto.SettlementDataDto;
import com.dalvadex.common.model.dto.StrategyDto;
import com.dalvadex.common.model.dto.StrategyOptionDto;
import com.dalvadex.common.model.dto.TimeSettingDto;
import com.dalvadex.common.model.dto.TransactionDetailDto;
import com.dalvadex.common.model.dto.UserDto;
import com.dalvadex.common.model.dto.UserTradeConfigDto;
import com.dalvadex.common.model.dto.VolSettingAndOffset;
import com.dalvadex.common.pricing.DateUtil;
import com.dalvadex.common.service.manager.ObligationExchangeOption;
import com.dalvadex.common.util.Encryptor;
import com.dalvadex.common.util.Utils;
import com.dalvadex.common.util.WingVolatility;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class Store {

    private static final String DATA_FILE = "/stub-data.json";

    private static final DateTimeFormatter YYYYMMDD = DateTimeFormatter.BASIC_ISO_DATE;

    /**
     * Turns the seeded JSON parameter objects into the exact JSON of the client's beans; unknown
     * names in the data file fail the load.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * A user of the stand-in: login name, password (plain), roles as the LoginResponse root.
     */
    public class User {
        private int userId;
        private String userName;
        private String password;
        private List<Role> roles = new ArrayList<>();
        private double marginRatioAdjustment;

        public int getUserId() {
            return userId;
        }

        public String getUserName() {
            return userName;
        }

        /**
         * The product of the role values, as the client reads LoginResponse.root.
         */
        public int getRoot() {
            int root = 1;
            for (Role role : roles) {
                root *= role.value();
            }
            return root;
        }

        public boolean isRisk() {
            return roles.contains(Role.RISK);
        }

        public double getMarginRatioAdjustment() {
            return marginRatioAdjustment;
        }

        /**
         * Comma-separated underlyings the user may trade (LoginResponse.tradeProduct).
         */
        public String getTradeProduct() {
            return tradeProduct(userId);
        }
    }

    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private String newUserPassword;
    private final List<UserTradeConfigDto> tradeConfigs = new ArrayList<>();
    private final Map<Integer, PortfolioDto> portfolios = new LinkedHashMap<>();
    private final Map<Integer, PortfolioRiskDto> portfolioRisks = new LinkedHashMap<>();

    private final List<ProductDataDto> instruments = new ArrayList<>();
    private final Map<String, ProductDataDto> instrumentById = new HashMap<>();
    private final Map<Integer, ProductDataDto> instrumentByUniqueId = new HashMap<>();
    /**
     * Products that traded in the market data of this record date: their last price is the
     * close, the fallback settle price.
     */
    private final Set<String> tradedToday = new LinkedHashSet<>();
    private final Map<Integer, Map<String, SettlementDataDto>> importedSettleData = new HashMap<>();

    private String systemVersion;
    private boolean marketDataReplay;
    private Map<String, String> option2FutureMapping;
    private int canceledCountLimit;
    private final List<ConfigFieldLimitDto> configFieldLimits = new ArrayList<>();
    private final List<MarketMarkingObligationDto> obligations = new ArrayList<>();
    private SystemConfig.Trade tradeConfig;
    private SystemConfig.Client clientConfig;
    private Map<String, List<String[]>> underlyingTradeTimes;
    private Map<String, int[][]> auctionTradeTimes;
    private String[] eodTime;
    private String defaultStopOrderTime;
    private int userOperationLogExpireMinutes;
    private String dceSettleDataDownloadLink;

    private final List<PricingDto> pricings = new ArrayList<>();
    private final List<MarkDto> marks = new ArrayList<>();
    private final List<MarkDto> wingModelSnapshots = new ArrayList<>();
    private final List<AutoFittingLimitDto> autoFittingLimits = new ArrayList<>();
    private final List<TimeSettingDto> timeSettings = new ArrayList<>();
    private final Map<String, DeltaSettingDto> deltaSettings = new HashMap<>();
    private final Map<String, String> volatilities = new HashMap<>();
    private final Map<String, ServiceStatusDto> services = new LinkedHashMap<>();

    private int recordDate;
    private int prevTradingDay;
    private final List<TransactionDetailDto> transactions = new ArrayList<>();
    private final List<TransactionDetailDto> prevAdjustments = new ArrayList<>();
    private final Map<String, PositionDto> positions = new LinkedHashMap<>();
    /**
     * Per position key: today's bought quantity and amount, sold quantity and amount.
     */
    private final Map<String, double[]> todayTurnover = new HashMap<>();
    private final Map<String, PositionDto> prevPositions = new LinkedHashMap<>();
    /**
     * The exchange's view, per account, account type and product: long and short.
     */
    private final Map<String, PositionAccountDto> accountPositions = new LinkedHashMap<>();

    private final Map<Integer, StrategyDto> strategies = new LinkedHashMap<>();
    private final Set<Integer> runningStrategies = new LinkedHashSet<>();
    private final Map<String, StrategyOptionDto> strategyOptions = new LinkedHashMap<>();

    private int nextPortfolioId;
    private int nextUserId;
    private int nextStrategyId = 1;
    private int nextPricingId = 1;
    private int nextOrderId = 1;
    private long nextExecId = 1;

    public static Store load() {
        try (InputStream in = Store.class.getResourceAsStream(DATA_FILE)) {
            if (in == null) {
                throw new IllegalStateException(DATA_FILE + " is not on the classpath");
            }
            Store store = new Store();
            store.seed(MAPPER.readTree(in));
            return store;
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + DATA_FILE, e);
        }
    }

    private void seed(JsonNode data) throws IOException {
        recordDate = Utils.getTradingDay();
        prevTradingDay = previousTradingDay(recordDate);
        systemVersion = data.path("systemVersion").asText();
        marketDataReplay = data.path("marketDataReplay").asBoolean();
        newUserPassword = data.path("newUserPassword").asText();
        for (JsonNode node : data.path("users")) {
            User user = new User();
            user.userId = node.path("userId").asInt();
            user.userName = node.path("userName").asText();
            user.password = node.path("password").asText();
            for (JsonNode role : node.path("roles")) {
                user.roles.add(Role.valueOf(role.asText()));
            }
            user.marginRatioAdjustment = node.path("marginRatioAdjustment").asDouble(1);
            users.put(user.userId, user);
            nextUserId = Math.max(nextUserId, user.userId + 1);
        }
        tradeConfigs.addAll(read(data.path("tradeConfigs"), new TypeReference<List<UserTradeConfigDto>>() {}));
        for (PortfolioDto portfolio : read(data.path("portfolios"), new TypeReference<List<PortfolioDto>>() {})) {
            portfolios.put(portfolio.getId(), portfolio);
            nextPortfolioId = Math.max(nextPortfolioId, portfolio.getId() + 1);
        }
        seedInstruments(data);
        option2FutureMapping = read(data.path("option2FutureMapping"), new TypeReference<LinkedHashMap<String, String>>() {});
        canceledCountLimit = data.path("canceledCountLimit").asInt();
        Iterator<Map.Entry<String, JsonNode>> limits = data.path("configFieldLimits").fields();
        while (limits.hasNext()) {
            Map.Entry<String, JsonNode> entry = limits.next();
            ConfigFieldLimitDto limit = new ConfigFieldLimitDto();
            limit.setField(ConfigField.valueOf(entry.getKey()));
            limit.setType(limit.getField().getType());
            limit.setExchange("");
            limit.setUnderlying("");
            limit.setInitialValue(entry.getValue().get(0).asDouble());
            limit.setMin(entry.getValue().get(1).asDouble());
            limit.setMax(entry.getValue().get(2).asDouble());
            limit.setStep(entry.getValue().get(3).asDouble());
            limit.setDigits(entry.getValue().get(4).asInt());
            configFieldLimits.add(limit);
        }
        for (JsonNode node : data.path("obligations")) {
            MarketMarkingObligationDto obligation = MAPPER.convertValue(without(node, "obligation"), MarketMarkingObligationDto.class);
            obligation.setObligation(MAPPER.writeValueAsString(read(node.path("obligation"), new TypeReference<List<ObligationExchangeOption>>() {})));
            obligations.add(obligation);
        }
        tradeConfig = read(data.path("tradeConfig"), new TypeReference<SystemConfig.Trade>() {});
        clientConfig = read(data.path("clientConfig"), new TypeReference<SystemConfig.Client>() {});
        underlyingTradeTimes = read(data.path("underlyingTradeTimes"), new TypeReference<LinkedHashMap<String, List<String[]>>>() {});
        auctionTradeTimes = read(data.path("auctionTradeTimes"), new TypeReference<LinkedHashMap<String, int[][]>>() {});
        eodTime = read(data.path("eodTime"), new TypeReference<String[]>() {});
        defaultStopOrderTime = data.path("defaultStopOrderTime").asText();
        userOperationLogExpireMinutes = data.path("userOperationLogExpireMinutes").asInt();
        dceSettleDataDownloadLink = data.path("dceSettleDataDownloadLink").asText();
        Date now = new Date();
        for (JsonNode node : data.path("pricings")) {
            String volSettingAndOffset = MAPPER.writeValueAsString(MAPPER.treeToValue(node.path("volSettingAndOffset"), VolSettingAndOffset.class));
            for (JsonNode type : node.path("types")) {
                PricingDto pricing = MAPPER.convertValue(without(node, "types", "volSettingAndOffset"), PricingDto.class);
                pricing.setId(nextPricingId++);
                pricing.setType(PricingType.valueOf(type.asText()));
                pricing.setVolSettingAndOffset(volSettingAndOffset);
                pricing.setUpdateTime(now);
                pricings.add(pricing);
            }
        }
        for (JsonNode node : data.path("marks")) {
            MarkDto mark = MAPPER.convertValue(without(node, "param", "volatility"), MarkDto.class);
            mark.setParam(MAPPER.writeValueAsString(MAPPER.treeToValue(node.path("param"), MarkParam.class)));
            mark.setVolatility(MAPPER.writeValueAsString(node.path("volatility")));
            mark.setUpdateTime(now);
            marks.add(mark);
        }
        for (JsonNode node : data.path("autoFittingLimits")) {
            AutoFittingLimitDto limit = MAPPER.convertValue(without(node, "param"), AutoFittingLimitDto.class);
            limit.setParam(MAPPER.writeValueAsString(MAPPER.treeToValue(node.path("param"), AutoFittingLimitParam.class)));
            autoFittingLimits.add(limit);
        }
        timeSettings.addAll(read(data.path("timeSettings"), new TypeReference<List<TimeSettingDto>>() {}));
    }

    private static <T> T read(JsonNode node, TypeReference<T> type) {
        return MAPPER.convertValue(node, type);
    }

    private static ObjectNode without(JsonNode node, String... names) {
        ObjectNode copy = node.deepCopy();
        copy.remove(Arrays.asList(names));
        return copy;
    }

    /**
     * Builds the instrument master: the underlyings, the futures and the option chains, with price
     * limits from each product's limit ratio and days to maturity from the record date.
     */
    private void seedInstruments(JsonNode data) {
        for (JsonNode node : data.path("underlyings")) {
            ProductDataDto underlying = newInstrument(node.path("productId").asText(), node.path("securityDesc").asText(), node);
            underlying.setSecurityType(node.hasNonNull("securityType") ? node.path("securityType").asText() : null);
            underlying.setUnderlying(underlying.getProductId());
            underlying.setUnderlying2(underlying.getProductId());
            underlying.setProductGroup(node.path("productGroup").asText());
            setDayPrices(underlying, node.path("settle").asDouble(0), 0);
        }
        for (JsonNode group : data.path("futures")) {
            for (JsonNode contract : group.path("contracts")) {
                ProductDataDto future = newInstrument(contract.get(0).asText(), group.path("securityDesc").asText() + contract.get(0).asText()
                        .substring(group.path("underlying").asText().length()), group);
                future.setSecurityType("FUT");
                future.setUnderlying(group.path("underlying").asText());
                future.setUnderlying2(future.getProductId());
                future.setProductGroup(future.getUnderlying());
                future.setMaturityDate(contract.get(1).asInt());
                double settle = contract.get(2).asDouble();
                setDayPrices(future, settle, settle * group.path("priceLimitRatio").asDouble());
            }
        }
        for (JsonNode chain : data.path("optionChains")) {
            ProductDataDto underlying2 = instrumentById.get(chain.path("underlying2").asText());
            double underlyingSettle = underlying2.getPriorSettlPx();
            JsonNode strikes = chain.path("strikes");
            for (int i = 0; i < strikes.size(); i++) {
                for (PutOrCall putOrCall : new PutOrCall[] {PutOrCall.CALL, PutOrCall.PUT}) {
                    double strike = strikes.get(i).asDouble();
                    String code = putOrCall == PutOrCall.CALL ? "C" : "P";
                    String productId = chain.path("prefix").asText() + "-" + code + "-" + strikes.get(i).asText();
                    ProductDataDto option = newInstrument(productId, chain.path("securityDesc").asText() + productId
                            .substring(chain.path("underlying").asText().length()), chain);
                    option.setSecurityType("OPT");
                    option.setUnderlying(chain.path("underlying").asText());
                    option.setUnderlying2(underlying2.getProductId());
                    option.setProductGroup(option.getUnderlying());
                    option.setMaturityDate(chain.path("expiration").asInt());
                    option.setPutOrCall(putOrCall.value());
                    option.setStrikePrice(strike);
                    boolean inTheMoney = putOrCall == PutOrCall.CALL ? strike < underlyingSettle : strike > underlyingSettle;
                    option.setItmOrOtm(inTheMoney ? 0 : 1);
                    double settle = chain.path(putOrCall == PutOrCall.CALL ? "callSettle" : "putSettle").get(i).asDouble();
                    setDayPrices(option, settle, underlyingSettle * chain.path("priceLimitRatio").asDouble());
                }
            }
        }
    }

    private ProductDataDto newInstrument(String productId, String securityDesc, JsonNode group) {
        ProductDataDto instrument = new ProductDataDto();
        instrument.setUniqueProdId(instruments.size() + 1);
        instrument.setProductId(productId);
        instrument.setSecurityDesc(securityDesc);
        instrument.setMicCode(MicCode.valueOf(group.path("micCode").asText()));
        instrument.setExchangeNo(instrument.getMicCode().name());
        instrument.setContractMultiplier(group.path("contractMultiplier").asDouble(1));
        instrument.setTickSize(group.path("tickSize").asDouble(1));
        instrument.setPriceScale(group.path("priceScale").asInt(0));
        instrument.setPutOrCall(PutOrCall.NULL_VAL.value());
        instrument.setItmOrOtm(-1);
        instruments.add(instrument);
        instrumentById.put(productId, instrument);
        instrumentByUniqueId.put(instrument.getUniqueProdId(), instrument);
        return instrument;
    }

    /**
     * The seeded settle is the previous day's; until today's settlement it also stands as today's
     * settle and close.
     */
    private void setDayPrices(ProductDataDto instrument, double settle, double limit) {
        instrument.setPriorSettlPx(settle);
        instrument.setPrevClosePx(settle);
        instrument.setSettlPrice(settle);
        instrument.setClosePx(settle);
        instrument.setOpenPx(settle);
        instrument.setHighestPrice(settle);
        instrument.setLowestPrice(settle);
        if (limit > 0) {
            double tick = instrument.getTickSize();
            instrument.setPriceUpperLimit(roundToTick(settle + limit, tick));
            instrument.setPriceLowerLimit(Math.max(tick, roundToTick(settle - limit, tick)));
        }
        if (instrument.getMaturityDate() > 0) {
            instrument.setMaturityDays((int) ChronoUnit.DAYS.between(toDate(recordDate), toDate(instrument.getMaturityDate())));
        }
    }

    private static double roundToTick(double price, double tick) {
        return Math.round(Math.round(price / tick) * tick * 1e6) / 1e6;
    }

    private static LocalDate toDate(int yyyyMMdd) {
        return LocalDate.parse(String.valueOf(yyyyMMdd), YYYYMMDD);
    }

    private static int toInt(LocalDate date) {
        return Integer.parseInt(date.format(YYYYMMDD));
    }

    private static int previousTradingDay(int yyyyMMdd) {
        LocalDate day = toDate(yyyyMMdd).minusDays(1);
        while (day.getDayOfWeek() == DayOfWeek.SATURDAY || day.getDayOfWeek() == DayOfWeek.SUNDAY) {
            day = day.minusDays(1);
        }
        return toInt(day);
    }

    private static int nextTradingDay(int yyyyMMdd) {
        LocalDate day = toDate(yyyyMMdd).plusDays(1);
        while (day.getDayOfWeek() == DayOfWeek.SATURDAY || day.getDayOfWeek() == DayOfWeek.SUNDAY) {
            day = day.plusDays(1);
        }
        return toInt(day);
    }

    // ---------------------------------------------------------------- users and login

    public synchronized User user(String userName) {
        return users.values().stream().filter(u -> u.userName.equals(userName)).findFirst().orElse(null);
    }

    public synchronized User user(int userId) {
        return users.get(userId);
    }

    /**
     * True when the client's Encryptor form of the password decrypts to the user's password.
     */
    public synchronized boolean checkPassword(String userName, String encryptedPassword) {
        User user = user(userName);
        return user != null && user.password.equals(decrypt(encryptedPassword));
    }

    /**
     * The plain text of the client's Encryptor form, null when it is none.
     */
    private static String decrypt(String encrypted) {
        try {
            return encrypted == null ? null : Encryptor.decrypt(encrypted);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public synchronized String issueToken(int userId) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, userId);
        return token;
    }

    /**
     * The user a REST request's token belongs to, null for an unknown token.
     */
    public synchronized User userOfToken(String token) {
        Integer userId = token == null ? null : tokens.get(token);
        return userId == null ? null : users.get(userId);
    }

    /**
     * Whether the rows of ownerId are visible to userId: a risk user sees every user's.
     */
    private boolean visible(int userId, int ownerId) {
        User user = users.get(userId);
        return userId == ownerId || (user != null && user.isRisk());
    }

    /**
     * Comma-separated underlyings the user may trade (LoginResponse.tradeProduct).
     */
    public synchronized String tradeProduct(int userId) {
        return tradeConfigs.stream().filter(c -> c.getUserId() == userId).map(UserTradeConfigDto::getUnderlying)
                .collect(Collectors.joining(","));
    }

    public synchronized List<UserDto> tradeUsers() {
        List<UserDto> result = new ArrayList<>();
        for (User user : users.values()) {
            if (user.roles.contains(Role.TRADER)) {
                UserDto dto = new UserDto();
                dto.setUserId(user.userId);
                dto.setUserName(user.userName);
                dto.setTradeProduct(tradeProduct(user.userId));
                result.add(dto);
            }
        }
        return result;
    }

    /**
     * Returns the new user's id, or a negative value when the name is taken.
     */
    public synchronized int createTradeUser(String userName) {
        if (user(userName) != null) {
            return -1;
        }
        User user = new User();
        user.userId = nextUserId++;
        user.userName = userName;
        user.password = newUserPassword;
        user.roles.add(Role.TRADER);
        user.marginRatioAdjustment = 1;
        users.put(user.userId, user);
        return user.userId;
    }

    public synchronized boolean deleteTradeUser(int userId) {
        User user = users.get(userId);
        if (user == null || user.isRisk()) {
            return false;
        }
        users.remove(userId);
        tradeConfigs.removeIf(c -> c.getUserId() == userId);
        tokens.values().removeIf(id -> id == userId);
        return true;
    }

    public synchronized boolean updateMarginRatioAdjustment(int userId, double marginRatioAdjustment) {
        User user = users.get(userId);
        if (user == null) {
            return false;
        }
        user.marginRatioAdjustment = marginRatioAdjustment;
        return true;
    }

    /**
     * Both passwords are in the client's Encryptor form; false when the old one is wrong.
     */
    public synchronized boolean changePassword(int userId, String oldPassword, String newPassword) {
        User user = users.get(userId);
        String password = decrypt(newPassword);
        if (user == null || password == null || password.isEmpty() || !user.password.equals(decrypt(oldPassword))) {
            return false;
        }
        user.password = password;
        return true;
    }

    public synchronized List<UserTradeConfigDto> tradeConfigs(int userId) {
        return tradeConfigs.stream().filter(c -> c.getUserId() == userId).collect(Collectors.toList());
    }

    /**
     * Replaces the user's trade products. An underlying belongs to one user, so it is taken away
     * from any other; the user gets a default portfolio for each underlying that has none.
     * Returns the ids of the users whose trade products changed.
     */
    public synchronized Set<Integer> saveTradeConfigs(int userId, List<UserTradeConfigDto> configs) {
        Set<Integer> changed = new LinkedHashSet<>();
        changed.add(userId);
        Set<String> underlyings = configs.stream().map(UserTradeConfigDto::getUnderlying).collect(Collectors.toSet());
        for (UserTradeConfigDto config : tradeConfigs) {
            if (config.getUserId() != userId && underlyings.contains(config.getUnderlying())) {
                changed.add(config.getUserId());
            }
        }
        tradeConfigs.removeIf(c -> c.getUserId() == userId || underlyings.contains(c.getUnderlying()));
        for (UserTradeConfigDto config : configs) {
            config.setUserId(userId);
            tradeConfigs.add(config);
            boolean hasDefault = portfolios.values().stream()
                    .anyMatch(p -> p.getUserId() == userId && p.isDefaultly() && config.getUnderlying().equals(p.getDefaultContract()));
            if (!hasDefault) {
                addPortfolio(userId, config.getUnderlying(), true, config.getUnderlying());
            }
        }
        return changed;
    }

    /**
     * Whether the user may run this kind of strategy on the underlying.
     */
    private boolean tradeAuthorized(int userId, String underlying, StrategyType type) {
        for (UserTradeConfigDto config : tradeConfigs) {
            if (config.getUserId() == userId && config.getUnderlying().equals(underlying)) {
                switch (type == null ? StrategyType.NULL_VAL : type) {
                    case BASE_TRADING:
                        return config.isBaseTradingQuote();
                    case OPTION_MARKET_MAKING:
                        return config.isMarketMakerQuote();
                    case ELECTRONIC_EYE:
                        return config.isBaseTradingEe() || config.isMarketMakerEe();
                    case RSP:
                        return config.isMarketMakerRsp();
                    default:
                        return true;
                }
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- portfolios

    /**
     * A risk user gets every user's portfolios, a trader his own.
     */
    public synchronized List<PortfolioDto> portfolios(int userId) {
        return portfolios.values().stream().filter(p -> visible(userId, p.getUserId())).collect(Collectors.toList());
    }

    public synchronized PortfolioDto portfolio(int portfolioId) {
        return portfolios.get(portfolioId);
    }

    /**
     * The user's default portfolio for the product's underlying (or the product itself), else the
     * user's first portfolio; 0 when the user has none.
     */
    public synchronized int defaultPortfolio(int userId, String productId) {
        ProductDataDto instrument = instrumentById.get(productId);
        Set<String> keys = new LinkedHashSet<>();
        keys.add(productId);
        if (instrument != null) {
            keys.add(instrument.getUnderlying());
            keys.add(instrument.getUnderlying2());
        }
        int first = 0;
        for (PortfolioDto portfolio : portfolios.values()) {
            if (portfolio.getUserId() != userId) {
                continue;
            }
            if (portfolio.isDefaultly() && keys.contains(portfolio.getDefaultContract())) {
                return portfolio.getId();
            }
            if (first == 0) {
                first = portfolio.getId();
            }
        }
        return first;
    }

    /**
     * Null when the user already has a portfolio of that name.
     */
    public synchronized PortfolioDto newPortfolio(int userId, String name) {
        if (name == null || name.isEmpty() || portfolios.values().stream().anyMatch(p -> p.getUserId() == userId && p.getName().equals(name))) {
            return null;
        }
        return addPortfolio(userId, name, false, null);
    }

    private PortfolioDto addPortfolio(int userId, String name, boolean defaultly, String defaultContract) {
        PortfolioDto portfolio = new PortfolioDto();
        portfolio.setId(nextPortfolioId++);
        portfolio.setUserId(userId);
        portfolio.setName(name);
        portfolio.setDefaultly(defaultly);
        portfolio.setDefaultContract(defaultContract);
        portfolio.setPortfolioType(PortfolioType.BASE);
        portfolios.put(portfolio.getId(), portfolio);
        return portfolio;
    }

    /**
     * Returns null on success, else the reason.
     */
    public synchronized String renamePortfolio(int userId, int portfolioId, String name) {
        PortfolioDto portfolio = portfolios.get(portfolioId);
        if (portfolio == null || !visible(userId, portfolio.getUserId())) {
            return "Unknown portfolio " + portfolioId;
        }
        if (portfolio.isDefaultly()) {
            return "A default portfolio keeps its name";
        }
        if (portfolios.values().stream().anyMatch(p -> p.getUserId() == portfolio.getUserId() && p.getId() != portfolioId && p.getName().equals(name))) {
            return "Portfolio name " + name + " is taken";
        }
        portfolio.setName(name);
        return null;
    }

    /**
     * Returns null on success, else the reason. Its positions go with it.
     */
    public synchronized String deletePortfolio(int userId, int portfolioId) {
        PortfolioDto portfolio = portfolios.get(portfolioId);
        if (portfolio == null || !visible(userId, portfolio.getUserId())) {
            return "Unknown portfolio " + portfolioId;
        }
        if (portfolio.isDefaultly()) {
            return "A default portfolio cannot be deleted";
        }
        if (!portfolioCanDelete(portfolioId)) {
            return "A strategy of the portfolio is running";
        }
        portfolios.remove(portfolioId);
        portfolioRisks.remove(portfolioId);
        positions.values().removeIf(p -> p.getPortfolioId() == portfolioId);
        return null;
    }

    public synchronized List<PortfolioRiskDto> portfolioRisks(int userId) {
        return portfolioRisks.values().stream().filter(r -> {
            PortfolioDto portfolio = portfolios.get(r.getPortfolioId());
            return portfolio != null && visible(userId, portfolio.getUserId());
        }).collect(Collectors.toList());
    }

    public synchronized boolean savePortfolioRisk(int userId, PortfolioRiskDto risk) {
        PortfolioDto portfolio = risk.getPortfolioId() == null ? null : portfolios.get(risk.getPortfolioId());
        if (portfolio == null || !visible(userId, portfolio.getUserId())) {
            return false;
        }
        portfolioRisks.put(risk.getPortfolioId(), risk);
        return true;
    }

    // ---------------------------------------------------------------- instruments and settings

    public synchronized List<ProductDataDto> instruments() {
        return new ArrayList<>(instruments);
    }

    public synchronized ProductDataDto instrument(String productId) {
        return productId == null ? null : instrumentById.get(productId);
    }

    public synchronized ProductDataDto instrument(int uniqueProdId) {
        return instrumentByUniqueId.get(uniqueProdId);
    }

    public synchronized int recordDate() {
        return recordDate;
    }

    public synchronized int prevTradingDay() {
        return prevTradingDay;
    }

    /**
     * A market price of the day (from the market data stand-in): it becomes the close, the day's
     * high and low move with it, and the product counts as traded today.
     */
    public synchronized void lastPrice(String productId, double price) {
        ProductDataDto instrument = instrumentById.get(productId);
        if (instrument == null || Double.isNaN(price) || price <= 0) {
            return;
        }
        if (tradedToday.add(productId)) {
            instrument.setOpenPx(price);
            instrument.setHighestPrice(price);
            instrument.setLowestPrice(price);
        }
        instrument.setClosePx(price);
        instrument.setHighestPrice(Math.max(instrument.getHighestPrice(), price));
        instrument.setLowestPrice(Math.min(instrument.getLowestPrice(), price));
    }

    public synchronized String systemVersion() {
        return systemVersion;
    }

    public synchronized boolean marketDataReplay() {
        return marketDataReplay;
    }

    public synchronized List<ConfigFieldLimitDto> configFieldLimits() {
        return new ArrayList<>(configFieldLimits);
    }

    public synchronized Map<String, String> option2FutureMapping() {
        return new LinkedHashMap<>(option2FutureMapping);
    }

    public synchronized int canceledCountLimit() {
        return canceledCountLimit;
    }

    public synchronized SystemConfig.Trade tradeConfig() {
        return tradeConfig;
    }

    public synchronized SystemConfig.Client clientConfig() {
        return clientConfig;
    }

    public synchronized Map<String, List<String[]>> underlyingTradeTimes() {
        return underlyingTradeTimes;
    }

    public synchronized Map<String, int[][]> auctionTradeTimes() {
        return auctionTradeTimes;
    }

    /**
     * The exchanges whose auction windows (HHmm) do not hold the given time.
     */
    public synchronized List<String> exchangesOutOfAuction(LocalTime time) {
        int hhmm = time.getHour() * 100 + time.getMinute();
        List<String> result = new ArrayList<>();
        for (Map.Entry<String, int[][]> entry : auctionTradeTimes.entrySet()) {
            boolean inside = false;
            for (int[] window : entry.getValue()) {
                inside |= hhmm >= window[0] && hhmm <= window[1];
            }
            if (!inside) {
                result.add(entry.getKey());
            }
        }
        return result;
    }

    public synchronized String eodTimeText() {
        String[] eodTime = eodWindow();
        return formatHhmmss(eodTime[0]) + "-" + formatHhmmss(eodTime[1]);
    }

    /**
     * The settlement window: the system property eod.time (HHmmss-HHmmss) when set, read at each
     * call so that a run opens or closes the window without waiting for the clock; else the data
     * file's eodTime.
     */
    private String[] eodWindow() {
        String setting = System.getProperty("eod.time");
        return setting == null || setting.isEmpty() ? eodTime : setting.split("-");
    }

    private static String formatHhmmss(String hhmmss) {
        return hhmmss.substring(0, 2) + ":" + hhmmss.substring(2, 4) + ":" + hhmmss.substring(4, 6);
    }

    public synchronized boolean isEodTime(LocalTime time) {
        String now = time.format(DateTimeFormatter.ofPattern("HHmmss"));
        String[] eodTime = eodWindow();
        return now.compareTo(eodTime[0]) >= 0 && now.compareTo(eodTime[1]) <= 0;
    }

    /**
     * Whether the time lies in a trading window of any underlying, on a trading day.
     */
    public synchronized boolean isTradeTime(LocalDate date, LocalTime time) {
        if (date.getDayOfWeek() == DayOfWeek.SATURDAY || date.getDayOfWeek() == DayOfWeek.SUNDAY) {
            return false;
        }
        String now = time.format(DateTimeFormatter.ofPattern("HHmmss"));
        return underlyingTradeTimes.values().stream().flatMap(List::stream)
                .anyMatch(window -> now.compareTo(window[0]) >= 0 && now.compareTo(window[1]) <= 0);
    }

    public synchronized String defaultStopOrderTime() {
        return defaultStopOrderTime;
    }

    public synchronized int userOperationLogExpireMinutes() {
        return userOperationLogExpireMinutes;
    }

    public synchronized String dceSettleDataDownloadLink() {
        return dceSettleDataDownloadLink;
    }

    public synchronized List<MarketMarkingObligationDto> obligations() {
        return new ArrayList<>(obligations);
    }

    /**
     * Adds or replaces the profile of this exchange and underlying.
     */
    public synchronized void saveObligation(MarketMarkingObligationDto obligation) {
        removeObligation(obligation.getExchange(), obligation.getUnderlying(), obligation.getProfile());
        obligations.add(obligation);
    }

    public synchronized boolean removeObligation(String exchange, String underlying, String profile) {
        return obligations.removeIf(o -> Objects.equals(o.getExchange(), exchange) && Objects.equals(o.getUnderlying(), underlying)
                && Objects.equals(o.getProfile(), profile));
    }

    /**
     * A service of the backend came up at this address (called as each stand-in server starts).
     */
    public synchronized void serviceUp(String service, String serviceType, String address) {
        ServiceStatusDto status = new ServiceStatusDto();
        status.setService(service);
        status.setServiceType(serviceType);
        status.setAddress(address);
        status.setStatus(1);
        status.setLatestTime(System.currentTimeMillis());
        services.put(service, status);
    }

    /**
     * The operator takes a service down (status 0) or brings it back up (status 1); false when
     * there is no such service.
     */
    public synchronized boolean serviceStatus(String service, int status) {
        ServiceStatusDto dto = services.get(service);
        if (dto == null) {
            return false;
        }
        dto.setStatus(status);
        return true;
    }

    /**
     * The services as seen now: a service that is up was last seen now.
     */
    public synchronized List<ServiceStatusDto> serviceStatuses() {
        long now = System.currentTimeMillis();
        for (ServiceStatusDto status : services.values()) {
            if (status.getStatus() == 1) {
                status.setLatestTime(now);
            }
        }
        return new ArrayList<>(services.values());
    }

    // ---------------------------------------------------------------- pricing, marks, volatility, settings

    /**
     * The user's pricings, and the seeded ones (user 0) for contracts and types the user has not
     * saved.
     */
    public synchronized List<PricingDto> pricings(int userId) {
        List<PricingDto> result = new ArrayList<>();
        for (PricingDto pricing : pricings) {
            if (pricing.getUserId() == userId || (pricing.getUserId() == 0 && findPricing(userId, pricing.getContract(), pricing.getType()) == null)) {
                result.add(pricing);
            }
        }
        return result;
    }

    private PricingDto findPricing(int userId, String contract, PricingType type) {
        return pricings.stream().filter(p -> p.getUserId() == userId && p.getType() == type && Objects.equals(p.getContract(), contract))
                .findFirst().orElse(null);
    }

    /**
     * The user's own pricing of the contract, else the seeded one; null when none.
     */
    public synchronized PricingDto pricing(int userId, String contract, PricingType type) {
        PricingDto pricing = findPricing(userId, contract, type);
        return pricing != null ? pricing : findPricing(0, contract, type);
    }

    /**
     * Saves the user's pricing of a contract and type. Without forcedUpdate a save older than the
     * stored one (by updateTime) is refused: returns false.
     */
    public synchronized boolean savePricing(PricingDto pricing, boolean forcedUpdate) {
        PricingDto old = findPricing(pricing.getUserId(), pricing.getContract(), pricing.getType());
        if (old != null && !forcedUpdate && pricing.getUpdateTime() != null && old.getUpdateTime() != null
                && pricing.getUpdateTime().before(old.getUpdateTime())) {
            return false;
        }
        if (old != null) {
            pricings.remove(old);
            pricing.setId(old.getId());
        } else {
            pricing.setId(nextPricingId++);
        }
        pricing.setUpdateTime(new Date());
        pricings.add(pricing);
        return true;
    }

    public synchronized List<MarkDto> marks(int userId) {
        return marks.stream().filter(m -> m.getUserId() == userId).collect(Collectors.toList());
    }

    public synchronized void saveMark(MarkDto mark) {
        marks.removeIf(m -> m.getUserId() == mark.getUserId() && Objects.equals(m.getContract(), mark.getContract()) && m.getSeq() == mark.getSeq());
        mark.setUpdateTime(new Date());
        marks.add(mark);
    }

    public synchronized List<AutoFittingLimitDto> autoFittingLimits(int userId) {
        return autoFittingLimits.stream().filter(l -> l.getUserId() == userId).collect(Collectors.toList());
    }

    public synchronized void saveAutoFittingLimit(AutoFittingLimitDto limit) {
        autoFittingLimits.removeIf(l -> l.getUserId() == limit.getUserId() && Objects.equals(l.getContract(), limit.getContract())
                && l.getExpiration() == limit.getExpiration());
        autoFittingLimits.add(limit);
    }

    private static String volatilityKey(Object type, int userId, String underlying, int expiration, int putOrCall) {
        return type + "|" + userId + "|" + underlying + "|" + expiration + "|" + putOrCall;
    }

    public synchronized void saveVolatility(Object type, int userId, String underlying, int expiration, int putOrCall, String volatility) {
        volatilities.put(volatilityKey(type, userId, underlying, expiration, putOrCall), volatility);
    }

    /**
     * The saved curve JSON; before the user saves a quote curve, the one of the user's VM pricing
     * of that underlying and expiration, as the client draws it: {"MID": strike to the wing
     * model's vol at the pricing's ATM, "ASK"/"BID": MID plus/minus the offset model's vol}; ""
     * when there is neither.
     */
    public synchronized String volatility(Object type, int userId, String underlying, int expiration, int putOrCall) {
        String saved = volatilities.get(volatilityKey(type, userId, underlying, expiration, putOrCall));
        if (saved != null || type != VolatilityType.QUOTE) {
            return saved == null ? "" : saved;
        }
        PricingDto pricing = pricings(userId).stream().filter(p -> p.getType() == PricingType.VM && Objects.equals(p.getUnderlying(), underlying)
                && p.getExpiration() == expiration && p.getVolSettingAndOffset() != null).findFirst().orElse(null);
        if (pricing == null) {
            return "";
        }
        try {
            VolSettingAndOffset vso = MAPPER.readerFor(VolSettingAndOffset.class).without(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
                    .readValue(pricing.getVolSettingAndOffset());
            double days = DateUtil.differentDays(recordDate, expiration) + 1;
            double[] param = {vso.getVolatilityReference(), vso.getSlopeReference(), vso.getPutCurvature(), vso.getCallCurvature(),
                    vso.getDownCutoff(), vso.getUpCutoff(), days};
            double[] staticParam = {vso.getVolatilityChangeRate(), vso.getSlopeChangeRate(), vso.getSSR(), vso.getReferencePrice(),
                    vso.getDownSmRange(), vso.getUpSmRange(), vso.getUpSlope(), vso.getDownSlope(), vso.getAlpha()};
            double[] offsetParam = {vso.getVolatilityReferenceO(), vso.getSlopeReferenceO(), vso.getPutCurvatureO(),
                    vso.getCallCurvatureO(), vso.getDownCutoffO(), vso.getUpCutoffO(), days};
            double[] offsetStaticParam = {vso.getVolatilityChangeRateO(), vso.getSlopeChangeRateO(), vso.getSSR(),
                    vso.getReferencePrice(), vso.getDownSmRangeO(), vso.getUpSmRangeO(), vso.getUpSlopeO(), vso.getDownSlopeO(), vso.getAlpha()};
            double atm = vso.getAtm() > 0 ? vso.getAtm() : vso.getSyntheticFwdPrice();
            Map<String, Map<Double, Double>> curves = new LinkedHashMap<>();
            for (ProductDataDto option : instruments) {
                if (option.isOption() && Objects.equals(option.getUnderlying(), underlying) && option.getMaturityDate() == expiration) {
                    double mid = WingVolatility.wingVol(option.getStrikePrice(), atm, param, staticParam);
                    double offset = Math.max(0, WingVolatility.wingVol(option.getStrikePrice(), atm, offsetParam, offsetStaticParam));
                    curves.computeIfAbsent("MID", k -> new TreeMap<>()).put(option.getStrikePrice(), mid);
                    curves.computeIfAbsent("ASK", k -> new TreeMap<>()).put(option.getStrikePrice(), mid + offset);
                    curves.computeIfAbsent("BID", k -> new TreeMap<>()).put(option.getStrikePrice(), mid - offset);
                }
            }
            return curves.isEmpty() ? "" : MAPPER.writeValueAsString(curves);
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * A snapshot of the user's pricing (VM) of a contract, kept in the history of wing model
     * snapshots (apart from the user's three marks). False when the user has no such pricing.
     */
    public synchronized boolean wingModelSnapshot(int userId, String exchange, String underlying, String contract, int expiration) {
        PricingDto pricing = pricing(userId, contract, PricingType.VM);
        if (pricing == null) {
            return false;
        }
        MarkDto mark = new MarkDto();
        mark.setUserId(userId);
        mark.setExchange(exchange);
        mark.setUnderlying(underlying);
        mark.setContract(contract);
        mark.setExpiration(expiration);
        try {
            // the snapshot keeps the wing parameters of the pricing's settings
            mark.setParam(MAPPER.writeValueAsString(MAPPER.readerFor(MarkParam.class).without(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
                    .readValue(pricing.getVolSettingAndOffset())));
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }
        mark.setUpdateTime(new Date());
        wingModelSnapshots.add(mark);
        return true;
    }

    public synchronized List<TimeSettingDto> timeSettings(int userId) {
        return timeSettings.stream().filter(t -> t.getUserId() == userId).collect(Collectors.toList());
    }

    public synchronized void saveTimeSetting(TimeSettingDto setting) {
        timeSettings.removeIf(t -> t.getUserId() == setting.getUserId() && t.getType() == setting.getType()
                && Objects.equals(t.getExchange(), setting.getExchange()) && Objects.equals(t.getUnderlying(), setting.getUnderlying())
                && Objects.equals(t.getContract(), setting.getContract()) && Objects.equals(t.getExpiration(), setting.getExpiration()));
        timeSettings.add(setting);
    }

    private static String deltaSettingKey(int userId, DeltaSettingType type, String exchange, String underlying, String contract, int expiration) {
        return userId + "|" + type + "|" + exchange + "|" + underlying + "|" + contract + "|" + expiration;
    }

    public synchronized DeltaSettingDto deltaSetting(int userId, DeltaSettingType type, String exchange, String underlying, String contract,
            int expiration) {
        return deltaSettings.get(deltaSettingKey(userId, type, exchange, underlying, contract, expiration));
    }

    public synchronized void saveDeltaSetting(DeltaSettingDto setting) {
        deltaSettings.put(deltaSettingKey(setting.getUserId(), setting.getType(), setting.getExchange(), setting.getUnderlying(),
                setting.getContract(), setting.getExpiration()), setting);
    }

    // ---------------------------------------------------------------- orders, fills and positions

    public synchronized int nextOrderId() {
        return nextOrderId++;
    }

    public synchronized String nextExecId() {
        return recordDate + "-" + (nextExecId++);
    }

    private static String positionKey(int userId, int portfolioId, String productId) {
        return userId + "|" + portfolioId + "|" + productId;
    }

    /**
     * Records one execution report as the client sees it in its trade details. A TRADE changes the
     * position of its user, portfolio and product (and the account's position at the exchange);
     * that position is returned, else null.
     */
    public synchronized PositionDto recordExecution(TransactionDetailDto report) {
        if (report.getRecordDate() == 0) {
            report.setRecordDate(recordDate);
        }
        if (report.getTransactionTime() == 0) {
            report.setTransactionTime(System.currentTimeMillis());
        }
        transactions.add(report);
        if (report.getExecType() != ExecType.TRADE) {
            return null;
        }
        String account = report.getAccount() != null && !report.getAccount().isEmpty() ? report.getAccount() : tradeConfig.getAccount();
        String accountType = report.getAccountType() != null ? report.getAccountType().name() : tradeConfig.getAccountType();
        PositionAccountDto accountPosition = accountPositions.computeIfAbsent(account + "|" + accountType + "|" + report.getProductId(), k -> {
            PositionAccountDto dto = new PositionAccountDto();
            dto.setAccount(account);
            dto.setAccountType(accountType);
            dto.setProduct(report.getProductId());
            dto.setLongPosition(new AtomicInteger());
            dto.setShortPosition(new AtomicInteger());
            return dto;
        });
        boolean open = report.getPositionEffect() != PositionEffect.CLOSE;
        AtomicInteger side = (report.getSide() == Side.BUY) == open ? accountPosition.getLongPosition() : accountPosition.getShortPosition();
        side.addAndGet(open ? report.getTradeQty() : -report.getTradeQty());
        return applyFill(positions, report, false);
    }

    private PositionDto newPosition(int userId, int portfolioId, String productId, int date) {
        PositionDto position = new PositionDto();
        ProductDataDto instrument = instrumentById.get(productId);
        position.setUserId(userId);
        position.setPortfolioId(portfolioId);
        position.setProductId(productId);
        position.setRecordDate(date);
        if (instrument != null) {
            position.setUniqueProdId(instrument.getUniqueProdId());
            position.setOption(instrument.isOption());
            position.setContractMultiplier(instrument.getContractMultiplier());
            position.setStrikePrice(instrument.getStrikePrice());
            position.setPreSettle(instrument.getPriorSettlPx());
            position.setSettlePrice(instrument.getSettlPrice());
            position.setClosePrice(instrument.getClosePx());
        }
        return position;
    }

    /**
     * BUY OPEN adds to long, SELL CLOSE takes from it; SELL OPEN adds to short, BUY CLOSE takes
     * from it. Today's quantities count what was opened today and still held. A trade moves
     * today's average prices; a transfer (trade adjustment) moves the adjustment count instead.
     */
    private PositionDto applyFill(Map<String, PositionDto> book, TransactionDetailDto fill, boolean adjustment) {
        String key = positionKey(fill.getUserId(), fill.getPortfolioId(), fill.getProductId());
        int date = book == positions ? recordDate : fill.getRecordDate();
        PositionDto position = book.computeIfAbsent(key, k -> newPosition(fill.getUserId(), fill.getPortfolioId(), fill.getProductId(), date));
        int qty = fill.getTradeQty();
        boolean open = fill.getPositionEffect() != PositionEffect.CLOSE;
        boolean buy = fill.getSide() == Side.BUY;
        if (buy == open) {
            position.setLongPosition(position.getLongPosition() + (open ? qty : -qty));
            position.setLongPositionToday(open ? position.getLongPositionToday() + qty : Math.min(position.getLongPositionToday(), position.getLongPosition()));
        } else {
            position.setShortPosition(position.getShortPosition() + (open ? qty : -qty));
            position.setShortPositionToday(open ? position.getShortPositionToday() + qty : Math.min(position.getShortPositionToday(), position.getShortPosition()));
        }
        position.setNetPosition(position.getLongPosition() - position.getShortPosition());
        if (adjustment) {
            position.setTradeAdjustment(position.getTradeAdjustment() + (buy ? qty : -qty));
        } else if (book == positions) {
            double[] turnover = todayTurnover.computeIfAbsent(key, k -> new double[4]);
            int offset = buy ? 0 : 2;
            turnover[offset] += qty;
            turnover[offset + 1] += qty * fill.getTradePrice();
            position.setBuyAvgPxTdy(turnover[0] > 0 ? turnover[1] / turnover[0] : 0);
            position.setSellAvgPxTdy(turnover[2] > 0 ? turnover[3] / turnover[2] : 0);
        }
        return position;
    }

    /**
     * The trades and transfers (trade adjustments) of the record date visible to the user, oldest
     * first.
     */
    public synchronized List<TransactionDetailDto> transactions(int userId) {
        return transactions.stream().filter(t -> (t.getExecType() == ExecType.TRADE || t.getExecType() == ExecType.TRANSFER_IN)
                && visible(userId, t.getUserId())).collect(Collectors.toList());
    }

    public synchronized List<PositionDto> positions(int userId) {
        return positions.values().stream().filter(p -> userId == 0 || visible(userId, p.getUserId())).collect(Collectors.toList());
    }

    public synchronized List<PositionDto> prevPositions(int userId) {
        return prevPositions.values().stream().filter(p -> visible(userId, p.getUserId())).collect(Collectors.toList());
    }

    public synchronized List<PositionAccountDto> accountPositions() {
        return new ArrayList<>(accountPositions.values());
    }

    /**
     * Moves a trade of the record date to another portfolio of its user, with its effect on both
     * positions. Returns the trade moved (its portfolio already changed), null when none matches.
     */
    public synchronized TransactionDetailDto moveTrade(String execId, Side side, int portfolioId, int userId, List<PositionDto> changed) {
        PortfolioDto target = portfolios.get(portfolioId);
        for (TransactionDetailDto trade : transactions) {
            if (trade.getExecType() == ExecType.TRADE && Objects.equals(trade.getExecId(), execId) && trade.getSide() == side
                    && visible(userId, trade.getUserId())) {
                if (target == null || target.getUserId() != trade.getUserId()) {
                    return null;
                }
                TransactionDetailDto reverse = copyOf(trade);
                reverse.setSide(side == Side.BUY ? Side.SELL : Side.BUY);
                reverse.setPositionEffect(trade.getPositionEffect() == PositionEffect.CLOSE ? PositionEffect.OPEN : PositionEffect.CLOSE);
                PositionDto from = applyFill(positions, reverse, false);
                undoTurnover(trade);
                trade.setPortfolioId(portfolioId);
                changed.add(from);
                changed.add(applyFill(positions, trade, false));
                return trade;
            }
        }
        return null;
    }

    /**
     * The reverse fill of a move must not count as a trade of the day in the old portfolio.
     */
    private void undoTurnover(TransactionDetailDto trade) {
        String key = positionKey(trade.getUserId(), trade.getPortfolioId(), trade.getProductId());
        double[] turnover = todayTurnover.get(key);
        PositionDto position = positions.get(key);
        if (turnover == null || position == null) {
            return;
        }
        int sold = trade.getSide() == Side.BUY ? 2 : 0;
        int traded = trade.getSide() == Side.BUY ? 0 : 2;
        turnover[sold] -= trade.getTradeQty();
        turnover[sold + 1] -= trade.getTradeQty() * trade.getTradePrice();
        turnover[traded] -= trade.getTradeQty();
        turnover[traded + 1] -= trade.getTradeQty() * trade.getTradePrice();
        position.setBuyAvgPxTdy(turnover[0] > 0 ? turnover[1] / turnover[0] : 0);
        position.setSellAvgPxTdy(turnover[2] > 0 ? turnover[3] / turnover[2] : 0);
    }

    @SuppressWarnings("unchecked")
    private static <T> T copyOf(T bean) {
        return (T) MAPPER.convertValue(bean, bean.getClass());
    }

    /**
     * For each product, the exchange's position (the accounts) against the system's (the users'
     * positions, with their trade adjustments): {long, short} each, only where they differ.
     */
    public synchronized Map<String, int[]> positionDifferences() {
        Map<String, int[]> result = new LinkedHashMap<>();
        for (PositionAccountDto account : accountPositions.values()) {
            int[] row = result.computeIfAbsent(account.getProduct(), k -> new int[4]);
            row[0] += account.getLongPosition().get();
            row[1] += account.getShortPosition().get();
        }
        for (PositionDto position : positions.values()) {
            int[] row = result.computeIfAbsent(position.getProductId(), k -> new int[4]);
            row[2] += position.getLongPosition();
            row[3] += position.getShortPosition();
        }
        result.values().removeIf(row -> row[0] == row[2] && row[1] == row[3]);
        return result;
    }

    /**
     * Saves trade adjustments (TRANSFER_IN rows) for the record date (0 or the record date) or the
     * previous trading day. Returns the changed positions of the record date, null when the date
     * is neither.
     */
    public synchronized List<PositionDto> saveTradeAdjustment(List<TransactionDetailDto> adjustments, int date) {
        boolean today = date == 0 || date == recordDate;
        if (!today && date != prevTradingDay) {
            return null;
        }
        List<PositionDto> changed = new ArrayList<>();
        for (TransactionDetailDto adjustment : adjustments) {
            adjustment.setRecordDate(today ? recordDate : prevTradingDay);
            if (adjustment.getExecType() == null) {
                adjustment.setExecType(ExecType.TRANSFER_IN);
            }
            if (adjustment.getExecId() == null) {
                adjustment.setExecId(nextExecId());
            }
            if (adjustment.getOrdStatus() == null) {
                adjustment.setOrdStatus(OrdStatus.FILLED);
            }
            if (today) {
                transactions.add(adjustment);
                changed.add(applyFill(positions, adjustment, true));
            } else {
                prevAdjustments.add(adjustment);
                applyFill(prevPositions, adjustment, true);
            }
        }
        return changed;
    }

    public synchronized List<TransactionDetailDto> prevAdjustments(int userId) {
        return prevAdjustments.stream().filter(t -> visible(userId, t.getUserId())).collect(Collectors.toList());
    }

    /**
     * Keeps the settle data of a day for the later fetch of settle prices; false when a product is
     * unknown.
     */
    public synchronized String importSettleData(int date, List<SettlementDataDto> data) {
        for (SettlementDataDto row : data) {
            if (!instrumentById.containsKey(row.getProductId())) {
                return "Unknown product " + row.getProductId();
            }
        }
        Map<String, SettlementDataDto> day = importedSettleData.computeIfAbsent(date, k -> new HashMap<>());
        for (SettlementDataDto row : data) {
            day.put(row.getProductId(), row);
        }
        return null;
    }

    /**
     * Takes the settle prices of the day per exchange: the imported settle data where there is
     * some for the exchange, else (for the record date) the last market prices of the products
     * that traded. Returns the exchanges that got no price.
     */
    public synchronized Set<MicCode> takeSettlePrices(int date) {
        Set<MicCode> exchanges = EnumSet.noneOf(MicCode.class);
        Set<MicCode> settled = EnumSet.noneOf(MicCode.class);
        Map<String, SettlementDataDto> imported = importedSettleData.getOrDefault(date, new HashMap<>());
        for (ProductDataDto instrument : instruments) {
            if (instrument.getPriorSettlPx() <= 0) {
                continue;
            }
            exchanges.add(instrument.getMicCode());
            SettlementDataDto row = imported.get(instrument.getProductId());
            if (row != null) {
                if (date == recordDate) {
                    instrument.setSettlPrice(row.getSettlePrice());
                    instrument.setClosePx(row.getClosePrice());
                    instrument.setOpenPx(row.getOpenPrice());
                    instrument.setHighestPrice(row.getHighPrice());
                    instrument.setLowestPrice(row.getLowPrice());
                    instrument.setTotalValueTraded(row.getTotalValueTraded());
                    instrument.setTotalVolumeTraded(row.getTotalVolumeTraded());
                    instrument.setOpenPosition(row.getOpenPosition());
                }
                settled.add(instrument.getMicCode());
            } else if (date == recordDate && tradedToday.contains(instrument.getProductId())) {
                instrument.setSettlPrice(instrument.getClosePx());
                settled.add(instrument.getMicCode());
            }
        }
        exchanges.removeAll(settled);
        return exchanges;
    }

    /**
     * Ends the record date: positions are carried over (today's quantities, average prices and
     * adjustments start again), the day's positions are kept as the previous day's, today's
     * settle becomes the prior settle, and the record date moves to the next trading day.
     * Returns the record date that was settled.
     */
    public synchronized int settle() {
        int settled = recordDate;
        prevPositions.clear();
        prevAdjustments.clear();
        prevTradingDay = settled;
        recordDate = nextTradingDay(settled);
        for (Map.Entry<String, PositionDto> entry : positions.entrySet()) {
            prevPositions.put(entry.getKey(), copyOf(entry.getValue()));
            PositionDto position = entry.getValue();
            position.setRecordDate(recordDate);
            position.setLongPositionToday(0);
            position.setShortPositionToday(0);
            position.setBuyAvgPxTdy(0);
            position.setSellAvgPxTdy(0);
            position.setTradeAdjustment(0);
        }
        positions.values().removeIf(p -> p.getLongPosition() == 0 && p.getShortPosition() == 0);
        todayTurnover.clear();
        transactions.clear();
        tradedToday.clear();
        for (ProductDataDto instrument : instruments) {
            instrument.setPriorSettlPx(instrument.getSettlPrice());
            instrument.setPrevClosePx(instrument.getClosePx());
            instrument.setTotalValueTraded(0);
            instrument.setTotalVolumeTraded(0);
            if (instrument.getMaturityDate() > 0) {
                instrument.setMaturityDays((int) ChronoUnit.DAYS.between(toDate(recordDate), toDate(instrument.getMaturityDate())));
            }
        }
        for (PositionDto position : positions.values()) {
            ProductDataDto instrument = instrumentById.get(position.getProductId());
            if (instrument != null) {
                position.setPreSettle(instrument.getPriorSettlPx());
            }
        }
        return settled;
    }

    /**
     * Settles the previous trading day again after its trade adjustments: today's overnight
     * quantities become that day's closing ones. Returns the changed positions.
     */
    public synchronized List<PositionDto> settlePrevRecordDate() {
        List<PositionDto> changed = new ArrayList<>();
        Set<String> keys = new LinkedHashSet<>(prevPositions.keySet());
        keys.addAll(positions.keySet());
        for (String key : keys) {
            PositionDto prev = prevPositions.get(key);
            PositionDto position = positions.get(key);
            if (position == null) {
                position = newPosition(prev.getUserId(), prev.getPortfolioId(), prev.getProductId(), recordDate);
                positions.put(key, position);
            }
            int prevLong = prev == null ? 0 : prev.getLongPosition();
            int prevShort = prev == null ? 0 : prev.getShortPosition();
            int heldLong = position.getLongPosition() - position.getLongPositionToday();
            int heldShort = position.getShortPosition() - position.getShortPositionToday();
            if (heldLong != prevLong || heldShort != prevShort) {
                position.setLongPosition(prevLong + position.getLongPositionToday());
                position.setShortPosition(prevShort + position.getShortPositionToday());
                position.setNetPosition(position.getLongPosition() - position.getShortPosition());
                changed.add(position);
            }
        }
        return changed;
    }

    // ---------------------------------------------------------------- strategies

    public synchronized StrategyDto strategy(int strategyId) {
        return strategies.get(strategyId);
    }

    public synchronized boolean isRunning(int strategyId) {
        return runningStrategies.contains(strategyId);
    }

    public synchronized StrategyDto findStrategy(int userId, StrategyType type, String exchange, String underlying, String contract, int expiration) {
        return strategies.values().stream().filter(s -> s.getUserId() == userId && s.getStrategyType() == type
                && Objects.equals(s.getExchange(), exchange) && Objects.equals(s.getUnderlying(), underlying)
                && Objects.equals(s.getContract(), contract) && s.getExpiration() != null && s.getExpiration() == expiration)
                .findFirst().orElse(null);
    }

    public synchronized StrategyDto findStrategy(int userId, StrategyType type, int portfolioId) {
        return strategies.values().stream().filter(s -> s.getUserId() == userId && s.getStrategyType() == type && s.getPortfolioId() == portfolioId)
                .findFirst().orElse(null);
    }

    /**
     * Adds or updates a strategy (by id, else by its user, type and contract) and returns its id;
     * the portfolio defaults to the user's default portfolio of the underlying. Returns 0 when the
     * user may not run this strategy on the underlying.
     */
    public synchronized int saveStrategy(StrategyDto strategy) {
        if (strategy.getUnderlying() != null && !tradeAuthorized(strategy.getUserId(), strategy.getUnderlying(), strategy.getStrategyType())) {
            return 0;
        }
        StrategyDto old = strategies.get(strategy.getStrategyId());
        if (old == null && strategy.getStrategyType() != StrategyType.PORTFOLIO_HEDGE && strategy.getExpiration() != null) {
            old = findStrategy(strategy.getUserId(), strategy.getStrategyType(), strategy.getExchange(), strategy.getUnderlying(),
                    strategy.getContract(), strategy.getExpiration());
        }
        if (old == null && strategy.getStrategyType() == StrategyType.PORTFOLIO_HEDGE) {
            old = findStrategy(strategy.getUserId(), strategy.getStrategyType(), strategy.getPortfolioId());
        }
        if (old != null && old.getUserId() != strategy.getUserId()) {
            return 0;
        }
        strategy.setStrategyId(old != null ? old.getStrategyId() : nextStrategyId++);
        if (strategy.getPortfolioId() == 0) {
            strategy.setPortfolioId(defaultPortfolio(strategy.getUserId(), strategy.getUnderlying() != null ? strategy.getUnderlying() : ""));
        }
        strategies.put(strategy.getStrategyId(), strategy);
        return strategy.getStrategyId();
    }

    /**
     * Saves an option row of a strategy: only the listed fields when updateField names some, else
     * every field. Returns the stored row, null when the strategy is unknown.
     */
    public synchronized StrategyOptionDto saveStrategyOption(StrategyOptionDto option) {
        StrategyDto strategy = strategies.get(option.getStrategyId());
        if (strategy == null || option.getProductId() == null) {
            return null;
        }
        String key = option.getStrategyId() + "|" + option.getProductId();
        StrategyOptionDto stored = strategyOptions.get(key);
        if (stored == null || option.getUpdateField() == null || option.getUpdateField().isEmpty()) {
            if (stored != null) {
                option.setBidTradedCount(stored.getBidTradedCount());
                option.setAskTradedCount(stored.getAskTradedCount());
                option.setBidTradedCountTotal(stored.getBidTradedCountTotal());
                option.setAskTradedCountTotal(stored.getAskTradedCountTotal());
                option.setCanceledCount(stored.getCanceledCount());
                option.setRfqCount(stored.getRfqCount());
                option.setRspRfqCount(stored.getRspRfqCount());
                option.setMarketRfqCount(stored.getMarketRfqCount());
            }
            stored = option;
        } else {
            for (StrategyOptionField field : option.getUpdateField()) {
                copyField(field, option, stored);
            }
        }
        stored.setUpdateField(null);
        stored.setParentId(strategy.getParentId());
        stored.setUserId(strategy.getUserId());
        stored.setPortfolioId(strategy.getPortfolioId());
        strategyOptions.put(key, stored);
        return stored;
    }

    private static void copyField(StrategyOptionField field, StrategyOptionDto from, StrategyOptionDto to) {
        switch (field) {
            case BID_ENABLE:
                to.setBidEnable(from.isBidEnable());
                break;
            case ASK_ENABLE:
                to.setAskEnable(from.isAskEnable());
                break;
            case BID_QTY:
                to.setBidQty(from.getBidQty());
                break;
            case ASK_QTY:
                to.setAskQty(from.getAskQty());
                break;
            case SPREAD:
                to.setSpread(from.getSpread());
                break;
            case FD_QTY:
                to.setFdQty(from.getFdQty());
                break;
            case TICK:
                to.setTick(from.getTick());
                break;
            case HUNG_PROTECT:
                to.setHungProtect(from.isHungProtect());
                break;
            case RFQ_ENABLE:
                to.setRfqEnable(from.isRfqEnable());
                break;
            case CLOSE_POSITION:
                to.setClosePosition(from.isClosePosition());
                break;
            case TRADED_CNT:
                to.setTradedCntLimit(from.getTradedCntLimit());
                break;
            case OFFSET:
                to.setOffset(from.getOffset());
                break;
            case RSP_RFQ_ENABLE:
                to.setRspRfqEnable(from.isRspRfqEnable());
                break;
            case EX_QT:
                to.setExQt(from.isExQt());
                break;
            case EX_SPR_TICK:
                to.setExSprTk(from.getExSprTk());
                break;
            case Q_OP_BID_ENABLE:
                to.setOpBidEnable(from.isOpBidEnable());
                break;
            case Q_OP_ASK_ENABLE:
                to.setOpAskEnable(from.isOpAskEnable());
                break;
            case Q_OP_TICK:
                to.setOpTk(from.getOpTk());
                break;
            case PEG:
                to.setPegEnable(from.isPegEnable());
                break;
            case PEG_RATIO:
                to.setPegRatio(from.getPegRatio());
                break;
            case PEG_RANGE_TK:
                to.setPegRangeTk(from.getPegRangeTk());
                break;
            case PEG_OFFSET_TK:
                to.setPegOffsetTk(from.getPegOffsetTk());
                break;
            default:
                break;
        }
    }

    private List<StrategyOptionDto> strategyOptions(int strategyId) {
        return strategyOptions.values().stream().filter(o -> o.getStrategyId() == strategyId).collect(Collectors.toList());
    }

    /**
     * Starts or stops a strategy of the user; false when it is not the user's.
     */
    public synchronized boolean setRunning(int strategyId, int userId, boolean running) {
        StrategyDto strategy = strategies.get(strategyId);
        if (strategy == null || strategy.getUserId() != userId) {
            return false;
        }
        if (running) {
            runningStrategies.add(strategyId);
        } else {
            runningStrategies.remove(strategyId);
        }
        return true;
    }

    /**
     * Stops every running strategy of the user and returns those it stopped.
     */
    public synchronized List<StrategyDto> stopAllStrategies(int userId) {
        List<StrategyDto> stopped = new ArrayList<>();
        for (StrategyDto strategy : strategies.values()) {
            if (strategy.getUserId() == userId && runningStrategies.remove(strategy.getStrategyId())) {
                stopped.add(strategy);
            }
        }
        return stopped;
    }

    /**
     * Starts the traded counts of the strategy's options again; returns the options, null when the
     * strategy is not the user's.
     */
    public synchronized List<StrategyOptionDto> refreshTradedCount(int strategyId, int userId) {
        StrategyDto strategy = strategies.get(strategyId);
        if (strategy == null || strategy.getUserId() != userId) {
            return null;
        }
        List<StrategyOptionDto> options = strategyOptions(strategyId);
        for (StrategyOptionDto option : options) {
            option.setBidTradedCount(0);
            option.setAskTradedCount(0);
            option.setCanceledCount(0);
        }
        return options;
    }

    public synchronized boolean portfolioCanDelete(int portfolioId) {
        return strategies.values().stream().noneMatch(s -> s.getPortfolioId() == portfolioId && runningStrategies.contains(s.getStrategyId()));
    }

    /**
     * The underlyings the user's strategies of this portfolio work on.
     */
    public synchronized List<String> strategyUnderlyings(int portfolioId, int userId) {
        return strategies.values().stream().filter(s -> s.getPortfolioId() == portfolioId && s.getUserId() == userId && s.getUnderlying() != null)
                .map(StrategyDto::getUnderlying).distinct().collect(Collectors.toList());
    }
}
