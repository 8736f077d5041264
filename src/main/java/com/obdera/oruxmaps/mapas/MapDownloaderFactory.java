/*
 * Picks the tile source for a map: online maps get a URL downloader whose URL builder is chosen by
 * the map's name, and offline maps get a SQLite, URL or file reader chosen by calibration version.
 * Each online variant overrides buildUrl to turn a tile's x, y and z into a request through the
 * inherited pattern and formatter f. Every builder that formats through f clears the formatter's
 * StringBuilder afterwards, and every builder that touches f or a server counter is synchronized.
 * Name tests run in order, and the first match wins.
 */
package com.obdera.oruxmaps.mapas;

import com.obdera.oruxmaps.geoloc.Translator;

import java.util.Locale;

public class MapDownloaderFactory {
	public enum TIPO { SQLITE, FILE, URL };
	
    /**
     * Online wins over calVersion, so an online map never reaches the version checks. Only the
     * exact strings "3.0" and "3.1" choose SQLite or a plain URL downloader; any other version
     * falls back to loose image files.
     */
    public static MapDownloaderInterface getInstance(MapaRaiz mr) {    	
    	MapDownloaderInterface res;
    	if (mr.online) {res = setMapDownloaderUrl(mr);}
        else if (mr.calVersion.equals("3.0")) {res = new MapDownloaderSqlite(mr);}
        else if (mr.calVersion.equals("3.1")) {res = new MapDownloaderUrl(mr);}
        else {res = new MapDownloaderFile(mr);}
		return res;
	}
    
