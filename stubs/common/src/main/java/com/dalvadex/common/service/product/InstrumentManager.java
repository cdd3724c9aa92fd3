// Stand-in for the maker's library com.dalvadex.common: the instrument cache, filled from the
// instrument master at login, and its look-ups. Terms: an option's underlying is its product (an
// underlying record such as "m", or an index), its underlying2 the contract it is written on (a
// future such as "m2709", or the index itself); a future's underlying is its product; an exchange is
// named by its MIC code ("XDCE"); expirations and maturities are yyyyMMdd.
package com.dalvadex.common.service.product;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import com.dalvadex.common.constants.GlobalConfig;
import com.dalvadex.common.messages.MicCode;
import com.dalvadex.common.model.dto.ProductDataDto;
import com.dalvadex.common.pricing.DateUtil;

import it.unimi.dsi.fastutil.ints.IntRBTreeSet;
import it.unimi.dsi.fastutil.ints.IntSet;

public class InstrumentManager {

    /**
     * The value of getInstrumentByUnderlyingMonthStrikePutOrCall when no option matches.
     */
    private static final int NO_INSTRUMENT = -1;

    private static volatile List<ProductDataDto> instruments = Collections.emptyList();

    private static volatile Map<String, ProductDataDto> byProductId = Collections.emptyMap();

    private static volatile Map<Integer, ProductDataDto> byUniqueProdId = Collections.emptyMap();

    /**
     * Replaces the cache with the instruments. The second argument is not used.
     */
    public static synchronized void initLocalCache(List<ProductDataDto> products, Object unused) {
        List<ProductDataDto> copy = products == null ? new ArrayList<>() : new ArrayList<>(products);
        Map<String, ProductDataDto> productIds = new HashMap<>();
        Map<Integer, ProductDataDto> uniqueProdIds = new HashMap<>();
        for (ProductDataDto product : copy) {
            productIds.put(product.getProductId(), product);
            uniqueProdIds.put(product.getUniqueProdId(), product);
        }
        byProductId = productIds;
        byUniqueProdId = uniqueProdIds;
        instruments = Collections.unmodifiableList(copy);
    }

    /**
     * Copies the day's statistics (settlement, close, open, high, low, volume, value, open
     * position) of each given instrument into the cached one.
     */
    public static void updateSettleData(List<ProductDataDto> products) {
        for (ProductDataDto product : products) {
            ProductDataDto cached = byProductId.get(product.getProductId());
            if (cached != null) {
                cached.setSettlPrice(product.getSettlPrice());
                cached.setClosePx(product.getClosePx());
                cached.setOpenPx(product.getOpenPx());
                cached.setHighestPrice(product.getHighestPrice());
                cached.setLowestPrice(product.getLowestPrice());
                cached.setTotalVolumeTraded(product.getTotalVolumeTraded());
                cached.setTotalValueTraded(product.getTotalValueTraded());
                cached.setOpenPosition(product.getOpenPosition());
            }
        }
    }

    public static ProductDataDto getInstrument(String productId) {
        return productId == null ? null : byProductId.get(productId);
    }

    public static ProductDataDto getInstrument(int uniqueProdId) {
        return byUniqueProdId.get(uniqueProdId);
    }

    public static List<ProductDataDto> getInstruments() {
        return new ArrayList<>(instruments);
    }

    /**
     * The options on the instrument: of that product, or written on that contract.
     */
    public static List<ProductDataDto> getOptions(int uniqueProdId) {
        ProductDataDto instrument = getInstrument(uniqueProdId);
        if (instrument == null) {
            return new ArrayList<>();
        }
        return select(p -> p.isOption() && on(p, instrument.getProductId()));
    }

    /**
     * The options written on the contract.
     */
    public static List<ProductDataDto> getOptions2(String underlying2) {
        return select(p -> p.isOption() && underlying2 != null && underlying2.equals(p.getUnderlying2()));
    }

    /**
     * The options on the product (or contract) expiring that day.
     */
    public static List<ProductDataDto> getInstrumentByUnderlyingAndMonth(String underlying, int maturityDate) {
        return select(p -> p.isOption() && on(p, underlying) && p.getMaturityDate() == maturityDate);
    }

    /**
     * The uniqueProdId of the put or call on the product (or contract) expiring that day whose
     * strike, cut to a whole number, is strike; -1 when there is none.
     */
    public static int getInstrumentByUnderlyingMonthStrikePutOrCall(String underlying, int maturityDate, long strike,
                                                                    short putOrCall) {
        for (ProductDataDto p : instruments) {
            if (p.isOption() && on(p, underlying) && p.getMaturityDate() == maturityDate
                    && (long) p.getStrikePrice() == strike && p.getPutOrCall() == putOrCall) {
                return p.getUniqueProdId();
            }
        }
        return NO_INSTRUMENT;
    }

