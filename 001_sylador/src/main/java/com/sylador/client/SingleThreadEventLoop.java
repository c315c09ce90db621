/*
 * Runs queued Messages one by one through an EventSink on a single daemon thread, so the handler
 * never sees two messages at once. Any thread may call send while running is true; after shutdown
 * clears the flag, send releases the message's context instead of queuing it. Once the next poll
 * returns, the loop stops, passes a dispose message with a null context to the handler on this
 * thread, logs how many messages were still waiting and drains them.
 */
package com.sylador.client;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class SingleThreadEventLoop extends Thread implements Outgoing
{
    private final BlockingQueue<Message> queue = new LinkedBlockingQueue<Message>();
    private final AtomicBoolean running = new AtomicBoolean(true);

    private final ClientLogger logger;
    private final EventSink eventHandler;

    public SingleThreadEventLoop(final EventSink eventHandler, final ClientLogger logger)
    {
        setName("SingleThreadEventLoop - " + getId());
        setDaemon(true);
        this.eventHandler = eventHandler;
        this.logger = logger;
    }

    @Override
    public final void run()
    {
        while(running.get())
        {
            Message msg = null;
            try
            {
                // The 100 ms poll timeout lets the loop notice that shutdown cleared the running
                // flag without needing an interrupt.
                if ((msg = queue.poll(100, TimeUnit.MILLISECONDS)) != null)
                {
                    eventHandler.onEvent(msg);
                }
            } catch (Exception e)
            {
                if (e instanceof InterruptedException)
                {
                    logger.info("Exception: InterruptedException, message:  " + e.getMessage() + ", event loop thread interrupted.");
                    // An interrupt stops the loop just as shutdown does; any other exception is
                    // logged together with the message and the loop carries on.
                    running.set(false);
                }
                else
                {
                    logger.info("Exception: " + e.getMessage() + ", " + msg);
                }
                e.printStackTrace();
            } finally
            {
                // The context of every handled message is released here, whether onEvent returned
                // or threw, so the handler does not need to release it.
                if (msg != null)
                {
                    ClientUtils.release(msg.getContext());
                }
            }
        }

        // The dispose message is run directly, not queued, so it reaches the handler after every
        // message the loop already took and before draining.
        eventHandler.onEvent(Message.Factory.dispose(null));
        logger.info("exit " +  getName() + " thread, tasks in queue:" + queue.size());
        // Messages left in the queue are handed to drainQueue rather than run.
        ClientUtils.drainQueue(queue);
    }

    @Override
    public final void send(Message message)
    {
        if (running.get())
        {
            queue.offer(message);
        }
        else
        {
            ClientUtils.release(message.getContext());
        }
    }

    @Override
    public final void shutdown()
    {
        running.set(false);
    }
}
