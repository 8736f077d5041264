/*
 * Tracks active Servicio instances in memory and mirrors their class names as a comma-separated
 * list under serviciosActivos in the estadoAplicacion preferences. Registering appends a name and
 * removing filters it out, and each commits the change at once. Restoring reads the list back,
 * looks each class up by name and takes its instance from a static getServicio method. All three
 * methods are synchronized on the manager and share the servicios list.
 */
package com.obdera.oruxmaps.servicios;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;

import com.obdera.oruxmaps.Aplicacion;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class GestorServicios {
	private static final String TAG = "oruxmaps -->" + GestorServicios.class.getSimpleName();
	private static final String SERVICIOS_ACTIVOS = "serviciosActivos";
	private List<Servicio> servicios = new ArrayList<Servicio>();
	
	/**
	 * Only fills the in-memory list and writes nothing; a restored instance later passed to
	 * registrarServicio is seen as present and skipped.
	 */
	public synchronized void restauraServicios(){
		String _serviciosActivos = Aplicacion.instance.getSharedPreferences("estadoAplicacion", Context.MODE_PRIVATE)
				.getString(SERVICIOS_ACTIVOS, "");
		if (_serviciosActivos.length()>0){
			for (String _serv : _serviciosActivos.split(",")){
				try{
					// each service class exposes a static getServicio() returning its instance
					Class<?> cl = Class.forName(_serv);
					Method metodo = cl.getDeclaredMethod("getServicio");
					Servicio servicio = (Servicio)metodo.invoke(null, (Object[])null);
					servicio.restaura();
					if (!servicios.contains(servicio)) servicios.add(servicio);
				}catch(Exception exc){
					// Any failing name is logged and skipped, including a class whose getServicio
					// returns null, where the restaura call throws.
					Log.e(TAG, "Servicio no existe");
				}
			}
		}
	}
	
	public synchronized void registrarServicio(Servicio _servicio) {
		if (_servicio != null && !servicios.contains(_servicio)){
			servicios.add(_servicio);	
			SharedPreferences sp = Aplicacion.instance.getSharedPreferences("estadoAplicacion", Context.MODE_PRIVATE);
			String serviciosActivos = sp.getString(SERVICIOS_ACTIVOS, "");
			Editor ed = sp.edit();
			// Example: a stored "" becomes "a.B", and a stored "a.B" becomes "a.B,c.D".
			if (serviciosActivos.length()>0)
				serviciosActivos += "," + _servicio.getClass().getName();
			else 
				serviciosActivos = _servicio.getClass().getName();
			ed.putString(SERVICIOS_ACTIVOS, serviciosActivos);
			ed.commit();

		}
	}

	public synchronized void eliminarServicio(Servicio _servicio) {
		if (_servicio!=null){
			if (servicios.remove(_servicio)){
				SharedPreferences _sp = Aplicacion.instance.getSharedPreferences("estadoAplicacion", Context.MODE_PRIVATE);
				String _serviciosActivos = _sp.getString(SERVICIOS_ACTIVOS, "");
				String _servicioNombre = _servicio.getClass().getName();
				// Example: removing x.A from "x.A,x.B" builds "x.B," and the trailing comma is
				// then dropped, leaving "x.B"; every entry equal to the name is left out.
				if (_serviciosActivos.length()>0){
					Editor _ed = _sp.edit();
					String[] _servicios = _serviciosActivos.split(",");
					StringBuilder _sb = new StringBuilder();
					for (String _serv : _servicios){
						if (!_serv.equals(_servicioNombre))
							_sb.append(_serv).append(",");
					}
					if (_sb.length()>0)
						_sb.deleteCharAt(_sb.length()-1);
					_ed.putString(SERVICIOS_ACTIVOS,_sb.toString());
					_ed.commit();
				}
			}
		}
	}
	
}
