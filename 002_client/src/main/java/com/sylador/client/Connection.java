/*
 * Keeps one client connection to a server cluster: it opens a socket to the next cluster member,
 * starts a writer and a reader thread, and encodes subscribe, unsubscribe, publish and ping
 * frames. Parsed input from the reader goes to onRead, which forwards it to the event loop
 * channel, and MessageHandler then acts on it. A SUBSCRIBE reply from the server stores the
 * session id, and the client state then allows further traffic. On failure the scheduler drives
 * reconnects, and each reconnect excludes the current member. The state shared by all these paths
 * is the connection id, session id, subject set and client state.
 */
package com.sylador.client;

import com.sylador.client.ClientCommand.ServerSelector;
import com.sylador.client.ClientState.State;
import com.sylador.client.ConnectionConfig.TransportType;
import com.sylador.client.Protocol.Header;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public class Connection {

    private final ClientLogger logger;

    /**
     * Framing for every outgoing frame; it is shared by all instances, and the constructor
     * replaces it with the WebSocket codec when the alternate transport is configured.
     */
    private static FrameFormat bufferFactory = HttpFraming.getInstance();

    private static final MessageWriter messageEncoder = MessageWriter.getInstance();

    private ServerSelector cluster;

    private Notifier notifier;

    /**
     * Counts connection losses that happened before any SUBSCRIBE reply; it drives the one-time
     * server-down notification and is cleared by resetFailures.
     */
    private int failureCount = 0;

    /**
     * Identity of the current socket attempt; connect gives every attempt a fresh UUID, so events
     * from an older reader can be recognised and ignored.
     */
    private String connectionId = null;

    private Socket socket;
    private WriterThread writer;
    private ReaderThread reader;

    /**
     * Set by reconnect; when true, connect resends every known subject at once instead of waiting
     * in the connecting state.
     */
    private boolean reconnecting = false;
    private int retryCount = 0;

    /**
     * Session assigned by the server's SUBSCRIBE reply; -1 means no session yet, and publish then
     * refuses to send.
     */
    private int sessionId = -1;
    private boolean guaranteedDelivery = false;
    private boolean publishSample = false;

    private boolean connectedFlag = false;
    /**
     * When true, the next encoded subscription carries the configured credentials; reset sets it
     * back so each new session sends them once.
     */
    private boolean firstSubscribe = true;

    /**
     * Subjects the client wants, kept across reconnects so they can be sent again to the next
     * member.
     */
    private final ClientConnection subjects = new ClientConnection();

    private boolean serverDown = false;

    /**
     * Lifecycle from RunState: pause moves RUNNING to PAUSED, resume moves PAUSED back to RUNNING,
     * and dispose sets STOPPED, which makes reconnect stop after disconnecting.
     */
    private int state = RunState.RUNNING;
    private final Scheduler scheduler;
    private final ProtocolFactory protocolFactory;
    private final ConnectionConfig configuration;
    private final ClientState clientState;
    private Channel eventLoop;
    private MessageHandler handler;
    private int mode;
    private final Marker connectionPolicy;
    private final AtomicBoolean connecting = new AtomicBoolean();

    public Connection(final Notifier listenerNotifier, Scheduler scheduler,
                      final ProtocolFactory protocolFactory,
                      final ServerSelector cluster, final ConnectionConfig configuration,
                      final ClientState clientState,
                      final Marker connectionPolicy) throws UnknownHostException {
        logger = ClientLoggerImpl.getLogger(configuration.getId(), Connection.class);
        this.configuration = configuration;
        this.notifier = listenerNotifier;
        this.scheduler = scheduler;
        this.protocolFactory = protocolFactory;
        this.cluster = cluster;
        this.clientState = clientState;
        this.connectionPolicy = connectionPolicy;
        handler = new MessageHandler();
        mode = this.configuration.getTransportType();
        // The transport mode is kept in mode so that onRead can choose the matching parser.
        if (mode == TransportType.ALTERNATE_TRANSPORT) {
            bufferFactory = WebSocketCodec.getInstance();
            MessageWriter.useWebSocket();
        }
    }

    final MessageHandler getHandler() {
        return handler;
    }

    /**
     * Opens a new socket attempt, closing any current one first. If opening fails, a reconnect is
     * scheduled and the method returns before keep-alive scheduling or any state change. The
     * outcome depends on reconnecting: on a first connect the state becomes CONNECTING and nothing
     * is subscribed until subscribe or publish triggers it, while after a reconnect all stored
     * subjects are resent and the state becomes RUNNING.
     */
    public final void connect(final Object ctx) {
        // The id is set before the reader is built, so the reader carries the same id that
        // onReaderDisconnect later compares against.
        final String connectionId = String.valueOf(UUID.randomUUID());
        setConnectionId(connectionId);
        if (socket != null) {
            disconnect();
        }

        try {
            ClusterMember clusterMember = cluster.nextMember();
            logger.info("Connecting to the cluster member: " + cluster.getCurrentMember());
            socket = ClientConnection.openSocket(clusterMember, configuration.isEncryption(),
                    configuration.getConnectTimeout(), configuration.getSslHandshakeTimeout(),
                    configuration.getProxy(), logger);

            writer = new WriterThread(socket);
            reader = new ReaderThread(socket, this, protocolFactory, connectionId);

            writer.start();
            reader.start();

            // send the transport's initial frame, if it has one
            ResizableBuffer buf;
            // Some transports need an opening frame such as a handshake; a frame of limit 0 means
            // there is none, so nothing is written.
            if ((buf = bufferFactory.emptyFrame(cluster.getCurrentMember().getHost(), configuration.isEncryption())).limit() > 0) {
                write(new ContextualBuffer(buf, ctx));
            }
        } catch (final Exception e) {
            logger.info("Failed to connect: " + cluster.getCurrentMember() + ", message: " + e.getMessage());
            // IOExceptions are expected network failures and are only logged; any other exception
            // also prints its stack trace.
            if (!(e instanceof IOException)) {
                e.printStackTrace();
            }
            scheduler.scheduleReconnect(connectionId, this, "connection_error");
            return;
        }

        scheduler.scheduleKeepAlive(connectionId, this, TaskType.CONNECT);
        scheduler.scheduleResetPing(this);
        if (reconnecting) {
            sendSubscriptions(subjects.getSubjectNames(), ctx);
            clientState.setState(ClientState.State.STATE_RUNNING);
        } else {
            clientState.setState(ClientState.State.STATE_CONNECTING);
        }
        setConnecting(true);
    }

    private void resetFailures() {
        this.serverDown = false;
        failureCount = 0;
    }

    /**
     * Counts only losses that happen before a SUBSCRIBE reply confirmed the connection. For
     * example, with getServersDownBeforeNotify set to 3, the third such loss sends
     * NOTIFY_SERVER_DOWN once, and later losses stay silent until resetFailures clears serverDown.
     */
    public final void onConnectionLost(final String disconnectInfo, final Object ctx) {
        logger.error(String.format("[%1$s] [%2$s]", disconnectInfo, cluster.getCurrentMember()));
        logger.info("Lost connection with the cluster member: " + cluster.getCurrentMember());
        if (!connectedFlag) {
            this.failureCount++;
            if (!this.serverDown && this.failureCount >= configuration.getServersDownBeforeNotify()) {
                this.serverDown = true;
                logger.info("Received notification with status: " + "NOTIFY_SERVER_DOWN" + ", " + "info"
                        + ": " + cluster.getCurrentMember().getRawAddress());
                this.notifier.notifyStatus("NOTIFY_SERVER_DOWN", cluster.getCurrentMember().getRawAddress(),
                        ClientUtils.logEvent(ctx, "DISCONNECT_EVENT", disconnectInfo));
            }
        }
    }

    /**
     * Tears down the current socket and then tries another member. The current member is excluded
     * first, so cluster.nextMember in connect selects from the rest.
     */
    public final void reconnect(final Object ctx) {
        disconnect();
        if (this.state == RunState.STOPPED) {
            return;
        }
        this.cluster.exclude(this.cluster.getCurrentMember());
        this.reconnecting = true;
        this.connect(ctx);
    }

    /**
     * Closing the socket first unblocks reader and writer I/O before their threads are told to
     * shut down. Interrupt failures are ignored so that cleanup always finishes. Nulling the
     * fields makes write a no-op, and reset clears the session state, so a later connect starts
     * from a fresh handshake.
     */
    public final void disconnect() {
        setConnecting(false);

        if (socket != null) try {
            socket.close();
        } catch (final Exception ignore) {
        }

        if (writer != null) {
            writer.shutdown();
            try {
                writer.interrupt();
            } catch (final Exception ignore) {
            }
        }
        if (reader != null) {
            reader.shutdown();
            try {
                reader.interrupt();
            } catch (final Exception ignore) {
            }
        }
        socket = null;
        writer = null;
        reader = null;
        scheduler.cancel();
        reset();
    }

    /**
     * STOPPED is set before disconnecting, so any reconnect that runs afterwards returns early.
     * Stopping the scheduler ends its timers.
     */
    public final void dispose() {
        state = RunState.STOPPED;
        disconnect();
        scheduler.stop();
    }

    /**
     * Only subjects not already held are added. For example, requesting [a, b] while holding [b]
     * adds only a. In CONNECTING state, the first subscribe moves to RUNNING and sends every held
     * subject in one frame, which carries the credentials. In CLOSED state, the state reached
     * after the SUBSCRIBE reply, only the new subjects are sent. In any other state they are only
     * stored, and connect resends them after a reconnect.
     */
    public final void subscribe(List<String> subjects, int conflationLevel, int history, final Object ctx) {
        if (subjects == null || subjects.size() == 0) {
            return;
        }
        subjects = ClientUtils.filterValidSubjects(subjects);
        List<String> subscribeTo = ClientUtils.difference(subjects, this.subjects.getSubjectNames());
        if (subscribeTo.size() == 0) {
            return;
        }

        this.subjects.addSubjects(subscribeTo, conflationLevel, history);
        if (clientState.getState() == State.STATE_CONNECTING) {
            clientState.setState(State.STATE_RUNNING);
            sendSubscriptions(this.subjects.getSubjectNames(), ctx);
            return;
        }
        if (clientState.getState() == State.STATE_CLOSED) {
            sendSubscriptions(subscribeTo, ctx);
        }
    }

    /**
     * Packs one subscribe per subject into a single frame. A null or empty collection sends the
     * default subject, which republishPending uses to open a session with no named subjects.
     */
    private void sendSubscriptions(Collection<String> subjects, final Object ctx) {
        final ResizableBuffer buf = bufferFactory.startFrame(cluster.getCurrentMember().getAddressBytes());

        if (subjects == null || subjects.size() == 0) {
            encodeSubscription(buf, this.subjects.getDefaultSubject());
        } else {
            for (final String name : subjects) {
                encodeSubscription(buf, this.subjects.getSubject(name));
            }
        }
        bufferFactory.finishFrame(buf);
        write(new ContextualBuffer(buf, ctx));
    }

    /**
     * Only the first subscribe after a reset carries the entitlement token, session type, user
     * agent, push flag and external token. Later subscribes in the same session pass nulls and
     * false for those fields.
     */
    private void encodeSubscription(final ResizableBuffer buf, final SubjectCache subject) {
        if (firstSubscribe) {
            firstSubscribe = false;
            messageEncoder.writeSubscribe(buf, subject, sessionId,
                    configuration.getEntitlementToken(),
                    configuration.getSessionType(),
                    configuration.getUserAgent(),
                    configuration.isAndroidPush(),
                    2,
                    publishSample,
                    configuration.getExternalToken());
        } else {
            messageEncoder.writeSubscribe(buf, subject, sessionId,
                    null,
                    null,
                    null,
                    false,
                    2,
                    publishSample,
                    null);
        }
    }

    /**
     * Only subjects actually held are removed. A frame is sent only in CLOSED state, where the
     * session exists. In any other state the removal just keeps them from being resent later.
     */
    public final void unsubscribe(List<String> subjects, final Object ctx) {
        if (subjects == null || subjects.size() == 0) {
            return;
        }

        List<String> unsubscribeFrom = ClientUtils.intersection(subjects, this.subjects.getSubjectNames());
        if (unsubscribeFrom.size() == 0) {
            return;
        }

        final List<SubjectCache> removed = this.subjects.removeSubjects(unsubscribeFrom);
        if (clientState.getState() == ClientState.State.STATE_CLOSED) {
            final ResizableBuffer buf = bufferFactory.startFrame(cluster.getCurrentMember().getAddressBytes());
            for (final SubjectCache cache : removed) {
                messageEncoder.writeUnsubscribe(buf, sessionId, cache);
            }
            bufferFactory.finishFrame(buf);
            write(new ContextualBuffer(buf, ctx));
        }
    }

    /**
     * Parses the buffer according to the transport and routes each message to the event loop,
     * skipping messages without headers. SUBSCRIBE replies use sendNow, while data operations use
     * send. UNSUBSCRIBE and CLIENT_PUBLISH are dropped here. When parsing yields no message at
     * all, the read is treated as a server ping.
     */
    public final void onRead(final ResizableBuffer buf, final ReaderThread reader, final Object ctx) {
        List<Message> messages;
        if (mode == TransportType.ALTERNATE_TRANSPORT) {
            messages = MessageParser.parseMessages(buf, logger);
        } else {
            messages = MessageParser.parseMessagesWithReader(buf, reader, logger);
        }

        if (messages.size() > 0) {
            for (final Message msg : messages) {
                if (msg.getHeaders() == null)
                    continue; //ignore messages without headers
                switch (msg.getOperation()) {
                    case PUBLISH:
                    case ENTITLEMENT_CHECK:
                    case CLIENT_PUBLISH_RESPONSE:
                        eventLoop.send(ServerSelector.serverMessage(msg, reader,
                                ClientUtils.logEvent(ctx, "READ_EVENT", msg)));
                        break;
                    case SUBSCRIBE:
                        eventLoop.sendNow(ServerSelector.serverMessage(msg, reader,
                                ClientUtils.logEvent(ctx, "READ_EVENT", msg)));
                        break;
                    case UNSUBSCRIBE:
                        break;
                    case RECOVERY_CACHE:

                        eventLoop.send(ServerSelector.serverMessage(msg, reader,
                                ClientUtils.logEvent(ctx, "READ_EVENT", msg)));
                        break;
                    case CLIENT_PUBLISH:
                        break;
                    default:
                        logger.warn("No existing operation for message : " + msg);
                        break;
                }
            }
        } else {
            final Object pingContext = ClientUtils.logEvent(ctx, "PING_EVENT", "");
            eventLoop.send(new ClientCommand(ClientCommand.CommandType.SERVER_PING, pingContext));
        }
    }

    /**
     * Puts the client state back to NEW and clears the session id and the handshake flags, so that
     * the next connection starts a fresh session.
     */
    private void reset() {
        clientState.setState(State.STATE_NEW);
        sessionId = -1;
        connectedFlag = false;
        firstSubscribe = true;
    }

    /**
     * While disconnected, writer is null and the frame is dropped without error.
     */
    private void write(final ContextualBuffer msg) {
        if (writer != null) {
            ClientUtils.logEvent(msg.getContext(), "WRITE_EVENT", msg);
            writer.enqueue(msg);
        }
    }

    /**
     * In CONNECTING state on a first connect, republishPending opens the session through a default
     * subscription, and the message is then queued again through the event loop with sendNow
     * instead of being written now. With no session, the frame is not sent, and a failure is
     * reported only if the message has a closure. A valid reply-to subject not yet held is
     * subscribed first, with conflation and history 0.
     */
    public final void publish(final SylaDorMessage message, final Object ctx) {
        if (clientState.getState() == State.STATE_CONNECTING && this.republishPending(ctx)) {
            eventLoop.sendNow(ServerSelector.publish(message, ClientUtils.logEvent(ctx, "REPUBLISH_EVENT", message)));
        } else {
            if (this.sessionId == -1) {
                if (message != null && message.getClosure() != null) {
                    logger.info("Received notification with status: " + "NOTIFY_PUBLISH_FAILED" + ", "
                            + "info" + ": " + message.getClosure());
                    notifier.notifyStatus("NOTIFY_PUBLISH_FAILED", message.getClosure(), ctx);
                }
            } else {
                String replyToSubject;
                if ((replyToSubject = message.getReplyToSubject()) != null &&
                        ClientUtils.isValidSubject(replyToSubject) && !subjects.containsSubject(replyToSubject)) {

                    subscribe(Arrays.asList(replyToSubject), 0, 0, ctx);
                }

                final ResizableBuffer buf = bufferFactory.startFrame(cluster.getCurrentMember().getAddressBytes());
                messageEncoder.writePublish(buf, message, sessionId, configuration.isTimestamp());
                bufferFactory.finishFrame(buf);
                write(new ContextualBuffer(buf, ctx));
            }
        }
    }

    /**
     * Only a RUNNING connection can be paused; calls in any other state do nothing.
     */
    public final void pause() {
        if (state != RunState.RUNNING) {
            return;
        }
        logger.info("SylaDor client API call pause from connection.");
        state = RunState.PAUSED;
        disconnect();
    }

    /**
     * Only a PAUSED connection resumes. Failures are cleared first so that down-notification
     * counting starts over, and reconnect then moves on to the next member.
     */
    public final void resume(final Object context) {
        if (state != RunState.PAUSED) {
            return;
        }
        logger.info("SylaDor client API call resume from connection.");
        state = RunState.RUNNING;
        resetFailures();
        this.reconnect(context);
    }

    public final void sendPing(final Object ctx) {
        final ResizableBuffer buf = bufferFactory.startFrame(cluster.getCurrentMember().getAddressBytes());
        messageEncoder.writePing(buf, sessionId);
        bufferFactory.finishFrame(buf);
        write(new ContextualBuffer(buf, ctx));
    }

    /**
     * Returns true only on a first connect still in CONNECTING state. In that case it sends the
     * default subscription and moves to RUNNING, so the subscription frame is queued before any
     * republished message.
     */
    public final boolean republishPending(final Object ctx) {
        if (clientState.getState() == State.STATE_CONNECTING && !reconnecting) {
            clientState.setState(State.STATE_RUNNING);
            sendSubscriptions(null, ctx);
            return true;
        }
        return false;
    }

    /**
     * Synchronized because the reader thread reads the id while connect replaces it on another
     * thread.
     */
    public final synchronized String getConnectionId() {
        return connectionId;
    }

    public final synchronized void setConnectionId(final String uuid) {
        connectionId = uuid;
    }

    public final boolean isBenchmarkMode() {
        return configuration.isBenchmarkMode();
    }

    public final int getState() {
        return state;
    }

    /**
     * For example, after a SUBSCRIBE reply sets retryCount to 0, the first call returns 1 and the
     * second returns 2.
     */
    public final int nextRetry() {
        // Retries count from 1 after each SUBSCRIBE reply, which resets the counter to 0.
        retryCount++;
        return retryCount;
    }

    /**
     * Acts only when uuid matches the current connection id, so a reader that belongs to a
     * replaced socket cannot tear down the new one. The disconnect is passed on to the event loop
     * rather than handled inline.
     */
    public final void onReaderDisconnect(final String uuid, final Object ctx, final String from) {
        String currentConnectionId;
        if ((currentConnectionId = getConnectionId()) != null && currentConnectionId.equals(uuid)) {
            clientState.setState(State.STATE_NEW);
            final Object context = ClientUtils.logEvent(ctx, "READER_DISCONNECT_EVENT", currentConnectionId, from);
            eventLoop.send(new ClientCommand(ClientCommand.CommandType.READER_DISCONNECT, uuid, context));
        }
    }

    public final int getRetryCount() {
        return retryCount;
    }

    public final Channel getEventLoop() {
        return eventLoop;
    }

    public final void setEventLoop(final Channel loop) {
        eventLoop = loop;
    }

    @Override
    public String toString() {
        return Connection.class.getSimpleName() + " " + cluster.getCurrentMember();
    }

    private void setConnecting(final boolean isConnecting) {
        connecting.set(isConnecting);
    }

    /**
     * Acts on server messages on behalf of the enclosing connection, and reads and writes its
     * private state directly.
     */
    final class MessageHandler {
        private Connection connection;

        MessageHandler() {
            connection = Connection.this;
        }

        public final void handleMessage(final Message msg, final Object ctx) {
            // Any server message counts as a sign of life, so each one reschedules the keep-alive.
            connection.scheduler.scheduleKeepAlive(connection.getConnectionId(), connection, TaskType.KEEP_ALIVE);
            final Map<Header, Object> headers = msg.getHeaders();
            switch (msg.getOperation()) {
                case PUBLISH:
                    final String subjectName = (String) headers.get(Header.SUBJECT);
                    final SubjectCache subjectCache;
                    // Publishes for subjects that are no longer held are dropped.
                    if ((subjectCache = connection.subjects.getSubject(subjectName)) != null) {

                        final String data = (String) headers.get(Header.DATA);
                        boolean snapshot = false;
                        boolean recovery = false;
                        String messageType;
                        // The message type marks a snapshot or recovery message; any other value
                        // leaves both flags false.
                        if ((messageType = (String) headers.get(Header.MESSAGE_TYPE)) != null) {
                            if (messageType.equals(Protocol.SnapshotMode.SNAPSHOT.getValue())) {
                                snapshot = true;
                            } else if (messageType.equals(Protocol.SnapshotMode.RECOVERY.getValue())) {
                                recovery = true;
                            }
                        }
                        final List fieldList = MessageParser.toFieldList(headers);
                        final Map fieldMap = MessageParser.toFieldMap(headers);
                        final SequencedMessage sequenced = new SequencedMessage(subjectName, data, fieldList, null, fieldMap, snapshot, recovery);

                        sequenced.setReplyToSubject((String) headers.get(Header.REPLY_SUBJECT));
                        // Without guaranteed delivery, or for a subject marked active, the message
                        // is delivered without a sequence check. Otherwise SEQ and SEQ_ID must be
                        // present, because they are unboxed to int.
                        if (!connection.guaranteedDelivery || connection.subjects.isSubjectActive(subjectName)) {
                            connection.notifier.deliver(sequenced, ClientUtils.logEvent(ctx, "MESSAGE_RECEIVED_EVENT", sequenced));
                        } else {
                            final int seq = (Integer) headers.get(Header.SEQ);
                            final int seqId = (Integer) headers.get(Header.SEQ_ID);
                            sequenced.setSequence(seq);
                            sequenced.setEpoch(seqId);
                            final int checkResult;
                            // SEQ_OK delivers the message, after acknowledging it first when
                            // publish sampling is on. SEQ_HIGHER is treated as a reader disconnect
                            // of the current connection. Any other result drops the message.
                            if ((checkResult = ClientUtils.checkSequence(subjectCache, seq, seqId, ctx,
                                    connection.notifier, connection.logger)) == SeqCheckResult.SEQ_OK) {
                                if (connection.publishSample) {
                                    final Integer sampleTimestamp = (Integer) headers.get(Header.PUBLISH_SAMPLE_TIMESTAMP);
                                    final ResizableBuffer buf = bufferFactory.startFrame(connection.cluster.getCurrentMember().getAddressBytes());
                                    messageEncoder.writePublishAck(buf, subjectCache.getSubject(), seq, seqId, connection.sessionId, sampleTimestamp);
                                    bufferFactory.finishFrame(buf);
                                    connection.write(new ContextualBuffer(buf, ctx));
                                }

                                connection.notifier.deliver(sequenced, ClientUtils.logEvent(ctx, "MESSAGE_RECEIVED_EVENT", sequenced));
                            } else if (checkResult == SeqCheckResult.SEQ_HIGHER) {
                                connection.onReaderDisconnect(connection.getConnectionId(), ctx, "seq_higher");
                            }
                        }
                    }
                    break;
                case ENTITLEMENT_CHECK:
                    String motive = (String) headers.get(Header.ENTITLEMENT_STATUS_MOTIVE);
                    final String entitlementStatus = (String) headers.get(Header.ENTITLEMENT_STATUS);
                    final String subject = (String) headers.get(Header.SUBJECT);
                    final Integer error = (Integer) headers.get(Header.ERROR);
                    // Both status and subject are required. Any status other than ALLOW removes
                    // the subject. DENY with the timeout error code reports a timeout, and every
                    // other non-ALLOW status reports a deny. A motive from the server, when
                    // present, replaces the computed status in the notification.
                    if (entitlementStatus != null && subject != null) {
                        boolean unsubscribe = true;
                        String status = "NOTIFY_SUBSCRIBE_DENY";
                        if (entitlementStatus.equals(Protocol.AccessPolicy.ALLOW.getValue())) {
                            status = "NOTIFY_SUBSCRIBE_ALLOW";
                            unsubscribe = false;
                        } else if (entitlementStatus.equals(Protocol.AccessPolicy.DENY.getValue())) {
                            if (error != null && error == ErrorCode.TIMEOUT.getCode()) {
                                status = "NOTIFY_SUBSCRIBE_TIMEOUT";
                            } else {
                                status = "NOTIFY_SUBSCRIBE_DENY";
                            }
                        }
                        if (unsubscribe) {
                            connection.subjects.removeSubjects(Arrays.asList(subject));
                        }
                        if (motive != null) {
                            connection.logger.info("Received notification with status: " + motive + ", " + "info"
                                    + ": " + subject);
                            connection.notifier.notifyStatus(motive, subject,
                                    ClientUtils.logEvent(ctx, "ENTITLEMENT_CHECK_RESPONSE", subject, entitlementStatus, status));
                        } else {
                            connection.logger.info("Received notification with status: " + status + ", " + "info"
                                    + ": " + subject);
                            connection.notifier.notifyStatus(status, subject,
                                    ClientUtils.logEvent(ctx, "ENTITLEMENT_CHECK_RESPONSE", subject, entitlementStatus, status));
                        }
                    }
                    break;
                case CLIENT_PUBLISH_RESPONSE:
                    motive = (String) headers.get(Header.ENTITLEMENT_STATUS_MOTIVE);
                    final String closure = (String) headers.get(Header.CLOSURE);
                    final String publishEntitlementStatus = (String) headers.get(Header.ENTITLEMENT_STATUS);
                    // The status maps DENY to denied and OK to ok, and anything else to failed. OK
                    // results are still notified but not logged. A server motive, when present,
                    // replaces the status passed to the listener.
                    if (closure != null && publishEntitlementStatus != null) {
                        String status = "NOTIFY_PUBLISH_FAILED";
                        if (publishEntitlementStatus.equals("DENY")) {
                            status = "NOTIFY_PUBLISH_DENIED";
                        } else if (publishEntitlementStatus.equals("OK")) {
                            status = "NOTIFY_PUBLISH_OK";
                        }
                        if (motive != null) {
                            if (!"NOTIFY_PUBLISH_OK".equals(status)) {
                                connection.logger.info("Received notification with status: "
                                        + motive + ", " + "info" + ": " + closure);
                            }
                            connection.notifier.notifyStatus(motive, closure,
                                    ClientUtils.logEvent(ctx, "CLIENT_PUBLISH_RESPONSE", status, closure));
                        } else {
                            if (!"NOTIFY_PUBLISH_OK".equals(status)) {
                                connection.logger.info("Received notification with status: " + status + ", "
                                        + "info" + ": " + closure);
                            }
                            connection.notifier.notifyStatus(status, closure,
                                    ClientUtils.logEvent(ctx, "CLIENT_PUBLISH_RESPONSE", status, closure));
                        }
                    }
                    break;
                case SUBSCRIBE:
                    final Integer sessionIdValue;
                    // A SUBSCRIBE reply without a session id is ignored. With one, the connection
                    // counts as established: failures are cleared, server-up is announced, the
                    // retry counter restarts and the session flags are applied.
                    if ((sessionIdValue = (Integer) headers.get(Header.SESSION_ID)) != null) {

                        connection.logger.info("Connected to the cluster member: " + connection.cluster.getCurrentMember());
                        connection.resetFailures();

                        connection.logger.info("Received notification with status: NOTIFY_SERVER_UP, info: "
                                + connection.cluster.getCurrentMember().getRawAddress());

                        connection.notifier.notifyStatus("NOTIFY_SERVER_UP",
                                connection.cluster.getCurrentMember().getRawAddress(),
                                ClientUtils.logEvent(ctx, "CONNECT_EVENT", "NOTIFY_SERVER_UP", connection.getConnectionId()));
                        System.currentTimeMillis();
                        connection.sessionId = sessionIdValue;
                        connection.connectedFlag = true;
                        connection.retryCount = 0;
                        final Integer guaranteed;
                        // Guaranteed delivery and publish sampling are only ever switched on here;
                        // reset does not clear them.
                        if ((guaranteed = (Integer) headers.get(Header.GUARANTEED_DELIVERY)) != null && guaranteed == 1) {
                            connection.guaranteedDelivery = true;
                        }
                        final Integer pingTime;
                        // A ping time from the server replaces the keep-alive interval and takes
                        // effect at once through rescheduling.
                        if ((pingTime = (Integer) headers.get(Header.SERVER_CLIENT_PING_TIME)) != null) {
                            connection.scheduler.setKeepAliveInterval(pingTime);
                            connection.scheduler.scheduleKeepAlive(connection.getConnectionId(), connection, TaskType.KEEP_ALIVE);
                        }
                        final Integer publishSampleValue;
                        if ((publishSampleValue = (Integer) headers.get(Header.PUBLISH_SAMPLE)) != null && publishSampleValue == 1) {
                            connection.publishSample = true;
                        }
                        // Subscribe and unsubscribe send their frames to the server only once the
                        // state is CLOSED.
                        connection.clientState.setState(State.STATE_CLOSED);
                    }
                    break;
                case UNSUBSCRIBE:
                    break;
                case RECOVERY_CACHE:
                    handleRecovery(headers);
                    break;
                default:
                    connection.logger.warn("No existing operation for message : " + msg);
                    break;
            }
        }

        /**
         * Per-subject messages record a recovery status on that subject's cache. The "end" message
         * settles every held subject: a cache with one of the three ok statuses resets its
         * recovery count, and any other cache is marked for recovery.
         */
        private void handleRecovery(final Map<Header, Object> headers) {
            final String subject = (String) headers.get(Header.SUBJECT);
            final String status = (String) headers.get(Header.MESSAGE_TYPE);

            connection.logger.info("recovery status for subject:" + subject + " is:" + status);

            if ("end".equals(status)) {
                List<String> subjectNames;
                for (final String subjectName : subjectNames = connection.subjects.getSubjectNames()) {
                    final SubjectCache cache;
                    final String cacheRecoveryStatus = (cache = connection.subjects.getSubject(subjectName)).getRecoveryStatus();
                    if ("cache_ok".equals(cacheRecoveryStatus)
                            || "cache_ok_new_epoch".equals(cacheRecoveryStatus)
                            || "cache_ok_no_new_message".equals(cacheRecoveryStatus)) {
                        cache.resetRecoveryCount();
                    } else {
                        cache.markRecovery();
                    }
                }
            } else {
                SubjectCache cache;
                if ((cache = connection.subjects.getSubject(subject)) != null) {
                    cache.setRecoveryStatus(status);
                }
            }
        }
    }

    /**
     * Keep-alive task kinds passed to scheduleKeepAlive: CONNECT right after opening a socket,
     * KEEP_ALIVE after each server message or ping-time change.
     */
    public static final class TaskType {
        public static final int CONNECT;
        public static final int KEEP_ALIVE;
        private static final int[] VALUES;

        static {
            CONNECT = 1;
            KEEP_ALIVE = 2;
            VALUES = new int[]{CONNECT, KEEP_ALIVE};
        }
    }

    public static final class RunState {
        public static final int STOPPED;
        public static final int PAUSED;
        public static final int RUNNING;
        private static final int[] VALUES;

        static {
            STOPPED = 1;
            PAUSED = 2;
            RUNNING = 3;
            VALUES = new int[]{STOPPED, PAUSED, RUNNING};
        }
    }

    /**
     * Outcomes of ClientUtils.checkSequence that handleMessage branches on.
     */
    public static final class SeqCheckResult {
        public static final int SEQ_OK;
        public static final int SEQ_LOWER;
        public static final int SEQ_HIGHER;
        private static final int[] VALUES;

        static {
            SEQ_OK = 1;
            SEQ_LOWER = 2;
            SEQ_HIGHER = 3;
            VALUES = new int[]{SEQ_OK, SEQ_LOWER, SEQ_HIGHER};
        }
    }
}
