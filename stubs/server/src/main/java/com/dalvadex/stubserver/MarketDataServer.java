// Stand-in backend: the market data server. A client logs in with a LoginResponse carrying its user
// id, then subscribes and unsubscribes products with MarketDataRequest; after each step of the
// market every session gets a TopOfBook of each product it subscribed, its implied volatilities
// from the user's IVM pricing, and for options Greeks (QUOTE from the user's VM pricing, POSITION
// from its PM pricing). Once the implied volatilities of a newly saved IVM pricing went out, the
// session gets an IVMDataPublishResult of that pricing's contract.
package com.dalvadex.stubserver;

import com.dalvadex.common.messages.BooleanType;
import com.dalvadex.common.messages.GreeksEncoder;
import com.dalvadex.common.messages.IVMDataPublishResultEncoder;
import com.dalvadex.common.messages.LoginResponseDecoder;
import com.dalvadex.common.messages.MarketDataRequestDecoder;
import com.dalvadex.common.messages.MessageHeaderDecoder;
import com.dalvadex.common.messages.MessageHeaderEncoder;
import com.dalvadex.common.messages.TopOfBookEncoder;
import com.dalvadex.common.messages.VolatilityType;
import com.dalvadex.common.model.constant.PricingType;
import com.dalvadex.common.model.dto.PricingDto;
import com.dalvadex.common.model.dto.ProductDataDto;
import com.dalvadex.common.pool.BufferPoolManager;
import com.dalvadex.common.transport.Client;
import com.dalvadex.common.transport.MessageListener;
import com.dalvadex.common.transport.Session;
import com.dalvadex.common.transport.TaskMessage;
import com.dalvadex.stubserver.store.Store;

