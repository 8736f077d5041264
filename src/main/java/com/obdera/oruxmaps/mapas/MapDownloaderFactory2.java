package com.obdera.oruxmaps.mapas;

/**
 * Genera los objetos que descargan los tiles.
 */
public class MapDownloaderFactory2 {

	public static enum TIPO {
		SQLITE,
		FILE,
		URL
	}

	/**
	 * @param mr
	 *            RootMap asociado para construir el conector
	 * @return El tipo de conector necesario
	 */
	public static MapDownloaderInterface getInstance(MapaRaiz mr, String[] ops, String op) {
		// calVersion picks the connector and must not be null. 3.1 and 3.2 share the URL connector
		// with different operation sources, and any other value falls back to local image files.
		MapDownloaderInterface res;
		if (mr.calVersion.equals("3.1")) {
			res = new MapDownloaderUrl3(mr, OpsManager.getOp(mr.dirMap, ops, op));
		} else if (mr.calVersion.equals("3.0")) {
			res = new MapDownloaderSqlite2(mr);
		} else if (mr.calVersion.equals("3.2")) {
			 res = new MapDownloaderUrl3(mr, OpsManager.getWmsop(mr));
		} else if (mr.calVersion.equals("3.8")) {
			res = new MapDownloaderFileCMap(mr);
		} else if (mr.calVersion.equals("3.5")) {
			res = new MapDownloaderBlank();
		} else if (mr.calVersion.equals("3.9")) {
			res = new MapDownloaderOsm(mr);
		} else if (mr.calVersion.equals("3.9b")) {
			res = new MapDownloaderMf03(mr);
		} else {
			res = new MapDownloaderFile2(mr);
		}
		return res;
	}
}
