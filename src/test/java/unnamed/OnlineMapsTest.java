/*
 * Serves two PNG tiles from a TileServer, registers an online source through onlinemapsources.xml,
 * and reads one tile twice. The server's request log then shows that the second read came from the
 * cache. The test then exports both tiles with MapTileExporter into an "export" folder and rescans
 * the maps. It checks that the exported OTRK map keeps a point at the same place. Order matters:
 * the server holds the tiles before the source is read, the export finishes before the rescan, and
 * ServiceHost.stop runs after each test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.obdera.oruxmaps.Aplicacion;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import standins.OnlineTestRunner;
import standins.ServiceHost;
import standins.TileServer;

/**
 * Job 3 (online sources from the sources XML, tiles from a tile server and cached) and the tile
 * exporter, whose offline copy the maps index then finds (job 2: placed by its calibration).
 */
@RunWith(OnlineTestRunner.class)
public class OnlineMapsTest {

    @After
    public void stop() {
        // Runs after each test, whether it passed or failed.
        ServiceHost.stop();
    }

    @Test
    public void onlineTilesAreFetchedCachedAndExportedToAnOfflineMap() throws Exception {
        TileServer server = new TileServer().start();
        server.put(10, 511, 387, MapEngine.png(Color.BLUE));
        server.put(10, 512, 387, MapEngine.png(Color.GREEN));
        Aplicacion app = MapEngine.started();
        try (FileWriter w = new FileWriter(new File(app.settings.dirCalibration, "onlinemapsources.xml"))) {
            w.write("<onlinemapsources><onlinemapsource uid=\"7301\"><name>Ridge Topo</name>"
                    + "<url><![CDATA[http://tiles.example.org/{$z}/{$x}/{$y}.png]]></url>"
                    + "<minzoom>2</minzoom><maxzoom>12</maxzoom><projection>MERCATORESFERICA</projection>"
                    + "</onlinemapsource></onlinemapsources>");
        }
        // Reloads so the XML just written is read; findSource only sees sources known after this.
        app.storageManager.reload();
        MapSource source = app.storageManager.findSource("Ridge Topo");
        assertNotNull(source);

        TileProvider online = TileLayerFactory.create(source);
        assertNotNull(MapEngine.tile(online, 10, 511, 387).getBitmap());
        online.close();
        // a second look comes from the tile cache
        online = TileLayerFactory.create(source);
        assertNotNull(MapEngine.tile(online, 10, 511, 387).getBitmap());
        online.close();
        // Two providers read the tile but only one request reached the server, so the second read
        // came from the cache.
        assertEquals("[/10/511/387.png]", server.requests.toString());

        List<String> results = new ArrayList<>();
        MapTileExporter exporter = new MapTileExporter();
        ArrayList<MapTileExporter.TileRange> ranges = new ArrayList<>();
        // Layers are indexed from the source's first zoom, so zoom 10 is index 10 minus
        // layers[0].zoom.
        int layer = 10 - source.layers[0].zoom;
        // Columns 511 to 512 on row 387 make two tiles, so two results are awaited.
        ranges.add(new MapTileExporter.TileRange(source, layer, 511, 387, 512, 387));
        String folder = new File(app.settings.dirCalibration, "export").getAbsolutePath();
        // 0 is the expected return for a started download; the results arrive later through the
        // callback.
        assertEquals(0, exporter.startDownload(ranges, folder, "Export", new MapTileExporter.TileResultCallback() {
            @Override
            public void onResult(Result result) {
                results.add(result.name());
            }
        }, false));
        // Polls up to 100 times 50 ms, 5 s in all, for both tile results.
        for (int i = 0; i < 100 && results.size() < 2; i++) Thread.sleep(50);
        exporter.closeInBackground();
        assertEquals("[OK, OK]", results.toString());

        // Rescans so the exported folder is indexed like any other offline map.
        app.mapManager.initialize(true, new MapRepository.ScanResult2());
        MapSource offline = app.mapManager.findMapByName("Export");
        assertNotNull(app.mapManager.getMaps().toString(), offline);
        assertEquals(MapSource.MapType.OTRK, offline.getType());
        // the point at the middle of online tile (512, 387) lies in the middle of the offline map's second tile
        double[] ll = source.layers[layer].getProjection().pixelsToCoords(512 * 256 + 128, 387 * 256 + 128, new double[2]);
        MapLayer offlineLayer = offline.layers[0];
        int[] px = offlineLayer.getProjection().metersToPixels(ll[0], ll[1], new int[2]);
        assertEquals(256 + 128, px[0], 1);
        assertEquals(128, px[1], 1);
        TileProvider tiles = TileLayerFactory.create(offline);
        // Column 1 is the export's second tile, the one taken from online column 512.
        assertNotNull(MapEngine.tile(tiles, offlineLayer.zoom, 1, 0).getBitmap());
        tiles.close();
    }
}
