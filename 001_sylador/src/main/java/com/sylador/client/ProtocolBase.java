/*
 * Defines the protocol's vocabulary as enums, and in the constructor turns the subclass's code
 * mappings into reverse tables: code to Operation, code to Header, escape code back to raw byte,
 * and header code to the value type its field holds. Encoding calls the abstract methods directly,
 * while decoding, as in MessageCodec.unescape and decodeVarint, uses the final lookup methods. The
 * lookups return null, or -1 for unescape, for negative bytes and for codes that no mapping uses.
 */
package com.sylador.client;

import java.util.Arrays;

public abstract class ProtocolBase {

    /**
     * Ordinals index the 128-slot code tables of BinaryProtocol, where entries are keyed by
     * constant. Reordering therefore keeps the wire codes, but each new member needs its own entry
     * there.
     */
    public enum Operation {
        SUBSCRIBE, UNSUBSCRIBE, PUBLISH, PING, IFRAME, DISCONNECT, RECOVERY_CACHE, 
        ENTITLEMENT_CHECK, PROXY, CLIENT_PUBLISH, CLIENT_PUBLISH_RESPONSE, CONNECT,
        STATUS_EVENT, RENEW_ENTITLEMENT_TOKEN
    }

    /**
     * The same rule as for Operation applies here. A new header also needs a registerHeaderType
     * call in the constructor, or headerTypeFromCode returns null for it.
     */
    public enum Header {
        SUBJECT, DATA, SEQ, SEQ_ID, ENCODING, SESSION_ID, DOMAIN, CALLBACK, IFRAME_FUNCTION, ERROR, 
        TIMESTAMP, DOUBLE_PING, ENTITLEMENT_TOKEN, ENTITLEMENT_STATUS, WORKGROUP, PUBLICATION_RETAINED,
        PUBLICATION_QOS, PUSH_NOTIFICATION, MESSAGE_TYPE, USER_AGENT, SESSION_TYPE,
        SERVER_CLIENT_PING_TIME, CLOSURE, NODE_TYPE, HISTORICAL_MESSAGES, REPLY_SUBJECT, 
        CLUSTER_TOKEN, VERSION, EXTERNAL_TOKEN, MONOTONIC_ID, MAX_MESSAGE_SIZE, COMPRESSION
    }

    /**
     * The codes here, and in ClientType, are explicit, so they stay the same if the constants are
     * reordered.
     */
    public enum BackendType {
        NATIVE_STANDARD(0), NATIVE_GUARANTEED(1), KAFKA(2);

        private final int code;

        private BackendType(int code) {
            this.code = code;
        }

        public final int getCode() {
            return code;
        }
    }

    public enum ClientType {
        WEB(1), MOBILE(2), DESKTOP(3), REST(4);

        private final int code;

        private ClientType(int code) {
            this.code = code;
        }

        public final int getCode() {
            return code;
        }
    }

    
    /**
     * Values are the digit strings "1" to "4", not ordinals.
     */
    public enum PublicationType {
        SNAPSHOT("1"), UPDATE("2"), RECOVERED("3"), HISTORICAL("4");
    
        private final String value;
    
        private PublicationType(String value) {
            this.value = value;
        }
    
        public final String getValue() {
            return value;
        }
    }

    public enum Permission {

        DENY("d"),
        ALLOW("a");
    
        private final String value;
    
        private Permission(String value) {
            this.value = value;
        }
    
        public final String getValue() {
            return value;
        }
    }

    /**
     * Unlike the other code enums, the wire value here is the ordinal, so reordering or inserting
     * constants changes what the ENCODING field sends.
     */
    public enum Transport {
        PLAIN, IFRAME_SCRIPT_STREAM, XHR_STREAM, FLASH_STREAM, SOCKET_STREAM, XHR_STREAM_ANDROID, LONG_POLLING, HTML5, WEB_SOCKET;
        
        private final byte[] encodedOrdinal;
        
        private Transport() {
            // Encoded once per constant when the enum loads: PLAIN, ordinal 0, gives the escaped
            // pair {31, 4}, and WEB_SOCKET, ordinal 8, gives {8}.
            encodedOrdinal = MessageCodec.getInstance().encodeVarint(ordinal());
        }

        /**
         * Returns the cached array itself. Every request writes it, so callers must not modify it.
         */
        public final byte[] getEncodedOrdinal() {
            return encodedOrdinal;
        }
    }

    /**
     * These reverse tables are filled once by the constructor and only read after that.
     */
    private final Operation[] operationsByCode;

    private final Header[] headersByCode;
    
