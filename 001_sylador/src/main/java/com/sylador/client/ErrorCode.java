/*
 * Numeric error codes with a reverse lookup. The static block fills a code-to-constant map once
 * all constants exist, and fromCode reads that map.
 */
package com.sylador.client;

import java.util.HashMap;
import java.util.Map;

public enum ErrorCode {
    UNKNOWN_SESSION_ID(0),
    INVALID_AGENT_TYPE(1),
    TIMEOUT(2),
    CONNECT_DENY(3),
    PUBLISH_UNAUTHORIZED(4),
    PUBLISH_NO_TOKEN(5),
    PUBLISH_NO_SESSION(6),
    PUBLISH_INVALID_SUBJECT(7),
    PUBLISH_NO_SUBJECT_OR_NO_DATA(8),
    PUBLISH_AGENT_FAILED(9),
    PUBLISH_TO_AGENT_FAILED_WRITE(10);

    /**
     * Keys are the codes 0..10, each distinct, so no entry overwrites another.
     */
    private static Map<Integer, ErrorCode> byCode = new HashMap<Integer, ErrorCode>();
    private final int code;

    static {
        for (ErrorCode errorCode : ErrorCode.values()) {
            byCode.put(errorCode.code, errorCode);
        }
    }

    ErrorCode(final int code) {
        this.code = code;
        final byte[] v = MessageCodec.getInstance().encodeVarint(code);
    }

    public final int getCode() {
        return code;
    }

    public static ErrorCode fromCode(int code) {
        // Returns null for a code with no constant, for example 11 or -1.
        return byCode.get(code);
    }
}
