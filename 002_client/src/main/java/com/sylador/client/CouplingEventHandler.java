/*
 * Runs the service-side coupling protocol on its own daemon thread. dispatch filters incoming meta
 * messages: it sends entitlement checks straight to the listener and turns subscribe-family
 * operations into CouplingTasks on a concurrent queue. The run loop polls that queue and keeps one
 * SubscriptionTable per filter prefix and one ServerSession per server id. It reports subscription
 * changes to the listener and answers through MetaMessages. Every three seconds the loop also asks
 * unseen servers who is online, times out stalled syncs and publishes its own subscription counts.
 * After construction, the two maps are touched only by run and updateServer, so only the handler
 * thread uses them; other threads reach it through enqueue.
 */
package com.sylador.client;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class CouplingEventHandler extends Thread {

    /**
     * Longest time a server may stay in the sync phase before it is reset to inactive.
     */
    private final long timeoutMillis = 15000L; // in milliseconds
    /**
     * Minimum time between two passes of the periodic discovery and count block in run.
     */
    private final long checkIntervalMillis = 3000L; // in milliseconds

    private Queue<CouplingTask> operationQueue = new ConcurrentLinkedQueue<CouplingTask>();

    private MessageHandler client;

    private SylaDorInteractiveListener listener;

    private FilterManager filterManager;

    /**
     * Keyed by filter prefix. The constructor creates one table per configured filter, and
     * subjects whose prefix has no table are ignored.
     */
    private Map<String, SubscriptionTable> subscriptionFilters = new HashMap<String, SubscriptionTable>();

    /**
     * Keyed by server id and filled by updateServer on the first meta message from each server.
     */
    private Map<String, ServerSession> serverStates = new HashMap<String, ServerSession>();

    private final ClientLogger logger;

    public CouplingEventHandler(
            ClientLogger logger, MessageHandler client,
            SylaDorInteractiveListener listener,
            FilterManager filterManager) {
        super();

        setName("CouplingEventHandler-" + getId());
        setDaemon(true);

        this.logger = logger;
        this.client = client;
        this.listener = listener;
        this.filterManager = filterManager;

        for (ServiceFilter filter : filterManager.getFilters()) {
            subscriptionFilters.put(filter.getPrefix(), new SubscriptionTable());
        }
    }

    /**
     * Non-blocking and callable from any thread; the task runs later on the handler thread, in
     * queue order.
     */
    public final void enqueue(CouplingTask operationMessage) {
        operationQueue.offer(operationMessage);
    }

    /**
     * Snapshot and recovery copies are dropped, so only live meta messages act. Only subjects in
     * the filter manager's interactive set go further. The unique publisher subject contains
     * "/subscribe", so replies addressed to this client take the operation branch. Unknown types
     * and operations are ignored.
     */
    public final void dispatch(SylaDorMessage message) {
        if (message.isSnapshot() || message.isRecovery()) {
            return;
        }

        final String subject = message.getSubject();

        if (!filterManager.getInteractiveSubjects().contains(subject)) {
            return;
        }

        if (subject.contains("/entitlement")) {
            Map<String, String> fieldsAsMap = message.getFieldsAsMap();
            final String type = fieldsAsMap.get("type");
            if (type.equals("subscribe")) {
                // The EntitlementRequest's response methods re-enter this handler through enqueue,
                // so the reply is sent from the run loop.
                listener.onEntitlementSubscribeCheck(new EntitlementRequest(this, message));
            } else if (type.equals("publish")) {
                listener.onEntitlementPublishCheck(new EntitlementRequest(this, message));
            }
        } else if (subject.contains("/subscribe")) {
            Map<String, String> fieldsAsMap = message.getFieldsAsMap();

            final String operation = fieldsAsMap.get("operation");
            if (operation.equals("sync")) {
                enqueue(new CouplingTask(message, CouplingTask.CouplingTaskType.syncOperation));
            } else if (operation.equals("subscribe")) {
                enqueue(new CouplingTask(message, CouplingTask.CouplingTaskType.subscribeOperation));
            } else if (operation.equals("unsubscribe")) {
                enqueue(new CouplingTask(message, CouplingTask.CouplingTaskType.unsubscribeOperation));
            } else if (operation.equals("whoisonline")) {
                enqueue(new CouplingTask(message, CouplingTask.CouplingTaskType.whoIsOnlineOperation));
            } else if (operation.equals("nrofsubscribes")) {
                enqueue(new CouplingTask(message, CouplingTask.CouplingTaskType.subscriptionCountOperation));
            } else if (operation.equals("probe")) {
                enqueue(new CouplingTask(message, CouplingTask.CouplingTaskType.probeOperation));
            }
        }
    }

    @Override
    public final void run() {
        // Fetched at the first periodic pass and fetched again on later passes until it is
        // non-null, then kept.
        String[] listOfServers = null;

        // Starting at construction time delays the first periodic pass by one check interval.
        long lastTimePhaseCheck = System.currentTimeMillis();

        while (!Thread.interrupted()) {
            try {
                CouplingTask task = operationQueue.poll();
                if (task != null) {
                    switch (task.getOperation()) {
                        // updateServer runs first, so a changed server session clears the stale
                        // subscriptions before the new one is recorded. The listener hears
                        // onSubscribe only when the table's subscribe returns true. The
                        // acknowledgement echoes the request fields and is always sent, even
                        // without a subject or with an unknown prefix.
                        case CouplingTask.CouplingTaskType.subscribeOperation: {
                            SylaDorMessage message = task.getMessage();
                            Map<String, String> fieldsAsMap = message.getFieldsAsMap();

                            String subject = fieldsAsMap.get("subject");
                            String serverId = fieldsAsMap.get("serverId");

                            final String filterName = subject == null ? null : getPrefix(subject);

                            updateServer(message);

                            if (subject != null) {
                                SubscriptionTable subscriptionFilter = subscriptionFilters.get(filterName);
                                if (subscriptionFilter != null) {
                                    if (subscriptionFilter.subscribe(subject, serverId)) {
                                        listener.onSubscribe(subject);
                                    }
                                }
                            }

                            MetaMessages.sendSubscribeAck(message.getReplyToSubject(), client, message.getFields());

                        }
                        break;

                        // Mirror of the subscribe branch: the listener hears onUnsubscribe only
                        // when the table's unsubscribe returns true, and the acknowledgement is
                        // always sent.
                        case CouplingTask.CouplingTaskType.unsubscribeOperation: {
                            SylaDorMessage message = task.getMessage();
                            Map<String, String> fieldsAsMap = message.getFieldsAsMap();

                            String subject = fieldsAsMap.get("subject");
                            String serverId = fieldsAsMap.get("serverId");

                            final String filterName = subject == null ? null : getPrefix(subject);

                            updateServer(message);

                            if (subject != null) {
                                SubscriptionTable subscriptionFilter = subscriptionFilters.get(filterName);
                                if (subscriptionFilter != null) {
                                    if (subscriptionFilter.unsubscribe(subject, serverId)) {
                                        listener.onUnsubscribe(subject);
                                    }
                                }
                            }

                            MetaMessages.sendUnsubscribeAck(message.getReplyToSubject(), client, message.getFields());
                        }
                        break;

                        // Only registers the server and its session; nothing is sent back.
                        case CouplingTask.CouplingTaskType.whoIsOnlineOperation: {
                            SylaDorMessage message = task.getMessage();
                            updateServer(message);
                            break;
                        }

                        // Compares the server's reported count with ours for that server and
                        // filter. Example: the server reports number 5 but our table holds 3 → one
                        // sync request goes to the reply subject, and the server is marked active
                        // so later counts do not resend it while syncing. A missing or non-numeric
                        // number makes Integer.valueOf throw; the loop logs it and drops the task.
                        // server is non-null because updateServer has just registered it.
                        case CouplingTask.CouplingTaskType.subscriptionCountOperation: {
                            SylaDorMessage message = task.getMessage();

                            Integer number = Integer.valueOf(message.getFieldsAsMap().get("number"));
                            String serverId = message.getFieldsAsMap().get("serverId");
                            String filterName = message.getFieldsAsMap().get("serviceName");

                            updateServer(message);

                            ServerSession server = serverStates.get(serverId);
                            SubscriptionTable subscriptionFilter = subscriptionFilters.get(filterName);
                            if (subscriptionFilter != null) {
                                int numberOnServer = subscriptionFilter.getServerCount(serverId);
                                if (numberOnServer < number.intValue()) {
                                    // it is necessary to perform a synchronization
                                    if (!server.isActive()) {
                                        // mark the server as syncing and send the sync request
                                        server.setActive(true);
                                        MetaMessages.sendSync(message.getReplyToSubject(), client, serverId, filterName);
                                    }
                                }
                            }
                        }
                        break;

                        // updateServer is not called here, so the server may be unknown; hence the
                        // null check below. Every field whose name starts with "subject" carries
                        // one subscribed subject. Only syncEnd "end" closes the phase; otherwise
                        // it stays open for further batches or until the timeout.
                        case CouplingTask.CouplingTaskType.syncOperation: {
                            SylaDorMessage message = task.getMessage();
                            Map<String, String> fieldsAsMap = message.getFieldsAsMap();

                            List<SylaDorField> fields = message.getFields();

                            String serverId = fieldsAsMap.get("serverId");

                            for (SylaDorField field : fields) {
                                if (field.getName().startsWith("subject")) {
                                    final String subject = field.getValue();
                                    final String filterName = getPrefix(subject);

                                    SubscriptionTable subscriptionFilter = subscriptionFilters.get(filterName);
                                    if (subscriptionFilter != null) {
                                        if (subscriptionFilter.subscribe(subject, serverId)) {
                                            listener.onSubscribe(field.getValue());
                                        }
                                    }
                                }
                            }

                            if ("end".equals(fieldsAsMap.get("syncEnd"))) {
                                ServerSession server = serverStates.get(serverId);
                                if (server != null) {
                                    server.setActive(false);
                                }
                            }
                            break;
                        }

                        case CouplingTask.CouplingTaskType.probeOperation: {
                            SylaDorMessage message = task.getMessage();
                            updateServer(message);
                            MetaMessages.sendProbeAck(message.getReplyToSubject(), client, message);
                            break;
                        }

                        // Appends responseMotive, when one is given, and response ok or deny to
                        // the request message's own field list, then sends it to the request's
                        // reply subject.
                        case CouplingTask.CouplingTaskType.entitlementResponseOperation: {
                            SylaDorMessage message = task.getMessage();
                            List<SylaDorField> fields = message.getFields();
                            if (task.getMotive() != null) {
                                fields.add(new SylaDorField("responseMotive", task.getMotive()));
                            }
                            if (task.isAccepted()) {
                                fields.add(new SylaDorField("response", "ok"));
                            } else {
                                fields.add(new SylaDorField("response", "deny"));
                            }
                            MetaMessages.sendEntitlementResponse(message.getReplyToSubject(), client, fields);

                            break;
                        }
                    }
                } else {
                    // Short idle pause so an empty queue does not spin the CPU; an interrupt
                    // during the sleep ends the loop through the catch block.
                    Thread.sleep(20L);
                }

                long now = System.currentTimeMillis();
                // Runs at most once per check interval and only after a task or idle pause, so the
                // timing is approximate.
                if (now - lastTimePhaseCheck > checkIntervalMillis) {
                    lastTimePhaseCheck = now;

                    if (listOfServers == null) {
                        listOfServers = client.getServers();
                    }

                    if (listOfServers != null) {
                        // Nothing removes entries from serverStates, so once as many servers as
                        // getServers lists have been seen, whoisonline is no longer sent.
                        if (serverStates.size() < listOfServers.length) {
                            // at least one server has not been yet discovered...
                            MetaMessages.sendWhoIsOnline(client);
                        }
                    }
                    // Example: a server active since t and checked at t + 16000 exceeds the 15000
                    // ms timeout and is set inactive, so a later count exchange can start a new
                    // sync. Inactive servers instead receive our count for each filter, published
                    // on /meta/whoisonline. Servers that are syncing get no counts.
                    for (ServiceFilter filter : filterManager.getFilters()) {
                        for (Map.Entry<String, ServerSession> entry : serverStates.entrySet()) {
                            String serverId = entry.getKey();
                            ServerSession server = entry.getValue();
                            if (server.isActive()) {
                                if (now - server.getActiveSince() > timeoutMillis) {
                                    // sync phase has failed...
                                    server.setActive(false);
                                }
                            } else {
                                SubscriptionTable subscriptionFilter = subscriptionFilters.get(filter.getPrefix());
                                if (subscriptionFilter != null) {
                                    final int count = subscriptionFilter.getServerCount(serverId);
                                    MetaMessages.sendSubscriptionCount("/meta/whoisonline", client, serverId, count, filter.getPrefix());
                                }
                            }
                        }
                    }
                }
            } catch (Exception failure) {
                // An interrupt stops the loop. Any other failure is logged and the loop goes on
                // with the next task; the failing task is not retried.
                if (failure instanceof InterruptedException) {
                    logger.info(
                            "Exception in thread:" + getName() +
                                    ", InterruptedException, message:  " +
                                    failure.getMessage() +
                                    ", event loop thread interrupted.");
                    break;
                }
                logger.info(
                        "Exception in thread:" + getName() +
                                ", message=" +
                                failure.getMessage()
                );
                failure.printStackTrace();
            }
        }
    }

    /**
     * Registers a server on first sight, keeping the message's reply-to subject as its meta
     * subject. When the reported session id differs from the stored one, the new id is stored and
     * every subject held for that server is removed from all tables, each one reported through
     * onUnsubscribe. A restarted server therefore starts from an empty subscription set.
     */
    private void updateServer(SylaDorMessage message) {
        Map<String, String> fieldsAsMap = message.getFieldsAsMap();

        String serverId = fieldsAsMap.get("serverId");
        String serverSessionId = fieldsAsMap.get("serverSessionId");
        String serverMetaSubject = message.getReplyToSubject();

        if (!serverStates.containsKey(serverId)) {
            serverStates.put(serverId, new ServerSession(serverId, serverMetaSubject));
        }

        ServerSession server = serverStates.get(serverId);
        if (!serverSessionId.equals(server.getSessionId())) {
            // the server session changed: drop all subscriptions held for this server
            server.setSessionId(serverSessionId);

            for (SubscriptionTable subscriptionFilter : subscriptionFilters.values()) {
                for (final String subject : subscriptionFilter.removeServer(serverId)) {
                    listener.onUnsubscribe(subject);
                }
            }
        }
    }

    /**
     * Text between the leading slash and the next one: "/prices/EUR" gives "prices". A subject
     * with no second slash makes substring throw; in run, the catch block logs this and drops the
     * task.
     */
    private static String getPrefix(final String subject) {
        return subject.substring(1, subject.indexOf("/", 1));
    }
}
