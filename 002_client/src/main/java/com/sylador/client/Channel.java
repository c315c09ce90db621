/*
 * Declares two ways to pass a ClientCommand on, plus close.
 */
package com.sylador.client;

public interface Channel {

    void send(ClientCommand e);
    void sendNow(ClientCommand e);
    void close();
}
