/*
 * Lists error codes, each holding its number and that number pre-encoded once by
 * FrameCodec.encodeVarint when the constant is created.
 */
package com.sylador.client;

public enum ErrorCode {
    UNKNOWN_SESSION_ID(0),
    INVALID_AGENT_TYPE(1),
    TIMEOUT(2);

    private final int code;
    private final byte[] bytes;

    private ErrorCode(final int code) {
        this.code = code;
        this.bytes = FrameCodec.getInstance().encodeVarint(code);
    }

    public final int getCode() {
        return code;
    }
}
