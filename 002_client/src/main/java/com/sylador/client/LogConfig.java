/*
 * Mutable holder for client logging setup: named loggers kept in insertion order, an optional file
 * handler, and a level that starts at INFO.
 */
package com.sylador.client;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.FileHandler;
import java.util.logging.Level;

public final class LogConfig {

    private Map<String, ClientLoggerImpl> handlers = new LinkedHashMap<String, ClientLoggerImpl>();
    private FileHandler fileHandler;
    private Level level = Level.INFO;

    public final Map<String, ClientLoggerImpl> getHandlers()
    {
        // Returns the live map, so callers add or remove loggers on it directly.
        return handlers;
    }

    public final FileHandler getFileHandler()
    {
        return fileHandler;
    }

    public final void setFileHandler(FileHandler fileHandler)
    {
        this.fileHandler = fileHandler;
    }

    public final Level getLevel()
    {
        return level;
    }

    public final void setLevel(Level logLevel)
    {
        this.level = logLevel;
    }
}
