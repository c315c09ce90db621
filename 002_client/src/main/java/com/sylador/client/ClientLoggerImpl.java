/*
 * Hands out cached java.util.logging wrappers per id and class, and routes their output either to
 * java.util.logging handlers or, once android.util.Log is found, to that class through reflection.
 * clientLoggers holds one LogConfig per id with that id's file handler, level and wrappers by
 * class name. getLogger creates wrappers that pick up whatever configuration already exists, and
 * configure later pushes a new level and file handler onto every wrapper already created for the
 * id. Both static methods synchronize on the class.
 */
package com.sylador.client;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class ClientLoggerImpl implements ClientLogger {
    private static final Formatter formatter;
    private static final ConsoleHandler consoleHandler;

    static {
        formatter = new LogFormatter();

        consoleHandler = new ConsoleHandler();
        // The console accepts every level; which records print is decided by each logger's own
        // level.
        consoleHandler.setLevel(Level.ALL);
        consoleHandler.setFilter(null);
        consoleHandler.setFormatter(formatter);
    }

    private static final Map<String, LogConfig> clientLoggers = new HashMap<String, LogConfig>();

    /**
     * Set by configure when android.util.Log can be loaded. Nothing resets it, so it stays true
     * afterwards and switches every wrapper's logging methods to the Android path.
     */
    private static boolean androidLogging = false;

    private final Logger logger;
    private final String name;

    private ClientLoggerImpl(final String id, final String clazzName) {
        // The logger name combines id and class name, so Logger.getLogger returns the same named
        // logger again for the same pair. For example, id "a" and class com.x.Foo give
        // "a.com.x.Foo".
        logger = Logger.getLogger(id + '.' + clazzName);
        name = clazzName;

        // Without this, records would also go to parent handlers, such as the root logger's
        // default console handler, and print twice.
        logger.setUseParentHandlers(false);
        logger.setFilter(null);
        logger.addHandler(consoleHandler);

        final LogConfig clientLogger;
        // If configure already ran for this id, the new logger gets its file handler and level
        // now. Loggers created earlier receive them from configure's loop instead.
        if ((clientLogger = ClientLoggerImpl.clientLoggers.get(id)) != null) {
            final FileHandler fileHandler;
            if ((fileHandler = clientLogger.getFileHandler()) != null) {
                logger.addHandler(fileHandler);
            }

            logger.setLevel(clientLogger.getLevel());
        }
    }

    /**
     * Returns one wrapper per id and class name: the first call creates and caches it, and later
     * calls return the cached one.
     */
    public static synchronized ClientLogger getLogger(final String id, final Class clazz) {
        LogConfig clientLogger;
        if ((clientLogger = clientLoggers.get(id)) == null) {
            clientLogger = new LogConfig();
            clientLoggers.put(id, clientLogger);
        }

        final String clazzName = clazz.getName();
        ClientLoggerImpl logger;
        if ((logger = clientLogger.getHandlers().get(clazzName)) == null) {
            logger = new ClientLoggerImpl(id, clazzName);
            clientLogger.getHandlers().put(clazzName, logger);
        }

        return logger;
    }

    public static synchronized void configure(final String id, final Level level, final File logFile, final int logRotateLimit) throws IOException {
        try {
            androidLogClass = Class.forName("android.util.Log");
            androidLogging = true;
        } catch (Exception ignore) {
        }

        FileHandler fileHandler = null;
        if (!androidLogging) {
            try {
                // Rotates over up to 100 files of at most logRotateLimit bytes each, appending to
                // existing content. The absolute path is used as the FileHandler name pattern.
                fileHandler = new FileHandler(logFile.getAbsolutePath(), logRotateLimit, 100, true);
            } catch (IOException e) {
                throw new IOException("Error while trying to open the log file: " + logFile.getAbsolutePath());
            }

            fileHandler.setLevel(Level.ALL);
            fileHandler.setFilter(null);
            fileHandler.setFormatter(formatter);
        }

        LogConfig clientLogger;
        if ((clientLogger = clientLoggers.get(id)) == null) {
            clientLogger = new LogConfig();
            clientLoggers.put(id, clientLogger);
        }

        // On Android no file handler is opened. The level is stored and applied, but it only
        // changes isTraceEnabled and isDebugEnabled, because the logging methods forward to
        // android.util.Log without checking it.
        if (androidLogging) {
            for (final Map.Entry<String, ClientLoggerImpl> entry : clientLogger.getHandlers().entrySet()) {
                entry.getValue().logger.setLevel(level);
            }

            clientLogger.setLevel(level);
        } else {
            final FileHandler oldFileHandler;
            oldFileHandler = clientLogger.getFileHandler();
            // Stored before the loop so that loggers getLogger creates later pick up the new
            // handler in the constructor.
            clientLogger.setFileHandler(fileHandler);

            for (final Map.Entry<String, ClientLoggerImpl> entry : clientLogger.getHandlers().entrySet()) {
                final ClientLoggerImpl logger;
                logger = entry.getValue();

                if (oldFileHandler != null) {
                    logger.logger.removeHandler(oldFileHandler);
                }
                logger.logger.addHandler(fileHandler);
                logger.logger.setLevel(level);
            }
            // The old handler's file and lock file are closed once no logger writes to it.
            if (oldFileHandler != null) {
                oldFileHandler.close();
            }

            clientLogger.setLevel(level);
        }
    }

    @Override
    public final boolean isTraceEnabled() {
        // Trace maps to FINEST and debug to FINE, matching the levels that trace and debug log at.
        return logger.isLoggable(Level.FINEST);
    }

    @Override
    public final boolean isDebugEnabled() {
        return logger.isLoggable(Level.FINE);
    }

    @Override
    public final void trace(final String msg) {
        if (androidLogging) {
            try {
                // Looks up the static Log.v(String, String) on every call and invokes it with a
                // fixed tag. The receiver passed to invoke is ignored for a static method, and any
                // failure drops the message silently.
                ClientLoggerImpl.androidLogClass.getMethod("v",
                        Class.forName("java.lang.String"), Class.forName("java.lang.String"))
                        .invoke(new Object(), "PushClient-Android", msg);
            } catch (Exception ignore) {
            }
        } else {
            logger.logp(Level.FINEST, name, null, msg);
        }
    }

    @Override
    public final void debug(final String msg) {
        if (androidLogging) {
            try {
                ClientLoggerImpl.androidLogClass.getMethod("d",
                        Class.forName("java.lang.String"), Class.forName("java.lang.String"))
                        .invoke(new Object(), "PushClient-Android", msg);
            } catch (Exception ignore) {
            }
        } else {
            logger.logp(Level.FINE, name, null, msg);
        }
    }

    @Override
    public final void info(final String msg) {
        if (androidLogging) {
            try {
                ClientLoggerImpl.androidLogClass.getMethod("i",
                        Class.forName("java.lang.String"), Class.forName("java.lang.String"))
                        .invoke(new Object(), "PushClient-Android", msg);
            } catch (Exception ignore) {
            }
        } else {
            logger.logp(Level.INFO, name, null, msg);
        }
    }

    @Override
    public final void warn(final String msg) {
        if (androidLogging) {
            try {
                ClientLoggerImpl.androidLogClass.getMethod("w",
                        Class.forName("java.lang.String"), Class.forName("java.lang.String"))
                        .invoke(new Object(), "PushClient-Android", msg);
            } catch (Exception ignore) {
            }
        } else {
            logger.logp(Level.WARNING, name, null, msg);
        }
    }

    @Override
    public final void error(final String msg) {
        if (androidLogging) {
            try {
                ClientLoggerImpl.androidLogClass.getMethod("e",
                        Class.forName("java.lang.String"), Class.forName("java.lang.String"))
                        .invoke(new Object(), "PushClient-Android", msg);
            } catch (Exception ignore) {
            }
        } else {
            logger.logp(Level.SEVERE, name, null, msg);
        }
    }

    // android.util.Log class, used for logging when running on Android
    private static Class androidLogClass;

}
