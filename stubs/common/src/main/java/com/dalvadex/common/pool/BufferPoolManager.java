// Stand-in for the maker's library com.dalvadex.common: a pool of direct buffers of BUFFER_SIZE
// bytes each, large enough for any one message of the schema. The client passes template ids as
// the size hint, so every buffer has the same size whatever the hint.
package com.dalvadex.common.pool;

import java.nio.ByteBuffer;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.springframework.stereotype.Component;

@Component
public class BufferPoolManager {
    public static final int BUFFER_SIZE = 8 * 1024;
    private static final int INITIAL_BUFFERS = 32;

    private final Queue<WrappedByteBuffer> freeBuffers = new ConcurrentLinkedQueue<>();

    public void start() {
        for (int i = 0; i < INITIAL_BUFFERS; i++) {
            freeBuffers.offer(newBuffer());
        }
    }

    /**
     * A cleared buffer (position 0, limit = capacity); a new one when the pool is empty.
     */
    public WrappedByteBuffer allocate(int sizeHint) {
        WrappedByteBuffer buffer = freeBuffers.poll();
        if (buffer == null) {
            buffer = newBuffer();
        }
        buffer.getByteBuffer().clear();
        return buffer;
    }

    void release(WrappedByteBuffer buffer) {
        freeBuffers.offer(buffer);
    }

    private WrappedByteBuffer newBuffer() {
        return new WrappedByteBuffer(ByteBuffer.allocateDirect(BUFFER_SIZE), this);
    }
}
