/*
 * Owns the market-data client connection and reference-counted top-of-book subscriptions keyed by
 * product id. Each count is changed under a per-product lock. Only the first subscriber and the
 * last unsubscriber reach the server. Counts are kept even before the client exists or while it is
 * disconnected, and onConnected sends the login and then resubscribes every counted product.
 * Incoming books are cached, passed to MarketDataHelper, and passed on the application thread to
 * the quick-order manager. updateTopOfBookSettle later refreshes the cached books from instrument
 * data.
 */
package com.dalvadex.client.manager;

import com.dalvadex.client.engine.view.ControllerDispatcher;
import com.dalvadex.client.engine.view.MarketDataHelper;
import com.dalvadex.client.listener.MarketDataListener;
import com.dalvadex.client.module.quickorder.QuickOrderManager;
import com.dalvadex.client.util.FXUtil;
import com.dalvadex.common.messages.LoginResponseEncoder;
import com.dalvadex.common.messages.MessageHeaderEncoder;
import com.dalvadex.common.messages.TopOfBookDecoder;
import com.dalvadex.common.model.dto.ProductDataDto;
import com.dalvadex.common.model.dto.TopOfBookDto;
import com.dalvadex.common.pool.BufferPoolManager;
import com.dalvadex.common.pool.WrappedByteBuffer;
import com.dalvadex.common.service.marketdata.MarketDataClient;
import com.dalvadex.common.service.product.InstrumentManager;
import com.dalvadex.common.transport.MessageListener;
import com.dalvadex.common.transport.discovery.ServiceProviderDetail;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Resource;

import org.agrona.concurrent.UnsafeBuffer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
public class MarketDataManager {
    private static final Logger logger = LoggerFactory.getLogger(MarketDataManager.class);

    @Resource
    private MarketDataListener marketdataListener;
    @Resource
    private ControllerDispatcher controllerDispatcher;
    @Resource
    private MarketDataHelper marketDataHelper;
    @Resource
    private BufferPoolManager bufferPoolManager;
    @Resource
    private UserDataManager userDataManager;

    @Resource
    private QuickOrderManager quickOrderManager;

    private MarketDataClient marketDataClient;

    /**
     * Static and shared by all instances; a lock is created on first use per product and is never
     * removed.
     */
    private static final Map<String, ReentrantLock> uniqueProdIdLockMap = new ConcurrentHashMap<>();

    /**
     * Subscriber count per product. A missing key means zero; a zero is never stored.
     */
    private final Map<String, Integer> topOfBookSubscriptonRef = new ConcurrentHashMap<>();

    /**
     * Latest book per product, replaced on each update and kept after unsubscribe.
     */
    private final Map<String, TopOfBookDto> topOfBooks = new ConcurrentHashMap<>(1000);

    void initMarketDataTransport(List<ServiceProviderDetail> channelInfos) {
        int i = 0;
        StringBuilder sb = new StringBuilder();
        for (ServiceProviderDetail mds : channelInfos) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append("tcp://").append(mds.getHost()).append(":").append(mds.getPort());
            if(mds.getServiceDetail().getVar1()!=null &&!mds.getServiceDetail().getVar1().equalsIgnoreCase(mds.getHost())){
                sb.append(",").append("tcp://").append(mds.getServiceDetail().getVar1()).append(":").append(mds.getPort());
            }
            i++;
        }

