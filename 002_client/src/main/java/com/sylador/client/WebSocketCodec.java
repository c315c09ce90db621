/*
 * Builds the client side of a WebSocket connection: emptyFrame writes the HTTP upgrade request,
 * and startFrame and finishFrame wrap one masked binary frame around a body. Calls must come in
 * the order startFrame, body writes into the returned buffer, then finishFrame, which relies on
 * the BODY_START mark and the four key bytes that startFrame placed. One shared instance and its
 * Random serve every caller through getInstance.
 */
package com.sylador.client;

import java.util.Base64;
import java.util.Random;

public final class WebSocketCodec implements FrameFormat {

    /**
     * Marks on each side of the frame body, used to measure its length and to find the masking
     * key.
     */
    enum BodyMarker {

        BODY_START,
        BODY_END
    }

    private static final byte[] REQUEST_LINE = "GET /WebSocketConnection HTTP/1.1\r\n".getBytes();
    private static final byte[] REQUEST_LINE_SECURE =
        "GET /WebSocketConnection-Secure HTTP/1.1\r\n".getBytes();
    private static final byte[] HOST_HEADER = "Host: ".getBytes();
    private static final byte[] ORIGIN_HEADER = "Origin: ".getBytes();
    private static final byte[] UPGRADE_HEADER = "Upgrade: websocket\r\n".getBytes();
    private static final byte[] SEC_KEY_HEADER = "Sec-WebSocket-Key: ".getBytes();
    private static final byte[] SEC_VERSION_HEADER = "Sec-WebSocket-Version: 13\r\n".getBytes();
    private static final byte[] SEC_PROTOCOL_HEADER = "Sec-WebSocket-Protocol: pushv1\r\n".getBytes();
    private static final byte[] CONNECTION_HEADER = "Connection: Upgrade\r\n".getBytes();
    private static final byte[] CRLF = new byte[]{13, 10};
    private static final WebSocketCodec INSTANCE = new WebSocketCodec();

    private Random random = new Random();

    private WebSocketCodec() {

    }

    public static WebSocketCodec getInstance() {

        return INSTANCE;
    }

    @Override
    public final ResizableBuffer startFrame(byte[] host) {

        ResizableBuffer buf;
        // reserve room for the largest frame header, then write the 4-byte masking key
        (buf = new ResizableBuffer()).position(10);
        for (int i = 0; i < 4; i++) {
             buf.writeByte((byte)this.random.nextInt());   
        }
        // The body begins at 14, right after the key at 10 to 13, and callers write their payload
        // from here.
        buf.setMark(BodyMarker.BODY_START);
        return buf;
    }

    @Override
    public final void finishFrame(ResizableBuffer buf) {
        
        buf.setMark(BodyMarker.BODY_END);
        int length = buf.getMark(BodyMarker.BODY_END) - buf.getMark(BodyMarker.BODY_START);
        // Up to 125 fits in the second header byte, up to 65535 takes a 2-byte extended length and
        // anything larger takes 8 bytes.
        int sizeBytes = length <= 125 ? 1 : (length <= 65535 ? 2 : 8);
        byte[] out = new byte[sizeBytes];
        // Length bytes are stored big-endian; for length 300 the shift starts at 8, which gives
        // out = {0x01, 0x2C}.
        int shift = sizeBytes * 8 - 8;
        for (int i = 0; i < sizeBytes; ++i) {
            out[i] = (byte)((long) length >>> shift - i * 8);
        }
        // the header is written right before the masking key, so it starts later for shorter lengths
        int writeStartPosition = 0;
        // Each branch ends its header exactly at 10, where the key starts (8+2, 6+4 and 0+10
        // bytes). -126 is 0x82, a final binary frame, and the second byte sets the mask bit
        // together with the length, or with 126 for a 2-byte length or 127 for an 8-byte one.
        if (sizeBytes == 1) {
            writeStartPosition = 8;
            buf.position(8);
            buf.writeByte((byte)-126);
            buf.writeByte((byte)(-128 | out[0]));
        } else if (sizeBytes == 2) {
            writeStartPosition = 6;
            buf.position(6);
            buf.writeByte((byte)-126);
            buf.writeByte((byte)-2);
            buf.writeBytes(out);
        } else {
            buf.position(0);
            buf.writeByte((byte)-126);
            buf.writeByte((byte)-1);
            buf.writeBytes(out);
        }
        byte[] maskingKey;
        (maskingKey = new byte[4])[0] = buf.get(buf.getMark(BodyMarker.BODY_START) - 4);
        maskingKey[1] = buf.get(buf.getMark(BodyMarker.BODY_START) - 3);
        maskingKey[2] = buf.get(buf.getMark(BodyMarker.BODY_START) - 2);
        maskingKey[3] = buf.get(buf.getMark(BodyMarker.BODY_START) - 1);
        buf.position(buf.getMark(BodyMarker.BODY_START));
        int i = 0, k;
        byte b;
        // Each body byte is XORed in place with key byte i, and i cycles through 0 to 3, so body
        // byte 5 uses key byte 1.
        for (k = buf.getMark(BodyMarker.BODY_START); k < buf.getMark(BodyMarker.BODY_END); ++k) {
            b = (byte)(buf.get(k) ^ maskingKey[i]);
            buf.writeByte(b);
            if (i == 3) {
                i = 0;
            } else {
                ++i;
            }
        }
        buf.flip();
        // Reading then starts at the first header byte, which skips the unused leading bytes.
        buf.position(writeStartPosition);
    }

    @Override
    public final ResizableBuffer emptyFrame(final String host, final boolean secure) {

    	// Builds the opening HTTP upgrade request rather than a frame, and the final CRLF after
    	// the last header ends the header block.
    	ResizableBuffer buf = new ResizableBuffer();
        // The secure flag picks both the request path and the Origin scheme; host is inserted as
        // given, using the platform default charset.
        if(!secure) {
	    	buf.writeBytes(REQUEST_LINE);
	    	buf.writeBytes(ORIGIN_HEADER);
        	buf.writeBytes(("http://" + host).getBytes());
        	buf.writeBytes(CRLF);
        } else {
	    	buf.writeBytes(REQUEST_LINE_SECURE);
        	buf.writeBytes(ORIGIN_HEADER);
        	buf.writeBytes(("https://" + host).getBytes());
        	buf.writeBytes(CRLF);
        }
    	buf.writeBytes(HOST_HEADER);
    	buf.writeBytes(host.getBytes());
    	buf.writeBytes(CRLF);
    	buf.writeBytes(UPGRADE_HEADER);
        buf.writeBytes(CONNECTION_HEADER);
    	buf.writeBytes(SEC_KEY_HEADER);
        // Every request gets 16 fresh random bytes, sent Base64-encoded as the handshake key.
        byte[] key = new byte[16];
        random.nextBytes(key);
    	buf.writeBytes(Base64.getEncoder().encode(key));
        buf.writeBytes(CRLF);
    	buf.writeBytes(SEC_VERSION_HEADER);
    	buf.writeBytes(SEC_PROTOCOL_HEADER);
        buf.writeBytes(CRLF);
        buf.flip();
        return buf;
    }

}
