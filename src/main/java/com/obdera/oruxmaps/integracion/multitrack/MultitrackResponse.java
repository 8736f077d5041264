/*
 * Holds a parsed multitracking reply's kind, message and optional user data.
 */
package com.obdera.oruxmaps.integracion.multitrack;

public class MultitrackResponse {
	public enum TIPOS {OK, ERROR, USERS};
	public TIPOS tipo;
	public String msg;
	public Object data;
}
