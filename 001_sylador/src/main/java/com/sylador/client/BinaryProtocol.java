/*
 * Supplies the byte codes for the wire protocol. Fixed tables, indexed by enum ordinal or by raw
 * byte value, give each Operation and Header its code and map each reserved byte to the code that
 * follows the 31 escape prefix. ProtocolBase reads these tables through the three overrides while
 * the single shared instance is built, and derives its reverse tables from them, so every table
 * must be filled before that happens.
 */
package com.sylador.client;

import java.util.Arrays;

public class BinaryProtocol extends ProtocolBase {

    /**
     * Indexed by Operation ordinal; slots with no operation keep -1. The fourteen operations get
     * fourteen distinct codes, and none of them is 30, 31 or 127, which matters because the
     * operation byte is written unescaped.
     */
    private static final byte[] operationCodes = new byte[128];
    
    static {
        Arrays.fill(operationCodes, (byte) -1);
        operationCodes[Operation.SUBSCRIBE.ordinal()] = 1;
        operationCodes[Operation.UNSUBSCRIBE.ordinal()] = 2;
        operationCodes[Operation.PUBLISH.ordinal()] = 3;
        operationCodes[Operation.PING.ordinal()] = 4;
        operationCodes[Operation.IFRAME.ordinal()] = 5;
        operationCodes[Operation.DISCONNECT.ordinal()] = 6;
        operationCodes[Operation.RECOVERY_CACHE.ordinal()] = 8;
        operationCodes[Operation.ENTITLEMENT_CHECK.ordinal()] = 9;
        operationCodes[Operation.PROXY.ordinal()] = 12;
        operationCodes[Operation.CLIENT_PUBLISH.ordinal()] = 16;
        operationCodes[Operation.CLIENT_PUBLISH_RESPONSE.ordinal()] = 19;
        operationCodes[Operation.CONNECT.ordinal()] = 26;
        operationCodes[Operation.STATUS_EVENT.ordinal()] = 7;
        operationCodes[Operation.RENEW_ENTITLEMENT_TOKEN.ordinal()] = 11;
    }
    
    /**
     * Indexed by Header ordinal, like operationCodes. All 32 headers get distinct codes, and none
     * is 30, 31 or 127, because writeField writes the code byte as is.
     */
    private static final byte[] headerCodes = new byte[128];
    
    static {
        Arrays.fill(headerCodes, (byte) -1);
        headerCodes[Header.SUBJECT.ordinal()] = 1;
        headerCodes[Header.DATA.ordinal()] = 2;
        headerCodes[Header.SEQ.ordinal()] = 3;
        headerCodes[Header.SEQ_ID.ordinal()] = 4;
        headerCodes[Header.ENCODING.ordinal()] = 5;
        headerCodes[Header.SESSION_ID.ordinal()] = 6;
        headerCodes[Header.DOMAIN.ordinal()] = 7;
        headerCodes[Header.CALLBACK.ordinal()] = 8;
        headerCodes[Header.IFRAME_FUNCTION.ordinal()] = 9;
        headerCodes[Header.ERROR.ordinal()] = 11;
        headerCodes[Header.TIMESTAMP.ordinal()] = 14;
        headerCodes[Header.DOUBLE_PING.ordinal()] = 15;
        headerCodes[Header.CLOSURE.ordinal()] = 16;
        headerCodes[Header.NODE_TYPE.ordinal()] = 17;
        headerCodes[Header.ENTITLEMENT_TOKEN.ordinal()] = 19;
        headerCodes[Header.ENTITLEMENT_STATUS.ordinal()] = 20;
        headerCodes[Header.WORKGROUP.ordinal()] = 21;
        headerCodes[Header.PUBLICATION_RETAINED.ordinal()] = 23;
        headerCodes[Header.PUBLICATION_QOS.ordinal()] = 24;
        headerCodes[Header.PUSH_NOTIFICATION.ordinal()] = 32;
        headerCodes[Header.MESSAGE_TYPE.ordinal()] = 39;
        headerCodes[Header.HISTORICAL_MESSAGES.ordinal()] = 40;
        headerCodes[Header.USER_AGENT.ordinal()] = 35;
        headerCodes[Header.SESSION_TYPE.ordinal()] = 36;
        headerCodes[Header.SERVER_CLIENT_PING_TIME.ordinal()] = 37;
        headerCodes[Header.REPLY_SUBJECT.ordinal()] = 44;
        headerCodes[Header.CLUSTER_TOKEN.ordinal()] = 48;
        headerCodes[Header.VERSION.ordinal()] = 45;
        headerCodes[Header.EXTERNAL_TOKEN.ordinal()] = 49;
        headerCodes[Header.MONOTONIC_ID.ordinal()] = 46;
        headerCodes[Header.MAX_MESSAGE_SIZE.ordinal()] = 29;
        headerCodes[Header.COMPRESSION.ordinal()] = 38;
    }

    /**
     * Indexed by raw byte; -1 means the byte goes out unchanged. The codes used, 1 to 9 and 11,
     * avoid every byte that is itself escaped, so the second byte of an escape pair never needs
     * escaping and is never 31.
     */
    private final static byte[] escapeTable = new byte[128];
    
    static {
        Arrays.fill(escapeTable, (byte) -1);
        
        escapeTable[127] = 1; // DEL, end of message
        escapeTable[30] = 2; // end of field
        escapeTable[31] = 3; // escape prefix
        escapeTable[0] = 4; // NUL
        escapeTable[10] = 5; // LF
        escapeTable[13] = 6; // CR
        escapeTable['"'] = 7;
        escapeTable['\\'] = 8;
        escapeTable['!'] = 9;
        escapeTable[0x19] = 11;
    }
    
    /**
     * Static initializers run in text order, so declaring this after the table blocks means the
     * tables exist when the constructor, through ProtocolBase, calls the overrides. Declared
     * earlier, those calls would read null arrays.
     */
    private final static BinaryProtocol instance = new BinaryProtocol();
    
    private BinaryProtocol() {
    }

    public final static BinaryProtocol getInstance() {
        return instance;
    }
    
    @Override
    public final byte operationCode(Operation oper) {
        // No range check is needed here: the Operation and Header enums have 14 and 32 members,
        // well under 128.
        return operationCodes[oper.ordinal()];
    }

    @Override
    public final byte headerCode(Header header) {
        return headerCodes[header.ordinal()];
    }

    @Override
    public final byte escape(byte b) {
        // Bytes 0x80 to 0xFF are negative in Java, so they are never escaped and never index past
        // the table. For example, (byte) 0xC8 is -56 and gives -1.
        if (b < 0) {
            return -1;
        } else {            
            return escapeTable[b];
        }
    }

    @Override
    public String toString() {
        return BinaryProtocol.class.getSimpleName();
    }
    
}
