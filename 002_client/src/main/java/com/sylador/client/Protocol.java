/*
 * Defines a wire protocol's byte vocabulary and decodes it with lookup tables. A subclass supplies
 * separators, the escape code and marker, and the mappings from Operation and Header to codes and
 * from raw bytes to escape codes. The constructor inverts these into four 128-entry tables indexed
 * by wire byte, so decoding an operation, header, header value type or escaped byte is a single
 * array read. Because the constructor calls the abstract methods, any data they read must be ready
 * before the subclass's own constructor body runs.
 */
package com.sylador.client;

import java.util.Arrays;

public abstract class Protocol {

    private final Operation[] operations;
    private final Header[] headers;
    private final byte[] unescapedBytes;
    private final int[] headerTypes;

    // ----------------------------------------------- Constructor ----------------------------------------------- //

    protected Protocol() {
        // 128 entries cover every non-negative byte, 0..127. The lookup methods below reject
        // negative codes before indexing.
        this.operations = new Operation[128];
        this.headers = new Header[128];
        this.unescapedBytes = new byte[128];
        this.headerTypes = new int[128];

        for (final Operation oper : Operation.values()) {
            // encodeOperation must give each constant a code in 0..127, since -1 would throw
            // ArrayIndexOutOfBoundsException here. If two constants share a code, the later one in
            // enum order wins.
            this.operations[this.encodeOperation(oper)] = oper;
        }

        for (final Header hdr : Header.values()) {
            this.headers[this.encodeHeader(hdr)] = hdr;
        }

        Arrays.fill(this.unescapedBytes, (byte) -1);
        // byte i runs 0..127, and the loop ends when i++ wraps 127 to -128, so each non-negative
        // byte is tried exactly once.
        for (byte i = 0; i >= 0; i++) {
            final byte code;
            // Inverts escapeByte. For BinaryProtocol, escapeByte(30) is 2, so unescapedBytes[2]
            // becomes 30. If two bytes escape to the same code, the higher byte wins.
            if ((code = this.escapeByte(i)) != -1) {
                this.unescapedBytes[code] = i;
            }
        }

        // Types are keyed by wire code, not ordinal. A code with no registered header keeps type
        // 0, the same value getHeaderType returns for negative codes.
        this.registerHeaderType(Header.SUBJECT, HeaderType.TEXT_TYPE);
        this.registerHeaderType(Header.DATA, HeaderType.TEXT_TYPE);
        this.registerHeaderType(Header.SEQ, HeaderType.NUMBER_TYPE);
        this.registerHeaderType(Header.SEQ_ID, HeaderType.NUMBER_TYPE);
        this.registerHeaderType(Header.ENCODING, HeaderType.NUMBER_TYPE);
        this.registerHeaderType(Header.SESSION_ID, HeaderType.NUMBER_TYPE);
        this.registerHeaderType(Header.DOMAIN, HeaderType.DOMAIN_TYPE);
        this.registerHeaderType(Header.CALLBACK, HeaderType.DOMAIN_TYPE);
        this.registerHeaderType(Header.IFRAME_FUNCTION, HeaderType.DOMAIN_TYPE);
        this.registerHeaderType(Header.ERROR, HeaderType.NUMBER_TYPE);
        this.registerHeaderType(Header.PUBLISH_PASSWORD, HeaderType.DOMAIN_TYPE);
        this.registerHeaderType(Header.TIMESTAMP, HeaderType.TIMESTAMP_TYPE);
        this.registerHeaderType(Header.DOUBLE_PING, HeaderType.NUMBER_TYPE);
        this.registerHeaderType(Header.SUBJECT_CACHE_END, HeaderType.TEXT_TYPE);
        this.registerHeaderType(Header.ENTITLEMENT_TOKEN, HeaderType.TEXT_TYPE);
        this.registerHeaderType(Header.ENTITLEMENT_STATUS, HeaderType.TEXT_TYPE);
        this.registerHeaderType(Header.WORKGROUP, HeaderType.NUMBER_TYPE);
        this.registerHeaderType(Header.ACK_SUBSCRIBE, HeaderType.NUMBER_TYPE);
        this.registerHeaderType(Header.ACK_UNSUBSCRIBE, HeaderType.NUMBER_TYPE);
        this.registerHeaderType(Header.ACK_PUBLISH, HeaderType.NUMBER_TYPE);
        this.registerHeaderType(Header.AGENT_NAME, HeaderType.TEXT_TYPE);
        this.registerHeaderType(Header.FIELD_NAME, HeaderType.TEXT_TYPE);
        this.registerHeaderType(Header.FIELD_DATA, HeaderType.TEXT_TYPE);
        this.registerHeaderType(Header.CONFLATION_TIME, HeaderType.NUMBER_TYPE);
        this.registerHeaderType(Header.AGENT_TYPE, HeaderType.TEXT_TYPE);
        this.registerHeaderType(Header.PUSH_NOTIFICATION, HeaderType.TEXT_TYPE);
        this.registerHeaderType(Header.MESSAGE_TYPE, HeaderType.TEXT_TYPE);
        this.registerHeaderType(Header.USER_AGENT, HeaderType.TEXT_TYPE);
        this.registerHeaderType(Header.SESSION_TYPE, HeaderType.NUMBER_TYPE);
        this.registerHeaderType(Header.SERVER_CLIENT_PING_TIME, HeaderType.NUMBER_TYPE);
        this.registerHeaderType(Header.CLOSURE, HeaderType.TEXT_TYPE);
        this.registerHeaderType(Header.GUARANTEED_DELIVERY, HeaderType.NUMBER_TYPE);
        this.registerHeaderType(Header.HISTORICAL_MESSAGES, HeaderType.NUMBER_TYPE);
        this.registerHeaderType(Header.REPLY_SUBJECT, HeaderType.TEXT_TYPE);
        this.registerHeaderType(Header.VERSION, HeaderType.NUMBER_TYPE);
        this.registerHeaderType(Header.PUBLISH_SAMPLE, HeaderType.NUMBER_TYPE);
        this.registerHeaderType(Header.PUBLISH_SAMPLE_TIMESTAMP, HeaderType.NUMBER_TYPE);
        this.registerHeaderType(Header.ENTITLEMENT_STATUS_MOTIVE, HeaderType.TEXT_TYPE);
        this.registerHeaderType(Header.EXTERNAL_TOKEN, HeaderType.TEXT_TYPE);
    }

