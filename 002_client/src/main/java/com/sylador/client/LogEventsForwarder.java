package com.sylador.client;

/**
 * Encapsulation of a SylaDorLogEvents Object and its forwarding
 * 
 */
public final class LogEventsForwarder implements SylaDorLogEvents, Session {
	/**
	 * May be null, in which case log events are dropped.
	 */
	private SylaDorLogEvents logEvents;

	/**
	 * Instantiation without an original SylaDorLogEvents Object
	 */
	public LogEventsForwarder() {
		this(null);
	}

	/**
	 * Instantiation with original SylaDorLogEvents Object
	 * 
	 * @param logEvents
	 *            the original SylaDorLogEvents Object
	 */
	public LogEventsForwarder(SylaDorLogEvents logEvents) {
		this.logEvents = logEvents;
	}

	@Override
	public final void log(String logType, Object info) {
		// Forwards only when a delegate was given. Otherwise the call does nothing.
		if (logEvents != null)
			logEvents.log(logType, info);
	}
}
