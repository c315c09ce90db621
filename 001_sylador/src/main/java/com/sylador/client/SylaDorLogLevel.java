package com.sylador.client;

/**
 * The SylaDorLogLevel parameter will be used by the client to transmit the logs to registered <code>SylaDorLogListener</code>.
 *
 * @see SylaDorLogListener#onLog
 */
public enum SylaDorLogLevel {
    ERROR,
    WARN,
    INFO,
    DEBUG,
    TRACE
}
