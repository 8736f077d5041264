package com.obdera.oruxmaps.mapas;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.obdera.oruxmaps.utilidades.MapasImagenCacheDBAdapter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.LinkedList;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Downloads map tiles by formatting the pattern with x, y and z, and checks the cache database
 * first. A fixed pool of four workers drains the shared queue tareas. Requests are handed to the
 * recolocador handler thread, so callers never wait on queueLock.
 */
public class MapDownloaderUrl implements MapDownloaderInterface{
	private int fallos;
	private int margenError; // fallos maximos permitidos
	private MapasImagenCacheDBAdapter db;
	private boolean isOpen;
	private Object queueLock = new Object();
	private Object sourceLock = new Object();
	private final int threadPoolSize = 4;
	private ThreadPoolExecutor exe;
	private final LinkedList<TileCaller> tareas= new LinkedList<TileCaller>(); 
	
	protected Formatter f = new Formatter();

	private static final int IO_BUFFER_SIZE = 8 * 1024;
	public boolean doCache=true;

	protected Handler handlerRecolocador;
	private HandlerThread recolocador;
	
	/**
	 * Params
	 */
	protected MapaRaiz mr;
	protected String pattern;
	private int source;
	
    /**
     * Builds the downloader from the map's URL pattern (dirMap) and its source id (urlSource).
     * The pattern is formatted with x, y and z, in that order.
     * @param mr
     */
    public MapDownloaderUrl(MapaRaiz mr){
    	pattern = mr.dirMap;
    	source = mr.urlSource;
    	this.mr = mr;
    }


	/**
	 * Returns null when there is no database or the lookup throws.
	 */
	@Override
	public Bitmap getImage(int x, int y, int z) {
		Bitmap bm = null;
		if (db != null) {
			try {
				bm = db.getImagen(source, x, y, z);
			} catch (Exception e) {
			}
		}
		return bm;
	}
	public byte[] getImageByte(int x, int y, int z) {
		byte[] bm = null;
		if (db != null) {
			try {
				bm = db.getImagenByte(source, x, y, z);
			} catch (Exception e) {
			}
		}
		return bm;
	}

	@Override
	public Bitmap getImageAsync(final TileCaller tileCaller) {
		// sourceLock keeps this from racing closeSource on isOpen. The result always arrives through
		// callMe, never as the return value.
		synchronized (sourceLock) {
			if (isOpen) {
				handlerRecolocador.post(new Runnable() {
					public void run() {
						synchronized (queueLock) {
							tareas.addLast(tileCaller);
							if (!exe.isShutdown()) {
								// A new worker is submitted unless one is already waiting in the
								// pool's queue; that one will take the tile once it runs.
								if (exe.getQueue().isEmpty()) {
									exe.execute(downloadTilesTask);
								}
							}
						}
					}
				});
			}
			return null;
		}
	}

	public void getImageByteAsync(final ArrayList<TileCaller> tileCaller) {
		// The failure count restarts for each batch.
		fallos = 0;
		synchronized (sourceLock) {
			if (isOpen) {
				handlerRecolocador.post(new Runnable() {
					public void run() {
						synchronized (queueLock) {
							// A new batch replaces whatever was still pending.
							tareas.clear();
							tareas.addAll(tileCaller);
							// Example: 25 tiles allow 25/10+1 = 3 failures, and there is always at
							// least 1.
							margenError = tareas.size() / 10 + 1;
							// Starts four workers at once. Each one loops until the queue is
							// empty.
							for (int i = 0; i < threadPoolSize; i++) {
								if (!exe.isShutdown()) {
									exe.execute(downloadByteTilesTask);
								}
							}
						}
					}
				});
			}
		}
	}

	private Runnable downloadTilesTask = new Runnable() {
		public void run() {
			downloadTiles();
		}
	};
	private Runnable downloadByteTilesTask = new Runnable() {
		public void run() {
			downloadByteTiles();
		}
	};
	
	private void downloadTiles(){
		InputStream in = null;
		OutputStream out = null;
		TileCaller bmd;
		while (true) {
			synchronized (queueLock) {
				if (!tareas.isEmpty())
					bmd = tareas.removeFirst();
				else
					bmd = null;
			}
			if (bmd==null)
				break;
			Tile tile = bmd.getTile();
			try{
				Bitmap bm = getImage(tile.x, tile.y, tile.z);
				// With lockDownloads set, a cache miss still calls back with a null image instead
				// of downloading, so the caller is not left waiting.
				if (bm!=null || mr.lockDownloads){
					tile.image = bm;
					bmd.callMe(tile);
				}else{
					String tileURLString = buildUrl(bmd);
					in = new BufferedInputStream(new URL(tileURLString).openStream(), IO_BUFFER_SIZE);
					ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
					out = new BufferedOutputStream(dataStream, IO_BUFFER_SIZE);
					copy(in, out);
					out.flush();
					byte[] data = dataStream.toByteArray();
					// An empty body gives no callback and nothing is cached.
					if (data.length > 0) {
						tile.image = BitmapFactory.decodeByteArray(data, 0, data.length);
						bmd.callMe(tile);
						// The raw downloaded bytes are cached, after the caller has already been
						// answered.
						if (doCache && db!=null)
							db.insertTile(source, tile.x, tile.y, tile.z, System.currentTimeMillis(), data);
					}
				}
			}catch (Throwable e) {
				// Any failure, including a decode error, drops the tile without a callback.
				Log.d("oruxmaps-->", "");
			} finally {
				closeStream(in);
				closeStream(out);
			}
		}
	}
	
