/*
 * Holds a public, non-final static retry default of 7 that any code can overwrite at run time.
 */
package com.sylador.client;

public final class DefaultSettings {

    public static int defaultMaxRetries = 7;
}
