/*
 * Keeps the app-wide list of installed maps and a folder tree of them, both held in static fields
 * that every caller shares. The list comes either from the map database or from a scan of the maps
 * directory for folders holding an otrk2.xml calibration file. The scan also rewrites the
 * database. Both paths then sort the list and rebuild the tree: first folder nodes from the disk,
 * then each map hung under its folder path. Deactivating or activating a folder node updates the
 * stored set of inactive directories, the list and the tree. Location queries pick maps or layers
 * covering a point, and they return nothing while isInit is false during a reload.
 */
package com.obdera.oruxmaps.mapas;

import android.util.Log;

import com.obdera.oruxmaps.actividades.AppStatus;
import com.obdera.oruxmaps.utilidades.MapaReader;
import com.obdera.oruxmaps.utilidades.MapasDBAdapter;
import unnamed.TreeNode;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

public class MapasManager {
	
	private MapasManager(){
		
	}
	
	
	/**
	 * Built lazily by mapasTree() and replaced whole on each reload. The root's description is the
	 * maps directory path. Map nodes carry their MapaRaiz as value; folder nodes carry null.
	 */
	private static TreeNode<MapaRaiz> mapasTree=null;
	
	/**
	 * Loading from the database also rebuilds the tree, so a first call here costs a full reload.
	 */
	public static TreeNode<MapaRaiz> mapasTree(){
		if(mapasTree==null)
			reiniciaMapasDesdeBaseDatos();
		return mapasTree;
	}
	private static boolean isInit = false;     //para que no se consulte mientras se inicia
	public static boolean isInit(){	
		return isInit;
	}
	/**
	 * Reloads assign a new list, so a reference kept from before a reload goes stale.
	 * desactivaNodo and activaNodo instead change this list in place.
	 */
	private static ArrayList<MapaRaiz> mapas=null;

	/**
	 * Matches any file name ending in otrk2.xml. A folder that directly holds such a file is
	 * treated as one map folder.
	 */
	private static FilenameFilter filterOtrk2 = new FilenameFilter(){
		public boolean accept(File dir, String name) {
			return (name.endsWith("otrk2.xml"));
		}
	};

	public static FileFilter filterDir = new FileFilter() {
		public boolean accept(File pathname) {
			if (pathname.isDirectory()==true ) {
				return true;
			}
			return false;
		}
	};

	public static ArrayList<MapaRaiz> mapas() {
		if(mapas==null)
			return reiniciaMapasDesdeBaseDatos();
		else
			return mapas;
	}
	
	
	/**
	 * Used only by mapaAqui. Each method that assigns it does so before isInit turns true, so
	 * mapaAqui never reads it while it is null.
	 */
	private static Collator coll;

	
	public static synchronized ArrayList<MapaRaiz> reiniciaMapasDesdeBaseDatos() {
		MapasDBAdapter db = new MapasDBAdapter(AppStatus.getInstance());
		coll = Collator.getInstance();
        coll.setStrength(Collator.PRIMARY);    //acentos y mayus-minusculas
        coll.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
		// Queries return empty results or null from here until the rebuild below finishes.
		isInit = false;
		mapas = new ArrayList<MapaRaiz>();
		try{		
			db.open();			
			db.getAllMapas(mapas);
			for (MapaRaiz mapa:mapas)
				mapa.initTranslator(false);
			db.close();
		}
		catch(Exception e){
			// A database failure keeps whatever was read so far; sorting and tree building still
			// run on it.
			Log.e("oruxmpas-->","error leyendo mapas db.sqlite");
		}		
		ordenaMapas();
		// Reads the inactive directories through this same adapter again.
		reconstruyeArbol(db);
		isInit = true;			
		return mapas;		
	}

