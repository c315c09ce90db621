package com.sylador.client;

/**
 * Defines an interface to log the SylaDor client events from a specific session.
 */
public interface Session {
}
