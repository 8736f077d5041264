/*
 * Response holding a type code and an optional message; toString gives the message, or an empty
 * string when there is none.
 */
package com.obdera.oruxmaps.mapmytracks;

public class MapMyTracksGeneric implements MapMyTracksResponse {
	public int tipo;
	public String msg;
	public int getTipo() {
		return tipo;
	}
	public void setTipo(int tipo) {
		this.tipo = tipo;
	}
	@Override
	public String toString() {
		if (msg==null) return "";
		else return msg;
	}

}