	/**
	 * Declares Exception, but database errors are caught and logged inside. Every map gets a fresh
	 * id from insertMap after removeAllMap empties the table.
	 */
	public static synchronized void reiniciaMapasDesdeDirectorioMapas() throws Exception{	
	    
		AppStatus aps=AppStatus.getInstance();
		isInit = false;
		mapas = new ArrayList<MapaRaiz>();
        coll = Collator.getInstance();
        coll.setStrength(Collator.PRIMARY);    //acentos y mayus-minusculas
        coll.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
		
		//quito todos
        MapasDBAdapter db = new MapasDBAdapter(aps);
		HashSet<String> inactivos = new HashSet<String>(0);
		try{
			db.open();
			// Directories listed here are skipped by the scan, together with everything below
			// them.
			inactivos = db.getDirInactivos();			
			File all = new File(aps.directorioMapas);
			if(all.exists() && all.isDirectory()){
				try  {
					// Errors such as a stack overflow from very deep folders are swallowed,
					// keeping the maps found before it.
					extraeMapasDirectorio(mapas, all, inactivos, true);
				}
				catch (java.lang.Error e) {}
			}
				// Also runs when the maps directory is missing, in which case the table ends up
				// empty.
				db.removeAllMap();
			for(MapaRaiz mapa: mapas)
				mapa.id = db.insertMap(mapa);
			db.close();
		}
		catch(Exception e){
			Log.e("oruxmpas-->","error leyendo mapas db.sqlite");
		}
		ordenaMapas();
		reconstruyeArbol(db);
		isInit = true;
	}
	
	
/**
 * Builds a fresh tree in two passes: folders read from the disk, then every map attached under its
 * folder path.
 */
private static void reconstruyeArbol(MapasDBAdapter db){
	String dirmaps = AppStatus.getInstance().directorioMapas;
    // The root has no parent and no value. Its description, the maps directory, is the prefix that
    // selects every map in the second pass.
    mapasTree = new TreeNode<MapaRaiz>(null,new ArrayList<>(),"raiz",null,dirmaps);
    //leer de la BD todos los inactivos
    HashSet<String> inactivos = new HashSet<String>(0);
    try{
		db.open();
		inactivos = db.getDirInactivos();
    }
	catch(Exception e){
		Log.e("oruxmpas-->","error leyendo mapas db.sqlite");
	}
	finally{
		db.close();
	}
    try  {
    	// Starts at level 0, so top-level folders get depth 0.
    	creaEstructuraArbol(mapasTree, new File(dirmaps), 0,inactivos);
    }
	catch (java.lang.Error e){
    	Log.e("oruxmaps-->","arbol demasiodo profundo");
	}
    reconstruyeArbol(mapasTree);
}
	
/**
 * Attaches each map whose dirMap starts with this node's path, walking or creating folder nodes
 * from the root one path segment at a time. For example, with maps directory "/m/" and dirMap
 * "/m/a/b/", the remainder "a/b/" splits into "a" and "b". Only "a" is walked, because the last
 * segment is the map's own folder, which becomes the map node named by mapName.
 */
private static void reconstruyeArbol(TreeNode<MapaRaiz> child){    
    String dirmaps = AppStatus.getInstance().directorioMapas;
    String prefijo = child.getDescription();
    // The added separator keeps a node for "/m/a" from also claiming maps under "/m/ab/".
    if(!prefijo.endsWith(File.separator))
    	prefijo = prefijo + File.separator;
	for(MapaRaiz mr: mapas){
		if(mr.dirMap.startsWith(prefijo)){
			TreeNode<MapaRaiz> mapNode = new TreeNode<MapaRaiz>(null,new ArrayList<>(0),mr.mapName,mr,mr.dirMap);
			String temp =new String(mr.dirMap).replace(dirmaps, "");
			// split takes a regular expression and drops trailing empty strings, so the trailing
			// separator of dirMap adds no extra segment.
			String dirs[] = temp.split(File.separator);
			TreeNode<MapaRaiz> tempNode = mapasTree;
			for(int i=0;i<dirs.length-1;i++){
				boolean encontrado=false;
				for(TreeNode<MapaRaiz> childNode: tempNode.getChildren())
					if(childNode.getName().equals(dirs[i])){
						tempNode = childNode;
						encontrado=true;
						break;
					}
				if(!encontrado){  //lo creo
					TreeNode<MapaRaiz> folderNode = new TreeNode<MapaRaiz>(tempNode,new ArrayList<>(),dirs[i],null,tempNode.getDescription()+File.separator+dirs[i]);
					tempNode.getChildren().add(folderNode);
					tempNode = folderNode;
				}
			}
			// The map node sits one level below its folder and inherits that folder's inactive
			// flag.
			mapNode.parent = tempNode;
			mapNode.setDepth(tempNode.getDepth()+1);
			mapNode.setInactivo(tempNode.isInactivo());			
			tempNode.getChildren().add(mapNode);
		}
	}   
}	
	
