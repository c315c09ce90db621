/*
 * Runs a daemon worker that handles control messages arriving on the subjects that the
 * SubscriptionRegistry lists for subscribing. dispatch parses each message's JSON content and
 * queues it with its operation. run drains that queue, updates per-server ClientSession records
 * and ServerSubscriptionTracker states, fires the listener's onSubscribe and onUnsubscribe, and
 * sends replies through IpubMessageSender. Every three seconds run also asks who is online,
 * expires stale sync flags and reports this client's subscription counts to each known server. The
 * queue is what dispatch and run share; serverNodes is touched only from run.
 */
package com.sylador.client;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class InteractiveEventHandler extends Thread {

    /**
     * Concurrent queue, so dispatch can add events from another thread while run polls them; it is
     * unbounded, and nothing limits how many events wait.
     */
    private Queue<InteractiveEvent> pendingEvents  = new ConcurrentLinkedQueue<InteractiveEvent>();
    private MessagePublisher client;
    private SylaDorInteractiveListener interactiveListener;
    private SubscriptionRegistry wildcardSubjectManager;
    /**
     * Known servers keyed by serverId, filled only by updateServerNode. Its size is compared with
     * the configured server list to decide whether to keep sending whoisonline.
     */
    private Map<String, ClientSession> serverNodes = new HashMap<String, ClientSession>();
    private ClientLogger logger;

    public InteractiveEventHandler(ClientLogger logger, MessagePublisher client, SylaDorInteractiveListener interactiveListener, SubscriptionRegistry wildcardSubjectManager) {
        setName("InteractiveEventHandler" + "-" + getId());
        // Daemon, so this loop never keeps the JVM running on its own.
        setDaemon(true);

        this.logger = logger;
        this.client = client;
        this.interactiveListener = interactiveListener;
        this.wildcardSubjectManager = wildcardSubjectManager;
    }

    public final void dispatch(SylaDorMessage msg) {
        // Messages typed SNAPSHOT or RECOVERED are ignored; only other types can trigger control
        // handling.
        if (msg.getMessageType() == SylaDorMessage.MessageType.SNAPSHOT || msg.getMessageType() == SylaDorMessage.MessageType.RECOVERED) {
            return;
        }

        String metaSubject = msg.getSubject();

        // Only subjects that the registry returns from getSubscribeSubjects are parsed; anything
        // else is left alone here.
        if (wildcardSubjectManager.getSubscribeSubjects().contains(metaSubject)) {
            try {
                Map<String, String> fields = parseFields(msg);
                // The operation field picks the enum value; a string matching none of the branches
                // is dropped without being queued.
                String operation = fields.get("operation");

                if (operation.equals("sync")) {
                    pendingEvents.offer(new InteractiveEvent(msg, InteractiveEvent.EventOperation.SYNC));
                } else if (operation.equals("subscribe")) {
                    pendingEvents.offer(new InteractiveEvent(msg, InteractiveEvent.EventOperation.SUBSCRIBE));
                } else if (operation.equals("unsubscribe")) {
                    pendingEvents.offer(new InteractiveEvent(msg, InteractiveEvent.EventOperation.UNSUBSCRIBE));
                } else if (operation.equals("whoisonline")) {
                    pendingEvents.offer(new InteractiveEvent(msg, InteractiveEvent.EventOperation.WHOISONLINE_ACK));
                } else if (operation.equals("nrofsubscribes")) {
                    pendingEvents.offer(new InteractiveEvent(msg, InteractiveEvent.EventOperation.SUBSCRIPTION_COUNT_ACK));
                } else  if (operation.equals("probe")) {
                    pendingEvents.offer(new InteractiveEvent(msg, InteractiveEvent.EventOperation.PROBE));
                }
            } catch (ParseException e) {
                // Content that is not valid JSON is printed and the message discarded.
                e.printStackTrace();
            }

        }
    }

    @Override
    public final void run() {
        // startTime drives the periodic block below; that block first runs once more than 3000 ms
        // have passed since run started.
        long startTime = System.currentTimeMillis();

        // Fetched lazily and kept once non-null, so later changes to what client.getServers()
        // returns are not seen.
        String[] serversAddresses = null;
        while (!interrupted()) {
            try {
                InteractiveEvent event;
                // At most one event is handled per iteration before the timer check, so periodic
                // work continues even under a steady stream of events.
                if ((event = pendingEvents.poll()) != null) {
                    switch (event.getOperation()) {
                        case PROBE:
                            SylaDorMessage message = event.getMessage();
                            // Registering the server first lets a changed serverSessionId clear
                            // that server's old subscriptions before the ack goes out.
                            updateServerNode(message);

                            // send ack to the server
                            IpubMessageSender.sendMessage(message.getReplySubject(), client, message);
                            break;
                        case SUBSCRIBE:
                            message = event.getMessage();
                            Map<String, String> fields = parseFields(message);
                            String subject = fields.get("subject");
                            String serverId = fields.get("serverId");

                            // updateServerNode runs before addSubscription, so a restarted
                            // server's stale subjects are removed first and the new subject is not
                            // wiped out right after being added.
                            updateServerNode(message);

                            ServerSubscriptionTracker state;

                            // Subjects that match no registered state are not tracked, but the
                            // server is still acknowledged below; onSubscribe fires only when
                            // addSubscription reports true.
                            if (subject != null && (state = wildcardSubjectManager.getStateForSubject(subject)) != null) {
                                if (state.addSubscription(subject, serverId)) {
                                    interactiveListener.onSubscribe(subject);
                                }

                            }

                            // send ack to the server
                            IpubMessageSender.sendFields(message.getReplySubject(), client, fields);
                            break;
                        case UNSUBSCRIBE:
                            message = event.getMessage();
                            fields = parseFields(message);
                            subject = fields.get("subject");
                            serverId = fields.get("serverId");

                            updateServerNode(message);

                            // Mirrors SUBSCRIBE: onUnsubscribe fires only when removeSubscription
                            // reports true, and the ack is sent either way.
                            if (subject != null && (state = wildcardSubjectManager.getStateForSubject(subject)) != null) {
                                if (state.removeSubscription(subject, serverId)) {
                                    interactiveListener.onUnsubscribe(subject);
                                }
                            }

                            // send ack to the server
                            IpubMessageSender.sendFieldsMessage(message.getReplySubject(), client, fields);
                            break;
                        case WHOISONLINE_ACK:
                            updateServerNode(event.getMessage());
                            break;
                        case SUBSCRIPTION_COUNT_ACK:
                            message = event.getMessage();
                            fields = parseFields(message);

                            // number is the server's subscription count for serviceName; a missing
                            // or non-numeric value throws NumberFormatException, which the catch
                            // below logs.
                            Integer subscriptionCount = Integer.valueOf(fields.get("number"));
                            serverId = fields.get("serverId");
                            String serviceName = fields.get("serviceName");

                            updateServerNode(message);

                            ClientSession session = serverNodes.get(serverId);
                            int serverSubscriptionCount;

                            if ((state = wildcardSubjectManager.getStateForPrefix(serviceName)) != null) {
                                serverSubscriptionCount = state.getSubscriptionCount(serverId);

                                // Example: the server reports number=5 but this client's tracker
                                // holds 3 for serverId, so one sync is requested; the flag blocks
                                // repeats until a SYNC with syncEnd clears it or the 15 s expiry
                                // does.
                                if (serverSubscriptionCount < subscriptionCount && !session.isSyncRequested()) {
                                    session.setSyncRequested(true);
                                    IpubMessageSender.sendSync(message.getReplySubject(), client, serverId, serviceName);
                                }
                            }

                            break;
                        case SYNC:
                            message = event.getMessage();
                            fields = parseFields(message);
                            serverId = fields.get("serverId");

                            // Every key that starts with "subject" carries one subject. Each
                            // subject that maps to a registered state is added for this serverId,
                            // and onSubscribe fires for newly added ones.
                            for (Map.Entry<String, String> field : fields.entrySet()) {
                                if (field.getKey().startsWith("subject")) {
                                    String fieldSubject = field.getValue();

                                    if ((state = wildcardSubjectManager.getStateForSubject(fieldSubject)) != null) {
                                        if (state.addSubscription(fieldSubject, serverId)) {
                                            interactiveListener.onSubscribe(field.getValue());
                                        }

                                    }
                                }
                            }

                            // Only a message whose syncEnd is "end" clears the pending flag, so a
                            // sync can arrive in several parts.
                            String syncStatus = fields.get("syncEnd");
                            if ("end".equals(syncStatus)) {
                                session = serverNodes.get(serverId);
                                if (session != null) {
                                    session.setSyncRequested(false);
                                }
                            }
                            break;
                    }

                } else {
                    // Waits 50 ms when the queue is empty; an interrupt during this sleep ends the
                    // loop through the catch below.
                    sleep(50);
                }

                long currentTime;
                if ((currentTime = System.currentTimeMillis()) - startTime > 3000) {
                    startTime = currentTime;

                    if (serversAddresses == null) {
                        serversAddresses = client.getServers();
                    }

                    // Keeps asking who is online while fewer servers are known than
                    // client.getServers() returns.
                    if (serversAddresses != null && serverNodes.size() < serversAddresses.length) {
                        IpubMessageSender.sendWhoIsOnline(client);
                    }

                    // For every wildcard subscription and every known server, either a stale sync
                    // flag is cleared or this client's count for that service is sent. While a
                    // sync is still pending, the report to that server is skipped.
                    for (WildcardSubscription wc : wildcardSubjectManager.getSubscriptions()) {

                        for (Map.Entry<String, ClientSession> entry : serverNodes.entrySet()) {
                            String serverId = entry.getKey();

                            ClientSession s = entry.getValue();

                            // A flag still set more than 15 s after getSyncRequestTime() is cleared,
                            // so a sync that never ended does not block new requests.
                            if (s.isSyncRequested()) {
                                if ((currentTime - s.getSyncRequestTime()) > 15 * 1000) {
                                    s.setSyncRequested(false);
                                }
                            } else {
                                ServerSubscriptionTracker wildcardState;
                                if ((wildcardState = wildcardSubjectManager
                                        .getStateForPrefix(wc.getServiceName())) != null) {
                                    IpubMessageSender.sendSubscriptionCount(
                                            "/__sylador__/ipub/whoisonline",
                                            client, serverId,
                                            wildcardState.getSubscriptionCount(serverId),
                                            wc.getServiceName());
                                }
                            }
                        }
                    }
                }

            } catch (Exception throwable) {
                // The thrown InterruptedException leaves the flag cleared, so interrupt() restores
                // it before returning. Any other exception is logged and the loop moves on to the
                // next event.
                if (throwable instanceof InterruptedException) {
                    logger.info("Exception in thread:" + getName() + ", InterruptedException, message:  " + throwable.getMessage() + ", event loop thread interrupted.");
                    interrupt();
                    return;
                }
                logger.info("Exception in thread:" + getName() + ", message=" + throwable.getMessage());
                throwable.printStackTrace();
            }
        }
    }

    /**
     * Finds or creates the ClientSession for the message's serverId; the reply subject is stored
     * as its meta subject only on creation.
     */
    private void updateServerNode(SylaDorMessage message) throws ParseException {
        Map<String, String> fields = parseFields(message);
        String serverId = fields.get("serverId");
        String serverSessionId = fields.get("serverSessionId");
        String serverMetaSubject = message.getReplySubject();

        ClientSession clientSession;
        if ((clientSession = serverNodes.get(serverId)) == null) {
            clientSession = new ClientSession(serverId, serverMetaSubject);
            serverNodes.put(serverId, clientSession);
        }

        // serverSessionId must be present. A changed value makes every tracker drop this serverId,
        // and each subject a tracker returns gets onUnsubscribe.
        if (!serverSessionId.equals(clientSession.getSessionId())) {
            clientSession.setSessionId(serverSessionId);
            // Server session changed so we have to reset server state
            for (ServerSubscriptionTracker state : wildcardSubjectManager.getAllStates()) {
                List<String> subjectsToUnsubscribe = state.removeServer(serverId);
                for (String subject : subjectsToUnsubscribe) {
                    interactiveListener.onUnsubscribe(subject);
                }
            }
        }
    }

    private static Map<String, String> parseFields(SylaDorMessage message) throws ParseException {
        // Parses the whole content as one JSON object using the platform default charset; callers
        // read the result as a string map, so fields are expected to be JSON strings.
        return (JSONObject) new JSONParser().parse(new String(message.getContent()));
    }
}
