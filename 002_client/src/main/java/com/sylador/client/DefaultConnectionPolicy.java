package com.sylador.client;

/**
 * Adds nothing to ConnectionPolicy. Each Connection gets a new instance.
 */
public final class DefaultConnectionPolicy implements ConnectionPolicy {
}
