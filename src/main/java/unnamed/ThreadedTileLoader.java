/*
 * Loads map tiles from a local tile cache or over HTTP on a fixed pool of worker threads that
 * share one queue guarded by lock. openSource must run first: it starts opening the cache in the
 * background and creates the pool, and the volatile opening flag makes handleTile and flushCache
 * wait until the cache is open. handleTile serves tiles from the cache or passes them to
 * processBitmapQueue, which decodes them, hands them to onTileLoaded and stores the downloads.
 * loadTiles feeds processBytesQueue, which passes decoded bytes to the listener and re-queues
 * failures up to a shared retry limit.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.obdera.oruxmaps.Aplicacion;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;

import unnamed.BitmapDecoder.TileRequestState;

/**
 * El que funciona con Threads. Se usa cuando cach&eacute; en disco
 *
 */
public class ThreadedTileLoader extends MapTileLoader implements TileIndexer {

	public int threadCount;
	public ThreadPoolExecutor downloadPool;
	public MapEvent listener;
	public final Object lock=new Object();
	public int retryCount;
	public int retryLimit;
	public final LinkedList<BitmapDecoder> pendingQueue= new LinkedList<>();
	public final Paint paint;
	public final long mapId;
	public final TileUrlFactory.TileUrl urlFactory;
	public UsernamePasswordCredentials credentials;

	public volatile boolean opening;

	public DbTransaction tileCache=DbTransaction.getInstance();

	public ThreadedTileLoader(MapParams ms){
		super(ms);
		paint = new Paint();
		// The thread count starts at the number of processors clamped to 1 through 4 (8 cores give
		// 4); a positive count from the map parameters then replaces it without that clamp.
		threadCount = Runtime.getRuntime().availableProcessors();
		if (threadCount < 1) {
			threadCount = 1;
		}
		if (threadCount > 4) {
			threadCount = 4;
		}
		mapId=ms.getTimestamp();
		urlFactory= ms.getTileUrl();
		if (ms.getCredentials() != null)
			credentials = new UsernamePasswordCredentials(ms.getCredentials()[0], ms.getCredentials()[1]);
		// Opacity is scaled to an alpha value, so 0.5 gives 128; this paint redraws tiles when
		// opacity is below 1.
		paint.setAlpha((int) (ms.getOpacity() * 256));
		if (ms.getThreadCount() >0)
			threadCount =ms.getThreadCount();
	}


	private void flushCache(){
		// Checks every 50 ms until openCache clears the flag, so the flush never runs against a
		// cache that is still opening.
		while(opening)
			try {
				Thread.sleep(50);
			} catch (InterruptedException ignore) {
			}
		try {
			tileCache.flush();
		}
		catch(Exception ignore){
		}
	}
	private void openCache(){
		try {
			tileCache.open();
		}catch(Exception ignore){ }
		opening=false;
	}

	public void  enqueue(final BitmapDecoder loader){

		if(MapParams.isOnlineMode()){
			synchronized (lock) {
				pendingQueue.addLast(loader);
				// A new worker starts unless one is already waiting in the pool's queue; that one
				// drains the queue once it runs.
				if(!downloadPool.isShutdown()&&downloadPool.getQueue().isEmpty())
					downloadPool.execute(bitmapWorker);
			}
		}
		else{
			// In offline mode the tile fails at once, and the failure is reported only when the
			// map source has a provider.
			loader.state = TileRequestState.ERROR;
			if(mapSource.getProvider()!=null)
				notifyTileReady(loader);
		}
	}

	public final Runnable bytesWorker= this::processBytesQueue;

