/*
 * Renders or downloads 256-pixel map tiles with a mapsforge MapGenerator for the tile cache kept
 * by MapDownloaderImpl. openSourceImpl picks the generator from mapaRaiz.tipoMapa. For the canvas
 * renderer it is a DatabaseRenderer over the local map file dirMap; otherwise it is an
 * OpenCycleMap or Mapnik tile downloader, and only those download modes use the image cache
 * database. Requests queued by the base class reach the looper handler built in startHandler,
 * which tries the database, then the generator, stores new images as PNG and posts the finished
 * tile to handlerCallBack. getImageByteAsync runs the same lookup on its own thread and returns
 * PNG bytes through a callback.
 */
package com.obdera.oruxmaps.mapas;

import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.obdera.oruxmaps.actividades.AppStatus;
import com.obdera.oruxmaps.mapas.interfaces.CallMe;
import com.obdera.oruxmaps.mapas.interfaces.Reseteable;
import com.obdera.oruxmaps.utilidades.MapasImagenCacheDBAdapter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.mapsforge.android.maps.DebugSettings;
import org.mapsforge.android.maps.mapgenerator.JobParameters;
import org.mapsforge.android.maps.mapgenerator.JobTheme;
import org.mapsforge.android.maps.mapgenerator.MapGenerator;
import org.mapsforge.android.maps.mapgenerator.MapGeneratorJob;
import org.mapsforge.android.maps.mapgenerator.databaserenderer.DatabaseRenderer;
import org.mapsforge.android.maps.mapgenerator.tiledownloader.MapnikTileDownloader;
import org.mapsforge.android.maps.mapgenerator.tiledownloader.OpenCycleMapTileDownloader;
import org.mapsforge.map.reader.MapDatabase;
import org.mapsforge.map.reader.header.FileOpenResult;
import org.alvebex.android.maps.MapViewMode;

public class MapDownloaderMf03 extends MapDownloaderImpl implements Reseteable{
	
	private MapDatabase mapDatabase; 

	private MapGenerator md;
	
	JobParameters jobParameters = null;
	DebugSettings debugSettings = new DebugSettings(false, false, false);
	
	private MapasImagenCacheDBAdapter db;
	private boolean dabaBaseOn;
	
	public MapDownloaderMf03(MapaRaiz mr){
		super(mr);
		String render; 
		  // The theme file is the map file path with ".xml" appended for the canvas renderer, or a
		  // fixed theme under the sdcard's oruxmaps folder for each download mode.
		  if (MapViewMode.CANVAS_RENDERER.toString().equals(mr.tipoMapa))
			  render = mapaRaiz.dirMap + ".xml";
		  else if (MapViewMode.OPENCYCLEMAP_TILE_DOWNLOAD.toString().equals(mr.tipoMapa))
			  render = AppStatus.getInstance().sdcard + "/oruxmaps/mapfiles/opencyclemaptheme.xml";
		  else 
			  render = AppStatus.getInstance().sdcard + "/oruxmaps/mapfiles/mapniktheme.xml";
		  final String renderPath = render;
		 jobParameters = new JobParameters(new JobTheme(){
				private static final long serialVersionUID = 1L;
				@Override
				public InputStream getRenderThemeAsStream() throws FileNotFoundException {
					// The theme is opened each time the generator asks for it. When the file is
					// absent the bundled osmarender.xml asset is used, and a failure there is
					// reported as FileNotFoundException.
					File f = new File(renderPath);
					InputStream stream;
					if (f.exists())
						stream = new FileInputStream(f);
					else 
						try {
							stream = AppStatus.getInstance().getAssets().open("osmarender.xml");
						} catch (IOException e) {
							throw new FileNotFoundException();
						}
					return stream;}}, AppStatus.getInstance().mapsforge_size);
	}
	
	private Bitmap getImage(int x,int y, int z){
		Bitmap bm = null;
		if (db!=null){
			try {
				// Returns null when the database is closed, has no image, or throws; callers treat
				// null as a miss.
				bm = db.getImagen(mapaRaiz.urlSource, x, y, z);
			} catch(Exception e){
				
			}
		}
		return bm;
	}
	
