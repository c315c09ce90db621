/*
 * Drives the client end to end and uses two one-shot latches as its success test: the listener
 * releases one on the first status whose name starts with NOTIFY_PUBLISH_ and the other on the
 * first message on any subject, and main fails unless both are released in time.
 */
package com.sylador.client.example;

import com.sylador.client.SylaDorClient;
import com.sylador.client.SylaDorField;
import com.sylador.client.SylaDorListener;
import com.sylador.client.SylaDorMessage;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A short example of the v5 client: connects to a SylaDor server (localhost:8080, or the address
 * given as first argument), subscribes, publishes with a closure, prints what arrives and the
 * statuses, then disconnects.
 */
public final class V5Example {

    public static void main(String[] args) throws Exception {
        String address = args.length > 0 ? args[0] : "localhost:8080";
        String subject = "/example/news";
        CountDownLatch answered = new CountDownLatch(1);
        CountDownLatch received = new CountDownLatch(1);

        SylaDorClient client = new SylaDorClient();
        client.setListener(new SylaDorListener() {
            @Override
            public void onMessage(SylaDorMessage message) {
                System.out.println("message on " + message.getSubject() + ": " + message.getContent()
                        + " " + message.getFieldsAsMap());
                received.countDown();
            }

            @Override
            public void onStatus(String status, String info) {
                System.out.println("status " + status + " (" + info + ")");
                // Only publish notifications release this latch; every other status is just
                // printed.
                if (status.startsWith("NOTIFY_PUBLISH_")) {
                    answered.countDown();
                }
            }
        });
        client.setServers(new String[]{address});
        client.connect();
        client.subscribe(List.of(subject));
        client.publish(new SylaDorMessage(subject, "hello from the v5 client",
                List.of(new SylaDorField("lang", "en")), "closure-1"));

        // The && short-circuits, so if the publish answer never comes the message wait is skipped;
        // otherwise each wait may take up to 10 seconds, 20 in all.
        boolean done = answered.await(10, TimeUnit.SECONDS) && received.await(10, TimeUnit.SECONDS);
        // Disconnecting before the check releases the client whether or not the waits succeeded.
        client.disconnect();
        if (!done) {
            throw new IllegalStateException("no answer from " + address);
        }
        System.out.println("done");
    }
}
