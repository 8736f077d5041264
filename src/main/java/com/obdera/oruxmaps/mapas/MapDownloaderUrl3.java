/*
 * Supplies map tiles by first looking them up in a shared SQLite cache, keyed by the map's
 * urlSource id, and otherwise fetching them over HTTP from the URL the operator builds.
 * Single-tile requests reach handlerRecolocador on the recolocador thread and try the cache there.
 * On a miss, the tile is posted to the hiloDescargador thread, which appends it to the tareas
 * queue and starts a downloadTiles worker on a fixed pool; results go to handlerCallBack, and
 * fresh bytes are written to the cache. Batch byte requests replace the queue and start
 * threadPoolSize downloadByteTiles workers, which report to a CallMe and retry failures within a
 * budget. openSourceImpl must run before any request, because it creates db, hiloDescargador and
 * exe.
 */
package com.obdera.oruxmaps.mapas;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.obdera.oruxmaps.mapas.interfaces.CallMe;
import com.obdera.oruxmaps.mapas.interfaces.Reseteable;
import com.obdera.oruxmaps.utilidades.MapasImagenCacheDBAdapter;

import java.io.Closeable;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.LinkedList;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class MapDownloaderUrl3 extends MapDownloaderImpl implements Reseteable {
	/**
	 * Handler on the descargadorImagenes thread, so additions to the queue are made from one
	 * thread in the order they were posted.
	 */
	protected Handler hiloDescargador;
	private HandlerThread descargadorImagenes;
	private MapasImagenCacheDBAdapter db; 
	protected String pattern;
	protected Formatter f;
	private ThreadPoolExecutor exe;
	/**
	 * Guards tareas, fallos and the check-then-execute and shutdown calls on exe.
	 */
	private Object lock1 = new Object(); 
	private final int threadPoolSize = 4;	
	/**
	 * FIFO queue shared by both worker kinds; each worker removes from the head until the queue is
	 * empty.
	 */
	private final LinkedList<Tile> tareas = new LinkedList<Tile>();
	private Runnable run, run2;
	private CallMe callme;
	private int source;
	private OpsManager.Op operator;
	private HttpParams my_httpParams;
	/**
	 * fallos counts failed tiles in the current byte batch, and margenError is the number of
	 * failures that batch tolerates.
	 */
	private int fallos;
	private int margenError;
	
	public MapDownloaderUrl3(MapaRaiz mr, OpsManager.Op op) {
		super(mr);
		run = new Runnable() { 
			@Override
			public void run() {
				downloadTiles();	
			}			
		};
		run2 = new Runnable() { 
			@Override
			public void run() {
				downloadByteTiles();		
			}						
		};
		
		f = new Formatter();

        pattern = mr.dirMap;
        source = mr.urlSource;
        operator = op;
        // 12000 ms applies to both connecting and waiting for data on every request made with
        // my_httpParams.
        int connection_Timeout = 12000;
        my_httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(my_httpParams, connection_Timeout);
		HttpConnectionParams.setSoTimeout(my_httpParams, connection_Timeout);        
        
		
	}
	int connection_Timeout = 15000;
	

	/**
	 * On a cache miss, a tile is handed to the network queue unless mapaRaiz.lockDownloads is set.
	 * In that case it is marked ERROR at once.
	 */
	@Override
	protected void startHandler() {
		
		handlerRecolocador = new Handler(recolocador.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				Tile tile = (Tile) msg.obj;
				msg.obj = null;
				tile.image = getImage(tile.x, tile.y, tile.z);
				
				if (tile.image!=null) {
					tile.estado = Tile.ESTADO.DOWNLOADED;
					Handler h = handlerCallBack;
					if ( h != null) {
						Message msg2 = h.obtainMessage();
						msg2.what = 0;
						msg2.obj = (Object) tile;
						h.sendMessage(msg2);	
					}
				} else {
					if (!mapaRaiz.lockDownloads) {
						getImageAsync(tile);
					}
					else 
						tile.estado = Tile.ESTADO.ERROR;
				}
			}
		};
	}
	
	/**
	 * Returns null when db is absent or the lookup throws. Any Throwable, including an
	 * out-of-memory error while decoding, resets the cache and requests a garbage collection
	 * instead of propagating.
	 */
	private Bitmap getImage(int x, int y, int z) {
		Bitmap bm = null;
		if(db != null) {
			try { 
				bm = db.getImagen(source, x,y,z);	
			} catch (Throwable e) {
				resetCache();
				System.gc(); 
			}
		}

		return bm ;
	}
	private byte[] getImageByte(int x, int y, int z) {
		byte[] bm = (byte[]) null;
		if(db != null) {
			try { 
				bm = db.getImagenByte(source, x,y,z);	
			} catch (Throwable e) {	
				resetCache();
				System.gc();
			}
		}

		return bm ;
	}	
	/**
	 * Always returns null; the tile arrives later through handlerCallBack. Nothing is queued if
	 * the source is not open.
	 */
	private Bitmap getImageAsync(final Tile tileCaller) {
	    if(!isOpen) return null;
	    hiloDescargador.post(new Runnable() {
	      public void run() {
	    	  	synchronized(lock1){
					tareas.addLast(tileCaller);	
					// A worker is submitted for every queued tile. The fixed pool runs at most
					// threadPoolSize at once, and a worker that finds the queue empty returns.
					if(!exe.isShutdown()) exe.execute(run);
						
	    	  	}
	      }
	    });
	    return null;
	}	
	
	@Override
	public void setCallme(CallMe cb) {
		callme = cb;
		
		
	}	
	
	/**
	 * The batch replaces anything still queued. Example: 25 tiles give margenError 25/10+1 = 3, so
	 * the fourth failure in the batch exceeds it. fallos is reset here, on the calling thread,
	 * before the posted task runs.
	 */
	@Override
	public void getImageByteAsync(final ArrayList<Tile> tileCaller,
			CallMe cb) {		
		callme = cb;
		fallos=0;
	    if(!isOpen) return ;		
    	hiloDescargador.post(new Runnable() { 
	      public void run() {
	    	  	synchronized(lock1){
					tareas.clear();
					tareas.addAll(tileCaller);	
					margenError = tareas.size()/10 + 1;
					for(int i=0;i<threadPoolSize;i++) {
						if(!exe.isShutdown()) exe.execute(run2);						
					}
	    	  	}
	      }
	    });
	}
	
	  
	@Override
	public int deleteTiles(int s,int x,int y,int z, int r) {
		// Delegates to the cache database and returns its count.
		int res = db.deleteTiles(s, x,y,z,r);
		return res;
	}	
	
	/**
	 * Each pass takes one tile under lock1 and works outside the lock, so up to threadPoolSize
	 * downloads run at once. The tile is sent to the UI before its bytes are cached, so a slow
	 * insert does not delay display. Any error is logged, and the loop moves on to the next tile.
	 */
	private void downloadTiles() {
		Tile tile;
		InputStream in = null;
		OutputStream out = null;
		while(true) {
			synchronized(lock1){
				if(!tareas.isEmpty()) {
					tile = tareas.removeFirst();
				} else {
					tile =null;
				}
			}
			if(tile==null) return;
			tile.estado = Tile.ESTADO.DOWNLOADING;					
			try {
				tile.image = getImage(tile.x, tile.y, tile.z);
				if(tile.image!=null) {
					tile.estado = Tile.ESTADO.DOWNLOADED;	
					sendTile(tile);
				} else {
					String tileURLString = operator.getUrl(tile.x,tile.y,tile.z);
					HttpClient client = new DefaultHttpClient();    

					HttpGet request = new HttpGet(tileURLString);
					request.setParams(my_httpParams);
					
					HttpResponse response = client.execute(request);

					byte[] data = EntityUtils.toByteArray(response.getEntity()); 
					// An empty body, or bytes that BitmapFactory cannot decode, leave the tile in
					// ERROR and are not cached.
					if(data.length>0) {
						tile.image = BitmapFactory.decodeByteArray(data, 0, data.length);
						if(tile.image!=null) {
							tile.estado = Tile.ESTADO.DOWNLOADED;
							sendTile(tile);
							//guarda la imagen si se puede guardar
							if(mapaRaiz.cacheable && db!=null) {
								db.insertTile(source, tile.x,tile.y,tile.z,System.currentTimeMillis(), data);
							}
						} else {
							tile.estado = Tile.ESTADO.ERROR;
						}
					} else {
						tile.estado = Tile.ESTADO.ERROR;
					}
				}
			} catch (Throwable e) {
				String m = e.getMessage();
				if(m==null) m="";
				Log.d("oruxmaps-->", m);
			} finally {
				closeStream(in);
				closeStream(out);
			}
		}		
	}	
	
	private void sendTile(Tile tile) {
		Handler h = handlerCallBack;
		if ( h != null) {
			Message msg2 = h.obtainMessage();
			msg2.what = 0;
			msg2.obj = (Object) tile;
			h.sendMessage(msg2);
		}
	}
	
	/**
	 * A tile succeeds only if its bytes decode to a bitmap. That bitmap is then dropped, so only
	 * imageBytes reaches the callback. A failed tile goes back to the tail of the queue while
	 * fallos stays within margenError. Past that, callMe(null) is called for each further failure,
	 * and the tile is not requeued.
	 */
	private void downloadByteTiles() {
		Tile tile;
		while(true) {
			synchronized(lock1){
				if(!tareas.isEmpty()) {
					tile = tareas.removeFirst();
				} else {
					tile =null;
				}
			}
			if(tile==null) return;
			InputStream in = null;
			OutputStream out = null;
			try {
				// A cached entry of zero length counts as a miss and triggers a download.
				byte[] bm = getImageByte(tile.x, tile.y, tile.z);
				if(bm!=null && bm.length>0) {
					tile.imageBytes = bm;
				} else {
					String tileURLString = operator.getUrl(tile.x,tile.y,tile.z);
					HttpClient client = new DefaultHttpClient();    

					HttpGet request = new HttpGet(tileURLString);
					request.setParams(my_httpParams);
					
					HttpResponse response = client.execute(request);

					byte[] data = EntityUtils.toByteArray(response.getEntity()); 
					if(data.length>0) {
						tile.imageBytes = data;
					}
				}	
			} catch (Throwable e) {
				
			} finally {
				closeStream(in);
				closeStream(out);
				// The callback is read once per tile. If it is null, the worker stops and leaves
				// the remaining tiles queued.
				CallMe callme = this.callme;
				if(callme!=null) {
					boolean fail = true;
					if(tile.imageBytes!=null) {
						tile.image = BitmapFactory.decodeByteArray(tile.imageBytes, 0, tile.imageBytes.length);
						if(tile.image!=null) {
							tile.image = null;
							callme.callMe(tile);
							fail = false;
						}
					} 
					if(fail) {						
						boolean excedido;
						synchronized(lock1){
							fallos++;
							excedido = fallos>margenError;
							if(!excedido) tareas.add(tile);
						}
						if(excedido) callme.callMe(null);
					}
				} else {
					break;
				}
			}
		}				
	}	
		
	/**
	 * Running workers finish their current tile, then find the queue empty and return.
	 */
	@Override
	protected void eliminaPendientesImpl () {
		synchronized(lock1){
			if(!tareas.isEmpty()) tareas.clear();
		}
	}
	
	/**
	 * Errors on close are absorbed with a gc request and a 100 ms pause instead of being thrown.
	 */
	private static void closeStream(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (Throwable e) {
				System.gc();
				try {
					Thread.sleep(100);
				} catch (InterruptedException e1) {}
			}
		}
	}
	
	/**
	 * The downloader thread is quit first so no further queue posts run. Shutting the pool down
	 * under lock1 means no posted task can pass its isShutdown check and then call execute on a
	 * shut pool.
	 */
	@Override
	protected void closeSourceImpl() {
		try {
			descargadorImagenes.getLooper().quit();			
		} catch (Exception e) {
		}
		try {
			db.close();
			db = null;			
		} catch (Exception e) {
		}
		synchronized(lock1){
			exe.shutdown();
		}
	}
	
	
	@Override
	protected boolean openSourceImpl(String path) {
        db = MapasImagenCacheDBAdapter.getMapasImagenCacheDBAdapter();
		descargadorImagenes = new HandlerThread("recolocadorMapDownUrl3");
	    descargadorImagenes.start();        
	    hiloDescargador = new Handler(descargadorImagenes.getLooper());  
		try {
			// A failure to open the cache is ignored. db stays set, and later lookups rely on the
			// Throwable catch in getImage.
			db.open();
		} catch (Exception e) {
		}
		exe = (ThreadPoolExecutor)Executors.newFixedThreadPool(threadPoolSize);
		return true;
	}

}
