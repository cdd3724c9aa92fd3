// Stand-in for the maker's library com.dalvadex.common: the client end of a framed TCP connection
// (see Session) to one of a list of addresses "tcp://host:port,tcp://host2:port". One thread
// connects, reads and calls the listener (onConnect on a thread of its own); after a lost or failed
// connection it tries the next address. Messages sent before the connection is up are kept and sent once it is.
package com.dalvadex.common.transport;

import com.dalvadex.common.pool.BufferPoolManager;
import com.dalvadex.common.pool.WrappedByteBuffer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Transport {
    private static final Logger logger = LoggerFactory.getLogger(Transport.class);
    private static final int CONNECT_TIMEOUT_MILLIS = 3000;
    private static final int RETRY_DELAY_MILLIS = 1000;
    /** The server sends a heartbeat every few seconds; a silent connection is dropped after this. */
    private static final int READ_TIMEOUT_MILLIS = 15000;

    private final boolean reconnect;
    private final BufferPoolManager bufferPool = new BufferPoolManager();
    private final Object sendLock = new Object();
    private final List<byte[]> pendingFrames = new ArrayList<>();
    private volatile List<String> addresses;
    private volatile MessageListener listener;
    private volatile Session session;
    private volatile String connectedAddress;
    private volatile boolean closed;
    private int addressIndex;
    private Thread ioThread;

    public Transport(String addresses, boolean reconnect) {
        this.addresses = parse(addresses);
        this.reconnect = reconnect;
    }

    public void registerListener(MessageListener listener) {
        this.listener = listener;
    }

    public void start() {
        ioThread = new Thread(this::run, "transport-" + addresses.get(0));
        ioThread.setDaemon(true);
        ioThread.start();
    }

    /**
     * Takes ownership of the buffer: sends its bytes [0, limit) as one frame and releases it.
     */
    public void send(WrappedByteBuffer wrappedByteBuffer) {
        ByteBuffer byteBuffer = wrappedByteBuffer.getByteBuffer();
        byte[] frame = new byte[byteBuffer.limit()];
        byteBuffer.get(0, frame);
        wrappedByteBuffer.release();
        synchronized (sendLock) {
            if (session == null) {
                pendingFrames.add(frame);
            } else {
                session.send(frame);
            }
        }
    }

    /**
     * Replaces the address list; the connection is moved only when its address left the list.
     */
    public void updateAddress(String newAddresses) {
        List<String> parsed = parse(newAddresses);
        if (parsed.equals(addresses)) {
            return;
        }
        logger.info("Transport addresses {} -> {}", addresses, parsed);
        addresses = parsed;
        Session current = session;
        if (current != null && !parsed.contains(connectedAddress)) {
            current.close();
        }
    }

    /**
     * Stops the connection; called from a listener (the transport's own thread), it lets that
     * callback finish uninterrupted.
     */
    public void close() {
        closed = true;
        Session current = session;
        if (current != null) {
            current.close();
        }
        if (ioThread != null && ioThread != Thread.currentThread()) {
            ioThread.interrupt();
        }
    }

    private void run() {
        while (!closed) {
            List<String> list = addresses;
            String address = list.get(Math.floorMod(addressIndex, list.size()));
            Session connected;
            try {
                connected = connect(address);
            } catch (IOException e) {
                logger.warn("Cannot connect to {}: {}", address, e.toString());
                addressIndex++;
                if (!reconnect || !pause()) {
                    return;
                }
                continue;
            }
            connectedAddress = address;
            synchronized (sendLock) {
                for (byte[] frame : pendingFrames) {
                    connected.send(frame);
                }
                pendingFrames.clear();
                session = connected;
            }
            logger.info("Connected to {} {}", address, connected);
            // The listener may wait in onConnect for an answer on this connection (the client logs
            // in again after a reconnect), so onConnect runs on a thread of its own while this one
            // reads.
            Thread connect = new Thread(() -> call(() -> listener.onConnect(connected)), "transport-connect-" + address);
            connect.setDaemon(true);
            connect.start();
            readLoop(connected);
            synchronized (sendLock) {
                session = null;
            }
            connected.close();
            if (closed) {
                return;
            }
            call(() -> listener.onDisconnected(connected));
            addressIndex++;
            if (!reconnect || !pause()) {
                return;
            }
        }
    }

    private Session connect(String address) throws IOException {
        int colon = address.lastIndexOf(':');
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(address.substring(0, colon),
                    Integer.parseInt(address.substring(colon + 1))), CONNECT_TIMEOUT_MILLIS);
            socket.setSoTimeout(READ_TIMEOUT_MILLIS);
            return new Session(socket);
        } catch (IOException | RuntimeException e) {
            socket.close();
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        }
    }

    private void readLoop(Session connected) {
        try {
            while (!closed) {
                byte[] frame = connected.read();
                if (frame.length == 0) {
                    call(() -> listener.onHeartBeat(new TaskMessage(connected, frame)));
                } else if (frame.length <= BufferPoolManager.BUFFER_SIZE) {
                    WrappedByteBuffer buffer = bufferPool.allocate(frame.length);
                    buffer.getByteBuffer().put(frame).flip();
                    call(() -> listener.onMessage(new TaskMessage(connected, buffer)));
                } else {
                    call(() -> listener.onMessage(new TaskMessage(connected, frame)));
                }
            }
        } catch (IOException e) {
            if (!closed) {
                logger.warn("Connection {} lost: {}", connected, e.toString());
            }
        }
    }

    private void call(Runnable callback) {
        try {
            callback.run();
        } catch (RuntimeException e) {
            logger.error("Listener failed", e);
        }
    }

    private boolean pause() {
        try {
            Thread.sleep(RETRY_DELAY_MILLIS);
            return !closed;
        } catch (InterruptedException e) {
            return false;
        }
    }

    private static List<String> parse(String addresses) {
        List<String> parsed = new ArrayList<>();
        for (String address : addresses.split(",")) {
            String trimmed = address.trim();
            if (trimmed.startsWith("tcp://")) {
                trimmed = trimmed.substring("tcp://".length());
            }
            if (!trimmed.isEmpty()) {
                parsed.add(trimmed);
            }
        }
        return parsed;
    }
}
