package com.sylador.client;

/**
 * A contract for an object that creates Verbose Logs
 */
public interface VerboseLogProvider {
    /**
     * Creates a VerboseLog object.
     *
     * @return a new VerboseLog object.
     */
    VerboseLog createLog();
}
