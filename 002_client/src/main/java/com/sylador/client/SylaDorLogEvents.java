/*
 * Defines the event-type names used for client log events and the single callback that receives
 * them. Each constant's value is the same text as its name, so a received type can be compared
 * with equals against these constants.
 */
package com.sylador.client;

/**
 * Interface containing the logging event types that can be logged by SylaDorClient.
 */
public interface SylaDorLogEvents {

    public static final String READ_EVENT = "READ_EVENT";

    public static final String PING_EVENT = "PING_EVENT";

    public static final String CONNECT_EVENT = "CONNECT_EVENT";

    public static final String DISCONNECT_EVENT = "DISCONNECT_EVENT";

    public static final String READER_DISCONNECT_EVENT = "READER_DISCONNECT_EVENT";

    public static final String MESSAGE_RECEIVED_EVENT = "MESSAGE_RECEIVED_EVENT";

    public static final String WRITE_EVENT = "WRITE_EVENT";

    public static final String CLIENT_PUBLISH_RESPONSE = "CLIENT_PUBLISH_RESPONSE";

    public static final String ENTITLEMENT_CHECK_RESPONSE = "ENTITLEMENT_CHECK_RESPONSE";

    public static final String DISPOSE_EVENT = "DISPOSE_EVENT";

    public static final String PAUSE_EVENT = "PAUSE_EVENT";

    public static final String RESUME_EVENT = "RESUME_EVENT";

    public static final String SUBSCRIBE_EVENT = "SUBSCRIBE_EVENT";

    public static final String UNSUBSCRIBE_EVENT = "UNSUBSCRIBE_EVENT";

    public static final String PUBLISH_EVENT = "PUBLISH_EVENT";

    public static final String REPUBLISH_EVENT = "REPUBLISH_EVENT";

    public static final String PING_SERVER_EVENT = "PING_SERVER_EVENT";

    public static final String CONNECT_SERVER_EVENT = "CONNECT_SERVER_EVENT";

    public static final String RECONNECT_EVENT = "RECONNECT_EVENT";

    /**
     * Takes an event type and a details object whose type is left open, so an implementation has
     * to check it before casting.
     */
    void log(String eventType, Object details);
}
