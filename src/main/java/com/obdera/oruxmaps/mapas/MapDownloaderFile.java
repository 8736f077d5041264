/*
 * Reads offline map tiles as image files, building each path from the map directory, map name,
 * layer level and tile x and y. Layered maps keep one folder per level; flat maps keep tiles
 * beside the map or under a "set" subfolder. Paths are fixed at construction, so closing and
 * dropping pending work do nothing, and opening only checks that external storage is readable.
 */
package com.obdera.oruxmaps.mapas;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.text.DecimalFormat;

public class MapDownloaderFile implements MapDownloaderInterface {
	private static final String set = "set" + File.separator;
	/**
	 * Pads levels to two digits, so level 5 becomes "05".
	 */
	private static final DecimalFormat df = new DecimalFormat("00");
	/**
	 * Shared by every instance; each constructor sets it to RGB_565 decoding.
	 */
	private static final BitmapFactory.Options bmopt = new BitmapFactory.Options();
	private String baseFile;
	private String baseName;
	private String ext;
	private boolean tieneCapas;
	private int baseLevel;

	public MapDownloaderFile(MapaRaiz mr) {
		// separador entre nombre de mapa y capa: espacio, o guion si no existe con espacio
		String compSpace = " ";
		
		if (mr.tieneCapas){
			this.tieneCapas = true;
			baseFile = mr.dirMap+mr.mapName+" ";
			baseLevel = mr.capaInicio;
			// Probes the first level folder: mapName "Alps" with capaInicio 0 and nivelCapa 12
			// tests "Alps 12", and if that is absent the hyphen form "Alps-" is used instead.
			File testFile = new File(baseFile+df.format(baseLevel + mr.capasMapa[0].nivelCapa));
			if (!testFile.exists()){
				compSpace = "-";
				baseFile = mr.dirMap+mr.mapName+compSpace;
			}
		}
		else{
			if (new File(mr.dirMap+"set").exists()){
				baseFile = mr.dirMap+set+mr.mapName;
			}
			else{
				baseFile = mr.dirMap+mr.mapName;
			}
		}
		// Names the file inside each level folder, giving ".../Alps 13/set/Alps 13_5_7" plus ext
		// for x=5, y=7 at level 13; the folder and the file prefix share one separator.
		baseName = File.separator+set+mr.mapName+compSpace;
		ext = mr.extensionFicheroImagen;
		bmopt.inPreferredConfig = Bitmap.Config.RGB_565;
	}

	@Override
	public Bitmap getImage(int x, int y, int z) {
		Bitmap bm;
		if (tieneCapas){
			// The stored level is the layer start plus the requested z; decodeFile yields null
			// when the file is missing or cannot be decoded.
			final String zz = df.format(baseLevel + z); 
			bm = BitmapFactory.decodeFile(baseFile + zz + baseName + zz + "_" + x + "_" + y+ext,bmopt);
		}
		else{
			bm = BitmapFactory.decodeFile(baseFile + "_" + x + "_" + y+ext, bmopt);
		}
		return bm;
	}

	@Override
	public void closeSource() {
	}

	@Override
	public boolean openSource(String sourceName) {
		// sourceName is ignored; success means only that external storage can be read.
		File sdcard = Environment.getExternalStorageDirectory();
		try{
			if (sdcard.canRead()) return true;
		}catch(SecurityException e){
			return false;
		}				
		return false;
	}

	@Override
	public Bitmap getImageAsync(TileCaller tileCaller) {
		final Tile tile = tileCaller.getTile();
		// Loads on the calling thread. The caller is notified even for a null tile, and null is
		// then returned.
		if (tile!=null)
		tile.image = getImage(tile.x,tile.y,tile.z);
		tileCaller.callMe(tile);
		return tile != null ? tile.image : null;
	}

	@Override
	public void eliminaPendientes() {}

}
