/*
 * Holds a protocol operation and its header map. Its main use is a readable toString, which prints
 * byte-array header values as text.
 */
package com.sylador.client;

import java.util.Iterator;
import java.util.Map;

public class OperationRequest {

    private final ProtocolBase.Operation operation;

    private final Map<ProtocolBase.Header, Object> headers;

    public OperationRequest(ProtocolBase.Operation operation, Map<ProtocolBase.Header, Object> headers) {
        this.operation = operation;
        // The map is kept as passed, so later changes by the caller show through getHeaders and
        // toString.
        this.headers = headers;
    }

    public final ProtocolBase.Operation getOperation() {
        return operation;
    }

    public final Map<ProtocolBase.Header, Object> getHeaders() {
        return headers;
    }

    @Override
    public String toString() {
        return OperationRequest.class.getSimpleName() +
                " [" +
                "operation=" + operation + ", " +
                "headers=" + formatHeaders() +
                "]";
    }

    /**
     * Renders entries in the map's own iteration order, for example {A=x, B=5}. A null map gives
     * {}.
     */
    private String formatHeaders() {
        StringBuilder sb = new StringBuilder("{");
        if (headers != null) {
            final Iterator<Map.Entry<ProtocolBase.Header, Object>> it = headers.entrySet().iterator();
            while (it.hasNext()) {
                final Map.Entry<ProtocolBase.Header, Object> entry = it.next();
                sb.append(entry.getKey()).append('=');
                if (entry.getValue() instanceof byte[]) {
                    // Byte arrays are decoded with the platform default charset, so the text is
                    // printed rather than an array reference.
                    sb.append(new String((byte[]) entry.getValue()));
                } else {
                    sb.append(entry.getValue());
                }
                // The separator goes only between entries, so there is no trailing comma.
                if (it.hasNext()) {
                    sb.append(", ");
                }
            }
        }
        sb.append("}");
        return sb.toString();
    }
}
