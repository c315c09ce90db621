/*
 * Converts field values to and from their escaped wire form. escape and unescape swap each
 * reserved byte for a 31 prefix plus a code, and the varint pair packs an int into 7-bit groups,
 * escaping any group that lands on a reserved value. Encoding always uses the BinaryProtocol
 * tables held by the one shared instance. The static decode methods read from a MessageBuffer and
 * take the protocol to unescape with as an argument.
 */
package com.sylador.client;

public final class MessageCodec {
    
    private final static MessageCodec instance = new MessageCodec();
    
    /**
     * Used only by the encoding methods; the static decoders use their pushProtocol argument
     * instead.
     */
    private final ProtocolBase protocol;
    
    private MessageCodec() {
        protocol = BinaryProtocol.getInstance();
    }

    public final static MessageCodec getInstance() {
        return instance;
    }
    
    /**
     * Counts the reserved bytes first so the output can be sized exactly, then copies, writing 31
     * and the code for each reserved byte; for example, {'a', 10} becomes {'a', 31, 5}. With
     * nothing to escape, the input array itself is returned, not a copy.
     */
    public final byte[] escape(byte[] in) {
        int escapedBytes = 0;
        
        for (int i = 0; i < in.length; i++) {
            byte escaped = protocol.escape(in[i]);
            
            if (escaped != -1) {
                escapedBytes++;
            }
        }
        
        if (escapedBytes == 0) {
            return in;
        } else {
            byte[] out = new byte[in.length + escapedBytes];
            
            int i_in = 0;
            int i_out = 0;
            while (i_in < in.length) {
                byte escaped = protocol.escape(in[i_in]);
                
                if (escaped != -1) {
                    out[i_out] = 31;
                    out[i_out + 1] = escaped;
                    // This extra increment, together with the one at the end of the loop, moves
                    // the output index past both bytes of the pair.
                    i_out++;
                } else {
                    out[i_out] = in[i_in];
                }
                i_in++;
                i_out++;
            }
            
            return out;
        }
    }

    /**
     * Reverses escape for len bytes starting at offset; for example, 'a', 31, 5 gives {'a', 10}. A
     * 31 in the last position, or one followed by a byte with no mapping, throws
     * IllegalArgumentException.
     */
    public static byte[] unescape(MessageBuffer buffer, int offset, int len, ProtocolBase pushProtocol) {
        int escapedBytes = 0;
        for (int i = offset; i < offset + len; i++) {
            byte b = buffer.getByteAt(i);
            if (b == 31) {
                escapedBytes++;
            }
        }
        
        // Each 31 starts a two-byte pair that yields one byte. With the BinaryProtocol codes the
        // second byte of a pair is never 31, so this count equals the number of pairs.
        byte[] ret = new byte[len - escapedBytes];
        
        int i_in = offset;
        int i_out = 0;
        while (i_in < offset + len) {
            byte b = buffer.getByteAt(i_in);
            if (b == 31) {
                if (i_in + 1 < offset + len) {
                    byte unescaped = pushProtocol.unescape(buffer.getByteAt(i_in + 1));
                    ret[i_out] = unescaped;
                    if (unescaped == -1) {
                        throw new IllegalArgumentException();
                    }
                } else {
                    throw new IllegalArgumentException();
                }
                i_in++;
            } else {
                ret[i_out] = b;
            }
            i_in++;
            i_out++;
        }
        
        return ret;
    }
    
