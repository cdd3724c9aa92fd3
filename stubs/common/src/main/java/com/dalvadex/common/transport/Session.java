// Stand-in for the maker's library com.dalvadex.common: one TCP connection carrying frames. A frame
// is a 4-byte big-endian length followed by that many bytes holding one SBE message (header
// first); a frame of length 0 is a heartbeat.
package com.dalvadex.common.transport;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

import org.agrona.DirectBuffer;

public class Session {
    static final int MAX_FRAME_LENGTH = 1 << 20;
    private static final AtomicInteger SESSION_IDS = new AtomicInteger();

    private final int id = SESSION_IDS.incrementAndGet();
    private final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;

    Session(Socket socket) throws IOException {
        this.socket = socket;
        socket.setTcpNoDelay(true);
        this.in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        this.out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
    }

    public int getId() {
        return id;
    }

    /**
     * Sends one frame; a failed write closes the session and returns false.
     */
    public boolean send(DirectBuffer buffer, int offset, int length) {
        byte[] frame = new byte[length];
        buffer.getBytes(offset, frame, 0, length);
        return send(frame);
    }

    synchronized boolean send(byte[] frame) {
        try {
            out.writeInt(frame.length);
            out.write(frame);
            out.flush();
            return true;
        } catch (IOException e) {
            close();
            return false;
        }
    }

    /**
     * Blocks for the next frame; an empty array is a heartbeat.
     */
    byte[] read() throws IOException {
        int length = in.readInt();
        if (length < 0 || length > MAX_FRAME_LENGTH) {
            throw new IOException("Bad frame length " + length + " on " + this);
        }
        byte[] frame = new byte[length];
        in.readFully(frame);
        return frame;
    }

    public boolean isOpen() {
        return !socket.isClosed();
    }

    public void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    @Override
    public String toString() {
        return "Session[" + id + ", " + socket.getRemoteSocketAddress() + "]";
    }
}
