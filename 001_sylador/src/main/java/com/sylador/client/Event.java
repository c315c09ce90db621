/*
 * Carries one notification in public, mutable fields. STATUS events use status and info, and
 * MESSAGE events use message; the constructor used leaves the other fields null, and context
 * travels with either kind.
 */
package com.sylador.client;

public final class Event {

    public enum EventType {
        STATUS, MESSAGE
    }

    public EventType type;

    public String status;
    public String info;
    public SylaDorMessage message;
    public Object context;

    public Event(EventType type, String status, String info, Object context) {
        this.type = type;
        this.status = status;
        this.info = info;
        this.context = context;
    }

    public Event(EventType type, SylaDorMessage message, Object context) {
        this.type = type;
        this.message = message;
        this.context = context;
    }
}
