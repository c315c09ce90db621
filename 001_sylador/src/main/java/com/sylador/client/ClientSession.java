package com.sylador.client;

public final class ClientSession {

    private String sessionId;
    private boolean syncRequested = false;
    private long syncRequestTime = 0;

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

    public final boolean isSyncRequested() {
        return syncRequested;
    }

    /**
     * syncRequestTime is wall-clock milliseconds while a sync is requested and 0 otherwise, so a 0
     * means no sync is requested.
     */
    public final void setSyncRequested(boolean b) {
        if (b) {
            syncRequestTime = System.currentTimeMillis();
        } else {
            syncRequestTime = 0;
        }
        syncRequested = b;

    }

    public final long getSyncRequestTime() {
        return syncRequestTime;
    }

}
