package com.obdera.oruxmaps.servicios;

public class ServicioB extends Servicio {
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
