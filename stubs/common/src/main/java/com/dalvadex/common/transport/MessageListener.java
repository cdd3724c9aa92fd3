// Stand-in for the maker's library com.dalvadex.common: callbacks of a transport. On a client
// transport onConnect comes on every (re)connection; on a server, onLogin comes when a peer
// connects. Calls come from the connection's reading thread, one at a time.
package com.dalvadex.common.transport;

public interface MessageListener {
    void onLogin(Client client);

    void onConnect(Session session);

    void onMessage(TaskMessage message);

    void onDisconnected(Session session);

    void onHeartBeat(TaskMessage heartbeat);
}
