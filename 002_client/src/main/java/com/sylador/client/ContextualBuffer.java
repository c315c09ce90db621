/*
 * Pairs a ResizableBuffer with the caller's context object so both travel together; both
 * references are fixed at construction, and toString shows only the buffer.
 */
package com.sylador.client;

public final class ContextualBuffer {

    private final ResizableBuffer buffer;
    private final Object context;

    public ContextualBuffer(ResizableBuffer buffer, Object context) {
        super();

        this.buffer = buffer;
        this.context = context;
    }

    public final ResizableBuffer getBuffer() {
        return buffer;
    }

    public final Object getContext() {
        return context;
    }

    @Override
    public final String toString() {
        return buffer.toString();
    }
}
