/*
 * Builds the byte form of client requests into a MessageBuffer supplied by the caller. Each write
 * method emits an operation code, then fields made of a header code, a value and byte 30, then
 * byte 127 to end the message, and it always finishes with the ENCODING field for the transport
 * chosen at construction. Codes and escaping come from the shared BinaryProtocol and MessageCodec
 * instances. Publishing may deflate the content first, and compress and decompress reuse this
 * encoder's accumulator and byte array, clearing the accumulator on each call, so calls on one
 * instance must not overlap.
 */
package com.sylador.client;

import java.util.Arrays;
import java.util.Base64;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import com.sylador.client.SylaDorMessage.CompressionAlgorithm;
import com.sylador.client.SylaDorMessage.QoS;
import com.sylador.client.ProtocolBase.Header;
import com.sylador.client.ProtocolBase.Operation;
import com.sylador.client.ProtocolBase.Transport;

/**
 * Encodes client requests and compresses or decompresses message content
 */
public final class MessageEncoder {
    
    private final static ProtocolBase protocol = BinaryProtocol.getInstance();
    private final static MessageCodec codec = MessageCodec.getInstance();

    /**
     * Its cached varint ordinal is the value of the ENCODING field that ends every request.
     */
    private final Transport encoding;

    /**
     * Scratch space for compress and decompress: buffer receives each deflate or inflate chunk and
     * the accumulator collects the chunks. Both are reused on every call and never returned.
     */
    private MessageBuffer accumulator;
    private byte[] buffer;


    public MessageEncoder() {
        this(Transport.WEB_SOCKET);
    }
    
    public MessageEncoder(Transport transport) {
        this.encoding = transport;
        this.accumulator = new MessageBuffer(131072);
        this.buffer = new byte[131072];
    }

    /**
     * Optional fields are written only when their argument is non-null, so a null entitlement
     * token, session type, user agent or external token leaves that field out. VERSION and
     * ENCODING are always sent.
     */
    public final void writeConnect(MessageBuffer buffer, String entitlementInfo, byte[] sessionType, byte[] userAgent, boolean pushNotification, int version, String externalToken, int monotonicId) {
        buffer.writeByte(protocol.operationCode(Operation.CONNECT));
        if (entitlementInfo != null) {
            writeField(buffer, protocol.headerCode(Header.ENTITLEMENT_TOKEN), codec.escape(entitlementInfo.getBytes()));
        }
        if (sessionType != null) {
            // sessionType and userAgent are written as passed, without codec.escape, unlike the
            // string fields.
            writeField(buffer, protocol.headerCode(Header.SESSION_TYPE), sessionType);
        }
        if (userAgent != null) {
            writeField(buffer, protocol.headerCode(Header.USER_AGENT), userAgent);
        }
        if (externalToken != null) {
            // MONOTONIC_ID is sent only together with an external token, never on its own.
            writeField(buffer, protocol.headerCode(Header.EXTERNAL_TOKEN), codec.escape(externalToken.getBytes()));
            writeField(buffer, protocol.headerCode(Header.MONOTONIC_ID), codec.encodeVarint(monotonicId));
        }
        if (pushNotification) {
            writeField(buffer, protocol.headerCode(Header.PUSH_NOTIFICATION), codec.escape("p".getBytes()));
        }
        writeField(buffer, protocol.headerCode(Header.VERSION), codec.encodeVarint(version));
        writeField(buffer, protocol.headerCode(Header.ENCODING), encoding.getEncodedOrdinal());
        buffer.writeByte((byte) 127);
    }
    
    /**
     * Writes the subject, the session id when it is non-negative, and a position request chosen by
     * the subject's resolved state.
     */
    public final void writeSubscribe(MessageBuffer buffer, SubjectState subject, int sessionId) {
        buffer.writeByte(protocol.operationCode(Operation.SUBSCRIBE));
        writeField(buffer, protocol.headerCode(Header.SUBJECT), codec.escape(subject.getSubject().getBytes()));
        if (sessionId >= 0) {
            writeField(buffer, protocol.headerCode(Header.SESSION_ID), codec.encodeVarint(sessionId));
        }
        // HISTORY asks for a count of historical messages. RECOVERY sends the epoch as SEQ_ID and
        // one past the stored sequence as SEQ, so a stored seq of 41 sends 42; it then falls
        // through into default, which writes nothing. Any other state adds no position field.
        switch (subject.resolveState()) {
        case HISTORY:
            writeField(buffer, protocol.headerCode(Header.HISTORICAL_MESSAGES), codec.encodeVarint(subject.getHistory()));
            break;
        case RECOVERY:
            writeField(buffer, protocol.headerCode(Header.SEQ_ID), codec.encodeVarint(subject.getEpoch()));
            writeField(buffer, protocol.headerCode(Header.SEQ), codec.encodeVarint(subject.getSeq() + 1));
        default:
            // do nothing
        }
        writeField(buffer, protocol.headerCode(Header.ENCODING), encoding.getEncodedOrdinal());
        buffer.writeByte((byte) 127);        
    }
    
