/*
 * Loads configuration from the configuration REST client once and caches it, then answers lookups
 * from those caches or forwards single calls to the same client. init must run before any getter,
 * because every cache is empty or null until then. The first init call fills the field-limit
 * table, both directions of the option-to-future mapping, the cancel limit, the obligations and
 * the static version, trade, client and trade-time fields. Later calls do nothing. The instance
 * maps are plain HashMaps that are filled during init and only read afterwards.
 */
package com.dalvadex.client.manager;

import com.dalvadex.common.constants.SystemConfig;
import com.dalvadex.common.model.constant.ConfigField;
import com.dalvadex.common.model.constant.ConfigFieldLimitType;
import com.dalvadex.common.model.dto.ConfigFieldLimitDto;
import com.dalvadex.common.model.dto.MarketMarkingObligationDto;
import com.dalvadex.common.model.rest.RestResponse;
import com.dalvadex.common.service.manager.ObligationManager;
import com.dalvadex.common.service.manager.UserManager;
import com.dalvadex.common.util.SystemVersionUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ConfigManager {
    private static final Logger logger = LoggerFactory.getLogger(ConfigManager.class);

    @Resource
    private RestManagement restManagement;
    @Resource
    private UserDataManager userDataManager;
    @Resource
    private UserManager userManager;


    /**
     * Limit loaded by init; it stays 0 until init has run.
     */
    private int canceledCountLimit;
    /**
     * Set on the first init call before any loading starts, so a second or concurrent call skips
     * loading. If a load step throws, the flag stays set and init does not retry.
     */
    private final AtomicBoolean isInit = new AtomicBoolean(false);

    /**
     * Outer key is the limit type; inner key is "field-exchange-underlying", built in init and
     * rebuilt the same way by getConfigFieldLimit.
     */
    private Map<ConfigFieldLimitType, Map<String, ConfigFieldLimitDto>> configFieldLimitMap = new HashMap<>();
    /**
     * Option productId -> Future productId.
     */
    private final Map<String, String> option2FutureMapping = new HashMap<>();

    /**
     * Reverse of option2FutureMapping, built in init.
     */
    private final Map<String, String> future2OptionMapping = new HashMap<>();

    /**
     * The static fields below are written by init and shared by every instance; they are null
     * until init has run.
     */
    public static String TRADING_SYSTEM_VERSION;

    public static String CLIENT_VERSION;

    public static SystemConfig.Trade TRADE_CONFIG;
    public static SystemConfig.Client CLIENT_CONFIG;
    private static Map<String, List<String[]>> underlyingTradeTimes;

    public void init() {
        if (isInit.compareAndSet(false, true)) {
            logger.info("base data start");
            List<ConfigFieldLimitDto> configFieldLimitList = restManagement.getConfigurationRestClient().getAllConfigFieldLimits();
            for (ConfigFieldLimitDto cfl : configFieldLimitList) {
                // Entries with the same type, field, exchange and underlying overwrite each other,
                // so the last one in the list is kept.
                configFieldLimitMap.computeIfAbsent(cfl.getType(), k -> new HashMap<>()).put(cfl.getField().name() + "-" + cfl.getExchange() + "-" + cfl.getUnderlying(), cfl);
            }
            option2FutureMapping.putAll(restManagement.getConfigurationRestClient().findOption2FutureMapping());

            // The user manager receives the option mapping after it is filled and before the
            // reverse map is built.
            userManager.initOptMapping(option2FutureMapping);

            // If several options map to the same future, only one of them survives here, and which
            // one depends on HashMap iteration order.
            for (Map.Entry<String, String> entry : option2FutureMapping.entrySet()) {
                future2OptionMapping.put(entry.getValue(), entry.getKey());
            }
            canceledCountLimit = restManagement.getConfigurationRestClient().findCanceledCountLimit();

            ObligationManager.load(restManagement.getConfigurationRestClient().getAllMMObligation());
            TRADING_SYSTEM_VERSION = restManagement.getConfigurationRestClient().getSystemVersion();

            CLIENT_VERSION = SystemVersionUtil.getJarVersion(this.getClass());
            TRADE_CONFIG = restManagement.getConfigurationRestClient().tradeConfig();

            CLIENT_CONFIG = restManagement.getConfigurationRestClient().clientConfig();
            underlyingTradeTimes = restManagement.getConfigurationRestClient().getUnderlyingTradeTime();
        }
    }

    public int getCanceledCountLimit() {
        return canceledCountLimit;
    }

    private Map<String, ConfigFieldLimitDto> getConfigFieldLimits(ConfigFieldLimitType configFieldLimitType) {
        return configFieldLimitMap.get(configFieldLimitType);
    }

    public ConfigFieldLimitDto getConfigFieldLimit(ConfigField configField) {
        return getConfigFieldLimit(configField, "", "");
    }

    /**
     * Normalises a null exchange or underlying to "" and looks up the exact key. If that misses,
     * it falls back to the field's generic key. For example, field F with exchange "X" and
     * underlying "Y" first tries "F-X-Y", then "F--". It returns null when no limits of that type
     * were loaded.
     */
    public ConfigFieldLimitDto getConfigFieldLimit(ConfigField configField, String exchange, String underlying) {
        if (StringUtils.isEmpty(exchange)) {
            exchange = "";
        }

        if (StringUtils.isEmpty(underlying)) {
            underlying = "";
        }
        Map<String, ConfigFieldLimitDto> configFieldLimitDtoMap = getConfigFieldLimits(configField.getType());
        if (configFieldLimitDtoMap != null) {
            ConfigFieldLimitDto configFieldLimitDto = configFieldLimitDtoMap.get(configField.name() + "-" + exchange + "-" + underlying);
            if (configFieldLimitDto == null) {
                return configFieldLimitDtoMap.get(configField.name() + "--");
            } else {
                return configFieldLimitDto;
            }
        }
        return null;
    }


    /**
     * Returns the live map rather than a copy, so changes made by a caller are seen by every user.
     */
    public Map<String, String> getOption2FutureMapping() {
        return option2FutureMapping;
    }

    public Map<String, String> getFuture2OptionMapping() {
        return future2OptionMapping;
    }

    public RestResponse saveObligation(MarketMarkingObligationDto obligationDto){
      return   restManagement.getConfigurationRestClient().saveObligation(obligationDto);
    }

    /**
     * The current user's id is added to the request, so callers pass only the obligation key.
     */
    public RestResponse removeObligation(String exchange,String underlying,String profile){
        return   restManagement.getConfigurationRestClient().removeObligation(userDataManager.getUserId(),exchange,underlying,profile);
    }

    public List<String> checkAuctionTradeTime() {
        return restManagement.getConfigurationRestClient().checkAuctionTradeTime();
    }

    public Map<String, int[][]> getAuctionTradeTime() {
        return restManagement.getConfigurationRestClient().getAuctionTradeTime();
    }

    /**
     * An option id is first replaced by its mapped future, so options share their future's trading
     * hours. Ids with no entry get the "OTHER" list. underlyingTradeTimes is null before init.
     */
    public List<String[]> getUnderlyingTradeTime(String underlying) {
        String baseUnderlying = getOption2FutureMapping().get(underlying);
        if (StringUtils.isNotEmpty(baseUnderlying)) {
            underlying = baseUnderlying;
        }
        List<String[]> timeRanges = underlyingTradeTimes.get(underlying);
        if (timeRanges == null) {
            return underlyingTradeTimes.get("OTHER");
        } else {
            return timeRanges;
        }
    }
    public String getDceSettleDataDownloadLink(){
       return restManagement.getConfigurationRestClient().getDceSettleDataDownloadLink();
    }
}
