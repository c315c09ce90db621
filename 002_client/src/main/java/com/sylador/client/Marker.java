package com.sylador.client;

/**
 * Marker interface.
 */
public interface Marker {

}
