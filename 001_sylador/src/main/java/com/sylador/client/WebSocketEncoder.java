/*
 * Produces the WebSocket opening handshake and masked binary client frames. encodeRequest writes a
 * complete GET upgrade request and flips the buffer. encodeMessage leaves ten bytes free for the
 * largest frame header, writes a random four-byte masking key at offsets 10 to 13 and marks the
 * body start at 14. The caller writes the payload; dispatch then writes the header so it ends
 * right before the key, masks the payload in place and leaves the buffer positioned at the
 * header's first byte. One shared instance and its Random serve every call.
 */
package com.sylador.client;

import java.util.Base64;
import java.util.Map;
import java.util.Random;

public final class WebSocketEncoder implements MessageHandler
{
    private final static WebSocketEncoder INSTANCE = new WebSocketEncoder();

    private final static byte[] GET_PREFIX = "GET ".getBytes();
    private final static byte[] HTTP_VERSION_SUFFIX = " HTTP/1.1\r\n".getBytes();
    private final static byte[] HOST_PREFIX = "Host: ".getBytes();
    private final static byte[] ORIGIN_PREFIX = "Origin: ".getBytes();
    private final static byte[] UPGRADE_HEADER = "Upgrade: websocket\r\n".getBytes();
    private final static byte[] WS_KEY_PREFIX = "Sec-WebSocket-Key: ".getBytes();
    private final static byte[] WS_VERSION_HEADER= "Sec-WebSocket-Version: 13\r\n".getBytes();
    private final static byte[] WS_PROTOCOL_HEADER= "Sec-WebSocket-Protocol: pushv1\r\n".getBytes();
    private final static byte[] CONNECTION_HEADER = "Connection: Upgrade\r\n".getBytes();
    private final static byte[] CRLF = new byte[]{'\r','\n'};

    enum FrameMarker
    {
        BODY_START,
        BODY_END,
    }

    private Random random = new Random();

    private WebSocketEncoder()
    {

    }

    public static WebSocketEncoder getInstance()
    {
        return INSTANCE;
    }

    @Override
    public final MessageBuffer encodeRequest(ClusterMember clusterMember, Map<String, String> httpHeaders)
    {
        MessageBuffer buf = new MessageBuffer();
        buf.writeBytes(GET_PREFIX);
        buf.writeBytes(clusterMember.getPath().getBytes());
        buf.writeBytes(HTTP_VERSION_SUFFIX);

        // The Origin scheme follows the member's encryption flag, https when encrypted and http
        // otherwise, followed by the host.
        if(clusterMember.isEncryption())
        {
            buf.writeBytes(ORIGIN_PREFIX);
            buf.writeBytes(("https://" + clusterMember.getHost()).getBytes());
            buf.writeBytes(CRLF);
        }
        else
        {
            buf.writeBytes(ORIGIN_PREFIX);
            buf.writeBytes(("http://" + clusterMember.getHost()).getBytes());
            buf.writeBytes(CRLF);
        }
        buf.writeBytes(HOST_PREFIX);
        buf.writeBytes(clusterMember.getHost().getBytes());
        buf.writeBytes(CRLF);

        buf.writeBytes(UPGRADE_HEADER);
        buf.writeBytes(CONNECTION_HEADER);

        buf.writeBytes(WS_KEY_PREFIX);
        // Sixteen random bytes, Base64-encoded to 24 characters, form the key nonce that the
        // WebSocket handshake calls for.
        buf.writeBytes(Base64.getEncoder().encode(getNonce(16)));
        buf.writeBytes(CRLF);

        buf.writeBytes(WS_VERSION_HEADER);
        buf.writeBytes(WS_PROTOCOL_HEADER);

        for (Map.Entry<String, String> httpHeader : httpHeaders.entrySet())
        {
            buf.writeBytes(httpHeader.getKey().getBytes());
            buf.writeBytes(": ".getBytes());
            buf.writeBytes(httpHeader.getValue().getBytes());
            buf.writeBytes(CRLF);
        }

        // This empty line ends the header block; the caller's headers come just before it, in map
        // iteration order.
        buf.writeBytes(CRLF);
        buf.flip();

        return buf;
    }

    @Override
    public final MessageBuffer encodeMessage(ClusterMember clusterMember, Map<String, String> httpHeaders)
    {
        MessageBuffer buf = new MessageBuffer();
        // Ten bytes is the longest header: two fixed bytes plus an eight-byte extended length.
        buf.setPosition(10);

        for(int i=0; i < 4; i++)
        {
            buf.writeByte((byte)random.nextInt());
        }

        // The key occupies offsets 10 to 13, so the body starts at 14 and dispatch reads the key
        // back from the four bytes before this mark.
        buf.setMark(FrameMarker.BODY_START);
        return buf;
    }

