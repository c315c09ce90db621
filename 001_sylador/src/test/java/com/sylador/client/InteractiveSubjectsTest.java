package com.sylador.client;

import static com.sylador.client.SylaDorClient.NOTIFY_CONNECT_OK;
import static com.sylador.client.SylaDorClient.NOTIFY_SUBSCRIBE_ALLOW;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sylador.stub.StubServer;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** Job 12: another client's subscriptions reach the interactive listener, through the stand-in server. */
@Timeout(30)
class InteractiveSubjectsTest {

    /** Records onSubscribe / onUnsubscribe as statuses of those names. */
    static final class Interactive extends Recorder implements SylaDorInteractiveListener {
        @Override
        public void onSubscribe(String subject) {
            // Going through onStatus keeps these calls in the same queue, and so in the same
            // order, as the notifications.
            onStatus("onSubscribe", subject);
        }

        @Override
        public void onUnsubscribe(String subject) {
            onStatus("onUnsubscribe", subject);
        }
    }

    private static SylaDorClient client(SylaDorListener listener, StubServer server) {
        SylaDorClient c = new SylaDorClient();
        c.setServers(new String[]{"ws://localhost:" + server.getPort()});
        c.setListener(listener);
        return c;
    }

    @Test
    void anotherClientsFirstSubscribeAndLastUnsubscribeAreReported() throws Exception {
        // Port 0 lets the server pick a free port, read back with getPort.
        try (StubServer server = StubServer.start("--port", "0")) {
            Interactive watcher = new Interactive();
            SylaDorClient interactive = client(watcher, server);
            interactive.advertiseInteractiveSubjects(List.of("/svc/*"));
            Recorder r = new Recorder();
            SylaDorClient other = client(r, server);
            try {
                interactive.connect();
                // Allows for other subjects are passed over until the service subject's arrives;
                // await fails the test after its timeout if it never comes.
                while (!watcher.await(NOTIFY_SUBSCRIBE_ALLOW).equals("/__sylador__/ipub/service/svc/subscribe")) {
                    // the API subject's check may come first
                }
                other.connect();
                r.await(NOTIFY_CONNECT_OK);
                other.subscribe(List.of("/svc/a", "/other/a"));
                assertEquals("/svc/a", watcher.await("onSubscribe"));
                other.unsubscribe(List.of("/svc/a"));
                assertEquals("/svc/a", watcher.await("onUnsubscribe"));
            } finally {
                // Both clients disconnect before try-with-resources closes the server.
                other.disconnect();
                interactive.disconnect();
            }
        }
    }
}
