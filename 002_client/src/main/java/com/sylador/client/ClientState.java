/*
 * Holds a client's lifecycle as an int that starts at STATE_NEW, with a synchronized getter and
 * setter so threads such as EventLoop read the latest value. setState stores whatever int it
 * receives.
 */
package com.sylador.client;

public final class ClientState {

    public static final class State {

        public static final int STATE_NEW = 1;

        public static final int STATE_CONNECTING = 2;

        public static final int STATE_RUNNING = 3;

        public static final int STATE_CLOSED = 4;

        private static final int[] VALUES = {
                STATE_NEW,
                STATE_CONNECTING,
                STATE_RUNNING,
                STATE_CLOSED
        };
    }
    
    private int state = State.STATE_NEW;
    
    public final synchronized void setState(final int state) {
        this.state = state;
    }

    public final synchronized int getState() {
        return this.state;
    }
}
