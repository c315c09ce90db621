/*
 * Callbacks that pass on a received message, or a status with info, along with the caller context.
 */
package com.sylador.client;

public interface Notifier {

    void deliver(SylaDorMessage message, Object ctx);
    void notifyStatus(String status, String info, Object ctx);

}
