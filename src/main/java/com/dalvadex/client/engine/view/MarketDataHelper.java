/*
 * Keeps one TopOfBookProperty per instrument, keyed by product id. init seeds the entries from
 * InstrumentManager's static data, live quote messages update them in place through onTopOfBook,
 * and updateTopOfBookSettle refreshes them from InstrumentManager. Entries are created only in
 * init, so init must run before quotes arrive or lookups are made. Subscribe and unsubscribe
 * requests are wrapped in FRTask objects and given to ProcessEngine.runAsyncOnBackground instead
 * of calling MarketDataManager directly. Futures last-price changes are pushed separately to every
 * open chart dialog.
 */
package com.dalvadex.client.engine.view;

import com.dalvadex.client.config.PersonalityConfig;
import com.dalvadex.client.controller.tgraph.TgraphBaseController;
import com.dalvadex.client.core.FXMLDialog;
import com.dalvadex.client.engine.ProcessEngine;
import com.dalvadex.client.manager.MarketDataManager;
import com.dalvadex.client.model.view.TopOfBookProperty;
import com.dalvadex.client.util.FRTask;
import com.dalvadex.common.model.dto.ProductDataDto;
import com.dalvadex.common.model.dto.TopOfBookDto;
import com.dalvadex.common.service.product.InstrumentManager;

import java.util.HashMap;
import java.util.Map;

import javafx.concurrent.Task;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

@Component
public class MarketDataHelper {

    @Resource
    private ProcessEngine processEngine;
    @Resource
    private MarketDataManager marketDataManager;

    /**
     * Only init adds entries; every other method reads the map. The stored property objects are
     * mutated in place, so a caller holding one from getTopOfBook sees later updates.
     */
    private final Map<String, TopOfBookProperty> topOfBooks = new HashMap<>();

    /**
     * Calling init again puts a fresh property for each product. Objects handed out earlier are
     * then no longer in the map and stop receiving updates.
     */
    public void init() {
        for (ProductDataDto instrument : InstrumentManager.getInstruments()) {
            TopOfBookProperty topOfBook = new TopOfBookProperty();
            topOfBook.setProductId(instrument.getProductId());
            topOfBook.setSecurityDesc(instrument.getSecurityDesc());
            topOfBook.setPrevSettlement(instrument.getPriorSettlPx());
            topOfBook.setPrevClose(instrument.getPrevClosePx());
            topOfBook.setSettlementPx(instrument.getSettlPrice());
            topOfBook.setClosePx(instrument.getClosePx());
            topOfBook.setMaxPrice(instrument.getPriceUpperLimit());
            topOfBook.setMinPrice(instrument.getPriceLowerLimit());
            topOfBook.setTickSize(instrument.getTickSize());
            topOfBooks.put(instrument.getProductId(), topOfBook);
        }
    }

    /**
     * productId must already have an entry from init. For any other id getTopOfBook returns null,
     * and the first setter below would throw NullPointerException.
     */
    public void onTopOfBook(TopOfBookDto topOfBook) {
        String productId = topOfBook.getProductId();
        TopOfBookProperty topOfBookProperty = getTopOfBook(productId);
        // Ask and bid sizes, and total traded volume below, are cast to int before being stored.
        topOfBookProperty.setOfferSize((int) topOfBook.getAskSize());
        topOfBookProperty.setBidSize((int) topOfBook.getBidSize());
        topOfBookProperty.setOfferPrice(topOfBook.getAskPx());
        topOfBookProperty.setBidPrice(topOfBook.getBidPx());
        topOfBookProperty.setLastPx(topOfBook.getLastPx());
        topOfBookProperty.setStatus(topOfBook.getStatus());
        topOfBookProperty.setHighPx(topOfBook.getHighPx());
        topOfBookProperty.setLowPx(topOfBook.getLowPx());
        topOfBookProperty.setVolume((int) topOfBook.getTotalVolumeTraded());
        topOfBookProperty.setOpenPx(topOfBook.getOpenPx());
        topOfBookProperty.setOpenPosition(topOfBook.getOpenPosition());
        topOfBookProperty.setMarketUpdateTime(topOfBook.getEventTime());
        topOfBookProperty.setAvgPx(topOfBook.getAvgPrice());
        topOfBookProperty.setUpperLimitPrice(topOfBook.getUpperLimitPrice());
        topOfBookProperty.setLowerLimitPrice(topOfBook.getLowerLimitPrice());
        // setOther runs after every field above is written, so it sees the values from this
        // message.
        topOfBookProperty.setOther();
    }

