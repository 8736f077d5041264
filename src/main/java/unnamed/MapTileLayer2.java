/*
 * Serves map tiles from one raster file through a CompeRasterReader. openSource raises loading and
 * opens the file on the application's executor; handleTile and releaseResources wait for that flag
 * to drop before using or closing the reader. When the file's tile width divides 256, several
 * source tiles are stitched into one 256-pixel tile using scale. Listener registration and batch
 * loading throw instead of working.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.obdera.oruxmaps.Aplicacion;

import java.io.File;
import java.util.ArrayList;

public class MapTileLayer2 extends MapTileLoader {
public BitmapScaler.CompeRasterReader rasterReader;
public int scale = 1;
public volatile boolean loading;

public MapTileLayer2(MapSource cs) {
	super(cs);
	try {
		// Any failure is swallowed, leaving rasterReader null.
		rasterReader = new BitmapScaler.CompeRasterReader(new File(cs.getPath()));
	} catch (Exception e1) {
	}
}


@Override
public boolean openSource() {
	File cacheFile = new File(mapSource.getPath());
	try {
		if (cacheFile.exists()) {
			loading = true;
			Aplicacion.instance.getExecutor().submit(() -> openCache());
		} else {
			return false;
		}
		return true;
	} catch (Exception e) {
	}
	return false;
}

private void openCache() {
	try {
		rasterReader.open();
		// scale counts source tiles per side of a 256-pixel tile: width 64 gives 4 and width 256
		// gives 1; widths such as 100, which do not divide 256, or widths over 256, where 256 /
		// width is 0, keep scale at 1.
		if (rasterReader.imageWidth > 0 && 256 / rasterReader.imageWidth > 0 && 256 % rasterReader.imageWidth == 0) {
			scale = 256 / rasterReader.imageWidth;
		}

	} catch (Exception e) {
	}
	// Cleared even when opening failed, so threads polling the flag are released.
	loading = false;
}

public final void closeCache() {
	try {
		if (rasterReader != null && rasterReader.loaded) {
			rasterReader.reset();
			rasterReader.close();
		}
	} catch (Exception e) {
	}
}

private void awaitLoading() {
	while (loading) {
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
		}
	}
	closeCache();
}

@Override
public void setListener(final MapEvent observer) {
	throw new RuntimeException("no implementado");
}


@Override
public void stopWorker() {
}

@Override
public void loadTiles(ArrayList<BitmapDecoder> objects) {
	throw new RuntimeException("no implementado");
}

@Override
public void releaseResources() {
	if (loading) {
		// While the open is still running, closing moves to a worker that polls until it ends, so
		// the reader is not closed part-way through opening.
		Aplicacion.instance.getExecutor().submit(() -> awaitLoading());
	} else {
		closeCache();
	}
}


@Override
public void handleTile(BitmapDecoder tile) {
	while (loading) {
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
		}
	}
	Bitmap bitmap = null;
	// The reader's levels run opposite to the map's layers: with 5 layers starting at zoom 10, a
	// zoom-12 tile reads level 5 - 1 - 2 = 2.
	int ilayer = mapSource.layers.length - 1 - (tile.zoom - mapSource.layers[0].zoom);// normalizar
	// el
	// zoom
	if (scale > 1) { // teselas de 256 pero convertido de otro tamaño
		bitmap = Bitmap.createBitmap(rasterReader.imageWidth * scale, rasterReader.imageWidth * scale,
				Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawARGB(0, 255, 255, 255);
		// Output cell (x, y) takes source tile (tile.x * scale + x, tile.y * scale + y); scale 4
		// draws 16 tiles of 64 pixels into a 256 grid, and a missing or failing sub-tile leaves
		// its cell undrawn.
		for (int x = 0; x < scale; x++) {
			for (int y = 0; y < scale; y++) {
				try {
					if (rasterReader.zoomLevels != null) {
						Bitmap subTile = rasterReader.zoomLevels[ilayer].loadTile(tile.x * scale + x,
								tile.y * scale + y);

						if (subTile != null) {
							canvas.drawBitmap(subTile, x * rasterReader.imageWidth, y * rasterReader.imageWidth, null);
						}
					}
				} catch (Exception e) {
				}

			}
		}
	} else {
		try {
			if (rasterReader.zoomLevels != null) {
				bitmap = rasterReader.zoomLevels[ilayer].loadTile(tile.x, tile.y);
			}
		} catch (Exception e) {
		}
	}

	// onTileLoaded is reached only when some bitmap was produced.
	if (bitmap != null) {
		onTileLoaded(bitmap, tile);
	}
}

}
