// Stand-in for the maker's library com.dalvadex.common: the wing volatility model, its fit to
// quoted volatilities and the fit of the interest rate from call and put prices.
//
// Parameter arrays, in the order the client builds them:
//   param       = {vr, sr, pc, cc, dc, uc, daysLeft}: volatility reference, slope reference, put
//                 curvature, call curvature, down cutoff, up cutoff, days to expiry (both ends
//                 counted);
//   staticParam = {vcr, scr, ssr, ref, dsm, usm, upSlope, downSlope, alpha}: volatility change rate,
//                 slope change rate, skew swimmingness rate in % (0 fixed skew, 100 the skew follows
//                 the price), reference price, down and up smoothing range, up and down slope,
//                 alpha.
// The curve around the synthetic forward F = atm^(ssr/100) * ref^(1-ssr/100) (F = atm without a
// reference price), with the current volatility and slope
//   vc = vr - vcr * ssr/100 * (atm - ref) / ref,  sc = sr - scr * ssr/100 * (atm - ref) / ref,
// at x = ln(K / F) / T^alpha, T = daysLeft / 365 (alpha 0 leaves x the plain log-moneyness):
//   dc <= x <= uc: vc + sc*x + pc*x^2 (x < 0), vc + sc*x + cc*x^2 (x >= 0);
//   dc*(1+dsm) <= x < dc: a parabola joining the put wing at dc (same value and slope) and reaching
//                 slope downSlope at dc*(1+dsm); likewise between uc and uc*(1+usm) with upSlope;
//   beyond: a straight line of slope downSlope (upSlope) in x. Slopes 0 give flat wings.
// All slopes are d(vol)/dx, like sr.
package com.dalvadex.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.QRDecomposition;
import org.apache.commons.math3.linear.RealVector;

public class WingVolatility {

    private static final double DAYS_PER_YEAR = 365d;

    public static double strikePriceToLogMoneyness(double strike, double atm) {
        return Math.log(strike / atm);
    }

    public static double logMoneynessToStrikePrice(double logMoneyness, double atm) {
        return atm * Math.exp(logMoneyness);
    }

    /**
     * {synthetic forward, current volatility, current slope} of the curve at the price atm.
     */
    public static double[] param(double atm, double[] param, double[] staticParam) {
        double ref = staticParam[3];
        if (ref <= 0) {
            return new double[] {atm, param[0], param[1]};
        }
        double ssr = staticParam[2] / 100d;
        double move = move(atm, staticParam);
        return new double[] {Math.pow(atm, ssr) * Math.pow(ref, 1 - ssr),
                param[0] - staticParam[0] * move, param[1] - staticParam[1] * move};
    }

    /**
     * The volatility at the strike with the price moved by priceInc (0.02 = +2%) and the whole curve
     * shifted by volInc (0.01 = one volatility point).
     */
    public static double wingVol(double priceInc, double volInc, double strike, double atm, double[] param,
                                 double[] staticParam) {
        return wingVol(strike, atm * (1 + priceInc), param, staticParam) + volInc;
    }

    public static double wingVol(double strike, double atm, double[] param, double[] staticParam) {
        double[] current = param(atm, param, staticParam);
        double x = strikePriceToLogMoneyness(strike, current[0]) / timeScale(param[6], staticParam[8]);
        double vc = current[1];
        double sc = current[2];
        double pc = param[2];
        double cc = param[3];
        double dc = param[4];
        double uc = param[5];
        if (x < dc) {
            return wing(x, dc, staticParam[4], staticParam[7], vc, sc, pc);
        } else if (x > uc) {
            return wing(x, uc, staticParam[5], staticParam[6], vc, sc, cc);
        }
        return vc + sc * x + (x < 0 ? pc : cc) * x * x;
    }

