package com.obdera.oruxmaps.servicios;

public class ServicioA extends Servicio {
	// Its own instance: the base class field is one for all subclasses.
	private static Servicio yo;

	public ServicioA(){
		super();
		yo = this;
	}
	
	@Override
	public void restaura() {
	}
	
	/**
	 * Found by name through reflection in GestorServicios; returns null until a constructor has
	 * run, and restore then only logs.
	 */
	public static Servicio getServicio(){
		return yo;
	}

}
