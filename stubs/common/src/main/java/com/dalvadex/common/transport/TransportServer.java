// Stand-in for the maker's library com.dalvadex.common: the server end of the framed TCP
// connections of Transport (see Session for the frame), as the backend stand-in uses it. Each
// connection gets a reading thread that calls the listener: onLogin when it connects, onMessage for
// each frame (as a byte array), onDisconnected when it ends. Every session gets a heartbeat frame
// every HEARTBEAT_SECONDS.
package com.dalvadex.common.transport;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransportServer {
    private static final Logger logger = LoggerFactory.getLogger(TransportServer.class);
    private static final int HEARTBEAT_SECONDS = 5;
    private static final byte[] HEARTBEAT = new byte[0];

    private final String host;
    private final MessageListener listener;
    private final Set<Session> sessions = ConcurrentHashMap.newKeySet();
    private final ScheduledExecutorService heartbeat = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "transport-server-heartbeat");
        thread.setDaemon(true);
        return thread;
    });
    private ServerSocket serverSocket;
    private ScheduledFuture<?> beating;

    public TransportServer(String host, MessageListener listener) {
        this.host = host;
        this.listener = listener;
    }

    /**
     * Binds host:port (0 = a free port), starts accepting, and returns the bound port.
     */
    public int start(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName(host));
        Thread acceptor = new Thread(this::accept, "transport-server-" + serverSocket.getLocalPort());
        acceptor.setDaemon(true);
        acceptor.start();
        beating = heartbeat.scheduleAtFixedRate(() -> sessions.forEach(session -> session.send(HEARTBEAT)),
                HEARTBEAT_SECONDS, HEARTBEAT_SECONDS, TimeUnit.SECONDS);
        return serverSocket.getLocalPort();
    }

    /**
     * Stops listening and ends every session; start may bind again afterwards.
     */
    public void close() throws IOException {
        beating.cancel(false);
        serverSocket.close();
        sessions.forEach(Session::close);
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Session session = new Session(socket);
                Thread reader = new Thread(() -> serve(session), "transport-session-" + session.getId());
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                if (!serverSocket.isClosed()) {
                    logger.warn("Accept failed", e);
                }
            }
        }
    }

    private void serve(Session session) {
        sessions.add(session);
        try {
            listener.onLogin(new Client(session));
            while (true) {
                byte[] frame = session.read();
                try {
                    if (frame.length == 0) {
                        listener.onHeartBeat(new TaskMessage(session, frame));
                    } else {
                        listener.onMessage(new TaskMessage(session, frame));
                    }
                } catch (RuntimeException e) {
                    logger.error("Message on {} failed", session, e);
                }
            }
        } catch (IOException e) {
            logger.debug("Session {} ended: {}", session, e.toString());
        } finally {
            sessions.remove(session);
            session.close();
            listener.onDisconnected(session);
        }
    }
}
