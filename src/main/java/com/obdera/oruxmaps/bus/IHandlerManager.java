/*
 * Empty interface with no methods.
 */
package com.obdera.oruxmaps.bus;

public interface IHandlerManager {

}
