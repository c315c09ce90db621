/*
 * Supplies the byte codes of the binary wire format as a singleton Protocol: fixed separator,
 * escape marker and escape bytes, plus three 128-entry tables filled once in the static block.
 * operationCodes and headerCodes2 are indexed by enum ordinal and give each Operation and Header
 * its wire code. escapeCodes is indexed by the raw byte and gives the code that byte is escaped
 * to, or -1. The static block fills all three tables before it constructs INSTANCE, because the
 * Protocol constructor reads them through encodeOperation, encodeHeader and escapeByte to build
 * its reverse tables.
 */
package com.sylador.client;

import java.util.Arrays;

public class BinaryProtocol extends Protocol {

    /**
     * Static so they are filled before the superclass constructor calls encodeOperation,
     * encodeHeader and escapeByte on INSTANCE.
     */
    private static final byte[] operationCodes;
    private static final byte[] headerCodes2;
    private static final byte[] escapeCodes;

    //
    // Singleton implementation
    //

    private BinaryProtocol() {
    }

    /**
     * Assigned last in the static block. A call to getInstance made on the same thread by code
     * that the static block triggers before that point returns null, because class initialization
     * is already under way.
     */
    private static final BinaryProtocol INSTANCE;

    public static BinaryProtocol getInstance() {
        return BinaryProtocol.INSTANCE;
    }

    @Override
    public final byte getSubscribeSeparator() {
        // The separator bytes 127 and 30, the escape marker 31 and the escape byte 25 are also keys
        // in escapeCodes, escaping to 1, 2, 3 and 11.
        return 127;
    }

    @Override
    public final byte getFieldSeparator() {
        return 30;
    }

    @Override
    public final byte getEscapeMarker() {
        return 31;
    }

    @Override
    public final byte encodeOperation(final Operation oper) {
        // Every Operation has an entry. A constant added to the enum without one would yield -1,
        // and the Protocol constructor would then index its operations array with -1 and fail
        // while INSTANCE is being built.
        return BinaryProtocol.operationCodes[oper.ordinal()];
    }

    @Override
    public final byte encodeHeader(final Header hdr) {
        // Same rule as encodeOperation: every Header needs a distinct code in 0..127. For example,
        // Header.TIMESTAMP gives 14.
        return BinaryProtocol.headerCodes2[hdr.ordinal()];
    }

    @Override
    public final byte escapeByte(final byte b) {
        // Negative bytes would be negative array indexes, so they are reported as not escapable.
        // Bytes 0..127 read the table directly: 92 gives 8 and 65 gives -1.
        if (b >= 0) {
            return BinaryProtocol.escapeCodes[b];
        }
        return -1;
    }

    @Override
    public String toString() {
        // Returns just the simple name, "BinaryProtocol", not the package-qualified name.
        return BinaryProtocol.class.getSimpleName();
    }

