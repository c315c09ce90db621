/*
 * Either constructor leaves the other kind's fields null: a status event has no message, and a
 * message event has no status or info. All fields are public and mutable, and nothing checks that
 * type is one of the EventKind constants.
 */
package com.sylador.client;

// Container for a connection status event or a received message, together with its context.
public final class ConnectionEvent {

    /* ---------- Event Types---------- */

    public static final class EventKind {
        public static final int STATUS = 1;
        public static final int MESSAGE = 2;

        private static final int[] valuesArray = {STATUS, MESSAGE};
    }

    /**
     * Compare with EventKind.STATUS or EventKind.MESSAGE to know which fields were filled.
     */
    public int type;
    public String status;
    public String info;
    public SylaDorMessage message;
    public Object context;

    public ConnectionEvent(int type, String status, String info, Object context) {
        super();

        this.type = type;
        this.status = status;
        this.info = info;
        this.context = context;
    }

    public ConnectionEvent(int type, SylaDorMessage message, Object context) {
        super();

        this.type = type;
        this.message = message;
        this.context = context;
    }
}