    private void registerHeaderType(final Header hdr, final int type) {
        // For example, BinaryProtocol encodes TIMESTAMP as 14, so headerTypes[14] becomes
        // TIMESTAMP_TYPE (1).
        this.headerTypes[this.encodeHeader(hdr)] = type;
    }

    // ----------------------------------------------- Protocol specification ----------------------------------------------- //

    // Protocol encode-decode functions
    public abstract byte getEscapeCode();

    public abstract byte getSubscribeSeparator();

    public abstract byte getFieldSeparator();

    public abstract byte getEscapeMarker();

    /**
     * Like encodeHeader, this must return a code in 0..127 for every constant, because the
     * constructor uses the result directly as an array index.
     */
    public abstract byte encodeOperation(final Operation oper);

    public abstract byte encodeHeader(final Header hdr);

    /**
     * Returns the escape code for a raw byte, or -1 when the byte needs no escaping. The
     * constructor skips -1 and calls this only for bytes 0..127.
     */
    public abstract byte escapeByte(final byte b);

    // -------------------------------------------------- Protocol specifics -------------------------------------------------- //

    // Protocol encode-decode
    public final byte unescapeByte(final byte code) {
        // Inverse of escapeByte: with BinaryProtocol, unescapeByte(2) gives 30. Negative codes,
        // and codes that no byte escapes to, give -1.
        if (code >= 0) {
            return this.unescapedBytes[code];
        }
        return -1;
    }

    /**
     * Returns null both for negative codes and for codes that no Operation encodes to.
     */
    public final Operation getOperation(final byte code) {
        if (code >= 0) {
            return this.operations[code];
        }
        return null;
    }

    public final Header getHeader(final byte code) {
        if (code >= 0) {
            return this.headers[code];
        }
        return null;
    }

    /**
     * 0 means unknown. It is returned for negative codes and for codes without a registered type,
     * and it matches none of the HeaderType constants.
     */
    public final int getHeaderType(final byte code) {
        if (code >= 0) {
            return this.headerTypes[code];
        }
        return 0;
    }

