/*
 * Keeps, per product, a price ladder of QuickOrderProperty rows built once from the price limits,
 * and refreshes the market depth and the user's own resting quantities on those rows.
 * getOrBuildQuickOrder creates a ladder lazily, buildAndUpdateQuickOrder and syncQuickOrder create
 * ladders for newly opened products, and updateQuickOrder then writes sizes into the existing rows
 * under a per-product lock. Rows are found by a long key, floorDouble(price) times PRICE_MULTIPLE,
 * so every price read from the top of book or the order books goes through that same conversion to
 * land on a row. updateQuickOrder remembers which rows it filled last time so it can zero them
 * before writing the new snapshot. onPxChange only forwards last, high and low prices to open
 * quick-order dialogs.
 */
package com.dalvadex.client.module.quickorder;

import com.dalvadex.client.config.PersonalityConfig;
import com.dalvadex.client.core.FXMLDialog;
import com.dalvadex.client.manager.MarketDataManager;
import com.dalvadex.client.manager.OrderManager;
import com.dalvadex.common.model.dto.ProductDataDto;
import com.dalvadex.common.model.dto.TopOfBookDto;
import com.dalvadex.common.service.product.InstrumentManager;
import com.dalvadex.common.util.NumberUtil;

import it.unimi.dsi.fastutil.doubles.Double2ObjectMap;
import it.unimi.dsi.fastutil.doubles.Double2ObjectRBTreeMap;
import it.unimi.dsi.fastutil.ints.IntIterator;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.ObjectArraySet;
import it.unimi.dsi.fastutil.objects.ObjectCollection;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

@Component
public class QuickOrderManager {
    @Resource
    private MarketDataManager marketDataManager;
    @Resource
    private OrderManager orderManager;

    /**
     * Product id to ladder; the inner key is the scaled long price key, and the row objects are
     * updated in place, so whoever holds the collection returned by buildAndUpdateQuickOrder sees
     * later changes.
     */
    private final Map<String, Long2ObjectMap<QuickOrderProperty>> quickOrderMap = new ConcurrentHashMap<>();// symbol, price, properties
    /**
     * One lock per product, created on its first update, so two updateQuickOrder calls for the
     * same product cannot interleave their zero-then-write steps, while different products can
     * update in parallel.
     */
    private final Map<String, ReentrantLock> productLockMap = new ConcurrentHashMap<>();
    /**
     * Ten slots per product for the rows last given market size: 0 best bid, 1 best ask, 2 to 5
     * bid levels 2 to 5, and 6 to 9 ask levels 2 to 5.
     */
    private Map<String, QuickOrderProperty[]> lastMarketPriceMap = new ConcurrentHashMap<>();
    /**
     * Two sets per product: index 0 holds the bid rows and index 1 the ask rows that carried the
     * user's own quantity on the previous update.
     */
    private Map<String, ObjectArraySet<QuickOrderProperty>[]> lastMyPriceMap = new ConcurrentHashMap<>();

    /**
     * Scale from a floored double price to the long map key, keeping six decimal places; the long
     * cast truncates, so prices that differ only beyond the sixth decimal share one key.
     */
    public static final long PRICE_MULTIPLE = 1000000L;

    /**
     * Returns null for an unknown instrument; otherwise returns the cached ladder, building it
     * only on the first call, so later changes to the limits do not reshape an existing ladder
     * until syncQuickOrder drops it.
     */
    public Long2ObjectMap<QuickOrderProperty> getOrBuildQuickOrder(String productId) {
        ProductDataDto productDataDto = InstrumentManager.getInstrument(productId);

        if (productDataDto == null) {
            return null;
        }

        return quickOrderMap.computeIfAbsent(productId, k -> {
            double tickSize = productDataDto.getTickSize();
            int point = productDataDto.getPriceScale();
            Long2ObjectOpenHashMap map = new Long2ObjectOpenHashMap();
            double upperPrice;
            double lowerPrice;
            TopOfBookDto topOfBookDto = marketDataManager.getTopOfBook(productDataDto.getProductId());
            // The top-of-book limits are used only when both are positive and neither is
            // Double.MAX_VALUE; otherwise the product's static limits are used.
            if (topOfBookDto != null && topOfBookDto.getLowerLimitPrice() > 0 && topOfBookDto.getUpperLimitPrice() > 0
                    && topOfBookDto.getLowerLimitPrice() != Double.MAX_VALUE
                    && topOfBookDto.getUpperLimitPrice() != Double.MAX_VALUE) {

                upperPrice = NumberUtil.getDouble(topOfBookDto.getUpperLimitPrice(), point);
                lowerPrice = NumberUtil.getDouble(topOfBookDto.getLowerLimitPrice(), point);
            } else {
                upperPrice = NumberUtil.getDouble(productDataDto.getPriceUpperLimit(), point);
                lowerPrice = NumberUtil.getDouble(productDataDto.getPriceLowerLimit(), point);
            }

            // An equal or inverted range leaves the ladder empty, so every later lookup misses and
            // no sizes are shown.
            if (upperPrice > lowerPrice) {
                int index = 1;
                // Walks down from the upper limit one tick at a time, passing each step back
                // through NumberUtil.getDouble with the price scale instead of accumulating raw
                // subtractions; for upper 10.05, lower 10.00 and tick 0.01 the rows run 10.05,
                // 10.04 and so on, with index 1 on 10.05 and the index rising as the price falls.
                for (double i = upperPrice; NumberUtil.isGE(i, lowerPrice); i = NumberUtil.getDouble(i - tickSize,
                        point)) {
                    // The row keeps the unscaled price i as its fastPrice while the key is floored
                    // and scaled; the first pass over my-order rows in updateQuickOrder looks up
                    // the order books by that fastPrice.
                    map.put((long) (NumberUtil.floorDouble(i) * PRICE_MULTIPLE),
                            new QuickOrderProperty(0, 0, i, 0, 0, index++));
                }
            }
            return map;
        });
    }

