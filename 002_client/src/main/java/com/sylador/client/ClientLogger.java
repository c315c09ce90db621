/*
 * Logging contract with five message levels, plus checks for whether trace and debug output is on.
 */
package com.sylador.client;

public interface ClientLogger {

    boolean isTraceEnabled();
    
    boolean isDebugEnabled();

    void trace(String message);

    void debug(String message);

    void info(String message);

    void warn(String message);

    void error(String message);
}
