/*
 * Logging contract with checks for the trace and info levels, four message methods, and a
 * replaceable listener set together with its level.
 */
package com.sylador.client;

public interface ClientLogger {

    boolean isTraceEnabled();

    boolean isInfoEnabled();

    void trace(String log);

    void info(String log);

    void warn(String log);

    void error(String log);

    void setLogListener(SylaDorLogListener logListener, SylaDorLogLevel logLevel);
}