	/**
	 * Sorts by lowercase name. A null map or name sorts before any named map.
	 */
	private static  synchronized void ordenaMapas(){
		if(mapas!=null)
			Collections.sort(mapas,new Comparator<MapaRaiz>(){
				public int compare(MapaRaiz object1, MapaRaiz object2) {
					boolean sin1 = object1==null || object1.mapName==null;
					boolean sin2 = object2==null || object2.mapName==null;
					if(sin1 || sin2)
						return sin1 == sin2 ? 0 : (sin1 ? -1 : 1);
					return object1.mapName.toLowerCase().compareTo(object2.mapName.toLowerCase());
				}
				
			});	
	}

	
	
	/**
	 * Recursively adds a node for each subfolder that is not itself a map folder. A folder is
	 * inactive when its path is stored as inactive or its parent is, so one stored path covers a
	 * whole subtree.
	 */
	private static void creaEstructuraArbol(TreeNode<MapaRaiz> nodo,File root, int nivel,HashSet<String> inactivos) {
		// Map nodes are leaves, so nothing below them is listed.
		if(nodo.getValue()!=null)
			return;
		File [] files =root.listFiles(MapasManager.filterDir);
		// listFiles gives null for unreadable paths or non-directories.
		if(files==null)
			return;
		for(File f: files){
			if(isMap( f))   //  se pierde el nodo-hijo porque es un mapa
				continue;
			String path = f.getAbsolutePath();
			TreeNode<MapaRaiz> folderNode= new TreeNode<MapaRaiz>(nodo,new ArrayList<>(),f.getName(),null,path);
			folderNode.parent = nodo;
			folderNode.setDepth(nivel);
			nodo.getChildren().add(folderNode);
			if(inactivos.contains(path) || nodo.isInactivo())
				folderNode.setInactivo(true);
			creaEstructuraArbol(folderNode,f,nivel+1,inactivos);
		}
	}

	//si tiene primera rama entonces ya aprovecho y lo actualizo en la base de datos
	public static synchronized void desactivaNodo(TreeNode<MapaRaiz> nodo, boolean primera){
		if(nodo==null)
			return;
		nodo.setInactivo(true);
		// Only the first call stores the path. Descendants recurse with primera false, so the
		// database keeps only the top path, and subfolders become inactive again through
		// inheritance in creaEstructuraArbol.
		if(primera){
			MapasDBAdapter db = new MapasDBAdapter(AppStatus.getInstance()); 
			try{
				db.open();
				db.anyadeDirInactivo(nodo.getDescription());		
				db.close();
			}
			catch(Exception e){
				Log.e("oruxmpas-->","error leyendo mapas db.sqlite");
			}
		}
		// Map children are collected and removed after the loop, because removing from the list
		// being iterated would throw ConcurrentModificationException. Folder children stay in the
		// tree, marked inactive.
		ArrayList<TreeNode<MapaRaiz>> aBorrar = new ArrayList<TreeNode<MapaRaiz>>();
		for(TreeNode<MapaRaiz> child: nodo.getChildren()){
			desactivaNodo(child, false);
			if(child.getValue()!=null){
				// Maps under a deactivated folder leave the shared list, so location queries stop
				// returning them.
				mapas.remove(child.getValue());
				aBorrar.add(child);
			}
		}	
		nodo.getChildren().removeAll(aBorrar);
	}

		
	/**
	 * Re-enables one folder: removes its path from the stored inactive set, adds the maps found
	 * under it to the list and the database, and attaches them under the node. Subfolder nodes
	 * keep their own inactive flags.
	 */
	public static synchronized void activaNodo(TreeNode<MapaRaiz> nodo){
		if(nodo==null)
			return;
		isInit = false;
		MapasDBAdapter db = new MapasDBAdapter(AppStatus.getInstance()); 
		nodo.setInactivo(false);
		try{
			db.open();
			db.eliminaDirInactivo(nodo.getDescription());		
			db.close();
		}
		catch(Exception e){
			Log.e("oruxmpas-->","error leyendo mapas db.sqlite");
		}
		coll = Collator.getInstance();
        coll.setStrength(Collator.PRIMARY);    //acentos y mayus-minusculas
        coll.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
		File dir = new File(nodo.getDescription());
		if(dir.exists() && dir.isDirectory()){
			ArrayList<MapaRaiz> res = new ArrayList<MapaRaiz>();
			// Non-recursive with an empty skip set: every direct subfolder holding a calibration
			// file is taken, but map folders deeper down are not found.
			extraeMapasDirectorio(res, dir,new HashSet<String>(0), false);
			mapas.addAll(res);
			//meter en la bases estos mapas nuevos
			try{
				db.open();
				for(MapaRaiz mapa:res)
					mapa.id = db.insertMap(mapa);
				db.close();
			}
			catch(Exception e){
				Log.e("oruxmpas-->","error leyendo mapas db.sqlite");
			}
		}
		ordenaMapas();
		// Only maps under this node's path are attached, so the rest of the tree stays as it is.
		reconstruyeArbol(nodo);
		isInit = true;
	}
	
