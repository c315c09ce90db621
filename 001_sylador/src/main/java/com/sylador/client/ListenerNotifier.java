/*
 * Moves status updates and messages from client threads to a SylaDorListener on a separate daemon
 * thread. notifyStatus and deliver wrap each item in an Event on an unbounded queue; run takes
 * them one at a time, calls onStatus or onMessage and releases the event's context. With an
 * InteractiveEventHandler present, two kinds of item skip the queue: publish acknowledgements
 * whose info equals IpubMessageSender.clientIdPrefix are dropped, and messages whose subject is in
 * the registry's subscribed set go straight to the handler on the caller's thread. After run ends,
 * running is false and later items only have their context released.
 */
package com.sylador.client;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ListenerNotifier extends Thread implements LogSink
{

    private final BlockingQueue<Event> queue = new LinkedBlockingQueue<Event>();

    private final SylaDorListener listener;
    private InteractiveEventHandler interactiveEventHandler;
    private SubscriptionRegistry wildcardSubjectManager;
    private final AtomicBoolean running = new AtomicBoolean(true);

    public ListenerNotifier(SylaDorListener listener, InteractiveEventHandler interactiveEventHandler, SubscriptionRegistry wildcardSubjectManager)
    {
        setName("ListenerNotifier-" + getId());
        setDaemon(true);
        this.listener = listener;
        this.interactiveEventHandler = interactiveEventHandler;
        this.wildcardSubjectManager = wildcardSubjectManager;
    }

    @Override
    public final void notifyStatus(String status, String info, Object context)
    {
        if (running.get())
        {
            // Both conditions need the handler; without one, every status, acknowledgements
            // included, is queued for the listener.
            if (interactiveEventHandler != null && "NOTIFY_PUBLISH_OK".equals(status) && IpubMessageSender.clientIdPrefix.equals(info))
            {
                ClientUtils.release(context);
            }
            else
            {
                queue.offer(new Event(Event.EventType.STATUS, status, info, context));
            }
        }
        else
        {
            ClientUtils.release(context);
        }
    }

    @Override
    public final void deliver(SylaDorMessage message, Object context)
    {
        if (running.get())
        {
            // The subject must match a subscribed subject exactly, as a contains check. The
            // message is handled synchronously and its context released here, so the listener
            // never sees it.
            if(interactiveEventHandler != null && wildcardSubjectManager.getSubscribeSubjects().contains(message.getSubject()))
            {
                interactiveEventHandler.dispatch(message);
                ClientUtils.release(context);
            }
            else
                queue.offer(new Event(Event.EventType.MESSAGE, message, context));
        }
        else
        {
            ClientUtils.release(context);
        }
    }

    @Override
    public final void run()
    {
        // Thread.interrupted also clears the interrupt flag; an interrupt that arrives while take
        // is blocking ends the loop through the catch instead.
        while (!Thread.interrupted())
        {
            Event msg = null;

            try
            {
                msg = queue.take();
            }
            catch (InterruptedException e)
            {
                if (msg != null)
                {
                    ClientUtils.release(msg.context);
                }

                break;
            }

            try
            {
                // With no listener, the events are still taken and their contexts released, so the
                // queue does not grow.
                if (listener != null)
                {
                    if (msg.type == Event.EventType.STATUS)
                    {
                        listener.onStatus(msg.status, msg.info);
                    }
                    else if (msg.type == Event.EventType.MESSAGE)
                    {
                        listener.onMessage(msg.message);
                    }
                }
            }
            catch (Exception e)
            {
                if (e instanceof InterruptedException)
                {
                    break;
                }
                else
                {
                    // A listener exception is printed and the loop goes on with the next event;
                    // the finally block still releases the context.
                    e.printStackTrace();
                }
            }
            finally
            {
                ClientUtils.release(msg.context);
            }

        }

        // The flag is cleared before draining, so concurrent notifyStatus and deliver calls stop
        // queuing and release contexts themselves, while drainQueue handles what was already
        // waiting.
        running.set(false);
        ClientUtils.drainQueue(queue);
    }
}
