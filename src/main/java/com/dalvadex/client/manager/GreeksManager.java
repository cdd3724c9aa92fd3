/*
 * Keeps one mutable Greeks object per unique product id in a concurrent map and updates it from
 * volatility and pricing events. getGreeks(String) and onGreeksUpdate create entries on demand
 * through greeksInit. That method copies static instrument data and, for options, seeds bid and
 * ask vols from PricingManager. The volatility update methods and getGreeks(int) only touch
 * entries that already exist, so events for products never created are dropped.
 */
package com.dalvadex.client.manager;

import com.dalvadex.client.model.enums.VolatilityCurve;
import com.dalvadex.client.model.view.Greeks;
import com.dalvadex.common.messages.PutOrCall;
import com.dalvadex.common.messages.VolatilityType;
import com.dalvadex.common.model.dto.ProductDataDto;
import com.dalvadex.common.service.product.InstrumentManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class GreeksManager {
    private static final Logger logger = LoggerFactory.getLogger(GreeksManager.class);

    @Autowired
    private PricingManager pricingManager;

    private final Map<Integer, Greeks> greeks = new ConcurrentHashMap<>();

    /**
     * Updates an entry only if one exists; it never creates one.
     */
    public void onVolatilityUpdate(int uniqueProdId, double bidVol, double askVol, double midVol, double lastVol) {
        Greeks greek = greeks.get(uniqueProdId);
        if (greek != null) {
            greek.setBidVol(bidVol);
            greek.setOfferVol(askVol);
            greek.setMidVol(midVol);
            greek.setLastVol(lastVol);
        }
    }

    public void onTheoVolatilityUpdate(int uniqueProdId, VolatilityCurve volatilityCurve, double vol) {
        ProductDataDto productData = InstrumentManager.getInstrument(uniqueProdId);
        // Unknown instruments and non-options are ignored.
        if (productData == null || !productData.isOption()) {
            return;
        }
        // TheoVol
        Greeks greek = greeks.get(productData.getUniqueProdId());
        if (greek != null) {
            // Each curve fills its own field: T_A theo ask, T_B theo bid, T_M theo mid, and H_M
            // hedge mid. Any other curve is ignored.
            if (volatilityCurve == VolatilityCurve.T_A) {
                greek.setTheoAskVol(vol);
            } else if (volatilityCurve == VolatilityCurve.T_B) {
                greek.setTheoBidVol(vol);
            } else if (volatilityCurve == VolatilityCurve.T_M) {
                greek.setTheoMidVol(vol);
            } else if (volatilityCurve == VolatilityCurve.H_M) {
                greek.setHedgeMidVol(vol);
            }
        }
    }

    public Greeks getGreeks(String productId) {
        ProductDataDto productData = InstrumentManager.getInstrument(productId);
        if (productData != null) {
            // computeIfAbsent builds the entry at most once per id, so concurrent callers get the
            // same instance.
            return greeks.computeIfAbsent(productData.getUniqueProdId(), k -> greeksInit(productData.getUniqueProdId()));
        } else {
            // An unknown product returns null and adds no entry.
            logger.info("Greeks contract {} was not in the trading list when construct TStructure.", productId);
            return null;
        }
    }

    /**
     * Lookup only. It returns null until the entry has been created by the String overload or by
     * onGreeksUpdate.
     */
    public Greeks getGreeks(int uniqueProdId) {
        return greeks.get(uniqueProdId);
    }

    public Map<Integer, Greeks> getGreeks() {
        return greeks;
    }

    /**
     * Expects the instrument to be known to InstrumentManager, because its fields are read without
     * a null check.
     */
    private Greeks greeksInit(int uniqueProdId) {
        ProductDataDto productData = InstrumentManager.getInstrument(uniqueProdId);
        Greeks greek = new Greeks();
        greek.setUniqueProdId(productData.getUniqueProdId());
        greek.setTickSize(productData.getTickSize());
        greek.setPriceScale(productData.getPriceScale());
        greek.setStrike(productData.getStrikePrice());
        greek.setProductId(productData.getUnderlying());
        greek.setPutOrCall(PutOrCall.get((short) productData.getPutOrCall()));
        greek.setMonth(productData.getMaturityDate());
        // Initial vols come from the curve that matches the option side: C_B and C_A for calls,
        // P_B and P_A for puts. They are keyed by underlying2, maturity and strike. Non-options
        // keep Greeks' default vols.
        if (productData.isOption()) {
            if (productData.getPutOrCall() == PutOrCall.CALL.value()) {
                double bidVol = pricingManager.getVol(productData.getUnderlying2(), productData.getMaturityDate(), VolatilityCurve.C_B, productData.getStrikePrice());
                greek.setBidVol(bidVol);
                double askVol = pricingManager.getVol(productData.getUnderlying2(), productData.getMaturityDate(), VolatilityCurve.C_A, productData.getStrikePrice());
                greek.setOfferVol(askVol);
            } else if (productData.getPutOrCall() == PutOrCall.PUT.value()) {
                double bidVol = pricingManager.getVol(productData.getUnderlying2(), productData.getMaturityDate(), VolatilityCurve.P_B, productData.getStrikePrice());
                greek.setBidVol(bidVol);
                double askVol = pricingManager.getVol(productData.getUnderlying2(), productData.getMaturityDate(), VolatilityCurve.P_A, productData.getStrikePrice());
                greek.setOfferVol(askVol);
            }
        }
        return greek;
    }

    public void onGreeksUpdate(int uniqueProdId, VolatilityType volatilityType, double bidTheoPrice, double askTheoPrice,
                               double midTheoPrice, double delta, double gamma, double vega, double theta, double rho) {
        // QUOTE fills the theo prices and main Greeks. POSITION fills only the hedge mid price and
        // hedge Greeks, and ignores the bid and ask theo prices. Any other type still creates the
        // entry but sets nothing.
        Greeks greek = greeks.computeIfAbsent(uniqueProdId, k -> greeksInit(uniqueProdId));
        if (volatilityType == VolatilityType.QUOTE) {
            greek.setTheoBidPxOriginal(bidTheoPrice);
            greek.setTheoAskPxOriginal(askTheoPrice);
            greek.setTheoMidPxOriginal(midTheoPrice);
            greek.setDelta(delta);
            greek.setGamma(gamma);
            greek.setVega(vega);
            greek.setTheta(theta);
            greek.setRho(rho);
        }else if (volatilityType == VolatilityType.POSITION) {
            greek.setHedgeMidPxOriginal(midTheoPrice);
            greek.setHedgeDelta(delta);
            greek.setHedgeGamma(gamma);
            greek.setHedgeVega(vega);
            greek.setHedgeTheta(theta);
            greek.setHedgeRho(rho);
        }
    }

}
