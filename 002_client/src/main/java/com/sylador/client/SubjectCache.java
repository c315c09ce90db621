/*
 * Keeps the delivery state of one subscribed subject: its conflation and history settings, the
 * last accepted sequence number with its epoch, and counters used during recovery.
 * ClientUtils.checkSequence reads and moves seq and epoch. markRecovery and updateCacheStatus turn
 * the counters into one of the CacheStatus codes. A static helper also reads a WebSocket frame
 * header from a ResizableBuffer and returns the payload bounds as a Span.
 */
package com.sylador.client;

public class SubjectCache {

    private String subject;
    private int conflationLevel;
    private int history;
    private int seq = 0;
    /**
     * Starts at the EPOCH_UNKNOWN sentinel, so the first checkSequence call normally sees a
     * different epoch and adopts the received sequence.
     */
    private int epoch = EPOCH_UNKNOWN;
    private boolean needsRecovery = false;
    private int recoveryCount = 0;
    /**
     * Counts setSeq calls since the last markRecovery. When it is zero, checkSequence treats a gap
     * as a sequence reset rather than lost messages.
     */
    private int messagesSinceReset = 0;
    private static final int EPOCH_UNKNOWN = 70000;
    private String recoveryStatus = "cache_ok";
    private int cacheStatus = CacheStatus.STATUS_OK;

    public SubjectCache(String subject, int conflationLevel, int history) {
        this.subject = subject;
        // Rounded down to a multiple of 100 by integer division. For example, 250 becomes 200 and
        // 99 becomes 0, which leaves hasConflation false.
        this.conflationLevel = (conflationLevel / 100) * 100;
        this.history = history;
    }

    public final int getSeq() {
        return this.seq;
    }

    /**
     * Every store counts toward messagesSinceReset, including the adoption of a new epoch in
     * checkSequence.
     */
    public final void setSeq(final int seq) {
        this.seq = seq;
        messagesSinceReset++;
    }

    public final int getEpoch() {
        return this.epoch;
    }

    public final void setEpoch(final int seqId) {
        this.epoch = seqId;
    }

    public final String getSubject() {
        return this.subject;
    }

    public final int getConflationLevel() {
        return this.conflationLevel;
    }

    public final boolean hasConflation() {
        return this.conflationLevel >= 100;
    }

    public final int getHistory() {
        return this.history;
    }

    /**
     * Always clears the message counter, but counts a consecutive recovery only once an epoch has
     * been seen.
     */
    public final void markRecovery() {
        messagesSinceReset = 0;
        if (isEpochKnown()) {
            recoveryCount++;
        }
    }

    public final void resetRecoveryCount() {
        recoveryCount = 0;
    }

    public final int getMessagesSinceReset() {
        return messagesSinceReset;
    }

    public final void setRecoveryStatus(String status) {
        this.recoveryStatus = status;
    }

    public final String getRecoveryStatus() {
        return recoveryStatus;
    }

    private boolean isEpochKnown() {
        return epoch != EPOCH_UNKNOWN;
    }

    /**
     * Decides the cache status from conflation, epoch, recovery count and history,
     * and stores it
     */
    public final int updateCacheStatus() {
        int newType = CacheStatus.STATUS_OK;

        // Conflation takes precedence over every other rule and gives FULL.
        if (hasConflation()) {
            newType = CacheStatus.STATUS_FULL;
        } else if (isEpochKnown()) {
            // With a known epoch, a recoveryCount of 0 or 1 gives RECOVERING. At 2 or more the
            // status is PARTIAL when history was requested, otherwise OK.
            if (recoveryCount >= 2) {
                if (history > 0) {
                    newType = CacheStatus.STATUS_PARTIAL;
                }
            } else {
                newType = CacheStatus.STATUS_RECOVERING;
            }
        } else {
            // No epoch seen yet: PARTIAL when history was requested, otherwise OK.
            if (history > 0) {
                newType = CacheStatus.STATUS_PARTIAL;
            }
        }

        // Every outcome except RECOVERING resets the status text and the consecutive count, so the
        // count only accumulates while the subject stays in RECOVERING.
        if ((newType == CacheStatus.STATUS_OK) ||
                (newType == CacheStatus.STATUS_PARTIAL) ||
                (newType == CacheStatus.STATUS_FULL)) {
            recoveryStatus = "cache_ok";
            recoveryCount = 0;
        }

        cacheStatus = newType;
        return newType;
    }

    public final int getCacheStatus() {
        return cacheStatus;
    }

    /**
     * Called by checkSequence when an in-order message arrives during RECOVERING.
     */
    public final void resetCacheStatus() {
        cacheStatus = CacheStatus.STATUS_OK;
    }

