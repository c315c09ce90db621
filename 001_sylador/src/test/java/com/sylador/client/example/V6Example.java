/*
 * Runs a one-shot round trip against a server: it sets a log listener and a status/message
 * listener, subscribes to one subject, connects, and then waits on two latches. The connect latch
 * opens on the connect-OK status. The done latch needs two counts: one from the message arriving
 * and one from the publish outcome, whether ok, denied or failed. Each wait is bounded by 10 s,
 * and the client is disconnected once the waits end normally or time out.
 */
package com.sylador.client.example;

import com.sylador.client.SylaDorClient;
import com.sylador.client.SylaDorListener;
import com.sylador.client.SylaDorLogLevel;
import com.sylador.client.SylaDorMessage;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Connects to a SylaDor server (first argument, default ws://localhost:8080), subscribes to a
 * subject, publishes on it with a closure, prints the statuses and what arrives, then disconnects.
 */
public final class V6Example {

    public static void main(String[] args) throws InterruptedException {
        String server = args.length > 0 ? args[0] : "ws://localhost:8080";
        String subject = "/example/news";
        CountDownLatch connected = new CountDownLatch(1);
        // Two counts are needed, one from the delivered message and one from the publish result,
        // and they can arrive in either order.
        CountDownLatch done = new CountDownLatch(2);

        SylaDorClient client = new SylaDorClient();
        client.setLogListener((log, level) -> {
            // Enum compareTo follows declaration order, so a level passes when it is WARN or is
            // declared before WARN.
            if (level.compareTo(SylaDorLogLevel.WARN) <= 0) {
                System.out.println("log " + level + ": " + log);
            }
        }, SylaDorLogLevel.WARN);
        client.setServers(new String[]{server});
        client.setListener(new SylaDorListener() {
            @Override
            public void onMessage(SylaDorMessage message) {
                System.out.println("message on " + message.getSubject() + " (" + message.getMessageType() + "): "
                        + new String(message.getContent(), StandardCharsets.UTF_8));
                done.countDown();
            }

            @Override
            public void onStatus(String status, String info) {
                System.out.println("status " + status + ": " + info);
                if (SylaDorClient.NOTIFY_CONNECT_OK.equals(status)) {
                    connected.countDown();
                } else if (SylaDorClient.NOTIFY_PUBLISH_OK.equals(status) || SylaDorClient.NOTIFY_PUBLISH_DENIED.equals(status)
                        || SylaDorClient.NOTIFY_PUBLISH_FAILED.equals(status)) {
                    done.countDown();
                }
            }
        });
        client.subscribe(List.of(subject));
        client.connect();

        // Publishing happens only after the connect-OK status. If that status never comes, nothing
        // is published.
        if (connected.await(10, TimeUnit.SECONDS)) {
            client.publish(new SylaDorMessage(subject, "hello from the v6 example".getBytes(StandardCharsets.UTF_8), "example-closure",
                    SylaDorMessage.QoS.GUARANTEED, false));
            if (!done.await(10, TimeUnit.SECONDS)) {
                System.out.println("no answer within 10 s");
            }
        } else {
            System.out.println("could not connect to " + server + " within 10 s");
        }
        client.disconnect();
    }
}
