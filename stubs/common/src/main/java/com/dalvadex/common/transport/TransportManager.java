// Stand-in for the maker's library com.dalvadex.common: creates transports for address lists such
// as "tcp://host:port,tcp://host2:port".
package com.dalvadex.common.transport;

public class TransportManager {
    public enum CommunicationType {
        CLIENT
    }

    TransportManager() {
    }

    public Transport getTransportFromAddress(String addresses, CommunicationType communicationType) {
        return new Transport(addresses, true);
    }
}
