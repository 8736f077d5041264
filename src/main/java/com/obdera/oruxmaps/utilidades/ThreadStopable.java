/*
 * Thread base with a volatile stop flag that parar sets and subclasses poll.
 */
package com.obdera.oruxmaps.utilidades;

public class ThreadStopable extends Thread {
    protected volatile boolean stopped;

    public void parar() {
        stopped = true;
    }
}
