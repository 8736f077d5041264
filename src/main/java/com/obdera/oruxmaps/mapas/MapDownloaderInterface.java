/*
 * Common contract for tile sources: load tiles directly or by callback, open, close, and drop
 * pending requests.
 */
package com.obdera.oruxmaps.mapas;

import android.graphics.Bitmap;

public interface MapDownloaderInterface {
	public Bitmap getImage(int x, int y, int z);
	public boolean openSource(String sourceName);
	public void closeSource();
	public Bitmap getImageAsync(TileCaller tileCaller);
	public void eliminaPendientes();
}
