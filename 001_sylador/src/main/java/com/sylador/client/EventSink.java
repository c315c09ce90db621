/*
 * Callback interface that receives each event as a Message.
 */
package com.sylador.client;

public interface EventSink {
    public void onEvent(Message event);
}
