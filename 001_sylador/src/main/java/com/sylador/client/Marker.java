/*
 * Empty interface with no members; implementing it adds no methods.
 */
package com.sylador.client;

public interface Marker {}
