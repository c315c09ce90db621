/*
 * Pairs an operation with a map from header to value, and renders both as text in toString.
 */
package com.sylador.client;

import java.util.Iterator;
import java.util.Map;

public class Message {

    private final Protocol.Operation operation;
    private final Map<Protocol.Header, Object> headers;

    /**
     * The map is stored by reference, not copied, so later changes by the caller show through
     * getHeaders. A null map is allowed and prints as {}.
     */
    public Message(Protocol.Operation operation, Map<Protocol.Header, Object> headers) {
        this.operation = operation;
        this.headers = headers;
    }

    public final Protocol.Operation getOperation() {
        return operation;
    }

    public final Map<Protocol.Header, Object> getHeaders() {
        return headers;
    }

    @Override
    public String toString() {
        return Message.class.getSimpleName() + " [operation=" + operation + ", headers=" + headersToString() + "]";
    }

    /**
     * Produces {K=V, K=V} in the map's iteration order. byte[] values are decoded with the
     * platform default charset; other values, including null, go through
     * StringBuilder.append(Object).
     */
    private String headersToString() {
        StringBuilder sb = new StringBuilder("{");

        if (headers != null) {
            Iterator<Map.Entry<Protocol.Header, Object>> it = headers.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Protocol.Header, Object> entry = it.next();
                sb.append(entry.getKey())
                        .append('=');
                if (entry.getValue() instanceof byte[]) {
                    sb.append(new String((byte[]) entry.getValue()));
                } else {
                    sb.append(entry.getValue());
                }

                if (it.hasNext()) {
                    sb.append(", ");
                }
            }
        }

        sb.append("}");
        return sb.toString();
    }
}
