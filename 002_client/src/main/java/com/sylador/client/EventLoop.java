/*
 * Runs a daemon thread that takes ClientCommand objects from a blocking deque and hands each to an
 * EventHandler, while other threads add commands through send (tail) or sendNow (head). Its
 * behaviour follows the shared ClientState. While RUNNING it handles only a server SUBSCRIBE
 * message found at the head, and removes it afterwards; in any other state it polls and handles
 * any command. Once running turns false, it gives the handler a final dispose command and empties
 * the deque.
 */
package com.sylador.client;

import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;

/**
 * Event Loop
 *
 * Takes client commands from a deque and passes them to the event handler.
 *
 */
public final class EventLoop extends Thread implements Channel {

    private final ClientLogger logger;
    private final BlockingDeque<ClientCommand> messageQueue = new LinkedBlockingDeque<>();
    /**
     * Starts true. close, or an InterruptedException while polling, sets it false; after that send
     * and sendNow release commands instead of queuing them, and the loop exits after its current
     * pass.
     */
    private final AtomicBoolean running = new AtomicBoolean(true);
    private final EventHandler eventHandler;
    private final ClientState clientState;

    public EventLoop(final EventHandler eventHandler, final ClientLogger logger, final ClientState clientState) {
        // The name carries the thread id, and daemon status lets the JVM exit without waiting for
        // this loop.
        setName("Loop - " + this.getId());
        setDaemon(true);

        this.eventHandler = eventHandler;
        this.logger = logger;
        this.clientState = clientState;
    }

    /**
     * Takes commands from the deque and passes them to the event handler; while the
     * client state is running, only subscribe frames from the server are handled
     */
    @Override
    public final void run() {

        while (this.running.get()) {

            if (this.clientState.getState() == ClientState.State.STATE_RUNNING) {

                ClientCommand currentTask = null;
                // Peek rather than poll: the head stays in the deque while it is handled, so in
                // RUNNING state any other command at the head stays queued and the loop only
                // sleeps.
                ClientCommand peekedTask = this.messageQueue.peek();
                try {

                    if (peekedTask != null &&
                            peekedTask.getOperation() == ClientCommand.CommandType.SERVER_MESSAGE &&
                            peekedTask.getMessage().getOperation() == Protocol.Operation.SUBSCRIBE) {

                        // The task is handled before it is removed. If handleEvent throws, the
                        // task is removed and its context released all the same.
                        currentTask = peekedTask;
                        this.eventHandler.handleEvent(peekedTask);
                    } else {
                        // Parks for 50 ms (50 * 1000 * 1000 ns) when the head is empty or not a
                        // server subscribe, then re-checks the state and the head.
                        LockSupport.parkNanos(50 * 1000 * 1000);
                    }

                } catch (Exception ex) {
                    handleException(ex, peekedTask);
                } finally {
                    if (currentTask != null) {
                        //only now we consume the task from queue, wherever sendNow has put it
                        this.messageQueue.removeFirstOccurrence(currentTask);
                        ClientUtils.release(currentTask.getContext());
                    }
                }
            } else {
                ClientCommand currentTask = null;
                try {
                    // Waits at most 100 ms, so the loop notices close or a state change even when
                    // no command arrives.
                    if ((currentTask = messageQueue.poll(100, TimeUnit.MILLISECONDS)) != null) {
                        eventHandler.handleEvent(currentTask);
                    }

                } catch (Exception ex) {
                    handleException(ex, currentTask);
                } finally {
                    if (currentTask != null) {
                        ClientUtils.release(currentTask.getContext());
                    }
                }
            }
        }
        // Runs once the loop ends: the handler receives this dispose command with a null context,
        // in addition to any dispose command queued through send.
        eventHandler.handleEvent(ClientCommand.ServerSelector.dispose(null));

        this.logger.info(new StringBuilder()
                .append("exit ").append(this.getName())
                .append(" thread, tasks in queue:").append(this.messageQueue.size()).toString());

        // Commands still queued are discarded without their contexts being passed to release.
        ClientUtils.drain(this.messageQueue);

    }
    
    /**
     * Adds a command at the tail of the queue
     */
    @Override
    public final void send(ClientCommand controlMessage) {
        // A command sent after close is not queued; its context goes to release instead.
        if (this.running.get()) {
            messageQueue.offer(controlMessage);
        } else {
            ClientUtils.release(controlMessage.getContext());
        }
    }

    @Override
    public final void sendNow(ClientCommand controlMessage) {
        if (this.running.get()) {
            messageQueue.addFirst(controlMessage);
        } else {
            ClientUtils.release(controlMessage.getContext());
        }
    }
    
    @Override
    public final void close() {
        this.running.set(false);
    }

    /**
     * An InterruptedException, which can come from the timed poll, stops the loop. Any other
     * exception is logged with the command and the loop goes on. Both cases print the stack trace.
     */
    private void handleException(final Exception exception,
                                 final ClientCommand message) {
        
        if (exception instanceof InterruptedException) {
            this.logger
                    .info(new StringBuilder()
                            .append("Exception: ")
                            .append(InterruptedException.class.getSimpleName())
                            .append(", message:  ").append(exception.getMessage())
                            .append(", ").append("event loop thread interrupted.").toString());

            this.running.set(false);
        } else {
            this.logger
                    .info(new StringBuilder()
                            .append("Exception: ").append(exception.getMessage())
                            .append(", ").append(message).toString());
        }
        
        exception.printStackTrace();
    }
}