    public final void writeUnsubscribe(MessageBuffer buffer, int sessionId, SubjectState sbj) {
        // write unsubscribe
        buffer.writeByte(protocol.operationCode(Operation.UNSUBSCRIBE));
        writeField(buffer, protocol.headerCode(Header.SUBJECT), codec.escape(sbj.getSubject().getBytes()));
        if (sessionId >= 0) {
            writeField(buffer, protocol.headerCode(Header.SESSION_ID), codec.encodeVarint(sessionId));
        }
        writeField(buffer, protocol.headerCode(Header.ENCODING), encoding.getEncodedOrdinal());
        buffer.writeByte((byte) 127); // end of message
    }
    
    public final void writePing(MessageBuffer buffer, int sessionId) {
        // write ping
        buffer.writeByte(protocol.operationCode(Operation.PING));
        if (sessionId >= 0) {
            writeField(buffer, protocol.headerCode(Header.SESSION_ID), codec.encodeVarint(sessionId));
        }
        writeField(buffer, protocol.headerCode(Header.ENCODING), encoding.getEncodedOrdinal());
        buffer.writeByte((byte) 127); // end of message
    }

    public final void writeRenewEntitlementToken(MessageBuffer buffer, String token, int sessionId) {
        // write renew entitlement token
        buffer.writeByte(protocol.operationCode(Operation.RENEW_ENTITLEMENT_TOKEN));        
        if (sessionId >= 0) {
            writeField(buffer, protocol.headerCode(Header.SESSION_ID), codec.encodeVarint(sessionId));
        }
        if (token != null) {
            writeField(buffer, protocol.headerCode(Header.ENTITLEMENT_TOKEN), codec.escape(token.getBytes()));
        }
        writeField(buffer, protocol.headerCode(Header.ENCODING), encoding.getEncodedOrdinal());
        buffer.writeByte((byte) 127); // end of message
    }

