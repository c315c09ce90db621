/*
 * Holds a DISCONNECTED or CONNECTED value, starting DISCONNECTED, behind synchronized accessors so
 * threads see each other's updates.
 */
package com.sylador.client;

public final class ConnectionState {

    public enum State {
        DISCONNECTED, CONNECTED
    }

    private State state = State.DISCONNECTED;

    public final synchronized void setState(final State state) {
        this.state = state;
    }

    public final synchronized State getState() {
        return state;
    }
}
