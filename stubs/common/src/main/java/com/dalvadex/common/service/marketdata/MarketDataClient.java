// Stand-in for the maker's library com.dalvadex.common: the connection to the market data server
// (address list "tcp://host:port,..."). Subscriptions are MarketDataRequest messages; what the
// server sends goes to the subclass's messageListener(), whose onConnect is where the caller logs
// in and subscribes again after a reconnection.
package com.dalvadex.common.service.marketdata;

import com.dalvadex.common.messages.MarketDataRequestEncoder;
import com.dalvadex.common.messages.MarketDataRequestType;
import com.dalvadex.common.messages.MessageHeaderEncoder;
import com.dalvadex.common.pool.BufferPoolManager;
import com.dalvadex.common.pool.WrappedByteBuffer;
import com.dalvadex.common.transport.MessageListener;
import com.dalvadex.common.transport.Transport;

import org.agrona.concurrent.UnsafeBuffer;

public abstract class MarketDataClient {
    private final String addresses;
    private final boolean reconnect;
    private final int userId;
    private final BufferPoolManager bufferPool = new BufferPoolManager();
    private Transport transport;

    public MarketDataClient(String addresses, boolean reconnect, int userId) {
        this.addresses = addresses;
        this.reconnect = reconnect;
        this.userId = userId;
    }

    protected abstract MessageListener messageListener();

    public void start() {
        transport = new Transport(addresses, reconnect);
        transport.registerListener(messageListener());
        transport.start();
    }

    public void updateAddress(String newAddresses) {
        transport.updateAddress(newAddresses);
    }

    public void addSubscribe(String productId, int templateId, int userId) {
        sendRequest(MarketDataRequestType.SUBSCRIBE, productId, templateId, userId);
    }

    public void unSubscribe(String productId, int templateId) {
        sendRequest(MarketDataRequestType.UNSUBSCRIBE, productId, templateId, userId);
    }

    /**
     * Takes ownership of the buffer, as Transport.send does.
     */
    public void sendOtherMessage(WrappedByteBuffer wrappedByteBuffer) {
        transport.send(wrappedByteBuffer);
    }

    /**
     * Ends every subscription of this user on the server and closes the connection.
     */
    public void logout() {
        sendRequest(MarketDataRequestType.LOGOUT, "", 0, userId);
        transport.close();
    }

    private void sendRequest(MarketDataRequestType requestType, String productId, int templateId, int requestUserId) {
        WrappedByteBuffer wrappedByteBuffer = bufferPool.allocate(MarketDataRequestEncoder.BLOCK_LENGTH);
        UnsafeBuffer buffer = new UnsafeBuffer(wrappedByteBuffer.getByteBuffer());
        MessageHeaderEncoder header = new MessageHeaderEncoder();
        MarketDataRequestEncoder request = new MarketDataRequestEncoder();
        header.wrap(buffer, 0).blockLength(request.sbeBlockLength()).templateId(request.sbeTemplateId())
                .schemaId(request.sbeSchemaId()).version(request.sbeSchemaVersion()).userId(requestUserId);
        request.wrap(buffer, header.encodedLength()).userId(requestUserId).templateId(templateId)
                .requestType(requestType).productID(productId);
        wrappedByteBuffer.getByteBuffer().limit(header.encodedLength() + request.encodedLength());
        transport.send(wrappedByteBuffer);
    }
}
