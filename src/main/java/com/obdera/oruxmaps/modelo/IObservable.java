/*
 * Lets listeners typed to T subscribe to and unsubscribe from change notifications.
 */
package com.obdera.oruxmaps.modelo;

public interface IObservable<T> {
	void addListener(IOnChangeListener<T> listener);
	void removeListener(IOnChangeListener<T> listener);
}
