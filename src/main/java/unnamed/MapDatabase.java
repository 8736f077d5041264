/*
 * Stores and loads map metadata in a SQLite database: offline maps with their zoom layers, WMS and
 * WMTS online sources, composite "multi" maps, per-map coordinate shifts and a list of deactivated
 * maps. Callers take the shared instance from getInstance, call open before any query and close
 * afterwards, and a reference count keeps a single writable handle in db until the last close.
 * Readers rebuild model objects from rows and add fixed offsets to row ids (18000 for WMS, 32000
 * for WMTS, 60000 for multi), which the matching delete methods subtract again. When the helper
 * creates or upgrades the schema it builds the tables and seeds default online sources through
 * loadDefaults.
 */
package unnamed;

import org.locationtech.proj4j.CRSFactory;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.obdera.oruxmaps.Aplicacion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

public class MapDatabase {

	/**
	 * Static cache of deactivated map names, filled from the inactivos table on the first
	 * getInactiveMaps call and then kept in step by deactivateMap and reactivateMap.
	 */
	public static HashSet<String> map_inactivos;

	public final MapDatabaseHelper helper;
	/**
	 * Number of open calls not yet matched by close; db is opened when the count leaves 0 and
	 * closed when it returns to 0.
	 */
	public int open_count = 0;
	/**
	 * Shared writable handle used by every instance method; it is only set once open has run.
	 */
	public SQLiteDatabase db;

	/**
	 * Lazily created singleton built on the application context; loadDefaults uses it as well.
	 */
	public static MapDatabase instance=null;

	public static MapDatabase getInstance() {
		if (instance == null) instance = new MapDatabase(Aplicacion.instance);
		return instance;
	}
	
	/**
	 * Creates the schema on first use and brings an older schema up to date; it never removes
	 * tables or columns.
	 */
	public static class MapDatabaseHelper extends SQLiteOpenHelper {

		public MapDatabaseHelper(Context context, String name,
								 SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			String sql;

			// The column named mapverion holds the map's display name (insertMap writes getName
			// into it), and getAllMaps and readMap read it back from index 2.
			sql = "create table maps (_id integer primary key autoincrement, "
					+ "mapname text, mapverion text, maplayers integer, maplayersfirst integer, mapdir text, mapdatumori text, mapproj text, maprojparam text, extimg text, topomapa text "  
					+ ");";
			db.execSQL(sql);

			// One row per zoom layer, linked to its map through layermap, which holds maps._id;
			// deleteMap and readMap both select on that column.
			sql = "create table layers (_id integer primary key autoincrement, "
					+ "layermap integer, "
					+ "layertllat real, layertllon real, "  
					+ "layerbrlat real, layerbrlon real, "  
					+ "layertrlat real, layertrlon real, "  
					+ "layerbllat real, layerbllon real, "  
					+ "layerwidth integer, layerheight integer, layerimgwidth integer, " 
					+ "layerimgheight integer, layerxmax integer, "  
					+ "layerymax integer, layerfilename text, layerfiledir text, "
					+ "layerlevel integer, layername text, layermaxlat real, " 
					+ "layermaxlon real, layerminlat real, layerminlon real, " 
					+ "layerxmargin real, layerymargin real, " 
					+ "layertruelimits boolean "
					+ ");";
			db.execSQL(sql);

			sql = "create table inactivos (_id integer primary key autoincrement, "
					+ "mapname text "
					+ ");";
			db.execSQL(sql);

			sql= "create table wms (_id integer primary key autoincrement, "
					+"name text, descr text, url text, maxz integer, minz integer, addons text, format text, srs text, "
					+"cache boolean, down boolean, layers text, version text, maxtiles integer, minx real, miny real, maxx real, maxy real, tilesize integer "
					+");";
			db.execSQL(sql);

			// Shifts are keyed by a text _id, so saveShift can replace a row by deleting that key
			// and inserting it again.
			sql = "create table shifts (_id text primary key, "
					+ "shlat real, shlon real "
					+ ");";
			// The later tables are wrapped in try blocks, so a failure in one of them does not
			// stop the tables that follow or the seeding of defaults.
			try{
				db.execSQL(sql);
			}catch (Exception e){}

			sql = "create table multi (_id integer primary key autoincrement, "
					+ "maps text, names text, trasp text, off integer, mult text, zooms text " 
					+ ");";

			try{
				db.execSQL(sql);
			}catch (Exception e){}


			sql = "create table wmts (_id integer primary key autoincrement, "
					+"name text, user text, pass text, heads text, url text, cache boolean, down boolean, "
					+"tsize integer, maxtiles integer, minx real, miny real, maxx real, maxy real, "
					+"layer text, layerid text, layersetid text, urltemp text, format text, style text, srs text, "
					+"zids text, scales text, maxys text, minxs text, xtiles text, ytiles text "
					+");";
			try{
				db.execSQL(sql);
			}catch (Exception e){}
			
			// carga en DB de wms predefinidos
			try{
			 	// Passes this db handle on, because the helper is still inside onCreate and
			 	// loadDefaults must not open the database through the singleton.
			 	loadDefaults(db);
			}catch (Exception e){}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			String sql;
			sql = "create table multi (_id integer primary key autoincrement, "
					+ "maps text, names text, trasp text, off integer, mult text, zooms text " 
					+ ");";

			try{
				db.execSQL(sql);
			}catch (Exception e){}

			sql = "create table wmts (_id integer primary key autoincrement, "
					+"name text, user text, pass text, heads text, url text, cache boolean, down boolean, "
					+"tsize integer, maxtiles integer, minx real, miny real, maxx real, maxy real, "
					+"layer text, layerid text, layersetid text, urltemp text, format text, style text, srs text, "
					+"zids text, scales text, maxys text, minxs text, xtiles text, ytiles text "
					+");";
			try{
				db.execSQL(sql);
			}catch (Exception e){}

			addColumn( db,"multi","trasp"," text");
			addColumn( db,"multi","off"," integer");
			addColumn( db,"multi","mult"," text");
			addColumn( db,"multi","zooms"," text");
			addColumn( db,"layers","layerxmargin"," real");
			addColumn( db,"layers","layerymargin"," real");
			addColumn( db,"layers","layertruelimits"," boolean");
			addColumn( db,"wms","minx"," real");
			addColumn( db,"wms","miny"," real");
			addColumn( db,"wms","maxx"," real");
			addColumn( db,"wms","maxy"," real");
			addColumn( db,"wms","tilesize"," integer"); 				
			addColumn( db,"wmts","heads"," text");
			
			// carga en DB de wms predefinidos
			try{
				// Seeds the defaults again on every upgrade; insertMultiRows skips entries whose
				// maps value already exists, and WMS rows with a fixed id fail to insert, and
				// insertWms catches and logs that failure.
				MapDatabase.loadDefaults(db);
			}catch (Exception e){}		
		}

