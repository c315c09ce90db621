package com.sylador.client.utils;

/**
 * Defines all events/code entities that the client can report to be logged.
 */
public interface VerboseLogEvents {

    /**
     * These are the names passed as the event argument of log. Each value equals its constant's
     * name, so log output shows the same text that the code uses.
     */
    String READ_EVENT = "READ_EVENT";
    String PING_EVENT = "PING_EVENT";
    String CONNECT_EVENT = "CONNECT_EVENT";
    String DISCONNECT_EVENT = "DISCONNECT_EVENT";
    String READER_DISCONNECT_EVENT = "READER_DISCONNECT_EVENT";
    String MESSAGE_RECEIVED_EVENT = "MESSAGE_RECEIVED_EVENT";
    String WRITE_EVENT = "WRITE_EVENT";
    /**
     * The names below this point are not all suffixed with _EVENT. Match them by the full constant
     * name, not by suffix.
     */
    String CLIENT_PUBLISH_RESPONSE = "CLIENT_PUBLISH_RESPONSE";
    String ACK_FAILED_PUBLISH_WITH_CLOSURES = "ACK_FAILED_PUBLISH_WITH_CLOSURES";
    String ENTITLEMENT_CHECK_RESPONSE = "ENTITLEMENT_CHECK_RESPONSE";
    String DISPOSE_EVENT = "DISPOSE_EVENT";
    String PAUSE_EVENT = "PAUSE_EVENT";
    String RESUME_EVENT = "RESUME_EVENT";
    String SUBSCRIBE_EVENT = "SUBSCRIBE_EVENT";
    String UNSUBSCRIBE_EVENT = "UNSUBSCRIBE_EVENT";
    String PUBLISH_EVENT = "PUBLISH_EVENT";
    String REPUBLISH_EVENT = "REPUBLISH_EVENT";
    String PING_SERVER_EVENT = "PING_SERVER_EVENT";
    String CONNECT_SERVER_EVENT = "CONNECT_SERVER_EVENT";
    String RECONNECT_EVENT = "RECONNECT_EVENT";
    String STATUS_EVENT = "STATUS_EVENT";
    String AUTHORIZATION_TOKEN_UPDATE = "AUTHORIZATION_TOKEN_UPDATE";

    /**
     * Dispatches an event to be logged
     *
     * @param event Event name from the list of VerboseLogEvents
     */
    void log(String event, Object value);
}