    private final byte[] unescapeTable;

    
    /**
     * This calls the abstract code methods, so a subclass must fill its tables before its
     * constructor runs. Every Operation and Header needs a code in 0..127. A code of -1 throws
     * ArrayIndexOutOfBoundsException here, and two enums sharing a code leave only the later one.
     */
    protected ProtocolBase() {
        operationsByCode = new Operation[128];
        
        for (Operation oper : Operation.values()) {
            operationsByCode[operationCode(oper)] = oper;
        }
        
        headersByCode = new Header[128];
        for (Header hdr : Header.values()) {
            headersByCode[headerCode(hdr)] = hdr;
        }

        unescapeTable = new byte[128];
        Arrays.fill(unescapeTable, (byte) -1);
        
        // i is a byte, so i++ past 127 wraps to -128, which ends the loop after visiting 0 to 127
        // once each.
        for (byte i = 0; i >= 0; i++) {
            byte escaped = escape(i);
            
            if (escaped != -1) {
                // Stores the inverse mapping; with BinaryProtocol, unescapeTable[5] holds 10 (LF).
                unescapeTable[escaped] = i;
            }
        }

        // Each of the 32 headers is registered here. The keys are the subclass's header codes, so
        // these calls also depend on its tables being filled.
        registerHeaderType(Header.SUBJECT, ValueType.STRING);
        registerHeaderType(Header.DATA, ValueType.BYTES);
        registerHeaderType(Header.SEQ, ValueType.INT);
        registerHeaderType(Header.SEQ_ID, ValueType.INT);
        registerHeaderType(Header.ENCODING, ValueType.INT);
        registerHeaderType(Header.SESSION_ID, ValueType.INT);
        registerHeaderType(Header.DOMAIN, ValueType.BYTES);
        registerHeaderType(Header.CALLBACK, ValueType.BYTES);
        registerHeaderType(Header.IFRAME_FUNCTION, ValueType.BYTES);
        registerHeaderType(Header.ERROR, ValueType.INT);
        registerHeaderType(Header.TIMESTAMP, ValueType.INT);
        registerHeaderType(Header.DOUBLE_PING, ValueType.INT);
        registerHeaderType(Header.ENTITLEMENT_TOKEN, ValueType.STRING);
        registerHeaderType(Header.ENTITLEMENT_STATUS, ValueType.STRING);
        registerHeaderType(Header.WORKGROUP, ValueType.INT);
        registerHeaderType(Header.PUBLICATION_RETAINED, ValueType.INT);
        registerHeaderType(Header.PUBLICATION_QOS, ValueType.INT);
        registerHeaderType(Header.PUSH_NOTIFICATION, ValueType.STRING);
        registerHeaderType(Header.MESSAGE_TYPE, ValueType.STRING);
        registerHeaderType(Header.USER_AGENT, ValueType.STRING);
        registerHeaderType(Header.SESSION_TYPE, ValueType.INT);
        registerHeaderType(Header.SERVER_CLIENT_PING_TIME, ValueType.INT);
        registerHeaderType(Header.CLOSURE, ValueType.STRING);
        registerHeaderType(Header.NODE_TYPE, ValueType.INT);
        registerHeaderType(Header.HISTORICAL_MESSAGES, ValueType.INT);
        registerHeaderType(Header.REPLY_SUBJECT, ValueType.STRING);
        registerHeaderType(Header.CLUSTER_TOKEN, ValueType.STRING);
        registerHeaderType(Header.VERSION, ValueType.INT);
        registerHeaderType(Header.EXTERNAL_TOKEN, ValueType.STRING);
        registerHeaderType(Header.MONOTONIC_ID, ValueType.INT);
        registerHeaderType(Header.MAX_MESSAGE_SIZE, ValueType.INT);
        registerHeaderType(Header.COMPRESSION, ValueType.INT);
    }

    public enum ValueType {
        UNESCAPED_BYTES, BYTES, STRING, INT;
    }

    /**
     * Although declared after the constructor, this initializer runs before the constructor body,
     * so the array exists when registerHeaderType is called.
     */
    private ValueType[] headerTypes = new ValueType[128];

    private void registerHeaderType(Header header, ValueType type) {
        headerTypes[headerCode(header)] = type;
    }

    public abstract byte operationCode(Operation oper);
    
    public abstract byte headerCode(Header header);
    
    public abstract byte escape(byte b);
    
    /**
     * Inverse of escape: with BinaryProtocol, unescape(5) is 10, while unescape(10) is -1 because
     * 10 is not a code.
     */
    public final byte unescape(byte b) {
        if (b < 0) {
            return -1;
        } else {
            return unescapeTable[b];
        }
    }
    
    /**
     * With BinaryProtocol, operationFromCode((byte) 7) is STATUS_EVENT, and an unused code such as
     * 10 gives null.
     */
    public final Operation operationFromCode(byte operCode) {
        if (operCode < 0) {
            return null;
        } else {
            return operationsByCode[operCode];
        }
    }
    
    public final Header headerFromCode(byte headerCode) {
        if (headerCode < 0) {
            return null;
        } else {            
            return headersByCode[headerCode];
        }
    }

    /**
     * Keys are header codes, not ordinals: with BinaryProtocol, code 6 (SESSION_ID) maps to INT.
     */
    public final ValueType headerTypeFromCode(byte header) {
        if (header < 0) {
            return null;
        } else {
            return headerTypes[header];
        }
    }
    
    
}
