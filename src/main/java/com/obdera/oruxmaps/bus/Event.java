/*
 * Base for typed events: each event names its Type key and dispatches itself to a handler.
 */
package com.obdera.oruxmaps.bus;

public abstract class Event<H> {

	public static class Type<H> {


		public Type() {
		}
	}

	abstract Type<H> getAssociatedType();

	abstract void dispatch(H handler);

}