		/**
		 * Appends one column, with tipo supplying its own leading space (for example " real"); any
		 * SQL error, such as a duplicate column, is swallowed.
		 */
		public final void addColumn(SQLiteDatabase db, String tabla, String columna, String tipo){
			String sql=null;
			try {
				sql = "ALTER TABLE " + tabla +" ADD COLUMN " + columna +tipo ;
				db.execSQL(sql);
			}catch (Exception e){}

		}


	}

	/**
	 * Fixes the database file name and schema version 35; SQLiteOpenHelper compares that number
	 * with the stored version to decide whether onCreate or onUpgrade runs.
	 */
	public MapDatabase(Context context) {
		helper = new MapDatabaseHelper(context, "oruxmapsmaps.db",
				null, 35);

	}

	/**
	 * open the DB
	 */
	public synchronized void open() throws SQLiteException {
		// Only the first open fetches a handle; nested opens share it, so every open must be
		// paired with exactly one close.
		if (open_count == 0) {
			db = helper.getWritableDatabase();
		}
		open_count++;
	}

	public synchronized void close() {
		// Extra closes do not push the count below zero, so an unmatched close cannot force a
		// later open to skip getWritableDatabase.
		if (open_count > 0)
			open_count--;

		if ((db != null) && (open_count == 0))
			db.close();
	}

	//***************************
	//		STORE
	//***************************

