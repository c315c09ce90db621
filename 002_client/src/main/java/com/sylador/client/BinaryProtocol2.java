/*
 * Defines one concrete wire encoding for the client protocol: each operation and each header
 * becomes a single byte, and each byte that must not appear raw inside a field gets an escape
 * code. Three 128-entry lookup tables are filled once in static blocks and afterwards only read,
 * indexed by enum ordinal or by the byte value itself. (byte)0xFF, which is -1 as a Java byte,
 * marks an entry with no code, so every encode and escape method returns -1 for anything unmapped.
 * Callers reach the one shared instance through getInstance.
 */
package com.sylador.client;

import java.util.Arrays;

public class BinaryProtocol2 extends Protocol {

    /**
     * Indexed by Operation ordinal: an ordinal of 128 or more would throw
     * ArrayIndexOutOfBoundsException in encodeOperation, and an ordinal not assigned below reads
     * back as -1.
     */
    private static final byte[] operationCodes;
    /**
     * Same layout and -1 default as operationCodes, indexed by Header ordinal instead.
     */
    private static final byte[] headerCodes3;
    /**
     * Indexed by the byte value itself; only entries given a code below are escaped, and every
     * other byte from 0x00 to 0x7F keeps -1 and passes through unchanged.
     */
    private static final byte[] escapeCodes;

    static {
        operationCodes = new byte[0x80];
        // Filling with 0xFF before the assignments makes every unlisted slot mean "no code", the
        // same -1 that the encode methods return for it.
        Arrays.fill(operationCodes, (byte) 0xFF);
        operationCodes[Operation.SUBSCRIBE.ordinal()] = '&';
        operationCodes[Operation.UNSUBSCRIBE.ordinal()] = '(';
        operationCodes[Operation.PUBLISH.ordinal()] = ')';
        operationCodes[Operation.PING.ordinal()] = '*';
        operationCodes[Operation.IFRAME.ordinal()] = '+';
        operationCodes[Operation.DISCONNECT.ordinal()] = ',';
        operationCodes[Operation.AGENT_CONNECT.ordinal()] = '-';
        operationCodes[Operation.RECOVERY_CACHE.ordinal()] = '.';
        operationCodes[Operation.ENTITLEMENT_CHECK.ordinal()] = '0';
        operationCodes[Operation.RESET_SUBJECT.ordinal()] = '1';
        operationCodes[Operation.PROXY.ordinal()] = '2';
        operationCodes[Operation.ACK.ordinal()] = '3';
        operationCodes[Operation.STALE.ordinal()] = '4';
        operationCodes[Operation.CLIENT_PUBLISH.ordinal()] = '5';
        operationCodes[Operation.ADD_DATA_REF.ordinal()] = '6';
        operationCodes[Operation.RECOVERY_IMAGE.ordinal()] = '7';
        operationCodes[Operation.CLIENT_PUBLISH_RESPONSE.ordinal()] = '8';
        operationCodes[Operation.SYNC_SUBSCRIPTION.ordinal()] = '9';
        operationCodes[Operation.PUBLISH_ACK.ordinal()] = 'B';
    }

    static {
        headerCodes3 = new byte[0x80];
        Arrays.fill(headerCodes3, (byte) 0xFF);
        headerCodes3[Header.SUBJECT.ordinal()] = '&';
        headerCodes3[Header.DATA.ordinal()] = '(';
        headerCodes3[Header.SEQ.ordinal()] = ')';
        headerCodes3[Header.SEQ_ID.ordinal()] = '*';
        headerCodes3[Header.ENCODING.ordinal()] = '+';
        headerCodes3[Header.SESSION_ID.ordinal()] = ',';
        headerCodes3[Header.DOMAIN.ordinal()] = '-';
        headerCodes3[Header.CALLBACK.ordinal()] = '.';

        headerCodes3[Header.IFRAME_FUNCTION.ordinal()] = '?';
        headerCodes3[Header.ERROR.ordinal()] = '0';
        headerCodes3[Header.PUBLISH_PASSWORD.ordinal()] = '1';
        headerCodes3[Header.TIMESTAMP.ordinal()] = '2';
        headerCodes3[Header.DOUBLE_PING.ordinal()] = '3';
        headerCodes3[Header.CLOSURE.ordinal()] = '4';
        headerCodes3[Header.GUARANTEED_DELIVERY.ordinal()] = '5';
        headerCodes3[Header.SUBJECT_CACHE_END.ordinal()] = '6';
        headerCodes3[Header.ENTITLEMENT_TOKEN.ordinal()] = '7';
        headerCodes3[Header.ENTITLEMENT_STATUS.ordinal()] = '8';
        headerCodes3[Header.WORKGROUP.ordinal()] = '9';

        headerCodes3[Header.ACK_SUBSCRIBE.ordinal()] = '@';
        headerCodes3[Header.ACK_UNSUBSCRIBE.ordinal()] = 'A';
        headerCodes3[Header.ACK_PUBLISH.ordinal()] = 'B';
        headerCodes3[Header.AGENT_NAME.ordinal()] = 'C';
        headerCodes3[Header.FIELD_NAME.ordinal()] = 'D';
        headerCodes3[Header.FIELD_DATA.ordinal()] = 'E';

        headerCodes3[Header.CONFLATION_TIME.ordinal()] = 'G';
        headerCodes3[Header.AGENT_TYPE.ordinal()] = 'H';
        headerCodes3[Header.PUSH_NOTIFICATION.ordinal()] = 'I';
        headerCodes3[Header.MESSAGE_TYPE.ordinal()] = 'J';
        headerCodes3[Header.USER_AGENT.ordinal()] = 'K';
        headerCodes3[Header.SESSION_TYPE.ordinal()] = 'L';
        headerCodes3[Header.SERVER_CLIENT_PING_TIME.ordinal()] = 'M';
        headerCodes3[Header.HISTORICAL_MESSAGES.ordinal()] = 'N';

        headerCodes3[Header.REPLY_SUBJECT.ordinal()] = 'R';
        headerCodes3[Header.VERSION.ordinal()] = 'S';
        headerCodes3[Header.PUBLISH_SAMPLE.ordinal()] = 'T';
        headerCodes3[Header.PUBLISH_SAMPLE_TIMESTAMP.ordinal()] = 'U';
        headerCodes3[Header.ENTITLEMENT_STATUS_MOTIVE.ordinal()] = 'W';
        headerCodes3[Header.EXTERNAL_TOKEN.ordinal()] = 'X';
    }