    /**
     * Values 0 to 127 take one byte, or a 31 pair if the byte is reserved: 0 gives {31, 4} and 8
     * gives {8}. Larger or negative values are cut into 8-bit bytes from the highest non-zero one
     * down and repacked seven bits per output byte. For example, 200 becomes the groups 0, 50, 0;
     * each 0 is escaped, giving {31, 4, 50, 31, 4}.
     */
    public final byte[] encodeVarint(int i) {
        byte[] bytes;
        if ((i & 0xFFFFFF80) == 0) {
            byte b = protocol.escape((byte) i);
            if (b == -1) {                
                bytes = new byte[] {(byte) i};
            } else {
                bytes = new byte[] {31, b};
            }
        } else {
            // k is the shift of the highest non-zero byte, so 200 starts at k = 8 and any negative
            // value starts at k = 24.
            int k;
            if ((i & 0xFF000000) != 0) {
                k = 24;
            } else if ((i & 0x00FF0000) != 0) {
                k = 16;
            } else {
                k = 8;
            }
            
            // At most five 7-bit groups are needed to carry 32 bits, and each group may double
            // into an escape pair.
            bytes = new byte[10];
            
            int idx = 0;
            int rshift = 0;

            // pack the value into 7-bit bytes, escaping reserved values
            while (k >= 0) {
                byte c = (byte) (i >> k);

                rshift++;
                // rshift counts the input bytes consumed. The high 8 - rshift bits of c complete
                // the current group, and just below, its low rshift bits start the next group.
                bytes[idx] |= (((c < 0) ? c + 256 : c) >> rshift);
 
                byte b = protocol.escape(bytes[idx]);
                if (b != -1) {
                    bytes[idx] = 31;
                    idx++;
                    bytes[idx] = b;
                }
                idx++;
                
                bytes[idx] |= ((c << (7 - rshift)) & 0x7F);

                k -= 8;
            }
            // The last group holds only leftover low bits and is escaped here, because the loop
            // escapes each group only once it is complete.
            byte b = protocol.escape(bytes[idx]);
            if (b != -1) {
                bytes[idx] = 31;
                idx++;
                bytes[idx] = b;
            }

            idx++;
            // Trims the unused tail, so the result length equals the encoded length.
            if (idx < bytes.length) {
                byte[] r = new byte[idx];
                System.arraycopy(bytes, 0, r, 0, r.length);
                bytes = r;
            }
        }

        return bytes;
    }
    
    /**
     * Inverse of encodeVarint over len raw bytes, unescaping pairs as it goes. A one-byte field is
     * returned as is, and a two-byte field starting with 31 is returned as its unescaped byte.
     * Tracing {31, 4, 50, 31, 4}: the groups 0, 50, 0 rebuild the bytes 0 and 200, so the result
     * is 200.
     */
    public static int decodeVarint(MessageBuffer buffer, int offset, int len, ProtocolBase pushProtocol) {
        int ret = 0;
        
        byte b;
        int fragsize = -1;
        byte nextcarry = 0;

        if (len == 1) {
            return buffer.getByteAt(offset);
        } else if (len == 2 && buffer.getByteAt(offset) == 31) {
            byte unescaped = pushProtocol.unescape(buffer.getByteAt(offset + 1));
            if (unescaped != -1) {
                b = unescaped;
            } else {
                throw new IllegalArgumentException();
            }
            return b;
        }
        
        while (len > 0) {
            b = buffer.getByteAt(offset);
            offset++;
            if (b == 31) {
                if (len - 1 > 0) {
                    len--;
                    b = buffer.getByteAt(offset);
                    offset++;
                    b = pushProtocol.unescape(b);
                    if (b == -1) {
                        throw new IllegalArgumentException();
                    }
                } else {
                    throw new IllegalArgumentException();
                }
            }

            if (fragsize > 0) {
                nextcarry |= (byte) ((b) >> fragsize);
                int carry = (nextcarry >= 0) ? nextcarry : nextcarry + 256;
                ret = ret << 8 | carry;
                nextcarry = (byte) ((b) << (8 - fragsize));
            } else {
                nextcarry = (byte) ((b) << -fragsize);
            }
            // fragsize runs -1, 6, 5, 4 and so on. It is the number of bits of the current group
            // carried into the next rebuilt byte. The first group only seeds nextcarry, with its
            // seven bits shifted to the top.
            fragsize = (fragsize + 7) % 8;
            len--;
        }

        return ret;
    }
    
    
}
