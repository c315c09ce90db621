/*
 * Serializes client requests (subscribe, unsubscribe, ping, publish and publish acknowledgement)
 * into a ResizableBuffer using the shared BinaryProtocol codes. Each message is an operation byte,
 * then fields made of a header byte, a value and the field separator, and last the subscribe
 * separator, so several messages can follow each other in one buffer. Text values go through
 * FrameCodec.escape and numbers through encodeVarint, which escapes its own output. Every message
 * also carries the transport encoding held in the static transport field, which all callers share.
 */
package com.sylador.client;

import com.sylador.client.Protocol.Header;
import com.sylador.client.Protocol.Operation;
import com.sylador.client.Protocol.TransportType;

import static com.sylador.client.SubjectCache.CacheStatus.*;

public final class MessageWriter {

    private static final MessageWriter INSTANCE = new MessageWriter();

    private static final Protocol protocol;
    private static final FrameCodec codec;
    /**
     * Not final: useWebSocket switches it for every later message from every caller, and nothing
     * here switches it back.
     */
    private static TransportType transport;

    static {
        protocol = BinaryProtocol.getInstance();
        codec = FrameCodec.getInstance();
        transport = TransportType.SOCKET_STREAM;
    }

    private MessageWriter() {}

    public static MessageWriter getInstance() {
        return INSTANCE;
    }

    public static void useWebSocket() {
        transport = TransportType.WEB_SOCKET;
    }

    /**
     * The value is written exactly as given, so escaping is up to the caller; the separator closes
     * each field.
     */
    private static void writeField(ResizableBuffer frame, byte header,
            byte[] message) {
        frame.writeByte(header);
        frame.writeBytes(message);
        frame.writeByte(protocol.getFieldSeparator());
    }

    /**
     * Writes one subscribe frame. A sessionId below zero leaves out SESSION_ID.
     */
    public final void writeSubscribe(ResizableBuffer frame, SubjectCache subject, 
        int sessionId, String entitlementToken, byte[] sessionType,
        byte[] userAgent, boolean pushNotification, int version, 
        boolean publishSample, String externalToken) {

        frame.writeByte(protocol.encodeOperation(Operation.SUBSCRIBE));

        if (entitlementToken != null  ) {
            // The token is escaped because it is free text.
            writeField(frame, protocol.encodeHeader(Header.ENTITLEMENT_TOKEN),
            codec.escape(entitlementToken.getBytes()));
        }
        // sessionType and userAgent are written without escaping, so they must already be in wire
        // form.
        if (sessionType != null) {
            writeField(frame, protocol.encodeHeader(Header.SESSION_TYPE), 
                sessionType);
        }
        if (userAgent != null) {
            writeField(frame, protocol.encodeHeader(Header.USER_AGENT), 
                userAgent);
        }
        writeField(frame, protocol.encodeHeader(Header.SUBJECT), 
            codec.escape(subject.getSubject().getBytes()));
        // SESSION_ID is sent only for ids of zero or more.
        if (sessionId >= 0) {
            writeField(frame, protocol.encodeHeader(Header.SESSION_ID),
                codec.encodeVarint(sessionId));
        }

        // The cache status decides what resume information goes out: full sends the conflation
        // level, partial sends the history count, and recovering sends the epoch plus the sequence
        // after the last one held (seq + 1). Any other status adds none of these.
        switch (subject.updateCacheStatus()) {
            case STATUS_FULL: {
                writeField(frame, protocol.encodeHeader(Header.CONFLATION_TIME),
                        codec.encodeVarint(subject.getConflationLevel()));
                break;
            }
            case STATUS_PARTIAL: {
                writeField(frame, protocol.encodeHeader(Header.HISTORICAL_MESSAGES),
                    codec.encodeVarint(subject.getHistory()));
                break;
            }
            case STATUS_RECOVERING: {
                writeField(frame, protocol.encodeHeader(Header.SEQ_ID),
                        codec.encodeVarint(subject.getEpoch()));
                writeField(frame, protocol.encodeHeader(Header.SEQ),
                        codec.encodeVarint(subject.getSeq() + 1));
                break;
            }
        }
        
        if (pushNotification) {
            // The push-notification flag is sent as the escaped one-character value "p".
            writeField(frame, protocol.encodeHeader(Header.PUSH_NOTIFICATION),
                codec.escape("p".getBytes()));
        }

        if (publishSample) {
            // The sample request is sent as the varint 1, a single byte unless 1 has an escape
            // code.
            writeField(frame, protocol.encodeHeader(Header.PUBLISH_SAMPLE),
                codec.encodeVarint(1));
        }

        if (externalToken != null) {
            writeField(frame, protocol.encodeHeader(Header.EXTERNAL_TOKEN),
                codec.escape(externalToken.getBytes()));
        }

        // ENCODING and VERSION always come last, just before the separator, whatever optional
        // fields came earlier.
        writeField(frame, protocol.encodeHeader(Header.ENCODING), 
        transport.getBytes());

        writeField(frame, protocol.encodeHeader(Header.VERSION), 
        codec.encodeVarint(version));
        
        // The subscribe separator ends the message, so another message can follow in the same
        // buffer.
        frame.writeByte(protocol.getSubscribeSeparator());
    }

