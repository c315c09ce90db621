/*
 * Client entry point that is configured with servers, a listener and log settings before connect,
 * and then wires up the connection machinery. Every public method here runs under the shared lock.
 * Every setter except setVerboseLogEvents refuses to run once connected. connect validates the
 * setup, builds the cluster member list and starts the listener notifier thread. It then creates
 * the Connection and its event loop, sends a CONNECT and one subscription per configured subject,
 * and only after that starts the event loop thread.
 */
package com.sylador.client;

import com.sylador.client.utils.VerboseLogEvents;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

final public class PubSubClient extends AbstractSylaDorClient {
    /**
     * Shared by the KeepAliveManager and the Connection created in connect.
     */
    private final ConnectionState connectionState = new ConnectionState();

    private SylaDorListener listener;

    /**
     * Creates each verbose log from the VerboseLogEvents that the config holds at the moment the
     * log is created.
     */
    private final VerboseLogProvider logProvider;

    /**
     * Client type code encoded as a varint; it is passed together with the user agent into the
     * ConnectionConfig.
     */
    private static final byte[] platformHeader = MessageCodec.getInstance().encodeVarint(ProtocolBase.ClientType.DESKTOP.getCode());

    private static final byte[] userAgent = MessageCodec.getInstance().escape(("SylaDorClient/v6.0 JRE/"
            + System.getProperty("java.version")
            + ", version: " + DefaultSettings.defaultMaxRetries).getBytes());

    public PubSubClient() {
        config = new ConnectionConfig(platformHeader, userAgent, false, DefaultSettings.defaultMaxRetries);

        logProvider = new DefaultLogProvider(config);
    }

    /**
     * A second call, missing servers or a missing listener each throw
     * UnsupportedOperationException before any thread is started.
     */
    public void connect(Object context) {
        lock.lock();
        try {
            if (connected) {
                throw new UnsupportedOperationException("Error: connect() - already connected");
            }

            if (servers == null) {
                throw new UnsupportedOperationException("Error: connect() - no server to connect to; use setServers() to specify one or more servers");
            }

            if (listener == null) {
                throw new UnsupportedOperationException("Error: connect() - no listener set; use setListener() to specify a listener handler");
            }

            SubscriptionRegistry wildcardSubjectManager = new SubscriptionRegistry(this.wildcardSubjects);

            // check if the callback is interactive
            if (listener instanceof SylaDorInteractiveListener) {
                // The interactive event handler is created, started and given the wildcard
                // subscriptions only when the listener is interactive and wildcard subjects exist;
                // otherwise the field is passed on unchanged.
                if (wildcardSubjects.size() > 0) {
                    this.interactiveEventHandler = new InteractiveEventHandler(logger, this, (SylaDorInteractiveListener) listener, wildcardSubjectManager);
                    interactiveEventHandler.start();

                    subscribeWithHistory(new ArrayList<String>(wildcardSubjectManager.getSubscribeSubjects()), 0, context);
                }
            }

            connected = true;

            // build the cluster from given addresses
            ClusterMemberList cluster = new ClusterMemberList(servers, config.isEncryption(), config.getTransportType());
            List<ClusterMember> parsed = cluster.getServers();

            // update the config with the transport configuration of the first server
            config.setEncryption(parsed.get(0).isEncryption());
            config.setTransportType(parsed.get(0).getTransport());

            listenerNotifier = new ListenerNotifier(listener, interactiveEventHandler, wildcardSubjectManager);
            ((Thread) listenerNotifier).start();

            // Keep-alive handling shares the config and connectionState with the Connection, and
            // it is also given to the control message handler.
            ProtocolEvents protocolNotifier = new KeepAliveManager(this.config, this.connectionState);

            // instantiate the event loop
            this.connection = new Connection(listenerNotifier, protocolNotifier, logProvider, cluster, config, connectionState, logger, new Message.Factory());

            // The CONNECT and subscription messages below are sent before this loop's thread is
            // started at the end of the method.
            eventLoop = new SingleThreadEventLoop(new ControlMessageHandler(connection, protocolNotifier), logger);
            connection.setEventLoop(eventLoop);

            // connect
            eventLoop.send(new Message(Message.Operation.CONNECT, context));

            Set<Map.Entry<String, ConnectionConfig.SubjectPosition>> entrySet;
            Iterator<Map.Entry<String, ConnectionConfig.SubjectPosition>> iter;
            Map.Entry<String, ConnectionConfig.SubjectPosition> e;

            // subscribe to subjects in config
            entrySet = config.getSubjects().entrySet();
            iter = entrySet.iterator();
            while (iter.hasNext()) {
                e = iter.next();
                // Subjects flagged as recovering resubscribe from their stored epoch and sequence.
                // All others subscribe with their history setting, one message per subject, each
                // with a SUBSCRIBE_EVENT context.
                if (e.getValue().recovering) {
                    eventLoop.send(new Message(Message.Operation.SUBSCRIBE_FROM_OFFSET, e.getKey(), e.getValue().epoch, e.getValue().seq, ClientUtils.fireEvent(context, "SUBSCRIBE_EVENT", e.getKey())));
                    // do not reuse the epoch, sequence from one connect to another
                    e.getValue().epoch = 0;
                    e.getValue().seq = 0;
                    e.getValue().recovering = false;
                } else {
                    eventLoop.send(Message.Factory.subscribe(Arrays.asList(e.getKey()), e.getValue().history, ClientUtils.fireEvent(context, "SUBSCRIBE_EVENT", e.getKey())));
                }
            }

            ((Thread) eventLoop).start();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Accepts only a non-empty array, and only before connect. The addresses are parsed later, in
     * connect, so a malformed address fails there.
     */
    public void setServers(String[] servers) {
        lock.lock();
        try {
            if (connected) {
                throw new UnsupportedOperationException("Error: setServers() - already connected; use this method before connect()");
            }

            if (servers == null) {
                throw new NullPointerException("Error: setServers() - null argument; expected a list of addresses");
            }
            if (servers.length == 0) {
                throw new IllegalArgumentException("Error: setServers() - empty list argument; expected a list of addresses");
            }

            this.logger.info("Setting servers to connect to: " + Arrays.toString(servers) + ", using API version: " + DefaultSettings.defaultMaxRetries);

            this.servers = servers;
        } finally {
            lock.unlock();
        }
    }

    public SylaDorListener getListener() {
        lock.lock();
        try {
            return listener;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Must be called before connect, which refuses to run without a listener.
     */
    public void setListener(SylaDorListener listener) {
        lock.lock();
        try {
            if (connected) {
                throw new UnsupportedOperationException("Error: setListener() - already connected; use this method before connect()");
            }

            if (listener == null) {
                throw new NullPointerException("Error: setListener() - null argument");
            }

            this.listener = listener;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Like the other setters, this is allowed only before connect.
     */
    public void setLogListener(SylaDorLogListener logListener, SylaDorLogLevel level) {
        lock.lock();
        try {
            if (connected) {
                throw new UnsupportedOperationException("Error: setLogListener() - already connected; use this method before connect()");
            }

            if (logListener == null) {
                throw new NullPointerException("Error: setLogListener() - null argument");
            }

            logger.setLogListener(logListener, level);
        } finally {
            lock.unlock();
        }
    }

    /**
     * The only setter allowed after connect; a new value reaches only the logs created after the
     * change.
     */
    public void setVerboseLogEvents(VerboseLogEvents verboseLogEvents) {
        lock.lock();
        try {
            config.setVerboseLogEvents(verboseLogEvents);
        } finally {
            lock.unlock();
        }
    }

}