    @Override
    public final String toString() {
        StringBuilder subjectDescription;
        (subjectDescription = new StringBuilder(96))
                .append("[")
                .append(subject);
        subjectDescription.append(",seq:")
                .append(seq);
        subjectDescription.append(",epoch:")
                .append(epoch);
        subjectDescription.append(",history:")
                .append(history);
        subjectDescription.append(",conflation:")
                .append(conflationLevel);
        subjectDescription.append(",needsRecovery:")
                .append(needsRecovery);
        subjectDescription.append(",nrOfConsecutiveRecovery:")
                .append(recoveryCount);
        subjectDescription.append(",cacheRecoveryStatus:")
                .append(recoveryStatus);
        subjectDescription.append("]");
        return subjectDescription.toString();
    }

    public static final class CacheStatus {

        public static final int STATUS_OK = 1;
        public static final int STATUS_FULL = 2;
        public static final int STATUS_PARTIAL = 3;
        public static final int STATUS_RECOVERING = 4;
        private static final int[] VALUES = {
                STATUS_OK,
                STATUS_FULL,
                STATUS_PARTIAL,
                STATUS_RECOVERING
        };

        /**
         * Returns a clone, so callers cannot change the shared array.
         */
        public static int[] values() {
            return VALUES.clone();
        }
    }


    /**
     * Parses a WebSocket frame header at the given position and returns the payload
     * bounds, or (-1, -1) when the frame is incomplete or not supported
     */
    public static Span parseFrame(ResizableBuffer buf, int position) {
        Span invalid = new Span(-1, -1);

        // No bytes at the position, so there is nothing to parse.
        if (position == buf.limit()) {
            return invalid;
        }

        int pos = position;
        byte b;
        byte[] d;
        int webSocketDataLength = 0;
        int sizeBytesLength = 0;
        int bufferSizeToParse;
        // At least two header bytes are needed: the flags byte and the length byte.
        if ((bufferSizeToParse = buf.limit() - pos) < 2) {
            return invalid;
        }

        byte fin = (byte) ((b = buf.get(pos)) >> 7 & 1);

        byte rsv1 = (byte) (b & 0x40);

        byte rsv2 = (byte) (b & 0x20);

        byte rsv3 = (byte) (b & 0x10);

        // Only final frames with all three reserved bits clear are parsed; a fragment or a frame
        // using a reserved bit returns invalid.
        if (fin == 1
                && (rsv1 == 0)
                && (rsv2 == 0)
                && (rsv3 == 0)) {

            pos++;

            byte payloadLen;
            // The low 7 bits hold the length. Values 0 to 125 are the length itself, 126 means a
            // 2-byte length follows, and 127 means an 8-byte length follows.
            if ((payloadLen = (byte) ((b = buf.get(pos)) & 0x7f)) < 126) {
                sizeBytesLength = 0;
                webSocketDataLength = payloadLen;
            } else if (payloadLen == 126) {
                sizeBytesLength = 2;

                // The two header bytes plus two length bytes must be present; for example, 3
                // available bytes return invalid.
                if (bufferSizeToParse < 4) {
                    return invalid;
                }

                buf.readAt(pos + 1, d = new byte[2]);
                webSocketDataLength = decodeLength(d);
                pos += 2;
            } else if (payloadLen == 127) {
                sizeBytesLength = 8;

                // The two header bytes plus eight length bytes must be present before the length
                // is read.
                if (bufferSizeToParse < 10) {
                    return invalid;
                }

                buf.readAt(pos + 1, d = new byte[8]);
                webSocketDataLength = decodeLength(d);
                pos += 8;
            }

            // The whole frame must be buffered: 2 header bytes, the extended length bytes and the
            // payload. The long cast keeps the sum from overflowing. For example, a 126 header
            // with length 300 needs 2+2+300 = 304 bytes from the position.
            if (bufferSizeToParse < (long) sizeBytesLength + 2 + webSocketDataLength) {
                return invalid;
            }

            // pos is on the last header byte, so one step further is the payload start.
            pos++;

            // The bounds are payload start and start plus length. For example, position 0 with a
            // 5-byte payload gives (2, 7).
            Span res = new Span(pos, pos + webSocketDataLength);

            return res;
        }

        return invalid;
    }


    /**
     * Decodes big-endian. Two bytes give 0 to 65535. For eight bytes only the last four are used
     * and the top bit of the fifth byte is cleared, so the result is a non-negative int.
     */
    private static int decodeLength(byte[] bytes) {
        if (bytes.length == 2) {
            return ((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF);
        } else {
            return (bytes[4] & 0x7F) << 24 | (bytes[5] & 0xFF) << 16 | (bytes[6] & 0xFF) << 8 | (bytes[7] & 0xFF);
        }
    }
}
