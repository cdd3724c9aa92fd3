// Stand-in backend: option prices, greeks and implied volatilities of the stand-in's market, with
// stubs/common's Black-Scholes on the futures price and the pricing parameters of the store (the
// interest rate and pricing contract of the user's IVM pricing, and the wing volatility curve of
// the user's VM or PM pricing, as the client's PricingManager evaluates it).
package com.dalvadex.stubserver;

import com.dalvadex.common.messages.PutOrCall;
import com.dalvadex.common.model.constant.PricingType;
import com.dalvadex.common.model.dto.PricingDto;
import com.dalvadex.common.model.dto.ProductDataDto;
import com.dalvadex.common.model.dto.VolSettingAndOffset;
import com.dalvadex.common.pricing.BlackScholesCalculator;
import com.dalvadex.common.pricing.DateUtil;
import com.dalvadex.common.util.WingVolatility;
import com.dalvadex.stubserver.store.Store;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

class OptionPricer {
    static final double DEFAULT_VOL = 0.2;
    private static final double MIN_YEARS = 1.0 / 365;
    private static final double MIN_VOL = 0.0001;
    private static final double MAX_VOL = 5;

    private final Store store;
    private final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    OptionPricer(Store store) {
        this.store = store;
    }

    double interestRate(int userId, ProductDataDto option) {
        PricingDto pricing = store.pricing(userId, option.getUnderlying2(), PricingType.IVM);
        return pricing == null ? 0 : pricing.getInterestRate();
    }

    /**
     * The underlying price the user's IVM pricing of the option's contract gives the implied
     * volatilities: its pricing contract's price times its weight plus its spread; the option's
     * future when the pricing names no contract the market knows.
     */
    double impliedUnderlyingPrice(int userId, ProductDataDto option, Market market) {
        PricingDto pricing = store.pricing(userId, option.getUnderlying2(), PricingType.IVM);
        Market.Book book = pricing == null || pricing.getPcContract() == null ? null : market.book(pricing.getPcContract());
        return book == null ? market.underlyingPrice(option) : book.mid * pricing.getPcWeight() + pricing.getPcSpread();
    }

    double theoPrice(ProductDataDto option, double future, double vol, double interestRate) {
        return BlackScholesCalculator.theoPrice(future, option.getStrikePrice(), years(option), interestRate, vol, 0,
                option.getPutOrCall());
    }

    /**
     * The volatility at which Black-Scholes gives the price (bisection), 0 when no volatility does.
     */
    double impliedVol(ProductDataDto option, double price, double future, double interestRate) {
        double low = MIN_VOL;
        double high = MAX_VOL;
        if (!(price > theoPrice(option, future, low, interestRate)) || !(price < theoPrice(option, future, high, interestRate))) {
            return 0;
        }
        for (int i = 0; i < 60; i++) {
            double vol = (low + high) / 2;
            if (theoPrice(option, future, vol, interestRate) < price) {
                low = vol;
            } else {
                high = vol;
            }
        }
        return (low + high) / 2;
    }

    /**
     * The volatility of the option on the wing curve of the user's pricing of this type; when it
     * has none, the volatility the option's market price implies.
     */
    double vol(int userId, PricingType type, ProductDataDto option, double optionPrice, double future) {
        PricingDto pricing = store.pricing(userId, option.getUnderlying2(), type);
        double vol = 0;
        if (pricing != null && pricing.getVolSettingAndOffset() != null && !pricing.getVolSettingAndOffset().isEmpty()) {
            try {
                VolSettingAndOffset vso = mapper.readValue(pricing.getVolSettingAndOffset(), VolSettingAndOffset.class);
                int days = DateUtil.differentDays(store.recordDate(), option.getMaturityDate()) + 1;
                double[] param = {vso.getVolatilityReference(), vso.getSlopeReference(), vso.getPutCurvature(),
                        vso.getCallCurvature(), vso.getDownCutoff(), vso.getUpCutoff(), days};
                double[] staticParam = {vso.getVolatilityChangeRate(), vso.getSlopeChangeRate(), vso.getSSR(),
                        vso.getReferencePrice(), vso.getDownSmRange(), vso.getUpSmRange(), vso.getUpSlope(),
                        vso.getDownSlope(), vso.getAlpha()};
                double forward = vso.getSyntheticFwdPrice() > 0 ? vso.getSyntheticFwdPrice() : future;
                vol = WingVolatility.wingVol(0, 0, option.getStrikePrice(), forward, param, staticParam);
            } catch (Exception e) {
                vol = 0;
            }
        }
        if (!(vol > 0)) {
            vol = impliedVol(option, optionPrice, future, interestRate(userId, option));
        }
        return vol > 0 ? vol : DEFAULT_VOL;
    }

    /**
     * Per-unit figures of the option at the future's bid, ask and mid: {bidTheo, askTheo, midTheo,
     * delta, gamma, vega, theta, rho}, the greeks at the mid. A put's bid theo comes from the
     * future's ask, as its value falls when the future rises.
     */
    double[] greeks(ProductDataDto option, double futureBid, double futureAsk, double vol, double interestRate) {
        double future = (futureBid + futureAsk) / 2;
        double strike = option.getStrikePrice();
        double years = years(option);
        short putOrCall = option.getPutOrCall();
        double atBid = theoPrice(option, futureBid, vol, interestRate);
        double atAsk = theoPrice(option, futureAsk, vol, interestRate);
        boolean call = putOrCall == PutOrCall.CALL.value();
        return new double[] {
                call ? atBid : atAsk,
                call ? atAsk : atBid,
                theoPrice(option, future, vol, interestRate),
                finite(BlackScholesCalculator.delta(future, strike, years, interestRate, vol, 0, putOrCall)),
                finite(BlackScholesCalculator.gamma(future, strike, years, interestRate, vol, 0)),
                finite(BlackScholesCalculator.vega(future, strike, years, interestRate, vol, 0)),
                finite(BlackScholesCalculator.theta(future, strike, years, interestRate, vol, 0, putOrCall)),
                finite(BlackScholesCalculator.rho(future, strike, years, interestRate, vol, 0, putOrCall))};
    }

    private double years(ProductDataDto option) {
        return Math.max(MIN_YEARS, DateUtil.calDay(365, store.recordDate(), option.getMaturityDate()));
    }

    private static double finite(double value) {
        return Double.isFinite(value) ? value : 0;
    }
}