	public void processBytesQueue(){
		CloseableHttpClient hc = null;
		// The HTTP client is created lazily and reused for every tile this worker takes, then
		// closed when the loop ends.
		do{
			BitmapDecoder loader = null;
			synchronized (lock) {
				if (!pendingQueue.isEmpty())
					loader = pendingQueue.removeFirst();
			}
			if (loader == null)
				break;
			CloseableHttpResponse response=null;
			try {
				byte[] bb=getCachedBytes(loader.x,loader.y,loader.zoom);
				// Cached bytes are used first; a missing or empty cache entry leads to a download.
				if(bb!=null && bb.length>0)
					loader.setData(bb);
				else {
					String url = urlFactory.format(loader.x, loader.y, loader.zoom);
					if (((MapParams) mapSource).getQueryParams() != null) {
						url = appendParams(url);
					}

					if (hc == null) {
						hc = HttpClientFactory.create(url, credentials, 12000);
					}
					final HttpGet get = new HttpGet(url);
					if (((MapParams) mapSource).getHeaders() != null) {
						addHeaders(get);
					}
					response = hc.execute(get);
					bb = StreamUtils.readAllBytes(response.getEntity().getContent());
					if (bb.length > 0) {
						loader.setData(bb);
					}
				}
			} catch (Throwable ex) {
				// errores capturados arriba
			} finally {
				if (response != null) {
					try {
						response.close();
					} catch (IOException ignore) {

					}
				}
			}
			MapEvent lsnr = listener;
			// With no listener the worker stops and leaves the remaining tiles in the queue.
			if (lsnr != null){
				// A tile counts as failed unless its data decodes to a bitmap, including when an
				// exception above skipped setting the data.
				boolean error=true;
				if(loader.getData()!=null){
					byte[]bb=loader.getData();
					loader.setBitmap(BitmapDecoder.decode(bb, mapSource.layers[0].tileSize, mapSource.layers[0].tileSize));
					Bitmap bitmap=loader.getBitmap();
					if (bitmap != null) {
						error=false;
						// Below full opacity and without a provider, the bitmap is redrawn through
						// the paint and re-encoded as PNG, so the bytes handed on carry the
						// reduced alpha.
						if (mapSource.getProvider() == null && mapSource.getOpacity() < 1.0f) {
							final Bitmap newbitmap = Bitmap.createBitmap(bitmap.getWidth(),
									bitmap.getHeight(), Bitmap.Config.ARGB_8888);
							final Canvas canvas = new Canvas(newbitmap);
							canvas.drawBitmap(bitmap, 0, 0, paint);
							ByteArrayOutputStream baos=new ByteArrayOutputStream();
							newbitmap.compress(Bitmap.CompressFormat.PNG,100,baos);
							loader.setData(baos.toByteArray());
						}
						loader.prepare();
						loader.state = TileRequestState.CREATED;
						// The bitmap reference is dropped after prepare, so the listener receives
						// the loader with only its byte data.
						loader.setBitmap(null);
						lsnr.tileReady(loader);
					}
				}
				if (error) {
					boolean overLimit;
					synchronized (lock) {
						// retryCount is shared by all workers and reset by loadTiles. Example: 25
						// tiles give retryLimit 3, so the fourth failure overall and every failure
						// after it send tileReady(null) instead of re-queueing the tile.
						overLimit = ++retryCount > retryLimit;
					}
					if (overLimit) {
						lsnr.tileReady(null);
					} else {
						synchronized (lock) {
							// The failed tile goes to the back of the queue and is retried by
							// whichever worker takes it next.
							pendingQueue.add(loader);
						}
					}
				}
			}
			else
				break;
		}while(true);
		if(hc!=null){
			try {
				hc.close();
			} catch (IOException ignore) {
			}
		}
	}

