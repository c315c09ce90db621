/*
 * Growable byte buffer over a heap ByteBuffer. Callers write bytes, flip to read them by position,
 * then compact or clear to write again. Each write calls ensureCapacity, which swaps in a larger
 * copy when the write would pass capacity. setMark records the current position under an enum
 * constant's ordinal, and dump renders the contents for logging.
 */
package com.sylador.client;

import java.nio.ByteBuffer;

public class MessageBuffer   {

    private ByteBuffer buffer;

    private int[] markPositions;

    public MessageBuffer() {
        this(4096);
    }

    public MessageBuffer(int size) {
        buffer = ByteBuffer.allocate(size);
    }

    public final void compact() {
        buffer.compact();
    }

    public final void flip() {
        buffer.flip();
    }

    public final void readBytesAt(int pos, byte[] dst) {

        int oldPos = buffer.position();

        buffer.position(pos);

        buffer.get(dst);

        buffer.position(oldPos);
    }

    public final byte getByteAt(int pos) {
        return buffer.get(pos);
    }

    public final int getLimit() {
        return buffer.limit();
    }

    public final int getPosition() {
        return buffer.position();
    }

    public final void setPosition(int pos) {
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
     * Returns the current backing array itself; once a write triggers growth, an array returned
     * earlier no longer sees new writes.
     */
    public final byte[] getArray() {
        return buffer.array();
    }

    private void ensureCapacity(int len) {
        int capacity = buffer.capacity();

        // Growth happens only while limit equals capacity, as after construction, clear or
        // compact; in read mode after flip this returns without growing.
        if (buffer.limit() < capacity) {
            return;
        }

        int position = buffer.position();

        if (len <= capacity - position) {
            return;
        }

        // Example: capacity 4096, position 4000, len 200 needs 4200 bytes, so the new capacity is
        // 4200*3/2+1 = 6301. Flipping and then putting copies bytes 0 to position into the new
        // buffer and leaves its position at 4000, so recorded marks stay valid.
        int newCapacity = (position + len) * 3 / 2 + 1;
        ByteBuffer newBuffer = ByteBuffer.allocate(newCapacity);

        buffer.flip();
        newBuffer.put(buffer);
        buffer = newBuffer;
    }

    public final void writeBytesRange(byte[] src, int offset, int length) {
        ensureCapacity(length);
        buffer.put(src, offset, length);
    }

    public final void setMark(Enum<?> mark) {
        if (markPositions == null) {
            // The first array holds five slots, or ordinal+1 for a larger ordinal.
            int n = mark.ordinal() < 5 ? 5 : mark.ordinal() + 1;
            markPositions = new int[n];
        } else if (mark.ordinal() >= markPositions.length) {
            // The ordinal is at least the current length, which is at least five, so ordinal*3/2
            // always exceeds it; length 5 and ordinal 8 give 12.
            int n = mark.ordinal() * 3 / 2;
            int[] newMarks = new int[n];
            System.arraycopy(markPositions, 0, newMarks, 0, markPositions.length);
            markPositions = newMarks;
        }
        markPositions[mark.ordinal()] = buffer.position();
    }

    public final int getMark(Enum<?> mark) {
        if (markPositions != null && mark.ordinal() < markPositions.length) {
            return markPositions[mark.ordinal()];
        } else {
            // A mark never set reads as 0, the same as a mark set at position 0.
            return 0;
        }
    }


    @Override
    public String toString() {
        return dump(0, buffer.limit());
    }

    public final String dump(int start, int end) {
        StringBuilder sb = new StringBuilder(MessageBuffer.class.getSimpleName());
        sb.append(" [pos=").append(buffer.position()).append(", limit=").
                append(buffer.limit()).append(", bytes=\n");

        for (int i = start; i < buffer.limit() && i < end; i++) {

            byte b = getByteAt(i);

            // Printable ASCII shows as itself, a CR LF pair as one newline, and any other byte as
            // <0xHH>. Byte 9 prints <0x09>, and byte -1 is shifted by 256 to print <0xFF>.
            if ((b >= 32) && (b <= 126)) {
                sb.append((char) b);
            } else {
                if (b == 0x0D && (i + 1 < buffer.limit()) && (getByteAt(i + 1) == 0x0A)) {
                    sb.append("\n");
                    i++;
                } else {
                    sb.append("<0x");
                    if (b >= 0 && b <= 0xF) {
                        sb.append("0");
                    }
                    sb.append(Integer.toString(b >= 0 ? b : b + 256, 16).toUpperCase());
                    sb.append(">");
                }
            }
        }
        sb.append("]");
        return sb.toString();
    }

    public final void clear() {
        buffer.clear();
    }

}
