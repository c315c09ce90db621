/*
 * Checks the client's wire rules byte by byte against fixed vectors, with no sockets. The helpers
 * build buffers and server-side bytes by hand: messages built with the shared protocol and codec,
 * HTTP responses with an exact Content-Length, and unmasked WebSocket frames. Each test then runs
 * one codec, framer, parser or writer and compares whole byte arrays or parsed headers. The parse
 * tests also check where the buffer position stops, which is how incomplete input is left for the
 * next read.
 */
package com.sylador.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sylador.client.Protocol.Header;
import com.sylador.client.Protocol.Operation;
import com.sylador.client.utils.HttpProxyHandler;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The byte rules of the v5 wire: escaping, varints, HTTP and WebSocket framing, message encoding. */
class WireRulesTest {

    private static final FrameCodec CODEC = FrameCodec.getInstance();
    private static final Protocol PROTOCOL = BinaryProtocol.getInstance();
    private static final ClientLogger LOG = ClientLoggerImpl.getLogger("wire-rules", WireRulesTest.class);

    static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        // The cast keeps the low 8 bits, so values such as 0xC3 can be written without casts at
        // the call site.
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    static ResizableBuffer readable(byte[]... parts) {
        ResizableBuffer buf = new ResizableBuffer(16);
        for (byte[] part : parts) {
            buf.writeBytes(part);
        }
        // After flip, position is 0 and limit is the total length written, ready for a parser.
        buf.flip();
        return buf;
    }

    static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    static byte[] content(ResizableBuffer buf) {
        // Copies only the unread range, from position up to limit.
        return Arrays.copyOfRange(buf.array(), buf.position(), buf.limit());
    }

