/*
 * Forwards each log call to the wrapped VerboseLogEvents, or drops the call when none was given,
 * as happens with the no-argument constructor.
 */
package com.sylador.client;

import com.sylador.client.utils.VerboseLogEvents;

public final class ForwardingLogEvents implements VerboseLogEvents, VerboseLog {
    private VerboseLogEvents logEvents;

    public ForwardingLogEvents() {
        this(null);
    }

    public ForwardingLogEvents(VerboseLogEvents logEvents) {
        this.logEvents = logEvents;
    }

    @Override
    public final void log(String name, Object value) {
        if (logEvents != null) {
            logEvents.log(name, value);
        }
    }
}
