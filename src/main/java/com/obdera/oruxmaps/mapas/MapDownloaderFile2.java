/*
 * Loads tiles from image files on local storage, one file per tile, decoding them as RGB_565
 * bitmaps on the recolocador looper thread. The constructor works out the path prefix once. The
 * handler built in startHandler then forms each tile's file name from its level and x, y indices,
 * stores the bitmap in the tile and posts it to handlerCallBack. A tile whose file is missing or
 * undecodable is marked ERROR and not posted.
 */
package com.obdera.oruxmaps.mapas;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.obdera.oruxmaps.mapas.interfaces.CallMe;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Conector a ficheros de imagen locales
 */
public class MapDownloaderFile2 extends MapDownloaderImpl {

	private boolean tieneCapas;
	private String baseFile, baseName, ext;
	private int baseLevel;
	private static final String set = "set"+File.separator;
	private static final DecimalFormat df = new DecimalFormat("00");
	private static final BitmapFactory.Options bmopt = new BitmapFactory.Options();
	static {
		bmopt.inPreferredConfig = Bitmap.Config.RGB_565;
	}


	public MapDownloaderFile2(MapaRaiz mr) {
		super(mr);
		String sep=" ";
		if (mr.tieneCapas) {// si no existe el nivel separado por espacio, se usa guion
			tieneCapas = true;
			baseFile = mr.dirMap+mr.mapName+" ";
			baseLevel = mr.capaInicio;			
			// Probes the first level with a space separator: map Map, capaInicio 3 and first layer
			// level 2 give dirMap + "Map 05"; if that is absent, the hyphen form is used for every
			// level.
			File f = new File(baseFile+df.format(baseLevel+ mr.capasMapa[0].nivelCapa));
			if (!f.exists()){
				sep="-";
				baseFile=mr.dirMap+mr.mapName+sep;
			}
		} else {
			// mapas planos
			File set = new File(mr.dirMap+"set");
			if (set.exists()) baseFile = mr.dirMap + MapDownloaderFile2.set+ mr.mapName;
			else baseFile = mr.dirMap + mr.mapName;
		}
		// A layered tile path is baseFile + level + baseName + level + _x_y + ext, e.g. level 05,
		// tile 4,7: dirMap + "Map 05/set/Map 05_4_7" + ext.
		baseName = File.separator + set + mr.mapName +sep;
		ext = mr.extensionFicheroImagen;
	}

	@Override
	protected void closeSourceImpl() {}
	
	/**
	 * Only checks that external storage is readable; no tile file is opened here.
	 */
	@Override
	protected boolean openSourceImpl(String nombreMapa) {
		File sdcard = Environment.getExternalStorageDirectory();
		try {
			if (sdcard.canRead()) {
				return true;
			}
		} catch (SecurityException se) {}
		return false;
	}

	@Override
	protected void eliminaPendientesImpl() { 	}

	@Override
	protected void startHandler() {
		handlerRecolocador = new Handler(recolocador.getLooper()) {
			public void handleMessage(Message msg) {
				final Tile tile = (Tile) msg.obj;
				msg.obj = null;
				Bitmap bm;
				if (tieneCapas){
					String levelName = df.format(tile.z + baseLevel);
					bm = BitmapFactory.decodeFile(baseFile
						+ levelName
						+ baseName
						+ levelName
						+ "_" + tile.x + "_" + tile.y + ext, bmopt);
				}else{
					// Flat maps have no level part: dirMap + "set/Map_4_7" + ext when a set folder
					// exists, otherwise without it.
					bm = BitmapFactory.decodeFile(baseFile
							+ "_" + tile.x + "_" + tile.y + ext, bmopt);					
				}
				tile.image = bm;
				if (tile.image != null) {
					tile.estado = Tile.ESTADO.DOWNLOADED;
					Handler h = handlerCallBack;
					if (h != null) {
						Message msg2 = h
								.obtainMessage();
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
