/*
 * Start reply: it always reports ET_START and carries the activity id, which stays -1 until
 * assigned.
 */
package com.obdera.oruxmaps.mapmytracks;

public class MapMyTracksStart implements MapMyTracksResponse {
	public long id=-1;
	public int getTipo() {
		
		return MapMyTracksResponse.ET_START;
	}
	@Override
	public String toString() {
		
		return id+"";
	}

}
