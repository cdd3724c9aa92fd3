/*
 * Client-side store for option pricing state: saved pricing settings, marks, auto-fitting limits,
 * and a live volatility surface per underlying, expiry, curve and strike. init loads limits,
 * pricing and marks from the pricing REST client, builds one auto-fitting row per loaded pricing
 * entry, and seeds the mark curves. Market implied vols arrive through onImpliedVol, and
 * theoretical curves arrive through getTheoVols and the update methods; both write into volMap and
 * notify GreeksManager. Save methods update the local caches only after the server reports
 * success. The auto-fitting rows live in an observable list behind a filtered view that hides
 * everything until filterAutoFitting supplies the open volatility windows.
 */
package com.dalvadex.client.manager;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.dalvadex.client.config.PersonalityConfig;
import com.dalvadex.client.controller.VolatilityController;
import com.dalvadex.client.core.FXMLDialog;
import com.dalvadex.client.model.AutoFitting;
import com.dalvadex.client.model.enums.VolatilityCurve;
import com.dalvadex.client.model.view.VolatilityAutoFittingProperty;
import com.dalvadex.client.util.FXUtil;
import com.dalvadex.client.util.InstrumentUtil;
import com.dalvadex.client.util.VolatilityUtil;
import com.dalvadex.common.messages.PutOrCall;
import com.dalvadex.common.messages.VolatilityType;
import com.dalvadex.common.model.constant.PricingPriceType;
import com.dalvadex.common.model.constant.PricingType;
import com.dalvadex.common.model.dto.AutoFittingLimitDto;
import com.dalvadex.common.model.dto.AutoFittingLimitParam;
import com.dalvadex.common.model.dto.MarkDto;
import com.dalvadex.common.model.dto.PricingDto;
import com.dalvadex.common.model.dto.ProductDataDto;
import com.dalvadex.common.model.dto.TopOfBookDto;
import com.dalvadex.common.model.dto.VolSettingAndOffset;
import com.dalvadex.common.model.rest.RestResponse;
import com.dalvadex.common.service.product.InstrumentManager;
import com.dalvadex.common.util.WingVolatility;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * Spring component whose collaborators are field-injected. Only volMap and its nested maps are
 * concurrent; the other caches are plain HashMaps, written by init, the save methods and
 * updateLastUpdate.
 */
@Component
public class PricingManager {
    /**
     * Shared logger; several parse failures elsewhere print the stack trace instead of logging
     * here.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(PricingManager.class);

    @Resource
    private GreeksManager greeksManager;
    @Resource
    private UserDataManager userDataManager;
    @Resource
    private RestManagement restManagement;
    @Resource
    private MarketDataManager marketDataManager;
    @Resource
    private ScheduledExecutorService executorService;
    @Resource
    private ConfigManager configManager;

    //自动拟合的设置
    private AutoFitting autoFitting = new AutoFitting();
    //自动拟合列表
    private ObservableList<VolatilityAutoFittingProperty> autoFittingList = FXCollections.observableArrayList();
    /**
     * View over autoFittingList that getAutoFittingList hands out; its predicate is set to reject
     * everything in init and replaced in filterAutoFitting.
     */
    private FilteredList<VolatilityAutoFittingProperty> filtedAutoFittingList = new FilteredList<>(autoFittingList);

