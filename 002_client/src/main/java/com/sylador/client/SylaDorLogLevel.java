package com.sylador.client;

/**
 * The log level of the SylaDor client.
 */
public enum SylaDorLogLevel {

    /**
     * Ordered from most to least verbose. LogFormatter prints levels under these same names.
     */
    TRACE,
    DEBUG,
    INFO,
    WARN,
    ERROR;
}
