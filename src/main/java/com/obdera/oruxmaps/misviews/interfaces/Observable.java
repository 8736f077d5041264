/*
 * Declares one method that returns a value as text for an integer type code.
 */
package com.obdera.oruxmaps.misviews.interfaces;

public interface Observable {

	String dameValor(int tipo);
}