	/**
	 * Carga en BD de predeterminados
	 */
	public static void loadDefaults(SQLiteDatabase myDB) {	
		// Paid and demo builds get no seeded sources; the store flags then choose which layer
		// configuration supplies the rows.
		if (BuildFlags.isPaid || BuildFlags.isDemo) return;
		MapLayerConfig mlayers;
		if (BuildFlags.hasPlayStore || BuildFlags.hasAmazonStore)              mlayers = new WmsLayerConfig();
		else mlayers = new MapLayerConfig();
		// One WmsLayer is reused for every default row: the loop overwrites its fields and
		// insertWms copies them into ContentValues before the next pass changes them.
		WmsLayer wmsBase = new WmsLayer();
		wmsBase.down=true;
		wmsBase.srs = "EPSG:4326";
		wmsBase.format="image/png";
		wmsBase.addons = "&styles=&TRANSPARENT=true";
		MapDatabase dbm= MapDatabase.getInstance();
		try{ 
			// A null myDB means a call from outside the helper, so the singleton is opened here
			// and closed in the finally block; otherwise the handle passed in is used directly.
			if (myDB==null) {
				dbm.open();
			}
			// The arrays from the layer configuration are read by the same index i, so they must
			// all be at least as long as getServiceUrls.
			for (int i=0;i<mlayers.getServiceUrls().length;i++){
				wmsBase.cache = mlayers.getEnabledFlags()[i];
				wmsBase.name = mlayers.getLayerTitles()[i];
				wmsBase.layers = mlayers.getLayerNames()[i];
				wmsBase.url = mlayers.getServiceUrls()[i];
				wmsBase.maxZoom = mlayers.getMinZooms()[i];
				wmsBase.minZoom = mlayers.getTypes()[i];
				// A positive id becomes an explicit _id in insertWms, so seeding the same defaults
				// twice leaves one row per id rather than duplicates.
				wmsBase.id = mlayers.getLayerIds()[i];
				try {
					if (myDB==null) dbm.insertWmsDefault(wmsBase);
					else dbm.insertWms(myDB, wmsBase);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// The multi rows are inserted with force false, so an entry whose maps value is
			// already present is skipped.
			if (myDB==null) dbm.saveMultiRowsDefault(mlayers.getAttributions(), mlayers.getRanges(), mlayers.getScales(),mlayers.getOffsets(), false);
			else dbm.insertMultiRows(myDB,mlayers.getAttributions(), mlayers.getRanges(), mlayers.getScales(),mlayers.getOffsets(), false);
		}catch (Exception e){
		}finally{
			if (myDB==null) dbm.close();
		}
	}


	/**
	 * Writes one maps row and one layers row per layer inside a single transaction, so a failure
	 * leaves neither behind; the new maps _id, or -1, is returned.
	 */
	public long insertMap(MapSource map) {
		ContentValues mapValues = new ContentValues();
		mapValues.put("mapname", map.getMapId());
		mapValues.put("mapverion", map.getName());
		mapValues.put("maplayersfirst", 0);
		mapValues.put("mapdir", map.getPath());
		mapValues.put("mapproj", map.getProjection());
		mapValues.put("maprojparam", map.getDatum());
		mapValues.put("topomapa", map.getRendererName());

		long mapId = -1;
		db.beginTransaction();
		double shlat, shlon; 
		// The shift is looked up by map path before the transaction; the stored corners stay
		// unshifted and only the in-memory layers get moved.
		double[] shift = getShift(map.getPath());
		shlat = shift[0];
		shlon = shift[1];
		try {
			mapId = db.insert("maps", null, mapValues);
			for (int i = 0; i < map.layers.length; i++) {
				mapValues.clear();
				// mapValues is cleared and reused for each layer; every layer row points back to
				// the map through the new mapId.
				mapValues.put("layermap", mapId);     
				mapValues.put("layertllat", map.layers[i].getPoint(0).latitude);
				mapValues.put("layertllon", map.layers[i].getPoint(0).longitude);
				mapValues.put("layerbrlat", map.layers[i].getPoint(1).latitude);
				mapValues.put("layerbrlon", map.layers[i].getPoint(1).longitude);
				mapValues.put("layertrlat", map.layers[i].getPoint(2).latitude);
				mapValues.put("layertrlon", map.layers[i].getPoint(2).longitude);
				mapValues.put("layerbllat", map.layers[i].getPoint(3).latitude);
				mapValues.put("layerbllon", map.layers[i].getPoint(3).longitude);
				mapValues.put("layerwidth", map.layers[i].width);
				mapValues.put("layerheight", map.layers[i].height);
				// Image width and height are both taken from tileSize, so stored tiles are square.
				mapValues.put("layerimgwidth", map.layers[i].tileSize);
				mapValues.put("layerimgheight", map.layers[i].tileSize);
				mapValues.put("layerxmax", map.layers[i].tilesX);
				mapValues.put("layerymax", map.layers[i].tilesY);
				mapValues.put("layerlevel", map.layers[i].zoom);
				mapValues.put("layermaxlat", map.layers[i].getLimit(1));
				mapValues.put("layerminlat", map.layers[i].getLimit(0));
				mapValues.put("layermaxlon", map.layers[i].getLimit(3));
				mapValues.put("layerminlon", map.layers[i].getLimit(2));
				mapValues.put("layerxmargin", map.layers[i].getMarginX());
				mapValues.put("layerymargin", map.layers[i].getMarginY());
				mapValues.put("layertruelimits", map.layers[i].isTrueLimits());
				
				db.insert("layers", null, mapValues);
				// The shift is applied only when a non-zero value is stored for this path, after
				// the raw row has been written.
				if (shift[0] != 0 || shift[1] != 0) {
					map.layers[i].shift(shlat, shlon);
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return mapId;
	}

	/**
	 * Saves a composite source as one multi row of comma-joined lists, one entry per sub-layer,
	 * with trailing commas removed. For example, two paths with opacities 1.0 and 0.5 give maps
	 * "a,b", trasp "1.0,0.5" and mult "1,0" when only the first is enabled.
	 */
	public void insertMulti(MapSource sour) {
		ContentValues mapValues = new ContentValues();
		StringBuilder maps=new StringBuilder();

		StringBuilder mult=new StringBuilder();;
		StringBuilder trasp=new StringBuilder();;

		for(MapSource s:((LayerProvider)sour).getLayers()) {
			// Online composites (MapParams) store layer timestamps and off=0, while offline ones
			// store file paths and off=1; getMultiMaps uses off to choose how to parse maps back.
			if (sour instanceof MapParams) {
				maps.append(s.getTimestamp());
				maps.append(",");
			}else{
				maps.append(s.getPath());
				maps.append(",");
			}
			trasp.append(s.getOpacity());
			trasp.append(",");

			mult.append(s.isEnabled()?"1":"0");
			mult.append(",");
		}
		if (maps.length()>0) maps.deleteCharAt(maps.length() - 1);
		if (trasp.length()>0) trasp.deleteCharAt(trasp.length() - 1);
		if (mult.length()>0) mult.deleteCharAt(mult.length() - 1);
		mapValues.put("maps", maps.toString());
		mapValues.put("mult",mult.toString());
		mapValues.put("trasp",trasp.toString());
		// Only offline composites carry a zoom list; other kinds leave zooms null.
		if (sour instanceof CompositeMultiMap) mapValues.put("zooms",((CompositeMultiMap)sour).getZooms());

		mapValues.put("names", sour.getMapId());
		mapValues.put("off", (sour instanceof MapParams)?0:1);

		db.insert("multi", null, mapValues);	
	}

	/**
	 * Inserts default multi rows from parallel arrays indexed together. Unless force is set, a row
	 * is skipped when its maps value is already stored; CONFLICT_REPLACE only matters for the
	 * primary key, because maps has no unique constraint.
	 */
	public void insertMultiRows(SQLiteDatabase myDB, String[] names,
								String[] maps, String[] transps, String[] mults, boolean force) {
		Cursor c;
		ContentValues mapValues = new ContentValues();
		for (int i=0;i<names.length;i++){
			c = myDB.query("multi",new String[]{"maps"}, "maps=?", new String[]{String.valueOf(maps[i])}, null, null, null);
			// The cursor is closed on both paths, on the skip path here and after the insert
			// below.
			if (!force && c.getCount()>0) {
				c.close();
				continue;
			}
			mapValues.put("maps", maps[i]);
			mapValues.put("names", names[i]);
			mapValues.put("off", 0);
			mapValues.put("trasp",transps[i]);
			mapValues.put("mult",mults[i]);
			myDB.insertWithOnConflict("multi", null, mapValues, SQLiteDatabase.CONFLICT_REPLACE);
			mapValues.clear();
			c.close();
		}	

	}

	/**
	 * Same as insertMultiRows on the shared handle, which must already be open.
	 */
	public void saveMultiRowsDefault(String[] names, String[] maps, String[] transps, String[] mults,boolean force ) {
		insertMultiRows(db, names,maps,transps,mults,force);
	}

	public long insertWmsDefault(WmsLayer wms){
		return insertWms(db,wms);
	}

	
	/**
	 * Builds a wms row from the layer. A positive id is written as an explicit _id so getWms can
	 * rewrite a row in place; insert errors are logged and -1 is returned.
	 */
	public long insertWms(SQLiteDatabase myDB, WmsLayer wms){
		ContentValues mapValues = new ContentValues();
		if (wms.id>0) mapValues.put("_id", wms.id);
		mapValues.put("name", wms.name);
		mapValues.put("descr", wms.description);
		mapValues.put("url", wms.url);
		mapValues.put("maxz", wms.maxZoom);
		mapValues.put("minz", wms.minZoom);
		mapValues.put("addons", wms.addons);
		mapValues.put("format", wms.format);
		mapValues.put("srs", wms.srs);
		mapValues.put("cache", wms.cache);
		mapValues.put("down", wms.down);
		mapValues.put("layers",wms.layers);
		mapValues.put("version",wms.version);
		mapValues.put("maxtiles", wms.maxTiles);
		mapValues.put("tilesize", wms.tileSize);
		// bounds must hold four values in the order minx, miny, maxx, maxy; getWms reads them back
		// in that order.
		mapValues.put("minx", wms.bounds[0]);
		mapValues.put("miny", wms.bounds[1]);
		mapValues.put("maxx", wms.bounds[2]);
		mapValues.put("maxy", wms.bounds[3]);
		
		long wmsId=-1;
		try{
			wmsId=myDB.insert("wms", null, mapValues);
		}catch (Exception e){
			Log.e("oruxmaps-->", "insertando wms");
		}
		return wmsId;
	}

	public long insertWmtsDefault(WmtsConfig wmts, int groupIdx, int layerSetIdx, int styleIdx){
		return insertWmts(db, wmts, groupIdx, layerSetIdx, styleIdx);
	}

	/**
	 * Flattens one WMTS choice (layer group, layer set and style, picked by index) into a single
	 * wmts row. The tile matrices are stored as parallel ';'-separated lists that getWmts splits
	 * again.
	 */
	public long insertWmts(SQLiteDatabase myDB, WmtsConfig wmts, int groupIdx, int layerSetIdx, int styleIdx){
		ContentValues mapValues = new ContentValues();
		if (wmts.id>0) mapValues.put("_id", wmts.id);
		mapValues.put("name", wmts.name);
		mapValues.put("user", wmts.user);
		mapValues.put("pass", wmts.pass);
		mapValues.put("url", wmts.url);
		mapValues.put("cache", wmts.cache);
		mapValues.put("down", wmts.down);
		// HTTP headers are joined into one text value; getWmts parses them back with parseParams.
		mapValues.put("heads", HttpRequestUtil.joinParams(wmts.heads));
		mapValues.put("minx", wmts.groups[groupIdx].minX);
		mapValues.put("miny", wmts.groups[groupIdx].minY);
		mapValues.put("maxx", wmts.groups[groupIdx].maxX);
		mapValues.put("maxy", wmts.groups[groupIdx].maxY);

		WmtsConfig.WmtsLayerSet lSet = wmts.groups[groupIdx].layerSets[layerSetIdx];
		// coordenadas fuera del rango de grados: se guarda como EPSG:32662, convirtiendo las matrices aun en grados
		if ("EPSG:4326".equals(lSet.srs)) {
			// For EPSG:4326 the first tile matrix corner is checked; if either value is beyond 180
			// it cannot be degrees, so the whole set is relabelled EPSG:32662.
			double[] corner = lSet.tiles[0].getTileCorner(1, true);
			if (Math.abs(corner[0]) > 180.0 || Math.abs(corner[1]) > 180.0) {
				CrsTransformer trans = new CrsTransformer(WmtsConfig.createCrs("EPSG:32662"));
				double[] converted = new double[2];
				for (WmtsConfig.WmtsTileMatrix tile : lSet.tiles) {
					lSet.srs = "EPSG:32662";
					// Only matrix origins still within degree range (below 181) are projected, so
					// values already in projected units are left alone. This changes the passed-in
					// config in place.
					if (Math.abs(tile.minX) < 181.0 && Math.abs(tile.maxY) < 181.0) {
						trans.project(tile.minX, tile.maxY, converted);
						tile.minX = converted[0];
						tile.maxY = converted[1];
					}
				}
			}
		}
		mapValues.put("tsize", lSet.tiles[0].tileWidth);
		mapValues.put("layer", wmts.groups[groupIdx].layer);
		mapValues.put("layerid", wmts.groups[groupIdx].layerId);
		mapValues.put("layersetid", lSet.layerSetId);
		mapValues.put("format", wmts.groups[groupIdx].format);
		mapValues.put("style", wmts.groups[groupIdx].styles[styleIdx].identifier);
		mapValues.put("srs", lSet.srs);
		mapValues.put("urltemp", wmts.groups[groupIdx].urlTemplate);

		// Every value is followed by ';', including the last. For three matrices zids becomes
		// "0;1;2;", and String.split drops the trailing empty piece, so getWmts gets back exactly
		// three entries.
		StringBuilder zids = new StringBuilder();
		StringBuilder scales = new StringBuilder();
		StringBuilder maxys = new StringBuilder();
		StringBuilder minxs = new StringBuilder();
		StringBuilder xtiles = new StringBuilder();
		StringBuilder ytiles = new StringBuilder();
		for (WmtsConfig.WmtsTileMatrix tile : lSet.tiles) {
			zids.append(tile.zid);
			zids.append(";");
			scales.append(tile.scale);
			scales.append(";");
			maxys.append(tile.maxY);
			maxys.append(";");
			minxs.append(tile.minX);
			minxs.append(";");
			xtiles.append(tile.xTiles);
			xtiles.append(";");
			ytiles.append(tile.yTiles);
			ytiles.append(";");
		}
		mapValues.put("zids", zids.toString());
		mapValues.put("scales", scales.toString());
		mapValues.put("maxys", maxys.toString());
		mapValues.put("minxs", minxs.toString());
		mapValues.put("xtiles", xtiles.toString());
		mapValues.put("ytiles", ytiles.toString());

		long wmtsId=-1;
		try{
			wmtsId=myDB.insert("wmts", null, mapValues);
		}catch (Exception e){
			Log.e("oruxmaps-->", "insertando wmts");
		}
		return wmtsId;
	}
	
	/**
	 * Carga todos los mapas de BD
	 * @param al_maps
	 */
	@SuppressWarnings("UnusedAssignment")
	public ArrayList<MapSource> getAllMaps(ArrayList<MapSource> al_maps) {
		// Reads every maps row, builds each map and its layers with readMap, and adds only maps
		// that have at least one layer to al_maps, which is also returned.
		SQLiteDatabase myDB = db;
		Cursor c;
		c = myDB.query(true, "maps", new String[] { "_id",
				"mapname", "mapverion", "maplayers", "maplayersfirst",
				"mapdir", "mapdatumori", "mapproj", "maprojparam", "extimg", "topomapa"}, null,
				null, null, null, null, null);

		int number = c.getCount();
		MapSource obMapaAdd = null;
		for (int i = 0; i < number; i++) {
			c.moveToNext();						
			obMapaAdd = readMap(c);			
			if (obMapaAdd != null) {
				if (obMapaAdd.layers != null && obMapaAdd.layers.length>0) al_maps.add(obMapaAdd);						
			}
		}
		c.close();		
		return al_maps;
	}

	/**
	 * get all WMS maps in DB
	 * @param wlist
	 */
	public void loadWmsList(ArrayList<WmsLayer> wlist) {
		Cursor c;
		// Only ids are fetched here; getWms loads each full row, and may rewrite rows whose bounds
		// are missing while this cursor is still open.
		c = db.query("wms",new String[] { "_id"}, null, null, null, null, null);		
		
		WmsLayer wms;
		int number = c.getCount();
		for (int i = 0; i < number; i++) {
			c.moveToNext();
			wms = getWms(c.getLong(0));
			if (wms!=null) wlist.add(wms);
		}
		c.close();		
	}

	/**
	 * get all WMTS maps in DB
	 * @param wlist
	 */
	public void loadWmtsList(ArrayList<WmtsConfig> wlist) {
		Cursor c;
		// Each row is loaded on its own; a row that throws while parsing is logged and skipped, so
		// one bad entry does not hide the rest.
		c = db.query("wmts",new String[] { "_id"}, null, null, null, null, null);		

		WmtsConfig wms;
		int number = c.getCount();
		for (int i = 0; i < number; i++) {
			c.moveToNext();
			try {
				wms = getWmts(c.getLong(0));
			} catch (Exception e) {
				e.printStackTrace();
				wms= null;
			}
			if (wms!=null) wlist.add(wms);
		}
		c.close();		
	}

	/**
	 * Get a Sigle WMS map from DB
	 * @param id
	 */
	public WmsLayer getWms(long id) {
		Cursor c;
		c = db.query(true, "wms",
				new String[] { "_id","name", "descr","url", "maxz","minz","addons","format","srs","cache","down","layers","version","maxtiles",
				"minx","miny","maxx","maxy","tilesize"}, "_id=" + id, null,
				null, null, null, null);

		WmsLayer wms=null;
		boolean borrar=false;
		if (c.getCount() > 0) {	
			c.moveToNext();			

			wms = new WmsLayer();
			wms.description=c.getString(2);
			wms.format=c.getString(7);
			wms.layers=c.getString(11);
			wms.maxZoom=c.getInt(4);
			wms.minZoom=c.getInt(5);
			wms.name=c.getString(1);
			wms.down = c.getInt(10)==1;
			wms.cache = c.getInt(9)==1;
			wms.srs=c.getString(8);
			wms.addons=c.getString(6);
			// A stored tile size of 0 or less keeps the WmsLayer's own default.
			int tSize=c.getInt(18);
			if (tSize>0) wms.tileSize=tSize;
			if (wms.addons==null) wms.addons="";
			wms.maxTiles=c.getInt(13);
			// Returned ids carry the +18000 offset; deleteWms and the rewrite below subtract it
			// again.
			wms.id=c.getInt(0)+18000;
			wms.url=c.getString(3);
			wms.version=c.getString(12);
			borrar=false;
			try{
				wms.bounds=new double[]{c.getDouble(14),c.getDouble(15),c.getDouble(16),c.getDouble(17)};
			}catch (Exception e) {borrar=true;}
			if (borrar || (wms.bounds[0]==0 && wms.bounds[1]==0 && wms.bounds[2]==0 && wms.bounds[3]==0)){
				// EPSG:4326 and unrecognised systems get a fixed world box of ±180 longitude and
				// ±85.05112877980659 latitude.
				if ("EPSG:4326".equals(wms.srs)) {
					wms.bounds = new double[]{-180,-85.05112877980659,180,85.05112877980659};
				}else{
					Object[] epsg = WmsLayer.utmZoneInfo(wms.srs);
					if (epsg!=null){
						boolean north = "N".equals(epsg[0]);
						int zone=((Integer)epsg[1]).intValue();
						// For UTM, an 18-degree band centred on the zone is used. Zone 30 north
						// gives minLon = -180 + 29·6 - 6 = -12 and maxLon = 6, with latitudes 0 to
						// 75; a southern zone uses -75 to 0.
						double minLon = -180+((zone-1)*6.0)-6.0;
						double maxLon = minLon+18.0;
						double minLat = north ? 0 : -75.0;
						double maxLat = north ? 75.0 : 0;
						double[] redc = new double[]{0,0};
						double[] redc2 = new double[]{0,0};
						CrsTransformer trans = new CrsTransformer(new CRSFactory().createFromName(wms.srs));
						trans.project(maxLat, minLon, redc);
						trans.project(minLat, maxLon, redc2);
						// Corner redc is the projection of (maxLat, minLon) and redc2 that of
						// (minLat, maxLon); their components are combined into minx, miny, maxx,
						// maxy.
						wms.bounds = new double[]{redc[0],redc2[1],redc2[0],redc[1]};
					}else wms.bounds = new double[]{-180,-85.05112877980659,180,85.05112877980659};
				}
				borrar=true;
			}
			else borrar=false;
		}
		c.close();
		// The offset is removed only for the re-insert, so insertWms writes the original _id
		// (18005 becomes 5), and it is added back before the layer is returned.
		if (borrar){
			db.delete("wms", "_id=" + (wms.id-18000), null);
			wms.id -= 18000;
			insertWmsDefault(wms);
			wms.id += 18000;
		}
		return wms;
	}
	
	/**
	 * Get a Sigle WMTS map from DB
	 * @param id
	 */
	public WmtsConfig getWmts(long id) {
		Cursor c;

		c = db.query(true, "wmts",
				new String[] { "_id","name", "user","pass", "heads","url","cache","down","tsize","maxtiles",
				"minx","miny","maxx","maxy","layer","layerid","layersetid","urltemp","format","style","srs",
				"zids","scales","maxys","minxs","xtiles","ytiles"}, "_id=" + id, null,
				null, null, null, null);

		WmtsConfig wmts=null;
		if (c.getCount() > 0) {
			c.moveToNext();			

			wmts = new WmtsConfig();
			
			wmts.id=c.getInt(0)+32000;
			wmts.url=c.getString(5);
			wmts.user=c.getString(2);
			wmts.down = c.getInt(7)==1;
			wmts.cache = c.getInt(6)==1;
			wmts.groups = new WmtsConfig.WmtsLayerGroup[1];
			wmts.groups[0] = wmts.new WmtsLayerGroup();
			
			wmts.name = c.getString(1);
			wmts.pass = c.getString(3);
			wmts.heads =HttpRequestUtil.parseParams(c.getString(4));
			// After the stored headers are parsed, a User-Agent header is added on every load.
			HttpRequestUtil.addUserAgentHeader(wmts.heads);
			wmts.groups[0].layerSets= new WmtsConfig.WmtsLayerSet[1];
			wmts.groups[0].layerSets[0] = new WmtsConfig.WmtsLayerSet();
			
			wmts.groups[0].urlTemplate = c.getString(17);
			wmts.groups[0].style = c.getString(19);
			wmts.groups[0].format = c.getString(18);
			wmts.groups[0].layerId = c.getString(15);
			wmts.groups[0].layer = c.getString(14);
			wmts.groups[0].urlTemplate = c.getString(17);
			
			wmts.groups[0].minX = c.getDouble(10);
			wmts.groups[0].minY = c.getDouble(11);
			wmts.groups[0].maxX = c.getDouble(12);
			wmts.groups[0].maxY = c.getDouble(13);
			
			// These six lists are read by the same index, so they must have equal lengths; zids
			// sets the matrix count, and a shorter list would throw in the loop below, which
			// loadWmtsList catches.
			String zids[] = c.getString(21).split(";");
			String scales[] = c.getString(22).split(";");
			String maxys[] = c.getString(23).split(";");
			String minxs[] = c.getString(24).split(";");
			String xtiles[] = c.getString(25).split(";");
			String ytiles[] = c.getString(26).split(";");
			
			WmtsConfig.WmtsLayerSet lSet = wmts.groups[0].layerSets[0];
			
			lSet.tiles = new WmtsConfig.WmtsTileMatrix[zids.length];
			lSet.srs = c.getString(20);
			
			wmts.groups[0].layerSets[0].layerSetId = c.getString(16);
			// A single stored tile size applies to both dimensions of every matrix.
			int tsize =  c.getInt(8);
			for (int i=0;i<zids.length;i++){
				 wmts.groups[0].layerSets[0].tiles[i]  = new WmtsConfig.WmtsTileMatrix();
				 wmts.groups[0].layerSets[0].tiles[i].tileWidth = tsize;
				 wmts.groups[0].layerSets[0].tiles[i].tileHeight = tsize;
				 wmts.groups[0].layerSets[0].tiles[i].zid = zids[i];
				 wmts.groups[0].layerSets[0].tiles[i].yTiles = Integer.parseInt(ytiles[i]);
				 wmts.groups[0].layerSets[0].tiles[i].xTiles = Integer.parseInt(xtiles[i]);
				 wmts.groups[0].layerSets[0].tiles[i].maxY = Double.parseDouble(maxys[i]);
				 wmts.groups[0].layerSets[0].tiles[i].minX = Double.parseDouble(minxs[i]);
				 wmts.groups[0].layerSets[0].tiles[i].scale = Double.parseDouble(scales[i]);
			}			
		}
		c.close();
		return wmts;
	}
	/**
	 * get all Multi sources from DB
	 * @param online filter by online sources
	 * @param maps element list passed to the loaded sources
	 */
	public ArrayList<MapSource> getMultiMaps(boolean online, ArrayList<MapSource> maps) {
		ArrayList<MapSource> oAm = new ArrayList<MapSource>();
		MapSource mapaAM;
		
		Cursor c  = db.query("multi", new String[] { "_id", "maps", "names","trasp",
				"off","mult","zooms" }, null, null, null, null, null);
		int number = c.getCount();
		for (int i = 0; i < number; i++) {
			c.moveToNext();
			boolean currentEntryOnline = c.getInt(4)==0?true:false;
			// si la carga es online me saltan las capas off y viceversa
			if (currentEntryOnline!=online) continue;
			
			String tmpMaps = c.getString(1);
			String tmpTrasp = c.getString(3);
			String tmpMult = c.getString(5);
			String tmpZooms = c.getString(6);
			
			if (tmpMaps==null) continue;
			
			String []mapIds = tmpMaps.split(",");
			// Opacity defaults to 1 for every layer. A stored opacity list is used only when its
			// length matches the map list, and an opacity of 0 or below marks that layer in mult.
			float []trasp = new float[mapIds.length];
			Arrays.fill(trasp,1.0F);
			boolean []mult = new boolean[mapIds.length];
			if (tmpTrasp!=null) { 
				String []tStr = tmpTrasp.split(",");
				if (tStr.length == mapIds.length){
					for (int alfas=0;alfas<tStr.length;alfas++){
						trasp[alfas] = Float.parseFloat(tStr[alfas]);
						if (trasp[alfas] <=0) mult[alfas]=true;
					}
				}
			}
			// A matching mult list replaces those flags completely. For trasp "1.0,0.0" and mult
			// "1,0", layer 0 ends up flagged and layer 1 does not, despite its zero opacity.
			if (tmpMult !=null) { 
				String []tStr = tmpMult.split(",");
				if (tStr.length == mapIds.length){
					for (int alfas=0;alfas<tStr.length;alfas++){
						mult[alfas] =  "1".equals(tStr[alfas]);
					}
				}
			}
			
			
			
			if (currentEntryOnline){
				long longMapId[] = new long[mapIds.length];
				// Online entries store numeric timestamps, so a non-numeric entry here throws
				// NumberFormatException and aborts the whole load.
				for (int j=0; j<longMapId.length; j++)
					longMapId[j] = Long.parseLong(mapIds[j]);
				// preparacion del objeto mapa online 
				mapaAM = new OnlineMapSource(maps, c.getString(2), longMapId,trasp,mult);	
			}else{

				String[] zooms = tmpZooms==null?null:tmpZooms.split(",");
				// preparacion del objeto mapa offline
				mapaAM = new CompositeMultiMap(
						maps,
						c.getString(2),
						mapIds,trasp,mult,
						zooms);
			}
			// A composite is kept only when it resolved at least one layer source and built
			// layers; its timestamp is the row _id plus 60000, which deleteMulti subtracts.
			if (((LayerProvider)mapaAM).getLayers().size() > 0 && mapaAM.layers != null && mapaAM.layers.length > 0) {
				mapaAM.setTimestamp(c.getInt(0)+60000);
				oAm.add(mapaAM);
			}
		}
		c.close();
		return oAm;		
	}	

	/**
	 * get inactive maps list
	 * @return HashSet with inactive maps
	 */
	public HashSet<String> getInactiveMaps() {
		if (map_inactivos == null) { // si no esta creado el listado desde la base de datos
			map_inactivos = new HashSet<String>();
			SQLiteDatabase myDB = db;
			Cursor c;
			c = myDB.query("inactivos", new String[] { "_id", "mapname" }, null, null, null, null, null);

			int number = c.getCount();
			for (int i = 0; i < number; i++) {
				c.moveToNext();
				map_inactivos.add(c.getString(1));
			}
			c.close();
		}
		return map_inactivos;
	}
	
	/**
	 * Get grid shift for one map
	 * @param mapId
	 * @return array, {lat,lon}
	 */
	public double[] getShift(String mapId) {
		Cursor c;
		double[] shlatlon = new double[] { 0, 0 };
		c = db.query(true, "shifts", new String[] { "_id", "shlat", "shlon" },
				"_id=?", new String[] { String.valueOf(mapId) }, null, null, null, null);
		if (c.getCount() > 0) {
			c.moveToNext();
			shlatlon[0] = c.getDouble(1);
			shlatlon[1] = c.getDouble(2);
		}
		c.close();
		return shlatlon;
	}

	// shifts
	public void saveShift(String mapId, double shlat, double shlon) {
		// Delete-then-insert keeps at most one shift row per key, replacing any earlier value.
		db.delete("shifts", "_id=?", new String[] { String.valueOf(mapId) });
		ContentValues mapValues = new ContentValues();
		mapValues.put("_id", mapId);
		mapValues.put("shlat", shlat);
		mapValues.put("shlon", shlon);
		long mapa_id = db.insert("shifts", null, mapValues);
		Log.d("oruxmaps", mapa_id + "");
	}
	
	/**
	 * Get mapdata and delete shift after
	 * @param mapId
	 * @return array, {lat,lon}
	 */
	public double[] getShiftAndDelete(String mapId) {
		Cursor c;
		double[] shlatlon = new double[] { 0, 0 };
		c = db.query(true, "shifts", new String[] { "_id", "shlat", "shlon" },
				"_id=?", new String[] { String.valueOf(mapId) }, null, null, null, null);
		if (c.getCount() > 0) {
			c.moveToNext();
			shlatlon[0] = c.getDouble(1);
			shlatlon[1] = c.getDouble(2);
		}
		c.close();
		db.delete("shifts", "_id=?", new String[] { String.valueOf(mapId) });
		return shlatlon;
	}
	
	public boolean deleteAllMaps() {
		// The result reports only whether any layer rows were deleted, not whether any maps were.
		db.delete("maps", null, null);
		return db.delete("layers", null, null) > 0;
	}

	public boolean deleteMap(long rowId) {
		// Layer rows are removed first, so no layers are left pointing at the deleted map.
		db.delete("layers", "layermap=" + rowId, null);	
		return db.delete("maps", "_id=" + rowId, null) > 0;
	}

	public boolean deleteWms(long rowId) {
		// Failures in dropping its cached tiles are swallowed, and the delete runs regardless. rowId
		// carries the +18000 offset.
		DbTransaction dbt = DbTransaction.getInstance();
		try {
			dbt.begin();
			dbt.delete(rowId);
		} catch (Exception e) {
		} finally {
			if (dbt != null) dbt.end();
		}
		// Subtracting the offset maps an id such as 18005 back to row 5.
		return db.delete("wms", "_id=" + (rowId-18000L), null) > 0;
	}

	public boolean deleteWmts(long rowId) {
		// Failures in dropping its cached tiles are swallowed, and the delete runs regardless. rowId
		// carries the +32000 offset.
		DbTransaction dbt = DbTransaction.getInstance();
		try {
			dbt.begin();
			dbt.delete(rowId);
		} catch (Exception e) {
		} finally {
			if (dbt != null) dbt.end();
		}
		return db.delete("wmts", "_id=" + (rowId-32000L), null) > 0;
	}
	
	public boolean deleteMulti(long rowId) {

		// Multi ids arrive with the +60000 offset set in getMultiMaps; for example 60003 deletes
		// row 3.
		return db.delete("multi", "_id=" + (rowId-60000L), null) > 0;
	}

	/**
	 * Marks a name inactive in both the cache and the table, then deletes every stored map whose
	 * directory starts with that name. For example, "/maps/alps" also matches "/maps/alps/sub" and
	 * "/maps/alps2".
	 */
	public void deactivateMap(String name) {
		getInactiveMaps().add(name);
		ContentValues cv = new ContentValues();
		cv.clear();
		cv.put("mapname", name);
		db.insert("inactivos", null, cv);

		// quitamos mapas asociados
		Cursor c = db.query("maps", new String[] { "_id", "mapdir" }, null, null, null, null, null);
		int number = c!=null?c.getCount():0;
		for (int i = 0; i < number; i++) {
			c.moveToNext();
			String name_tmp = c.getString(1);

			boolean original = name_tmp!=null && name_tmp.startsWith(name); // si es un mapa raiz
			// deleteMap runs its own deletes while this cursor is still being read.
			if (original) deleteMap(c.getLong(0));
		}
		if (c!=null) c.close();
	}

	public void reactivateMap(String name) {
		// Removes the name from the cache and from the table; duplicate rows for the same name all
		// go, because the delete matches on mapname.
		map_inactivos.remove(name);
		db.delete("inactivos", "mapname=?", new String[] { String.valueOf(name) });
	}
	
	
	/**
	 * Get one map with its layers
	 * @param c cursor positioned on a row of the maps table
	 * @return map object
	 */
	@SuppressWarnings("UnusedAssignment")
	public final MapSource readMap(Cursor c){

		MapSource map = new OfflineMapSource();
		map.setName(c.getString(2));
		map.setTimestamp(c.getLong(0));
		map.setPath(c.getString(5));
		map.setType(MapSource.detectTypeFromPath(map.getPath(), true));
		map.setMapId(c.getString(1));
		map.setProjection(c.getString(7));
		map.setDatum(c.getString(8));
		// The stored base level is added to each layer's stored level when the MapLayer is built.
		int maplayersfirst =c.getInt(4);
		
		map.setRendererName(c.getString(10));
		Cursor layerCursor = db.query(true, "layers",
				new String[] { "_id", "layermap", "layertllat","layertllon", "layerbrlat","layerbrlon",
				"layertrlat","layertrlon", "layerbllat","layerbllon", "layerwidth","layerheight",
				"layerimgwidth","layerimgheight", "layerxmax","layerymax", "layerfilename","layerfiledir",
				"layerlevel","layername", "layermaxlat","layermaxlon", "layerminlat","layerminlon",
				"layerxmargin","layerymargin","layertruelimits"}, "layermap=" + c.getLong(0), null, null, null, null, null);

		int layerCount = layerCursor.getCount();
		map.layers = new MapLayer[layerCount];
		//ojo tiles shifts
		double[] shift = getShift(map.getPath());
		double shlat = shift[0];
		double shlon = shift[1];
		// Mapsforge, MBTiles and IMG maps always use true limits, whatever the layer row says.
		boolean forceTrueLimits = map.getType().equals(MapSource.MapType.MAPSFORGE)
			|| map.getType().equals(MapSource.MapType.MBTILES)
			|| map.getType().equals(MapSource.MapType.IMG);
		for (int j = 0; j < layerCount; j++) {
			layerCursor.moveToNext();

			// The arguments follow column order: height, width, image height, level plus base
			// level, then the tile counts in x and y.
			map.layers[j] = new MapLayer(map, layerCursor.getInt(11),
					layerCursor.getInt(10), layerCursor.getInt(13), maplayersfirst+layerCursor.getInt(18),
					layerCursor.getInt(14), layerCursor.getInt(15));
			map.layers[j].setCorners(
					new GeoPoint(0,0,layerCursor.getDouble(3)+shlon, layerCursor.getDouble(2)+shlat,0),
					new GeoPoint(0,0,layerCursor.getDouble(5)+shlon, layerCursor.getDouble(4)+shlat,0),
					new GeoPoint(0,0,layerCursor.getDouble(7)+shlon, layerCursor.getDouble(6)+shlat,0),
					new GeoPoint(0,0,layerCursor.getDouble(9)+shlon, layerCursor.getDouble(8)+shlat,0));			
			// The bounds are passed as min lat, max lat, min lon, max lon, from columns 22, 20, 23
			// and 21.
			map.layers[j].setBounds(layerCursor.getDouble(22)+shlat,
					layerCursor.getDouble(20)+shlat,  
					layerCursor.getDouble(23)+shlon,
					layerCursor.getDouble(21)+shlon);
			// the layer keeps the shift too: tile projections read it, and finishDrag stores it whole
			map.layers[j].shiftLat = shlat; map.layers[j].shiftLon = shlon;
			map.layers[j].setMargins(layerCursor.getInt(24),layerCursor.getInt(25));
			map.layers[j].setTrueLimits(layerCursor.getInt(26)==1 || forceTrueLimits);
			// Once a map is inactive it stays inactive; otherwise each layer must be exactly twice
			// the previous one in both dimensions. Layers of 256×256 then 512×512 keep the map
			// active, but 256 then 600 clears the flag for the rest of the loop.
			if (j>0 && map.active){
				map.active =
					map.layers[j].height==map.layers[j-1].height*2 && 
					map.layers[j].width==map.layers[j-1].width*2;						
			}
			
		}
		layerCursor.close();
		return map;
	}
	
}
