/*
 * Turns a logging record into one text line: a local-time timestamp, a short level tag and the
 * record's stored message text. ERROR lines add the source class and thread id, then the stack
 * trace if a throwable is attached.
 */
package com.sylador.client;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public final class LogFormatter extends Formatter {

    @Override
    public final String format(LogRecord record) {
        String logLevel;
        // Bands compare integer level values, so CONFIG (700) is below INFO (800) but at least
        // FINE (500) and prints as DEBUG; FINER and FINEST print as TRACE.
        if (record.getLevel().intValue() >= Level.SEVERE.intValue())
        {
            logLevel = "ERROR";
        }
        else if (record.getLevel().intValue() >= Level.WARNING.intValue())
        {
            logLevel = "WARN";
        }
        else if (record.getLevel().intValue() >= Level.INFO.intValue())
        {
            logLevel = "INFO";
        }
        else if (record.getLevel().intValue() >= Level.FINE.intValue())
        {
            logLevel = "DEBUG";
        }
        else
        {
            logLevel = "TRACE";
        }
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(record.getMillis());
        String ret = String.format("[%1$tY-%1$tm-%1$td, %1$tH:%1$tM:%1$tS] [%2$s] %3$s", cal, logLevel, record.getMessage());
        if (!logLevel.equals("ERROR")) {
            return ret + "\n";
        } else {
            ret = ret + " [" + record.getSourceClassName() + ", threadID=" + record.getThreadID() + "]";
            if (record.getThrown() == null) {
                return ret + "\n";
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            PrintWriter pw = new PrintWriter(baos);
            record.getThrown().printStackTrace(pw);
            // PrintWriter buffers its output, so without this flush baos may hold no trace; the
            // printed trace ends with its own line break.
            pw.flush();
            return ret + "\nError exception: " + baos;
        }
    }
}
