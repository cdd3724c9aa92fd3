// Stand-in for the maker's library com.dalvadex.common: hands out the TransportManager.
package com.dalvadex.common.transport;

public class TransportManagerFactory {
    private static final TransportManager TRANSPORT_MANAGER = new TransportManager();

    public TransportManager getTransportManager() {
        return TRANSPORT_MANAGER;
    }
}
