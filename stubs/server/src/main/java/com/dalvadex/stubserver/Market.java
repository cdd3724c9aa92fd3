// Stand-in backend: the exchange's book of every instrument of the store. Each step moves futures
// by a bounded random walk of whole ticks around their settle price, and prices options from their
// future's new price with Black-Scholes at the volatility implied by their settle prices (plus a
// little noise, the same for the call and the put of a strike). A Book is an immutable snapshot,
// replaced at each step.
package com.dalvadex.stubserver;

import com.dalvadex.common.model.dto.ProductDataDto;
import com.dalvadex.stubserver.store.Store;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

class Market {
    static final int LEVELS = 5;
    /** How far a price may walk from its settle price. */
    private static final double RANGE = 0.05;

    private final Store store;
    private final OptionPricer pricer;
    private final Random random = new Random();
    private final Map<String, Book> books = new ConcurrentHashMap<>();

    Market(Store store, OptionPricer pricer) {
        this.store = store;
        this.pricer = pricer;
    }

    /**
     * The current book of the product, created at its settle price on first use; null for a product
     * the store does not know.
     */
    Book book(String productId) {
        Book book = books.get(productId);
        if (book == null) {
            ProductDataDto product = store.instrument(productId);
            if (product == null) {
                return null;
            }
            Book opened = open(product);
            book = books.putIfAbsent(productId, opened);
            return book == null ? opened : book;
        }
        return book;
    }

    /**
     * Moves every instrument of the store one step, futures before the options priced from them.
     */
    synchronized void step() {
        List<ProductDataDto> options = new ArrayList<>();
        for (ProductDataDto product : store.instruments()) {
            if (product.isOption()) {
                options.add(product);
            } else {
                Book book = book(product.getProductId());
                int ticks = random.nextInt(3) - 1;
                double mid = book.mid + ticks * book.tick;
                if (Math.abs(mid - book.centre) > book.centre * RANGE) {
                    mid = book.mid - ticks * book.tick;
                }
                books.put(product.getProductId(), book.next(mid, random));
            }
        }
        Map<String, Double> noise = new HashMap<>();
        for (ProductDataDto option : options) {
            Book book = book(option.getProductId());
            double move = noise.computeIfAbsent(option.getUnderlying2() + "|" + option.getMaturityDate() + "|" + option.getStrikePrice(),
                    key -> 1 + 0.005 * random.nextGaussian());
            double mid = optionMid(option, book.impliedVol * move);
            books.put(option.getProductId(), book.next(Double.isNaN(mid) ? book.mid : mid, random));
        }
        books.forEach((productId, book) -> store.lastPrice(productId, book.lastPx));
    }

    /** The current price of the option's future, or NaN when the store has no such future. */
    double underlyingPrice(ProductDataDto option) {
        Book future = option.getUnderlying2() == null ? null : book(option.getUnderlying2());
        return future == null ? Double.NaN : future.mid;
    }

    private Book open(ProductDataDto product) {
        double tick = product.getTickSize() > 0 ? product.getTickSize() : 1;
        double centre = centre(product);
        double impliedVol = 0;
        if (product.isOption()) {
            Book future = book(product.getUnderlying2());
            if (future != null) {
                impliedVol = pricer.impliedVol(product, centre, future.centre, pricer.interestRate(0, product));
            }
            if (!(impliedVol > 0)) {
                impliedVol = OptionPricer.DEFAULT_VOL;
            }
        }
        return new Book(product, centre, tick, impliedVol).next(centre, random);
    }

    private double optionMid(ProductDataDto option, double vol) {
        double future = underlyingPrice(option);
        if (Double.isNaN(future)) {
            return Double.NaN;
        }
        return pricer.theoPrice(option, future, vol, pricer.interestRate(0, option));
    }

    private static double centre(ProductDataDto product) {
        if (product.getSettlPrice() > 0) {
            return product.getSettlPrice();
        }
        if (product.getPriorSettlPx() > 0) {
            return product.getPriorSettlPx();
        }
        return product.getPrevClosePx() > 0 ? product.getPrevClosePx() : 100;
    }

    /**
     * One snapshot of an instrument's book: five levels a side around mid, the last trade, the
     * session's open, high, low, volume and average price.
     */
    static final class Book {
        final ProductDataDto product;
        final double centre;
        final double tick;
        final double impliedVol;
        final double mid;
        final double[] bidPx = new double[LEVELS];
        final double[] askPx = new double[LEVELS];
        final int[] bidSize = new int[LEVELS];
        final int[] askSize = new int[LEVELS];
        double lastPx;
        double openPx;
        double highPx;
        double lowPx;
        int volume;
        double turnover;
        long time;

        private Book(ProductDataDto product, double centre, double tick, double impliedVol) {
            this(product, centre, tick, impliedVol, centre);
        }

        private Book(ProductDataDto product, double centre, double tick, double impliedVol, double mid) {
            this.product = product;
            this.centre = centre;
            this.tick = tick;
            this.impliedVol = impliedVol;
            this.mid = mid;
        }

        double bid() {
            return bidPx[0];
        }

        double ask() {
            return askPx[0];
        }

        double avgPrice() {
            return volume == 0 ? lastPx : turnover / volume;
        }

        /** A whole number of ticks as a price, without the binary fraction's noise. */
        private double price(long ticks) {
            return Math.round(ticks * tick * 1e8) / 1e8;
        }

        /** The next snapshot around the new mid, rounded to a whole tick and at least one tick. */
        private Book next(double newMid, Random random) {
            long ticks = Math.max(1, Math.round(newMid / tick));
            Book next = new Book(product, centre, tick, impliedVol, price(ticks));
            for (int level = 0; level < LEVELS; level++) {
                next.bidPx[level] = price(Math.max(1, ticks - level - 1));
                next.askPx[level] = price(ticks + level + 1);
                next.bidSize[level] = 1 + random.nextInt(50);
                next.askSize[level] = 1 + random.nextInt(50);
            }
            int traded = random.nextInt(20);
            next.lastPx = traded == 0 && lastPx > 0 ? lastPx : (random.nextBoolean() ? next.bid() : next.ask());
            next.openPx = openPx > 0 ? openPx : next.lastPx;
            next.highPx = Math.max(highPx, next.lastPx);
            next.lowPx = lowPx > 0 ? Math.min(lowPx, next.lastPx) : next.lastPx;
            next.volume = volume + traded;
            next.turnover = turnover + traded * next.lastPx;
            next.time = System.currentTimeMillis();
            return next;
        }
    }
}