	/**
	 * Non-directories give null from listFiles and count as not a map.
	 */
	private static boolean isMap( File f){
		File[] nombres = f.listFiles(MapasManager.filterOtrk2);
		if(nombres==null || nombres.length == 0 )
			return false;
		return true;
	}
	
	//busca otrk2.xml en los subdirectorios; si no lo hay y es recursivo, baja a ese subdirectorio
	private static void extraeMapasDirectorio(ArrayList<MapaRaiz> res, File dir, HashSet<String> inactivos, boolean recursivo) {
		if (dir == null || !dir.isDirectory()) return;		
		int j;
		File[] children = dir.listFiles();
		int cont = (children!=null)?children.length : 0;
		for (j = 0; j < cont; j++) {			
			if (children[j].isDirectory() && !inactivos.contains(children[j].getAbsolutePath())) {
				File[] calibrationFiles = children[j].listFiles(MapasManager.filterOtrk2);
				// Only the first calibration file is read, and a map folder is never searched
				// deeper.
				if (calibrationFiles != null && calibrationFiles.length > 0) {
					MapaRaiz mc=null;
					try {
						mc = MapaReader.extrae(calibrationFiles[0]);
						// dirMap always ends with a separator here; reconstruyeArbol relies on
						// that for prefix matching and path splitting.
						mc.dirMap=new String(children[j].getPath()+File.separator);
					} catch(Exception e){
						Log.e("oruxmaps-->","error leyendo mapa:"+calibrationFiles[0]);
					}
					// Unreadable files and maps without layers are dropped, so every scanned map
					// has at least one layer for the queries that index capasMapa.
					if (mc==null || mc.capasMapa==null || mc.capasMapa.length==0)
						continue;
					res.add(mc);
					mc.initTranslator(false);
				}
				else if(recursivo)
					extraeMapasDirectorio(res, children[j],inactivos,true);
			}
		}
		return;
	}


	/**
	 * Only the first layer's bounds decide whether a map covers the point. Note that the
	 * parameters come longitude first, while dentroMapa takes latitude first.
	 */
	public static ArrayList<MapaRaiz>   mapasAqui(double longitude, double latitude ){
		ArrayList<MapaRaiz> result = new ArrayList<MapaRaiz>();
		if (isInit)
			for(MapaRaiz mapa: mapas )
				if(mapa.capasMapa[0].dentroMapa(latitude,longitude))
					result.add(mapa);				
		return result;
	}
	
	public static ArrayList<MapaRaiz>   mapasAquiNoActual(double longitude, double latitude, MapaRaiz actual){
		ArrayList<MapaRaiz>  result   =mapasAqui(longitude,latitude);
		if (result.contains(actual))
			result.remove(actual);
		return result;
	}

	/**
	 * Keeps the candidate maps whose covering layer is nearest to level, with ties kept once each.
	 * For example, at level 12 a map A with layers 10 and 14 sets cent to 2 and is kept once; a
	 * map B with layer 13 then clears the list and leaves only B.
	 */
	public static ArrayList<MapaRaiz>   mejorMapaAquiNoActual(double longitude, double latitude, MapaRaiz actual,int level){
		ArrayList<MapaRaiz> candidates   =mapasAquiNoActual(longitude,latitude,actual);
		ArrayList<MapaRaiz> result = new ArrayList<MapaRaiz>();
		int cent=Integer.MAX_VALUE;
		for(MapaRaiz m: candidates){
			for(Mapa mp :m.capasMapa)
				if(Math.abs(level-mp.nivelCapa)<=cent && mp.dentroMapa(latitude,longitude))
					if(Math.abs(level-mp.nivelCapa)==cent){
						if(!result.contains(m))
							result.add(m);
					}
					else{
						cent=Math.abs(level-mp.nivelCapa);
						result.clear();
						result.add(m);
					}
		}
		return result;
	}
	
