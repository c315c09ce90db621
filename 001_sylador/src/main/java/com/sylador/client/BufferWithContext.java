/*
 * Holds, in final fields, a MessageBuffer together with an opaque context object; toString prints
 * only the buffer, so the context never shows in that text.
 */
package com.sylador.client;

public final class BufferWithContext {

    private final MessageBuffer buffer;
    private final Object context;

    public BufferWithContext(MessageBuffer buffer, Object context) {
        this.buffer = buffer;
        this.context = context;
    }

    public final MessageBuffer getBuffer() {
        return buffer;
    }

    public final Object getContext() {
        return context;
    }

    public final String toString() {
        return buffer.toString();
    }

}
