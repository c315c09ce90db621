/*
 * Converts between raw field bytes and their wire form. escape and unescape replace each byte that
 * has an escape code with a marker-plus-code pair, and undo that replacement. encodeVarint packs
 * an int into 7-bit groups, and decodeVarint rebuilds it from them. Encoding runs on the singleton
 * with the BinaryProtocol it holds, while the static decoding methods read a range of a
 * ResizableBuffer with a Protocol supplied by the caller. encodeVarint escapes its own output, so
 * its bytes go into a frame as they are, and decodeVarint expects that escaped form.
 */
package com.sylador.client;

public final class FrameCodec {

    private static final FrameCodec INSTANCE;
    static {
        INSTANCE = new FrameCodec();
    }

    private final Protocol protocol;

    private FrameCodec() {
        // Every encoding method on this instance takes its escape codes and marker from this
        // protocol.
        protocol = BinaryProtocol.getInstance();
    }

    public static FrameCodec getInstance() {
        return INSTANCE;
    }

    // Replaces each byte that has an escape code by the escape marker followed by that code.
    public final byte[] escape(byte[] bytes) {
        byte[] buf;
        int n = 0;
        for (int i = 0; i < bytes.length; i++) {
            byte escapeCode = protocol.escapeByte(bytes[i]);
            if (escapeCode != -1) {
                n++;
            }
        }
        // When nothing needs escaping, the input array itself is returned rather than a copy, so
        // later writes to the result also change the caller's array.
        if (n == 0) {
            buf = bytes;
        } else {
            // Each escaped byte adds one byte; for example, a 5-byte input containing one
            // escapable byte becomes 6 bytes.
            buf = new byte[bytes.length + n];
            for (int i = 0, k = 0; i < bytes.length; i++, k++) {
                byte escapeCode;
                if ((escapeCode = protocol.escapeByte(bytes[i])) != -1) {
                    buf[k] = protocol.getEscapeMarker();
                    buf[k + 1] = escapeCode;
                    k++;
                } else {
                    buf[k] = bytes[i];
                }
            }
        }
        return buf;
    }

    public final static byte[] unescape(ResizableBuffer buf, int start,
            int length, final Protocol protocol) {
        byte[] unescaped;
        byte b;
        int n = 0;
        for (int i = start; i < start + length; i++) {
            if (buf.get(i) == protocol.getEscapeMarker()) {
                n++;
            }
        }
        // Each marker and its code collapse to one byte; for example, a 4-byte range holding one
        // marker yields 3 bytes.
        unescaped = new byte[length - n];
        int i;
        for (i = start, n = 0; i < start + length; i++, n++) {
            if ((b = buf.get(i)) == protocol.getEscapeMarker()) {
                // A marker in the last byte of the range has no code after it, so the method
                // throws instead of reading past the range.
                if (i + 1 >= start + length) {
                    throw new IllegalArgumentException();
                }
                unescaped[n] = protocol.unescapeByte(buf.get(i + 1));
                // A code byte that unescapeByte does not recognise also throws
                // IllegalArgumentException.
                if (unescaped[n] == -1) {
                    throw new IllegalArgumentException();
                }
                i++;
            } else {
                unescaped[n] = b;
            }
        }
        return unescaped;
    }

    // Packs the value into 7-bit groups, escaping each resulting byte where needed.
    public final byte[] encodeVarint(int d) {
        // Values 0 to 127 go out as one byte, escaped if needed. Negative values fall through with
        // shift = 24 and give five groups.
        if ((d & 0xFFFFFF80) == 0) {
            byte escapeCode = protocol.escapeByte((byte)d);
            if (escapeCode == -1) {
                return new byte[] { (byte)d };
            } else {
                return new byte[] { protocol.getEscapeMarker(), escapeCode };
            }
        }

        // shift is the bit offset of the highest nonzero source byte. k source bytes become k+1
        // seven-bit groups, left-aligned with zero padding at the end; 200 gives groups 0x00,
        // 0x32, 0x00.
        int shift;
        if ((d & 0xFF000000) != 0) {
            shift = 24;
        } else if ((d & 0x00FF0000) != 0) {
            shift = 16;
        } else  {
            shift = 8;
        }
        // There are at most five groups, and each is escaped into at most two bytes, so 10 bytes
        // always fit; a result of exactly 10 bytes is returned untrimmed.
        byte[] buf = new byte[10];
        int i = 0, n = 0;
        for (; shift >= 0; shift -= 8) {
            byte b = (byte)(d >> shift);
            n++;
            // The ternary turns a negative byte into its unsigned value, so the right shift brings
            // in zeros rather than sign bits; for 200 the byte -56 is used as 200 and 200 >> 2 =
            // 0x32.
            buf[i] |= (b >= 0 ? b : b + 0x100) >> n;
            // A group is escaped only here, once its high bits from the previous step and its low
            // bits from this step are both in place.
            byte escapeCode = protocol.escapeByte(buf[i]);
            if (escapeCode != -1) {
                buf[i] = protocol.getEscapeMarker();
                buf[i + 1] = escapeCode;
                i++;
            }
            i++;
            buf[i] |= (b << (7 - n)) & 0x7F;
        }
        // The loop leaves the last group holding only the low bits of the final source byte, so it
        // is escaped here instead.
        byte escapeCode = protocol.escapeByte(buf[i]);
        if (escapeCode != -1) {
            buf[i] = protocol.getEscapeMarker();
            buf[i + 1] = escapeCode;
            i++;
        }
        i++;
        if (i < 10) {
            byte[] ret = new byte[i];
            System.arraycopy(buf, 0, ret, 0, ret.length);
            buf = ret;
        }
        return buf;
    }

    public final static int decodeVarint(ResizableBuffer buf, int start,
            int length, final Protocol protocol) {
        int res = 0;
        int bi = -1;
        byte val = 0;
        byte b;
        int i;
        if (length == 1) {
            // One wire byte is returned as the raw byte, sign-extended to int.
            return buf.get(start);
        } else if (length == 2 && buf.get(start) == protocol.getEscapeMarker()) {
            if ((b = protocol.unescapeByte(buf.get(start + 1))) != -1) {
                return b;
            } else {
                throw new IllegalArgumentException();
            }
        }
        // length counts wire bytes, so an escape pair uses up two of them.
        for (i = start; length > 0; ) {
            byte wireByte = buf.get(i++);
            if (wireByte == protocol.getEscapeMarker()) {
                if (length - 1 <= 0) {
                    throw new IllegalArgumentException();
                }
                length--;
                wireByte = buf.get(i++);
                if ((b = protocol.unescapeByte(wireByte)) == -1) {
                    throw new IllegalArgumentException();
                }
            } else {
                b = wireByte;
            }
            // Tracing the groups 0x00, 0x32, 0x00 that encode 200: step one sets val = 0 and bi =
            // 6; step two ORs in 0x32 >> 6 = 0, flushes res = 0 and keeps val = 0x32 << 2 = 0xC8
            // with bi = 5; step three flushes res = 0xC8 = 200.
            if (bi > 0) {
                val |= b >> bi;
                res = (res << 8) | (val >= 0 ? val : val + 256);
                val = (byte)((b << (8 - bi)));
            } else {
                val = (byte)((b << (-bi)));
            }
            bi = (bi + 7) % 8;
            length--;
        }
        return res;
    }

}
