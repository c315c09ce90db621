// A stand-in for the SylaDor push server, not the real server. It is written from the client code
// of this project only: the byte rules below are the ones that the two clients encode and decode.
package com.sylador.stub;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The message codec shared by both dialects: a message is an operation byte, then fields made of a
 * header byte, an escaped value and 0x1E, and it ends with 0x7F. Numbers are varints.
 */
final class Wire {

    // Operation codes. The v6 dialect knows 26 but not 23, the v5 dialect 23 but not 26.
    static final int SUBSCRIBE = 1;
    static final int UNSUBSCRIBE = 2;
    static final int PUBLISH = 3;
    static final int PING = 4;
    static final int DISCONNECT = 6;
    static final int RECOVERY_CACHE = 8;
    static final int ENTITLEMENT_CHECK = 9;
    static final int RENEW_ENTITLEMENT_TOKEN = 11;
    static final int CLIENT_PUBLISH = 16;
    static final int CLIENT_PUBLISH_RESPONSE = 19;
    static final int CONNECT = 26;

    // Header codes that mean the same in both dialects.
    static final int SUBJECT = 1;
    static final int DATA = 2;
    static final int SEQ = 3;
    static final int SEQ_ID = 4;
    static final int SESSION_ID = 6;
    static final int ERROR = 11;
    static final int TIMESTAMP = 14;
    static final int CLOSURE = 16;
    static final int ENTITLEMENT_TOKEN = 19;
    static final int ENTITLEMENT_STATUS = 20;
    static final int SERVER_CLIENT_PING_TIME = 37;
    static final int MESSAGE_TYPE = 39;
    static final int HISTORICAL_MESSAGES = 40;
    static final int REPLY_SUBJECT = 44;
    static final int VERSION = 45;

    // Header codes of one dialect only; some codes mean another header in the other dialect.
    static final int V6_NODE_TYPE = 17;
    static final int V6_PUBLICATION_RETAINED = 23;
    static final int V6_PUBLICATION_QOS = 24;
    static final int V6_MAX_MESSAGE_SIZE = 29;
    static final int V6_COMPRESSION = 38;
    static final int V6_CLUSTER_TOKEN = 48;
    static final int V5_GUARANTEED_DELIVERY = 17;
    static final int V5_FIELD_NAME = 27;
    static final int V5_FIELD_DATA = 28;
    static final int V5_CONFLATION_TIME = 29;
    static final int V5_ENTITLEMENT_STATUS_MOTIVE = 48;

    static final int END = 0x7F;
    static final int FIELD_END = 0x1E;
    static final int ESCAPE = 0x1F;

    /** Raw byte -> code sent after ESCAPE; -1 for a byte sent as is (all bytes >= 0x80 too). */
    private static final int[] escapeCodes = new int[128];
    /** Code after ESCAPE -> raw byte. */
    private static final int[] rawBytes = new int[16];

    static {
        java.util.Arrays.fill(escapeCodes, -1);
        java.util.Arrays.fill(rawBytes, -1);
        int[][] pairs = {{0x7F, 1}, {0x1E, 2}, {0x1F, 3}, {0x00, 4}, {0x0A, 5}, {0x0D, 6},
                {'"', 7}, {'\\', 8}, {'!', 9}, {0x19, 11}};
        for (int[] pair : pairs) {
            escapeCodes[pair[0]] = pair[1];
            rawBytes[pair[1]] = pair[0];
        }
    }

    private Wire() {
    }

    static void writeEscaped(ByteArrayOutputStream out, int b) {
        b &= 0xFF;
        if (b < 0x80 && escapeCodes[b] != -1) {
            out.write(ESCAPE);
            out.write(escapeCodes[b]);
        } else {
            out.write(b);
        }
    }