    /** A server message: the operation, then header code, value and 0x1E for each pair, then 0x7F. */
    static byte[] message(Operation op, Object... headerValues) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(PROTOCOL.encodeOperation(op));
        for (int i = 0; i < headerValues.length; i += 2) {
            out.write(PROTOCOL.encodeHeader((Header) headerValues[i]));
            Object v = headerValues[i + 1];
            // An Integer becomes a varint; a String is escaped from getBytes. For example,
            // message(SUBSCRIBE, SESSION_ID, 5) gives the operation byte, the header byte,
            // varint(5), 0x1E and 0x7F. Arguments must alternate Header then Integer or String.
            out.writeBytes(v instanceof Integer ? CODEC.encodeVarint((Integer) v) : CODEC.escape(((String) v).getBytes()));
            out.write(0x1E);
        }
        out.write(0x7F);
        return out.toByteArray();
    }

    static byte[] httpResponse(byte[]... messages) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        Arrays.stream(messages).forEach(body::writeBytes);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Content-Length is the unpadded decimal body size; bodies of 9 and 2 bytes give 11.
        out.writeBytes(ascii("HTTP/1.1 200 OK\r\nContent-Length: " + body.size() + "\r\n\r\n"));
        out.writeBytes(body.toByteArray());
        return out.toByteArray();
    }

    static byte[] wsFrame(byte[] payload) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // 0x82 is a final binary frame. No mask is set, as for frames a server sends.
        out.write(0x82);
        if (payload.length <= 125) {
            out.write(payload.length);
        } else {
            // 126 announces a 16-bit big-endian length. write keeps the low byte, so 300 gives
            // 126, 0x01, 0x2C.
            out.write(126);
            out.write(payload.length >> 8);
            out.write(payload.length);
        }
        out.writeBytes(payload);
        return out.toByteArray();
    }

    @Test
    void escapingRoundTrips() {
        byte[] raw = bytes(0x7F, 0x1E, 0x1F, 0x00, 0x0A, 0x0D, '"', '\\', '!', 0x19, 'a', 0xC3, 0xA9);
        // Each of the first nine raw bytes becomes 0x1F followed by codes 1 to 9, and 0x19 becomes
        // 0x1F, 11. The plain 'a' and the two high bytes pass through unchanged.
        byte[] escaped = bytes(0x1F, 1, 0x1F, 2, 0x1F, 3, 0x1F, 4, 0x1F, 5, 0x1F, 6, 0x1F, 7, 0x1F, 8, 0x1F, 9,
                0x1F, 11, 'a', 0xC3, 0xA9);
        assertArrayEquals(escaped, CODEC.escape(raw));
        assertArrayEquals(raw, FrameCodec.unescape(readable(escaped), 0, escaped.length, PROTOCOL));
        // 0x1F must be followed by a known code, and a lone 0x1F at the end is rejected too.
        assertThrows(IllegalArgumentException.class, () -> FrameCodec.unescape(readable(bytes('a', 0x1F, 0x0A)), 0, 3, PROTOCOL));
        assertThrows(IllegalArgumentException.class, () -> FrameCodec.unescape(readable(bytes('a', 0x1F)), 0, 2, PROTOCOL));
    }

    @Test
    void varintsEncodeAndDecode() {
        // Each value is paired with its exact encoding. The encodings contain 0x1F escape pairs,
        // so decoding has to undo escaping, and -1 and Integer.MAX_VALUE must round trip as well.
        Object[][] vectors = {
                {0, bytes(0x1F, 0x04)}, {1, bytes(0x01)}, {10, bytes(0x1F, 0x05)}, {127, bytes(0x1F, 0x01)},
                {128, bytes(0x1F, 0x04, 0x20, 0x1F, 0x04)}, {200, bytes(0x1F, 0x04, 0x32, 0x1F, 0x04)},
                {255, bytes(0x1F, 0x04, 0x3F, 0x60)}, {1000, bytes(0x01, 0x7A, 0x1F, 0x04)},
                {65535, bytes(0x1F, 0x01, 0x1F, 0x01, 0x60)}, {65536, bytes(0x1F, 0x04, 0x40, 0x1F, 0x04, 0x1F, 0x04)},
                {(1 << 24) - 1, bytes(0x1F, 0x01, 0x1F, 0x01, 0x1F, 0x01, 0x70)},
                {Integer.MAX_VALUE, bytes(0x3F, 0x1F, 0x01, 0x1F, 0x01, 0x1F, 0x01, 0x78)},
                {-1, bytes(0x1F, 0x01, 0x1F, 0x01, 0x1F, 0x01, 0x1F, 0x01, 0x78)},
        };
        for (Object[] v : vectors) {
            byte[] encoded = (byte[]) v[1];
            assertArrayEquals(encoded, CODEC.encodeVarint((Integer) v[0]), "encoding " + v[0]);
            assertEquals(v[0], FrameCodec.decodeVarint(readable(encoded), 0, encoded.length, PROTOCOL), "decoding " + v[0]);
        }
    }

    @Test
    void httpFramesCarryTheirPaddedLength() {
        HttpFraming framing = HttpFraming.getInstance();
        ResizableBuffer frame = framing.startFrame(ascii("h"));
        frame.writeBytes(ascii("abc"));
        framing.finishFrame(frame);
        // A short length is zero-padded to five digits, so a body of 3 bytes gives 00003.
        assertEquals("POST / HTTP/1.1\r\nHost: h\r\nContent-Length: 00003\r\n\r\nabc", new String(content(frame)));

        byte[] big = new byte[123456];
        Arrays.fill(big, (byte) 'x');
        frame = framing.startFrame(ascii("h"));
        frame.writeBytes(big);
        framing.finishFrame(frame);
        String text = new String(content(frame), StandardCharsets.ISO_8859_1);
        assertTrue(text.startsWith("POST / HTTP/1.1\r\nHost: h\r\nContent-Length: 123456\r\n\r\nxxx"));
        // The six-digit length 123456 is written in full, and the body follows the blank line
        // exactly, with no stray bytes between them.
        assertEquals(text.indexOf("\r\n\r\n") + 4 + big.length, text.length());
        // An HTTP connection opens with no preamble, so its empty frame has nothing to send.
        assertEquals(0, framing.emptyFrame("h", false).limit());
    }

    @Test
    void proxyConnectRequestCarriesCredentialsAndHeaders() throws Exception {
        ClusterMember member = new ClusterMember("example.org:8080", false);
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("X-One", "1");
        headers.put("X-Two", "2");
        // A LinkedHashMap keeps the extra headers in insertion order after the authorization line.
        String request = new String(content(HttpFraming.connectRequest(member, new HttpProxyHandler("p", 3128, "user", "secret", headers))));
        assertEquals("CONNECT example.org:8080 HTTP/1.1\r\nHost: example.org:8080\r\n"
                + "Proxy-Authorization: Basic dXNlcjpzZWNyZXQ=\r\nX-One: 1\r\nX-Two: 2\r\n\r\n", request);
        request = new String(content(HttpFraming.connectRequest(member, new HttpProxyHandler("p", 3128, "user", "", null))));
        // With an empty password and a null header map, only the request line and Host remain.
        assertEquals("CONNECT example.org:8080 HTTP/1.1\r\nHost: example.org:8080\r\n\r\n", request);
    }

    @Test
    void httpResponsesAreParsedOnlyWhenComplete() {
        // One buffer holds two back-to-back responses: the first carries a reply plus a bare ping,
        // and the second carries a publish. Its "hi\n" data is escaped and its field names and
        // values repeat.
        byte[] reply = message(Operation.SUBSCRIBE, Header.SESSION_ID, 5, Header.SERVER_CLIENT_PING_TIME, 10);
        byte[] publish = message(Operation.PUBLISH, Header.SUBJECT, "/a/b", Header.DATA, "hi\n",
                Header.FIELD_NAME, "f", Header.FIELD_DATA, "1", Header.FIELD_NAME, "g", Header.FIELD_DATA, "2",
                Header.MESSAGE_TYPE, "1", Header.SEQ, 1000, Header.SEQ_ID, 7);
        byte[] ping = bytes(0x04, 0x7F);
        byte[] first = httpResponse(reply, ping);
        byte[] second = httpResponse(publish);

        ResizableBuffer buf = readable(first, second);
        List<Message> messages = MessageParser.parseMessagesWithReader(buf, null, LOG);
        assertEquals(2, messages.size());
        assertEquals(Operation.SUBSCRIBE, messages.get(0).getOperation());
        // Varint headers come back as Integer, not as text.
        assertEquals(5, messages.get(0).getHeaders().get(Header.SESSION_ID));
        assertEquals(10, messages.get(0).getHeaders().get(Header.SERVER_CLIENT_PING_TIME));
        Map<Header, Object> h = messages.get(1).getHeaders();
        assertEquals("hi\n", h.get(Header.DATA));
        assertEquals(1000, h.get(Header.SEQ));
        // Repeated name and data pairs are kept in order, both as a list and as a map.
        assertEquals("[f=1, g=2]", MessageParser.toFieldList(h).toString());
        assertEquals(Map.of("f", "1", "g", "2"), MessageParser.toFieldMap(h));
        // Position at limit shows that both responses, ping included, were consumed.
        assertEquals(buf.limit(), buf.position());

        // a response whose body has not fully arrived is left for the next read
        ResizableBuffer partial = readable(Arrays.copyOf(second, second.length - 1));
        assertTrue(MessageParser.parseMessagesWithReader(partial, null, LOG).isEmpty());
        // The position stays at 0, so the whole response is parsed again once its last byte
        // arrives.
        assertEquals(0, partial.position());
        // a ping alone yields no message
        assertTrue(MessageParser.parseMessagesWithReader(readable(httpResponse(ping)), null, LOG).isEmpty());
        // a header without its 0x1E end leaves the message without headers
        ResizableBuffer broken = readable(httpResponse(bytes(0x13, 0x10, 'c', 'l', 'o', 0x7F)));
        // The message is still returned; only its header map is null rather than empty.
        assertNull(MessageParser.parseMessagesWithReader(broken, null, LOG).get(0).getHeaders());
    }

    @Test
    void webSocketFramesAreMaskedWithTheirLength() {
        WebSocketCodec codec = WebSocketCodec.getInstance();
        // Each length selects one form: 5 fits in 7 bits, 300 needs 16 bits and 70000 needs 64
        // bits.
        for (int length : new int[]{5, 300, 70000}) {
            byte[] payload = new byte[length];
            for (int i = 0; i < length; i++) {
                payload[i] = (byte) i;
            }
            ResizableBuffer frame = codec.startFrame(ascii("h"));
            frame.writeBytes(payload);
            codec.finishFrame(frame);
            byte[] out = content(frame);
            assertEquals((byte) 0x82, out[0]);
            // Frames a client sends must set the mask bit.
            assertEquals(0x80, out[1] & 0x80, "mask bit");
            int headerLength;
            if (length <= 125) {
                assertEquals(length, out[1] & 0x7F);
                headerLength = 2;
            } else if (length <= 65535) {
                assertEquals(126, out[1] & 0x7F);
                assertEquals(length, (out[2] & 0xFF) << 8 | (out[3] & 0xFF));
                headerLength = 4;
            } else {
                assertEquals(127, out[1] & 0x7F);
                long announced = 0;
                for (int i = 2; i < 10; i++) {
                    announced = announced << 8 | (out[i] & 0xFF);
                }
                assertEquals(length, announced);
                headerLength = 10;
            }
            // Four mask-key bytes sit between the length field and the payload.
            assertEquals(headerLength + 4 + length, out.length);
            for (int i = 0; i < length; i++) {
                // Each payload byte is the sent byte XORed with key byte i%4. For length 5, the
                // key is out[2..5] and the data is out[6..10].
                assertEquals(payload[i], (byte) (out[headerLength + 4 + i] ^ out[headerLength + i % 4]));
            }
        }
        // For WebSocket, the empty frame is the upgrade request; secure selects the -Secure path
        // and an https Origin.
        String upgrade = new String(content(codec.emptyFrame("example.org", true)));
        assertTrue(upgrade.startsWith("GET /WebSocketConnection-Secure HTTP/1.1\r\nOrigin: https://example.org\r\n"
                + "Host: example.org\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Key: "), upgrade);
        // The key is random, so only its shape is matched: 22 Base64 characters and == encode 16
        // bytes. (?s) lets . span the CRLFs.
        assertTrue(upgrade.matches("(?s).*Key: [A-Za-z0-9+/]{22}==\r\nSec-WebSocket-Version: 13\r\n"
                + "Sec-WebSocket-Protocol: pushv1\r\n\r\n"), upgrade);
        assertTrue(new String(content(codec.emptyFrame("h", false))).startsWith("GET /WebSocketConnection HTTP/1.1\r\nOrigin: http://h\r\n"));
    }

    @Test
    void webSocketServerFramesAreParsedAfterTheUpgradeReply() {
        byte[] reply = message(Operation.SUBSCRIBE, Header.SESSION_ID, 5, Header.GUARANTEED_DELIVERY, 1);
        byte[] check = message(Operation.ENTITLEMENT_CHECK, Header.SUBJECT, "/a/b", Header.ENTITLEMENT_STATUS, "a");
        byte[] longPublish = message(Operation.PUBLISH, Header.SUBJECT, "/a/b", Header.DATA, "y".repeat(200));
        byte[] response = message(Operation.CLIENT_PUBLISH_RESPONSE, Header.CLOSURE, "c1", Header.ENTITLEMENT_STATUS, "OK");
        ByteArrayOutputStream firstFrame = new ByteArrayOutputStream();
        firstFrame.writeBytes(reply);
        firstFrame.writeBytes(check);
        byte[] last = wsFrame(response);

        // The buffer holds the 101 reply, one frame with two messages, two stray 0x19 bytes, a
        // frame with a 16-bit length and finally the last frame cut short by two bytes.
        ResizableBuffer buf = readable(ascii("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\n\r\n"),
                wsFrame(firstFrame.toByteArray()), bytes(0x19, 0x19), wsFrame(longPublish), Arrays.copyOf(last, last.length - 2));
        // parseMessages is expected to skip the upgrade reply and the stray bytes and still return
        // all three whole messages.
        List<Message> messages = MessageParser.parseMessages(buf, LOG);
        assertEquals(List.of(Operation.SUBSCRIBE, Operation.ENTITLEMENT_CHECK, Operation.PUBLISH),
                messages.stream().map(Message::getOperation).toList());
        assertEquals(1, messages.get(0).getHeaders().get(Header.GUARANTEED_DELIVERY));
        assertEquals("y".repeat(200), messages.get(2).getHeaders().get(Header.DATA));
        // the incomplete last frame stays unread
        assertEquals(buf.limit() - (last.length - 2), buf.position());

        // a frame with no whole message is consumed, and the next frame is read
        ResizableBuffer undelimited = readable(wsFrame(bytes(0x19, 0x04)), wsFrame(check));
        // The preemptive timeout fails the test if the parser keeps returning to the frame without
        // a 0x7F instead of moving past it.
        assertEquals(List.of(Operation.ENTITLEMENT_CHECK), assertTimeoutPreemptively(Duration.ofSeconds(5),
                () -> MessageParser.parseMessages(undelimited, LOG)).stream().map(Message::getOperation).toList());
        assertEquals(undelimited.limit(), undelimited.position());

        // a fragment (FIN clear) is not taken as a frame
        assertEquals(-1, SubjectCache.parseFrame(readable(bytes(0x02, 0x02, 0x04, 0x7F)), 0).getStart());
    }

    @Test
    void requestsCarryTheirOptionalFields() {
        SubjectCache conflated = new SubjectCache("/a/b", 250, 0);
        SubjectCache history = new SubjectCache("/a/c", 0, 5);
        ResizableBuffer buf = new ResizableBuffer();
        MessageWriter writer = MessageWriter.getInstance();
        // Two subscribes are written back to back. The token, the byte value, "UA" and "ext" each
        // add a header to the first message; the nulls in the second call add none.
        writer.writeSubscribe(buf, conflated, -1, "tok", bytes(0x03), ascii("UA"), false, 2, false, "ext");
        writer.writeSubscribe(buf, history, 9, null, null, null, false, 3, false, null);
        buf.flip();
        // Comparing Arrays.toString output shows both byte lists in full when they differ. Only
        // the second message, whose third argument is 9 rather than -1, has the 0x06 header, and
        // the values 2 and 3 appear after 0x2D.
        assertEquals(Arrays.toString(bytes(0x01, 0x13, 't', 'o', 'k', 0x1E, 0x24, 0x03, 0x1E, 0x23, 'U', 'A', 0x1E,
                0x01, '/', 'a', '/', 'b', 0x1E, 0x1D, 0x1F, 0x04, 0x32, 0x1F, 0x04, 0x1E, 0x31, 'e', 'x', 't', 0x1E,
                0x05, 0x04, 0x1E, 0x2D, 0x02, 0x1E, 0x7F,
                0x01, 0x01, '/', 'a', '/', 'c', 0x1E, 0x06, 0x09, 0x1E, 0x28, 0x05, 0x1E,
                0x05, 0x04, 0x1E, 0x2D, 0x03, 0x1E, 0x7F)), Arrays.toString(content(buf)));

        SylaDorMessage m = new SylaDorMessage("/a/b", "x", List.of(new SylaDorField("f", "1"), new SylaDorField("g", "")), "");
        buf = new ResizableBuffer();
        writer.writePublish(buf, m, 9, false);
        buf.flip();
        // The field with an empty value and the empty last argument add no bytes; only the
        // subject, data, field f and the 0x06 and 0x05 headers appear.
        assertEquals(Arrays.toString(bytes(0x10, 0x01, '/', 'a', '/', 'b', 0x1E, 0x02, 'x', 0x1E, 0x1B, 'f', 0x1E,
                0x1C, '1', 0x1E, 0x06, 0x09, 0x1E, 0x05, 0x04, 0x1E, 0x7F)), Arrays.toString(content(buf)));
    }
}
