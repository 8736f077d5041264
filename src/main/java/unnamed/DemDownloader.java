/*
 * Fetches the 3×3 block of elevation tiles around a position on a background thread, skipping
 * tiles already on disk. For each missing tile it tries the server's region folders in turn,
 * unzips whatever arrives, and then reinitialises the map data sources and notifies the listener.
 * A volatile flag set by cancel stops the loop between tiles and suppresses the callback.
 */
package unnamed;

import android.widget.Toast;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import java.io.File;
import java.util.Locale;

public class DemDownloader {

	public volatile boolean cancelled;
	public final static String[] REGIONS = {
		"Eurasia/",
		"North_America/",
		"South_America/",
		"Africa/",
		"Australia/",
		"Islands/"
	};
	
	public static interface Listener {
		public void onFinished(int numberDownloaded);
	}
	
public DemDownloader() {
}
	
public void downloadTiles(final double lat, final double lon, final Listener listener) {
		(new Thread() {
        	public void run() {
        		
        		// Rounds down for negative values: lat -0.5 gives 0 - 1 = -1, while lat 0.5 gives
        		// 0.
        		int lat_i=(int) lat - (lat>=0?0:1);
    	    	int lon_i=(int) lon - (lon>=0?0:1);
    	    	String localPath = Aplicacion.instance.settings.dirDem;
    	    	boolean downloaded = false;
    	    	int ntiles = 0;
    	    	KmzArchiver logger = new KmzArchiver();
    	    	// i offsets longitude and j offsets latitude, each from -1 to 1, giving nine tiles
    	    	// centred on the position's own tile.
    	    	for (int i=-1; i<=1; i++) {
    	    		for (int j=-1; j<=1; j++) {
    	    			// This break leaves only the inner loop; the check after it ends the outer
    	    			// loop.
    	    			if (isCancelled(DemDownloader.this)) break;
    	    			String xxx = lat_i+j<0?"S":"N";
    	    			int lat1 = Math.abs(lat_i+j);
    	    			String yyy = lon_i+i<0?"W":"E";
    	    			int lon1 = Math.abs(lon_i+i);
    	    			// For lat_i+j = -3 and lon_i+i = 12 this gives S03E012.
    	    			String tilename = String.format(Locale.US, "%s%02d%s%03d", xxx,lat1,yyy,lon1);
    	    			File testFile = new File(localPath+tilename+".hgt");
    	    			// Both the lowercase and the uppercase extension are checked; either file
    	    			// existing skips the download.
    	    			if (!testFile.exists()) {
    	    				testFile = new File(localPath+tilename+".HGT");
            	    		if (!testFile.exists()) {
            	    			downloaded = false;
            	    			// The first region that yields an existing file ends the search;
            	    			// ntiles counts only tiles whose archive unzipped.
            	    			for(String region : getRegions()) {
            	    				String serverName = "https://dds.cr.usgs.gov/srtm/version2_1/SRTM3/"+region+tilename+".hgt.zip";
            	    				String localName = localPath+tilename+".hgt.zip";
	    	    					testFile = (new FileDownloader()).download(serverName, localName);
	    	    					if (testFile!=null && testFile.exists()) {
	    	        	    				if (logger.unzip(testFile.getAbsolutePath(), testFile.getParent())) ntiles++;
	    	        	    				StorageFiles.deleteFile(testFile);
	    	        	    				downloaded = true;
	    	        	    				break;
	    	        	    			}
    	    			
    	    		    		}
            	    			// The error message appears only when no region produced a file.
            	    			if (!downloaded) Aplicacion.instance.showMessage(Aplicacion.instance.getString(R.string.err_dem_down, localPath+tilename+".hgt"), Toast.LENGTH_LONG);
            	    			
        	    			}
    	    			}
    	    		}
    	    		if (isCancelled(DemDownloader.this)) break;
    	    	} 
    	    	final MapDataManager mdm = MapDataManager.getInstance();
        		// Sources are reinitialised even after cancellation, so tiles fetched before the
        		// cancel are still picked up.
        		mdm.initSources();
        		if (isCancelled(DemDownloader.this) || listener==null) return;
        		listener.onFinished(ntiles);
    	    	
        	}}).start(); 
		
	}

	public static String[] getRegions() {
		return REGIONS;
	}

	public void cancel() {
		cancelled = true;
	}

	public static boolean isCancelled(DemDownloader downloader) {
		return downloader.cancelled;
	}
	
}