    /**
     * Format used for every lastUpdate string on the auto-fitting rows, for both server update
     * times and local save times.
     */
    public static final DateTimeFormatter formatter_date_1 = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * Shared JSON mapper for limit params, mark curves, vol strings and wing settings; unknown
     * properties are ignored so extra server fields do not fail a parse.
     */
    protected static final ObjectMapper mapper = new ObjectMapper();
    static {
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    /**
     * Volatility surface keyed underlying2 (or contract), then maturity date, then curve value,
     * then strike, ending in the vol. Every level is a ConcurrentHashMap, so executor threads and
     * callers can write into it together.
     */
    private final Map<String, Map<Integer, Map<String, Map<Double, Double>>>> volMap = new ConcurrentHashMap<>();
    /**
     * Last pricing entry per contract, one map per PricingType (IVM, VM, PM); filled in init and
     * replaced by savePricing on success.
     */
    private Map<String, PricingDto> ivmPricing = new HashMap<>();
    private Map<String, PricingDto> vmPricing = new HashMap<>();
    private Map<String, PricingDto> pmPricing = new HashMap<>();

    /**
     * Marks keyed "contract_seq" by genMarkKey.
     */
    private Map<String, MarkDto> markMap = new HashMap<>();

    /**
     * Auto-fitting limits keyed "contract_expiration".
     */
    private Map<String, AutoFittingLimitDto> autoFittingLimitMap = new HashMap<>();
    /**
     * Auto-fitting rows keyed by contract alone, so a second row for the same contract replaces
     * the first here but not in autoFittingList.
     */
    private Map<String, VolatilityAutoFittingProperty> autoFittingLimitPropertyMap = new HashMap<>();


    /**
     * Must run once before the other methods are used, because the caches start empty. Limits are
     * loaded first because the pricing loop below looks them up to fill each row's check
     * parameters.
     */
    public void init() {
        List<AutoFittingLimitDto> limitList = restManagement.getPricingRestClient().autoFittingLimitQuery(userDataManager.getUserId());
        for (AutoFittingLimitDto limit : limitList) {
            autoFittingLimitMap.put(genAutoFittingLimitKey(limit), limit);
        }
        // Each pricing entry lands in the map for its type, and also yields an auto-fitting row;
        // entries of any other type still produce a row.
        List<PricingDto> pricingDtoList = restManagement.getPricingRestClient().pricingQuery(userDataManager.getUserId());
        for (PricingDto pricingDto : pricingDtoList) {
            if (pricingDto.getType() == PricingType.IVM) {
                ivmPricing.put(pricingDto.getContract(), pricingDto);
            } else if (pricingDto.getType() == PricingType.VM) {
                vmPricing.put(pricingDto.getContract(), pricingDto);
            } else if (pricingDto.getType() == PricingType.PM) {
                pmPricing.put(pricingDto.getContract(), pricingDto);
            }
            VolatilityAutoFittingProperty vaf = new VolatilityAutoFittingProperty();
            vaf.setExchange(pricingDto.getExchange());
            vaf.setUnderlying(pricingDto.getUnderlying());
            vaf.setContract(pricingDto.getContract());
            // The server update time becomes the row's lastUpdate, in the "yyyy-MM-dd HH:mm:ss"
            // form of formatter_date_1.
            vaf.setLastUpdate(LocalDateTime.fromDateFields(pricingDto.getUpdateTime()).toString(formatter_date_1));
            // The limit is looked up by contract and the pricing entry's expiration; the key has
            // the same "contract_number" form as genAutoFittingLimitKey.
            AutoFittingLimitDto limitDto = getAutoFittingLimit(pricingDto.getContract(), pricingDto.getExpiration());
            boolean isExist = false;
            if (limitDto != null) {
                try {
                    // The stored param is JSON; each of the seven checks takes its range and
                    // enabled flag from it, for example getRangeIr and isIr for interest rate.
                    AutoFittingLimitParam param = mapper.readValue(limitDto.getParam(), AutoFittingLimitParam.class);
                    if (param != null) {
                        vaf.setInterestRate(new VolatilityAutoFittingProperty.CheckParam(VolatilityAutoFittingProperty.CheckParamName.interestRate, param.getRangeIr(), param.isIr()));
                        vaf.setVolatilityReference(new VolatilityAutoFittingProperty.CheckParam(VolatilityAutoFittingProperty.CheckParamName.volatilityReference, param.getRangeVr(), param.isVr()));
                        vaf.setSlopeRef(new VolatilityAutoFittingProperty.CheckParam(VolatilityAutoFittingProperty.CheckParamName.slopeRef, param.getRangeSr(), param.isSr()));
                        vaf.setPutCurv(new VolatilityAutoFittingProperty.CheckParam(VolatilityAutoFittingProperty.CheckParamName.putCurv, param.getRangePc(), param.isPc()));
                        vaf.setCallCurv(new VolatilityAutoFittingProperty.CheckParam(VolatilityAutoFittingProperty.CheckParamName.callCurv, param.getRangeCc(), param.isCc()));
                        vaf.setDnCutoff(new VolatilityAutoFittingProperty.CheckParam(VolatilityAutoFittingProperty.CheckParamName.dnCutoff, param.getRangeDc(), param.isDc()));
                        vaf.setUpCutoff(new VolatilityAutoFittingProperty.CheckParam(VolatilityAutoFittingProperty.CheckParamName.upCutoff, param.getRangeUc(), param.isUc()));
                        isExist = true;
                    }
                } catch (JsonProcessingException e) {
                    LOGGER.error("", e);
                }
            }
            // When there is no limit, or its JSON fails to parse or reads as null, every check
            // defaults to range 0, disabled.
            if (!isExist) {
                vaf.setInterestRate(new VolatilityAutoFittingProperty.CheckParam(VolatilityAutoFittingProperty.CheckParamName.interestRate, 0, false));
                vaf.setVolatilityReference(new VolatilityAutoFittingProperty.CheckParam(VolatilityAutoFittingProperty.CheckParamName.volatilityReference, 0, false));
                vaf.setSlopeRef(new VolatilityAutoFittingProperty.CheckParam(VolatilityAutoFittingProperty.CheckParamName.slopeRef, 0, false));
                vaf.setPutCurv(new VolatilityAutoFittingProperty.CheckParam(VolatilityAutoFittingProperty.CheckParamName.putCurv, 0, false));
                vaf.setCallCurv(new VolatilityAutoFittingProperty.CheckParam(VolatilityAutoFittingProperty.CheckParamName.callCurv, 0, false));
                vaf.setDnCutoff(new VolatilityAutoFittingProperty.CheckParam(VolatilityAutoFittingProperty.CheckParamName.dnCutoff, 0, false));
                vaf.setUpCutoff(new VolatilityAutoFittingProperty.CheckParam(VolatilityAutoFittingProperty.CheckParamName.upCutoff, 0, false));
            }
            // The row is added, and registered under its contract, only when the list holds no row
            // that equals it by the property class's equals.
            if (!autoFittingList.contains(vaf)) {
                autoFittingList.add(vaf);
                autoFittingLimitPropertyMap.put(pricingDto.getContract(), vaf);
            }
        }

        // Rejects every row, so the view stays empty until filterAutoFitting installs the real
        // predicate.
        filtedAutoFittingList.setPredicate(s -> false);

        // Marks are cached first; a mark whose volatility JSON is a strike-to-vol map is also
        // copied into the matching MK curve.
        List<MarkDto> markList = restManagement.getPricingRestClient().markQuery(userDataManager.getUserId());
        for (MarkDto mark : markList) {
            markMap.put(genMarkKey(mark), mark);
            if (StringUtils.isNotEmpty(mark.getVolatility())) {
                Map<Double, Double> strikeVol = null;
                try {
                    // On a parse failure strikeVol stays null and this mark adds no points to the
                    // surface.
                    strikeVol = mapper.readValue(mark.getVolatility(), new TypeReference<Map<Double, Double>>() {});
                } catch (JsonProcessingException e) {
                    e.printStackTrace();
                }
                VolatilityCurve volatilityCurve = null;
                // Sequence 1, 2 and 3 select curves MK_1, MK_2 and MK_3.
                switch (mark.getSeq()) {
                    case 1:
                        volatilityCurve = VolatilityCurve.MK_1;
                        break;
                    case 2:
                        volatilityCurve = VolatilityCurve.MK_2;
                        break;
                    case 3:
                        volatilityCurve = VolatilityCurve.MK_3;
                }
                if (strikeVol != null) {
                    for (Map.Entry<Double, Double> entry : strikeVol.entrySet()) {
                        double x = entry.getKey();
                        double y = entry.getValue();
                        // The mark's contract is passed in the underlying2 slot, so mark curves
                        // are keyed by contract in volMap.
                        updateCurveVol(mark.getUnderlying(), mark.getContract(), mark.getExpiration(), volatilityCurve, x, y);
                    }
                }
            }
        }
    }

    /**
     * Returns the cached entry for the contract in the map of the given type, or null when the
     * type is none of IVM, VM or PM, or the contract is absent.
     */
    public PricingDto getPricing(String contract, PricingType pricingType) {
        PricingDto result = null;
        if (pricingType == PricingType.IVM) {
            result = ivmPricing.get(contract);
        } else if (pricingType == PricingType.VM) {
            result = vmPricing.get(contract);
        } else if (pricingType == PricingType.PM) {
            result = pmPricing.get(contract);
        }
        return result;
    }

    /**
     * Sends the entry to the server and caches it under its type on success. Returns null for any
     * other type, since no request is made then.
     */
    public RestResponse savePricing(PricingDto pricing, PricingType pricingType, boolean forcedUpdate) {
        RestResponse result = null;
        if (pricingType == PricingType.IVM) {
            result = savePricing(ivmPricing, pricing, forcedUpdate);
        } else if (pricingType == PricingType.VM) {
            PricingDto pricingDto = vmPricing.get(pricing.getContract());
            // A VM save without wing settings keeps the settings of the cached VM entry, so a
            // partial save does not drop what getIncVol reads.
            if (StringUtils.isEmpty(pricing.getVolSettingAndOffset()) && pricingDto != null) {
                pricing.setVolSettingAndOffset(pricingDto.getVolSettingAndOffset());
            }
            result = savePricing(vmPricing, pricing, forcedUpdate);
        } else if (pricingType == PricingType.PM) {
            result = savePricing(pmPricing, pricing, forcedUpdate);
        }
        // Only successful IVM and VM saves stamp the auto-fitting row's lastUpdate, creating the
        // row if none matches.
        if (result != null && result.isSuccess() && (pricingType == PricingType.IVM || pricingType == PricingType.VM)) {
            updateLastUpdate(pricing.getExchange(), pricing.getUnderlying(), pricing.getContract(), pricing.getExpiration());
        }
        return result;
    }

    /**
     * The server call comes first, and the map changes only when it succeeds, so a failed save
     * leaves the previous entry in place.
     */
    private RestResponse savePricing(Map<String, PricingDto> pricingMap, PricingDto pricing, boolean forcedUpdate) {
        RestResponse restResponse = restManagement.getPricingRestClient().savePricing(pricing, forcedUpdate);
        if (restResponse.isSuccess()) {
            pricingMap.put(pricing.getContract(), pricing);
        }
        return restResponse;
    }

    /**
     * Files one option's market implied vols into the surface, then forwards them to
     * GreeksManager. Non-options and unknown instrument ids are ignored.
     */
    public void onImpliedVol(int uniqueProdId, double bidVol, double askVol, double midVol, double lastVol) {
        ProductDataDto productData = InstrumentManager.getInstrument(uniqueProdId);
        if (productData == null || !productData.isOption()) {
            return;
        }
        // The surface key is underlying2 when set, otherwise the plain underlying.
        String underlying2 = productData.getUnderlying2();
        if (StringUtils.isEmpty(underlying2)) {
            underlying2 = productData.getUnderlying();
        }
        Map<String, Map<Double, Double>> map = volMap.computeIfAbsent(underlying2, k -> new ConcurrentHashMap<>())
                .computeIfAbsent(productData.getMaturityDate(), k -> new ConcurrentHashMap<>());
        // Calls write the C_ curves and every other put/call value writes the P_ curves; each
        // update sets ask, bid, mid and last at this strike.
        if (productData.getPutOrCall() == PutOrCall.CALL.value()) {
            map.computeIfAbsent(VolatilityCurve.C_A.getValue(), k -> new ConcurrentHashMap<Double, Double>())
                    .put(productData.getStrikePrice(), askVol);
            map.computeIfAbsent(VolatilityCurve.C_B.getValue(), k -> new ConcurrentHashMap<Double, Double>())
                    .put(productData.getStrikePrice(), bidVol);
            map.computeIfAbsent(VolatilityCurve.C_M.getValue(), k -> new ConcurrentHashMap<Double, Double>())
                    .put(productData.getStrikePrice(), midVol);
            map.computeIfAbsent(VolatilityCurve.C_L.getValue(), k -> new ConcurrentHashMap<Double, Double>())
                    .put(productData.getStrikePrice(), lastVol);
        } else {
            map.computeIfAbsent(VolatilityCurve.P_A.getValue(), k -> new ConcurrentHashMap<Double, Double>())
                    .put(productData.getStrikePrice(), askVol);
            map.computeIfAbsent(VolatilityCurve.P_B.getValue(), k -> new ConcurrentHashMap<Double, Double>())
                    .put(productData.getStrikePrice(), bidVol);
            map.computeIfAbsent(VolatilityCurve.P_M.getValue(), k -> new ConcurrentHashMap<Double, Double>())
                    .put(productData.getStrikePrice(), midVol);
            map.computeIfAbsent(VolatilityCurve.P_L.getValue(), k -> new ConcurrentHashMap<Double, Double>())
                    .put(productData.getStrikePrice(), lastVol);
        }
        greeksManager.onVolatilityUpdate(uniqueProdId, bidVol, askVol, midVol, lastVol);
    }

    /**
     * Returns the live strike-to-vol map for one curve, creating empty levels on the way, so even
     * a read inserts entries and later writes show up in the returned map.
     */
    public Map<Double, Double> getVols(String underlying2, int maturityDate, VolatilityCurve volatilityCurve) {
        return volMap.computeIfAbsent(underlying2, k -> new ConcurrentHashMap<>())
                .computeIfAbsent(maturityDate, k -> new ConcurrentHashMap<>())
                .computeIfAbsent(volatilityCurve.getValue(), k -> new ConcurrentHashMap<>());
    }

    /**
     * Builds chart points from one curve. Strikes whose vol is NaN or exactly zero are dropped,
     * and the rest are sorted by strike. Example: {110:0.20, 100:0.25, 105:0.0} gives
     * [[100,0.25],[110,0.20]].
     */
    public List<double[]> getFormatVols(String underlying2, int maturityDate, VolatilityCurve volatilityCurve) {
        Map<Double, Double> data = volMap.computeIfAbsent(underlying2, k -> new ConcurrentHashMap<>())
                .computeIfAbsent(maturityDate, k -> new ConcurrentHashMap<>())
                .computeIfAbsent(volatilityCurve.getValue(), k -> new ConcurrentHashMap<>());
        if (CollectionUtils.isEmpty(data)) {
            return Lists.newArrayList();
        }
        return data.entrySet().stream().filter(k -> !Double.isNaN(k.getValue()) && k.getValue() != 0)
                .sorted(Comparator.comparingDouble(Map.Entry::getKey))
                .map(s -> new double[]{s.getKey(), s.getValue()})
                .collect(Collectors.toList());
    }

    /**
     * Looks up a single strike's vol; a missing strike yields NaN, not null. Like getVols, the
     * lookup creates empty levels.
     */
    public Double getVol(String underlying2, int maturityDate, VolatilityCurve volatilityCurve, double strikePrice) {
        return volMap.computeIfAbsent(underlying2, k -> new ConcurrentHashMap<>())
                .computeIfAbsent(maturityDate, k -> new ConcurrentHashMap<>())
                .computeIfAbsent(volatilityCurve.getValue(), k -> new ConcurrentHashMap<>())
                .getOrDefault(strikePrice, Double.NaN);
    }

    /**
     * Writes one point. Here underlying is used only to find instrument ids, while underlying2
     * keys the surface.
     */
    public void updateCurveVol(String underlying, String underlying2, int maturityDate, VolatilityCurve volatilityCurve, double strike, double vol) {
        volMap.computeIfAbsent(underlying2, k -> new ConcurrentHashMap<>())
                .computeIfAbsent(maturityDate, k -> new ConcurrentHashMap<>())
                .computeIfAbsent(volatilityCurve.getValue(), k -> new ConcurrentHashMap<>())
                .put(strike, vol);
        // For the theoretical curves T_A, T_B, T_M and H_M, the put and the call at this strike
        // and maturity are looked up. Both are notified through
        // FXUtil.runLaterOnApplicationThread, so GreeksManager sees theo vol changes on that
        // thread even when the write came from the executor.
        if (volatilityCurve == VolatilityCurve.T_A || volatilityCurve == VolatilityCurve.T_B || volatilityCurve == VolatilityCurve.T_M || volatilityCurve == VolatilityCurve.H_M) {
            int putUnqiueProdId = InstrumentUtil.getInstrumentByUnderlyingMonthStrikePutOrCall(underlying, maturityDate, strike, PutOrCall.PUT.value());
            int callUnqiueProdId = InstrumentUtil.getInstrumentByUnderlyingMonthStrikePutOrCall(underlying, maturityDate, strike, PutOrCall.CALL.value());
            FXUtil.runLaterOnApplicationThread(() -> {
                greeksManager.onTheoVolatilityUpdate(putUnqiueProdId, volatilityCurve, vol);
                greeksManager.onTheoVolatilityUpdate(callUnqiueProdId, volatilityCurve, vol);
            });
        }
    }

    /**
     * Empties one curve in place rather than removing it, so a map already returned by getVols
     * becomes empty instead of going stale.
     */
    public void discardVol(String underlying2, int maturityDate, VolatilityCurve volatilityCurve) {
        volMap.computeIfAbsent(underlying2, k -> new ConcurrentHashMap<>())
                .computeIfAbsent(maturityDate, k -> new ConcurrentHashMap<>())
                .computeIfAbsent(volatilityCurve.getValue(), k -> new ConcurrentHashMap<>()).clear();
    }

    /**
     * Expects JSON shaped like {"BID":{strike:vol},"ASK":{...},"MID":{...}}. BID fills T_B, ASK
     * fills T_A and MID fills T_M; any other key is skipped. On a parse error nothing is written.
     */
    public void updateTheoVols(String volStr, String underlying, String underlying2, int expiration) {
        Map<String, Map<Double, Double>> strikeVol = null;
        try {
            strikeVol = mapper.readValue(volStr, new TypeReference<Map<String, Map<Double, Double>>>() {});
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        if (strikeVol != null) {
            for (Map.Entry<String, Map<Double, Double>> stringMapEntry : strikeVol.entrySet()) {
                stringMapEntry.getValue().forEach((price, vol) -> {
                    String key = stringMapEntry.getKey();
                    if (PricingPriceType.BID.name().equals(key)) {
                        updateCurveVol(underlying, underlying2, expiration, VolatilityCurve.T_B, price, vol);
                    } else if (PricingPriceType.ASK.name().equals(key)) {
                        updateCurveVol(underlying, underlying2, expiration, VolatilityCurve.T_A, price, vol);
                    } else if (PricingPriceType.MID.name().equals(key)) {
                        updateCurveVol(underlying, underlying2, expiration, VolatilityCurve.T_M, price, vol);
                    }
                });
            }
        }
    }

    /**
     * Same JSON shape as updateTheoVols, but only the MID entry is used, and it fills H_M.
     */
    public void updateHVols(String volStr, String underlying, String underlying2, int expiration) {
        Map<String, Map<Double, Double>> strikeVol = null;
        try {
            strikeVol = mapper.readValue(volStr, new TypeReference<Map<String, Map<Double, Double>>>() {});
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        if (strikeVol != null) {
            for (Map.Entry<String, Map<Double, Double>> stringMapEntry : strikeVol.entrySet()) {
                stringMapEntry.getValue().forEach((price, vol) -> {
                    String key = stringMapEntry.getKey();
                    if (PricingPriceType.MID.name().equals(key)) {
                        updateCurveVol(underlying, underlying2, expiration, VolatilityCurve.H_M, price, vol);
                    }
                });
            }
        }
    }

    /**
     * Returns NaN for an empty or unknown contract, for no top of book, when both sizes are zero
     * or below, or when both prices are NaN.
     */
    public double basePrice(String contract) {
        if (StringUtils.isEmpty(contract)) {
            return Double.NaN;
        }
        ProductDataDto pd = InstrumentManager.getInstrument(contract);
        if (pd == null) {
            return Double.NaN;
        }
        TopOfBookDto topOfBook = marketDataManager.getTopOfBook(contract);
        if (topOfBook == null || (topOfBook.getBidSize() <= 0 && topOfBook.getAskSize() <= 0) || (Double.isNaN(topOfBook.getBidPx()) && Double.isNaN(topOfBook.getAskPx()))) {
            return Double.NaN;
        } else {
            boolean isCallBidPx;
            boolean isCallAskPx;

            // A side counts only with a real price and a positive size. Example: bid 10 x5 and ask
            // 12 x3 gives 11. Bid NaN and ask 12 x3 gives 12. When the bid is valid and the ask is
            // not, the bid is used; otherwise the ask price is returned.
            isCallBidPx = !Double.isNaN(topOfBook.getBidPx()) && topOfBook.getBidSize() > 0;
            isCallAskPx = !Double.isNaN(topOfBook.getAskPx()) && topOfBook.getAskSize() > 0;

            double px;
            if (isCallBidPx && isCallAskPx) {
                px = (topOfBook.getBidPx() + topOfBook.getAskPx())/2;
            } else if (isCallBidPx) {
                px = topOfBook.getBidPx();
            } else {
                px = topOfBook.getAskPx();
            }

            return px;
        }
    }

    /**
     * Evaluates the wing model at one strike after shifting by priceInc and volInc. The VM pricing
     * entry is looked up with underlying2 as the contract key. Returns 0 when there is no entry,
     * or its settings are empty or fail to parse.
     */
    public double getIncVol(String underlying2, double strike, int dayInt, double priceInc, double volInc) {
        PricingDto pricingDto = getPricing(underlying2, PricingType.VM);
        if (pricingDto == null) {
            return 0;
        }
        VolSettingAndOffset vso = null;
        if (StringUtils.isNotEmpty(pricingDto.getVolSettingAndOffset())) {
            try {
                vso = mapper.readValue(pricingDto.getVolSettingAndOffset(), VolSettingAndOffset.class);
            } catch (JsonProcessingException e) {
                e.printStackTrace();
            }
        }
        if (vso == null) {
            return 0;
        }
        double vr = vso.getVolatilityReference();
        double sr = vso.getSlopeReference();
        double pc = vso.getPutCurvature();
        double cc = vso.getCallCurvature();
        double dc = vso.getDownCutoff();
        double uc = vso.getUpCutoff();
        // The order matters to WingVolatility.wingVol: six curve parameters followed by the day
        // count. Then nine static values, from volatility change rate through alpha.
        double[] param = new double[] {vr, sr, pc, cc, dc, uc, dayInt};
        double[] staticParam = new double[] {vso.getVolatilityChangeRate(), vso.getSlopeChangeRate(),
                vso.getSSR(), vso.getReferencePrice(), vso.getDownSmRange(), vso.getUpSmRange(),
                vso.getUpSlope(), vso.getDownSlope(), vso.getAlpha()};
        double vol = WingVolatility.wingVol(priceInc, volInc, strike, vso.getSyntheticFwdPrice(), param, staticParam);
        // The raw model output is passed through VolatilityUtil.fixVol before returning.
        return VolatilityUtil.fixVol(vol);
    }

    /**
     * Runs on the injected executor and returns at once. The QUOTE curve is fetched for the put
     * side first, and the call side is tried only when that comes back empty; it then fills the T_
     * curves. The POSITION curve follows the same put-then-call order and fills H_M.
     */
    public void getTheoVols(String underlying, String underlying2, int expiration) {
        executorService.execute(() -> {
            String volStr = restManagement.getVolatilityRestClient().volQuery(VolatilityType.QUOTE, userDataManager.getUserId(), underlying, expiration, PutOrCall.PUT.value());
            if (StringUtils.isNotEmpty(volStr)) {
                updateTheoVols(volStr, underlying, underlying2, expiration);
            } else {
                volStr = restManagement.getVolatilityRestClient().volQuery(VolatilityType.QUOTE, userDataManager.getUserId(), underlying, expiration, PutOrCall.CALL.value());
                if (StringUtils.isNotEmpty(volStr)) {
                    updateTheoVols(volStr, underlying, underlying2, expiration);
                }
            }

            volStr = restManagement.getVolatilityRestClient().volQuery(VolatilityType.POSITION, userDataManager.getUserId(), underlying, expiration, PutOrCall.PUT.value());
            if (StringUtils.isNotEmpty(volStr)) {
                updateHVols(volStr, underlying, underlying2, expiration);
            } else {
                volStr = restManagement.getVolatilityRestClient().volQuery(VolatilityType.POSITION, userDataManager.getUserId(), underlying, expiration, PutOrCall.CALL.value());
                if (StringUtils.isNotEmpty(volStr)) {
                    updateHVols(volStr, underlying, underlying2, expiration);
                }
            }
        });
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    //                                 AutoFittingLimit                                     //
    //////////////////////////////////////////////////////////////////////////////////////////

    public AutoFittingLimitDto getAutoFittingLimit(String contract, int expiration) {
        // Returns null when no limit has been loaded or saved for this contract and expiration.
        return autoFittingLimitMap.get(genMarkKey(contract, expiration));
    }

    public boolean saveAutoFittingLimit(AutoFittingLimitDto limitDto) {
        // The current user is set on the DTO before the key is built and the request is sent, so
        // the cached copy carries it too.
        limitDto.setUserId(userDataManager.getUserId());
        String key = genAutoFittingLimitKey(limitDto);
        // The cache changes only on success, and returns true; on failure the previous limit stays
        // and the method returns false. The auto-fitting row's check params are not rebuilt here.
        RestResponse restResponse = restManagement.getPricingRestClient().saveAutoFittingLimit(limitDto);
        if (restResponse.isSuccess()) {
            autoFittingLimitMap.put(key, limitDto);
            return true;
        }
        return false;
    }

    private static String genAutoFittingLimitKey(AutoFittingLimitDto limitDto) {
        return genAutoFittingLimitKey(limitDto.getContract(), limitDto.getExpiration());
    }

    private static String genAutoFittingLimitKey(String contract, int expiration) {
        // Example: contract "X" with expiration 20240628 gives "X_20240628".
        return contract + "_" + expiration;
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    //                                      Mark                                            //
    //////////////////////////////////////////////////////////////////////////////////////////

    public MarkDto getMark(String contract, int seq) {
        // Returns null when no mark with this contract and sequence has been loaded or saved.
        return markMap.get(genMarkKey(contract, seq));
    }

    private static String genMarkKey(MarkDto mark) {
        return genMarkKey(mark.getContract(), mark.getSeq());
    }

    private static String genMarkKey(String contract, int seq) {
        return contract + "_" + seq;
    }

    public String saveMark(MarkDto mark) {
        String key = genMarkKey(mark);
        // The mark is cached under "contract_seq" only on success. The server's result string is
        // returned then, and null otherwise.
        RestResponse restResponse = restManagement.getPricingRestClient().saveMark(mark);
        if (restResponse.isSuccess()) {
            markMap.put(key, mark);
        }
        if (restResponse.isSuccess()) {
            return restResponse.getResult();
        }
        return null;
    }

    public void wingModelSnapshot(String exchange, String underlying, String contract, int expiration) {
        // Only asks the server to snapshot the wing model; nothing local changes and the response
        // is not read.
        restManagement.getPricingRestClient().wingModelSnapshot(userDataManager.getUserId(), exchange, underlying, contract, expiration);
    }

    public AutoFitting getAutoFitting() {
        // Returns the shared settings object itself, so callers see later updateAutoFitting
        // changes.
        return autoFitting;
    }

    /**
     * Sets the three flags on the shared settings object in place.
     */
    public void updateAutoFitting(boolean setRefToLast, boolean interestRate, boolean volatilityModel) {
        this.autoFitting.setSetRefToLast(setRefToLast);
        this.autoFitting.setInterestRate(interestRate);
        this.autoFitting.setVolatilityModel(volatilityModel);
    }

    public FilteredList<VolatilityAutoFittingProperty> getAutoFittingList() {
        // Rows outside the current filter stay in autoFittingList and are still scanned by
        // isAutoFitting and updateLastUpdate.
        return filtedAutoFittingList;
    }

    /**
     * Finds the first row matching exchange, underlying and contract whose auto flag is on. Rows
     * with the flag off are passed over, so the result is false when none is on.
     */
    public boolean isAutoFitting(String exchange, String underlying, String contract, boolean timeCheck) {
        for (VolatilityAutoFittingProperty property : autoFittingList) {
            if (property.getExchange().equals(exchange) && property.getUnderlying().equals(underlying) && property.getContract().equals(contract) && property.isIsAuto()) {
                // With timeCheck and configured sessions, the current "HHmmss" string is compared
                // as text against each [start, end] pair, bounds included. Example: "093000" lies
                // inside ["090000","113000"].
                if (timeCheck) {
                    String now = new LocalTime().toString("HHmmss");
                    List<String[]> timeRanges = configManager.getUnderlyingTradeTime(underlying);
                    if (!CollectionUtils.isEmpty(timeRanges)) {
                        for (String[] times : timeRanges) {
                            if (now.compareTo(times[0]) >= 0 && now.compareTo(times[1]) <= 0) {
                                return true;
                            }
                        }
                        // Outside every session the row's auto flag is switched off, so later
                        // calls return false even without timeCheck.
                        property.setIsAuto(false);
                        return false;
                    }
                }
                // Also reached when timeCheck is true but the underlying has no trade times
                // configured.
                return true;
            }
        }
        return false;
    }

    /**
     * Same key format as the map passed to filterAutoFitting and as
     * VolatilityController.autoFittingKey, compared in updateLastUpdate.
     */
    public String genAutoFittingKey(String exchange, String underlying, String contract) {
        return exchange + "_" + underlying + "_" + contract;
    }

    public void filterAutoFitting(Map<String, VolatilityController> keys) {
        // The predicate has side effects. A row with no open controller has its auto flag cleared,
        // and a matching row gets that controller attached. FilteredList reruns it when the
        // predicate is set and for rows added later.
        filtedAutoFittingList.setPredicate(s -> {
            String key = genAutoFittingKey(s.getExchange(), s.getUnderlying(), s.getContract());
            boolean contains = keys.containsKey(key);
            if (!contains) {
                s.setIsAuto(false);
            } else {
                s.setVolatilityController(keys.get(key));
            }
            return contains;
        });
    }

    /**
     * Stamps the current local time on the first row for this exchange, underlying and contract.
     * When none exists it builds a new row with check params from the stored limit, the same way
     * init does.
     */
    private void updateLastUpdate(String exchange, String underlying, String contract, int expiration) {
        boolean exists = false;
        String time = LocalDateTime.now().toString(formatter_date_1);
        for (VolatilityAutoFittingProperty property : autoFittingList) {
            if (property.getExchange().equals(exchange) && property.getUnderlying().equals(underlying) && property.getContract().equals(contract)) {
                property.setLastUpdate(time);
                exists = true;
                break;
            }
        }
        if (!exists) {
            VolatilityAutoFittingProperty vaf = new VolatilityAutoFittingProperty();
            vaf.setExchange(exchange);
            vaf.setUnderlying(underlying);
            vaf.setContract(contract);
            vaf.setExpiration(expiration);
            vaf.setLastUpdate(time);

            AutoFittingLimitDto limitDto = getAutoFittingLimit(contract, expiration);
            boolean isExist = false;
            if (limitDto != null) {
                try {
                    AutoFittingLimitParam param = mapper.readValue(limitDto.getParam(), AutoFittingLimitParam.class);
                    if (param != null) {
                        vaf.setInterestRate(new VolatilityAutoFittingProperty.CheckParam(VolatilityAutoFittingProperty.CheckParamName.interestRate, param.getRangeIr(), param.isIr()));
                        vaf.setVolatilityReference(new VolatilityAutoFittingProperty.CheckParam(VolatilityAutoFittingProperty.CheckParamName.volatilityReference, param.getRangeVr(), param.isVr()));
                        vaf.setSlopeRef(new VolatilityAutoFittingProperty.CheckParam(VolatilityAutoFittingProperty.CheckParamName.slopeRef, param.getRangeSr(), param.isSr()));
                        vaf.setPutCurv(new VolatilityAutoFittingProperty.CheckParam(VolatilityAutoFittingProperty.CheckParamName.putCurv, param.getRangePc(), param.isPc()));
                        vaf.setCallCurv(new VolatilityAutoFittingProperty.CheckParam(VolatilityAutoFittingProperty.CheckParamName.callCurv, param.getRangeCc(), param.isCc()));
                        vaf.setDnCutoff(new VolatilityAutoFittingProperty.CheckParam(VolatilityAutoFittingProperty.CheckParamName.dnCutoff, param.getRangeDc(), param.isDc()));
                        vaf.setUpCutoff(new VolatilityAutoFittingProperty.CheckParam(VolatilityAutoFittingProperty.CheckParamName.upCutoff, param.getRangeUc(), param.isUc()));
                        isExist = true;
                    }
                } catch (JsonProcessingException e) {
                    LOGGER.error("", e);
                }
            }
            if (!isExist) {
                vaf.setInterestRate(new VolatilityAutoFittingProperty.CheckParam(VolatilityAutoFittingProperty.CheckParamName.interestRate, 0, false));
                vaf.setVolatilityReference(new VolatilityAutoFittingProperty.CheckParam(VolatilityAutoFittingProperty.CheckParamName.volatilityReference, 0, false));
                vaf.setSlopeRef(new VolatilityAutoFittingProperty.CheckParam(VolatilityAutoFittingProperty.CheckParamName.slopeRef, 0, false));
                vaf.setPutCurv(new VolatilityAutoFittingProperty.CheckParam(VolatilityAutoFittingProperty.CheckParamName.putCurv, 0, false));
                vaf.setCallCurv(new VolatilityAutoFittingProperty.CheckParam(VolatilityAutoFittingProperty.CheckParamName.callCurv, 0, false));
                vaf.setDnCutoff(new VolatilityAutoFittingProperty.CheckParam(VolatilityAutoFittingProperty.CheckParamName.dnCutoff, 0, false));
                vaf.setUpCutoff(new VolatilityAutoFittingProperty.CheckParam(VolatilityAutoFittingProperty.CheckParamName.upCutoff, 0, false));
            }

            // Scans the open dialogs for a VolatilityController whose key matches, and attaches
            // the first one. The row may also get a controller later, when filterAutoFitting's
            // predicate runs on it.
            for (FXMLDialog dialog : PersonalityConfig.openFxmlDialogs) {
                if (!(dialog.getController() instanceof VolatilityController)) {
                    continue;
                }
                String autoFittingKey = ((VolatilityController) dialog.getController()).autoFittingKey();
                if (autoFittingKey != null && autoFittingKey.equals(genAutoFittingKey(exchange, underlying, contract))) {
                    vaf.setVolatilityController(((VolatilityController) dialog.getController()));
                    break;
                }
            }

            // The row is registered by contract before it is added to the list. The list add is
            // what runs the filter predicate on it.
            autoFittingLimitPropertyMap.put(contract, vaf);
            autoFittingList.add(vaf);
        }
    }

    public VolatilityAutoFittingProperty getAutoFittingLimitProperty(String contract) {
        // Returns the most recent row registered for the contract, or null.
        return autoFittingLimitPropertyMap.get(contract);
    }

}