    /**
     * The strikes, ascending, of the puts or calls on the instrument expiring that day.
     */
    public static Set<Double> getStrikeSet(int uniqueProdId, int maturityDate, short putOrCall) {
        ProductDataDto instrument = getInstrument(uniqueProdId);
        Set<Double> strikes = new TreeSet<>();
        if (instrument != null) {
            for (ProductDataDto p : instruments) {
                if (p.isOption() && on(p, instrument.getProductId()) && p.getMaturityDate() == maturityDate
                        && p.getPutOrCall() == putOrCall) {
                    strikes.add(p.getStrikePrice());
                }
            }
        }
        return strikes;
    }

    /**
     * The expirations, ascending, of the options of the product.
     */
    public static IntSet getMaturityDateByUnderlying(String underlying) {
        IntSet maturities = new IntRBTreeSet();
        for (ProductDataDto p : instruments) {
            if (p.isOption() && underlying != null && underlying.equals(p.getUnderlying())) {
                maturities.add(p.getMaturityDate());
            }
        }
        return maturities;
    }

    /**
     * The contracts the product's options are written on, sorted.
     */
    public static Set<String> getUnderlying2ByUnderlying(String underlying) {
        return collect(p -> p.isOption() && underlying != null && underlying.equals(p.getUnderlying()),
                ProductDataDto::getUnderlying2);
    }

    /**
     * The expirations, ascending, of the options written on the contract.
     */
    public static Set<Integer> getOptionExpirationByUnderlying2(String underlying2) {
        return collect(p -> p.isOption() && underlying2 != null && underlying2.equals(p.getUnderlying2()),
                ProductDataDto::getMaturityDate);
    }

    /**
     * The days from the record date (today before it is known) to the expiration, both counted.
     */
    public static int getDaysLeft(Integer expiration) {
        int from = GlobalConfig.getRecordDate();
        if (from <= 0) {
            LocalDate today = LocalDate.now();
            from = today.getYear() * 10000 + today.getMonthValue() * 100 + today.getDayOfMonth();
        }
        return DateUtil.differentDays(from, expiration) + 1;
    }

    /**
     * The exchanges listing options, sorted.
     */
    public static Set<String> getOptionExchanges() {
        return collect(ProductDataDto::isOption, InstrumentManager::exchange);
    }

    /**
     * The underlying records of the products with options on the exchange, by product id.
     */
    public static List<ProductDataDto> getUnderlyingByExchange(String exchange) {
        return underlyings(collect(p -> p.isOption() && exchange != null && exchange.equals(exchange(p)),
                ProductDataDto::getUnderlying));
    }

    /**
     * The underlying records of the products with futures on the exchange, by product id.
     */
    public static List<ProductDataDto> getUnderlyingByFutureExchange(String exchange) {
        return underlyings(collect(p -> p.isFuture() && exchange != null && exchange.equals(exchange(p)),
                ProductDataDto::getUnderlying));
    }

    /**
     * The futures contracts of the product, sorted.
     */
    public static Set<String> getFutrueByUnderlying(String underlying) {
        return collect(p -> p.isFuture() && underlying != null && underlying.equals(p.getUnderlying()),
                ProductDataDto::getProductId);
    }

    /**
     * The futures of the product group.
     */
    public static List<ProductDataDto> getFuturesByProductClass(String productGroup) {
        return select(p -> p.isFuture() && productGroup != null && productGroup.equals(p.getProductGroup()));
    }

    /**
     * The product groups with futures on the exchange, sorted.
     */
    public static Set<String> getProductClassesByExchange(MicCode micCode) {
        return collect(p -> p.isFuture() && p.getMicCode() == micCode && p.getProductGroup() != null,
                ProductDataDto::getProductGroup);
    }

    /**
     * The products that have options, sorted.
     */
    public static Set<String> getAllOptionUnderlyings() {
        return collect(ProductDataDto::isOption, ProductDataDto::getUnderlying);
    }

    /**
     * Whether the option is of the product, or written on the contract, named.
     */
    private static boolean on(ProductDataDto option, String name) {
        return name != null && (name.equals(option.getUnderlying()) || name.equals(option.getUnderlying2()));
    }

    private static String exchange(ProductDataDto product) {
        return product.getMicCode() != null ? product.getMicCode().name() : product.getExchangeNo();
    }

    private static List<ProductDataDto> select(Predicate<ProductDataDto> filter) {
        return instruments.stream().filter(filter).collect(Collectors.toList());
    }

    private static <T extends Comparable<T>> Set<T> collect(Predicate<ProductDataDto> filter,
                                                            Function<ProductDataDto, T> value) {
        return instruments.stream().filter(filter).map(value).filter(v -> v != null)
                .collect(Collectors.toCollection(TreeSet::new));
    }

    private static List<ProductDataDto> underlyings(Set<String> productIds) {
        List<ProductDataDto> records = new ArrayList<>();
        for (String productId : productIds) {
            ProductDataDto record = byProductId.get(productId);
            if (record != null) {
                records.add(record);
            }
        }
        return records;
    }
}
