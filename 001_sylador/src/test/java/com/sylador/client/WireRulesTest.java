/*
 * Exercises the client's byte-level wire handling: MessageCodec escaping and varints, request
 * framing by WebSocketEncoder and HttpRequestEncoder, MessageDecoder parsing of handshake replies,
 * WebSocket frames and HTTP responses, and MessageEncoder compression and request writing. Inputs
 * are written as hex and loaded into a flipped MessageBuffer. Decoders are judged both by the
 * OperationRequests they return and by how far they move the buffer position, which shows whether
 * incomplete input is left unread for a later call.
 */
package com.sylador.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

/** Escaping, varints, and the WebSocket and HTTP framing of requests and replies. */
class WireRulesTest {

    private static final MessageCodec CODEC = MessageCodec.getInstance();
    private static final ProtocolBase PROTOCOL = BinaryProtocol.getInstance();

    /**
     * Parses space-separated hex pairs, so "1F 01" becomes the two bytes 0x1F and 0x01.
     */
    static byte[] hex(String s) {
        return HexFormat.ofDelimiter(" ").parseHex(s);
    }

    /**
     * Writes the parts back to back and flips, so reads start at position 0 and the limit equals
     * the total length.
     */
    static MessageBuffer buffer(byte[]... parts) {
        MessageBuffer buf = new MessageBuffer(16);
        for (byte[] p : parts) {
            buf.writeBytes(p);
        }
        buf.flip();
        return buf;
    }

    @Test
    void escapingCoversEveryReservedByte() {
        // Per the expected array, the ten reserved bytes map in order to 1F followed by 01 through
        // 09 and then 0B, while 'a' and 0xC3 pass through unchanged.
        byte[] raw = {0x7F, 0x1E, 0x1F, 0x00, 0x0A, 0x0D, '"', '\\', '!', 0x19, 'a', (byte) 0xC3};
        byte[] escaped = hex("1F 01 1F 02 1F 03 1F 04 1F 05 1F 06 1F 07 1F 08 1F 09 1F 0B 61 C3");
        assertArrayEquals(escaped, CODEC.escape(raw));
        assertArrayEquals(raw, MessageCodec.unescape(buffer(escaped), 0, escaped.length, PROTOCOL));
        // A lone trailing 1F and an escape code of 0A, which does not appear among the codes
        // above, must both be rejected.
        assertThrows(IllegalArgumentException.class, () -> MessageCodec.unescape(buffer(hex("61 1F")), 0, 2, PROTOCOL));
        assertThrows(IllegalArgumentException.class, () -> MessageCodec.unescape(buffer(hex("1F 0A")), 0, 2, PROTOCOL));
    }

    /**
     * The expected encodings are already escaped: 0 shows up as 1F 04 and 10 as 1F 05, the escapes
     * of 0x00 and 0x0A from the escaping test. -1 takes the same length as Integer.MAX_VALUE, and
     * both end in 78.
     */
    @ParameterizedTest
    @CsvSource({"0, 1F 04", "1, 01", "10, 1F 05", "127, 1F 01", "128, 1F 04 20 1F 04", "200, 1F 04 32 1F 04", "255, 1F 04 3F 60",
            "1000, 01 7A 1F 04", "65535, 1F 01 1F 01 60", "65536, 1F 04 40 1F 04 1F 04", "16777215, 1F 01 1F 01 1F 01 70",
            "2147483647, 3F 1F 01 1F 01 1F 01 78", "-1, 1F 01 1F 01 1F 01 1F 01 78"})
    void varintsEncodeAndDecode(int value, String encoded) {
        assertArrayEquals(hex(encoded), CODEC.encodeVarint(value));
        assertEquals(value, MessageCodec.decodeVarint(buffer(hex(encoded)), 0, hex(encoded).length, PROTOCOL));
    }

    @Test
    void varintsRoundTripAcrossTheRange() {
        // Steps by one across -70000 to 69999, then jumps with v * 3 + 7 (70000 goes to 210007 and
        // then 630028). The long counter lets the loop pass Integer.MAX_VALUE and stop instead of
        // wrapping.
        for (long v = -70000; v <= Integer.MAX_VALUE; v = v < 70000 ? v + 1 : v * 3 + 7) {
            byte[] e = CODEC.encodeVarint((int) v);
            assertEquals((int) v, MessageCodec.decodeVarint(buffer(e), 0, e.length, PROTOCOL), "value " + v);
        }
    }

