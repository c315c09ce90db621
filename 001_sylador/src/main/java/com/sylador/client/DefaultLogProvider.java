package com.sylador.client;

/**
 * Default verbose log provider which propagates the log events
 * to the verbose log events listener of the connection configuration.
 */
public final class DefaultLogProvider implements VerboseLogProvider {

    private final ConnectionConfig configuration;

    public DefaultLogProvider(ConnectionConfig configuration) {
        this.configuration = configuration;
    }

    /**
     * Each new log captures the verbose listener configured at the time of this call.
     */
    public VerboseLog createLog() {
        return new ForwardingLogEvents(configuration.getVerboseLogEvents());
    }

}
