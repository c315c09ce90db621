/*
 * Logger that passes every message to a SylaDorLogListener. By default that listener prints to
 * System.out. It also keeps a threshold level, and only the two is…Enabled checks read that level.
 * setLogListener replaces the listener and the level together. One shared INSTANCE is exposed.
 */
package com.sylador.client;

import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public final class DefaultLogger implements ClientLogger {

    private SylaDorLogLevel logLevel = SylaDorLogLevel.INFO;

    private SylaDorLogListener logListener;

    {
        // The default listener formats every record at INFO, whatever level it receives. It uses
        // print, so any line break comes from the formatter.
        logListener = new SylaDorLogListener() {
            private Formatter formatter = new LogFormatter();

            @Override public final void onLog(String log, SylaDorLogLevel level) {
                System.out.print(formatter.format(new LogRecord(Level.INFO, log)));
            }
        };
    }

    @Override
    public final void setLogListener(SylaDorLogListener logListener, SylaDorLogLevel logLevel) {
        this.logListener = logListener;
        this.logLevel = logLevel;
    }

    @Override public final boolean isInfoEnabled() {
        // Compares declaration order: ERROR=0, WARN=1, INFO=2, DEBUG=3, TRACE=4. With the
        // threshold at INFO this returns true and isTraceEnabled returns false.
        return logLevel.ordinal() >= SylaDorLogLevel.INFO.ordinal();
    }

    @Override public final boolean isTraceEnabled() {
        return logLevel.ordinal() >= SylaDorLogLevel.TRACE.ordinal();
    }

    @Override
    public final void error(String log) {
        // Forwards regardless of the threshold, and so do warn, info and trace.
        logListener.onLog(log, SylaDorLogLevel.ERROR);
    }

    @Override
    public final void warn(String log) {
        logListener.onLog(log, SylaDorLogLevel.WARN);
    }

    @Override
    public final void info(String log) {
        logListener.onLog(log, SylaDorLogLevel.INFO);
    }

    @Override
    public final void trace(String log) {
        logListener.onLog(log, SylaDorLogLevel.TRACE);
    }

    public static final DefaultLogger INSTANCE = new DefaultLogger();
}