    @Test
    void webSocketUpgradeRequestCarriesPathHostOriginAndHeaders() {
        // A wss URL with port 9 is expected to produce an https Origin, a Host without the port,
        // and the request path /p/q.
        ClusterMember member = new ClusterMember("wss://example.org:9/p/q", false, ConnectionConfig.TransportType.WEBSOCKET);
        MessageBuffer buf = WebSocketEncoder.getInstance().encodeRequest(member, Map.of("X-App", "one"));
        String request = new String(buf.getArray(), buf.getPosition(), buf.getLimit(), StandardCharsets.ISO_8859_1);
        assertTrue(request.startsWith("GET /p/q HTTP/1.1\r\n"), request);
        for (String line : new String[]{"Origin: https://example.org", "Host: example.org", "Upgrade: websocket", "Connection: Upgrade",
                "Sec-WebSocket-Version: 13", "Sec-WebSocket-Protocol: pushv1", "X-App: one"}) {
            assertTrue(request.contains("\r\n" + line + "\r\n"), line);
        }
        // The key must be 22 base64 characters plus "==", which is the length of 16 bytes in
        // base64. The request must also end with the blank line that closes the headers.
        assertTrue(request.matches("(?s).*\r\nSec-WebSocket-Key: [A-Za-z0-9+/]{22}==\r\n.*\r\n\r\n"), request);
    }

    @ParameterizedTest
    @ValueSource(ints = {1, 125, 126, 65535, 65536})
    void webSocketFramesAreMaskedWithTheRightLength(int length) {
        // The lengths straddle the 125/126 and 65535/65536 limits where the WebSocket length field
        // changes form.
        byte[] payload = new byte[length];
        for (int i = 0; i < length; i++) {
            payload[i] = (byte) (i * 7);
        }
        WebSocketEncoder encoder = WebSocketEncoder.getInstance();
        // The payload is appended after encodeMessage, and after dispatch the span from position
        // to limit holds the finished frame.
        MessageBuffer buf = encoder.encodeMessage(null, Map.of());
        buf.writeBytes(payload);
        encoder.dispatch(buf);
        byte[] frame = Arrays.copyOfRange(buf.getArray(), buf.getPosition(), buf.getLimit());
        // The header is 2 bytes up to 125, 4 with a 16-bit extended length, and 10 with a 64-bit
        // one, followed by a 4-byte mask key. For example, 65536 gives 10 + 4 + 65536 bytes.
        int header = length <= 125 ? 2 : length <= 65535 ? 4 : 10;
        assertEquals(header + 4 + length, frame.length);
        // 0x82 is FIN plus the binary opcode, and the high bit of the second byte marks the frame
        // as masked.
        assertEquals((byte) 0x82, frame[0]);
        assertEquals(0x80, frame[1] & 0x80);
        // For the 64-bit form only bytes 6 to 9 are read, which is enough for the lengths tested
        // here.
        long declared = length <= 125 ? frame[1] & 0x7F
                : length <= 65535 ? ((frame[2] & 0xFF) << 8) | (frame[3] & 0xFF)
                : ((frame[6] & 0xFFL) << 24) | ((frame[7] & 0xFF) << 16) | ((frame[8] & 0xFF) << 8) | (frame[9] & 0xFF);
        assertEquals(length <= 125 ? length : length <= 65535 ? 126 : 127, frame[1] & 0x7F);
        assertEquals(length, declared);
        byte[] unmasked = new byte[length];
        for (int i = 0; i < length; i++) {
            // Unmasks by XORing each payload byte with mask key byte i % 4, taken from the four
            // bytes just after the length.
            unmasked[i] = (byte) (frame[header + 4 + i] ^ frame[header + (i % 4)]);
        }
        assertArrayEquals(payload, unmasked);
    }

    @ParameterizedTest
    @ValueSource(ints = {42, 123456})
    void httpPostCarriesHeadersAndTheBodyLength(int length) {
        ClusterMember member = new ClusterMember("http://example.org:9/x", false, ConnectionConfig.TransportType.WEBSOCKET);
        HttpRequestEncoder encoder = HttpRequestEncoder.getInstance();
        // For HTTP, encodeRequest produces no bytes, so no setup request is sent before messages.
        assertEquals(0, encoder.encodeRequest(member, Map.of()).getLimit());
        MessageBuffer buf = encoder.encodeMessage(member, Map.of("X-App", "one"));
        byte[] body = new byte[length];
        Arrays.fill(body, (byte) 'b');
        body[length - 1] = 'e';
        buf.writeBytes(body);
        encoder.dispatch(buf);
        String request = new String(buf.getArray(), buf.getPosition(), buf.getLimit() - buf.getPosition(), StandardCharsets.ISO_8859_1);
        // Content-Length is zero-padded to five digits below 100000, so 42 is sent as "00042",
        // while 123456 stays as it is.
        String lengthText = length < 100000 ? String.format("%05d", length) : String.valueOf(length);
        assertEquals("POST /x HTTP/1.1\r\nHost: example.org\r\nX-App: one\r\nContent-Length: " + lengthText + "\r\n\r\n" + new String(body, StandardCharsets.ISO_8859_1), request);
    }