    @Override
    public final void dispatch(MessageBuffer messageBuffer)
    {
        messageBuffer.setMark(FrameMarker.BODY_END);

        int payloadPosition = -1;
        int payloadLength = messageBuffer.getMark(FrameMarker.BODY_END) - messageBuffer.getMark(FrameMarker.BODY_START);
        // A length up to 125 fits the seven-bit field; up to 65535 uses the 126 marker with two
        // bytes; anything longer uses 127 with eight bytes.
        int extendedPayloadLengthField = payloadLength <= 125 ? 1 : (payloadLength <= 65535 ? 2 : 8);

        // big-endian payload length on the chosen number of bytes
        byte[] payloadLengthBytes = new byte[extendedPayloadLengthField];
        int highestShift = extendedPayloadLengthField * 8 - 8;
        for (int i = 0; i < extendedPayloadLengthField; i++)
        {
            // Subtraction binds tighter than >>>, so byte i takes the shift highestShift - i*8;
            // for 300 bytes and two slots this gives 0x01 then 0x2C. Widening to long keeps the
            // 56-bit shift meaningful, and the top four of eight bytes are 0 for a nonnegative
            // int.
            payloadLengthBytes[i] = (byte) ((long) payloadLength >>> highestShift - i * 8);
        }

        // The header start is picked so the header always ends at offset 10, right before the key:
        // two bytes start at 8, four at 6 and ten at 0.
        if (extendedPayloadLengthField == 1)
        {
            payloadPosition = 8;
            messageBuffer.setPosition(8);
            // 0x82 sets FIN and opcode 2, which makes a single binary frame.
            messageBuffer.writeByte((byte)(0x80 | 0x02));
            // 0x80 is the mask bit and the length fills the low seven bits, so a 5-byte payload
            // gives 0x85.
            messageBuffer.writeByte((byte)(0x80 | payloadLengthBytes[0]));
        }
        else if (extendedPayloadLengthField == 2)
        {
            payloadPosition = 6;
            messageBuffer.setPosition(6);
            messageBuffer.writeByte((byte)(0x80 | 0x02));
            // 0xFE is the mask bit plus the 126 marker, and the two length bytes follow it.
            messageBuffer.writeByte((byte)(0x80 | 0x7E));
            messageBuffer.writeBytes(payloadLengthBytes);
        }
        else
        {
            payloadPosition = 0;
            messageBuffer.setPosition(0);
            messageBuffer.writeByte((byte)(0x80 | 0x02));
            // 0xFF is the mask bit plus the 127 marker, followed by all eight length bytes.
            messageBuffer.writeByte((byte)(0x80 | 0x7F));
            messageBuffer.writeBytes(payloadLengthBytes);
        }

        byte[] maskingKey = new byte[4];
        maskingKey[0] = messageBuffer.getByteAt(messageBuffer.getMark(FrameMarker.BODY_START) - 4);
        maskingKey[1] = messageBuffer.getByteAt(messageBuffer.getMark(FrameMarker.BODY_START) - 3);
        maskingKey[2] = messageBuffer.getByteAt(messageBuffer.getMark(FrameMarker.BODY_START) - 2);
        maskingKey[3] = messageBuffer.getByteAt(messageBuffer.getMark(FrameMarker.BODY_START) - 1);

        messageBuffer.setPosition(messageBuffer.getMark(FrameMarker.BODY_START));

        // Each byte is read at index and written at the current position, which started at
        // BODY_START and moves one byte per write, so the two stay equal and masking happens in
        // place; i cycles from 0 to 3 over the key.
        for(int i = 0, index = messageBuffer.getMark(FrameMarker.BODY_START); index < messageBuffer.getMark(FrameMarker.BODY_END); index++)
        {
            byte tmp = (byte)(messageBuffer.getByteAt(index) ^ maskingKey[i]);
            messageBuffer.writeByte(tmp);
            i = (i == 3) ? 0 : i+1;
        }

        messageBuffer.flip();
        // After flipping, the position moves to the header start, which payloadPosition holds, so
        // reading begins at the header rather than at offset 0.
        messageBuffer.setPosition(payloadPosition);
    }

    private byte[] getNonce(int size)
    {
        byte[] result = new byte[size];
        random.nextBytes(result);
        return result;
    }
}
