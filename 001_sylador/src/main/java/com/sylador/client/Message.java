/*
 * Defines the command object posted to a connection's event loop and a Factory of helpers around
 * it. Each Operation uses a different subset of fields: the matching constructor fills that subset
 * and leaves the rest null or zero. Only getters follow, so a Message is not changed after
 * construction. Factory builds common messages, opens plain or TLS sockets with bounded name
 * resolution and connect time, and finds the payload of one complete WebSocket frame inside a
 * MessageBuffer.
 */
package com.sylador.client;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class Message {

    private Operation operation;

    private String connectionUuid;
    private String disconnectReason;
    private String info;

    private OperationRequest payload;
    private SylaDorMessage migratoryMessage;
    private ReaderThread reader;

    private List<String> subjects;
    private int history;
    private int epoch;
    private int seq;

    /**
     * Opaque value carried through unchanged; KeepAliveManager passes its verbose log object here.
     */
    private Object context;

    public Message(Operation operation, Object context) {
        this.operation = operation;
        this.context = context;
    }

    public Message(Operation operation, String info, Object context) {
        this.operation = operation;
        this.info = info;
        this.context = context;
    }

    public Message(Operation operation, String connectionUuid, String disconnectReason, Object context) {
        this.operation = operation;
        this.connectionUuid = connectionUuid;
        this.disconnectReason = disconnectReason;
        this.context = context;
    }

    public Message(Operation operation, List<String> subjects, int history, Object context) {
        this.operation = operation;
        this.subjects = subjects;
        this.history = history;
        this.context = context;
    }

    public Message(Operation operation, String subject, int epoch, int seq, Object context) {
        this.operation = operation;
        // The single subject is wrapped in an immutable one-element list, so getSubjects works the
        // same way for both subscribe forms.
        this.subjects = Collections.singletonList(subject);
        this.epoch = epoch;
        this.seq = seq;
        this.context = context;
    }

    public Message(Operation operation, OperationRequest payload, ReaderThread reader, Object context) {
        this.operation = operation;
        this.payload = payload;
        this.reader = reader;
        this.context = context;
    }

    public Message(Operation operation, SylaDorMessage migratoryMessage, Object context) {
        this.operation = operation;
        this.migratoryMessage = migratoryMessage;
        this.context = context;
    }

    public final Operation getOperation() {
        return operation;
    }

    public final OperationRequest getPayload() {
        return payload;
    }

    public final SylaDorMessage getMigratoryMessage() {
        return migratoryMessage;
    }

    public final String getInfo() {
        return info;
    }

    public final String getUuid() {
        return connectionUuid;
    }

    public final String getDisconnectReason() {
        return disconnectReason;
    }

    public final List<String> getSubjects() {
        return subjects;
    }

    public final ReaderThread getReader() {
        return reader;
    }

    public final int getHistory() {
        return history;
    }

    public final int getEpoch() {
        return epoch;
    }

    public final int getSeq() {
        return seq;
    }

    public final Object getContext() {
        return context;
    }

    /**
     * Short keys keep log lines compact; epoch and seq are not printed.
     */
    public final String toString() {
        StringBuilder builder;
        (builder = new StringBuilder()).append("CM=[o=").append(this.operation)
                .append(",i=").append(this.info)
                .append(",uuid=").append(this.connectionUuid)
                .append(",dR=").append(this.disconnectReason)
                .append(",m=").append(this.payload)
                .append(",mdsM=").append(this.migratoryMessage)
                .append(",r").append(this.reader)
                .append(",hi").append(this.history)
                .append(",ctx=").append(this.context)
                .append(",s=").append(this.subjects != null ? Arrays.toString(this.subjects.toArray()) : "null")
                .append("]");

        return builder.toString();
    }

    public enum Operation {
        CONNECT, DISPOSE, RESUME, PAUSE, SUBSCRIBE, SUBSCRIBE_FROM_OFFSET, UNSUBSCRIBE, DISCONNECT, SEND_RESET_PING, RECONNECT, SERVER_MESSAGE, PUBLISH, SERVER_PING, RENEW_ENTITLEMENT_TOKEN
    }

    public static class Factory implements Marker {

        public static Message subscribe(List<String> subjects, int history, Object reference) {
            return new Message(Operation.SUBSCRIBE, subjects, history, reference);
        }

        public static Message dispose(Object context) {
            return new Message(Operation.DISPOSE, context);
        }

        public static Message disconnect(String uuid, String disconnectReason, Object context) {
            return new Message(Operation.DISCONNECT, uuid, disconnectReason, context);
        }

        public static Message serverPing(Object context) {
            return new Message(Operation.SERVER_PING, context);
        }

        public static Socket openSocket(String host, int port, boolean encryption, int socketTimeoutSeconds, int sslHandshakeTimeoutSeconds) throws IOException, NoSuchAlgorithmException, KeyManagementException {
            final InetAddress addr;
            // Name resolution is capped at about one second, and a null result becomes an
            // IOException that names the host.
            if ((addr = resolveHost(host)) == null) {
                throw new IOException(new StringBuilder("unable to resolve the host=").append(host)
                        .toString());
            }

            final InetSocketAddress address;
            address = new InetSocketAddress(addr, port);

            final Socket socket;
            if (encryption) {
                SSLSocketFactory socketFactory = null;

                try {
                    Class<?> sslCertificateSocketFactory;
                    Method getDefault;
                    // Tries Android's SSLCertificateSocketFactory.getDefault(int), which takes the
                    // handshake timeout in milliseconds; off Android the class is missing and the
                    // exception is swallowed.
                    socketFactory = (SSLSocketFactory) (getDefault = (sslCertificateSocketFactory = Class.forName(
                            "android.net.SSLCertificateSocketFactory", true,
                            Thread.currentThread().getContextClassLoader())).getMethod("getDefault", Integer.TYPE))
                            .invoke(sslCertificateSocketFactory, sslHandshakeTimeoutSeconds * 1000);
                } catch (Exception ignored) {
                }

                if (socketFactory == null) {
                    // Falls back to the JVM's default factory, for which no handshake timeout is
                    // set here.
                    socketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
                }

                final SSLSocket sslSocket;
                String[] protocols = (sslSocket = (SSLSocket) socketFactory.createSocket()).getEnabledProtocols();
                Set<String> enabledProtocols = new HashSet<>();

                // Keeps every protocol the socket enables except SSLv3 and the SSLv2Hello
                // pseudo-protocol.
                for (String protocol : protocols) {
                    if (!protocol.equals("SSLv3") && !protocol.equals("SSLv2Hello")) {
                        enabledProtocols.add(protocol);
                    }
                }

                sslSocket.setEnabledProtocols(enabledProtocols.toArray(new String[0]));
                SSLParameters params = sslSocket.getSSLParameters();
                // HTTPS endpoint identification makes the TLS handshake check the certificate's
                // identity against the peer host.
                params.setEndpointIdentificationAlgorithm("HTTPS");
                sslSocket.setSSLParameters(params);
                // The timeout is converted to ms; 0 seconds means waiting indefinitely, because
                // Socket.connect treats 0 that way.
                sslSocket.connect(address, socketTimeoutSeconds * 1000);
                socket = sslSocket;
            } else {
                socket = new Socket();
                socket.connect(address, socketTimeoutSeconds * 1000);
            }

            return socket;
        }

        private static InetAddress resolveHost(String host) {
            InetAddress addr = null;

            try {
                // The lookup runs on its own thread so that join(1000) can cap the wait. If it has
                // not finished, whatever the resolver holds is returned and the thread is left
                // running; exceptions give null.
                AddressResolver resolver = new AddressResolver(host);
                Thread thread;
                (thread = new Thread(resolver, "Resolver")).start();
                thread.join(1000);
                addr = resolver.getResolvedAddress();
            } catch (Exception ignored) {
            }

            return addr;
        }

        /**
         * Returns the payload's start and exclusive end offsets for one complete frame that begins
         * at position. It returns (-1, -1) when the buffer holds no full frame yet or the header
         * is not accepted.
         */
        public static ByteRange parseFrame(MessageBuffer buffer, int position) {
            ByteRange invalid = new ByteRange(-1, -1);

            if (position == buffer.getLimit()) {
                return invalid;
            }

            int pos = position;
            int webSocketDataLength = 0;
            int sizeBytesLength = 0;
            int bufferSizeToParse;

            if ((bufferSizeToParse = buffer.getLimit() - pos) < 2) {
                return invalid;
            }

            byte headerByte;
            byte fin = (byte) ((headerByte = buffer.getByteAt(pos)) >> 7 & 0x01);
            byte rsv1 = (byte) (headerByte & 0x40);
            byte rsv2 = (byte) (headerByte & 0x20);
            byte rsv3 = (byte) (headerByte & 0x10);

            // Only frames with FIN set and all RSV bits clear are accepted, so fragments and
            // extension bits give the invalid range; the opcode is not examined.
            if (fin == 1 && rsv1 == 0 && rsv2 == 0 && rsv3 == 0) {
                pos++;

                byte payloadLen;

                // The low seven bits of the second byte hold the length, and masking with 0x7F
                // drops the mask bit. Example: 0x81 0x05 at position 0 gives length 5, needs 7
                // bytes and returns (2, 7).
                if ((payloadLen = (byte) ((headerByte = buffer.getByteAt(pos)) & 0x7F)) < 126) {
                    webSocketDataLength = payloadLen;
                }
                else if (payloadLen == 126) {
                    // 126 means a 16-bit length follows: 0x81 0x7E 0x01 0x00 gives 256, needs 260
                    // bytes and returns (4, 260).
                    sizeBytesLength = 2;

                    if (bufferSizeToParse < 4) {
                        return invalid;
                    }

                    byte[] lengthBytes = new byte[sizeBytesLength];
                    buffer.readBytesAt(pos + 1, lengthBytes);
                    webSocketDataLength = readLength(lengthBytes);
                    pos += 2;
                } else if (payloadLen == 127) {
                    // 127 means a 64-bit length follows in the next eight bytes.
                    sizeBytesLength = 8;

                    if (bufferSizeToParse < 10) {
                        return invalid;
                    }

                    byte[] lengthBytes = new byte[sizeBytesLength];
                    buffer.readBytesAt(pos + 1, lengthBytes);
                    webSocketDataLength = readLength(lengthBytes);
                    pos += 8;
                }

                // The long literal keeps the sum from overflowing int; a frame that is still
                // arriving returns invalid.
                if (bufferSizeToParse < 2L + sizeBytesLength + webSocketDataLength) {
                    return invalid;
                }

                // Steps past the last header byte to the first payload byte.
                pos++;
                return new ByteRange(pos, pos + webSocketDataLength);
            }

            return invalid;
        }

        /**
         * Decodes big-endian lengths. For eight bytes, only the low four are used and the top bit
         * of byte 4 is cleared, so the result stays a non-negative int: 00 00 00 00 00 01 00 00
         * gives 65536.
         */
        private static int readLength(byte[] data) {

            if (data.length == 2) {
                return (((data[0] & 0xFF) << 8) | ((data[1] & 0xFF)));
            } else {
                return (((data[4] & 0x7F) << 24) | ((data[5] & 0xFF) << 16) |
                        ((data[6] & 0xFF) << 8) | ((data[7] & 0xFF)));
            }
        }
    }
}
