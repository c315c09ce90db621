/*
 * A single callback through which each ClientCommand is handed to its handler.
 */
package com.sylador.client;

public interface EventHandler {

    void handleEvent(ClientCommand e);

}
