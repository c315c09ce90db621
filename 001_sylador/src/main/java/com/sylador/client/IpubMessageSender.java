/*
 * Static helpers that wrap content or a string map in a SylaDorMessage stamped with this process's
 * client id and publish it through a given MessagePublisher. String maps become UTF-8 JSON bytes
 * through serializeFields. The subscription-count, who-is-online and sync messages are built as
 * field maps keyed by "operation" and sent with GUARANTEED QoS, a true flag and
 * SubscriptionRegistry.apiSubjectPrefix. Every path ends in deliver, which prints and drops any
 * publish exception, so callers get no failure signal.
 */
package com.sylador.client;

import org.json.simple.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class IpubMessageSender {

    /**
     * Computed once when the class loads: the fixed text plus the first four characters of a
     * random UUID. Every message sent through this class in the process carries the same id, and
     * the id differs between runs.
     */
    public static final String clientIdPrefix = "client-ipub-cl-" + UUID.randomUUID().toString().substring(0, 4);

    private static VerboseLog logEvents = new ForwardingLogEvents();

    public static void sendMessage(String metaSubject, MessagePublisher client, SylaDorMessage msg) {
        // Only the content of msg carries over; it is rewrapped under metaSubject with this
        // class's client id.
        SylaDorMessage message = new SylaDorMessage(metaSubject, msg.getContent(), clientIdPrefix);
        deliver(client, message);
    }

    public static void sendFields(String metaSubject, MessagePublisher client, Map<String, String> fields) {
        SylaDorMessage message = new SylaDorMessage(metaSubject, serializeFields(fields), clientIdPrefix);
        deliver(client, message);
    }

    public static void sendFieldsMessage(String metaSubject, MessagePublisher client, Map<String, String> fields) {
        // Builds exactly the same message as sendFields.
        SylaDorMessage message = new SylaDorMessage(metaSubject, serializeFields(fields), clientIdPrefix);
        deliver(client, message);
    }

    public static void sendSubscriptionCount(String metaSubject, MessagePublisher client, String serverId, int subscriptionCount, String subjectPrefix) {
        Map<String, String> fields = new HashMap<>();
        fields.put("operation", "nrofsubscribes");
        fields.put("serverId", serverId);
        fields.put("number", String.valueOf(subscriptionCount));
        fields.put("serviceName", subjectPrefix);
        SylaDorMessage message = new SylaDorMessage(metaSubject, serializeFields(fields), clientIdPrefix, SylaDorMessage.QoS.GUARANTEED, true, SubscriptionRegistry.apiSubjectPrefix);
        deliver(client, message);
    }

    public static void sendWhoIsOnline(MessagePublisher client) {
        Map<String, String> fields = new HashMap<>();
        fields.put("operation", "whoisonline");
        SylaDorMessage message = new SylaDorMessage("/__sylador__/ipub/whoisonline", serializeFields(fields), clientIdPrefix, SylaDorMessage.QoS.GUARANTEED, true, SubscriptionRegistry.apiSubjectPrefix);
        deliver(client, message);
    }

    public static void sendSync(String metaSubject, MessagePublisher client, String serverId, String subjectPrefix) {
        Map<String, String> fields = new HashMap<>();
        fields.put("operation", "sync");
        fields.put("serverId", serverId);
        fields.put("serviceName", subjectPrefix);
        SylaDorMessage message = new SylaDorMessage(metaSubject, serializeFields(fields), clientIdPrefix, SylaDorMessage.QoS.GUARANTEED, true, SubscriptionRegistry.apiSubjectPrefix);
        deliver(client, message);
    }

    private static void deliver(MessagePublisher client, SylaDorMessage message) {
        try {
            client.publish(message, logEvents);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("unchecked") private static byte[] serializeFields(Map<String, String> fields) {
        // A map holding only operation=whoisonline serializes to {"operation":"whoisonline"}; with
        // several keys the order follows HashMap iteration and is not fixed.
        JSONObject jsonObject = new JSONObject(fields);
        return jsonObject.toJSONString().getBytes(StandardCharsets.UTF_8);
    }

}
