/*
 * Serializable message value. The subject, payload, optional closure and reply subject, QoS and
 * retained flag are fixed at construction. Sequence, epoch, latency and message type can be set
 * only by this package or by subclasses. Compression is tracked as a chosen algorithm plus an
 * optional cached compressed payload. Changing the choice through setCompressed or
 * setCompressionAlgorithm discards that cache so it cannot go stale. The QoS and
 * CompressionAlgorithm codes are the bytes that SylaDorKafkaUtils writes into record headers.
 */
package com.sylador.client;

import java.io.Serializable;

public class SylaDorMessage implements Serializable {

    private final String subject;
    private final byte[] content;
    private final String closure;
    private final String replySubject;
    private final QoS qos;
    private boolean retained;

    /**
     * seq, epoch and latency start at 0. They are written only by package code or subclasses; this
     * class just reads them.
     */
    protected int seq;
    protected int epoch;
    protected CompressionAlgorithm compressionAlgorithm = CompressionAlgorithm.NONE;
    /**
     * Defaults to UPDATE, and no public setter exists.
     */
    protected MessageType messageType = MessageType.UPDATE;
    protected int latency;

    /**
     * Payload in compressed form; null means none is held. Every change of algorithm resets it.
     */
    private byte[] compressedContent;

    public SylaDorMessage(String subject, byte[] content) {
        this(subject, content, null);
    }

    public SylaDorMessage(String subject, byte[] content, String closure) {
        // Defaults are GUARANTEED QoS, retained true and no reply subject.
        this(subject, content, closure, QoS.GUARANTEED, true, null);
    }

    public SylaDorMessage(String subject, byte[] content, String closure, QoS qos, boolean retained) {
        this(subject, content, closure, qos, retained, null);
    }

    public SylaDorMessage(String subject, byte[] content, String closure, QoS qos, boolean retained, String replySubject) {
        this.subject = subject;
        // The array is stored by reference, so later changes to it by the caller alter the
        // message.
        this.content = content;
        this.closure = closure;
        this.qos = qos;
        this.retained = retained;
        this.replySubject = replySubject;
    }

    public String getSubject() {
        return subject;
    }

    public byte[] getContent() {
        return content;
    }

    public String getClosure() {
        return closure;
    }

    public boolean isRetained() {
        return retained;
    }

    public String getReplySubject() {
        return replySubject;
    }

    public QoS getQos() {
        return qos;
    }

    public MessageType getMessageType() {
        return messageType;
    }

    public void setCompressed(boolean compressed) {
        if (compressed) {
            // Keeps ZLIB_BINARY if it is already chosen, otherwise picks ZLIB_BASE64. For example,
            // NONE becomes ZLIB_BASE64, and ZLIB_BINARY stays ZLIB_BINARY.
            if (this.compressionAlgorithm != CompressionAlgorithm.ZLIB_BINARY) {
                this.compressionAlgorithm = CompressionAlgorithm.ZLIB_BASE64;
            }
        } else {
            this.compressionAlgorithm = CompressionAlgorithm.NONE;
        }
        // Cleared in both branches, even when the algorithm does not change.
        this.compressedContent = null;
    }

    public boolean isCompressed() {
        // True for both ZLIB variants.
        if (this.compressionAlgorithm != CompressionAlgorithm.NONE) {
            return true;
        }
        return false;
    }

    public void setCompressionAlgorithm(CompressionAlgorithm algorithm) {
        this.compressionAlgorithm = algorithm;
        this.compressedContent = null;
    }

    public CompressionAlgorithm getCompressionAlgorithm() {
        return this.compressionAlgorithm;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        sb.append("subject=").append(subject == null ? "null" : subject);
        // Content is decoded with the platform default charset, so binary payloads may print as
        // unreadable text.
        sb.append(", content=").append(content == null ? "null" : new String(content));
        sb.append(", replySubject=").append(replySubject == null ? "null" : replySubject);
        sb.append(", closure=").append(closure == null ? "null" : closure);
        sb.append(", retained=").append(retained);
        sb.append("").append(qos);
        sb.append(", messageType=").append(messageType);
        sb.append(", seq=").append(seq);
        sb.append(", epoch=").append(epoch);
        sb.append(", compressed=").append(compressionAlgorithm);
        sb.append("]");
        return sb.toString();
    }

    public int getLatency() {
        return latency;
    }

    /**
     * An enum that represents the QoS used to deliver the messages.
     */
    public enum QoS {
        /**
         * These codes match the single QoS byte written by SylaDorKafkaUtils.addRecordMetadata.
         */
        STANDARD(0),
        GUARANTEED(1);

        QoS(int code) {
            this.code = code;
        }

        public final int code() {
            return code;
        }

        private final int code;
    }

    /**
     * An enum that represents the type of message.
     */
    public enum MessageType {
        /**
         * A snapshot message of a given subject.
         */
        SNAPSHOT(0),
        /**
         * An update message of a given subject.
         */
        UPDATE(1),
        /**
         * An update message which was recovered.
         */
        RECOVERED(1),
        /**
         * A historical update message.
         */
        HISTORICAL(1);

        /**
         * UPDATE, RECOVERED and HISTORICAL all pass 1, so code() cannot tell them apart; only
         * SNAPSHOT yields 0.
         */
        MessageType(int code) {
            this.code = code;
        }

        public final int code() {
            return code;
        }

        private final int code;
    }

    /**
     * An enum that represents the algorithm used for the compression of the messages.
     */
    public enum CompressionAlgorithm {
        /**
         * Compared against the first byte of the Kafka compression header when records are read.
         */
        NONE(0),
        ZLIB_BASE64(1),
        ZLIB_BINARY(2);

        CompressionAlgorithm(int code) {
            this.code = code;
        }

        public final int code() {
            return code;
        }

        private final int code;
    }

    /**
     * The sequence number of the message.
     */
    public int getSeq() {
        return seq;
    }

    /**
     * The epoch of the message.
     */
    public int getEpoch() {
        return epoch;
    }

    public void setCompressedContent(byte[] compressedContent) {
        this.compressedContent = compressedContent;
    }

    public byte[] getCompressedContent() {
        return compressedContent;
    }
}