	/**
	 * Returns the first map in sorted order whose folder path or name matches the text under coll,
	 * ignoring case and accents. Returns null if nothing matches or a reload is running.
	 */
	public static MapaRaiz mapaAqui(String pathMapa){
		if (isInit)
			for(int i=0,cont=mapas.size(); i<cont;i++)
				if( coll.compare(mapas.get(i).dirMap,pathMapa)==0
				|| coll.compare(mapas.get(i).mapName,pathMapa)==0
				)
					return mapas.get(i);		
		return null;
	}

	//metodos para capas
	public static ArrayList<MapaRaiz>  mapaAquiCapasNoActualDown(double longitude, double latitude, MapaRaiz actual){
		ArrayList<MapaRaiz> result = new ArrayList<MapaRaiz>();
		// Looks for the nearest level above actual's top layer; actual must be non-null with at
		// least one layer. For example, with actual's top level 14, a map with layers 12, 15 and
		// 16 covering the point sets cent to 15, 16 is ignored as above cent, and another map
		// reaching 15 is added beside it.
		int cent=Integer.MAX_VALUE;
		int maxLevelActual=actual.capasMapa.length-1;
		if (isInit)
			for(MapaRaiz mapa: mapas ){
				int maxCapa = mapa.capasMapa.length-1;
				if(mapa.tieneCapas
						&& mapa.capasMapa[maxCapa].nivelCapa>actual.capasMapa[maxLevelActual].nivelCapa
						&& mapa!=actual 
						&& mapa.capasMapa[0].dentroMapa(latitude,longitude)) {
					for(Mapa m: mapa.capasMapa)
						if(m.nivelCapa>actual.capasMapa[maxLevelActual].nivelCapa
								&& m.nivelCapa<=cent && m.dentroMapa(latitude,longitude))
							if(m.nivelCapa==cent)
								result.add(mapa);
							else{
								result.clear();
								result.add(mapa);
								cent=m.nivelCapa;
							}	
				}
			}
			
		return result;
	}
	
	public static ArrayList<MapaRaiz>  mapaAquiCapasNoActualUp(double longitude, double latitude, MapaRaiz actual){
		ArrayList<MapaRaiz> result = new ArrayList<MapaRaiz>();
		// Mirror of the downward search: it picks the highest level below actual's lowest layer.
		// With actual's lowest level 10, a map with layers 6 and 8 covering the point ends with
		// cent 8. Since cent starts at 0, negative levels are never chosen.
		int cent=0;
		if (isInit)
			for(MapaRaiz mapa: mapas )
				if(mapa.tieneCapas
						&& mapa.capasMapa[0].nivelCapa<actual.capasMapa[0].nivelCapa
						&& mapa!=actual 
						&& mapa.capasMapa[0].dentroMapa(latitude,longitude))					
					for(Mapa m: mapa.capasMapa)
						if(m.nivelCapa<actual.capasMapa[0].nivelCapa
								&& m.nivelCapa>=cent && m.dentroMapa(latitude,longitude))
							if(m.nivelCapa==cent)
								result.add(mapa);
							else{
								result.clear();
								result.add(mapa);
								cent=m.nivelCapa;
							}	
		return result;
	}

	/**
	 * Compares only each map's last layer and keeps the covering one with the smallest getEscala.
	 * On a tie, the strict comparison keeps the earliest map in sorted order.
	 */
	public static MapaRaiz mapaAquiMejor(double longitude, double latitude) {
		double cent=Double.MAX_VALUE;  //escala minima
		MapaRaiz result=null;
		if (isInit)
			for(MapaRaiz mapa: mapas ){
				int maxCapa = mapa.capasMapa.length-1;
				if(mapa.capasMapa[maxCapa].dentroMapa(latitude,longitude) && mapa.capasMapa[maxCapa].getEscala() <cent){
						cent=mapa.capasMapa[maxCapa].getEscala() ;
						result=mapa;
				}							

			}	
		return result;
	}

}
