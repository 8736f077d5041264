/*
 * Supplies map tiles for MapDownloaderImpl through an alvebex SimpleMapTileProvider, which renders
 * from a local map file in canvas renderer mode or fetches tiles in the download modes. The looper
 * handler from startHandler first checks the image cache database (download modes only) and
 * otherwise asks the provider for the tile. The provider answers later through the director's
 * CallMe, which lands in sendImage. There the cached Tile gets its bitmap, is marked DOWNLOADED,
 * reported to handlerCallBack and saved as PNG. The provider mtp is created in openSourceImpl,
 * cleared in closeSourceImpl and used under the lock on this in between.
 */
package com.obdera.oruxmaps.mapas;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.obdera.oruxmaps.mapas.interfaces.Reseteable;
import com.obdera.oruxmaps.utilidades.MapasImagenCacheDBAdapter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.alvebex.android.maps.MapDatabase;
import org.alvebex.android.maps.MapGeneratorJob;
import org.alvebex.android.maps.MapViewMode;
import org.alvebex.android.maps.SimpleMapTileProvider;

public class MapDownloaderOsm extends MapDownloaderImpl implements Reseteable{
	
    private SimpleMapTileProvider mtp; 
    private MapasImagenCacheDBAdapter db;
	private boolean dabaBaseOn;
		
	/**
	 * Forwards every bitmap the shared provider finishes to sendImage.
	 */
	private MapDownloaderOsmDirector.CallMe cm = new MapDownloaderOsmDirector.CallMe() {
		@Override
		public void putTileOnBitmap(MapGeneratorJob mapGeneratorJob, Bitmap bitmap) {
			sendImage(mapGeneratorJob,bitmap);	
		}
	};
	
	public MapDownloaderOsm(MapaRaiz mr){
		super(mr);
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
		// Same lock as the handler and eliminaPendientesImpl, so no request reaches the provider
		// while it is being destroyed.
		synchronized (this){
			if (mtp!=null){
				mtp.destroy();
				mtp = null;
			}
		}
	}

