/*
 * Serves map tiles from a local SQLite image database by tile x, y and zoom. openSourceImpl opens
 * the adapter. The handler built in startHandler then runs on the recolocador looper, reads each
 * requested tile's bitmap and posts the tile to handlerCallBack on success. A tile with no stored
 * image is marked ERROR. The byte-array and CallMe entry points throw a RuntimeException.
 */
package com.obdera.oruxmaps.mapas;

import android.os.Handler;
import android.os.Message;

import com.obdera.oruxmaps.mapas.interfaces.CallMe;
import com.obdera.oruxmaps.utilidades.MapasImagenDBAdapter;

import java.util.ArrayList;

public class MapDownloaderSqlite2 extends MapDownloaderImpl {
	
	
	private MapasImagenDBAdapter source;

	public MapDownloaderSqlite2(MapaRaiz mr) {
		super(mr);
		// The adapter is only built here; it is opened later, in openSourceImpl.
		source = new MapasImagenDBAdapter(mr.dirMap);
	}

	@Override
	protected boolean openSourceImpl(String path) throws Exception {
		source.open();
		return true;
	}

	@Override
	protected void startHandler() {
		
		handlerRecolocador = new Handler(recolocador.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				Tile tile = (Tile) msg.obj;
				msg.obj = null;
				tile.image = source.getImagen(tile.x, tile.y, tile.z);
				
				if (tile.image!=null) {
					tile.estado = Tile.ESTADO.DOWNLOADED;
					// Reading handlerCallBack into a local once means a concurrent reassignment to
					// null cannot strike between the null check and the send.
					Handler h = handlerCallBack;
					if ( h != null) {
						Message msg2 = h.obtainMessage();
						msg2.what = 0;
						msg2.obj = (Object) tile;
						h.sendMessage(msg2);
					}
				} else {
					tile.estado = Tile.ESTADO.ERROR;
				}
			}
		};
	}

	@Override
	protected void eliminaPendientesImpl() {
				
	}

	@Override
	protected void closeSourceImpl() {
		source.close();		
	}

	@Override
	public void getImageByteAsync(final ArrayList<Tile> tileCaller, CallMe call) {
		throw new RuntimeException("no implementado");
		
	}

	@Override
	public void setCallme(CallMe cb) {
		throw new RuntimeException("no implementado");
		
	}

}
