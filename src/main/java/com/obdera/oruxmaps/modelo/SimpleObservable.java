/*
 * Holds change listeners, ignoring duplicates by equals, and calls each one with a changed element
 * while holding a lock on the list.
 */
package com.obdera.oruxmaps.modelo;

import java.util.ArrayList;
import java.util.List;

public class SimpleObservable<T> implements IObservable<T>{
	protected List<IOnChangeListener<T>> listeners = new ArrayList<IOnChangeListener<T>>();
	@Override
	public void addListener(IOnChangeListener<T> listener) {
		synchronized (listeners) {
			if (!listeners.contains(listener))
				listeners.add(listener);	
		}
	}

	@Override
	public void removeListener(IOnChangeListener<T> listener) {
		synchronized (listeners) {
			listeners.remove(listener);		
		}
	}
	
	protected void notifyObservers(T elemento) {
		synchronized (listeners) {
			// A copy is iterated, so onChange may add or remove listeners without disturbing this
			// loop.
			for (IOnChangeListener<T> l : new ArrayList<IOnChangeListener<T>>(listeners)) 
				l.onChange(elemento);
		}
	}
}