    /**
     * The minimal 101 reply accepted as a completed handshake.
     */
    private static final String HANDSHAKE = "HTTP/1.1 101 Switching Protocols\r\nUpgrade: WebSocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: x=\r\n\r\n";

    @Test
    void handshakeReplyIsCheckedAndConsumed() {
        MessageBuffer ok = buffer(HANDSHAKE.getBytes());
        List<OperationRequest> result = MessageDecoder.decode(ok, DefaultLogger.INSTANCE);
        assertEquals(1, result.size());
        assertEquals(ProtocolBase.Operation.IFRAME, result.get(0).getOperation());
        assertEquals(ok.getLimit(), ok.getPosition());
        // The bad variants are, in order: a missing final CRLF, a non-101 status, a Connection
        // value other than exactly Upgrade, a wrong Upgrade value, and a missing accept header.
        // Each must decode to nothing and leave the position at 0.
        for (String bad : new String[]{HANDSHAKE.substring(0, HANDSHAKE.length() - 2), HANDSHAKE.replace("101 Switching Protocols", "400 Bad Request"),
                HANDSHAKE.replace("Connection: Upgrade", "Connection: keep-alive, Upgrade"), HANDSHAKE.replace("Upgrade: WebSocket", "Upgrade: h2c"),
                HANDSHAKE.replace("Sec-WebSocket-Accept: x=\r\n", "")}) {
            MessageBuffer buf = buffer(bad.getBytes());
            assertEquals(List.of(), MessageDecoder.decode(buf, DefaultLogger.INSTANCE), bad);
            assertEquals(0, buf.getPosition());
        }
    }

    /** The server's CONNECT reply: sid 1000, ping 10, max 65536, version 1, node 0, cluster token "c1". */
    static final byte[] CONNECT_REPLY = hex("1A 06 01 7A 1F 04 1E 25 1F 05 1E 1D 1F 04 40 1F 04 1F 04 1E 2D 01 1E 11 1F 04 1E 30 63 31 1E 7F");
    /** A snapshot PUBLISH on /a/b with data "hi", standard QoS, retained. */
    static final byte[] PUBLISH = hex("03 01 2F 61 2F 62 1E 02 68 69 1E 27 31 1E 18 1F 04 1E 17 01 1E 7F");

