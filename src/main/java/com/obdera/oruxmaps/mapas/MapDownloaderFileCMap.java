/*
 * Serves tiles from a single-file tiled map, read through CMapDownloader.RmapFile, which the
 * constructor opens from dirMap. Requests are handled on the recolocador looper thread. Each
 * decoded JPEG is stored in its tile and posted to handlerCallBack. Any failure, including a file
 * that never opened, leaves the tile in ERROR.
 */
package com.obdera.oruxmaps.mapas;

import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.obdera.oruxmaps.mapas.interfaces.CallMe;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class MapDownloaderFileCMap extends MapDownloaderImpl {

	private CMapDownloader.RmapFile rmapFile;

	public MapDownloaderFileCMap(MapaRaiz mr) {
		super(mr);
		try {
			rmapFile = new CMapDownloader.RmapFile(new File(mr.dirMap));
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
	}

	@Override
	protected void closeSourceImpl() {
	}

	@Override
	protected boolean openSourceImpl(String nombreMapa) {
		File sdcard = Environment.getExternalStorageDirectory();
		try {
			File dir = new File(mapaRaiz.dirMap);
			if (sdcard.canRead() && dir != null && dir.exists()) {
				return true;
			}
		} catch (SecurityException se) {
		}
		return false;
	}

	@Override
	protected void eliminaPendientesImpl() {
	}

	@Override
	protected void startHandler() {
		handlerRecolocador = new Handler(recolocador.getLooper()) {
			public void handleMessage(Message msg) {
				final Tile tile = (Tile) msg.obj;
				msg.obj = null;
				Bitmap bm = null;
				// Zoom levels in the file run in reverse of tile levels: with 5 layers, first
				// layer level 2 and capaInicio 3, z 5 gives index 4 and z 9 gives index 0; an
				// index out of range throws and is caught below.
				int zoomIndex = mapaRaiz.capasMapa.length - 1
						- (tile.z - mapaRaiz.capasMapa[0].nivelCapa - mapaRaiz.capaInicio);
				try {
					bm = rmapFile.zoomLevels[zoomIndex].loadJpegAtOffset(tile.x, tile.y);
				} catch (Exception e) {bm=null;}
				tile.image = bm;
				if (tile.image != null) {
					tile.estado = Tile.ESTADO.DOWNLOADED;
					Handler h = handlerCallBack;
					if (h != null) {
						Message msg2 = h.obtainMessage();
						msg2.what = 0;
						msg2.obj = tile;
						h.sendMessage(msg2);
					}
				} else {
					tile.estado = Tile.ESTADO.ERROR;
				}
			}
		};
	}
	@Override
	public void getImageByteAsync(ArrayList<Tile> tiles, CallMe call) {
		throw new RuntimeException("no implementado");
	}
	@Override
	public void setCallme(CallMe call) {
		throw new RuntimeException("no implementado");
	}
}
