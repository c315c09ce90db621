/*
 * Manages one client connection to a cluster member and the protocol traffic over it. connect
 * picks the next member, opens a socket, starts a writer and a reader thread, and on HTTP sends
 * the connect handshake. Every outgoing request (handshake, subscribe, unsubscribe, publish, ping,
 * token renewal) is framed by messageBuilder, filled in by encoder, finalized with dispatch and
 * queued on the writer. Incoming bytes arrive through handleMessages, which decodes them and posts
 * each operation to the event loop; the inner ServerMessageHandler then applies it. setEventLoop
 * must be called before any traffic, because handleMessages and onReaderDisconnect use eventLoop
 * without a null check.
 */
package com.sylador.client;

import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public final class Connection {

  private final ClientLogger log;
  private final MessageEncoder encoder;
  /**
   * Framing builder: WebSocket by default, replaced by the HTTP request builder in the constructor
   * when the transport is HTTP.
   */
  private MessageHandler messageBuilder;
  private ClusterMemberList cluster;
  private LogSink listener;
  /**
   * Consecutive disconnects seen while no session was established; compared with
   * getServersDownBeforeNotify and cleared by resetFailures.
   */
  private int reconnectAttempts = 0;
  /**
   * A new random id is assigned on each connect. Reader threads keep the id they were built with,
   * so onReaderDisconnect can ignore reports from a reader that belongs to an earlier connection.
   * Access goes through synchronized accessors because reader threads read it.
   */
  private String connectionId = null;
  private Socket socket;
  private WriterThread writer;
  private ReaderThread reader;
  private int counter = 0;
  /**
   * -1 means no session. The value is stamped into every outgoing request, set from the server's
   * CONNECT reply and restored to -1 by reset.
   */
  private int sessionId = -1;
  /**
   * Decides which sequence checking guaranteed publications get; changed only when a CONNECT reply
   * carries a recognised NODE_TYPE.
   */
  private ProtocolBase.BackendType serverType = ProtocolBase.BackendType.NATIVE_STANDARD;
  private boolean sessionEstablished = false;
  private final SubjectRegistry subscriptions = new SubjectRegistry();
  /**
   * Keeps NOTIFY_SERVER_DOWN to one notification per run of failures until resetFailures clears
   * it.
   */
  private boolean serverDownNotified = false;
  /**
   * RUNNING by default; pause moves it to PAUSE, resume back to RUNNING, and terminate to
   * TERMINATE, after which reconnect returns without connecting.
   */
  private RunState state = RunState.RUNNING;
  private final ProtocolEvents scheduler;
  private final VerboseLogProvider logProvider;
  private final ConnectionConfig configuration;
  private final ConnectionState clientState;
  private Outgoing eventLoop;
  /**
   * Last cluster token the server reported; a different token resets all subscription state.
   */
  private String clusterToken = null;

  private final ServerMessageHandler messageHandler;
  /**
   * Unlimited until a CONNECT reply supplies MAX_MESSAGE_SIZE. publish refuses encoded messages
   * larger than this.
   */
  private int maxMessageSize = Integer.MAX_VALUE;
  /**
   * Closures of publishes that were queued and not yet answered. An entry is removed by
   * CLIENT_PUBLISH_RESPONSE or reported as failed by notifyPendingClosures.
   */
  private LinkedList<String> pendingClosures = new LinkedList<>();
  private final Marker activityTime;
  /**
   * True from the end of a successful connect until the start of the next disconnect.
   */
  private final AtomicBoolean connectionActive = new AtomicBoolean();

  public Connection(LogSink listenerNotifier,
                    ProtocolEvents scheduler,
                    VerboseLogProvider logProvider,
                    ClusterMemberList cluster,
                    ConnectionConfig configuration,
                    ConnectionState clientState,
                    ClientLogger logger,
                    Marker activityTime) {
    this.messageBuilder = WebSocketEncoder.getInstance();
    this.log = logger;
    this.configuration = configuration;
    this.listener = listenerNotifier;
    this.scheduler = scheduler;
    this.logProvider = logProvider;
    this.cluster = cluster;
    this.clientState = clientState;
    this.activityTime = activityTime;
    this.messageHandler = new ServerMessageHandler();
    // HTTP pairs HTTP request framing with a socket-stream body encoder; every other transport
    // keeps WebSocket framing and the default encoder.
    if (ConnectionConfig.TransportType.HTTP == configuration.getTransportType()) {
      this.messageBuilder = HttpRequestEncoder.getInstance();
      this.encoder = new MessageEncoder(ProtocolBase.Transport.SOCKET_STREAM);
    } else {
      encoder = new MessageEncoder();
    }
  }

  public final void connect(Object ctx) {
    // The new id is stored before the old socket is torn down. Disconnect reports that the old
    // reader makes afterwards carry a stale id and are ignored.
    String connectionId = String.valueOf(UUID.randomUUID());
    setConnectionId(connectionId);
    if (socket != null) {
      // Besides closing the previous socket and threads, disconnect cancels scheduler tasks and
      // resets the session state.
      disconnect();
    }
    try {
      ClusterMember clusterMember = cluster.selectNext();
      log.info("Connecting to the cluster member: " + cluster.getCurrent());
      socket = Message.Factory.openSocket(clusterMember.getHost(), clusterMember.getPort(), configuration.isEncryption(), configuration.getSocketTimeoutSeconds(), configuration.getSslHandshakeTimeoutSeconds());
      writer = new WriterThread(socket);
      reader = new ReaderThread(socket, this, logProvider, connectionId);
      writer.start();
      reader.start();
      MessageBuffer buf;
      // The framing builder's opening request is queued only when it produced bytes; a limit of 0
      // means there is nothing to send first.
      if ((buf = messageBuilder.encodeRequest(cluster.getCurrent(), configuration.getHeaders())).getLimit() > 0) {
        send(new BufferWithContext(buf, ctx));
      }
    } catch (Exception e) {
      log.info("Failed to connect: " + cluster.getCurrent() + ", message: " + e.getMessage());
      // IOException is only logged; any other exception also gets its stack trace printed.
      if (!(e instanceof IOException)) {
        e.printStackTrace();
      }
      // On failure the scheduler gets connection_error and the method returns before the CONNECT
      // event, ping scheduling and the active flag.
      scheduler.onError(connectionId, this, "connection_error");
      return;
    }
    scheduler.onResponse(connectionId, this, SchedulerEvent.CONNECT);
    scheduler.scheduleResetPing(this);
    // Only HTTP sends the handshake at once. On other transports it is sent when an IFRAME
    // operation arrives in handleMessages.
    if (configuration.getTransportType() == ConnectionConfig.TransportType.HTTP) {
      sendHandshake(ctx);
    }
    setConnectionActive(true);
  }

  /**
   * Writes the connect request: entitlement token, session type, user agent, push flag, version,
   * external token and the current monotonic id. It follows the same encodeMessage, write,
   * dispatch, send steps as every other outgoing request.
   */
  private void sendHandshake(Object ctx) {
    MessageBuffer buf = messageBuilder.encodeMessage(cluster.getCurrent(), configuration.getHeaders());
    encoder.writeConnect(buf, configuration.getEntitlementToken(),
                         configuration.getSessionType(),
                         configuration.getUserAgent(),
                         configuration.isAndroidPush(),
                         configuration.getVersion(),
                         configuration.getExternalToken(),
                         configuration.getMonotonicId().get());
    messageBuilder.dispatch(buf);
    send(new BufferWithContext(buf, ctx));
  }

  private void resetFailures() {
    serverDownNotified = false;
    reconnectAttempts = 0;
  }

  /**
   * Failures are counted only while no session is established. With getServersDownBeforeNotify set
   * to 3, the third such call fires NOTIFY_SERVER_DOWN and later calls stay silent until
   * resetFailures runs.
   */
  public final void onDisconnect(String disconnectInfo, Object ctx) {
    log.error(String.format("[%1$s] [%2$s]", disconnectInfo, cluster.getCurrent()));
    log.info("Lost connection with the cluster member: " + cluster.getCurrent());
    if (!sessionEstablished) {
      reconnectAttempts++;
      if (!serverDownNotified && reconnectAttempts >= configuration.getServersDownBeforeNotify()) {
        serverDownNotified = true;
        log.info("Received notification with status: NOTIFY_SERVER_DOWN, info: " + cluster.getCurrent().getAddress());
        listener.notifyStatus("NOTIFY_SERVER_DOWN", cluster.getCurrent().getAddress(), ClientUtils.fireEvent(ctx, "DISCONNECT_EVENT", disconnectInfo));
      }
    }
  }

  /**
   * The disconnect happens even under TERMINATE so resources are released. Otherwise the current
   * member is marked failed before connect selects the next one.
   */
  public final void reconnect(Object ctx) {
    disconnect();
    if (state == RunState.TERMINATE) {
      return;
    }
    cluster.markFailed(cluster.getCurrent());
    connect(ctx);
  }

  /**
   * The socket is closed first so that any thread blocked in I/O on it gets an exception. Each
   * thread is then told to stop and interrupted, and exceptions are swallowed so teardown always
   * reaches the reset at the end.
   */
  public final void disconnect() {
    setConnectionActive(false);
    if (socket != null) {
      try {
        socket.close();
      } catch (Exception ignored) {
      }
    }
    if (writer != null) {
      writer.shutdown();
      try {
        writer.interrupt();
      } catch (Exception ignored) {
      }
    }
    if (reader != null) {
      reader.stopReading();
      try {
        reader.interrupt();
      } catch (Exception ignored) {
      }
    }
    // With writer null, send ignores further requests until the next connect.
    socket = null;
    writer = null;
    reader = null;
    // Pending scheduled tasks are cancelled before the state drops to DISCONNECTED with session id
    // -1.
    scheduler.cancelTasks();
    reset();
  }

  public final void terminate() {
    // The state is set before disconnecting, so a reconnect called afterwards stops at its
    // TERMINATE check.
    state = RunState.TERMINATE;
    disconnect();
    scheduler.shutdown();
  }

  /**
   * Only names not yet registered are taken. They are registered whatever the connection state, so
   * the CONNECT handler resends them later. Example: with {a} registered, a request for [a, b]
   * registers and sends only b; a request for [a] does nothing.
   */
  public final void subscribe(
      List<String> subjects,
      int history,
      Object ctx) {
    if ((subjects == null) || (subjects.size() == 0)) {
      return;
    }
    List<String> subscribeTo;
    if ((subscribeTo = ClientUtils.difference(subjects, subscriptions.getSubjectNames())).size() == 0) {
      return;
    }
    subscriptions.addSubjects(subscribeTo, history);
    if (clientState.getState() == ConnectionState.State.CONNECTED) {
      sendSubjects(subscribeTo, ctx);
    }
  }

  /**
   * When connected, new subjects are registered with history 0 and sent at once. Otherwise they
   * are registered as recovery subjects carrying epoch and seq, to be resent after the next
   * CONNECT.
   */
  public final void subscribe(
      List<String> subjects, int epoch, int seq, Object ctx) {
    if ((subjects == null) || (subjects.size() == 0)) {
      return;
    }
    List<String> subscribeTo;
    if ((subscribeTo = ClientUtils.difference(subjects, subscriptions.getSubjectNames())).size() == 0) {
      return;
    }
    if (clientState.getState() == ConnectionState.State.CONNECTED) {
      subscriptions.addSubjects(subscribeTo, 0);
      sendSubjects(subscribeTo, ctx);
    } else {
      subscriptions.addRecoverySubjects(subscribeTo, epoch, seq);
    }
  }

  /**
   * All subjects go into one buffer. Each name must already be registered, since its SubjectState
   * is read from the registry.
   */
  private void sendSubjects(Collection<String> subjects, Object ctx) {
    MessageBuffer buf = messageBuilder.encodeMessage(cluster.getCurrent(), configuration.getHeaders());
    for (String s : subjects) {
      encodeSubject(buf, subscriptions.getSubject(s));
    }
    messageBuilder.dispatch(buf);
    send(new BufferWithContext(buf, ctx));
  }

  private void encodeSubject(MessageBuffer buf, final SubjectState subject) {
    encoder.writeSubscribe(buf, subject, sessionId);
  }

  /**
   * Only registered subjects are taken. They are removed locally even when disconnected, so the
   * next CONNECT does not resend them; the server is told only while connected.
   */
  public final void unsubscribe(List<String> subjects, Object ctx) {
    if ((subjects == null) || (subjects.size() == 0)) {
      return;
    }
    List<String> unsubscribeFrom;
    if ((unsubscribeFrom = ClientUtils.intersection(subjects, subscriptions.getSubjectNames())).size() == 0) {
      return;
    }
    final List<SubjectState> removedSubjects = subscriptions.removeSubjects(unsubscribeFrom);
    if (clientState.getState() == ConnectionState.State.CONNECTED) {
      MessageBuffer buf = messageBuilder.encodeMessage(cluster.getCurrent(), configuration.getHeaders());
      for (SubjectState subjectState : removedSubjects) {
        encoder.writeUnsubscribe(buf, sessionId, subjectState);
      }
      messageBuilder.dispatch(buf);
      send(new BufferWithContext(buf, ctx));
    }
  }

  public final void handleMessages(MessageBuffer buf, ReaderThread reader, Object ctx) {
    List<OperationRequest> messages;
    // WebSocket payloads are decoded directly; other transports decode frames with help from the
    // reader that delivered the bytes.
    if (configuration.getTransportType() == ConnectionConfig.TransportType.WEBSOCKET) {
      messages = MessageDecoder.decode(buf, log);
    } else {
      messages = MessageDecoder.decodeFrames(buf, reader, log);
    }
    if (messages.size() > 0) {
      for (OperationRequest message : messages) {
        // Server operations are posted to the event loop as SERVER_MESSAGE for
        // ServerMessageHandler rather than handled here. PING becomes a server ping,
        // CLIENT_PUBLISH is ignored, and IFRAME triggers the handshake.
        switch (message.getOperation()) {
          case PUBLISH:
          case ENTITLEMENT_CHECK:
          case CLIENT_PUBLISH_RESPONSE:
          case RECOVERY_CACHE:
          case CONNECT:
          case SUBSCRIBE:
          case UNSUBSCRIBE:
          case STATUS_EVENT:
            eventLoop.send(new Message(Message.Operation.SERVER_MESSAGE, message, reader, ClientUtils.fireEvent(ctx, "READ_EVENT", message)));
            break;
          case PING:
            eventLoop.send(Message.Factory.serverPing(ClientUtils.fireEvent(ctx, "PING_EVENT", "")));
            break;
          case CLIENT_PUBLISH:
            break;
          case IFRAME:
            sendHandshake(ctx);
            break;
          default:
            log.warn("No existing operation for message : " + message);
        }
      }
    } else {
      // A read that decodes to no operations is treated the same as a ping.
      eventLoop.send(Message.Factory.serverPing(ClientUtils.fireEvent(ctx, "PING_EVENT", "")));
    }
  }

  private void reset() {
    clientState.setState(ConnectionState.State.DISCONNECTED);
    sessionId = -1;
    sessionEstablished = false;
  }

  /**
   * Requests made while there is no writer are dropped without notice. The WRITE_EVENT hook fires
   * before the buffer is queued.
   */
  private void send(BufferWithContext msg) {
    if (writer != null) {
      ClientUtils.fireEvent(msg.getContext(), "WRITE_EVENT", msg);
      writer.enqueue(msg);
    }
  }

  public final void publish(SylaDorMessage message, Object ctx) {
    // When not connected, nothing is sent and failure is reported only if the message has a
    // closure.
    if (clientState.getState() != ConnectionState.State.CONNECTED) {
      notifyWithClosure("NOTIFY_PUBLISH_FAILED", message, ctx);
      return;
    }
    String replySubject;
    // A non-empty reply subject that is not yet registered is subscribed with history 0 before the
    // publish, so the reply can be received.
    if (((replySubject = message.getReplySubject()) != null) && (replySubject.length() > 0)) {
      if (!subscriptions.hasSubject(replySubject)) {
        subscribe(Arrays.asList(replySubject), 0, ctx);
      }
    }
    if (message.getCompressionAlgorithm() == SylaDorMessage.CompressionAlgorithm.ZLIB_BINARY) {
      // With protocol version 0 (the value until a CONNECT reply supplies another), binary
      // compression is turned off and the body is sent uncompressed.
      if (configuration.getProtocolVersion() == 0) {
        log.warn("ZLIB_BINARY compression ignored: this feature requires SylaDor Server version 6.0.22 or newer. The message will be sent uncompressed.");
        message.setCompressed(false);
      }
    }
    MessageBuffer buf = messageBuilder.encodeMessage(cluster.getCurrent(), configuration.getHeaders());
    encoder.writeClientPublish(buf, message, sessionId, configuration.isTimestamp());
    messageBuilder.dispatch(buf);
    // The check runs on the fully framed buffer. With maxMessageSize 1000, position 0 and limit
    // 1200, the 1200 remaining bytes exceed the limit, so NOTIFY_MESSAGE_SIZE_LIMIT_EXCEEDED is
    // reported and nothing is sent.
    if ((buf.getLimit() - buf.getPosition()) > maxMessageSize) {
      notifyWithClosure("NOTIFY_MESSAGE_SIZE_LIMIT_EXCEEDED", message, ctx);
      return;
    }

    String closure;
    // A closure is recorded only for a publish that is actually queued, so the matching response
    // or notifyPendingClosures can settle it.
    if (((closure = message.getClosure()) != null) && (closure.length() > 0)) {
      this.pendingClosures.add(closure);
    }
    send(new BufferWithContext(buf, ctx));
  }

  /**
   * A null closure means no notification at all; an empty closure is still reported.
   */
  private void notifyWithClosure(String notification, SylaDorMessage message, Object ctx) {
    if (message.getClosure() != null) {
      log.info("Received notification with status: " + notification + ", info: " + message.getClosure() + ", subject: " + message.getSubject());
      listener.notifyStatus(notification, message.getClosure(), ctx);
    }
  }

  public final void pause() {
    // Allowed only from RUNNING. The connection is torn down and no reconnect follows until
    // resume.
    if (state != RunState.RUNNING) {
      return;
    }
    log.info("SylaDor client API call pause from connection.");
    this.state = RunState.PAUSE;
    disconnect();
  }

  public final void resume(Object ctx) {
    // Allowed only from PAUSE. Failure counters are cleared, then reconnect marks the current
    // member failed and connects to the next.
    if (state != RunState.PAUSE) {
      return;
    }
    log.info("SylaDor client API call resume from connection.");
    this.state = RunState.RUNNING;
    this.resetFailures();
    reconnect(ctx);
  }


  /**
   * An empty ping carrying only the current session id.
   */
  public final void sendPing(Object ctx) {
    MessageBuffer buf = messageBuilder.encodeMessage(cluster.getCurrent(), configuration.getHeaders());
    encoder.writePing(buf, sessionId);
    messageBuilder.dispatch(buf);
    send(new BufferWithContext(buf, ctx));
  }

  /**
   * Carries a renewed entitlement token for the current session.
   */
  public final void sendToken(String token, Object ctx) {
    MessageBuffer buf = messageBuilder.encodeMessage(cluster.getCurrent(), configuration.getHeaders());
    encoder.writeRenewEntitlementToken(buf, token, sessionId);
    messageBuilder.dispatch(buf);
    send(new BufferWithContext(buf, ctx));
  }

  public final synchronized String getConnectionId() {
    return connectionId;
  }

  public final synchronized void setConnectionId(String uuid) {
    connectionId = uuid;
  }

  public final boolean isReconnectEnabled() {
    return configuration.isBenchmarkMode();
  }

  public final RunState getState() {
    return this.state;
  }

  /**
   * Pre-increment, so the first call after a CONNECT reply, which sets counter to 0, returns 1.
   * Not synchronized.
   */
  public final int nextCounter() {
    return ++counter;
  }

  final ServerMessageHandler getMessageHandler() {
    return this.messageHandler;
  }

  /**
   * Reports with a stale id are ignored. For the current id, the state drops to DISCONNECTED at
   * once, so publish and subscribe stop sending before the event loop handles the posted
   * disconnect.
   */
  public final void onReaderDisconnect(String uuid, String disconnectReason, Object ctx, String from) {
    if (uuid.equals(getConnectionId())) {
      clientState.setState(ConnectionState.State.DISCONNECTED);
      eventLoop.send(Message.Factory.disconnect(uuid, disconnectReason, ClientUtils.fireEvent(ctx, "READER_DISCONNECT_EVENT", uuid, from)));
    }
  }

  public final int getCounter() {
    return this.counter;
  }

  public final Outgoing getEventLoop() {
    return eventLoop;
  }

  public final void setEventLoop(Outgoing loop) {
    this.eventLoop = loop;
  }

  @Override
  public final String toString() {
    return "Connection.class=" + cluster.getCurrent();
  }

  /**
   * Applies one decoded server operation to the enclosing connection, changing its session,
   * limits, server type, subscriptions and pending closures, and passes results to the listener.
   */
  final class ServerMessageHandler {

    private Connection connection;

    ServerMessageHandler() {
      this.connection = Connection.this;
    }

    public final void handle(OperationRequest msg, Object ctx) {
      // Every server message of any operation first reports RESET for this connection id to the
      // scheduler.
      this.connection.scheduler.onResponse(this.connection.getConnectionId(), this.connection, SchedulerEvent.RESET);
      Map<ProtocolBase.Header, Object> headers = msg.getHeaders();
      switch (msg.getOperation()) {
        case PUBLISH:
          String subject = (String) headers.get(ProtocolBase.Header.SUBJECT);
          SubjectState subjectState;
          // Publications for subjects that are not registered are dropped.
          if ((subjectState = this.connection.subscriptions.getSubject(subject)) == null) {
            break;
          }
          this.updateClusterToken((String) headers.get(ProtocolBase.Header.CLUSTER_TOKEN));
          byte[] data = (byte[]) headers.get(ProtocolBase.Header.DATA);
          String closure = (String) headers.get(ProtocolBase.Header.CLOSURE);
          boolean retained = false;
          Integer retainedFlag;
          if (((retainedFlag = (Integer) headers.get(ProtocolBase.Header.PUBLICATION_RETAINED)) != null) && (retainedFlag == 1)) {
            retained = true;
          }
          SylaDorMessage.CompressionAlgorithm algorithm = SylaDorMessage.CompressionAlgorithm.NONE;
          Integer compression;
          // A code equal to ZLIB_BASE64 is base64-decoded and then inflated. Any other code at or
          // above ZLIB_BINARY is inflated as raw bytes, and remaining positive codes leave the
          // data as received.
          if (((compression = (Integer) headers.get(ProtocolBase.Header.COMPRESSION)) != null) && (compression > 0)) {
            if (compression == SylaDorMessage.CompressionAlgorithm.ZLIB_BASE64.code()) {
              algorithm = SylaDorMessage.CompressionAlgorithm.ZLIB_BASE64;
            } else if (compression >= SylaDorMessage.CompressionAlgorithm.ZLIB_BINARY.code()) {
              algorithm = SylaDorMessage.CompressionAlgorithm.ZLIB_BINARY;
            }
          }
          if (algorithm == SylaDorMessage.CompressionAlgorithm.ZLIB_BASE64) {
            data = this.connection.encoder.decompress(Base64.getDecoder().decode(data));
          } else if (algorithm == SylaDorMessage.CompressionAlgorithm.ZLIB_BINARY) {
            data = this.connection.encoder.decompress(data);
          }
          SylaDorMessage.MessageType type = SylaDorMessage.MessageType.UPDATE;
          String messageType;
          // Unknown or missing types stay UPDATE.
          if ((messageType = (String) headers.get(ProtocolBase.Header.MESSAGE_TYPE)) != null) {
            if (messageType.equals(ProtocolBase.PublicationType.SNAPSHOT.getValue())) {
              type = SylaDorMessage.MessageType.SNAPSHOT;
            } else if (messageType.equals(ProtocolBase.PublicationType.RECOVERED.getValue())) {
              type = SylaDorMessage.MessageType.RECOVERED;
            } else if (messageType.equals(ProtocolBase.PublicationType.HISTORICAL.getValue())) {
              type = SylaDorMessage.MessageType.HISTORICAL;
            }
          }
          // Only an explicit STANDARD code downgrades the default GUARANTEED.
          SylaDorMessage.QoS qos = SylaDorMessage.QoS.GUARANTEED;
          Integer publicationQos;
          if (((publicationQos = (Integer) headers.get(ProtocolBase.Header.PUBLICATION_QOS)) != null)
              && (publicationQos == SylaDorMessage.QoS.STANDARD.code())) {
            qos = SylaDorMessage.QoS.STANDARD;
          }
          int delay = 0;
          Integer timestamp;
          // Example: low 24 bits of now at 5000 and a timestamp of 4800 give a delay of 200. If
          // the 24-bit window wrapped between send and receipt, the difference comes out negative.
          if ((timestamp = (Integer) headers.get(ProtocolBase.Header.TIMESTAMP)) != null) {
            // the timestamp carries only the low 24 bits of the milliseconds clock
            delay = (int) ((System.currentTimeMillis() & 0xffffffL) - timestamp);
          }
          PublishedMessage published = new PublishedMessage(subject, data, closure, retained, type, qos,
              (String) headers.get(ProtocolBase.Header.REPLY_SUBJECT), algorithm, delay);
          // Guaranteed publications from this backend must carry SEQ and SEQ_ID, which are unboxed
          // here. An out-of-order result means the message is not delivered, and SEQ_HIGHER also
          // disconnects the current connection.
          if ((this.connection.serverType == ProtocolBase.BackendType.NATIVE_GUARANTEED) && (qos == SylaDorMessage.QoS.GUARANTEED)) {
            int seq = (Integer) headers.get(ProtocolBase.Header.SEQ);
            int epoch = (Integer) headers.get(ProtocolBase.Header.SEQ_ID);
            published.setSeq(seq);
            published.setEpoch(epoch);
            SequenceCheck sequenceCheck;
            if ((sequenceCheck = ClientUtils.checkSequenceWithListener(subjectState, seq, epoch, ctx, this.connection.listener, this.connection.log)) != SequenceCheck.SEQ_IN_ORDER) {
              if (sequenceCheck == SequenceCheck.SEQ_HIGHER) {
                this.connection.onReaderDisconnect(this.connection.getConnectionId(), "connection_active_close_seq_higher", ctx, "seq_higher");
              }
              break;
            }
            this.connection.listener.deliver(published, ClientUtils.fireEvent(ctx, "MESSAGE_RECEIVED_EVENT", published));
          } else if ((this.connection.serverType == ProtocolBase.BackendType.KAFKA) && (qos == SylaDorMessage.QoS.GUARANTEED)) {
            int seq = (Integer) headers.get(ProtocolBase.Header.SEQ);
            int epoch = (Integer) headers.get(ProtocolBase.Header.SEQ_ID);
            published.setSeq(seq);
            published.setEpoch(epoch);
            if (ClientUtils.checkSequence(subjectState, seq, epoch) == Connection.SequenceCheck.SEQ_IN_ORDER) {
              this.connection.listener.deliver(published, ClientUtils.fireEvent(ctx, "MESSAGE_RECEIVED_EVENT", published));
            }
          } else {
            this.connection.listener.deliver(published, ClientUtils.fireEvent(ctx, "MESSAGE_RECEIVED_EVENT", published));
          }
          break;
        case ENTITLEMENT_CHECK:
          String entitlementStatus = (String) headers.get(ProtocolBase.Header.ENTITLEMENT_STATUS);
          String checkedSubject = (String) headers.get(ProtocolBase.Header.SUBJECT);
          if ((entitlementStatus == null) || (checkedSubject == null)) {
            break;
          }
          // Any status other than ALLOW, including unknown values, counts as a denial, and the
          // subject is removed from the local registry.
          boolean denied = true;
          String notification = "NOTIFY_SUBSCRIBE_DENY";
          if (entitlementStatus.equals(ProtocolBase.Permission.ALLOW.getValue())) {
            denied = false;
            notification = "NOTIFY_SUBSCRIBE_ALLOW";
          } else if (entitlementStatus.equals(ProtocolBase.Permission.DENY.getValue())) {
            notification = "NOTIFY_SUBSCRIBE_DENY";
          }
          if (denied) {
            this.connection.subscriptions.removeSubjects(Arrays.asList(checkedSubject));
          }
          this.connection.log.info("Received notification with status: " + notification + ", info: " + checkedSubject);
          this.connection.listener.notifyStatus(notification, checkedSubject, ClientUtils.fireEvent(ctx, "ENTITLEMENT_CHECK_RESPONSE", checkedSubject, entitlementStatus, notification));
          break;
        case CLIENT_PUBLISH_RESPONSE:
          if (headers == null) {
            break;
          }
          String publishClosure = (String) headers.get(ProtocolBase.Header.CLOSURE);
          String publishStatus = (String) headers.get(ProtocolBase.Header.ENTITLEMENT_STATUS);
          Integer error = (Integer) headers.get(ProtocolBase.Header.ERROR);
          if ((publishClosure == null) || (publishStatus == null)) {
            break;
          }
          String publishNotification = "NOTIFY_PUBLISH_FAILED";
          // DENY and OK map to their own notifications; any other status reports a failed publish.
          if (publishStatus.equals("DENY")) {
            publishNotification = "NOTIFY_PUBLISH_DENIED";
          } else if (publishStatus.equals("OK")) {
            publishNotification = "NOTIFY_PUBLISH_OK";
          }
          this.connection.listener.notifyStatus(publishNotification, publishClosure, ClientUtils.fireEvent(ctx, "CLIENT_PUBLISH_RESPONSE", publishNotification, publishClosure));
          // The closure is settled even when the publish failed, so notifyPendingClosures does not
          // report it a second time.
          this.connection.pendingClosures.remove(publishClosure);
          if (!"NOTIFY_PUBLISH_OK".equals(publishNotification)) {
            ErrorCode errorCode = null;
            if (error != null) {
              errorCode = ErrorCode.fromCode(error);
            }
            this.connection.log.info("Received notification with status: " + publishNotification + ", info: " + publishClosure + ", error: " + (errorCode != null ? errorCode.toString() : ""));
          }
          break;
        case RECOVERY_CACHE:
          handleRecovery(headers);
          break;
        case CONNECT:
          Integer sessionId;
          // A CONNECT without SESSION_ID is ignored entirely.
          if ((sessionId = (Integer) headers.get(ProtocolBase.Header.SESSION_ID)) == null) {
            break;
          }
          this.connection.log.info("Connected to the cluster member: " + this.connection.cluster.getCurrent());
          this.connection.resetFailures();
          this.connection.log.info("Received notification with status: NOTIFY_SERVER_UP, info: " + this.connection.cluster.getCurrent().getAddress());
          this.connection.listener.notifyStatus("NOTIFY_SERVER_UP", this.connection.cluster.getCurrent().getAddress(),
              ClientUtils.fireEvent(ctx, "CONNECT_EVENT", "NOTIFY_SERVER_UP", this.connection.getConnectionId()));
          this.connection.sessionId = sessionId;
          this.connection.sessionEstablished = true;
          this.connection.counter = 0;
          Integer nodeType;
          if ((nodeType = (Integer) headers.get(ProtocolBase.Header.NODE_TYPE)) != null) {
            if (nodeType == ProtocolBase.BackendType.NATIVE_GUARANTEED.getCode()) {
              this.connection.serverType = ProtocolBase.BackendType.NATIVE_GUARANTEED;
            } else if (nodeType == ProtocolBase.BackendType.KAFKA.getCode()) {
              this.connection.serverType = ProtocolBase.BackendType.KAFKA;
            }
          }
          Integer pingTime;
          // When the server sets the ping interval, RESET is reported again after the new time is
          // applied.
          if ((pingTime = (Integer) headers.get(ProtocolBase.Header.SERVER_CLIENT_PING_TIME)) != null) {
            this.connection.scheduler.setPingTime(pingTime);
            this.connection.scheduler.onResponse(this.connection.getConnectionId(), this.connection, SchedulerEvent.RESET);
          }
          // The state becomes CONNECTED before the connect notifications, so publish or subscribe
          // calls made from the listener are sent.
          this.connection.clientState.setState(ConnectionState.State.CONNECTED);
          this.updateClusterToken((String) headers.get(ProtocolBase.Header.CLUSTER_TOKEN));
          Integer maxMessageSize;
          // The limit is stored on the connection for publish checks and copied into the
          // configuration.
          if ((maxMessageSize = (Integer) headers.get(ProtocolBase.Header.MAX_MESSAGE_SIZE)) != null) {
            this.connection.maxMessageSize = maxMessageSize;
            this.connection.configuration.setMaxMessageSize(this.connection.maxMessageSize);
          }
          Integer version;
          if ((version = (Integer) headers.get(ProtocolBase.Header.VERSION)) != null) {
            this.connection.configuration.setProtocolVersion(version);
          }
          entitlementStatus = (String) headers.get(ProtocolBase.Header.ENTITLEMENT_STATUS);
          Integer connectError;
          // Only the CONNECT_DENY error code yields NOTIFY_CONNECT_DENY; any other error or none
          // yields NOTIFY_CONNECT_OK. In both cases every registered subject is resubscribed
          // below.
          if (((connectError = (Integer) headers.get(ProtocolBase.Header.ERROR)) != null) && (ErrorCode.CONNECT_DENY.getCode() == connectError)) {
            this.connection.log.info("Received notification with status: NOTIFY_CONNECT_DENY, info: " + entitlementStatus);
            this.connection.listener.notifyStatus("NOTIFY_CONNECT_DENY", entitlementStatus,
                ClientUtils.fireEvent(ctx, "CONNECT_EVENT", "NOTIFY_CONNECT_DENY", this.connection.getConnectionId()));
          } else {
            this.connection.log.info("Received notification with status: NOTIFY_CONNECT_OK, info: " + entitlementStatus);
            this.connection.listener.notifyStatus("NOTIFY_CONNECT_OK", entitlementStatus,
                ClientUtils.fireEvent(ctx, "CONNECT_EVENT", "NOTIFY_CONNECT_OK", this.connection.getConnectionId()));
          }
          List<String> subjectList;
          if ((subjectList = this.connection.subscriptions.getSubjectNames()).size() > 0) {
            this.connection.sendSubjects(subjectList, ctx);
          }
          break;
        case SUBSCRIBE:
          break;
        case UNSUBSCRIBE:
          break;
        case STATUS_EVENT:
          // The status and token are forwarded to the listener unchanged.
          String eventStatus = (String) headers.get(ProtocolBase.Header.ENTITLEMENT_STATUS);
          String entitlementToken = (String) headers.get(ProtocolBase.Header.ENTITLEMENT_TOKEN);
          this.connection.listener.notifyStatus(eventStatus, entitlementToken, ClientUtils.fireEvent(ctx, "STATUS_EVENT", eventStatus, entitlementToken));
          break;
        default:
          this.connection.log.warn("No existing operation for message : " + msg);
          break;
      }
    }

    /**
     * A subject-specific status is stored on that subject if it is registered. The status "end"
     * then reviews every registered subject: the three cache_ok statuses reset its consecutive
     * recovery count, and anything else, including no status, counts as another recovery attempt.
     */
    private void handleRecovery(Map<ProtocolBase.Header, Object> headers) {
      String subject = (String) headers.get(ProtocolBase.Header.SUBJECT);
      String status = (String) headers.get(ProtocolBase.Header.MESSAGE_TYPE);
      this.connection.log.info("Recovery status for subject:" + subject + " is:" + status);
      if ("end".equals(status)) {
        List<String> subjects;
        for (String s : subjects = this.connection.subscriptions.getSubjectNames()) {
          SubjectState sbj;
          String sbjRecoveryCacheStatus = (sbj = this.connection.subscriptions.getSubject(s)).getCacheRecoveryStatus();
          if (!"cache_ok".equals(sbjRecoveryCacheStatus)
              && !"cache_ok_new_epoch".equals(sbjRecoveryCacheStatus)
              && !"cache_ok_no_new_message".equals(sbjRecoveryCacheStatus)) {
            sbj.markRecoveryAttempt();
          } else {
            sbj.resetConsecutiveRecoveries();
          }
        }
      } else {
        SubjectState sbj;
        if ((sbj = this.connection.subscriptions.getSubject(subject)) != null)
          sbj.setCacheRecoveryStatus(status);
      }
    }

    /**
     * A null token is ignored and the first token is simply stored. A later, different token
     * resets all subscription state; a repeated token changes nothing.
     */
    private void updateClusterToken(String receivedClusterToken) {
      if (receivedClusterToken != null) {
        if (this.connection.clusterToken == null) {
          this.connection.clusterToken = receivedClusterToken;
        } else {
          if (!receivedClusterToken.equals(this.connection.clusterToken)) {
            this.connection.clusterToken = receivedClusterToken;
            this.connection.subscriptions.resetAll();
          }
        }
      }
    }
  }

  /**
   * CONNECT is reported after a socket is opened; RESET is reported on each server message and
   * after a ping-time change.
   */
  public enum SchedulerEvent {
    CONNECT, RESET
  }

  /**
   * Results of sequence checks; only SEQ_HIGHER triggers a disconnect, and only on the native
   * guaranteed backend.
   */
  public enum SequenceCheck {
    SEQ_IN_ORDER,
    SEQ_LOWER,
    SEQ_HIGHER
  }

  public enum RunState {
    TERMINATE, PAUSE, RUNNING
  }

  /**
   * Every outstanding closure is reported as a failed publish, duplicates included, and the list
   * is then emptied.
   */
  public final void notifyPendingClosures(Object ctx) {
    log.info("Waiting to receive publish closures : " + pendingClosures.size());
    for (String closure : pendingClosures) {
      listener.notifyStatus("NOTIFY_PUBLISH_FAILED", closure, ClientUtils.fireEvent(ctx, "ACK_FAILED_PUBLISH_WITH_CLOSURES", "NOTIFY_PUBLISH_FAILED", closure));
    }
    this.pendingClosures.clear();
  }

  private void setConnectionActive(boolean b) {
    this.connectionActive.set(b);
  }

}