    /**
     * When the message is marked compressed, DATA carries the precomputed or freshly deflated
     * bytes, but only if they are shorter than the raw content.
     */
    public final void writeClientPublish(MessageBuffer buffer, SylaDorMessage message, int sessionId, boolean timestamp) {
        buffer.writeByte(protocol.operationCode(Operation.CLIENT_PUBLISH));
        writeField(buffer, protocol.headerCode(Header.SUBJECT), codec.escape(message.getSubject().getBytes()));

        if (message.isCompressed()) {
            byte[] compressedData = message.getCompressedContent();
            // Without precomputed bytes, the content is deflated here, and Base64-encoded on top
            // when the algorithm is ZLIB_BASE64.
            if (compressedData == null) {
                compressedData = compress(message.getContent(), accumulator, this.buffer);
                if (message.getCompressionAlgorithm() == CompressionAlgorithm.ZLIB_BASE64) {
                    compressedData = Base64.getEncoder().encode(compressedData);
                }
            }
            // Compression that does not shrink the payload is dropped; for example, 10 raw bytes
            // that deflate to 18 are sent raw.
            if (compressedData.length < message.getContent().length) {
                writeField(buffer, protocol.headerCode(Header.DATA), codec.escape(compressedData));
            } else {
                writeField(buffer, protocol.headerCode(Header.DATA), codec.escape(message.getContent()));
                // Clearing the flag on the message itself makes the COMPRESSION check below skip
                // that field, so raw data is not labelled as compressed. This call must stay
                // before that check.
                message.setCompressed(false);
            }
        } else {
            writeField(buffer, protocol.headerCode(Header.DATA), codec.escape(message.getContent()));
        }
        
        if (message.getReplySubject() != null) {
            writeField(buffer, protocol.headerCode(Header.REPLY_SUBJECT), codec.escape(message.getReplySubject().getBytes()));
        }
        if (message.getClosure() != null && message.getClosure().length() > 0) {
            writeField(buffer, protocol.headerCode(Header.CLOSURE), codec.escape(message.getClosure().getBytes()));
        }
        
        if (timestamp) {
            // Only the low 24 bits of the clock are sent, which is the millisecond count modulo
            // 16777216, so the value wraps about every 4.66 hours.
            writeField(buffer, protocol.headerCode(Header.TIMESTAMP), codec.encodeVarint((int) (System.currentTimeMillis() & ((1l << 24) - 1))));
        }
        if (sessionId >= 0) {
            writeField(buffer, protocol.headerCode(Header.SESSION_ID), codec.encodeVarint(sessionId));
        }
        // Only GUARANTEED and STANDARD write a QoS field, each with its own code; any other value
        // leaves the field out.
        switch (message.getQos()) {
        case GUARANTEED:
            writeField(buffer, protocol.headerCode(Header.PUBLICATION_QOS), codec.encodeVarint(QoS.GUARANTEED.code()));
            break;
        case STANDARD:
            writeField(buffer, protocol.headerCode(Header.PUBLICATION_QOS), codec.encodeVarint(QoS.STANDARD.code()));
            break;
        default:
            break;
        }
        // PUBLICATION_RETAINED is always sent: 1 encodes as {1}, while 0 is reserved and goes out
        // as {31, 4}.
        if (message.isRetained()) {
            writeField(buffer, protocol.headerCode(Header.PUBLICATION_RETAINED), codec.encodeVarint(1));
        } else {
            writeField(buffer, protocol.headerCode(Header.PUBLICATION_RETAINED), codec.encodeVarint(0));
        }
        if (message.isCompressed()) {
            writeField(buffer, protocol.headerCode(Header.COMPRESSION), codec.encodeVarint(message.getCompressionAlgorithm().code()));
        }
        writeField(buffer, protocol.headerCode(Header.ENCODING), encoding.getEncodedOrdinal());
        buffer.writeByte((byte) 127); // end of message
    }
    
    /**
     * Callers pass values that are already escaped, because a raw 30 or 127 inside would read as
     * the end of the field or of the message.
     */
    private static void writeField(MessageBuffer buffer, byte code, byte[] field) {
        buffer.writeByte(code);
        buffer.writeBytes(field);
        buffer.writeByte((byte) 30); // end of field
    }
    
    /**
     * Uses raw deflate: nowrap set to true emits no zlib header or checksum. Output is gathered
     * chunk by chunk until finished() and then copied into a new array sized to the bytes written.
     * end() frees the native deflater state.
     */
    public static byte[] compress(byte[] input, MessageBuffer accumulator, byte[] buffer) {
        accumulator.clear();
        Deflater compresser = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
        compresser.setInput(input);
        compresser.finish();
        while (true) {
            int n = compresser.deflate(buffer);
            accumulator.writeBytesRange (buffer, 0, n);
            if (compresser.finished()) {
                break;
            }
        }
        compresser.end();
        accumulator.flip();
        return Arrays.copyOf(accumulator.getArray(), accumulator.getLimit() - accumulator.getPosition());
    }
    
    /**
     * Inflates raw-deflate input (nowrap set to true, matching compress) and returns a new array.
     * On a format error, an IllegalArgumentException, or input that runs out before the stream
     * finishes, it prints any exception and returns the input array itself.
     */
    public final byte[] decompress(byte[] input) {
        accumulator.clear();
        Inflater decompresser = null;
        try {
            decompresser = new Inflater(true);
            decompresser.setInput(input);

            while (true) {
                int n = decompresser.inflate(buffer);
                // No output while the inflater needs more input or a dictionary means the stream
                // cannot finish, so the loop stops instead of spinning.
                if (n == 0 && (decompresser.needsInput() || decompresser.needsDictionary())) {
                    break;
                }
                accumulator.writeBytesRange(buffer, 0, n);
                if (decompresser.finished()) {
                    accumulator.flip();
                    return Arrays.copyOf(accumulator.getArray(), accumulator.getLimit() - accumulator.getPosition());
                }
            }
        } catch (DataFormatException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } finally {
            if (decompresser != null) {
                // This runs on every path, including the early return, so the native inflater is
                // freed each time.
                decompresser.end();
            }
        }
        // decompression failed, return the input unchanged
        return input;
    }
}
