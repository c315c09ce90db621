package com.sylador.client;

/**
 * This interface provides the callback methods used for notifying the SylaDor client about messages and status notifications.
 * Clients that want to receive these notifications need to implement this interface.
 */
public interface SylaDorListener {

    /**
     * Indicates that the connection to the SylaDor cluster is up.
     */
    public static final String NOTIFY_SERVER_UP = "NOTIFY_SERVER_UP";

    /**
     * Indicates that the connection to the SylaDor cluster was lost.
     */
    public static final String NOTIFY_SERVER_DOWN = "NOTIFY_SERVER_DOWN";

    /**
     * Indicates that the data of a subject has been synchronized.
     */
    public static final String NOTIFY_DATA_SYNC = "NOTIFY_DATA_SYNC";

    /**
     * Indicates that the data of a subject has been re-synchronized.
     */
    public static final String NOTIFY_DATA_RESYNC = "NOTIFY_DATA_RESYNC";

    /**
     * Indicates that the subscription to a subject was allowed.
     */
    public static final String NOTIFY_SUBSCRIBE_ALLOW = "NOTIFY_SUBSCRIBE_ALLOW";

    /**
     * Indicates that the subscription to a subject was denied.
     */
    public static final String NOTIFY_SUBSCRIBE_DENY = "NOTIFY_SUBSCRIBE_DENY";

    /**
     * Indicates that the subscription to a subject timed out.
     */
    public static final String NOTIFY_SUBSCRIBE_TIMEOUT = "NOTIFY_SUBSCRIBE_TIMEOUT";

    /**
     * Indicates that the publication to a subject was successful.
     */
    public static final String NOTIFY_PUBLISH_OK = "NOTIFY_PUBLISH_OK";

    /**
     * Indicates that the publication to a subject failed.
     */
    public static final String NOTIFY_PUBLISH_FAILED = "NOTIFY_PUBLISH_FAILED";

    /**
     * Indicates that the publication to a subject was denied.
     */
    public static final String NOTIFY_PUBLISH_DENIED = "NOTIFY_PUBLISH_DENIED";

    /**
     * Indicates that the publication to a subject failed because there is no subscriber for that subject.
     */
    public static final String NOTIFY_PUBLISH_NO_SUBSCRIBER = "NOTIFY_PUBLISH_NO_SUBSCRIBER";

    /**
     * Indicates that the service was destroyed.
     */
    public static final String SERVICE_DESTROYED = "SERVICE_DESTROYED";

    /**
     * Indicates that the service was stopped.
     */
    public static final String SERVICE_STOPPED = "SERVICE_STOPPED";

    /**
     * Indicates that the service is down because there is no network.
     */
    public static final String SERVICE_DOWN_NO_NETWORK = "SERVICE_DOWN_NO_NETWORK";

    /**
     * Indicates that the service is starting.
     */
    public static final String SERVICE_START = "SERVICE_START";

    /**
     * Indicates that the service is running.
     */
    public static final String SERVICE_RUNNING = "SERVICE_RUNNING";

    /**
     * Unlike the NOTIFY_ and SERVICE_ constants, whose values equal their names, these two hold
     * readable text. Comparisons must use the text exactly as written here.
     */
    public static final String INFO_ERROR_INVALID_SERVER = "invalid server for client configuration";
    /**
     * A second readable-text constant; changing the wording changes what callers compare against.
     */
    public static final String INFO_ERROR_INVALID_SUBJECT = "invalid subject for client configuration";

    /**
     * Constant for constant window backoff reconnection policy.
     */
    public static final String CONSTANT_WINDOW_BACKOFF = "CONSTANT_WINDOW_BACKOFF";

    /**
     * Constant for truncated exponential backoff reconnection policy.
     */
    public static final String TRUNCATED_EXPONENTIAL_BACKOFF = "TRUNCATED_EXPONENTIAL_BACKOFF";

    /**
     * Constant for HTTP transport.
     */
    public static final String TRANSPORT_HTTP = "TRANSPORT_HTTP";

    /**
     * Constant for Websocket transport.
     */
    public static final String TRANSPORT_WEBSOCKET = "TRANSPORT_WEBSOCKET";

    /**
     * Callback method used for notifying the client about the reception of messages.
     *
     * @param message A {@link SylaDorMessage} object holding the received message.
     */
    void onMessage(SylaDorMessage message);

    /**
     * Callback method used for notifying the client about the status.
     *
     * @param subject The first value of the status notification.
     * @param event  The second value of the status notification.
     */
    public void onStatus(String subject, String event);
}