	public final Runnable bitmapWorker = this::processBitmapQueue;
	public void processBitmapQueue(){
		CloseableHttpClient hc=null;
		do{
			BitmapDecoder loader=null;
			synchronized(lock){
				if(!pendingQueue.isEmpty())
					loader=pendingQueue.removeFirst();
			}
			if(loader==null)
				break;
			CloseableHttpResponse response=null;
			loader.state = TileRequestState.DOWNLOADING;
			try{
				int tx=loader.x;
				// On a locked map, x wraps to the number of tile columns at that zoom; zoom 3 has
				// 8 columns, so x = -1 becomes 7 and x = 9 becomes 1.
				if(mapSource.locked){
					if(loader.x<0)
						tx=loader.x+(1<< loader.zoom);
					else
						tx=loader.x%(1<< loader.zoom);
				}
				final Bitmap bb=getCachedBitmap(tx,loader.y,loader.zoom);
				if(bb!=null){
					onTileLoaded(withOpacity(bb),loader);
					// continue in this do-while(true) loop moves on to the next tile, and the
					// finally block still closes any response.
					continue;
				}

				String url = urlFactory.format(tx, loader.y, loader.zoom);
				if (((MapParams)mapSource).getQueryParams()!=null)
					url=appendParams(url);
				if(hc==null){
					hc=HttpClientFactory.create(url,credentials, 20000);
				}
				final HttpGet get=new HttpGet(url);
				if(((MapParams)mapSource).getHeaders()!=null)
					addHeaders(get);
				response=hc.execute(get);
				// When running is false after the request returns, the tile is marked as failed
				// and nobody is notified.
				if(!running){
					loader.state = TileRequestState.ERROR;
				}else {
					byte[] data = StreamUtils.readAllBytes(response.getEntity().getContent());
					if(data.length>0) {
						Bitmap bitmap=BitmapDecoder.decode(data, mapSource.layers[0].tileSize, mapSource.layers[0].tileSize);
						if(bitmap==null){
							loader.state = TileRequestState.ERROR;
							loader.reason=null;
							notifyTileReady(loader);
							continue;
						}
						// Subclass hook, called only after a successful decode and before the
						// opacity redraw.
						onBitmapReady();
						if (mapSource.getProvider()==null && mapSource.getOpacity() < 1.0f) {
							final Bitmap newbitmap = Bitmap.createBitmap(bitmap.getWidth(),
									bitmap.getHeight(), Bitmap.Config.ARGB_8888);
							final Canvas canvas = new Canvas(newbitmap);
							canvas.drawBitmap(bitmap, 0, 0, paint);
							bitmap.recycle();
							bitmap = newbitmap;
						}
						onTileLoaded(bitmap,loader);
						// Only online sources write to the cache, and a failed write is ignored
						// because the tile has already been delivered.
						if(mapSource.isOnline()) {
							try {
								tileCache.putTile(mapId, loader.x, loader.y, loader.zoom, System.currentTimeMillis(), data);
							} catch (Exception ignore) {
							}
						}
					} else {
						loader.state = TileRequestState.ERROR;
						loader.reason=null;
						notifyTileReady(loader);
					}
				}
			}
			catch (Throwable ex) {
				loader.state = TileRequestState.ERROR;
				loader.reason=null;
				// Failures raised once running is false are not reported.
				if(running)
					notifyTileReady(loader);
			}
			finally{
				if(response!=null)
					try {
						response.close();
					} catch (IOException ex) {
					}
			}
		}while(true);
		if(hc!=null){
			try {
				hc.close();
			} catch (IOException ignore) {
			}
		}
	}


	public final void addHeaders(HttpGet request) {
		for(Map.Entry<String,String> entry:((MapParams)(mapSource)).getHeaders())
			request.addHeader(entry.getKey(), entry.getValue());
	}

	public final String appendParams(String url) {
		int s=((MapParams)mapSource).getQueryParams().size();
		if(s>0) {
			// Each query pair is appended as stored and followed by &; for example, pairs a=1 and
			// b=2 add a=1&b=2& to the result of appendQuery.
			final StringBuilder sb = new StringBuilder(HttpRequestUtil.appendQuery(url, ""));
			for (int i = 0; i < s; i++) {
				Map.Entry<String,String> en=((MapParams)mapSource).getQueryParams().get(i);
				sb.append(en.getKey()).append("=").append(en.getValue()).append("&");
			}
			url = sb.toString();
		}
		return url;
	}

