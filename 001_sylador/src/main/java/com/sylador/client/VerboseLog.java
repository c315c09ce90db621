package com.sylador.client;

/**
 * Marker interface for Verbose Log objects.
 */
public interface VerboseLog {

}