    /**
     * Builds an unmasked server frame using only the 7-bit or 16-bit length form, so payloads must
     * stay below 65536. out.write keeps only the low byte, so n >> 8 and n give the high and low
     * length bytes.
     */
    static byte[] frame(byte[]... messages) {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        for (byte[] m : messages) {
            payload.writeBytes(m);
        }
        int n = payload.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x82);
        if (n < 126) {
            out.write(n);
        } else {
            out.write(126);
            out.write(n >> 8);
            out.write(n);
        }
        out.writeBytes(payload.toByteArray());
        return out.toByteArray();
    }

    /**
     * PUBLICATION_QOS 0 corresponds to the STANDARD QoS and PUBLICATION_RETAINED 1 to retained, as
     * described for PUBLISH above.
     */
    private static void assertConnectAndPublish(List<OperationRequest> result) {
        assertEquals(2, result.size());
        Map<ProtocolBase.Header, Object> c = result.get(0).getHeaders();
        assertEquals(ProtocolBase.Operation.CONNECT, result.get(0).getOperation());
        assertEquals(Map.of(ProtocolBase.Header.SESSION_ID, 1000, ProtocolBase.Header.SERVER_CLIENT_PING_TIME, 10,
                ProtocolBase.Header.MAX_MESSAGE_SIZE, 65536, ProtocolBase.Header.VERSION, 1, ProtocolBase.Header.NODE_TYPE, 0,
                ProtocolBase.Header.CLUSTER_TOKEN, "c1"), c);
        Map<ProtocolBase.Header, Object> p = result.get(1).getHeaders();
        assertEquals(ProtocolBase.Operation.PUBLISH, result.get(1).getOperation());
        assertEquals("/a/b", p.get(ProtocolBase.Header.SUBJECT));
        assertArrayEquals("hi".getBytes(), (byte[]) p.get(ProtocolBase.Header.DATA));
        assertEquals("1", p.get(ProtocolBase.Header.MESSAGE_TYPE));
        assertEquals(0, p.get(ProtocolBase.Header.PUBLICATION_QOS));
        assertEquals(1, p.get(ProtocolBase.Header.PUBLICATION_RETAINED));
    }

    @Test
    void webSocketFramesSplitIntoMessagesAndKeepPartialFrames() {
        // The 300-byte data forces the partial frame to use the 16-bit length form, and only its
        // first 100 bytes are supplied in the first buffer.
        byte[] big = new byte[300];
        Arrays.fill(big, (byte) 'z');
        byte[] partial = frame(concat(hex("03 01 2F 7A 1E 02"), concat(big, hex("1E 7F"))));
        MessageBuffer buf = buffer(frame(CONNECT_REPLY), frame(PUBLISH, hex("04 7F")), Arrays.copyOf(partial, 100));
        assertConnectAndPublish(MessageDecoder.decode(buf, DefaultLogger.INSTANCE));
        // The position stops at the start of the truncated frame, so its 100 bytes stay unread
        // until more data arrives.
        assertEquals(buf.getLimit() - 100, buf.getPosition());
        List<OperationRequest> rest = MessageDecoder.decode(buffer(partial), DefaultLogger.INSTANCE);
        assertArrayEquals(big, (byte[]) rest.get(0).getHeaders().get(ProtocolBase.Header.DATA));
        // a frame with no whole message is consumed, and the next frame is read
        MessageBuffer undelimited = buffer(frame(hex("04")), frame(CONNECT_REPLY, PUBLISH));
        assertConnectAndPublish(assertTimeoutPreemptively(Duration.ofSeconds(5), () -> MessageDecoder.decode(undelimited, DefaultLogger.INSTANCE)));
        assertEquals(undelimited.getLimit(), undelimited.getPosition());
    }

    @Test
    void decompressionOfTruncatedContentGivesTheInputBack() {
        MessageEncoder encoder = new MessageEncoder();
        // A 64-byte scratch array and a fresh MessageBuffer are supplied. Decompressing half of
        // the output must return those truncated bytes unchanged and finish within five seconds.
        byte[] compressed = MessageEncoder.compress("compress me, compress me, compress me".getBytes(), new MessageBuffer(), new byte[64]);
        byte[] truncated = Arrays.copyOf(compressed, compressed.length / 2);
        assertArrayEquals(truncated, assertTimeoutPreemptively(Duration.ofSeconds(5), () -> encoder.decompress(truncated)));
    }

    static byte[] response(byte[] body) {
        // Wraps a body in a 200 response whose Content-Length is the exact body size.
        return concat(("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes(), body);
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    @Test
    void httpResponsesSplitIntoMessagesAndWaitForWholeBodies() {
        byte[] second = response(concat(PUBLISH, hex("04 7F")));
        MessageBuffer buf = buffer(response(CONNECT_REPLY), second);
        // Passing null as the second argument still parses HTTP responses. The 04 7F after PUBLISH
        // adds a third result, a PING whose headers are null.
        List<OperationRequest> result = MessageDecoder.decodeFrames(buf, null, DefaultLogger.INSTANCE);
        assertEquals(3, result.size());
        assertConnectAndPublish(result.subList(0, 2));
        assertEquals(ProtocolBase.Operation.PING, result.get(2).getOperation());
        assertNull(result.get(2).getHeaders());
        // With one body byte missing, nothing is decoded and the position stays at 0, so the whole
        // response is read again once complete.
        MessageBuffer incomplete = buffer(Arrays.copyOf(second, second.length - 1));
        assertEquals(List.of(), MessageDecoder.decodeFrames(incomplete, null, DefaultLogger.INSTANCE));
        assertEquals(0, incomplete.getPosition());
    }

    @Test
    void requestsAreEncodedAsTheProtocolSays() {
        MessageEncoder encoder = new MessageEncoder();
        MessageBuffer buf = new MessageBuffer();
        // Writes CONNECT, SUBSCRIBE and PUBLISH back to back into one buffer, and each expected
        // message ends in 1E 7F. The varint 3 and "UA" are passed already encoded and escaped.
        encoder.writeConnect(buf, "tok", CODEC.encodeVarint(3), CODEC.escape("UA".getBytes()), false, 7, null, 5);
        SubjectState recovering = new SubjectState("/a", 4, 9);
        encoder.writeSubscribe(buf, recovering, 1000);
        SylaDorMessage m = new SylaDorMessage("/a", "x".getBytes(), "cl", SylaDorMessage.QoS.STANDARD, false, "/r");
        encoder.writeClientPublish(buf, m, -1, false);
        buf.flip();
        assertArrayEquals(hex("1A 13 74 6F 6B 1E 24 03 1E 23 55 41 1E 2D 07 1E 05 08 1E 7F"
                        + " 01 01 2F 61 1E 06 01 7A 1F 04 1E 04 04 1E 03 1F 05 1E 05 08 1E 7F"
                        + " 10 01 2F 61 1E 02 78 1E 2C 2F 72 1E 10 63 6C 1E 18 1F 04 1E 17 1F 04 1E 05 08 1E 7F"),
                Arrays.copyOf(buf.getArray(), buf.getLimit()));
    }
}
