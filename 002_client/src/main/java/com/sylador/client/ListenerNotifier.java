/*
 * Delivers status events and messages to the application listener on a dedicated daemon thread.
 * The connection side calls notifyStatus and deliver, which queue events while the thread is
 * running and otherwise release their context at once. run takes the events in order and sends
 * messages for interactive subjects to the interactive handler. It releases each event's context
 * and, when interrupted, stops accepting events and drains the queue.
 */
package com.sylador.client;

import com.sylador.client.ConnectionEvent.EventKind;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ListenerNotifier extends Thread implements Notifier {

    private final BlockingQueue<ConnectionEvent> queue;

    private final SylaDorListener listener;
    private final AtomicBoolean running;
    private CouplingEventHandler interactiveEventHandler;
    private FilterManager filterManager;

    public ListenerNotifier(final SylaDorListener listener,
                            final CouplingEventHandler interactiveEventHandler,
                            final FilterManager filterManager) {
        queue = new LinkedBlockingQueue<ConnectionEvent>();
        running = new AtomicBoolean(true);
        setName("ListenerNotifier-" + this.getId());
        setDaemon(true);
        this.listener = listener;
        this.interactiveEventHandler = interactiveEventHandler;
        this.filterManager = filterManager;
    }

    @Override
    public final void notifyStatus(final String status, final String info, final Object ctx) {
        if (running.get()) {
            // The queue is unbounded, so offer does not block the calling connection thread.
            queue.offer(new ConnectionEvent(EventKind.STATUS, status, info, ctx));
        } else {
            ClientUtils.release(ctx);
        }
    }

    @Override
    public final void deliver(final SylaDorMessage message, final Object ctx) {
        if (running.get()) {
            queue.offer(new ConnectionEvent(EventKind.MESSAGE, message, ctx));
        } else {
            ClientUtils.release(ctx);
        }
    }

    @Override
    public final void run() {
        // Interruption ends the loop either while waiting in take or between events.
        while (!Thread.interrupted()) {
            ConnectionEvent msg;
            try {
                msg = queue.take();
            } catch (InterruptedException e) {
                break;
            }

            try {
                if (listener != null) {
                    if (msg.type == EventKind.STATUS) {
                        listener.onStatus(msg.status, msg.info);
                    } else if (msg.type == EventKind.MESSAGE) {
                        // A message goes to the interactive handler only when one is set and its
                        // subject is in the filter manager's interactive set; otherwise the
                        // listener receives it.
                        if (interactiveEventHandler != null
                                && filterManager.getInteractiveSubjects().contains(msg.message.getSubject())) {
                            interactiveEventHandler.dispatch(msg.message);
                        } else {
                            listener.onMessage(msg.message);
                        }
                    }
                }
            } catch (Exception e) {
                // Listener exceptions are printed without ending the thread, so one failing
                // callback does not stop later events.
                if (e instanceof InterruptedException) {
                    break;
                }
                e.printStackTrace();
            } finally {
                // The context is released for every event taken, whether or not the listener was
                // called or threw.
                ClientUtils.release(msg.context);
            }
        }
        // From here on notifyStatus and deliver release their contexts instead of queueing, and
        // events still waiting in the queue are drained.
        running.set(false);
        ClientUtils.drain(queue);
    }
}
