/*
 * Supplies plain white 256x256 tiles for maps with no image source: openSource always succeeds,
 * cache and pending calls do nothing, and the async callback methods throw.
 */
package com.obdera.oruxmaps.mapas;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;

import com.obdera.oruxmaps.mapas.interfaces.CallMe;

import java.util.ArrayList;

public class MapDownloaderBlank implements MapDownloaderInterface{
	private Tile tile = new Tile(null, 0, 0, 0);
	private Tile[] tileBuffer = new Tile[64];
	private Bitmap bm = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);	
	{
		bm.eraseColor(Color.WHITE);
	}	
	
	
	@Override
	public void closeSource() {	}

	@Override
	public void eliminaPendientes() { }

	@Override
	public int getCacheSize() {
		return 1;
	}

	/**
	 * Fills the first largo slots of the 64-entry buffer with the one shared Tile holding the
	 * white bitmap, so largo above 64 throws; later slots keep what earlier calls left.
	 */
	@Override
	public Tile[] getTile(Mapa mapa, int[][] xy, int largo) {
		for(int i=0; i<largo; i++) 
		{
			tileBuffer[i]=tile;
			tileBuffer[i].image=bm;
		}
		return tileBuffer;
	}

	@Override
	public boolean openSource(String nombreMapa) {
		return true;
	}

	@Override
	public void resetCache() {  }

	@Override
	public void setCacheSize(int size) {	}

	@Override
	public void setHandler(Handler mCallBack) { 	}

	@Override
	public void getImageByteAsync(ArrayList<Tile> tiles, CallMe call) {
		throw new RuntimeException("no implementado");
	}
	@Override
	public void setCallme(CallMe call) {
		throw new RuntimeException("no implementado");
	}
}