 	@Override
	protected void startHandler(){
		handlerRecolocador = new Handler(recolocador.getLooper()){
			@Override
			public void handleMessage(Message msg){
				Tile tile = (Tile) msg.obj;
				msg.obj = null;
				Bitmap bm = null;
				// With the database off, in canvas renderer mode, every request is rendered.
				if (dabaBaseOn){
					// la comprueba en base de datos
					tile.image = getImage(tile.x, tile.y, tile.z);
				} 
				if (tile.image == null){
					// la calcula
					try {
						// A 256 by 256 RGB_565 bitmap that the generator draws into.
						Bitmap bm2 = Bitmap.createBitmap(256, 256, Bitmap.Config.RGB_565);
						org.mapsforge.core.Tile t = new org.mapsforge.core.Tile(tile.x, tile.y, (byte) tile.z);
						md.executeJob(new MapGeneratorJob(t, this, jobParameters, debugSettings), bm2);
						bm = bm2;
					} catch (Exception e){
						Log.e("oruxmaps-->","error executeJob");
					}
					tile.image = bm;

					// la guarda en base de datos
					if (bm!=null && db != null){
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						bm.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, bos);
						byte[] bitmapdata = bos.toByteArray();
						if (dabaBaseOn){
							try{
								db.insertTile(mapaRaiz.urlSource, tile.x, tile.y, tile.z, System.currentTimeMillis(), bitmapdata);
								bos.close();
							} catch (Exception e){
								
							}
						}
						
					}
				}
				// Only a tile that got an image is reported; an ERROR tile is left for the base
				// class's eliminaPendientes to reset to CREATED.
				if (tile.image != null){
					tile.estado = Tile.ESTADO.DOWNLOADED;
					Handler h = handlerCallBack;
					if (h != null){
						msg = h.obtainMessage();
						msg.what = 0;
						msg.obj = tile;
						h.sendMessage(msg);
					}					
				} else tile.estado = Tile.ESTADO.ERROR;
			}
		};
		
	}
	
	@Override
	protected boolean openSourceImpl(String strFileUrl){
		boolean res=true;
		// valueOf throws for an unknown mode name, which openSource catches and turns into a
		// failed open.
		MapViewMode tipo = MapViewMode.valueOf(mapaRaiz.tipoMapa);
		dabaBaseOn = tipo != MapViewMode.CANVAS_RENDERER;
		if (dabaBaseOn){
			db=MapasImagenCacheDBAdapter.getMapasImagenCacheDBAdapter();
			try {
				db.open();
			} catch(Exception e){
				
			}
		}
		synchronized (this){
			if (MapViewMode.CANVAS_RENDERER.toString().equals(mapaRaiz.tipoMapa)){
				File sdcard = Environment.getExternalStorageDirectory();
				try {
					File f = new File(mapaRaiz.dirMap);
					// Fails the open when external storage can't be read, or when the map file is
					// missing or doesn't open.
					if (!sdcard.canRead() || f == null || !f.exists()) res = false;
					else {
						md = new DatabaseRenderer();
						mapDatabase = new MapDatabase();
						FileOpenResult fileOpenResult = mapDatabase.openFile(new File(mapaRaiz.dirMap));
						if (fileOpenResult.isSuccess()) ((DatabaseRenderer) md).setMapDatabase(mapDatabase);
						else res = false;
					}
				} catch (Exception e){
					res = false;
				}
			} else if (MapViewMode.OPENCYCLEMAP_TILE_DOWNLOAD.toString().equals(mapaRaiz.tipoMapa)){
				md = new OpenCycleMapTileDownloader();
			} else {
				md = new MapnikTileDownloader();
			}
		}
		return res;
	}

	@Override
	protected void closeSourceImpl(){
		if (dabaBaseOn){
			try{
				db.close();
				db = null;
			} catch (Exception e){
				
			}
		}
		if (mapDatabase!=null) mapDatabase.closeFile();
		md.cleanup();
	}

	private CallMe cmAsync;

	@Override
	public void getImageByteAsync(final ArrayList<Tile> tiles, final CallMe cm) {
		// Storing cm in cmAsync lets setCallme(null) stop the loop before the next tile; cm itself
		// still receives each callback.
		cmAsync = cm;
		new Thread(){
			public void run(){
				Bitmap bm;
				for (Tile tile : tiles)
				{
					bm = null;
					if (cmAsync == null) break;
					// Unlike the handler, this path fills only imageBytes and never stores
					// anything in the database or touches tile.image.
					if (dabaBaseOn){
						// la comprueba en base de datos
						bm = getImage(tile.x, tile.y, tile.z);
					} 
					if (bm == null){
						// la calcula
						try {
							Bitmap bm2 = Bitmap.createBitmap(256, 256, Bitmap.Config.RGB_565);
							org.mapsforge.core.Tile t = new org.mapsforge.core.Tile(tile.x, tile.y, (byte) tile.z);
							md.executeJob(new MapGeneratorJob(t, this, jobParameters, debugSettings), bm2);
							bm = bm2;
						} catch (Exception e){
							Log.e("oruxmaps-->","error executeJob");
						}
					}
					// A tile whose image could not be loaded or rendered is still passed to
					// callMe, with imageBytes left as it was.
					if (bm!=null){
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						bm.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, bos);
						byte[] bitmapdata = bos.toByteArray();
						tile.imageBytes  = bitmapdata;
					} 
					cm.callMe(tile);
				}
			}
		}.start();
	
	}
	
	@Override
	public void setCallme(CallMe cm) {
		cmAsync = cm;
	}	
	
	@Override
	public int deleteTiles(int s,int x,int y,int z,int r){
		int deleted = 0;
		// Returns 0 in canvas renderer mode, where no database is opened.
		if (dabaBaseOn && db != null) 
			deleted = db.deleteTiles(s,x,y,z,r);
		return deleted;
	}

	@Override
	protected void eliminaPendientesImpl() {
		// Asks the generator to clean up, the same call closeSourceImpl makes, after the base
		// class has dropped queued handler messages.
		md.cleanup();
	}



}
