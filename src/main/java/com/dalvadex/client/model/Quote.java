/*
 * Mutable holder for one two-sided quote: account, portfolio, strategy and product identifiers,
 * then a bid side and an offer side that each carry price, size, cumulative size, order status and
 * position effect, plus free text, a request id and a quote status. Instances are built with the
 * no-arg constructor and filled field by field through the setters, none of which validates or
 * links values. Identity rests only on quoteMsgId, which equals and hashCode both read, so the
 * object can key hash collections while its other fields change.
 */
package com.dalvadex.client.model;

import com.dalvadex.common.messages.AccountType;
import com.dalvadex.common.messages.OrdStatus;
import com.dalvadex.common.messages.PositionEffect;
import com.dalvadex.common.messages.QuoteStatus;

public class Quote {
    /**
     * Sole identity key for equals and hashCode; stays 0 until set, so every quote whose id was
     * never set equals every other such quote.
     */
    private long quoteMsgId;
    private String account;
    private AccountType accountType;
    private int portfolioId;
    private int strategyId;
    private int uniqueProdId;
    private String productId;
    private double bidPx;
    private double bidSize;
    /**
     * Stored separately from bidSize; no setter here checks one against the other, and any double,
     * including negative or NaN, is accepted.
     */
    private double cumBidSize;
    private OrdStatus bidOrdStatus;
    private PositionEffect bidPositionEffect;
    private double offerPx;
    private double offerSize;
    private double cumOfferSize;
    private OrdStatus offerOrdStatus;
    private PositionEffect offerPositionEffect;
    private String text;
    private String quoteRequestId;
    private QuoteStatus quoteStatus;

    /**
     * Leaves numeric fields at 0 and enum and String fields null until the matching setters run.
     */
    public Quote() {
    }


    public long getQuoteMsgId() {
        return quoteMsgId;
    }

    public void setQuoteMsgId(long quoteMsgId) {
        this.quoteMsgId = quoteMsgId;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public AccountType getAccountType() {
        return accountType;
    }

    public void setAccountType(AccountType accountType) {
        this.accountType = accountType;
    }

    public int getPortfolioId() {
        return portfolioId;
    }

    public void setPortfolioId(int portfolioId) {
        this.portfolioId = portfolioId;
    }

    public int getStrategyId() {
        return strategyId;
    }

    public void setStrategyId(int strategyId) {
        this.strategyId = strategyId;
    }

    public int getUniqueProdId() {
        return uniqueProdId;
    }

    public void setUniqueProdId(int uniqueProdId) {
        this.uniqueProdId = uniqueProdId;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public double getBidPx() {
        return bidPx;
    }

    public void setBidPx(double bidPx) {
        this.bidPx = bidPx;
    }

    public double getBidSize() {
        return bidSize;
    }

    public void setBidSize(double bidSize) {
        this.bidSize = bidSize;
    }

    public double getOfferPx() {
        return offerPx;
    }

    public void setOfferPx(double offerPx) {
        this.offerPx = offerPx;
    }

    public double getOfferSize() {
        return offerSize;
    }

    public void setOfferSize(double offerSize) {
        this.offerSize = offerSize;
    }

    public PositionEffect getBidPositionEffect() {
        return bidPositionEffect;
    }

    public void setBidPositionEffect(PositionEffect bidPositionEffect) {
        this.bidPositionEffect = bidPositionEffect;
    }

    public PositionEffect getOfferPositionEffect() {
        return offerPositionEffect;
    }

    public void setOfferPositionEffect(PositionEffect offerPositionEffect) {
        this.offerPositionEffect = offerPositionEffect;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getQuoteRequestId() {
        return quoteRequestId;
    }

    public void setQuoteRequestId(String quoteRequestId) {
        this.quoteRequestId = quoteRequestId;
    }

    public QuoteStatus getQuoteStatus() {
        return quoteStatus;
    }

    public void setQuoteStatus(QuoteStatus quoteStatus) {
        this.quoteStatus = quoteStatus;
    }


    public OrdStatus getBidOrdStatus() {
        return bidOrdStatus;
    }

    public void setBidOrdStatus(OrdStatus bidOrdStatus) {
        this.bidOrdStatus = bidOrdStatus;
    }

    public OrdStatus getOfferOrdStatus() {
        return offerOrdStatus;
    }

    public void setOfferOrdStatus(OrdStatus offerOrdStatus) {
        this.offerOrdStatus = offerOrdStatus;
    }

    public double getCumBidSize() {
        return cumBidSize;
    }

    public void setCumBidSize(double cumBidSize) {
        this.cumBidSize = cumBidSize;
    }

    public double getCumOfferSize() {
        return cumOfferSize;
    }

    public void setCumOfferSize(double cumOfferSize) {
        this.cumOfferSize = cumOfferSize;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds the 64-bit id into an int by XORing its high and low halves, as Long.hashCode
        // does; for example id 0x1_00000001 gives 1 ^ 0x1_00000001 = 0x1_00000000, which casts to
        // 0, so the result is 31 * 1 + 0 = 31.
        result = prime * result + (int) (quoteMsgId ^ (quoteMsgId >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class comparison means a subclass instance never equals a plain Quote, which keeps
        // equals symmetric.
        if (getClass() != obj.getClass())
            return false;
        Quote other = (Quote) obj;
        // Only the id is compared, matching hashCode, so two quotes with the same id are equal
        // even if prices, sizes or statuses differ.
        if (quoteMsgId != other.quoteMsgId)
            return false;
        return true;
    }

    @Override
    public String toString() {
        // Prints identifiers, both prices and sizes, position effects, text and request id, with
        // productId shown under the label contract; cumulative sizes, order statuses and
        // quoteStatus are not printed.
        return "Quote{" +
                "quoteMsgId=" + quoteMsgId +
                ", account='" + account + '\'' +
                ", accountType=" + accountType +
                ", portfolioId=" + portfolioId +
                ", strategyId=" + strategyId +
                ", uniqueProdId=" + uniqueProdId +
                ", contract='" + productId + '\'' +
                ", bidPx=" + bidPx +
                ", bidSize=" + bidSize +
                ", offerPx=" + offerPx +
                ", offerSize=" + offerSize +
                ", bidPositionEffect=" + bidPositionEffect +
                ", offerPositionEffect=" + offerPositionEffect +
                ", text='" + text + '\'' +
                ", quoteRequestId='" + quoteRequestId + '\'' +
                '}';
    }
}
