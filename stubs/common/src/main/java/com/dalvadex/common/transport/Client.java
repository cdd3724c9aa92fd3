// Stand-in for the maker's library com.dalvadex.common: a peer that connected to a
// TransportServer, handed to MessageListener.onLogin.
package com.dalvadex.common.transport;

public class Client {
    private final Session session;

    Client(Session session) {
        this.session = session;
    }

    public Session getSession() {
        return session;
    }

    @Override
    public String toString() {
        return "Client[" + session + "]";
    }
}