	@Override
	protected boolean openSourceImpl(String strFileUrl) throws Exception{
		boolean res=true;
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
			mtp = MapDownloaderOsmDirector.getMapDownloaderOsmDirector(cm,tipo);
			if (tipo == MapViewMode.CANVAS_RENDERER){
				mtp.getMapDatabase();
				
			    // Fails the open when the map file is not a valid map database; the download modes
			    // always succeed here.
			    if (MapDatabase.isValidMapFile(mapaRaiz.dirMap)) mtp.setMapFile(mapaRaiz.dirMap);
			    else res=false;
			}
		}
		return res;
	}
	
 	@Override
	protected void startHandler(){
		handlerRecolocador = new Handler(recolocador.getLooper()){
			@Override
			public void handleMessage(Message msg){
				Tile tile = (Tile) msg.obj;
				msg.obj = null;
				if (dabaBaseOn){
					// la comprueba en base de datos
					tile.image = getImage(tile.x, tile.y, tile.z);
				} 
				// A database hit is reported at once; on a miss the tile stays REQUESTED until the
				// provider's answer reaches sendImage.
				if (tile.image != null){
					tile.estado = Tile.ESTADO.DOWNLOADED;
					Handler h = handlerCallBack;
					if (h != null){
						msg = h.obtainMessage();
						msg.what = 0;
						msg.obj = tile;
						h.sendMessage(msg);
					}					
				} else {
					// la pide
					synchronized (MapDownloaderOsm.this) {
						// mtp is null after closeSourceImpl, and the request is then dropped.
						if (mtp != null){
							try{
								mtp.requestTiles(new org.alvebex.android.maps.Tile [] {new org.alvebex.android.maps.Tile(tile.x, tile.y, (byte) tile.z)});
							} catch (Exception e){
								
							}
						}
					}
				}
			}
		};
		
	}
	
	private Bitmap getImage(int x,int y, int z){
		Bitmap bm = null;
		if (db!=null){
			try {
				bm = db.getImagen(mapaRaiz.urlSource, x, y, z);
			} catch(Exception e){
				
			}
		}
		return bm;
	}
	
	private void sendImage(MapGeneratorJob mapGeneratorJob, Bitmap bitmap){
    	org.alvebex.android.maps.Tile tt = mapGeneratorJob.getTile();
    	// The zoom is stored as a byte, so masking gives 0 to 255; for example, a byte of -56
    	// becomes zoom 200.
    	int z = tt.zoomLevel&0xff;

		Mapa mapa = null;
		// The matched layer only checks that this map has a layer for zoom z; results for other
		// zoom levels are discarded.
		for (Mapa m : mapaRaiz.capasMapa){
			if (m.nivelCapa == z) {
				mapa = m;
				break;
			}
		}
		// no hay capa para ese nivel de zoom
		if (mapa == null) return;
		
		Tile t = null;
		synchronized(cache){
			int res;
    		// A tile evicted or reset since the request has x of -1 and is not found, so its late
    		// result is dropped.
    		res = cache.getTile((int)tt.getX(),(int)tt.getY(),z);
    		if (res>-1){
    			t = cache.get(res);
 	    	   	// Copied into an immutable RGB_565 bitmap so the tile does not hold the provider's
 	    	   	// bitmap.
 	    	   	t.image = bitmap.copy(Bitmap.Config.RGB_565, false);
    		}
		}
		Handler h = handlerCallBack;
		// The tile is marked DOWNLOADED and posted only when it was found and a callback handler
		// is set.
		if (h != null && t!=null){
			t.estado = Tile.ESTADO.DOWNLOADED;
			Message msg = h.obtainMessage();
			msg.what = 0;
			msg.obj = t;
			h.sendMessage(msg);
		}	
		// Saved only when the tile was still cached, and only in the download modes, since db is
		// opened only there.
		if (t!=null && db != null){
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, bos);
			byte[] bitmapdata = bos.toByteArray();
			if (dabaBaseOn){
				try{
					db.insertTile(mapaRaiz.urlSource, t.x, t.y, t.z, System.currentTimeMillis(), bitmapdata);
					bos.close();
				} catch (Exception e){
					
				}
			}
		}
	}
	
	private com.obdera.oruxmaps.mapas.interfaces.CallMe cmAsync;
	@Override
	public void getImageByteAsync(final ArrayList<Tile> tiles,final com.obdera.oruxmaps.mapas.interfaces.CallMe cm) {
		cmAsync = cm;
		// Uses its own temporary provider, so these requests don't mix with the display cache or
		// the database.
		new Thread(){
			public void run(){
				boolean loop = true;
				MapViewMode tipo = MapViewMode.valueOf(mapaRaiz.tipoMapa);
				SimpleMapTileProvider mtpTemp = new SimpleMapTileProvider(tipo) {
					@Override
					public synchronized void putTileOnBitmap(MapGeneratorJob mapGeneratorJob, Bitmap bitmap) {
				    	com.obdera.oruxmaps.mapas.interfaces.CallMe cm = cmAsync;
						if (cm == null) return;
				    	org.alvebex.android.maps.Tile tt = mapGeneratorJob.getTile();
				    	// Each result goes to the first tile with the same x, y and zoom; the tile
				    	// receives PNG bytes only, and image is cleared again after encoding.
				    	for (Tile tile : tiles){
				    		if (tile.x == tt.getX() && tile.y == tt.getY() && tile.z==tt.zoomLevel){
				    		   	tile.image = bitmap.copy(Bitmap.Config.RGB_565, false);
				    			ByteArrayOutputStream bos = new ByteArrayOutputStream();
								bitmap.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, bos);
								byte[] bitmapdata = bos.toByteArray();
								try {
									bos.close();
								} catch (IOException e) {
								}
								tile.imageBytes  = bitmapdata;
								tile.image = null;
								cm.callMe(tile);
								break;
				    		}
				    	}
				    }
				};
		
				org.alvebex.android.maps.Tile [] mftiles = new org.alvebex.android.maps.Tile[tiles.size()];
				int cont = 0;
				for (Tile t: tiles) 
					mftiles[cont++] = new org.alvebex.android.maps.Tile(t.x, t.y, (byte) t.z);
				mtpTemp.requestTiles(mftiles);
				// The thread keeps the temporary provider alive, polling every 400 ms, until
				// setCallme(null) clears cmAsync or the thread is interrupted; unless the caller
				// does one of these, the thread never ends.
				while (loop) {
					try {
						Thread.sleep(400);
						if (cmAsync == null) loop = false;
					} catch (InterruptedException e) {
						loop = false;
					}
				}
				mtpTemp.destroy();
			}}.start();		
	}
	
	@Override
	public int deleteTiles(int s,int x,int y,int z,int r){
		int deleted = 0;
		if (dabaBaseOn && db != null) 
			deleted = db.deleteTiles(s,x,y,z,r);
		return deleted;
	}

	@Override
	public void setCallme(com.obdera.oruxmaps.mapas.interfaces.CallMe cm) {
		cmAsync = cm;
	}

	@Override
	protected void eliminaPendientesImpl() {
		// Drops jobs queued in the provider; the base class has already removed queued handler
		// messages.
		synchronized (this) {
            if (mtp!=null) mtp.clearJobs();
		}
	}
	
	
		
	/**
	 * Factory for the provider used by openSourceImpl: it sets the provider's view mode and the
	 * callback that receives finished tiles.
	 */
	public static class MapDownloaderOsmDirector {

		public interface CallMe{
			public void putTileOnBitmap(MapGeneratorJob mapGeneratorJob, Bitmap bitmap);
		}
		
		public static class MyMapTileProvider extends SimpleMapTileProvider{
			private CallMe cm;
			
			public MyMapTileProvider(MapViewMode mapViewMode) {
				super(mapViewMode);
			}
			
			public void setCallMe(CallMe cm){
				this.cm = cm;
			}
			
			@Override
			public synchronized void putTileOnBitmap(MapGeneratorJob mapGeneratorJob, Bitmap bitmap){
				if (cm!=null && mapGeneratorJob.getTile()!=null) 
					cm.putTileOnBitmap(mapGeneratorJob, bitmap);
			}
			
		}

		private MapDownloaderOsmDirector(){
			
		}
		
		public static MyMapTileProvider getMapDownloaderOsmDirector(CallMe cm, MapViewMode mapViewMode){
			MyMapTileProvider mtp =  new MyMapTileProvider(mapViewMode);
		    mtp.setMapViewMode(mapViewMode);
			mtp.setCallMe(cm);
			return mtp;
		}
		
	}

}
