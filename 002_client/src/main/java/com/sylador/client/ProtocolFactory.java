/*
 * The factory the Connection is given for obtaining Session objects.
 */
package com.sylador.client;

public interface ProtocolFactory {

    Session createSession();
}
