/*
 * Builds a SylaDorMessage with all header fields at once; the superclass takes QoS before the
 * retained flag. Type, compression and latency are assigned after super, and seq and epoch remain
 * settable.
 */
package com.sylador.client;

public final class PublishedMessage extends SylaDorMessage {

    public PublishedMessage(String subject, byte[] content, String closure, boolean retained, MessageType messageType, QoS qos, String replySubject, CompressionAlgorithm compressed, int latency) {
        super(subject, content, closure, qos, retained, replySubject);
        this.messageType = messageType;
        compressionAlgorithm = compressed;
        this.latency = latency;
    }

    public final void setSeq(int seq) {
        this.seq = seq;
    }

    public final void setEpoch(int epoch) {
        this.epoch = epoch;
    }

}
