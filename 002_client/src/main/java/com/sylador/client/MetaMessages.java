/*
 * Builds the coupling protocol's outgoing meta messages and hands each to the given
 * MessageHandler's onMessage, together with one shared session object. Acknowledgements and
 * entitlement responses go back to the request's reply subject and carry the fields they are
 * given. The sync, count and who-is-online requests set the reply subject to
 * FilterManager.uniquePublisherSubject, so servers answer on this client's interactive subject.
 */
package com.sylador.client;

import java.util.LinkedList;
import java.util.List;

public final class MetaMessages {

    /**
     * Shared by every outgoing message and passed as the session argument of onMessage.
     */
    private static Session sender = new LogEventsForwarder();

    /**
     * Reuses the probe's field list unchanged, so the acknowledgement carries back whatever the
     * probe sent.
     */
    public static void sendProbeAck(String subject, MessageHandler client, SylaDorMessage message) {
        SylaDorMessage probeAckMessage = new SylaDorMessage(
                subject,
                "empty",
                message.getFields(),
                subject + "-probeAck");
        send(client, probeAckMessage);
    }

    public static void sendEntitlementResponse(String subject, MessageHandler client, List<SylaDorField> fields) {
        SylaDorMessage entitlementResponseMessage = new SylaDorMessage(subject, "empty", fields, subject + "-entRsp");
        send(client, entitlementResponseMessage);
    }

    public static void sendSubscribeAck(String subject, MessageHandler client, List<SylaDorField> fields) {
        SylaDorMessage subscribeAckMessage = new SylaDorMessage(subject, "empty", fields, subject + "-subAck");
        send(client, subscribeAckMessage);
    }

    public static void sendUnsubscribeAck(String subject, MessageHandler client, List<SylaDorField> fields) {
        SylaDorMessage unsubscribeAckMessage = new SylaDorMessage(subject, "empty", fields, subject + "-unsubAck");
        send(client, unsubscribeAckMessage);
    }

    /**
     * Carries our count for one server and filter; CouplingEventHandler publishes it on
     * /meta/whoisonline, and a server holding a different count can answer with a sync.
     */
    public static void sendSubscriptionCount(String subject, MessageHandler client, String serverId, int number, String filterName) {
        List<SylaDorField> fields = new LinkedList<SylaDorField>();
        fields.add(new SylaDorField("operation", "nrofsubscribes"));
        fields.add(new SylaDorField("serverId", serverId));
        fields.add(new SylaDorField("number", String.valueOf(number)));
        fields.add(new SylaDorField("serviceName", filterName));

        SylaDorMessage syncServerMessage = new SylaDorMessage(subject, "empty", fields);
        syncServerMessage.setReplyToSubject(FilterManager.uniquePublisherSubject);
        send(client, syncServerMessage);
    }

    public static void sendWhoIsOnline(MessageHandler client) {
        List<SylaDorField> fields = new LinkedList<SylaDorField>();
        fields.add(new SylaDorField("operation", "whoisonline"));
        SylaDorMessage whoIsOnlineMessage = new SylaDorMessage("/meta/whoisonline", "empty", fields, "/meta/whoisonline-whoOnline");
        whoIsOnlineMessage.setReplyToSubject(FilterManager.uniquePublisherSubject);
        send(client, whoIsOnlineMessage);
    }

    /**
     * The fourth constructor argument includes serverId, so requests to different servers on the
     * same subject differ.
     */
    public static void sendSync(String subject, MessageHandler client, final String serverId, final String filterName) {
        List<SylaDorField> fields = new LinkedList<SylaDorField>();
        fields.add(new SylaDorField("operation", "sync"));
        fields.add(new SylaDorField("serverId", serverId));
        fields.add(new SylaDorField("serviceName", filterName));
        SylaDorMessage syncServerMessage = new SylaDorMessage(
                subject,
                "empty",
                fields,
                subject + "-syncReq-" + serverId);
        syncServerMessage.setReplyToSubject(FilterManager.uniquePublisherSubject);
        send(client, syncServerMessage);
    }

    /**
     * Exceptions from onMessage are printed and swallowed, so a failed send never reaches the
     * handler loop and is not retried.
     */
    private static void send(MessageHandler client, SylaDorMessage message) {
        try {
            client.onMessage(message, sender);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
