/*
 * Holds a server connection's session id and whether it is active, with the time it became active.
 */
package com.sylador.client;

public final class ServerSession {

    private final String id;
    private String sessionId;
    private boolean active = false;
    private long activeSince = 0;
    private String metaSubject;

    public ServerSession(String id, String metaSubject)
    {
        this.id = id;
        this.metaSubject = metaSubject;
    }

    public final String getSessionId()
    {
        return sessionId;
    }

    public final void setSessionId(String sessionId)
    {
        this.sessionId = sessionId;
    }

    public final boolean isActive()
    {
        return active;
    }

    /**
     * Each call with true restamps activeSince, even if already active; false resets it to 0, so
     * getActiveSince reads 0 while inactive.
     */
    public final void setActive(boolean active)
    {
        if (active)
        {
            activeSince = System.currentTimeMillis();
        }
        else
        {
            activeSince = 0;
        }
        this.active = active;
    }

    public final long getActiveSince()
    {
        return activeSince;
    }
}
