package com.obdera.oruxmaps.servicios;

import com.obdera.oruxmaps.Aplicacion;

public abstract class Servicio {
	
	/**
	 * One field for all subclasses: a subclass that returns its instance from getServicio declares
	 * its own yo, as the last subclass built would otherwise be returned for every class.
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