    static {
        //
        // Binary protocol
        //

        operationCodes = new byte[128];
        // -1 marks ordinals without a code. The arrays are sized 128, so each enum must stay below
        // 128 constants.
        Arrays.fill(operationCodes, (byte) -1);
        operationCodes[Operation.SUBSCRIBE.ordinal()] = 1;
        operationCodes[Operation.UNSUBSCRIBE.ordinal()] = 2;
        operationCodes[Operation.PUBLISH.ordinal()] = 3;
        operationCodes[Operation.PING.ordinal()] = 4;
        operationCodes[Operation.IFRAME.ordinal()] = 5;
        operationCodes[Operation.DISCONNECT.ordinal()] = 6;
        operationCodes[Operation.AGENT_CONNECT.ordinal()] = 7;
        operationCodes[Operation.RECOVERY_CACHE.ordinal()] = 8;
        operationCodes[Operation.ENTITLEMENT_CHECK.ordinal()] = 9;
        operationCodes[Operation.RESET_SUBJECT.ordinal()] = 11;
        operationCodes[Operation.PROXY.ordinal()] = 12;
        operationCodes[Operation.ACK.ordinal()] = 14;
        operationCodes[Operation.STALE.ordinal()] = 15;
        operationCodes[Operation.CLIENT_PUBLISH.ordinal()] = 16;
        operationCodes[Operation.ADD_DATA_REF.ordinal()] = 17;
        operationCodes[Operation.RECOVERY_IMAGE.ordinal()] = 18;
        operationCodes[Operation.CLIENT_PUBLISH_RESPONSE.ordinal()] = 19;
        operationCodes[Operation.SYNC_SUBSCRIPTION.ordinal()] = 20;
        operationCodes[Operation.PUBLISH_ACK.ordinal()] = 23;

        headerCodes2 = new byte[128];
        Arrays.fill(headerCodes2, (byte) -1);
        headerCodes2[Header.SUBJECT.ordinal()] = 1;
        headerCodes2[Header.DATA.ordinal()] = 2;
        headerCodes2[Header.SEQ.ordinal()] = 3;
        headerCodes2[Header.SEQ_ID.ordinal()] = 4;
        headerCodes2[Header.ENCODING.ordinal()] = 5;
        headerCodes2[Header.SESSION_ID.ordinal()] = 6;
        headerCodes2[Header.DOMAIN.ordinal()] = 7;
        headerCodes2[Header.CALLBACK.ordinal()] = 8;
        headerCodes2[Header.IFRAME_FUNCTION.ordinal()] = 9;
        headerCodes2[Header.ERROR.ordinal()] = 11;
        headerCodes2[Header.PUBLISH_PASSWORD.ordinal()] = 12;
        headerCodes2[Header.TIMESTAMP.ordinal()] = 14;
        headerCodes2[Header.DOUBLE_PING.ordinal()] = 15;
        headerCodes2[Header.CLOSURE.ordinal()] = 16;
        headerCodes2[Header.GUARANTEED_DELIVERY.ordinal()] = 17;
        headerCodes2[Header.SUBJECT_CACHE_END.ordinal()] = 18;
        headerCodes2[Header.ENTITLEMENT_TOKEN.ordinal()] = 19;
        headerCodes2[Header.ENTITLEMENT_STATUS.ordinal()] = 20;
        headerCodes2[Header.WORKGROUP.ordinal()] = 21;
        headerCodes2[Header.ACK_SUBSCRIBE.ordinal()] = 22;
        headerCodes2[Header.ACK_UNSUBSCRIBE.ordinal()] = 23;
        headerCodes2[Header.ACK_PUBLISH.ordinal()] = 24;
        headerCodes2[Header.AGENT_NAME.ordinal()] = 26;
        headerCodes2[Header.FIELD_NAME.ordinal()] = 27;
        headerCodes2[Header.FIELD_DATA.ordinal()] = 28;
        headerCodes2[Header.CONFLATION_TIME.ordinal()] = 29;
        headerCodes2[Header.AGENT_TYPE.ordinal()] = 38;
        headerCodes2[Header.PUSH_NOTIFICATION.ordinal()] = 32;
        headerCodes2[Header.MESSAGE_TYPE.ordinal()] = 39;
        headerCodes2[Header.HISTORICAL_MESSAGES.ordinal()] = 40;
        headerCodes2[Header.USER_AGENT.ordinal()] = 35;
        headerCodes2[Header.SESSION_TYPE.ordinal()] = 36;
        headerCodes2[Header.SERVER_CLIENT_PING_TIME.ordinal()] = 37;
        headerCodes2[Header.REPLY_SUBJECT.ordinal()] = 44;
        headerCodes2[Header.VERSION.ordinal()] = 45;
        headerCodes2[Header.PUBLISH_SAMPLE.ordinal()] = 46;
        headerCodes2[Header.PUBLISH_SAMPLE_TIMESTAMP.ordinal()] = 47;
        headerCodes2[Header.ENTITLEMENT_STATUS_MOTIVE.ordinal()] = 48;
        headerCodes2[Header.EXTERNAL_TOKEN.ordinal()] = 49;

        // Indexed by wire byte. Protocol inverts this table to serve unescapeByte.
        escapeCodes = new byte[128];
        // -1 means the byte is sent as it is, and Protocol skips these when it builds its inverse
        // table. The codes assigned below are all distinct, so each one inverts to exactly one
        // byte.
        Arrays.fill(escapeCodes, (byte) -1);
        escapeCodes[127] = 1;
        escapeCodes[30] = 2;
        escapeCodes[31] = 3;
        escapeCodes[0] = 4;
        escapeCodes[10] = 5;
        escapeCodes[13] = 6;
        escapeCodes[34] = 7;
        escapeCodes[92] = 8;
        // makes sure BinaryProtocol2 is initialized
        BinaryProtocol2.getInstance();
        escapeCodes[33] = 9;
        escapeCodes[25] = 11;

        INSTANCE = new BinaryProtocol();
    }

    @Override
    public final byte getEscapeCode() {
        return 25;
    }

}
