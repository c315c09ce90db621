/*
 * Wraps a heap ByteBuffer with writes that grow the storage, enum-keyed saved positions and a
 * readable dump. Callers switch modes themselves: write, flip to read, then compact or clear
 * before writing again.
 */
package com.sylador.client;

import java.nio.ByteBuffer;

public class ResizableBuffer {

    private int[] marks;
    private ByteBuffer buffer;

    public ResizableBuffer() {
        this(4096);
    }

    public ResizableBuffer(int size) {
        buffer = ByteBuffer.allocate(size);
    }

    public final void compact() {
        buffer.compact();
    }

    public final void flip() {
        buffer.flip();
    }

    /**
     * Absolute read of dst.length bytes from pos that restores the previous position; it throws
     * BufferUnderflowException if fewer than dst.length bytes lie between pos and limit.
     */
    public final void readAt(int pos, byte[] dst) {
        int oldPos = this.buffer.position();
        this.buffer.position(pos);
        buffer.get(dst);
        this.buffer.position(oldPos);
    }

    public final byte get(int pos) {
        return buffer.get(pos);
    }

    public final int limit() {
        return buffer.limit();
    }

    public final int position() {
        return buffer.position();
    }

    public final void position(int pos) {
        buffer.position(pos);
    }

    public final void writeBytes(byte[] src) {
        ensureCapacity(src.length);
        buffer.put(src);
    }

    public final void writeByte(byte b) {
        ensureCapacity(1);
        buffer.put(b);
    }

    /**
     * Returns the current backing array; growth replaces it, so a reference kept across writes can
     * go stale.
     */
    public final byte[] array() {
        return buffer.array();
    }

    // Grows the backing buffer when it is in write mode and cannot hold len more bytes.
    private void ensureCapacity(int len) {
        ByteBuffer newBuffer;
        int capacity = buffer.capacity();
        if (buffer.limit() < capacity) {
            return;
        }
        int position = buffer.position();
        if (len <= capacity - position) {
            return;
        }
        // With capacity 10, position 8 and len 5, the new capacity is (8 + 5) * 3 / 2 + 1 = 20.
        int newCapacity = (position + len) * 3 / 2 + 1;
        newBuffer = ByteBuffer.allocate(newCapacity);
        // Flipping limits the copy to the bytes written so far, and put leaves newBuffer
        // positioned right after them, ready for the caller's write.
        buffer.flip();
        newBuffer.put(buffer);
        buffer = newBuffer;
    }

    public final void writeBytesRange(byte[] src, int offset, int length) {
        ensureCapacity(length);
        buffer.put(src, offset, length);
    }

    /**
     * The first array has 5 slots, or ordinal + 1 if larger; growth to ordinal * 3 / 2 always
     * exceeds the ordinal because any ordinal reaching that branch is at least 5, so ordinal 5
     * gives 7 slots.
     */
    public final void setMark(Enum<?> mark) {
        int[] newMarks;
        if (this.marks == null) {
            int size = 5;
            if (mark.ordinal() >= size) {
                size = mark.ordinal() + 1;
            }
            this.marks = new int[size];
        } else if (mark.ordinal() >= this.marks.length) {
            int newSize = mark.ordinal() * 3 / 2;
            newMarks = new int[newSize];
            System.arraycopy(this.marks, 0, newMarks, 0, this.marks.length);
            this.marks = newMarks;
        }
        int ordinal = mark.ordinal();
        this.marks[ordinal] = buffer.position();
    }

    /**
     * Unset or out-of-range marks return 0, the same value as a mark taken at position 0.
     */
    public final int getMark(Enum<?> mark) {
        if (this.marks != null && mark.ordinal() < this.marks.length) {
            return this.marks[mark.ordinal()];
        }
        return 0;
    }

    public String toString() {
        return toString(0, buffer.limit());
    }

    public final String toString(int start, int end) {
        StringBuilder builder = new StringBuilder(ResizableBuffer.class.getSimpleName());
        builder.append(" [pos=");
        builder.append(buffer.position());
        builder.append(", limit=");
        builder.append(buffer.limit());
        builder.append(", bytes=\n");
        for (int index = start; index < buffer.limit() && index < end; index++) {
            int value = get(index);
            // Printable ASCII prints as text and a CR followed by LF prints as one newline; any
            // other byte, including a lone CR or LF, becomes hex, so byte -1 shows as <0xFF> and
            // 10 as <0x0A>.
            if ((value < 32 || value > 126) && (value != 13 || index + 1 >= buffer.limit() || get(index + 1) != 10)) {
                builder.append("<0x");
                if (value >= 0 && value <= 15) {
                    builder.append("0");
                }
                if (value < 0) {
                    value += 256;
                }
                builder.append(Integer.toString(value, 16).toUpperCase());
                builder.append(">");
            } else if (value == 13) {
                builder.append("\n");
                index++;
            } else {
                builder.append((char) value);
            }
        }
        builder.append("]");
        return builder.toString();
    }

    public final void clear() {
        buffer.clear();
    }
}
