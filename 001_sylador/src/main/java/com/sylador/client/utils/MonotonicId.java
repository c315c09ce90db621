package com.sylador.client.utils;

/**
 * Interface for implementing a monotonic connection ID.
 */
public interface MonotonicId {

    /*
        Get an ID which is monotonically increasing, meaning that the same ID is not
        produced twice, neither at the same time nor over time.
     */
    int get();

}
