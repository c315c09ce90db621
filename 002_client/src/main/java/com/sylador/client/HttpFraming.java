/*
 * Wraps client frames as HTTP/1.1 POST requests and builds the CONNECT request that opens a tunnel
 * through a proxy. startFrame writes the request line and headers with a five-digit Content-Length
 * placeholder and records marks for the placeholder and for the body start. The caller then
 * appends the body, and finishFrame measures the body, writes the real length and flips the buffer
 * for reading. The two marks are the only link between these calls, so finishFrame needs a buffer
 * that came from startFrame.
 */
package com.sylador.client;

import com.sylador.client.utils.ProxyHandler;

import java.util.Base64;
import java.util.Map;

public final class HttpFraming implements FrameFormat {

    private static final byte[] requestLine = "POST / HTTP/1.1\r\n".getBytes();
    private static final byte[] hostHeader = "Host: ".getBytes();
    private static final byte[] contentLengthHeader = "Content-Length: ".getBytes();
    /**
     * Five digits cover bodies of up to 99999 bytes in place; longer bodies take the copying path
     * in finishFrame.
     */
    private static final byte[] lengthPlaceholder = "00000".getBytes();
    private static final byte[] crlf = { '\r', '\n' };
    /**
     * A single zero-capacity buffer shared by every emptyFrame call.
     */
    private static final ResizableBuffer emptyBuffer = new ResizableBuffer(0);

    public enum FramePlaceholder { 
        CONTENT_LENGTH_PLACEHOLDER, PAYLOAD
    }

    private static final HttpFraming INSTANCE;

    static {
        INSTANCE = new HttpFraming();
    }

    private HttpFraming() {}

    public static HttpFraming getInstance() {
        return INSTANCE;
    }

    @Override
    public final ResizableBuffer startFrame(byte[] host) {
        ResizableBuffer buf = new ResizableBuffer();

        buf.writeBytes(requestLine);
        buf.writeBytes(hostHeader);
        buf.writeBytes(host);
        buf.writeBytes(crlf);

        buf.writeBytes(contentLengthHeader);
        // The mark sits on the first placeholder digit, so finishFrame can overwrite the digits in
        // place.
        buf.setMark(FramePlaceholder.CONTENT_LENGTH_PLACEHOLDER);
        buf.writeBytes(lengthPlaceholder);
        buf.writeBytes(crlf);
        buf.writeBytes(crlf);

        // The body starts after the blank line, so the measured length excludes all headers.
        buf.setMark(FramePlaceholder.PAYLOAD);
        return buf;
    }

    @Override
    public final void finishFrame(ResizableBuffer frame) {
        int end = frame.position();
        int length = end - frame.getMark(FramePlaceholder.PAYLOAD);
        byte[] lengthValue = Integer.toString(length).getBytes();
        if (lengthValue.length <= lengthPlaceholder.length) {
            // Digits are right-aligned over the placeholder and the leading zeros stay; for
            // example, a 123-byte body gives "Content-Length: 00123".
            frame.position(frame.getMark(FramePlaceholder.CONTENT_LENGTH_PLACEHOLDER) + lengthPlaceholder.length - lengthValue.length);
            frame.writeBytes(lengthValue);
            frame.position(end);
        } else {
            // Rare case where frame length cannot be written in-place.
            byte[] payload = new byte[end - frame.getMark(FramePlaceholder.CONTENT_LENGTH_PLACEHOLDER) - lengthPlaceholder.length];
            frame.readAt(frame.getMark(FramePlaceholder.CONTENT_LENGTH_PLACEHOLDER) + lengthPlaceholder.length, payload);
            frame.position(frame.getMark(FramePlaceholder.CONTENT_LENGTH_PLACEHOLDER));
            frame.writeBytes(lengthValue);
            frame.writeBytes(payload);
        }
        // Flipping makes the completed frame readable from its first byte.
        frame.flip();
    }

    @Override
    public final ResizableBuffer emptyFrame(String host, boolean secure) {
        // host and secure are ignored, and every caller receives the same zero-size buffer.
        return emptyBuffer;
    }

    public static ResizableBuffer connectRequest(ClusterMember clusterMember, ProxyHandler proxyHandler) {
        ResizableBuffer buf = new ResizableBuffer();
        buf.writeBytes("CONNECT ".getBytes());
        buf.writeBytes(clusterMember.getHostPortBytes());
        buf.writeBytes(" HTTP/1.1\r\n".getBytes());
        buf.writeBytes(hostHeader);
        buf.writeBytes(clusterMember.getHostPortBytes());
        buf.writeBytes(crlf);

        // A Basic Proxy-Authorization header is added only when both the username and the password
        // are non-null and non-empty.
        if (proxyHandler.getUsername() != null && proxyHandler.getUsername().length() > 0 && proxyHandler.getPassword() != null && proxyHandler.getPassword().length() > 0) {
            buf.writeBytes("Proxy-Authorization: Basic ".getBytes());
            // "username:password" is converted with the platform default charset before Base64
            // encoding.
            byte[] credentials = Base64.getEncoder().encode(String.format("%s:%s", proxyHandler.getUsername(), proxyHandler.getPassword()).getBytes());
            buf.writeBytes(credentials);
            buf.writeBytes(crlf);
        }

        if (proxyHandler.getHeaders() != null) {
            // Extra headers follow in the map's iteration order, with names and values written
            // unchanged.
            for (Map.Entry<String, String> httpHeader : proxyHandler.getHeaders().entrySet()) {
                buf.writeBytes(httpHeader.getKey().getBytes());
                buf.writeBytes(": ".getBytes());
                buf.writeBytes(httpHeader.getValue().getBytes());
                buf.writeBytes(crlf);
            }
        }

        // The empty line ends the header block, and flip leaves the request ready to be read out.
        buf.writeBytes(crlf);
        buf.flip();
        return buf;
    }
}
