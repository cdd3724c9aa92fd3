/*
 * Holds one option's identity together with its computed Greeks, theoretical prices and implied
 * vols, as values that bindings can track. Identity data (product id, unique id, month, strike,
 * put or call, tick size, price scale) lives in plain fields, while each computed figure is a
 * DoubleProperty whose getter, setter and xxxProperty() accessor share one object. Greeks,
 * theoretical prices and hedge prices start at NaN, whereas the vol fields and tkWidth start at 0.
 * Nothing in the class derives one value from another; each value is set from outside.
 */
package com.dalvadex.client.model.view;

import com.dalvadex.common.messages.PutOrCall;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;

/**
 * 希腊字母
 *
 */
public class Greeks {
    /**
     * The identity fields are plain values, so changing them notifies no listener; they default to
     * 0, or to null for productId and putOrCall.
     */
    private int uniqueProdId;
    private int month;
    private String productId;
    private double strike;
    private PutOrCall putOrCall;
    /**
     * tickSize and priceScale are only stored; nothing in this class rounds or scales prices with
     * them.
     */
    private double tickSize;
    private int priceScale;
    /**
     * Greeks start at NaN so an unset value can be told from a real zero; test with Double.isNaN,
     * since NaN == NaN is false in Java.
     */
    private DoubleProperty delta = new SimpleDoubleProperty(Double.NaN);
    private DoubleProperty gamma = new SimpleDoubleProperty(Double.NaN);
    private DoubleProperty vega = new SimpleDoubleProperty(Double.NaN);
    private DoubleProperty theta = new SimpleDoubleProperty(Double.NaN);
    private DoubleProperty rho = new SimpleDoubleProperty(Double.NaN);
    /**
     * The Original prices are kept apart from theoBidPx and theoAskPx below; setting one pair
     * leaves the other untouched.
     */
    private DoubleProperty theoAskPxOriginal = new SimpleDoubleProperty(Double.NaN);
    private DoubleProperty theoBidPxOriginal = new SimpleDoubleProperty(Double.NaN);
    /**
     * The mid price is its own property and is not averaged from the bid and ask Original values.
     */
    private DoubleProperty theoMidPxOriginal = new SimpleDoubleProperty(Double.NaN);
    private DoubleProperty theoBidPx = new SimpleDoubleProperty(Double.NaN);
    private DoubleProperty theoAskPx = new SimpleDoubleProperty(Double.NaN);

    /**
     * The Ee bid and ask prices also start at NaN and are independent of every other price here.
     */
    private DoubleProperty theoEeBidPx = new SimpleDoubleProperty(Double.NaN);
    private DoubleProperty theoEeAskPx = new SimpleDoubleProperty(Double.NaN);

    // 买入隐波
    private DoubleProperty bidVol = new SimpleDoubleProperty();
    // 卖出隐波
    private DoubleProperty offerVol = new SimpleDoubleProperty();
    // 中间隐波
    private DoubleProperty midVol = new SimpleDoubleProperty();
    // 最后一口交易隐波
    private DoubleProperty lastVol = new SimpleDoubleProperty();
    // 理论买隐波
    private DoubleProperty theoBidVol = new SimpleDoubleProperty();
    // 理论卖隐波
    private DoubleProperty theoAskVol = new SimpleDoubleProperty();
    // 理论中间隐波
    private DoubleProperty theoMidVol = new SimpleDoubleProperty();

    // 理论中间对冲隐波
    private DoubleProperty hedgeMidVol = new SimpleDoubleProperty();

    // Hedge中间价
    private DoubleProperty hedgeMidPxOriginal = new SimpleDoubleProperty(Double.NaN);

    // 对冲Delta
    private DoubleProperty hedgeDelta = new SimpleDoubleProperty(Double.NaN);
    // 对冲Gamma
    private DoubleProperty hedgeGamma = new SimpleDoubleProperty(Double.NaN);
    // 对冲Vega
    private DoubleProperty hedgeVega = new SimpleDoubleProperty(Double.NaN);
    // 对冲Theta
    private DoubleProperty hedgeTheta = new SimpleDoubleProperty(Double.NaN);
    // 对冲Rho
    private DoubleProperty hedgeRho = new SimpleDoubleProperty(Double.NaN);

    // TICK宽度
    private DoubleProperty tkWidth = new SimpleDoubleProperty();

    /**
     * hedgeMidPxOriginal starts at NaN like the other prices, unlike hedgeMidVol, which starts at
     * 0.
     */
    public double getHedgeMidPxOriginal() {
        return hedgeMidPxOriginal.get();
    }

    public DoubleProperty hedgeMidPxOriginalProperty() {
        return hedgeMidPxOriginal;
    }

