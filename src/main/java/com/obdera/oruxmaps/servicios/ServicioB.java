package com.obdera.oruxmaps.servicios;

public class ServicioB extends Servicio {
	// Its own instance: the base class field is one for all subclasses.
	private static Servicio yo;

	public ServicioB() {
		yo = this;
	}
	
	@Override
	public void restaura() {
	}
	
	/**
	 * Looked up reflectively by this exact name, so it must stay static and public.
	 */
	public static Servicio getServicio(){
		return yo;
	}

}
