package com.sylador.client;

public final class ClientSession {

    private String sessionId;
    private boolean connected = false;
    private long connectTime = 0;

    /**
     * Both arguments are ignored, and sessionId stays null until setSessionId is called.
     */
    public ClientSession(String serverId, String serverMetaSubject) {
    }

    public final String getSessionId() {
        return sessionId;
    }

    public final void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public final boolean isConnected() {
        return connected;
    }

    /**
     * connectTime is wall-clock milliseconds while connected and 0 otherwise, so a 0 means not
     * connected.
     */
    public final void setConnected(boolean b) {
        if (b) {
            connectTime = System.currentTimeMillis();
        } else {
            connectTime = 0;
        }
        connected = b;

    }

    public final long getConnectTime() {
        return connectTime;
    }

}
