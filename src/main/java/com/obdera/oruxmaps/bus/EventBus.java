/*
 * Bus contract: subclasses store handlers per Event.Type, and dispatchEvent lets the event call
 * its own handler method, since Event.dispatch is package-private.
 */
package com.obdera.oruxmaps.bus;

public abstract class EventBus {
	public abstract void fireEvent(Event<?> event);

	public abstract <H> void addHandler(Event.Type<H> tipo, H handler);


	public abstract <H> void removeHandler(Event.Type<H> tipo, H handler);

	protected <H> void dispatchEvent(Event<H> evento, H handler) {
		evento.dispatch(handler);
	}
}
