// Stand-in for the maker's library com.dalvadex.common: the cache of market-making obligations by
// exchange, underlying and profile, the rules read from them (widest spread, smallest order size)
// and the field lists through which the obligation windows show and edit them: the fixed int and
// double fields of MarketMarkingObligationDto, and the fields of the exchange's option rows
// (ObligationExchangeOption), which the DTO carries as JSON in obligation.
package com.dalvadex.common.service.manager;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.dalvadex.common.messages.MicCode;
import com.dalvadex.common.model.constant.ExchangeConstants;
import com.dalvadex.common.model.dto.MarketMarkingObligationDto;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

public class ObligationManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(ObligationManager.class);

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * The fixed int and double fields of MarketMarkingObligationDto, by name, in declaration order.
     */
    public static final Map<String, Field> FIXED_FIELDS = numberFields(MarketMarkingObligationDto.class);

    public static final List<String> FIXED_PARAMS = Collections.unmodifiableList(new ArrayList<>(FIXED_FIELDS.keySet()));

    /**
     * For each option row class, its int and double fields by name, in declaration order.
     */
    public static final Map<Class<?>, Map<String, Field>> CHANGED_FIELDS =
            Collections.singletonMap(ObligationExchangeOption.class, numberFields(ObligationExchangeOption.class));

    public static final Map<Class<?>, List<String>> CHANGED_PARAMS = Collections.singletonMap(
            ObligationExchangeOption.class,
            Collections.unmodifiableList(new ArrayList<>(CHANGED_FIELDS.get(ObligationExchangeOption.class).keySet())));

    private static final Map<String, MarketMarkingObligationDto> OBLIGATIONS = new ConcurrentHashMap<>();

    /**
     * Replaces the whole cache.
     */
    public static void load(List<MarketMarkingObligationDto> obligations) {
        OBLIGATIONS.clear();
        if (obligations != null) {
            obligations.forEach(ObligationManager::load);
        }
    }

    /**
     * Adds or replaces one obligation, reading its option rows from its obligation JSON.
     */
    public static void load(MarketMarkingObligationDto obligation) {
        MicCode micCode = ExchangeConstants.EXCHANGE_MICCODE_ALL.get(obligation.getExchange());
        if (micCode == null) {
            LOGGER.warn("Obligation of unknown exchange {} ignored", obligation.getExchange());
            return;
        }
        Class<?> optionClass = micCode2OptionClass(micCode);
        List<Object> rows = new ArrayList<>();
        if (optionClass != null && obligation.getObligation() != null && !obligation.getObligation().isEmpty()) {
            try {
                rows.addAll(MAPPER.readValue(obligation.getObligation(),
                        MAPPER.getTypeFactory().constructCollectionType(List.class, optionClass)));
            } catch (JsonProcessingException e) {
                LOGGER.warn("Obligation rows of {} {} {} unreadable", micCode, obligation.getUnderlying(),
                        obligation.getProfile(), e);
            }
        }
        obligation.setObligationExchangeOption(rows);
        OBLIGATIONS.put(key(micCode, obligation.getUnderlying(), obligation.getProfile()), obligation);
    }

    public static void remove(MicCode micCode, String underlying, String profile) {
        OBLIGATIONS.remove(key(micCode, underlying, profile));
    }

    /**
     * null when there is none.
     */
    public static MarketMarkingObligationDto getObligation(MicCode micCode, String underlying, String profile) {
        return OBLIGATIONS.get(key(micCode, underlying, profile));
    }

    /**
     * The profiles holding an obligation for the exchange and underlying, sorted.
     */
    public static Set<String> getObligationProfile(MicCode micCode, String underlying) {
        Set<String> profiles = new TreeSet<>();
        for (MarketMarkingObligationDto obligation : OBLIGATIONS.values()) {
            if (micCode == ExchangeConstants.EXCHANGE_MICCODE_ALL.get(obligation.getExchange())
                    && underlying != null && underlying.equals(obligation.getUnderlying())) {
                profiles.add(obligation.getProfile());
            }
        }
        return profiles;
    }

    /**
     * The class of the option rows of the exchange's obligations; null for no exchange.
     */
    public static Class<?> micCode2OptionClass(MicCode micCode) {
        return micCode == null || micCode == MicCode.NULL_VAL ? null : ObligationExchangeOption.class;
    }

    /**
     * The widest bid-ask spread, in price units, that the obligation allows a quote (or an answer to
     * a request for quote) of a contract of that period at this price: the first row that applies.
     * 0 when no obligation or row applies.
     */
    public static double getMaxExchangeWidth(MicCode micCode, Object contractPeriodType, String underlying,
                                             double price, boolean rspRfq, String profile) {
        MarketMarkingObligationDto obligation = getObligation(micCode, underlying, profile);
        if (obligation == null || obligation.getObligationExchangeOption() == null) {
            return 0;
        }
        for (Object row : obligation.getObligationExchangeOption()) {
            ObligationExchangeOption option = (ObligationExchangeOption) row;
            if (option.covers(contractPeriodType, price)) {
                return rspRfq ? option.getRspWidth() : option.getQuoteWidth();
            }
        }
        return 0;
    }

    /**
     * The smallest order size the obligation asks of a quote (or an answer to a request for quote)
     * at any price: the largest size of its rows; 0 when there is none.
     */
    public static int getMinOrderVolum(MicCode micCode, String underlying, boolean rspRfq, String profile) {
        MarketMarkingObligationDto obligation = getObligation(micCode, underlying, profile);
        int volume = 0;
        if (obligation != null && obligation.getObligationExchangeOption() != null) {
            for (Object row : obligation.getObligationExchangeOption()) {
                ObligationExchangeOption option = (ObligationExchangeOption) row;
                volume = Math.max(volume, rspRfq ? option.getRspQty() : option.getQuoteQty());
            }
        }
        return volume;
    }

    private static String key(MicCode micCode, String underlying, String profile) {
        return micCode + "|" + underlying + "|" + profile;
    }

    private static Map<String, Field> numberFields(Class<?> type) {
        Map<String, Field> fields = new LinkedHashMap<>();
        for (Field field : type.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())
                    && (field.getType() == int.class || field.getType() == double.class)) {
                field.setAccessible(true);
                fields.put(field.getName(), field);
            }
        }
        return Collections.unmodifiableMap(fields);
    }
}
