/*
 * Creates each Session as a LogEventsForwarder around the log events handler. That handler is read
 * from the configuration when the session is created, not when the factory is built.
 */
package com.sylador.client;

public final class DefaultProtocolFactory implements ProtocolFactory {

    private final ConnectionConfig configuration;

    public DefaultProtocolFactory(ConnectionConfig configuration) {
        this.configuration = configuration;
    }

    @Override
    public final Session createSession() {
        return new LogEventsForwarder(configuration.getLogEventsHandler());
    }
}