    /**
     * Builds the ladder if needed, then fills it; the returned values view belongs to the same
     * map, so the sizes written by updateQuickOrder show through it. The product must be known to
     * InstrumentManager, since a null ladder here makes the values() call throw.
     */
    public ObjectCollection<QuickOrderProperty> buildAndUpdateQuickOrder(String productId) {
        ObjectCollection<QuickOrderProperty> res = getOrBuildQuickOrder(productId).values();
        updateQuickOrder(productId);
        return res;
    }

    /**
     * Aligns the cached ladders with the set of open products: ladders of closed products are
     * removed, and open products not yet cached are built and filled. The caller's set is changed,
     * so afterwards it holds only the newly built products; for cached {A, B} and open {B, C}, A
     * is dropped, B is kept as is and C is built.
     */
    public void syncQuickOrder(Set<String> openedProductIds) {
        Iterator<String> iter = quickOrderMap.keySet().iterator();
        while (iter.hasNext()) {
            String productId = iter.next();

            if (!openedProductIds.contains(productId)) {
                iter.remove();
            } else {
                // remaining opened productIds are new build
                openedProductIds.remove(productId);
            }
        }

        for (String productId : openedProductIds) {
            buildAndUpdateQuickOrder(productId);
        }
    }

    /**
     * Refreshes one ladder from the current top of book and the user's order books; it returns
     * early for a product whose ladder has not been built or whose instrument is unknown, so it
     * does not create ladders itself.
     */
    public void updateQuickOrder(String productId) {

        if (!quickOrderMap.containsKey(productId)) {
            return;
        }

        ProductDataDto productDataDto = InstrumentManager.getInstrument(productId);
        if (productDataDto == null) {
            return;
        }
        Long2ObjectMap<QuickOrderProperty> map = getOrBuildQuickOrder(productId);
        ReentrantLock lock = productLockMap.computeIfAbsent(productId, k -> new ReentrantLock());
        lock.lock();
        try {
            TopOfBookDto topOfBook = marketDataManager.getTopOfBook(productId);

            QuickOrderProperty[] lastMarketPrices = lastMarketPriceMap.computeIfAbsent(productId,
                    k -> new QuickOrderProperty[] { null, null, null, null, null, null, null, null, null, null });

            QuickOrderProperty oldBidProperty = lastMarketPrices[0];
            QuickOrderProperty oldAskProperty = lastMarketPrices[1];
            QuickOrderProperty oldBidProperty2 = lastMarketPrices[2];
            QuickOrderProperty oldBidProperty3 = lastMarketPrices[3];
            QuickOrderProperty oldBidProperty4 = lastMarketPrices[4];
            QuickOrderProperty oldBidProperty5 = lastMarketPrices[5];
            QuickOrderProperty oldAskProperty2 = lastMarketPrices[6];
            QuickOrderProperty oldAskProperty3 = lastMarketPrices[7];
            QuickOrderProperty oldAskProperty4 = lastMarketPrices[8];
            QuickOrderProperty oldAskProperty5 = lastMarketPrices[9];
            // Every row filled on the last call is zeroed before the new depth is written, so a
            // level that moved or vanished does not keep a stale size; a row still at the same
            // price is simply set again.
            if (oldBidProperty != null) {
                oldBidProperty.setBidSize(0);
            }
            if (oldBidProperty2 != null) {
                oldBidProperty2.setBidSize(0);
            }
            if (oldBidProperty3 != null) {
                oldBidProperty3.setBidSize(0);
            }
            if (oldBidProperty4 != null) {
                oldBidProperty4.setBidSize(0);
            }
            if (oldBidProperty5 != null) {
                oldBidProperty5.setBidSize(0);
            }
            if (oldAskProperty != null) {
                oldAskProperty.setAskSize(0);
            }
            if (oldAskProperty2 != null) {
                oldAskProperty2.setAskSize(0);
            }
            if (oldAskProperty3 != null) {
                oldAskProperty3.setAskSize(0);
            }
            if (oldAskProperty4 != null) {
                oldAskProperty4.setAskSize(0);
            }
            if (oldAskProperty5 != null) {
                oldAskProperty5.setAskSize(0);
            }

            // With no top of book, all previous depth stays zeroed. A price with no row, outside
            // the ladder or off the tick grid, is skipped and its slot keeps pointing at the old
            // row, which the next call only zeroes again.
            if (topOfBook != null) {
                QuickOrderProperty bidProperty = map
                        .get((long) (NumberUtil.floorDouble(topOfBook.getBidPx()) * PRICE_MULTIPLE));
                if (bidProperty != null) {
                    // Sizes are cast to int, dropping any fractional part.
                    bidProperty.setBidSize((int) topOfBook.getBidSize());
                    lastMarketPrices[0] = bidProperty;
                }
                QuickOrderProperty bidProperty2 = map
                        .get((long) (NumberUtil.floorDouble(topOfBook.getBidPx2()) * PRICE_MULTIPLE));
                if (bidProperty2 != null) {
                    bidProperty2.setBidSize((int) topOfBook.getBidSize2());
                    lastMarketPrices[2] = bidProperty2;
                }
                QuickOrderProperty bidProperty3 = map
                        .get((long) (NumberUtil.floorDouble(topOfBook.getBidPx3()) * PRICE_MULTIPLE));
                if (bidProperty3 != null) {
                    bidProperty3.setBidSize((int) topOfBook.getBidSize3());
                    lastMarketPrices[3] = bidProperty3;
                }
                QuickOrderProperty bidProperty4 = map
                        .get((long) (NumberUtil.floorDouble(topOfBook.getBidPx4()) * PRICE_MULTIPLE));
                if (bidProperty4 != null) {
                    bidProperty4.setBidSize((int) topOfBook.getBidSize4());
                    lastMarketPrices[4] = bidProperty4;
                }
                QuickOrderProperty bidProperty5 = map
                        .get((long) (NumberUtil.floorDouble(topOfBook.getBidPx5()) * PRICE_MULTIPLE));
                if (bidProperty5 != null) {
                    bidProperty5.setBidSize((int) topOfBook.getBidSize5());
                    lastMarketPrices[5] = bidProperty5;
                }
                QuickOrderProperty askProperty = map
                        .get((long) (NumberUtil.floorDouble(topOfBook.getAskPx()) * PRICE_MULTIPLE));
                if (askProperty != null) {
                    askProperty.setAskSize((int) topOfBook.getAskSize());
                    lastMarketPrices[1] = askProperty;
                }
                QuickOrderProperty askProperty2 = map
                        .get((long) (NumberUtil.floorDouble(topOfBook.getAskPx2()) * PRICE_MULTIPLE));
                if (askProperty2 != null) {
                    askProperty2.setAskSize((int) topOfBook.getAskSize2());
                    lastMarketPrices[6] = askProperty2;
                }
                QuickOrderProperty askProperty3 = map
                        .get((long) (NumberUtil.floorDouble(topOfBook.getAskPx3()) * PRICE_MULTIPLE));
                if (askProperty3 != null) {
                    askProperty3.setAskSize((int) topOfBook.getAskSize3());
                    lastMarketPrices[7] = askProperty3;
                }
                QuickOrderProperty askProperty4 = map
                        .get((long) (NumberUtil.floorDouble(topOfBook.getAskPx4()) * PRICE_MULTIPLE));
                if (askProperty4 != null) {
                    askProperty4.setAskSize((int) topOfBook.getAskSize4());
                    lastMarketPrices[8] = askProperty4;
                }
                QuickOrderProperty askProperty5 = map
                        .get((long) (NumberUtil.floorDouble(topOfBook.getAskPx5()) * PRICE_MULTIPLE));
                if (askProperty5 != null) {
                    askProperty5.setAskSize((int) topOfBook.getAskSize5());
                    lastMarketPrices[9] = askProperty5;
                }
            }

            ObjectArraySet<QuickOrderProperty>[] myPrices = lastMyPriceMap.computeIfAbsent(productId,
                    k -> new ObjectArraySet[] { new ObjectArraySet(), new ObjectArraySet() });

            ObjectArraySet<QuickOrderProperty> myBidPrice = myPrices[0];
            ObjectArraySet<QuickOrderProperty> myAskPrice = myPrices[1];

            Double2ObjectRBTreeMap<Object2IntMap> buyBook = orderManager.getOrderBuyBook()
                    .get(productDataDto.getUniqueProdId());
            Double2ObjectRBTreeMap<Object2IntMap> sellBook = orderManager.getOrderSellBook()
                    .get(productDataDto.getUniqueProdId());
            int totalBuyQty;
            int quantity;
            int totalSellQty;
            if (buyBook != null) {
                // First pass: each row marked last time is recomputed from the book at its exact
                // fastPrice, so a level whose orders are gone drops to 0; each book level maps
                // orders to quantities, which are summed.
                for (QuickOrderProperty property : myBidPrice) {
                    Object2IntMap ordersOnMarket = buyBook.get(property.getFastPrice());
                    totalBuyQty = 0;
                    if (ordersOnMarket != null) {
                        IntIterator quantityIterator = ordersOnMarket.values().iterator();
                        while (quantityIterator.hasNext()) {
                            quantity = quantityIterator.next();
                            totalBuyQty += quantity;
                        }
                    }
                    property.setMyOrderBidSize(totalBuyQty);
                }

                // Second pass: the marked set is rebuilt from every price now in the book; with
                // orders of 3 and 5 resting at 10.02, the 10.02 row shows 8. Book prices with no
                // ladder row are not shown.
                myBidPrice.clear();

                for (Double2ObjectMap.Entry<Object2IntMap> entry : buyBook.double2ObjectEntrySet()) {
                    double price = entry.getDoubleKey();

                    Object2IntMap ordersOnMarket = entry.getValue();
                    totalBuyQty = 0;
                    if (ordersOnMarket != null) {
                        final IntIterator quantityIterator = ordersOnMarket.values().iterator();
                        while (quantityIterator.hasNext()) {
                            quantity = quantityIterator.next();
                            totalBuyQty += quantity;
                        }
                    }

                    QuickOrderProperty myBidProperty = map.get((long) (NumberUtil.floorDouble(price) * PRICE_MULTIPLE));
                    if (myBidProperty != null) {
                        myBidProperty.setMyOrderBidSize(totalBuyQty);
                        myBidPrice.add(myBidProperty);
                    }

                }
            }

            // The same two passes run for the sell side, writing myOrderOfferSize.
            if (sellBook != null) {
                for (final QuickOrderProperty property : myAskPrice) {
                    final Object2IntMap ordersOnMarket = sellBook.get(property.getFastPrice());
                    totalSellQty = 0;
                    if (ordersOnMarket != null) {
                        final IntIterator quantityIterator = ordersOnMarket.values().iterator();
                        while (quantityIterator.hasNext()) {
                            quantity = quantityIterator.next();
                            totalSellQty += quantity;
                        }
                    }
                    property.setMyOrderOfferSize(totalSellQty);
                }

                myAskPrice.clear();

                for (final Double2ObjectMap.Entry<Object2IntMap> entry : sellBook.double2ObjectEntrySet()) {
                    double price = entry.getDoubleKey();

                    Object2IntMap ordersOnMarket = entry.getValue();
                    totalSellQty = 0;
                    if (ordersOnMarket != null) {
                        final IntIterator quantityIterator = ordersOnMarket.values().iterator();
                        while (quantityIterator.hasNext()) {
                            quantity = quantityIterator.next();
                            totalSellQty += quantity;
                        }
                    }

                    QuickOrderProperty mySellProperty = map.get((long) (NumberUtil.floorDouble(price) * PRICE_MULTIPLE));
                    if (mySellProperty != null) {
                        mySellProperty.setMyOrderOfferSize(totalSellQty);
                        myAskPrice.add(mySellProperty);
                    }

                }
            }
        } finally {
            // Unlocking in finally keeps the product's lock from staying held if any step above
            // throws.
            lock.unlock();
        }
    }

    /**
     * Forwards the last, high and low price of the update to every open dialog whose controller is
     * a QuickOrderController; the ladder rows are not touched here.
     */
    public void onPxChange(TopOfBookDto topOfBook) {
        for (FXMLDialog dialog : PersonalityConfig.openFxmlDialogs) {
            if (dialog.getController() instanceof QuickOrderController) {

                ((QuickOrderController) dialog.getController()).onPxChange(topOfBook.getProductId(),
                        topOfBook.getLastPx(), topOfBook.getHighPx(), topOfBook.getLowPx());

            }
        }

    }

}
