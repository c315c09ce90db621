/*
 * Builds HTTP/1.1 POST requests whose Content-Length is not known until the body has been written.
 * encodeMessage writes the request line, Host, the caller's headers and a Content-Length of five
 * zero digits, marking where the digits start and where the body starts. The caller then writes
 * the body into the returned buffer, and dispatch measures it, patches in the real length and
 * flips the buffer. encodeRequest has no handshake to produce and returns one shared empty buffer.
 * A single shared instance serves every call and keeps no per-call state.
 */
package com.sylador.client;

import java.util.Map;

public final class HttpRequestEncoder implements MessageHandler
{
    private final static HttpRequestEncoder INSTANCE = new HttpRequestEncoder();

    private final static byte[] POST_PREFIX = "POST ".getBytes();
    private final static byte[] HTTP_VERSION_SUFFIX = " HTTP/1.1\r\n".getBytes();
    private final static byte[] HOST_PREFIX = "Host: ".getBytes();
    private final static byte[] CONTENT_LENGTH_PREFIX = "Content-Length: ".getBytes();
    /**
     * Five digit slots are enough for any length up to 99999 to be written in place without moving
     * the body.
     */
    private final static byte[] CONTENT_LENGTH_PADDING = "00000".getBytes();
    private final static byte[] CRLF = new byte[]{'\r','\n'};
    private final static MessageBuffer EMPTY_BUFFER = new MessageBuffer(0);

    enum PlaceholderKey
    {
        CONTENT_LENGTH_PLACEHOLDER,
        PAYLOAD,
    }

    private HttpRequestEncoder()
    {

    }

    public static HttpRequestEncoder getInstance()
    {
        return INSTANCE;
    }

    @Override
    public final MessageBuffer encodeRequest(ClusterMember clusterMember, Map<String, String> httpHeaders)
    {
        return EMPTY_BUFFER;
    }

    @Override
    public final MessageBuffer encodeMessage(ClusterMember clusterMember, Map<String, String> httpHeaders)
    {
        MessageBuffer buf = new MessageBuffer();

        buf.writeBytes(POST_PREFIX);
        buf.writeBytes(clusterMember.getPath().getBytes());
        buf.writeBytes(HTTP_VERSION_SUFFIX);
        buf.writeBytes(HOST_PREFIX);
        buf.writeBytes(clusterMember.getHostBytes());
        buf.writeBytes(CRLF);

        // Headers go out in the map's iteration order, each as name, colon, space, value and CRLF,
        // encoded with the platform default charset.
        for(Map.Entry<String, String> httpHeader : httpHeaders.entrySet())
        {
            buf.writeBytes(httpHeader.getKey().getBytes());
            buf.writeBytes(": ".getBytes());
            buf.writeBytes(httpHeader.getValue().getBytes());
            buf.writeBytes(CRLF);
        }

        buf.writeBytes(CONTENT_LENGTH_PREFIX);
        buf.setMark(PlaceholderKey.CONTENT_LENGTH_PLACEHOLDER);
        buf.writeBytes(CONTENT_LENGTH_PADDING);
        buf.writeBytes(CRLF);
        buf.writeBytes(CRLF);

        // The body begins right after the blank line, so dispatch subtracts this mark from the
        // final position to get the length.
        buf.setMark(PlaceholderKey.PAYLOAD);

        return buf;
    }

    @Override
    public final void dispatch(MessageBuffer messageBuffer)
    {
        int end = messageBuffer.getPosition();
        int contentLength = end - messageBuffer.getMark(PlaceholderKey.PAYLOAD);
        byte[] buffer = Integer.toString(contentLength).getBytes();
        // Short lengths are right-aligned into the padding and the leading zeros stay. For
        // example, a 42-byte body writes "42" three slots in, giving Content-Length: 00042, and
        // the position then returns to the end.
        if (buffer.length <= CONTENT_LENGTH_PADDING.length)
        {
            messageBuffer.setPosition(messageBuffer.getMark(PlaceholderKey.CONTENT_LENGTH_PLACEHOLDER) + CONTENT_LENGTH_PADDING.length - buffer.length);
            messageBuffer.writeBytes(buffer);
            messageBuffer.setPosition(end);
        }
        else
        {
            // A length of six or more digits, such as 123456, needs more room. Every byte after
            // the padding (the two CRLFs and the body) is copied out, the digits are written from
            // the start of the placeholder and the copied bytes are written after them. The
            // request grows by one byte and the position ends after the body again.
            byte[] bufferToMove = new byte[end - messageBuffer.getMark(PlaceholderKey.CONTENT_LENGTH_PLACEHOLDER) - CONTENT_LENGTH_PADDING.length];
            messageBuffer.readBytesAt(messageBuffer.getMark(PlaceholderKey.CONTENT_LENGTH_PLACEHOLDER) + CONTENT_LENGTH_PADDING.length, bufferToMove);
            messageBuffer.setPosition(messageBuffer.getMark(PlaceholderKey.CONTENT_LENGTH_PLACEHOLDER));
            messageBuffer.writeBytes(buffer);
            messageBuffer.writeBytes(bufferToMove);
        }
        messageBuffer.flip();
    }
}
