// Stand-in for the maker's library com.dalvadex.common: a pooled direct buffer. Whoever holds it
// last calls release(), which hands it back to the pool it came from.
package com.dalvadex.common.pool;

import java.nio.ByteBuffer;

public class WrappedByteBuffer {
    private final ByteBuffer byteBuffer;
    private final BufferPoolManager pool;

    WrappedByteBuffer(ByteBuffer byteBuffer, BufferPoolManager pool) {
        this.byteBuffer = byteBuffer;
        this.pool = pool;
    }

    public ByteBuffer getByteBuffer() {
        return byteBuffer;
    }

    public void release() {
        pool.release(this);
    }
}