    public void setHedgeMidPxOriginal(double hedgeMidPxOriginal) {
        this.hedgeMidPxOriginal.set(hedgeMidPxOriginal);
    }

    /**
     * The hedge Greeks start at NaN and are separate properties from delta, gamma, vega, theta and
     * rho, so setting one set never changes the other.
     */
    public double getHedgeDelta() {
        return hedgeDelta.get();
    }

    public DoubleProperty hedgeDeltaProperty() {
        return hedgeDelta;
    }

    public void setHedgeDelta(double hedgeDelta) {
        this.hedgeDelta.set(hedgeDelta);
    }

    public double getHedgeGamma() {
        return hedgeGamma.get();
    }

    public DoubleProperty hedgeGammaProperty() {
        return hedgeGamma;
    }

    public void setHedgeGamma(double hedgeGamma) {
        this.hedgeGamma.set(hedgeGamma);
    }

    public double getHedgeVega() {
        return hedgeVega.get();
    }

    public DoubleProperty hedgeVegaProperty() {
        return hedgeVega;
    }

    public void setHedgeVega(double hedgeVega) {
        this.hedgeVega.set(hedgeVega);
    }

    public double getHedgeTheta() {
        return hedgeTheta.get();
    }

    public DoubleProperty hedgeThetaProperty() {
        return hedgeTheta;
    }

    public void setHedgeTheta(double hedgeTheta) {
        this.hedgeTheta.set(hedgeTheta);
    }

    public double getHedgeRho() {
        return hedgeRho.get();
    }

    public DoubleProperty hedgeRhoProperty() {
        return hedgeRho;
    }

    public void setHedgeRho(double hedgeRho) {
        this.hedgeRho.set(hedgeRho);
    }

    public double getTickSize() {
        return tickSize;
    }

    public void setTickSize(double tickSize) {
        this.tickSize = tickSize;
    }

    public int getPriceScale() {
        return priceScale;
    }

    public void setPriceScale(int priceScale) {
        this.priceScale = priceScale;
    }

    public int getUniqueProdId() {
        return uniqueProdId;
    }

    public void setUniqueProdId(int uniqueProdId) {
        this.uniqueProdId = uniqueProdId;
    }

    /**
     * strike is a plain double starting at 0, not NaN, unlike the computed prices.
     */
    public double getStrike() {
        return strike;
    }

    public void setStrike(double strike) {
        this.strike = strike;
    }

    /**
     * Returns null until setPutOrCall is called.
     */
    public PutOrCall getPutOrCall() {
        return putOrCall;
    }

    public void setPutOrCall(PutOrCall putOrCall) {
        this.putOrCall = putOrCall;
    }

    /**
     * Returns null until setProductId is called.
     */
    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public double getDelta() {
        return delta.get();
    }

    /**
     * Returns the same property object on each call; a binding made on it tracks every later
     * setDelta, and setDelta throws once the property is bound.
     */
    public DoubleProperty deltaProperty() {
        return delta;
    }

    /**
     * Passing Double.NaN puts back the initial value.
     */
    public void setDelta(double delta) {
        this.delta.set(delta);
    }

    public double getGamma() {
        return gamma.get();
    }

    public DoubleProperty gammaProperty() {
        return gamma;
    }

    public void setGamma(double gamma) {
        this.gamma.set(gamma);
    }

    public double getVega() {
        return vega.get();
    }

    public DoubleProperty vegaProperty() {
        return vega;
    }

    public void setVega(double vega) {
        this.vega.set(vega);
    }

    public double getTheta() {
        return theta.get();
    }

    public DoubleProperty thetaProperty() {
        return theta;
    }

    public void setTheta(double theta) {
        this.theta.set(theta);
    }

    public double getRho() {
        return rho.get();
    }

    public DoubleProperty rhoProperty() {
        return rho;
    }

    public void setRho(double rho) {
        this.rho.set(rho);
    }

    public double getTheoBidPx() {
        return theoBidPx.get();
    }

    public DoubleProperty theoBidPxProperty() {
        return theoBidPx;
    }

    public void setTheoBidPx(double theoBidPx) {
        this.theoBidPx.set(theoBidPx);
    }

    public double getTheoBidPxOriginal() {
        return theoBidPxOriginal.get();
    }

    public DoubleProperty theoBidPxOriginalProperty() {
        return theoBidPxOriginal;
    }

    public void setTheoBidPxOriginal(double theoBidPxOriginal) {
        this.theoBidPxOriginal.set(theoBidPxOriginal);
    }

    /**
     * Returns NaN until setTheoAskPx runs; theoAskPxOriginal does not feed it.
     */
    public double getTheoAskPx() {
        return theoAskPx.get();
    }

    public DoubleProperty theoAskPxProperty() {
        return theoAskPx;
    }