    /**
     * Refreshes settlement, close, high, low, volume, open and open position from
     * InstrumentManager's current data for each cached product. Bid and ask fields are left alone.
     * Products for which getInstrument returns null keep their previous values.
     */
    public void updateTopOfBookSettle() {
        for (Map.Entry<String, TopOfBookProperty> entry : topOfBooks.entrySet()) {
            String productId = entry.getKey();
            ProductDataDto productDataDto = InstrumentManager.getInstrument(productId);
            TopOfBookProperty topOfBook = entry.getValue();
            if (productDataDto != null && topOfBook != null) {
                topOfBook.setSettlementPx(productDataDto.getSettlPrice());
                topOfBook.setClosePx(productDataDto.getClosePx());
                topOfBook.setClosePx(productDataDto.getClosePx());
                topOfBook.setHighPx(productDataDto.getHighestPrice());
                topOfBook.setLowPx(productDataDto.getLowestPrice());
                topOfBook.setVolume(productDataDto.getTotalVolumeTraded());
                topOfBook.setOpenPx(productDataDto.getOpenPx());
                topOfBook.setOpenPosition(productDataDto.getOpenPosition());
            }
        }
    }

    /**
     * Returns null for any product id that init did not load.
     */
    public TopOfBookProperty getTopOfBook(String productId) {
        return topOfBooks.get(productId);
    }


    /**
     * The request runs later on a background task that captures productId. This method therefore
     * returns before the subscription has been made.
     */
    public void subscribeTopOfBook(String productId) {
        Task<Void> task = new FRTask<Void>() {
            @Override
            protected Void call() throws Exception {
                marketDataManager.subscribeTopOfBook(productId);
                return null;
            }
        };
        processEngine.runAsyncOnBackground(task);
    }

    public void unSubscribeTopOfBook(String productId) {
        Task<Void> task = new FRTask<Void>() {
            @Override
            protected Void call() throws Exception {
                marketDataManager.unSubscribeTopOfBook(productId);
                return null;
            }
        };
        processEngine.runAsyncOnBackground(task);
    }

    /**
     * Same background pattern as the single-product subscribe, but keyed by instrument and month.
     */
    public void subscribeTopOfBookByUnderlying2(String selectedInstrument, int month) {
        Task<Void> task = new FRTask<Void>() {
            @Override
            protected Void call() throws Exception {
                marketDataManager.subscribeTopOfBookByUnderlying2(selectedInstrument, month);
                return null;
            }
        };
        processEngine.runAsyncOnBackground(task);
    }

    /**
     * Mirror of subscribeTopOfBookByUnderlying2. The month is passed through to MarketDataManager
     * as given.
     */
    public void unSubscribeTopOfBookByUnderlying2(String selectedInstrument, Integer month) {
        Task<Void> task = new FRTask<Void>() {
            @Override
            protected Void call() throws Exception {
                marketDataManager.unSubscribeTopOfBookByUnderlying2(selectedInstrument, month);
                return null;
            }
        };
        processEngine.runAsyncOnBackground(task);
    }

    /**
     * No filtering by product happens here. Every open chart controller receives the product id
     * and last price of every call.
     */
    public void onFuturesPxChange(TopOfBookDto topOfBook) {
        for (FXMLDialog dialog : PersonalityConfig.openFxmlDialogs) {
            if (dialog.getController() instanceof TgraphBaseController) {
                ((TgraphBaseController) dialog.getController()).underlying2LastPxChange(topOfBook.getProductId(), topOfBook.getLastPx());
            }
        }
    }
}