    /** An ESCAPE before an unknown code, or at the end, is kept as it is. */
    static byte[] unescape(byte[] in, int from, int to) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(to - from);
        for (int i = from; i < to; i++) {
            int b = in[i] & 0xFF;
            if (b == ESCAPE && i + 1 < to && in[i + 1] >= 0 && in[i + 1] < rawBytes.length && rawBytes[in[i + 1]] != -1) {
                out.write(rawBytes[in[++i]]);
            } else {
                out.write(b);
            }
        }
        return out.toByteArray();
    }

    /**
     * 0..127 is one byte. A larger value takes its low 2, 3 or 4 bytes (4 when negative), cut
     * MSB-first into one 7-bit group more than bytes, the last group padded on the right; e.g. 200
     * gives the groups 0, 50, 0. Each group is escaped on its own.
     */
    static void writeVarint(ByteArrayOutputStream out, int value) {
        if ((value & 0xFFFFFF80) == 0) {
            writeEscaped(out, value);
            return;
        }
        int bytes = (value & 0xFF000000) != 0 ? 4 : (value & 0x00FF0000) != 0 ? 3 : 2;
        long bits = (value & ((1L << (8 * bytes)) - 1)) << (7 - bytes);
        for (int group = bytes; group >= 0; group--) {
            writeEscaped(out, (int) (bits >>> (7 * group)) & 0x7F);
        }
    }

    /** Takes the unescaped groups. */
    static int readVarint(byte[] groups) {
        if (groups.length == 1) {
            return groups[0];
        }
        long bits = 0;
        for (byte group : groups) {
            bits = (bits << 7) | (group & 0x7F);
        }
        return (int) (bits >>> (7 * groups.length - 8 * (groups.length - 1)));
    }

    /**
     * Splits a frame payload or request body into messages at each 0x7F. A message with a field
     * that lacks its 0x1E is dropped, as the clients do.
     */
    static List<Message> parse(byte[] body) {
        List<Message> messages = new ArrayList<>();
        int start = 0;
        for (int i = 0; i < body.length; i++) {
            if (body[i] != END) {
                continue;
            }
            if (i > start) {
                Message message = Message.parse(body, start, i);
                if (message != null) {
                    messages.add(message);
                }
            }
            start = i + 1;
        }
        return messages;
    }

    /** One received message: its operation and its fields in arrival order, unescaped. */
    static final class Message {
        final int op;
        final List<Integer> codes = new ArrayList<>();
        final List<byte[]> values = new ArrayList<>();

        private Message(int op) {
            this.op = op;
        }

        static Message parse(byte[] b, int from, int to) {
            Message message = new Message(b[from]);
            int i = from + 1;
            while (i < to) {
                int end = i + 1;
                while (end < to && b[end] != FIELD_END) {
                    end++;
                }
                if (end == to) {
                    return null;
                }
                message.codes.add((int) b[i]);
                message.values.add(unescape(b, i + 1, end));
                i = end + 1;
            }
            return message;
        }

        byte[] bytes(int code) {
            int i = codes.indexOf(code);
            return i < 0 ? null : values.get(i);
        }

        String string(int code) {
            byte[] value = bytes(code);
            return value == null ? null : new String(value, StandardCharsets.UTF_8);
        }

        Integer number(int code) {
            byte[] value = bytes(code);
            return value == null || value.length == 0 ? null : readVarint(value);
        }

        /** The values of a header that may repeat, such as the v5 field names and data. */
        List<String> strings(int code) {
            List<String> list = new ArrayList<>();
            for (int i = 0; i < codes.size(); i++) {
                if (codes.get(i) == code) {
                    list.add(new String(values.get(i), StandardCharsets.UTF_8));
                }
            }
            return list;
        }
    }

    /** Builds one message to send. A null value leaves its field out. */
    static final class Out {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Out(int op) {
            out.write(op);
        }

        Out bytes(int code, byte[] value) {
            if (value != null) {
                out.write(code);
                for (byte b : value) {
                    writeEscaped(out, b);
                }
                out.write(FIELD_END);
            }
            return this;
        }

        Out string(int code, String value) {
            return bytes(code, value == null ? null : value.getBytes(StandardCharsets.UTF_8));
        }

        Out number(int code, Integer value) {
            if (value != null) {
                out.write(code);
                writeVarint(out, value);
                out.write(FIELD_END);
            }
            return this;
        }

        byte[] end() {
            out.write(END);
            return out.toByteArray();
        }
    }
}