    /**
     * Header value types as int constants; a header's type is looked up by wire code through
     * getHeaderType.
     */
    public static final class HeaderType {
        public static final int TIMESTAMP_TYPE = 1;
        public static final int DOMAIN_TYPE = 2;
        public static final int TEXT_TYPE = 3;
        public static final int NUMBER_TYPE = 4;

        private final static int[] VALUES = new int[]{TIMESTAMP_TYPE, DOMAIN_TYPE, TEXT_TYPE, NUMBER_TYPE};

        /**
         * Returns a copy, so callers cannot change the shared VALUES array.
         */
        public static int[] getValues() {
            return VALUES.clone();
        }

    }

    /**
     * Wire codes are not ordinals. Each Protocol subclass maps constants to codes, and
     * BinaryProtocol fills its tables by constant name, so reordering here changes none of its
     * codes.
     */
    public enum Operation {
        SUBSCRIBE,
        UNSUBSCRIBE,
        PUBLISH,
        PING,
        IFRAME,
        DISCONNECT,
        AGENT_CONNECT,
        RECOVERY_CACHE,
        RECOVERY_IMAGE,
        ENTITLEMENT_CHECK,
        RESET_SUBJECT,
        PROXY,
        ACK,
        STALE,
        ADD_DATA_REF,
        CLIENT_PUBLISH,
        CLIENT_PUBLISH_RESPONSE,
        SYNC_SUBSCRIPTION,
        PUBLISH_ACK;
    }

    public static enum Header {
        SUBJECT,
        DATA,
        SEQ,
        SEQ_ID,
        ENCODING,
        SESSION_ID,
        DOMAIN,
        CALLBACK,
        IFRAME_FUNCTION,
        ERROR,
        PUBLISH_PASSWORD,
        TIMESTAMP,
        DOUBLE_PING,
        SUBJECT_CACHE_END,
        ENTITLEMENT_TOKEN,
        ENTITLEMENT_STATUS,
        WORKGROUP,
        ACK_SUBSCRIBE,
        ACK_UNSUBSCRIBE,
        ACK_PUBLISH,
        AGENT_NAME,
        FIELD_NAME,
        FIELD_DATA,
        CONFLATION_TIME,
        AGENT_TYPE,
        PUSH_NOTIFICATION,
        MESSAGE_TYPE,
        USER_AGENT,
        SESSION_TYPE,
        SERVER_CLIENT_PING_TIME,
        CLOSURE,
        GUARANTEED_DELIVERY,
        HISTORICAL_MESSAGES,
        REPLY_SUBJECT,
        VERSION,
        PUBLISH_SAMPLE,
        ENTITLEMENT_STATUS_MOTIVE,
        PUBLISH_SAMPLE_TIMESTAMP,
        EXTERNAL_TOKEN,
    }

    // Client platform type
    public enum PlatformType {
        WEB(1),
        MOBILE(2),
        DESKTOP(3),
        REST(4);

        private int code;

        PlatformType(final int code) {
            this.code = code;
        }

        public final int getCode() {
            return code;
        }
    }

    // Supported client transport types
    public enum TransportType {
        PLAIN,
        IFRAME_SCRIPT_STREAM,
        XHR_STREAM,
        FLASH_STREAM,
        SOCKET_STREAM,
        XHR_STREAM_ANDROID,
        LONG_POLLING,
        HTML5,
        WEB_SOCKET;

        private final byte[] bytes;

        private TransportType() {
            // Encodes the ordinal, so inserting or reordering constants changes the bytes of every
            // later constant. For example, WEB_SOCKET, ordinal 8, is encoded from 8.
            this.bytes = FrameCodec.getInstance().encodeVarint(this.ordinal());
        }

        /**
         * Returns the shared array itself, not a copy.
         */
        public final byte[] getBytes() {
            return this.bytes;
        }
    }

    public enum SnapshotMode {
        SNAPSHOT("1"),
        UPDATE("2"),
        RECOVERY("3");

        private final String value;

        private SnapshotMode(final String value) {
            this.value = value;
        }

        public final String getValue() {
            return value;
        }
    }

    public enum AccessPolicy {
        DENY("d"),
        ALLOW("a");

        private final String value;

        private AccessPolicy(final String value) {
            this.value = value;
        }

        public final String getValue() {
            return value;
        }
    }

}