	private void downloadByteTiles(){
		InputStream in = null;
		OutputStream out = null;
		TileCaller bmd;
		while (true) {
			synchronized (queueLock) {
				if (!tareas.isEmpty())
					bmd = tareas.removeFirst();
				else
					bmd = null;
			}
			if (bmd==null)
				break;
			Tile tile = bmd.getTile();
			try{
				byte[] bm = getImageByte(tile.x, tile.y, tile.z);
				if (bm!=null){
					tile.imageBytes = bm;
				}else{
					String tileURLString = buildUrl(bmd);
					in = new BufferedInputStream(new URL(tileURLString).openStream(), IO_BUFFER_SIZE);
					ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
					out = new BufferedOutputStream(dataStream, IO_BUFFER_SIZE);
					copy(in, out);
					out.flush();
					byte[] data = dataStream.toByteArray();
					if (data.length > 0) {
						tile.imageBytes = data;
					}
				}
				
			}catch (Throwable e) {
			} finally {
				// A tile that ends with no bytes counts as a failure and goes back to the end of
				// the queue. Once the failure count passes margenError, the tile is handed back
				// without bytes. The count is shared by every tile of the batch, not kept per
				// tile.
				if (tile.imageBytes==null){
					// se reintenta hasta superar el margen de error
					boolean agotado;
					synchronized (queueLock) {
						fallos ++;
						agotado = fallos > margenError;
					}
					if (agotado){
						bmd.callMe(tile);
					}else{
						synchronized (queueLock) {
							tareas.add(bmd);
						}
					}
				}else{
					bmd.callMe(tile);
				}
				closeStream(in);
				closeStream(out);
			}
		}
	}

	/**
	 * Copy the inputStream into the outputStream
	 * 
	 * @param in
	 * @param out
	 * @throws IOException
	 */
	private static void copy(final InputStream in, final OutputStream out) throws IOException {
		byte[] b = new byte[IO_BUFFER_SIZE];
		int read;
		while ((read = in.read(b)) != -1) {
			out.write(b, 0, read);
		}
	}
	
	@Override
	public void eliminaPendientes(){
		synchronized (queueLock) {
			if (!tareas.isEmpty())
				tareas.clear();
		}
	}
	
	/**
	 * Closes the stream; if closing fails, runs the garbage collector and waits briefly
	 * 
	 * @param stream
	 */
	private static void closeStream(final Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (Throwable e) {
				System.gc();
				try {
					Thread.sleep(100);
				} catch (InterruptedException ie) {
				}
			}
		}
	}

    /**
     * Build the URL based on the pattern
     * @param bmd
     * @return
     */
    protected synchronized String buildUrl(final TileCaller bmd){
		// Formatter is NOT THREAD SAFE, so this method is synchronized
		Tile tile = bmd.getTile();
		String url = f.format(pattern, tile.x, tile.y, tile.z).toString();
		((StringBuilder)f.out()).setLength(0);
		return url;
    }
    
	@Override
	public void closeSource() {
		synchronized (sourceLock) {
			isOpen=false;
			eliminaPendientes();
			// mata el hilo recolocador y cierra la base de datos desde otro hilo
			mataRecolocador(recolocador,handlerRecolocador,db);
			// Shut down under queueLock so a runnable already posted sees either a live or a shut-down
			// pool, never a change midway.
			synchronized (queueLock) {
				exe.shutdown();
			}
		}
	}

	/**
	 * The quit is posted, so work already queued on the handler runs first. The looper quit and
	 * the database close happen on a separate thread, not on the handler's own thread.
	 */
	private void mataRecolocador(final HandlerThread hilo,final Handler handler, final MapasImagenCacheDBAdapter adaptador){
		handler.post(new Runnable() {
			@Override
			public void run() {
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						synchronized (sourceLock) {
							try {
								hilo.getLooper().quit();
							} catch (Exception e) {
							}
							try{
								adaptador.close();
							}catch (Exception e) {
							}
						}
					}
				});
				t.start();
			}
		});
	}
	
	@Override
	public boolean openSource(String fileName) {
		synchronized (sourceLock) {
			// A second open does nothing. The result is true even when db.open() fails.
			if (!isOpen){
				db = new MapasImagenCacheDBAdapter(fileName);
				recolocador = new HandlerThread("recolocador");
		        recolocador.start();
		        handlerRecolocador = new Handler(recolocador.getLooper());
				try{
					db.open();
				}catch (Exception e) {
				}
				exe = (ThreadPoolExecutor) Executors.newFixedThreadPool(threadPoolSize);
				isOpen=true;
			}
		}
		return true;
	}
	
}
