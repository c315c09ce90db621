/*
 * Holds a start and an end int set at construction; no method changes them afterwards.
 */
package com.sylador.client;

public final class Span {

    private int start;
    private int end;

    public Span(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public final int getStart() {
        return start;
    }

    public final int getEnd() {
        return end;
    }
}