        logger.info("Connecting to address {}", sb.toString());
        // The anonymous subclass supplies the shared listener, which receives incoming messages.
        marketDataClient = new MarketDataClient(sb.toString(), true, userDataManager.getUserId()) {
            @Override
            protected MessageListener messageListener() {
                return marketdataListener;
            }
        };
        marketDataClient.start();
    }


    /**
     * Does nothing before initMarketDataTransport has created the client.
     */
    void updateAddress(String addresses) {
        if(marketDataClient!=null) {
            marketDataClient.updateAddress(addresses);
        }
    }

    /**
     * Only the 0-to-1 transition sends a subscribe. Two calls leave a count of 2 and one server
     * request. Without a client, the count is still recorded and is sent later by onConnected.
     */
    public void subscribeTopOfBook(String productId) {
        Lock lock = uniqueProdIdLockMap.computeIfAbsent(productId, k -> new ReentrantLock());
        lock.lock();
        try {
            int ref = 0;
            if (topOfBookSubscriptonRef.containsKey(productId)) {
                ref = topOfBookSubscriptonRef.get(productId);
            }
            ref++;
            topOfBookSubscriptonRef.put(productId, ref);
            if (ref == 1 && marketDataClient != null) {
                marketDataClient.addSubscribe(productId, TopOfBookDecoder.TEMPLATE_ID, userDataManager.getUserId());
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * A count of 1 is removed and unsubscribed; a higher count is only lowered. Products that were
     * never subscribed are ignored, so the count never goes negative.
     */
    public void unSubscribeTopOfBook(String productId) {
        Lock lock = uniqueProdIdLockMap.computeIfAbsent(productId, k -> new ReentrantLock());
        lock.lock();
        try {
            if (topOfBookSubscriptonRef.containsKey(productId)) {
                int ref = topOfBookSubscriptonRef.get(productId);
                if (ref == 1) {
                    topOfBookSubscriptonRef.remove(productId);
                    if (marketDataClient != null)
                        marketDataClient.unSubscribe(productId, TopOfBookDecoder.TEMPLATE_ID);
                } else {
                    ref--;
                    topOfBookSubscriptonRef.put(productId, ref);
                }
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * The product and each of its options get their own count increment, so overlapping requests
     * from other screens are counted correctly.
     */
    public void subscribeTopOfBookByUnderlying(String productId) {
        ProductDataDto instrument = InstrumentManager.getInstrument(productId);
        if (instrument == null) {
            logger.warn("Subscribe topOfBook underlying failed, Instrument {} not exist.", productId);
            return;
        }
        subscribeTopOfBook(productId);

        //option subscription;
        List<ProductDataDto> options = InstrumentManager.getOptions(instrument.getUniqueProdId());
        for (ProductDataDto option : options) {
            subscribeTopOfBook(option.getProductId());
        }
    }

    public void unSubscribeTopOfBookByUnderlying(String productId) {
        // Counts are lowered even when no client exists.
        ProductDataDto instrument = InstrumentManager.getInstrument(productId);
        if (instrument == null) {
            logger.warn("Subscribe topOfBook underlying failed, Instrument {} not exist.", productId);
            return;
        }

        unSubscribeTopOfBook(productId);

        //option subscription;
        List<ProductDataDto> options = InstrumentManager.getOptions(instrument.getUniqueProdId());
        for (ProductDataDto option : options) {
            unSubscribeTopOfBook(option.getProductId());
        }

    }

    public void subscribeTopOfBookByUnderlying2(String productId, int month) {
        ProductDataDto instrument = InstrumentManager.getInstrument(productId);
        if (instrument == null) {
            logger.warn("Subscribe topOfBook underlying2 failed, Instrument {} not exist.", productId);
            return;
        }
        subscribeTopOfBook(productId);

        //option subscription;
        List<ProductDataDto> options = underlying2Options(instrument, month);

        // underlying2Options returns null for an IDX instrument without a month, so the check
        // covers both null and an empty list.
        if (!CollectionUtils.isEmpty(options)) {
            for (ProductDataDto option : options) {
                subscribeTopOfBook(option.getProductId());
            }
        }
    }

    /**
     * Releases what subscribeTopOfBookByUnderlying2 took for the same product and month; with no
     * month, no IDX option was taken.
     */
    public void unSubscribeTopOfBookByUnderlying2(String productId, Integer month) {
        ProductDataDto instrument = InstrumentManager.getInstrument(productId);
        if (instrument == null) {
            logger.warn("Subscribe topOfBook underlying2 failed, Instrument {} not exist.", productId);
            return;
        }
        unSubscribeTopOfBook(productId);

        //option subscription;
        List<ProductDataDto> options = underlying2Options(instrument, month);
        if (!CollectionUtils.isEmpty(options)) {
            for (ProductDataDto option : options) {
                unSubscribeTopOfBook(option.getProductId());
            }
        }
    }

    /**
     * The options that the two methods above take and release: an IDX instrument's options of the
     * month (none without a month), else every option of the contract, whatever the month.
     */
    private List<ProductDataDto> underlying2Options(ProductDataDto instrument, Integer month) {
        if (instrument.isIDX()) {
            return month != null ? InstrumentManager.getInstrumentByUnderlyingAndMonth(instrument.getProductId(), month) : null;
        }
        return InstrumentManager.getOptions2(instrument.getProductId());
    }


    /**
     * The book is cached before listeners run, so getTopOfBook already returns it during their
     * callbacks. Futures also trigger the futures price-change path. The instrument is read
     * without a null check, so the product must be known to InstrumentManager.
     */
    public void onTopOfBook(TopOfBookDto topOfBook) {
        topOfBooks.put(topOfBook.getProductId(),topOfBook);
        marketDataHelper.onTopOfBook(topOfBook);
        ProductDataDto pd = InstrumentManager.getInstrument(topOfBook.getProductId());
        if (pd.isFuture()) {
            marketDataHelper.onFuturesPxChange(topOfBook);
        }
        FXUtil.runLaterOnApplicationThread(()-> quickOrderManager.onPxChange(topOfBook));
    }

    /**
     * Copies settle, close, high, low, volume, value, open and open-position figures from
     * instrument data into each cached book. Unknown products are skipped. The helper is told to
     * refresh afterwards.
     */
    public void updateTopOfBookSettle(){
        for (Map.Entry<String, TopOfBookDto> entry : topOfBooks.entrySet()) {
            String productId = entry.getKey();
            ProductDataDto productDataDto=InstrumentManager.getInstrument(productId);
            TopOfBookDto topOfBook = entry.getValue();
            if (productDataDto != null &&topOfBook != null) {
                topOfBook.setSettlePrice(productDataDto.getSettlPrice());
                topOfBook.setClosePx(productDataDto.getClosePx());
                topOfBook.setHighPx(productDataDto.getHighestPrice());
                topOfBook.setLowPx(productDataDto.getLowestPrice());
                topOfBook.setTotalVolumeTraded(productDataDto.getTotalVolumeTraded());
                topOfBook.setTotalValueTraded(productDataDto.getTotalValueTraded());
                topOfBook.setOpenPx(productDataDto.getOpenPx());
                topOfBook.setOpenPosition(productDataDto.getOpenPosition());
            }
        }
        marketDataHelper.updateTopOfBookSettle();
    }

    public TopOfBookDto getTopOfBook(String productId){
        return topOfBooks.get(productId);
    }

    public void logout() {
        if (marketDataClient != null) {
            marketDataClient.logout();
        }
    }

    public void onDisconnect() {
        logger.info("disConnect from marketData");
    }

    /**
     * Sends the login first. Then, because counts survive disconnects, every product with a live
     * count is resubscribed once, whatever its count.
     */
    public void onConnected() {
        logger.info("onConnect from marketData");
        marketDataClient.sendOtherMessage(getLoginBuffer());
        for (String productId : topOfBookSubscriptonRef.keySet()) {
            marketDataClient.addSubscribe(productId, TopOfBookDecoder.TEMPLATE_ID, userDataManager.getUserId());
        }

    }

    /**
     * Encodes a message header followed by a login body that carries the user id. The body is
     * written right after the header's encoded length. The limit is set to the header length plus
     * the body length, so only the encoded bytes are exposed for sending.
     */
    private WrappedByteBuffer getLoginBuffer() {
        WrappedByteBuffer wrappedByteBuffer = bufferPoolManager.allocate(7671);
        UnsafeBuffer encodeBuffer = new UnsafeBuffer(wrappedByteBuffer.getByteBuffer());
        MessageHeaderEncoder messageHeaderEncoder = new MessageHeaderEncoder();
        LoginResponseEncoder loginResponseEncoder = new LoginResponseEncoder();
        messageHeaderEncoder.wrap(encodeBuffer, 0).blockLength(loginResponseEncoder.sbeBlockLength())
                .templateId(loginResponseEncoder.sbeTemplateId())
                .schemaId(loginResponseEncoder.sbeSchemaId())
                .version(loginResponseEncoder.sbeSchemaId());

        loginResponseEncoder.wrap(encodeBuffer, messageHeaderEncoder.encodedLength())
                .userID(userDataManager.getUserId());

        int length = messageHeaderEncoder.encodedLength() + loginResponseEncoder.encodedLength();
        encodeBuffer.byteBuffer().limit(length);
        return wrappedByteBuffer;
    }

}
