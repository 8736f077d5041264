/*
 * Common type for parsed server replies; getTipo returns one of the ET_ codes declared here.
 */
package com.obdera.oruxmaps.mapmytracks;

public interface MapMyTracksResponse {
	public final static int ET_START=0;
	public final static int ET_UPDATE=1;
	public final static int ET_STOP=3;
	public final static int ET_ERROR=4;
	public final static int ET_SUCCESS=5;
	
	public int getTipo();

}