	/**
	 * Returns an anonymous MapDownloaderUrl subclass whose buildUrl fits one server's URL scheme.
	 * A few exact names are tested with equals and families with startsWith, so "OpenStreetMap
	 * Cyclemap" skips the first block and is caught by the second. Unmatched names get the generic
	 * round-robin builder at the end.
	 */
	private static MapDownloaderUrl setMapDownloaderUrl(MapaRaiz mr) {
		if (
			mr.mapName.equals("OpenStreetMap Mapnik")
		|| 	mr.mapName.startsWith("OpenPisteMap")
		|| 	mr.mapName.startsWith("CykloAtlas")
		|| 	mr.mapName.startsWith("Statkart")
		|| 	mr.mapName.startsWith("Street View")
		)
		{return new MapDownloaderUrl(mr){
			// OSM
			@Override
			protected synchronized String buildUrl(TileCaller tileCaller) {			
				Tile tile=tileCaller.getTile();
				// The pattern takes zoom, x and y in that order; emptying f's StringBuilder right
				// after keeps the next call from appending to this URL.
				String s = f.format(pattern,tile.z,tile.x,tile.y).toString();
				((StringBuilder)f.out()).setLength(0);
				return s;			
			}
		};}
		if (	mr.mapName.equals("OpenStreetMap Cyclemap")
		||	mr.mapName.startsWith("Cloudmade")
		)
		{return new MapDownloaderUrl(mr){
			// OSM Cyclemap
			private final String[] SERVER = {"a","b","c"};
			private int maxServers = 3;
			private int serv = 0;
			@Override
			protected synchronized String buildUrl(TileCaller tileCaller) {			
				Tile tile=tileCaller.getTile();
				// Advances before use, so the first URL uses "b", then "c", then "a", and so on;
				// the subdomain letter is the first pattern argument.
				serv=(serv+1)%maxServers;
				String s = f.format(pattern,SERVER[serv],tile.z,tile.x,tile.y).toString();
				((StringBuilder)f.out()).setLength(0);
				return s;			
			}
		};}
		if (	mr.mapName.startsWith("Mapplus")
		)
		{return new MapDownloaderUrl(mr){
			// Mapplus
			private int maxServers = 3;
			private int serv = 0;
			@Override
			protected synchronized String buildUrl(TileCaller tileCaller) {			
				Tile tile=tileCaller.getTile();
				// The server depends on the tile, not on call order: x=5, y=7 gives 12%3=0,
				// formatted as server 1, so a given tile always maps to the same host among 1 to
				// 3.
				serv=(tile.x + tile.y)%maxServers;
				String s = f.format(pattern,serv+1,tile.z,tile.x,tile.y).toString();
				((StringBuilder)f.out()).setLength(0);
				return s;			
			}
		};}
		if (	mr.mapName.startsWith("Multimap")
		)
		{return new MapDownloaderUrl(mr){
			// MultiMap
			private int maxServers = 4;
			private int serv = 0;
			private final char[] CHAR = {'0','1' ,'2' ,'3'};
			@Override
			protected synchronized String buildUrl(TileCaller tileCaller) {			
				Tile tile = tileCaller.getTile();
			    int lx = tile.x;
			    int ly = tile.y;
			    // quadkey del tile, un digito por nivel
			    char[] tilePath = new char[tile.z];
			    for (int i = tile.z - 1; i >= 0; i--) {
			      // Each step takes the low bit of x as bit 0 and the low bit of y as bit 1 of one
			      // base-4 digit, filling from the last position back; x=3, y=5, z=3 gives "213",
			      // and z=0 gives an empty key.
			      int digit = (lx % 2 | ly % 2 << 1);
			      tilePath[i] = CHAR[digit];
			      lx >>= 1;
			      ly >>= 1;
			    }
			    String quadkey = new String(tilePath);
			    String quadPath=quadkey;
			    // Splits the key into six-character groups joined by slashes, so a 14-digit key
			    // becomes "aaaaaa/bbbbbb/cc" and a key of six digits or fewer stays whole.
			    if (tilePath.length>12) quadPath=quadkey.substring(0,6)+"/"+quadkey.substring(6,12)+"/"+quadkey.substring(12);
			    else if (tilePath.length>6) quadPath=quadkey.substring(0,6)+"/"+quadkey.substring(6);
			    // The server counter cycles 1, 2, 3, 0.
			    serv=(serv+1)%maxServers;
			    int servicio;
			    // A service number is chosen by zoom band (below 5, 5 to 11, 12 to 14, then 15 and
			    // above), and the pattern also receives the zoom plus one.
			    if (tile.z < 5) {servicio =  915;}
			    else if (tile.z < 12) {servicio = 916;}
			    else if (tile.z < 15) {servicio = 904;}
			    else {servicio =  932;}		
				String s = f.format(	pattern				
					,serv
					,servicio
					,tile.z+1
					,quadPath
					).toString();
				((StringBuilder)f.out()).setLength(0);
				return s;			
			}
		};}		
		if (	mr.mapName.equals("Microsoft Maps")
		)
		{return new MapDownloaderUrl(mr){
			// Microsoft
			private final char[] CHAR = {'0','1' ,'2' ,'3'};
			@Override
			protected String buildUrl(TileCaller tileCaller) {			
				Tile tile = tileCaller.getTile();
			    int lx = tile.x;
			    int ly = tile.y;
			    char[] tilePath = new char[tile.z];
			    for (int i = tile.z - 1; i >= 0; i--) {
			      int digit = (lx % 2 | ly % 2 << 1);
			      tilePath[i] = CHAR[digit];
			      lx >>= 1;
			      ly >>= 1;
			    }
			    return pattern + new String(tilePath) + ".png?g=45";
			}
		};}		
		if (	mr.mapName.startsWith("Ordnance")
		)
		{return new MapDownloaderUrl(mr){
			// Microsoft OS
			private final char[] CHAR = {'0','1' ,'2' ,'3'};
			@Override
			protected String buildUrl(TileCaller tileCaller) {			
				Tile tile = tileCaller.getTile();
			    int lx = tile.x;
			    int ly = tile.y;
			    char[] tilePath = new char[tile.z];
			    for (int i = tile.z - 1; i >= 0; i--) {
			      int digit = (lx % 2 | ly % 2 << 1);
			      tilePath[i] = CHAR[digit];
			      lx >>= 1;
			      ly >>= 1;
			    }
			    // Zooms below 12 and zooms of 12 or more get different query suffixes.
			    return pattern + new String(tilePath) + ((tile.z<12)?".png?g=373&mkt=en-gb&shading=hill":".png?g=41&productSet=mmOS");
			}
		};}
		if (	mr.mapName.equals("Microsoft Earth")
		)
		{return new MapDownloaderUrl(mr){
			// Microsoft
			private final char[] CHAR = {'0','1' ,'2' ,'3'};
			@Override
			protected String buildUrl(TileCaller tileCaller) {			
				Tile tile = tileCaller.getTile();
			    int lx = tile.x;
			    int ly = tile.y;
			    char[] tilePath = new char[tile.z];
			    for (int i = tile.z - 1; i >= 0; i--) {
			      int digit = (lx % 2 | ly % 2 << 1);
			      tilePath[i] = CHAR[digit];
			      lx >>= 1;
			      ly >>= 1;
			    }
			    return pattern + new String(tilePath) + ".jpg?g=45";
			}
		};}		
		if (	mr.mapName.equals("Microsoft Hybrid")
		)
		{return new MapDownloaderUrl(mr){
			// Microsoft
			private final char[] CHAR = {'0','1' ,'2' ,'3'};
			@Override
			protected String buildUrl(TileCaller tileCaller) {			
				Tile tile = tileCaller.getTile();
			    int lx = tile.x;
			    int ly = tile.y;
			    char[] tilePath = new char[tile.z];
			    for (int i = tile.z - 1; i >= 0; i--) {
			      int digit = (lx % 2 | ly % 2 << 1);
			      tilePath[i] = CHAR[digit];
			      lx >>= 1;
			      ly >>= 1;
			    }
				return pattern + new String(tilePath) + ".jpg?g=45";
			}
		};}				
		if (	mr.mapName.startsWith("Yandex")
		)
		{return new MapDownloaderUrl(mr){
			// yandex
			private int maxServers = 4;
			private int serv = 0;
			@Override
			protected synchronized String buildUrl(TileCaller tileCaller) {			
				Tile tile=tileCaller.getTile();
				// The post-increment is overwritten by the assignment, so serv becomes old%4+1:
				// starting at 0 it yields 1, 2, 3, 4, then 1 again. Arguments go x, y, z here,
				// unlike the z, x, y order above.
				serv=serv++%maxServers+1;
				String s = f.format(pattern,serv,tile.x,tile.y,tile.z).toString();
				((StringBuilder)f.out()).setLength(0);
				return s;			
			}
		};}
		if (	mr.mapName.startsWith("Eniro")
		)
		{return new MapDownloaderUrl(mr){
			// Eniro
			@Override
			protected synchronized String buildUrl(TileCaller tileCaller) {			
				Tile tile=tileCaller.getTile();
				// Flips y to count from the bottom: at z=2 there are 4 rows, so y=0 becomes 3 and
				// y=3 becomes 0.
				int tc_mirrored = ((1 << tile.z) - 1) - tile.y;
				String s = f.format(pattern, tile.z, tile.x, tc_mirrored).toString();
				((StringBuilder)f.out()).setLength(0);
				return s;			
			}
		};}
		
		if (	mr.mapName.startsWith("WMS")){
			return new MapDownloaderUrl(mr){
				@Override
				protected synchronized String buildUrl(TileCaller tileCaller) {	
					// esquinas del tile en lat/lon
					double coords[] = new double[2];
					double baixoDir[] = new double[2];
					Tile tile=tileCaller.getTile();					
					// capasMapa is indexed from the first layer's level, so with
					// capasMapa[0].nivelCapa=10 a tile at z=12 uses the translator of
					// capasMapa[2].
					Translator t = this.mr.capasMapa[tile.z-this.mr.capasMapa[0].nivelCapa].traductor;
					// Tiles are 256 pixels square; the tile's top-left pixel and the pixel just
					// past its bottom-right corner give the two corners of its box.
					t.XYToLatLon(tile.x*256, tile.y*256, coords);
					t.XYToLatLon(tile.x*256+256, tile.y*256+256, baixoDir);
					String ss="";
					try{
						// Locale.ENGLISH keeps a dot as the decimal separator, and the pattern
						// gets coords[1], baixoDir[0], baixoDir[1], coords[0] in that order. If
						// formatting fails, the buffer is still cleared and an empty URL is
						// returned.
						ss = f.format(Locale.ENGLISH,pattern, coords[1], baixoDir[0],baixoDir[1], coords[0]).toString();
						((StringBuilder)f.out()).setLength(0);
					}catch(Exception e){
						((StringBuilder)f.out()).setLength(0);
						ss = "";
					}
					// Spaces left in the formatted URL are escaped as %20.
					ss = ss.replaceAll(" ", "%20");
					return ss;			
				}
			};
		}
		
		if (	mr.mapName.startsWith("Charts")){
			return new MapDownloaderUrl(mr){
				@Override
				protected synchronized String buildUrl(TileCaller tileCaller) {	
					Tile tile=tileCaller.getTile();
					// Arguments go zoom, then y flipped to count from the bottom (z=3, y=2 gives
					// 5), then x.
					String s = f.format(
							pattern,
							tile.z,
							(1 << tile.z) - tile.y - 1,
							tile.x
					).toString();
					((StringBuilder)f.out()).setLength(0);
					return s;			
				}
			};
		}
		
		if (	mr.mapName.startsWith("Hike")
			|| mr.mapName.startsWith("OpenSeaMap")
			){
			return new MapDownloaderUrl(mr){
				// Hike / OpenSeaMap
				@Override
				protected synchronized String buildUrl(TileCaller tileCaller) {			
					Tile tile=tileCaller.getTile();			
					String s = f.format(pattern,tile.z,tile.x,tile.y).toString();
					((StringBuilder)f.out()).setLength(0);
					return s;			
				}
			};
		}
		if (	mr.mapName.startsWith("Google Maps")
			|| mr.mapName.startsWith("Google Terrain")
			){
			return new MapDownloaderUrl(mr){
				// Google
				private int maxServers = 4;
				private int serv = 0;
				// The device language is read once, when the downloader is built, and is passed as
				// the second pattern argument after the server number.
				private String locale=Locale.getDefault().getLanguage();
				@Override
				protected synchronized String buildUrl(TileCaller tileCaller) {			
					Tile tile=tileCaller.getTile();			
					serv=(serv+1)%maxServers;
					String s = f.format(pattern,serv,locale,tile.x,tile.y,tile.z).toString();
					((StringBuilder)f.out()).setLength(0);
					return s;			
				}
			};
		}
		return new MapDownloaderUrl(mr){
			// Otros
			private int maxServers = 4;
			private int serv = 0;			
			@Override
			protected synchronized String buildUrl(TileCaller tileCaller) {			
				Tile tile=tileCaller.getTile();			
				// Fallback for every other online name: the server number cycles 1, 2, 3, 0, and
				// the pattern receives server, x, y, z.
				serv=(serv+1)%maxServers;
				String s = f.format(pattern,serv,tile.x,tile.y,tile.z).toString();
				((StringBuilder)f.out()).setLength(0);
				return s;			
			}
		};
	}
}