	@Override
	public void loadTiles(ArrayList<BitmapDecoder> loaders) {
		// The retry count is reset even when running is false.
		retryCount = 0;
		if(!running)
			return;
		// mantain a number of worker threads
		synchronized(lock){
			// The new batch replaces any tiles that are still queued.
			pendingQueue.clear();
			pendingQueue.addAll(loaders);
			// Allows about one failure per ten tiles, plus one; 9 tiles give 1 and 10 tiles give
			// 2.
			retryLimit = (pendingQueue.size() / 10) + 1;

			// Each task runs until the queue is empty, so threadCount tasks drain the batch
			// together.
			for (int i = 0; i < threadCount; i++)
				if (!downloadPool.isShutdown())
					downloadPool.execute(bytesWorker);
		}
	}

	@Override
	public void releaseResources() {
		Runnable flusher=this::flushCache;
		// The flush runs on the application executor because it may have to wait for the cache to
		// finish opening.
		Aplicacion.instance.getExecutor().execute(flusher);
		synchronized(lock){
			// Shutdown lets tasks already submitted finish but makes the pool reject new ones,
			// which is why enqueue and loadTiles check isShutdown before submitting.
			downloadPool.shutdown();
		}
	}

	@Override
	public void stopWorker() {
		synchronized(lock){
			// Workers finish their current tile and stop once they find the queue empty.
			if(!pendingQueue.isEmpty()) {
				pendingQueue.clear();
			}
		}
	}

	@Override
	public void handleTile(BitmapDecoder loader) {
		// Waits for the cache to open, so the lookup below does not miss a tile only because the
		// cache was not ready yet.
		while(opening)
			try {
				Thread.sleep(50);
			} catch (InterruptedException ignore) {
			}



		Bitmap bb=getCachedBitmap(loader.x,loader.y,loader.zoom);
		if(bb!=null){
			onTileLoaded(withOpacity(bb),loader);
		}else
			enqueue(loader);
	}

	@Override
	public boolean openSource() {
		// The flag is set before the open task is submitted, so callers that wait on it cannot get
		// through before openCache has run.
		opening=true;
		Runnable t=this::openCache;
		Aplicacion.instance.getExecutor().execute(t);
		// Every call creates a new fixed pool with threadCount threads.
		downloadPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(threadCount);
		return true;
	}

	public final Bitmap getCachedBitmap(int x,int y,int z){
		Bitmap bb=null;
		// Any failure, errors included, counts as a cache miss and returns null.
		try{
			bb=tileCache.getTileBitmap(mapId, x, y, z,mapSource.layers[0].tileSize);
		}catch(Throwable ex){
			bb=null;
		}
		return bb;
	}
	/**
	 * The cache holds the tiles as downloaded, so below full opacity and without a provider a
	 * cached tile is redrawn through the paint like a fresh download.
	 */
	private Bitmap withOpacity(Bitmap bb){
		if (mapSource.getProvider()==null && mapSource.getOpacity() < 1.0f) {
			final Bitmap newbitmap = Bitmap.createBitmap(bb.getWidth(),
					bb.getHeight(), Bitmap.Config.ARGB_8888);
			final Canvas canvas = new Canvas(newbitmap);
			canvas.drawBitmap(bb, 0, 0, paint);
			bb.recycle();
			return newbitmap;
		}
		return bb;
	}
	public final byte[]getCachedBytes(int x,int y,int z){
		byte[]bb=null;
		try{
			// As with bitmaps, any failure here counts as a miss, which sends the bytes worker on
			// to a download.
			bb=tileCache.getTileBytes(mapId, x, y, z);
		}catch(Throwable ex){
			bb=null;
		}
		return bb;
	}

	// subclases responden cuando se tiene listo el bitmap para ser procesado
	public void onBitmapReady(){

	}




	@Override
	public void setListener(MapEvent listener) {
		this.listener=listener;
	}

	@Override
	public int tileIndex(final long id, final int x, final int y, final int zoom, final int layers) {
		return tileCache.tileIndex( id,  x,  y, zoom,  layers);
	}
}
