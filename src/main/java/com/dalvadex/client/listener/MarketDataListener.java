/*
 * Decodes binary market-data messages from the transport and sends each kind to the client-side
 * manager that handles it. onMessage points one reusable UnsafeBuffer at the incoming bytes, reads
 * the header to get the template id, and switches on it. An IVM publish result notifies the
 * matching volatility dialogs. A Greeks message goes to GreeksManager. A top-of-book message
 * updates a cached per-product DTO, which then goes to MarketDataManager, QuickOrderManager and
 * PricingManager. The decoders and buffer are fields that every message shares and that are
 * rewrapped on each call.
 */
package com.dalvadex.client.listener;

import com.dalvadex.client.config.PersonalityConfig;
import com.dalvadex.client.controller.VolatilityController;
import com.dalvadex.client.core.FXMLDialog;
import com.dalvadex.client.manager.GreeksManager;
import com.dalvadex.client.manager.MarketDataManager;
import com.dalvadex.client.manager.PricingManager;
import com.dalvadex.client.module.quickorder.QuickOrderManager;
import com.dalvadex.client.util.FXUtil;
import com.dalvadex.common.messages.BooleanType;
import com.dalvadex.common.messages.GreeksDecoder;
import com.dalvadex.common.messages.IVMDataPublishResultDecoder;
import com.dalvadex.common.messages.MessageHeaderDecoder;
import com.dalvadex.common.messages.TopOfBookDecoder;
import com.dalvadex.common.messages.VolatilityType;
import com.dalvadex.common.model.dto.TopOfBookDto;
import com.dalvadex.common.transport.Client;
import com.dalvadex.common.transport.MessageListener;
import com.dalvadex.common.transport.Session;
import com.dalvadex.common.transport.TaskMessage;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectRBTreeMap;

import java.nio.ByteBuffer;

import javax.annotation.Resource;

