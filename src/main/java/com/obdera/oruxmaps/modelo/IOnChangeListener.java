/*
 * Callback that receives the changed element of type T from an observable.
 */
package com.obdera.oruxmaps.modelo;

public interface IOnChangeListener<T> {
	void onChange(T elemento);
}
