/*
 * Abstract callback handed a bpm value, a time, and bpmMin, bpmMax and bpmMed values.
 */
package com.obdera.oruxmaps.mapas.interfaces;

public abstract class CallMeHeartBeat {
    public abstract void callMe(int bpm, long time,int bpmMin,int bpmMax,int bpmMed);
}