import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.agrona.concurrent.UnsafeBuffer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class MarketDataServer implements MessageListener {
    private static final Logger logger = LoggerFactory.getLogger(MarketDataServer.class);

    private final Market market;
    private final OptionPricer pricer;
    private final Store store;
    private final Map<Session, Subscriber> subscribers = new ConcurrentHashMap<>();

    MarketDataServer(Market market, OptionPricer pricer, Store store) {
        this.market = market;
        this.pricer = pricer;
        this.store = store;
    }

    @Override
    public void onLogin(Client client) {
        subscribers.put(client.getSession(), new Subscriber());
    }

    @Override
    public void onConnect(Session session) {
    }

    @Override
    public void onMessage(TaskMessage message) {
        UnsafeBuffer buffer = new UnsafeBuffer(message.getData());
        MessageHeaderDecoder header = new MessageHeaderDecoder().wrap(buffer, 0);
        Subscriber subscriber = subscribers.get(message.getSession());
        if (header.templateId() == LoginResponseDecoder.TEMPLATE_ID) {
            LoginResponseDecoder login = new LoginResponseDecoder()
                    .wrap(buffer, header.encodedLength(), header.blockLength(), header.version());
            subscriber.userId = login.userID();
            logger.info("Market data login of user {} on {}", subscriber.userId, message.getSession());
        } else if (header.templateId() == MarketDataRequestDecoder.TEMPLATE_ID) {
            MarketDataRequestDecoder request = new MarketDataRequestDecoder()
                    .wrap(buffer, header.encodedLength(), header.blockLength(), header.version());
            String productId = request.productID();
            switch (request.requestType()) {
                case SUBSCRIBE:
                    if (market.book(productId) != null) {
                        subscriber.products.add(productId);
                        publish(message.getSession(), subscriber, productId, topOfBook(subscriber.userId, productId));
                    } else {
                        logger.warn("Subscription to unknown product {}", productId);
                    }
                    break;
                case UNSUBSCRIBE:
                    subscriber.products.remove(productId);
                    break;
                case LOGOUT:
                    subscriber.products.clear();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onDisconnected(Session session) {
        subscribers.remove(session);
    }

    @Override
    public void onHeartBeat(TaskMessage heartbeat) {
    }

    /**
     * Sends the market's current state to every subscriber.
     */
    void publishAll() {
        Map<String, byte[]> topOfBooks = new ConcurrentHashMap<>();
        subscribers.forEach((session, subscriber) -> {
            List<PricingDto> pricings = store.pricings(subscriber.userId);
            for (String productId : subscriber.products) {
                publish(session, subscriber, productId, topOfBooks.computeIfAbsent(subscriber.userId + "|" + productId,
                        key -> topOfBook(subscriber.userId, productId)));
            }
            for (PricingDto ivm : pricings) {
                if (ivm.getType() == PricingType.IVM && ivm.getUpdateTime() != null
                        && !ivm.getUpdateTime().equals(subscriber.ivmUpdates.put(ivm.getContract(), ivm.getUpdateTime()))) {
                    ivmDataPublished(session, subscriber.userId, ivm.getContract());
                }
            }
        });
    }

    private void ivmDataPublished(Session session, int userId, String contract) {
        UnsafeBuffer buffer = new UnsafeBuffer(new byte[BufferPoolManager.BUFFER_SIZE]);
        MessageHeaderEncoder header = new MessageHeaderEncoder();
        IVMDataPublishResultEncoder encoder = new IVMDataPublishResultEncoder().wrapAndApplyHeader(buffer, 0, header);
        header.userId(userId);
        encoder.contrace(contract).result(BooleanType.FIX_TRUE);
        session.send(buffer, 0, header.encodedLength() + encoder.encodedLength());
    }

    private void publish(Session session, Subscriber subscriber, String productId, byte[] topOfBook) {
        UnsafeBuffer buffer = new UnsafeBuffer(topOfBook);
        session.send(buffer, 0, topOfBook.length);
        Market.Book book = market.book(productId);
        if (book.product.isOption()) {
            sendGreeks(session, subscriber.userId, book, VolatilityType.QUOTE, PricingType.VM);
            sendGreeks(session, subscriber.userId, book, VolatilityType.POSITION, PricingType.PM);
        }
    }

    private byte[] topOfBook(int userId, String productId) {
        Market.Book book = market.book(productId);
        ProductDataDto product = book.product;
        UnsafeBuffer buffer = new UnsafeBuffer(new byte[BufferPoolManager.BUFFER_SIZE]);
        MessageHeaderEncoder header = new MessageHeaderEncoder();
        TopOfBookEncoder encoder = new TopOfBookEncoder().wrapAndApplyHeader(buffer, 0, header);
        encoder.uniqueProdID(product.getUniqueProdId()).productID(product.getProductId())
                .offerPx(book.askPx[0]).offerPx2(book.askPx[1]).offerPx3(book.askPx[2]).offerPx4(book.askPx[3]).offerPx5(book.askPx[4])
                .offerSize(book.askSize[0]).offerSize2(book.askSize[1]).offerSize3(book.askSize[2]).offerSize4(book.askSize[3]).offerSize5(book.askSize[4])
                .bidPx(book.bidPx[0]).bidPx2(book.bidPx[1]).bidPx3(book.bidPx[2]).bidPx4(book.bidPx[3]).bidPx5(book.bidPx[4])
                .bidSize(book.bidSize[0]).bidSize2(book.bidSize[1]).bidSize3(book.bidSize[2]).bidSize4(book.bidSize[3]).bidSize5(book.bidSize[4])
                .lastPx(book.lastPx).closePx(product.getClosePx() > 0 ? product.getClosePx() : product.getPrevClosePx())
                .openPx(book.openPx).totalVolumeTraded(book.volume).highPx(book.highPx).lowPx(book.lowPx)
                .eventTime(eventTime(book.time)).openPosition(product.getOpenPosition()).transactTime(book.time)
                .settlePrice(product.getSettlPrice()).upperLimitPrice(product.getPriceUpperLimit())
                .lowerLimitPrice(product.getPriceLowerLimit()).avgPrice(book.avgPrice());
        double future = product.isOption() ? pricer.impliedUnderlyingPrice(userId, product, market) : Double.NaN;
        if (!Double.isNaN(future)) {
            double interestRate = pricer.interestRate(userId, product);
            encoder.bidVol(pricer.impliedVol(product, book.bid(), future, interestRate))
                    .askVol(pricer.impliedVol(product, book.ask(), future, interestRate))
                    .midVol(pricer.impliedVol(product, book.mid, future, interestRate))
                    .lastVol(pricer.impliedVol(product, book.lastPx, future, interestRate));
        }
        byte[] message = new byte[header.encodedLength() + encoder.encodedLength()];
        buffer.getBytes(0, message);
        return message;
    }

    /** The exchange's update time of a book, as the client reads it: HHmmssSSS. */
    private static long eventTime(long epochMillis) {
        LocalTime time = Instant.ofEpochMilli(epochMillis).atZone(ZoneId.systemDefault()).toLocalTime();
        return ((time.getHour() * 100L + time.getMinute()) * 100 + time.getSecond()) * 1000 + time.getNano() / 1_000_000;
    }

    private void sendGreeks(Session session, int userId, Market.Book book, VolatilityType volatilityType, PricingType pricingType) {
        ProductDataDto option = book.product;
        Market.Book future = market.book(option.getUnderlying2());
        if (future == null) {
            return;
        }
        double vol = pricer.vol(userId, pricingType, option, book.mid, future.mid);
        double[] greeks = pricer.greeks(option, future.bid(), future.ask(), vol, pricer.interestRate(userId, option));
        UnsafeBuffer buffer = new UnsafeBuffer(new byte[BufferPoolManager.BUFFER_SIZE]);
        MessageHeaderEncoder header = new MessageHeaderEncoder();
        GreeksEncoder encoder = new GreeksEncoder().wrapAndApplyHeader(buffer, 0, header);
        header.userId(userId);
        encoder.uniqueProdId(option.getUniqueProdId()).bidTheoPrice(greeks[0]).askTheoPrice(greeks[1])
                .midTheoPrice(greeks[2]).delta(greeks[3]).gamma(greeks[4]).vega(greeks[5]).theta(greeks[6])
                .rho(greeks[7]).volatilityType(volatilityType);
        session.send(buffer, 0, header.encodedLength() + encoder.encodedLength());
    }

    private static final class Subscriber {
        private volatile int userId;
        private final Set<String> products = ConcurrentHashMap.newKeySet();
        /** The update time of each IVM pricing of the user (by contract) whose data went out. */
        private final Map<String, Date> ivmUpdates = new ConcurrentHashMap<>();
    }
}