    static {
        escapeCodes = new byte[0x80];
        Arrays.fill(escapeCodes, (byte) 0xFF);
        escapeCodes[0x00] = 'y';
        // Together with the single assignments for 0x00, 0x08 and 0x15, the three loops give every
        // control byte from 0x00 to 0x1F an entry.
        for (byte b = 0x01; b < 0x08; b++) {
            escapeCodes[b] = (byte) ('\'' + b);
        }
        escapeCodes[0x08] = 'x';
        for (byte b = 0x09; b < 0x15; b++) {
            escapeCodes[b] = (byte) ('\'' + b);
        }
        escapeCodes[0x15] = '=';
        for (byte b = 0x16; b < 0x20; b++) {
            escapeCodes[b] = (byte) ('\'' + b + 0x02);
        }
        // The subscribe separator, field separator, escape marker and escape code returned by the
        // getters below all have entries here, so escaped data never carries any of them raw.
        escapeCodes['!'] = 'I';
        escapeCodes['$'] = 'J';
        escapeCodes['~'] = 'K';
        escapeCodes['z'] = 'w';
        escapeCodes[' '] = 'L';
        escapeCodes['"'] = 'M';
        escapeCodes['#'] = 'N';
        escapeCodes['%'] = 'O';
        escapeCodes['/'] = '_';
        escapeCodes['\''] = 'P';
        escapeCodes['<'] = 'Q';
        escapeCodes['>'] = 'R';
        escapeCodes['['] = 'S';
        escapeCodes['\\'] = 'T';
        escapeCodes[']'] = 'U';
        escapeCodes['^'] = 'V';
        escapeCodes['`'] = 'W';
        escapeCodes['{'] = 'X';
        escapeCodes['|'] = 'Y';
        escapeCodes['}'] = 'Z';
        escapeCodes[0x7F] = 'v';
    }

    /**
     * Created once at class load; the private constructor leaves getInstance as the only way to
     * obtain an instance.
     */
    private static final BinaryProtocol2 INSTANCE;
    static {
        INSTANCE = new BinaryProtocol2();
    }

    private BinaryProtocol2() {}

    public static BinaryProtocol2 getInstance() {
        return INSTANCE;
    }

    @Override
    public final byte getSubscribeSeparator() {
        // In this encoding '!' is the subscribe separator; it has its own escape entry, so it can
        // still be carried inside escaped data.
        return '!';
    }

    @Override
    public final byte getFieldSeparator() {
        // '$' separates fields and is likewise escapable.
        return '$';
    }

    @Override
    public final byte getEscapeMarker() {
        // Precedes every escape code on the wire, so a reader knows that the next byte must be
        // unescaped.
        return '~';
    }

    @Override
    public final byte getEscapeCode() {
        return 'z';
    }

    @Override
    public final byte encodeOperation(Operation oper) {
        // A plain table lookup by ordinal; an operation without an assigned code yields -1.
        return operationCodes[oper.ordinal()];
    }

    @Override
    public final byte encodeHeader(Header hdr) {
        return headerCodes3[hdr.ordinal()];
    }

    @Override
    public final byte escapeByte(byte b) {
        // Bytes 0x80 to 0xFF are negative as Java bytes and lie outside the 128-entry table, so
        // they are never escaped and return -1 instead of indexing out of range.
        if (b >= 0) {
            return escapeCodes[b];
        } else {
            return -1;
        }
    }

    @Override
    public String toString() {
        // Reports the simple class name only.
        return BinaryProtocol2.class.getSimpleName();
    }
}