    public final void writeUnsubscribe(ResizableBuffer frame, int sessionId, 
        SubjectCache subject) {

        frame.writeByte(protocol.encodeOperation(Operation.UNSUBSCRIBE));

        writeField(frame, protocol.encodeHeader(Header.SUBJECT), 
        codec.escape(subject.getSubject().getBytes()));

        // CONFLATION_TIME is sent only for subjects that report conflation.
        if (subject.hasConflation()) {
            writeField(frame, protocol.encodeHeader(Header.CONFLATION_TIME), 
            codec.encodeVarint(subject.getConflationLevel()));
        }
        if (sessionId >= 0) {
            writeField(frame, protocol.encodeHeader(Header.SESSION_ID),
            codec.encodeVarint(sessionId));
        }
        writeField(frame, protocol.encodeHeader(Header.ENCODING), 
        transport.getBytes());
        // Like every writer here, this one finishes with the subscribe separator after the
        // ENCODING field.
        frame.writeByte(protocol.getSubscribeSeparator());
    }

    public final void writePing(ResizableBuffer frame, int sessionId) {
        // A ping holds only the optional session id and the transport encoding.
        frame.writeByte(protocol.encodeOperation(Operation.PING));
        if (sessionId >= 0) {
            writeField(frame, protocol.encodeHeader(Header.SESSION_ID),
                codec.encodeVarint(sessionId));
        }
        writeField(frame, protocol.encodeHeader(Header.ENCODING), 
        transport.getBytes());
        frame.writeByte(protocol.getSubscribeSeparator());        
    }

    public final void writePublish(ResizableBuffer frame, 
            SylaDorMessage message, int sessionId, boolean timestamp) {

        // Client publishes use CLIENT_PUBLISH, not PUBLISH.
        frame.writeByte(protocol.encodeOperation(Operation.CLIENT_PUBLISH));

        writeField(frame, protocol.encodeHeader(Header.SUBJECT), 
                codec.escape(message.getSubject().getBytes()));
    
        writeField(frame, protocol.encodeHeader(Header.DATA), 
                codec.escape(message.getContent().getBytes()));
    
        if (message.getReplyToSubject() != null) {
            writeField(frame, protocol.encodeHeader(Header.REPLY_SUBJECT), 
                codec.escape(message.getReplyToSubject().getBytes()));
        }
        // An empty closure is skipped just like a null one.
        if (message.getClosure() != null && message.getClosure().length() > 0) {
            writeField(frame, protocol.encodeHeader(Header.CLOSURE), 
                codec.escape(message.getClosure().getBytes()));
        }
        if (message.getFields() != null && message.getFields().size() > 0) {
            for (SylaDorField field : message.getFields()) {
                // A pair with a null or empty name or value is skipped as a whole, so each
                // FIELD_NAME is always directly followed by its FIELD_DATA.
                if (field.getName() != null && field.getName().length() > 0 
                    && field.getValue() != null 
                    && field.getValue().length() > 0) 
                {
                    writeField(frame, protocol.encodeHeader(Header.FIELD_NAME), 
                        codec.escape(field.getName().getBytes()));
                    writeField(frame, protocol.encodeHeader(Header.FIELD_DATA), 
                        codec.escape(field.getValue().getBytes()));
                }
            }
        }
        if (timestamp) {
            // Only the low 24 bits of the millisecond clock are sent, so the value wraps every
            // 16777216 ms (about 4.7 hours); as a non-negative value below 2^24 it never needs
            // more than four groups.
            writeField(frame, protocol.encodeHeader(Header.TIMESTAMP), 
            codec.encodeVarint((int) (System.currentTimeMillis() & 0xFFFFFFL)));
        }
        if (sessionId >= 0) {
            writeField(frame, protocol.encodeHeader(Header.SESSION_ID),
            codec.encodeVarint(sessionId));
        }
        writeField(frame, protocol.encodeHeader(Header.ENCODING), 
        transport.getBytes());
        frame.writeByte(protocol.getSubscribeSeparator());        
    }

    public final void writePublishAck(ResizableBuffer frame, String subject, int seq,
            int epoch, int sessionId, Integer timestamp) {

        // Acknowledges a publish by subject, sequence and epoch (SEQ and SEQ_ID).
        frame.writeByte(protocol.encodeOperation(Operation.PUBLISH_ACK));

        writeField(frame, protocol.encodeHeader(Header.SUBJECT), 
        codec.escape(subject.getBytes()));
        writeField(frame, protocol.encodeHeader(Header.SEQ), 
        codec.encodeVarint(seq));
        writeField(frame, protocol.encodeHeader(Header.SEQ_ID), 
        codec.encodeVarint(epoch));
        // Written even when sessionId is negative, unlike in the other writers; -1 encodes as
        // five groups.
        writeField(frame, protocol.encodeHeader(Header.SESSION_ID), 
        codec.encodeVarint(sessionId));

        // The sample timestamp is sent only when one is given; a non-null Integer is unboxed for
        // encodeVarint.
        if (timestamp != null) {
            writeField(frame, protocol.encodeHeader(Header.PUBLISH_SAMPLE_TIMESTAMP), 
            codec.encodeVarint(timestamp));
        }

        // Closes the acknowledgement the same way as the other messages: ENCODING, then the
        // separator.
        writeField(frame, protocol.encodeHeader(Header.ENCODING), 
        transport.getBytes());
        frame.writeByte(protocol.getSubscribeSeparator());
    }
}
