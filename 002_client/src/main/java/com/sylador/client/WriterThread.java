/*
 * Sends queued buffers to a socket on its own daemon thread. Producers call enqueue; the thread
 * takes each buffer, writes its bytes from position to limit, flushes, and releases the buffer's
 * context whether or not the write worked. A write error, an interrupt or shutdown ends the loop.
 */
package com.sylador.client;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public final class WriterThread extends Thread {

    private final OutputStream out;
    /**
     * Unbounded, so offer in enqueue never blocks or refuses for lack of space.
     */
    private final BlockingQueue<ContextualBuffer> messageQueue = new LinkedBlockingQueue<ContextualBuffer>();
    private AtomicBoolean running = new AtomicBoolean(true);

    public WriterThread(Socket socket) throws IOException 
    {
        setName("Writer-" + getId());
        setDaemon(true);
        this.out = socket.getOutputStream();
    }

    @Override
    public final void run() 
    {
        while (running.get() && !Thread.interrupted()) 
        {
            ContextualBuffer msg;
            try 
            {
                // take blocks, so after shutdown the loop only sees the flag once another message
                // arrives or the thread is interrupted.
                msg = messageQueue.take();
            } 
            catch (InterruptedException e) 
            {
                break;
            }
            if (msg != null) 
            {
                try 
                {
                    ResizableBuffer buffer = msg.getBuffer();
                    out.write(buffer.array(), buffer.position(), buffer.limit() - buffer.position());
                    out.flush();
                } 
                catch (IOException e) 
                {
                    break;
                } 
                finally 
                {
                    ClientUtils.release(msg.getContext());
                }
            }
        }
        // Messages still queued when the loop ends are handed to drain, and later ones are released.
        running.set(false);
        ClientUtils.drain(messageQueue);
    }

    public final void enqueue(ContextualBuffer msg) 
    {
        if (running.get()) 
        {
            messageQueue.offer(msg);
        } 
        else 
        {
            // Once stopped, messages are not queued and their context is released right away.
            ClientUtils.release(msg.getContext());
        }
    }

    public final void shutdown() 
    {
        running.set(false);
    }
}
