// Stand-in for the maker's library com.dalvadex.common: the cache of trade users, their portfolios
// and what each user may trade. A user trades the underlyings of its trade product (comma-separated)
// with the authorisations of its trade configs; an underlying counts as its option/future
// counterpart too, as the option-to-future mapping pairs them.
package com.dalvadex.common.service.manager;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

import com.dalvadex.common.model.constant.TradeConfigType;
import com.dalvadex.common.model.dto.PortfolioDto;
import com.dalvadex.common.model.dto.UserDto;
import com.dalvadex.common.model.dto.UserTradeConfigDto;

@Component
public class UserManager {

    private final Map<Integer, UserDto> users = new ConcurrentHashMap<>();

    private final Map<Integer, PortfolioDto> portfolios = new ConcurrentHashMap<>();

    private final Map<Integer, Set<String>> tradeUnderlyings = new ConcurrentHashMap<>();

    private final Map<Integer, Map<String, UserTradeConfigDto>> tradeConfigs = new ConcurrentHashMap<>();

    private volatile Map<String, String> optionToFuture = Collections.emptyMap();

    private volatile Map<String, String> futureToOption = Collections.emptyMap();

    /**
     * Adds the users, or replaces those already known, with their trade products and configs.
     */
    public void initUser(List<UserDto> userList) {
        for (UserDto user : userList) {
            users.put(user.getUserId(), user);
            if (user.getTradeProduct() != null || user.getUserTradeConfigList() != null) {
                setTrade(user.getUserId(), user.getTradeProduct(), user.getUserTradeConfigList());
            }
        }
    }

    public void initPortfolio(List<PortfolioDto> portfolioList) {
        portfolios.clear();
        for (PortfolioDto portfolio : portfolioList) {
            portfolios.put(portfolio.getId(), portfolio);
        }
    }

    /**
     * The option underlying to future underlying mapping.
     */
    public void initOptMapping(Map<String, String> mapping) {
        Map<String, String> reverse = new HashMap<>();
        mapping.forEach((option, future) -> reverse.put(future, option));
        optionToFuture = new HashMap<>(mapping);
        futureToOption = reverse;
    }

    public void updateUserTrade(int userId, String tradeProduct, List<UserTradeConfigDto> configs) {
        setTrade(userId, tradeProduct, configs);
        UserDto user = users.get(userId);
        if (user != null) {
            user.setTradeProduct(tradeProduct);
            user.setUserTradeConfigList(configs);
        }
    }

    public UserDto getUser(int userId) {
        return users.get(userId);
    }

    /**
     * The user of that name (case ignored); null when none.
     */
    public UserDto getUser(String userName) {
        for (UserDto user : users.values()) {
            if (user.getUserName() != null && user.getUserName().equalsIgnoreCase(userName)) {
                return user;
            }
        }
        return null;
    }

    public PortfolioDto getPortfolioDto(int portfolioId) {
        return portfolios.get(portfolioId);
    }

    /**
     * The user's default portfolio for the underlying, else for its counterpart; 0 when none.
     */
    public int getPortfolioByUserAndUnderlying(int userId, String underlying) {
        for (String name : counterparts(underlying)) {
            for (PortfolioDto portfolio : sortedPortfolios()) {
                if (portfolio.getUserId() == userId && portfolio.isDefaultly() && name.equals(portfolio.getDefaultContract())) {
                    return portfolio.getId();
                }
            }
        }
        return 0;
    }

    /**
     * The user's portfolio of that name; 0 when none.
     */
    public int getPortfolioByUserAndPortfolioName(int userId, String portfolioName) {
        for (PortfolioDto portfolio : sortedPortfolios()) {
            if (portfolio.getUserId() == userId && portfolio.getName() != null
                    && portfolio.getName().equals(portfolioName)) {
                return portfolio.getId();
            }
        }
        return 0;
    }

    /**
     * The user (lowest id first) who trades the underlying; 0 when nobody does.
     */
    public int getUserIdByUnderlying(String underlying) {
        for (Integer userId : new TreeMap<>(tradeUnderlyings).keySet()) {
            if (trades(userId, underlying)) {
                return userId;
            }
        }
        return 0;
    }

    public Set<String> getTradeUnderlying(int userId) {
        return new LinkedHashSet<>(tradeUnderlyings.getOrDefault(userId, Collections.emptySet()));
    }

    /**
     * true when the user may not trade the underlying.
     */
    public boolean notTradeAuth(int userId, String underlying) {
        return !trades(userId, underlying);
    }

    /**
     * true when the user may not trade the underlying in that way.
     */
    public boolean notTradeAuth(int userId, String underlying, TradeConfigType type) {
        if (!trades(userId, underlying)) {
            return true;
        }
        Map<String, UserTradeConfigDto> configs = tradeConfigs.getOrDefault(userId, Collections.emptyMap());
        for (String name : counterparts(underlying)) {
            UserTradeConfigDto config = configs.get(name);
            if (config != null && allows(config, type)) {
                return false;
            }
        }
        return true;
    }

    private void setTrade(int userId, String tradeProduct, List<UserTradeConfigDto> configs) {
        Set<String> underlyings = new LinkedHashSet<>();
        if (tradeProduct != null) {
            for (String underlying : tradeProduct.split(",")) {
                if (!underlying.trim().isEmpty()) {
                    underlyings.add(underlying.trim());
                }
            }
        }
        tradeUnderlyings.put(userId, underlyings);
        Map<String, UserTradeConfigDto> byUnderlying = new HashMap<>();
        if (configs != null) {
            for (UserTradeConfigDto config : configs) {
                byUnderlying.put(config.getUnderlying(), config);
            }
        }
        tradeConfigs.put(userId, byUnderlying);
    }

    private boolean trades(int userId, String underlying) {
        Set<String> underlyings = tradeUnderlyings.getOrDefault(userId, Collections.emptySet());
        for (String name : counterparts(underlying)) {
            if (underlyings.contains(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The underlying and its option/future counterparts.
     */
    private Set<String> counterparts(String underlying) {
        Set<String> names = new LinkedHashSet<>();
        if (underlying != null) {
            names.add(underlying);
            if (optionToFuture.get(underlying) != null) {
                names.add(optionToFuture.get(underlying));
            }
            if (futureToOption.get(underlying) != null) {
                names.add(futureToOption.get(underlying));
            }
        }
        return names;
    }

    private Iterable<PortfolioDto> sortedPortfolios() {
        return new TreeMap<>(portfolios).values();
    }

    private static boolean allows(UserTradeConfigDto config, TradeConfigType type) {
        switch (type) {
            case MANUAL_ORDER:
                return config.isManualOrder();
            case MARKET_MAKER_QUOTE:
                return config.isMarketMakerQuote();
            case MARKET_MAKER_EE:
                return config.isMarketMakerEe();
            case MARKET_MAKER_RSP:
                return config.isMarketMakerRsp();
            case BASE_TRADING_QUOTE:
                return config.isBaseTradingQuote();
            case BASE_TRADING_EE:
                return config.isBaseTradingEe();
            default:
                return false;
        }
    }
}
