package com.obdera.oruxmaps.servicios;

import com.obdera.oruxmaps.Aplicacion;

public abstract class Servicio {
	
	/**
	 * Subclasses set this in their constructors and return it from getServicio.
	 */
	protected static Servicio yo;
	
	protected Servicio(){
	}
	
	protected void registra(){
		Aplicacion.instance.getGestorServicios().registrarServicio(this);
	}
	
	protected void desregistra(){
		Aplicacion.instance.getGestorServicios().eliminarServicio(this);
	}
	
	/**
	 * Called by GestorServicios.restauraServicios before the service is registered again.
	 */
	public abstract void restaura();
}
