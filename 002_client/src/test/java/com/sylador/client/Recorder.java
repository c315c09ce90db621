/*
 * Listener callbacks only append to two unbounded queues, so the client's threads never wait on
 * the test. Tests then poll these queues with a 10 s limit. await discards statuses until it finds
 * the wanted one, so the order of other statuses does not matter, but any status it skips is gone
 * for later waits.
 */
package com.sylador.client;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.fail;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A listener that queues what the client reports, for the tests to wait on. */
class Recorder implements SylaDorListener {

    static final long TIMEOUT_MS = 10_000;

    final BlockingQueue<String[]> statuses = new LinkedBlockingQueue<>();
    final BlockingQueue<SylaDorMessage> messages = new LinkedBlockingQueue<>();

    @Override
    public void onMessage(SylaDorMessage message) {
        messages.add(message);
    }

    @Override
    public void onStatus(String status, String info) {
        statuses.add(new String[]{status, info});
    }

    /** Waits for the status, passing over any other, and returns its info. */
    String await(String status) throws InterruptedException {
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        String[] s;
        // Each poll waits only for the time left before one shared deadline, so a stream of other
        // statuses cannot stretch the 10 s limit.
        while ((s = statuses.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            if (s[0].equals(status)) {
                return s[1];
            }
        }
        // fail always throws. Returning its result lets the method compile with a String return
        // type.
        return fail("no " + status);
    }

    SylaDorMessage next() throws InterruptedException {
        SylaDorMessage m = messages.poll(TIMEOUT_MS, TimeUnit.MILLISECONDS);
        assertNotNull(m, "no message");
        return m;
    }
}
