package com.sylador.client;

/**
 * Interface used by the client to transmit the logs to registered <code>SylaDorLogListener</code>.
 * <p>
 * Should be implemented by the users that want to handle the logs, produced by the client.
 * You can define a custom "handler" by customizing the "onLog" method.
 * </p>
 * By default, the logs are printed to System.out.
 */
public interface SylaDorLogListener {

    /**
     * @param log      log message that is redirected to <code>SylaDorLogListener</code>
     * @param logLevel an enum can have one of the following values: DEBUG, TRACE, WARN, ERROR or INFO.
     */
    void onLog(String log, SylaDorLogLevel logLevel);
}
