package com.sylador.client;

public interface SylaDorListener {

    /**
     * The method will be called when a message is received.
     *
     * @param message The message received.
     */
    void onMessage(SylaDorMessage message);

    /**
     * The method will be called with status notifications for a subject.
     *
     * @param subject subject that is affected.
     * @param status  the status for the subject.
     */
    void onStatus(String subject, String status);
}
