// Stand-in for the maker's library com.dalvadex.common: one received message (one SBE message
// starting at index 0), either in a pooled buffer that the listener releases after decoding, or
// in a plain byte array.
package com.dalvadex.common.transport;

import com.dalvadex.common.pool.WrappedByteBuffer;

public class TaskMessage {
    private final Session session;
    private final WrappedByteBuffer wrappedBuffer;
    private final byte[] data;

    public TaskMessage(Session session, WrappedByteBuffer wrappedBuffer) {
        this.session = session;
        this.wrappedBuffer = wrappedBuffer;
        this.data = null;
    }

    public TaskMessage(Session session, byte[] data) {
        this.session = session;
        this.wrappedBuffer = null;
        this.data = data;
    }

    public boolean isByteBuffer() {
        return wrappedBuffer != null;
    }

    public WrappedByteBuffer getWrappedBuffer() {
        return wrappedBuffer;
    }

    public byte[] getData() {
        return data;
    }

    public Session getSession() {
        return session;
    }
}
