// Stand-in for the maker's library com.dalvadex.common: European options on futures priced with
// Black's model (Black-Scholes on the futures price). The arguments are, in order: the futures
// price, the strike, the time to expiry in years, the interest rate (0.02 = 2%), the volatility
// (0.20 = 20%), a continuous dividend (carry) yield (0 for futures options) and a
// messages.PutOrCall value.
// Units: delta and gamma per 1 of the futures price, vega per 1% of volatility, theta per calendar
// day, rho per 1% of the rate; all per one unit of the option (the caller multiplies by position and
// contract multiplier). Degenerate inputs (no time, no volatility, no price) give what the formula
// gives, which may be NaN; the callers treat NaN as 0.
package com.dalvadex.common.pricing;

import org.apache.commons.math3.special.Erf;

import com.dalvadex.common.messages.PutOrCall;

public class BlackScholesCalculator {

    private static final double DAYS_PER_YEAR = 365d;

    public static double theoPrice(double price, double strike, double time, double interestRate, double vol,
                                   double dividend, short putOrCall) {
        double forward = price * Math.exp(-dividend * time);
        double d1 = d1(forward, strike, time, vol);
        double d2 = d1 - vol * Math.sqrt(time);
        double discount = Math.exp(-interestRate * time);
        if (isCall(putOrCall)) {
            return discount * (forward * cdf(d1) - strike * cdf(d2));
        }
        return discount * (strike * cdf(-d2) - forward * cdf(-d1));
    }

    public static double delta(double price, double strike, double time, double interestRate, double vol,
                               double dividend, short putOrCall) {
        double d1 = d1(price * Math.exp(-dividend * time), strike, time, vol);
        double discount = Math.exp(-(interestRate + dividend) * time);
        return isCall(putOrCall) ? discount * cdf(d1) : -discount * cdf(-d1);
    }

    public static double gamma(double price, double strike, double time, double interestRate, double vol,
                               double dividend) {
        double d1 = d1(price * Math.exp(-dividend * time), strike, time, vol);
        return Math.exp(-(interestRate + dividend) * time) * pdf(d1) / (price * vol * Math.sqrt(time));
    }

    public static double vega(double price, double strike, double time, double interestRate, double vol,
                              double dividend) {
        double forward = price * Math.exp(-dividend * time);
        double d1 = d1(forward, strike, time, vol);
        return Math.exp(-interestRate * time) * forward * pdf(d1) * Math.sqrt(time) / 100d;
    }

    /**
     * The change of the price over one calendar day as time passes (usually negative).
     */
    public static double theta(double price, double strike, double time, double interestRate, double vol,
                               double dividend, short putOrCall) {
        double forward = price * Math.exp(-dividend * time);
        double d1 = d1(forward, strike, time, vol);
        double discount = Math.exp(-interestRate * time);
        double decay = -discount * forward * pdf(d1) * vol / (2 * Math.sqrt(time));
        double value = theoPrice(price, strike, time, interestRate, vol, dividend, putOrCall);
        double carry = isCall(putOrCall) ? dividend * discount * forward * cdf(d1)
                : -dividend * discount * forward * cdf(-d1);
        return (decay + interestRate * value + carry) / DAYS_PER_YEAR;
    }

    /**
     * The change of the price for a rise of the rate by 1%: the futures price does not depend on the
     * rate, so only the discounting moves.
     */
    public static double rho(double price, double strike, double time, double interestRate, double vol,
                             double dividend, short putOrCall) {
        return -time * theoPrice(price, strike, time, interestRate, vol, dividend, putOrCall) / 100d;
    }

    private static boolean isCall(short putOrCall) {
        return putOrCall == PutOrCall.CALL.value();
    }

    private static double d1(double forward, double strike, double time, double vol) {
        return (Math.log(forward / strike) + vol * vol * time / 2) / (vol * Math.sqrt(time));
    }

    private static double cdf(double x) {
        return Erf.erfc(-x / Math.sqrt(2)) / 2;
    }

    private static double pdf(double x) {
        return Math.exp(-x * x / 2) / Math.sqrt(2 * Math.PI);
    }
}
