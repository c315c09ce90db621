/*
 * Client entry point built on AbstractClientApi: the constructor creates the connection config
 * from the static platform and version bytes, a logger keyed by the config id, and a protocol
 * factory. connect3 checks the server list, marks the client connected and wires a pipeline in
 * order: an optional coupling thread for interactive listeners, a ListenerNotifier thread, a
 * TimerScheduler, the Connection, a ControlMessageHandler and an EventLoop thread; then it queues
 * a CONNECT command. connect4 only queues a SUBSCRIBE_EMPTY command, so it needs connect3 first,
 * while setListener must come before connect3. Every public method here runs under the inherited
 * lock.
 */
package com.sylador.client;

import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;

public class SylaDorClient2 extends AbstractClientApi {

    /**
     * The platform code is varint-encoded once, at class load, and shared by every client
     * instance.
     */
    private static final byte[] platformBytes = FrameCodec.getInstance().encodeVarint(Protocol.PlatformType.DESKTOP.getCode());
    /**
     * Escaped bytes of "SylaDorClient/v5.0 JRE/" followed by the running Java version; getBytes()
     * uses the platform default charset.
     */
    private static final byte[] versionBytes = FrameCodec.getInstance().escape(("SylaDorClient" + "/v5.0" +
            " JRE/" + System.getProperty("java.version")).getBytes());

    /**
     * Stays null until setListener; connect3 uses whatever is set at that moment.
     */
    private SylaDorListener listener;
    private final ProtocolFactory protocolFactory;
    /**
     * One state object per client, shared by the scheduler, connection and event loop that
     * connect3 creates.
     */
    private final ClientState clientState = new ClientState();

    public SylaDorClient2() {
        config = new ConnectionConfig(platformBytes, versionBytes, false);
        logger = ClientLoggerImpl.getLogger(config.getId(), SylaDorClient2.class);
        protocolFactory = new DefaultProtocolFactory(config);
    }

    /**
     * Fails unless connect3 has already run, since only connect3 sets connected; the eventLoop it
     * uses is the one connect3 assigned under the same lock.
     */
    @Override
    public final void connect4(Object ctx) {
        lock.lock();
        try {
            if (!connected) {
                throw new UnsupportedOperationException("use setServers(String[] servers) first");
            }
            logger.info("SylaDor client API calls connect()");
            this.eventLoop.send(new ClientCommand(ClientCommand.CommandType.SUBSCRIBE_EMPTY, ctx));
        } finally {
            lock.unlock();
        }
    }

    @Override
    public final void connect3(String[] servers, Object ctx) throws UnknownHostException {
        lock.lock();
        try {
            // Checks run in this order: null, then empty, then already connected, so a null array
            // raises NullPointerException even while the client is running.
            if (servers == null) {
                throw new NullPointerException("parameter is null");
            }
            if (servers.length == 0) {
                throw new IllegalArgumentException("the list of servers is empty");
            }
            if (connected) {
                throw new UnsupportedOperationException("client already running, use dispose() first");
            }
            logger.info("SylaDor client API connecting to " + Arrays.toString(servers));
            // From here on setListener and a second connect3 are rejected until the connected flag
            // is cleared.
            connected = true;
            this.servers = servers;
            ClientCommand.ServerSelector cluster = new ClientCommand.ServerSelector(servers, config.isEncryption());
            FilterManager filterManager = new FilterManager(interactiveFilters);
            // A coupling thread is started only for interactive listeners; otherwise none is
            // started here and the notifier receives the existing couplingThread field.
            if (listener instanceof SylaDorInteractiveListener) {
                couplingThread = new CouplingEventHandler(logger, this, (SylaDorInteractiveListener) listener, filterManager);
                couplingThread.start();
            }
            // The cast to Thread requires ListenerNotifier to be a Thread subclass; otherwise it
            // throws ClassCastException.
            notifier = new ListenerNotifier(listener, couplingThread, filterManager);
            ((Thread) notifier).start();
            Scheduler scheduler = new TimerScheduler(config, clientState);
            connection = new Connection(notifier, scheduler, protocolFactory, cluster, config, clientState, new DefaultConnectionPolicy());
            // The connection must exist before the handler, because the handler and the event loop
            // are both built around it.
            final EventHandler eventHandler = new ControlMessageHandler(connection, scheduler);
            eventLoop = new EventLoop(eventHandler, ClientLoggerImpl.getLogger(config.getId(), ControlMessageHandler.class), clientState);
            // The loop is wired into the connection before it starts, because TimerScheduler tasks
            // reach it only through connection.getEventLoop().
            connection.setEventLoop(eventLoop);
            ((Thread) eventLoop).start();
            this.eventLoop.send(new ClientCommand(ClientCommand.CommandType.CONNECT, ctx));
            // Subscribes to the interactive subjects only when a coupling thread exists and
            // interactive filters were registered, and does so after CONNECT has been queued.
            if (couplingThread != null && interactiveFilters.size() > 0) {
                this.subscribe(new ArrayList(filterManager.getInteractiveSubjects()), 0, 0, ctx);
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public final SylaDorListener getListener() {
        lock.lock();
        try {
            return listener;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public final void setListener(SylaDorListener listener) {
        lock.lock();
        try {
            // The connected check comes first, so passing null while connected raises
            // UnsupportedOperationException, not NullPointerException.
            if (connected) {
                throw new UnsupportedOperationException("use dispose() first");
            }
            if (listener == null) {
                throw new NullPointerException("argument is null");
            }
            this.listener = listener;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public final void setLogging(SylaDorLogLevel logLevel, File logFile, int logRotateLimit) throws IOException {
        lock.lock();
        try {
            // TRACE maps to FINEST, DEBUG to FINE, INFO to INFO and WARN to WARNING; any other
            // value, including null, stays SEVERE.
            Level level = Level.SEVERE;
            if (logLevel == SylaDorLogLevel.TRACE) {
                level = Level.FINEST;
            } else if (logLevel == SylaDorLogLevel.DEBUG) {
                level = Level.FINE;
            } else if (logLevel == SylaDorLogLevel.INFO) {
                level = Level.INFO;
            } else if (logLevel == SylaDorLogLevel.WARN) {
                level = Level.WARNING;
            }
            // logFile must not be null, because its absolute path is logged before configure runs;
            // this message still goes out under the old settings.
            logger.info("SylaDor client API configuring logLevel: " + logLevel +
                    ", file: " + logFile.getAbsolutePath() + ", logRotateLimit: " + logRotateLimit);

            ClientLoggerImpl.configure(config.getId(), level, logFile, logRotateLimit);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public final void setLogEventsHandler(SylaDorLogEvents logEvents) {
        lock.lock();
        try {
            // Not guarded by connected: sessions from DefaultProtocolFactory read the handler when
            // they are created, but a TimerScheduler keeps the one it captured in its constructor.
            config.setLogEventsHandler(logEvents);
        } finally {
            lock.unlock();
        }
    }
}
