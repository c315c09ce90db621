package com.sylador.client;

/**
 * Adds nothing to Marker. Each Connection gets a new instance.
 */
public final class DefaultConnectionPolicy implements Marker {
}