    /**
     * Fits {vr, sr, pc, cc, dc, uc} by least squares to the volatilities quoted at the strikes whose
     * ln(strike / atm) lies in [fitParam[0], fitParam[1]]. fitStaticParam = {vcr, scr, ssr, ref,
     * alpha}, fitParam[2] = days to expiry. The cutoffs are set where the fitted points end.
     */
    public static double[] wingVolFit(double[] strikes, double[] vols, double atm, double[] fitStaticParam,
                                      double[] fitParam) {
        double[] staticParam = {fitStaticParam[0], fitStaticParam[1], fitStaticParam[2], fitStaticParam[3],
                0, 0, 0, 0, fitStaticParam[4]};
        double forward = param(atm, new double[] {0, 0}, staticParam)[0];
        double scale = timeScale(fitParam[2], fitStaticParam[4]);
        List<double[]> points = new ArrayList<>();
        boolean puts = false;
        boolean calls = false;
        double dc = 0;
        double uc = 0;
        for (int i = 0; i < strikes.length; i++) {
            double moneyness = strikePriceToLogMoneyness(strikes[i], atm);
            if (moneyness < fitParam[0] || moneyness > fitParam[1] || !(vols[i] > 0)) {
                continue;
            }
            double x = strikePriceToLogMoneyness(strikes[i], forward) / scale;
            points.add(new double[] {x, vols[i]});
            puts |= x < 0;
            calls |= x > 0;
            dc = Math.min(dc, x);
            uc = Math.max(uc, x);
        }
        // columns: vc, sc, then pc and cc where there are points on that side
        int columns = Math.min(points.size(), 2 + (puts ? 1 : 0) + (calls ? 1 : 0));
        if (columns == 0) {
            throw new IllegalArgumentException("no volatility inside the log-moneyness filter");
        }
        Array2DRowRealMatrix design = new Array2DRowRealMatrix(points.size(), columns);
        RealVector observed = new ArrayRealVector(points.size());
        for (int i = 0; i < points.size(); i++) {
            double x = points.get(i)[0];
            double[] row = {1, x, puts ? (x < 0 ? x * x : 0) : (x > 0 ? x * x : 0), x > 0 ? x * x : 0};
            for (int j = 0; j < columns; j++) {
                design.setEntry(i, j, row[j]);
            }
            observed.setEntry(i, points.get(i)[1]);
        }
        double[] fitted = new double[4];
        double[] solution = new QRDecomposition(design).getSolver().solve(observed).toArray();
        System.arraycopy(solution, 0, fitted, 0, solution.length);
        double pc = puts ? fitted[2] : 0;
        double cc = puts ? fitted[3] : fitted[2];
        // back from the current volatility and slope to their reference values
        double move = move(atm, staticParam);
        double vr = fitted[0] + fitStaticParam[0] * move;
        double sr = fitted[1] + fitStaticParam[1] * move;
        return new double[] {vr, sr, pc, cc, dc, uc};
    }

    /**
     * The rate r that best explains, by least squares, the put-call parity
     * call - put = e^(-rT) * (atm * e^(-dividend*T) - strike) over the nearest strikes to atm.
     * prices: strike * 1e6 to {call price, put price}; daysLeft: days to expiry; nearest: how many
     * strikes to use (all when 0 or less).
     */
    public static double interestRateFit(double atm, Map<Long, double[]> prices, double daysLeft, int dividend,
                                         int nearest) {
        double time = daysLeft / DAYS_PER_YEAR;
        if (!(time > 0)) {
            throw new IllegalArgumentException("no time to expiry");
        }
        double forward = atm * Math.exp(-dividend * time);
        List<Map.Entry<Long, double[]>> entries = new ArrayList<>(prices.entrySet());
        entries.sort((a, b) -> Double.compare(Math.abs(a.getKey() / 1e6 - atm), Math.abs(b.getKey() / 1e6 - atm)));
        int count = nearest > 0 ? Math.min(nearest, entries.size()) : entries.size();
        double cross = 0;
        double square = 0;
        for (Map.Entry<Long, double[]> entry : entries.subList(0, count)) {
            double intrinsic = forward - entry.getKey() / 1e6;
            cross += (entry.getValue()[0] - entry.getValue()[1]) * intrinsic;
            square += intrinsic * intrinsic;
        }
        double discount = cross / square;
        if (!(discount > 0)) {
            throw new IllegalArgumentException("call and put prices give no discount factor");
        }
        return -Math.log(discount) / time;
    }

    /**
     * ssr/100 * (atm - ref) / ref: how far the price has moved the current curve from its reference
     * (0 without a reference price).
     */
    private static double move(double atm, double[] staticParam) {
        double ref = staticParam[3];
        return ref <= 0 ? 0 : staticParam[2] / 100d * (atm - ref) / ref;
    }

    private static double timeScale(double daysLeft, double alpha) {
        return alpha == 0 ? 1 : Math.pow(Math.max(daysLeft, 1) / DAYS_PER_YEAR, alpha);
    }

    /**
     * The curve beyond a cutoff: the smoothing parabola over cutoff*(1+range), then the straight
     * wing. curvature is pc below the curve's centre and cc above it.
     */
    private static double wing(double x, double cutoff, double range, double slope, double vc, double sc,
                               double curvature) {
        double atCutoff = vc + sc * cutoff + curvature * cutoff * cutoff;
        double slopeAtCutoff = sc + 2 * curvature * cutoff;
        double end = cutoff * (1 + range);
        if (range <= 0 || end == cutoff) {
            return atCutoff + slope * (x - cutoff);
        }
        double bend = (slope - slopeAtCutoff) / (2 * (end - cutoff));
        if (Math.abs(x - cutoff) <= Math.abs(end - cutoff)) {
            return atCutoff + slopeAtCutoff * (x - cutoff) + bend * (x - cutoff) * (x - cutoff);
        }
        double atEnd = atCutoff + slopeAtCutoff * (end - cutoff) + bend * (end - cutoff) * (end - cutoff);
        return atEnd + slope * (x - end);
    }
}