    public void setTheoAskPx(double theoAskPx) {
        this.theoAskPx.set(theoAskPx);
    }

    public double getTheoAskPxOriginal() {
        return theoAskPxOriginal.get();
    }

    public DoubleProperty theoAskPxOriginalProperty() {
        return theoAskPxOriginal;
    }

    public void setTheoAskPxOriginal(double theoAskPxOriginal) {
        this.theoAskPxOriginal.set(theoAskPxOriginal);
    }

    /**
     * The vol properties start at 0, not NaN, so before setBidVol runs this returns 0 and cannot
     * be told from a real zero vol.
     */
    public double getBidVol() {
        return bidVol.get();
    }

    public DoubleProperty bidVolProperty() {
        return bidVol;
    }

    public void setBidVol(double bidVol) {
        this.bidVol.set(bidVol);
    }

    public double getOfferVol() {
        return offerVol.get();
    }

    public DoubleProperty offerVolProperty() {
        return offerVol;
    }

    public void setOfferVol(double offerVol) {
        this.offerVol.set(offerVol);
    }

    /**
     * midVol is not derived from bidVol and offerVol; it holds whatever setMidVol last stored.
     */
    public double getMidVol() {
        return midVol.get();
    }

    public DoubleProperty midVolProperty() {
        return midVol;
    }

    public void setMidVol(double midVol) {
        this.midVol.set(midVol);
    }

    public double getLastVol() {
        return lastVol.get();
    }

    public DoubleProperty lastVolProperty() {
        return lastVol;
    }

    public void setLastVol(double lastVol) {
        this.lastVol.set(lastVol);
    }

    /**
     * The theoretical vols are separate properties from bidVol, offerVol and midVol; none is
     * derived from another.
     */
    public double getTheoBidVol() {
        return theoBidVol.get();
    }

    public DoubleProperty theoBidVolProperty() {
        return theoBidVol;
    }

    public void setTheoBidVol(double theoBidVol) {
        this.theoBidVol.set(theoBidVol);
    }

    public double getTheoAskVol() {
        return theoAskVol.get();
    }

    public DoubleProperty theoAskVolProperty() {
        return theoAskVol;
    }

    public void setTheoAskVol(double theoAskVol) {
        this.theoAskVol.set(theoAskVol);
    }

    /**
     * theoMidVol is stored as given and is not computed from theoBidVol and theoAskVol.
     */
    public double getTheoMidVol() {
        return theoMidVol.get();
    }

    public DoubleProperty theoMidVolProperty() {
        return theoMidVol;
    }

    public void setTheoMidVol(double theoMidVol) {
        this.theoMidVol.set(theoMidVol);
    }

    /**
     * Starts at 0 like the other vols, while its matching price, hedgeMidPxOriginal, starts at
     * NaN.
     */
    public double getHedgeMidVol() {
        return hedgeMidVol.get();
    }

    public DoubleProperty hedgeMidVolProperty() {
        return hedgeMidVol;
    }

    public void setHedgeMidVol(double hedgeMidVol) {
        this.hedgeMidVol.set(hedgeMidVol);
    }

    /**
     * Starts at NaN; only setTheoMidPxOriginal changes it.
     */
    public double getTheoMidPxOriginal() {
        return theoMidPxOriginal.get();
    }

    public DoubleProperty theoMidPxOriginalProperty() {
        return theoMidPxOriginal;
    }

    public void setTheoMidPxOriginal(double theoMidPxOriginal) {
        this.theoMidPxOriginal.set(theoMidPxOriginal);
    }

    /**
     * Returns NaN until setTheoEeBidPx runs.
     */
    public double getTheoEeBidPx() {
        return theoEeBidPx.get();
    }

    public DoubleProperty theoEeBidPxProperty() {
        return theoEeBidPx;
    }

    public void setTheoEeBidPx(double theoEeBidPx) {
        this.theoEeBidPx.set(theoEeBidPx);
    }

    public double getTheoEeAskPx() {
        return theoEeAskPx.get();
    }

    public DoubleProperty theoEeAskPxProperty() {
        return theoEeAskPx;
    }

    public void setTheoEeAskPx(double theoEeAskPx) {
        this.theoEeAskPx.set(theoEeAskPx);
    }

    /**
     * tkWidth starts at 0 and is stored apart from tickSize; no relation between the two is kept
     * here.
     */
    public double getTkWidth() {
        return tkWidth.get();
    }

    public DoubleProperty tkWidthProperty() {
        return tkWidth;
    }

    /**
     * Setting the value already held fires no change listener, since JavaFX compares the old and
     * new values before notifying.
     */
    public void setTkWidth(double tkWidth) {
        this.tkWidth.set(tkWidth);
    }
}