import org.agrona.concurrent.UnsafeBuffer;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class MarketDataListener implements MessageListener {

    private final static Logger logger = LoggerFactory.getLogger(MarketDataListener.class);

    @Resource
    private MarketDataManager marketDataManager;

    @Resource
    private PricingManager pricingManager;

    @Resource
    private GreeksManager greeksManager;

    @Resource
    private QuickOrderManager quickOrderManager;

    /**
     * Flyweight decoders reused for every message; each wrap re-points them at the current buffer
     * and offset, so their values are only valid until the next wrap.
     */
    private final MessageHeaderDecoder messageHeaderDecoder = new MessageHeaderDecoder();
    private final TopOfBookDecoder topOfBookDecoder = new TopOfBookDecoder();
    private final GreeksDecoder greeksDecoder = new GreeksDecoder();
    private final IVMDataPublishResultDecoder ivmDataPublishResultDecoder = new IVMDataPublishResultDecoder();
    /**
     * Re-pointed at each incoming message's bytes by wrap in onMessage; the one-byte buffer it
     * starts with is never decoded.
     */
    private final UnsafeBuffer unsafeBuffer = new UnsafeBuffer(ByteBuffer.allocateDirect(1));

    /**
     * One DTO per unique product id, created on first sight and mutated in place on later updates;
     * nothing in this class removes entries.
     */
    private final Int2ObjectMap<TopOfBookDto> topOfBooks = new Int2ObjectRBTreeMap<>();

    @Override
    public void onLogin(Client cl) {
        logger.info("On Login:{}", cl);
    }

    @Override
    public void onConnect(Session ss) {
        logger.info("on Connect:{}", ss);
        // Lets the market-data manager react to the new session before any messages for it are
        // handled here.
        marketDataManager.onConnected();
    }

    @Override
    public void onMessage(TaskMessage tm) {
        // Pooled byte-buffer messages are wrapped in place, without a copy; otherwise the raw byte
        // array is wrapped.
        if (tm.isByteBuffer()) {
            unsafeBuffer.wrap(tm.getWrappedBuffer().getByteBuffer());
        } else {
            unsafeBuffer.wrap(tm.getData());
        }

        // The header sits at offset 0; each body decoder is then wrapped at the header's
        // encodedLength with the header's blockLength and version.
        messageHeaderDecoder.wrap(unsafeBuffer, 0);
        int templateId = messageHeaderDecoder.templateId();
        switch (templateId) {
            case IVMDataPublishResultDecoder.TEMPLATE_ID: {
                ivmDataPublishResultDecoder.wrap(unsafeBuffer, messageHeaderDecoder.encodedLength(),
                        messageHeaderDecoder.blockLength(), messageHeaderDecoder.version());
                // Contract of the result, matched below against each open volatility dialog's
                // selected contract.
                String contract = ivmDataPublishResultDecoder.contrace();
                BooleanType result = ivmDataPublishResultDecoder.result();
                // Only a successful publish triggers a notification; a false result is dropped
                // without logging.
                if (result == BooleanType.FIX_TRUE) {
                    for (FXMLDialog dialog : PersonalityConfig.openFxmlDialogs) {
                        if (dialog.getController() instanceof VolatilityController) {
                            try {
                                VolatilityController volatilityController = (VolatilityController) dialog.getController();
                                // A dialog is notified only if it has a selected contract with a
                                // non-empty name equal to the decoded one.
                                if (volatilityController.getSelectContract() != null
                                        && StringUtils.isNotEmpty(volatilityController.getSelectContract().getContract())
                                        && volatilityController.getSelectContract().getContract().equals(contract)) {
                                    // The notification runs on the JavaFX application thread
                                    // because it touches UI state, and this handler runs on the
                                    // transport's thread.
                                    FXUtil.runLaterOnApplicationThread(volatilityController::notifyIvmDataPublishSuccess);
                                }
                            } catch (Exception e) {
                                logger.error("onAutoFitting error", e);
                            }
                        }
                    }
                }
                break;
            }
            case GreeksDecoder.TEMPLATE_ID:
                greeksDecoder.wrap(unsafeBuffer, messageHeaderDecoder.encodedLength(), messageHeaderDecoder.blockLength(), messageHeaderDecoder.version());
                int uniqueProdId = greeksDecoder.uniqueProdId();
                double bidTheoPrice = greeksDecoder.bidTheoPrice();
                double askTheoPrice = greeksDecoder.askTheoPrice();
                double midTheoPrice = greeksDecoder.midTheoPrice();

                double delta = greeksDecoder.delta();
                double gamma = greeksDecoder.gamma();
                double vega = greeksDecoder.vega();
                double theta = greeksDecoder.theta();
                double rho = greeksDecoder.rho();
                VolatilityType volatilityType = greeksDecoder.volatilityType();
                // All theoretical prices and Greeks go on in one call, keyed by unique product id
                // and tagged with the volatility type.
                greeksManager.onGreeksUpdate(uniqueProdId, volatilityType, bidTheoPrice, askTheoPrice, midTheoPrice, delta, gamma, vega, theta, rho);
                break;

            case TopOfBookDecoder.TEMPLATE_ID:
                topOfBookDecoder.wrap(unsafeBuffer, messageHeaderDecoder.encodedLength(), messageHeaderDecoder.blockLength(), messageHeaderDecoder.version());
                // Reuses the local declared in the Greeks case; without braces on that case its
                // scope covers the rest of the switch.
                uniqueProdId = topOfBookDecoder.uniqueProdID();

                // The DTO is built only on the first message for this id, taking product id and
                // unique id from the decoder; later messages reuse that instance.
                TopOfBookDto topOfBook = topOfBooks.computeIfAbsent(uniqueProdId, k -> {
                    return new TopOfBookDto(topOfBookDecoder.productID(), topOfBookDecoder.uniqueProdID());
                });
                // Every level and statistic is overwritten on each update, so the DTO always
                // mirrors the latest message as a whole.
                topOfBook.setAskPx(topOfBookDecoder.offerPx());
                topOfBook.setAskPx2(topOfBookDecoder.offerPx2());
                topOfBook.setAskPx3(topOfBookDecoder.offerPx3());
                topOfBook.setAskPx4(topOfBookDecoder.offerPx4());
                topOfBook.setAskPx5(topOfBookDecoder.offerPx5());

                topOfBook.setAskSize(topOfBookDecoder.offerSize());
                topOfBook.setAskSize2(topOfBookDecoder.offerSize2());
                topOfBook.setAskSize3(topOfBookDecoder.offerSize3());
                topOfBook.setAskSize4(topOfBookDecoder.offerSize4());
                topOfBook.setAskSize5(topOfBookDecoder.offerSize5());

                topOfBook.setBidPx(topOfBookDecoder.bidPx());
                topOfBook.setBidPx2(topOfBookDecoder.bidPx2());
                topOfBook.setBidPx3(topOfBookDecoder.bidPx3());
                topOfBook.setBidPx4(topOfBookDecoder.bidPx4());
                topOfBook.setBidPx5(topOfBookDecoder.bidPx5());

                topOfBook.setBidSize(topOfBookDecoder.bidSize());
                topOfBook.setBidSize2(topOfBookDecoder.bidSize2());
                topOfBook.setBidSize3(topOfBookDecoder.bidSize3());
                topOfBook.setBidSize4(topOfBookDecoder.bidSize4());
                topOfBook.setBidSize5(topOfBookDecoder.bidSize5());

                topOfBook.setLastPx(topOfBookDecoder.lastPx());
                topOfBook.setClosePx(topOfBookDecoder.closePx());
                topOfBook.setOpenPx(topOfBookDecoder.openPx());

                topOfBook.setTotalVolumeTraded(topOfBookDecoder.totalVolumeTraded());

                topOfBook.setHighPx(topOfBookDecoder.highPx());
                topOfBook.setLowPx(topOfBookDecoder.lowPx());

                topOfBook.setEventTime(topOfBookDecoder.eventTime());

                topOfBook.setOpenPosition(topOfBookDecoder.openPosition());
                topOfBook.setTransactTime(topOfBookDecoder.transactTime());
                topOfBook.setSettlePrice(topOfBookDecoder.settlePrice());
                topOfBook.setUpperLimitPrice(topOfBookDecoder.upperLimitPrice());
                topOfBook.setLowerLimitPrice(topOfBookDecoder.lowerLimitPrice());

                topOfBook.setAvgPrice(topOfBookDecoder.avgPrice());//Average Price
                // The same cached instance is passed on each time, so the manager receives a live
                // object that the next update will change.
                marketDataManager.onTopOfBook(topOfBook);
                // Quick orders are refreshed by product id after the book has been published, so
                // they can read the new prices.
                quickOrderManager.updateQuickOrder(topOfBookDecoder.productID());
                double bidVol = topOfBookDecoder.bidVol();
                double askVol = topOfBookDecoder.askVol();
                double midVol = topOfBookDecoder.midVol();
                double lastVol = topOfBookDecoder.lastVol();
                // Implied volatilities from the same message go to pricing separately, keyed by
                // unique product id instead of the DTO.
                pricingManager.onImpliedVol(uniqueProdId, bidVol, askVol, midVol, lastVol);
                break;

            // Unknown template ids are ignored but still fall through to the buffer release below.
            default:
                break;
        }
        // The pooled buffer is released only after all fields have been read, because the decoders
        // read its bytes directly through unsafeBuffer.
        if (tm.isByteBuffer()) {
            tm.getWrappedBuffer().release();
        }
    }

    @Override
    public void onDisconnected(Session ss) {
        // The manager is told before the warning is logged, so its disconnect handling does not
        // depend on logging.
        marketDataManager.onDisconnect();
        logger.warn("onDisconnect,{}", ss);
    }

    @Override
    public void onHeartBeat(TaskMessage data) {
        logger.debug("on Heartbeat:{}", data.getSession());
    }
}
