/*
 * Builds and caches the catalogue of online map sources as one shared instance. On first use or on
 * a forced reload, iniciaWms reads WMS definitions from wms_services.xml, then WMS rows from the
 * maps database, then tile sources from onlinemapsources.xml (falling back to the bundled asset),
 * adds two built-in entries, sorts everything by name and builds a flat tree. Each source becomes
 * a MapaRaiz with one calibrated layer per zoom level, produced by one of two mapaUrlBuilder
 * overloads: a square world grid or a rectangle around a UTM zone. Parse errors are caught per
 * entry and per source, so a malformed entry is skipped and an unreadable source adds nothing
 * while loading continues. getMapas, getMapa and mapasTree trigger loading when the cache is
 * empty.
 */
package com.obdera.oruxmaps.mapas;

import com.obdera.oruxmaps.actividades.AppStatus;
import com.obdera.oruxmaps.geoloc.TranslatorP2LatLon;
import com.obdera.oruxmaps.geoloc.TranslatorP2Mercator;
import com.obdera.oruxmaps.geoloc.TranslatorP2MercatorEllipsoidal;
import com.obdera.oruxmaps.geoloc.projection.UtmProjection;
import com.obdera.oruxmaps.utilidades.MapasDBAdapter;
import unnamed.TreeNode;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.alvebex.android.maps.MapViewMode;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;

public class MapaUrlManager2
{

  /**
   * Created lazily on the first getMapaUrlManager2 call; the private constructor leaves this as
   * the only way to obtain an instance.
   */
  private static MapaUrlManager2 instance = null;
  /**
   * Both caches stay null until the first load, then are replaced together at the end of each
   * iniciaWms run.
   */
  private TreeNode<MapaRaiz> mapasTree = null;
  private ArrayList<MapaRaiz> mapas = null;

  private MapaUrlManager2()
  {
  }

  public static MapaUrlManager2 getMapaUrlManager2()
  {
    if (instance == null)
      instance = new MapaUrlManager2();
    return instance;
  }

  /**
   * Returns the names in the sorted order iniciaWms leaves the list in, loading from the default
   * map directory if nothing is cached yet.
   */
  public String[] getMapas()
  {
    if (mapas == null) iniciaWms(AppStatus.getInstance().sdcard + "/oruxmaps/mapfiles/");
    String[] res = new String[mapas.size()];
    for (int i = 0; i < res.length; i++)
      res[i] = mapas.get(i).mapName;
    return res;
  }

  private synchronized void iniciaWms(String dirmapas)
  {
    // Filled in a local list and assigned to the fields only at the end, so the cached list is not
    // replaced until loading finishes.
    ArrayList<MapaRaiz> mapas = new ArrayList<MapaRaiz>();
    // Lee el xml wms_services.xml
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    dbf.setNamespaceAware(true);
    Document xml;
    Element root;
    try
    {

      DocumentBuilder parser = dbf.newDocumentBuilder();
      // A missing or unparsable file throws here, and the outer catch skips every XML WMS entry
      // before the database is read.
      xml = parser.parse(new File(dirmapas + "wms_services.xml"));
      root         = xml.getDocumentElement();
      if (root == null) throw new Exception();
      // getElementsByTagName matches descendants at any depth. For each tag below, only the first
      // match and its first child are read, and that child must be a Text node or the cast throws
      // and the entry is dropped.
      NodeList nl = root.getElementsByTagName("wms");
      int cont = nl.getLength();

      for (int i = 0; i < cont; i++)
      {
        try
        {
          Wms wms = new Wms();
          Element n = (Element) nl.item(i);
          Element e = (Element) n.getElementsByTagName("name").item(0);
          // name, uid, format, coordinatesystem, url and both zoom levels are required, and a
          // missing one continues to the next entry. layers and style default to empty, and
          // website may stay null.
          if (e != null && e.hasChildNodes())
            wms.name = "WMS:" + ((Text) e.getFirstChild()).getNodeValue();
          else
            continue;
          e = (Element) n.getElementsByTagName("uid").item(0);
          if (e != null && e.hasChildNodes())
            wms.uid = Integer.parseInt(((Text) e.getFirstChild()).getNodeValue());
          else
            continue;
          e = (Element) n.getElementsByTagName("format").item(0);
          if (e != null && e.hasChildNodes())
            wms.format = ((Text) e.getFirstChild()).getNodeValue();
          else
            continue;
          e = (Element) n.getElementsByTagName("coordinatesystem").item(0);
          if (e != null && e.hasChildNodes())
            wms.srs = ((Text) e.getFirstChild()).getNodeValue();
          else
            continue;
          e = (Element) n.getElementsByTagName("layers").item(0);
          if (e != null && e.hasChildNodes())
            wms.layers = ((Text) e.getFirstChild()).getNodeValue();
          else
            wms.layers = "";
          e = (Element) n.getElementsByTagName("style").item(0);
          if (e != null && e.hasChildNodes())
            wms.style = ((Text) e.getFirstChild()).getNodeValue();
          else
            wms.style = "";
          e = (Element) n.getElementsByTagName("url").item(0);
          // The base URL is joined directly to the WMS 1.1.1 GetMap query, so it must already end
          // in '?' or '&'. BBOX keeps four %f placeholders to be filled per tile, and the size is
          // fixed at 256x256. Example: base 'X?', layers 'a', empty style, srs 'EPSG:4326', format
          // 'image/png' gives
          // 'X?version=1.1.1&request=GetMap&Layers=a&Styles=&SRS=EPSG:4326&BBOX=%f,%f,%f,%f&width=256&height=256&format=image/png'.
          if (e != null && e.hasChildNodes())
            wms.url = ((Text) e.getFirstChild()).getNodeValue() + "version=1.1.1&request=GetMap&Layers=" + wms.layers + "&Styles=" + wms.style + "&SRS=" + wms.srs + "&BBOX=%f,%f,%f,%f&width=256&height=256&format=" + wms.format;
          else
            continue;
          e = (Element) n.getElementsByTagName("website").item(0);
          if (e != null && e.hasChildNodes()) wms.website = ((Text) e.getFirstChild()).getNodeValue();
          e = (Element) n.getElementsByTagName("minzoomlevel").item(0);
          // uid and zoom levels go through Integer.parseInt, so non-numeric text throws and the
          // inner catch drops just this entry.
          if (e != null && e.hasChildNodes())
            wms.minz = Integer.parseInt(((Text) e.getFirstChild()).getNodeValue());
          else
            continue;
          e = (Element) n.getElementsByTagName("maxzoomlevel").item(0);
          if (e != null && e.hasChildNodes())
            wms.maxz = Integer.parseInt(((Text) e.getFirstChild()).getNodeValue());
          else
            continue;

          MapaRaiz mr;
          // EPSG:4326 goes on the spherical Mercator world grid. Any other code is handled as UTM
          // through getParamEpsg. An unrecognised code returns null there, the indexing throws,
          // and the entry is dropped.
          if (wms.srs.equals("EPSG:4326"))
          {
            mr = mapaUrlBuilder(wms.name, wms.uid, wms.url, wms.website, wms.minz, wms.maxz, MAP_TYPE.MERCATORESFERICA);
          }
          else
          {
            Object[] pepsg = Wms.getParamEpsg(wms.srs);
            mr = mapaUrlBuilder(wms.name, wms.uid, wms.url, wms.website, wms.minz, wms.maxz, (Integer)pepsg[1], "N".equals(pepsg[0]));
            // The translator is initialised while online is cleared, and the flag is set back to
            // true before the map is stored.
            mr.online = false;
            mr.initTranslator(false);
            mr.online = true;
          }
          // Replaces the '3.1' set by mapaUrlBuilder and is assigned before the downloader factory
          // receives the map.
          mr.calVersion = "3.2";
          mr.setDownloader(MapDownloaderFactory.getInstance(mr));
          mapas.add(mr);
        }
        catch (Exception e1)
        {
        }
      }
    }
    catch (Exception ignored)
    {
    }
    // Lee wms de la DB
    MapasDBAdapter db = MapasDBAdapter.getMapasDBAdapter();
    // Database rows are read next. db.close runs in finally even when opening or querying throws.
    try
    {
      db.open();
      ArrayList<Wms> wmss = new ArrayList<Wms>();
      db.getAllWms(wmss);
      for (Wms wms : wmss)
      {
        // Uses the same GetMap template as the XML path. Here the 'WMS:' prefix is added when
        // building the map rather than when the name is read.
        String url = wms.url + "version=1.1.1&request=GetMap&Layers=" + wms.layers + "&Styles=" + wms.style + "&SRS=" + wms.srs + "&BBOX=" + "%f,%f,%f,%f&width=256&height=256&format=" + wms.format;
        MapaRaiz mr;
        if (wms.srs.equals("EPSG:4326"))
        {
          mr = mapaUrlBuilder("WMS:" + wms.name, wms.uid, url, wms.website, wms.minz, wms.maxz, MAP_TYPE.MERCATORESFERICA);
        }
        else
        {
          Object[] pepsg = Wms.getParamEpsg(wms.srs);
          mr = mapaUrlBuilder("WMS:" + wms.name, wms.uid, url, wms.website, wms.minz, wms.maxz, (Integer)pepsg[1], "N".equals(pepsg[0]));
          mr.online = false;
          mr.initTranslator(false);
          mr.online = true;
        }
        mr.calVersion = "3.2";
        // Unlike XML WMS entries, which keep the MapaRaiz defaults, database rows carry their own
        // downloadable and cacheable flags.
        mr.downloadable = wms.down;
        mr.cacheable = wms.cache;
        mr.setDownloader(MapDownloaderFactory.getInstance(mr));
        mapas.add(mr);
      }
    }
    catch (Exception ignored)
    {

    }
    finally
    {
      db.close();
    }

    // Lee las fuentes de mapas online
    InputSource is;
    // A file in the map directory takes precedence over the copy in the app assets. If both fail,
    // is stays null, the parse below throws, and this source adds nothing.
    try
    {
      is = new InputSource(new FileInputStream(new File(dirmapas + "onlinemapsources.xml")));
    }
    catch (Exception e2)
    {
      try
      {
        is = new InputSource(AppStatus.getInstance().getAssets().open("onlinemapsources.xml"));
      }
      catch (Exception e)
      {
        is = null;
      }
    }
    try
    {
      // Sets UTF-8 as the encoding for reading the byte stream.
      is.setEncoding("utf-8");
      DocumentBuilder parser = dbf.newDocumentBuilder();
      xml = parser.parse(is);
      root = xml.getDocumentElement();
      if (root == null) throw new Exception();
      NodeList nl = root.getElementsByTagName("onlinemapsource");
      int cont = nl.getLength();
      for (int i = 0; i < cont; i++)
      {
        try
        {
          Element n = (Element) nl.item(i);
          String nombre;
          Element e = (Element) n.getElementsByTagName("name").item(0);
          if (e != null && e.hasChildNodes())
            nombre = ((Text) e.getFirstChild()).getNodeValue();
          else
            continue;

          // Ignora mapas vacíos o con nombre eniro
          if (nombre.length() == 0 || nombre.toLowerCase().contains("eniro")) continue;

          // uid is an attribute, not a child element. When it is absent, getAttribute returns an
          // empty string, parseInt throws, and the entry is skipped.
          int uid = Integer.parseInt(n.getAttribute("uid"));
          String url;
          e = (Element) n.getElementsByTagName("url").item(0);
          if (e != null && e.hasChildNodes())
            url = ((Text) e.getFirstChild()).getNodeValue();
          else
            continue;
          String website=null;
          e = (Element) n.getElementsByTagName("website").item(0);
          if (e != null && e.hasChildNodes())
            website = ((Text) e.getFirstChild()).getNodeValue();
          e = (Element) n.getElementsByTagName("projection").item(0);
          MAP_TYPE projection;
          // The text must equal a MAP_TYPE constant name exactly, such as MERCATORESFERICA;
          // otherwise valueOf throws and the entry is skipped.
          if (e != null && e.hasChildNodes())
            projection = MAP_TYPE.valueOf(((Text) e.getFirstChild()).getNodeValue());
          else
            continue;
          String servers=null;
          e = (Element) n.getElementsByTagName("servers").item(0);
          if (e != null && e.hasChildNodes()) servers = ((Text) e.getFirstChild()).getNodeValue();
          // cacheable defaults to true and downloadable to false. Only the exact text '1' makes
          // either true, so '0', 'true' or 'yes' all read as false.
          boolean cacheable=true;
          e = (Element) n.getElementsByTagName("cacheable").item(0);
          if (e != null && e.hasChildNodes())
            cacheable= "1".equals(((Text) e.getFirstChild()).getNodeValue());
          boolean downloadable=false;
          e = (Element) n.getElementsByTagName("downloadable").item(0);
          if (e != null && e.hasChildNodes())
            downloadable= "1".equals(((Text) e.getFirstChild()).getNodeValue());

          String[] ops = new String[5];
          boolean hasops = false;
          e = (Element) n.getElementsByTagName("xop").item(0);
          if (e != null && e.hasChildNodes()) {
            ops[0] = ((Text) e.getFirstChild()).getNodeValue();
            hasops = true;
          }
          e = (Element) n.getElementsByTagName("yop").item(0);
          if (e != null && e.hasChildNodes()) {
            ops[1] = ((Text) e.getFirstChild()).getNodeValue();
            hasops = true;
          }
          e = (Element) n.getElementsByTagName("zop").item(0);
          if (e != null && e.hasChildNodes()) {
            ops[2] = ((Text) e.getFirstChild()).getNodeValue();
            hasops = true;
          }
          e = (Element) n.getElementsByTagName("qop").item(0);
          if (e != null && e.hasChildNodes()) {
            ops[3] = ((Text) e.getFirstChild()).getNodeValue();
            hasops = true;
          }
          e = (Element) n.getElementsByTagName("sop").item(0);
          if (e != null && e.hasChildNodes()) {
            ops[4] = ((Text) e.getFirstChild()).getNodeValue();
            hasops = true;
          }
          if (!hasops) ops = null;

          int minz;
          e = (Element) n.getElementsByTagName("minzoom").item(0);
          if (e != null && e.hasChildNodes())
            minz = Integer.parseInt(((Text) e.getFirstChild()).getNodeValue());
          else
            continue;
          // Both zooms must lie in 0..22, and maxzoom may not be below minzoom; minzoom 5 with
          // maxzoom 3 is skipped. At zoom 22 the world width is 256·2^22 = 2^30 pixels, which
          // still fits in an int.
          if (minz < 0 || minz > 22) continue;
          int maxz;
          e = (Element) n.getElementsByTagName("maxzoom").item(0);
          if (e != null && e.hasChildNodes())
            maxz = Integer.parseInt(((Text) e.getFirstChild()).getNodeValue());
          else
            continue;

          if (maxz < 0 || maxz > 22 || maxz < minz) continue;
          // These sources take their projection from the file and keep the '3.1' calVersion. Their
          // flags are set after the downloader is attached.
          MapaRaiz mr = mapaUrlBuilder(nombre, uid, url, website, minz, maxz, projection);
          mr.setDownloader(MapDownloaderFactory.getInstance(mr));
          mr.cacheable = cacheable;
          mr.downloadable = downloadable;
          mapas.add(mr);
        }
        catch (Exception ignored)
        {
        }
      }
    }
    catch (Exception ignored)
    {
    }
    finally
    {
      try
      {
        // Closes the byte stream of whichever source was opened; nothing is closed when neither
        // opened.
        if (is != null) is.getByteStream().close();
      }
      catch (Exception ignored)
      {
      }
    }

    // Añade opencyclemap y mapnik by default
    MapaRaiz mr = mapaUrlBuilder("Opencyclemap->mapsforge", -99999, null, "© <a href=\"http://www.openstreetmap.org/\">OpenStreetMap</a> contributors, <a href=\"http://creativecommons.org/licenses/by-sa/2.0/\">CC-BY-SA</a>", 0, 17, MAP_TYPE.MERCATORESFERICA);

    // Built-in entries have negative uids (-99999, -99997) and a null URL. tipoMapa names a
    // MapViewMode tile download instead and is set before the downloader factory receives the map.
    mr.calVersion = "3.9b";
    mr.tipoMapa = MapViewMode.OPENCYCLEMAP_TILE_DOWNLOAD.toString();
    mr.setDownloader(MapDownloaderFactory.getInstance(mr));
    if (mr!=null) mapas.add(mr);

    // Añade mapnik
    mr = mapaUrlBuilder("Mapnik->mapsforge", -99997, null, "© <a href=\"http://www.openstreetmap.org/\">OpenStreetMap</a> contributors, <a href=\"http://creativecommons.org/licenses/by-sa/2.0/\">CC-BY-SA</a>", 0, 18, MAP_TYPE.MERCATORESFERICA);

    mr.calVersion = "3.9b";
    mr.tipoMapa = MapViewMode.MAPNIK_TILE_DOWNLOAD.toString();
    mr.setDownloader(MapDownloaderFactory.getInstance(mr));
    if (mr!=null) mapas.add(mr);

    // String.compareTo is case-sensitive, so upper-case names sort before lower-case ones ('Zeta'
    // before 'alpha'), and all 'WMS:' entries sit together.
    Collections.sort(mapas, new Comparator<MapaRaiz>()
    {
      public int compare(MapaRaiz object1, MapaRaiz object2)
      {
        return object1.mapName.compareTo(object2.mapName);
      }
    });

    // The tree is flat: a 'raiz' root with one leaf per map, labelled by mapName and carrying the
    // MapaRaiz.
    TreeNode<MapaRaiz> mapasTree = new TreeNode(null, new ArrayList<TreeNode<MapaRaiz>>(), "raiz", null, "");
    for (MapaRaiz s : mapas)
    {
      TreeNode<MapaRaiz> leaf = new TreeNode(mapasTree, new ArrayList<TreeNode<MapaRaiz>>(0), s.mapName, s, "");
      mapasTree.getChildren().add(leaf);
    }
    // Published only after all sources are read, replacing any earlier list and tree.
    this.mapas = mapas;
    this.mapasTree = mapasTree;
  }

  /**
   * Passing force reloads every source from the default map directory even when a tree is already
   * cached.
   */
  public synchronized TreeNode<MapaRaiz> mapasTree(boolean force)
  {
    if (force || mapasTree == null)
      this.iniciaWms(AppStatus.getInstance().sdcard + "/oruxmaps/mapfiles/");
    return mapasTree;
  }

  /**
   * Linear search by exact mapName that returns the first match or null. An empty list, not only a
   * null one, triggers a reload from dirmapas, which can differ from the default directory the
   * other lookups use.
   */
  public synchronized MapaRaiz getMapa(String name, String dirmapas)
  {
    if (mapas == null || mapas.size() == 0)
      iniciaWms(dirmapas);
    for (MapaRaiz mapa : mapas)
    {
      if (mapa.mapName.equals(name)) return mapa;
    }
    return null;
  }

  /**
   * Holder for one WMS definition, filled by the database adapter and by the XML reader, which
   * iniciaWms turns into a MapaRaiz. style starts empty and maxTilesDay starts at -1.
   */
  public static class Wms
  {
    public String name;
    public String descr;
    public String url;
    public String srs;
    public String style = "";
    public String layers;
    public int minz;
    public int maxz;
    public String website;
    public int uid;
    public boolean down;
    public boolean cache;
    public String format;
    public Layer layer;
    public String version;
    public int maxTilesDay = -1;

    /**
     * Returns {hemisphere, zone} for EPSG codes in four ranges: 32601..32660 and 32701..32760
     * subtract their base, 26901..26923 subtract 26900, and 25828..25838 subtract 25800. Examples:
     * 'EPSG:32630' gives {"N", 30}, 'EPSG:32730' gives {"S", 30}, 'EPSG:25830' gives {"N", 30}.
     * Other codes, a non-EPSG prefix, or malformed text such as 'EPSG' alone (caught index error)
     * give null.
     */
    public static Object[] getParamEpsg(String epsg)
    {
      try
      {
        String val[] = epsg.split(":");
        if ("EPSG".equals(val[0]))
        {
          int e = Integer.parseInt(val[1]);
          if (e > 32600 && e < 32661) return new Object[]
              {"N", new Integer(e - 32600)};
          if (e > 26900 && e < 26924) return new Object[]
              {"N", new Integer(e - 26900)};
          if (e > 25827 && e < 25839) return new Object[]
              {"N", new Integer(e - 25800)};
          if (e > 32700 && e < 32761) return new Object[]
              {"S", new Integer(e - 32700)};
        }
      }
      // ignora errores
      catch (Exception ignored)
      {
      }
      return null;
    }

    /**
     * Layer description that can nest child layers. As a non-static inner class, each Layer is
     * tied to an enclosing Wms instance.
     */
    public class Layer
    {
      public String nombre;
      public String srs;
      public String titulo;
      public String format;
      public ArrayList<Layer> layers;
    }
  }

  /**
   * Chooses which pixel translator the first mapaUrlBuilder creates for each zoom layer.
   */
  public static enum MAP_TYPE
  {MERCATORESFERICA, MERCATORELIPSOIDAL, LATLON}

  ;


  public MapaRaiz mapaUrlBuilder(String name, int source, String url, String website, int minZoom, int maxZoom, MAP_TYPE isSpherical)
  {
    MapaRaiz google = new MapaRaiz();

    google.mapName = name;
    google.tieneCapas = true;
    google.dirMap = url;
    google.calVersion = "3.1";
    google.online = true;
    google.urlSource = source;
    google.projection = "Mercator";
    google.datum = "WGS 1984";
    google.website = website;

    // One layer per zoom level, inclusive, so minZoom 0 and maxZoom 17 give 18 layers and
    // capasMapa[i] holds level i + minZoom. A maxZoom below minZoom makes the array size negative
    // and throws.
    int capas = maxZoom - minZoom + 1;
    google.capasMapa = new Mapa[capas];

    for (int i = 0; i < capas; i++)
    {
      google.capasMapa[i] = new Mapa();
      google.capasMapa[i].nivelCapa = i + minZoom;
      // Each level is a square of 2^z tiles per side, 256 pixels each; zoom 3 gives 8x8 tiles and
      // 2048x2048 calibration pixels.
      google.capasMapa[i].numeroImagenesX = 1 << (i + minZoom);
      google.capasMapa[i].numeroImagenesY = google.capasMapa[i].numeroImagenesX;
      google.capasMapa[i].altoImagen = 256;
      google.capasMapa[i].anchoImagen = google.capasMapa[i].altoImagen;
      google.capasMapa[i].altoPuntosCalibracion = google.capasMapa[i].altoImagen * google.capasMapa[i].numeroImagenesX;
      google.capasMapa[i].anchoPuntosCalibracion = google.capasMapa[i].altoPuntosCalibracion;
      // Corner order is puntos[0] top-left, [2] top-right, [1] bottom-right, [3] bottom-left,
      // pinned to longitude ±180 and latitude ±85.05112877980659. These corners are the same for
      // every MAP_TYPE; only the translator differs.
      google.capasMapa[i].puntos[0] = new PuntoMapa(0, 0, -180, 85.05112877980659, 0);
      google.capasMapa[i].puntos[3] = new PuntoMapa(0, google.capasMapa[i].altoPuntosCalibracion, -180, -85.05112877980659, 0);
      google.capasMapa[i].puntos[1] = new PuntoMapa(google.capasMapa[i].anchoPuntosCalibracion, google.capasMapa[i].altoPuntosCalibracion, 180, -85.05112877980659, 0);
      google.capasMapa[i].puntos[2] = new PuntoMapa(google.capasMapa[i].anchoPuntosCalibracion, 0, 180, 85.05112877980659, 0);
      switch (isSpherical)
      {
        case MERCATORESFERICA:
          google.capasMapa[i].traductor = TranslatorP2Mercator.getTranslatorP2Mercator(i + minZoom);
          break;
        case MERCATORELIPSOIDAL:
          google.capasMapa[i].traductor = TranslatorP2MercatorEllipsoidal.getTranslatorP2Mercator(i + minZoom);
          break;
        case LATLON:
          google.capasMapa[i].traductor = new TranslatorP2LatLon(i + minZoom);
          break;
      }
    }
    return google;
  }

  public MapaRaiz mapaUrlBuilder(String name, int source, String url, String website, int minZoom, int maxZoom, int zona, boolean norte)
  {
    MapaRaiz google = new MapaRaiz();
    // Works on the shared static MapaRaiz.utm and resets its zone and hemisphere, so every other
    // user of that projection sees the change.
    UtmProjection utm = MapaRaiz.utm;
    utm.setNorthZone(norte, zona);
    // lon0 lies one zone west of the zone's western edge, and lon1 is 18° further east. For zone
    // 30, lon0 = -180 + 29·6 - 6 = -12 and lon1 = 6, centred on lon0 + 9 = -3.
    double lon0 = -180.0 + (double) (zona - 1) * 6 - 6;
    double lon1 = lon0 + 6 * 3;
    // calculo rectángulo en coordenadas UTM
    double lat0 = 0;
    double lat1 = 0;
    // North maps span latitude 0..80 and south maps -80..0; lat0 is the top edge and lat1 the
    // bottom.
    if (norte) lat0 = 80;
    else lat1 = -80;
    double xy0[] = new double[]
        {0, 0};
    double xy1[] = new double[]
        {0, 0};

    utm.latLonToProj(0, lon0, xy0);
    utm.latLonToProj(0, lon1, xy1);
    // Projected width of the 18° band along the equator.
    double pixDisX = Math.abs(xy0[0] - xy1[0]);

    if (norte)
      utm.latLonToProj(lat0, lon0 + 9, xy1);
    else
      utm.latLonToProj(lat1, lon0 + 9, xy1);
    // Northing difference between the equator point at lon0 and ±80° at lon0 + 9.
    double pixDisY = Math.abs(xy0[1] - xy1[1]);
    // Turns the left edge's easting at that northing back to geographic coordinates, reading index
    // 1 as the top-left longitude lon00. lon11 mirrors it about lon0 + 9: lon11 = 2·(lon0 + 9) −
    // lon00.
    utm.projToLatLon(xy0[0], pixDisY, xy1);
    double lon00 = xy1[1];
    double lon11 = (9 + lon0) + (9 + lon0 - lon00);

    google.mapName = name;
    google.tieneCapas = true;
    google.dirMap = url;
    google.calVersion = "3.1";
    google.online = true;
    google.urlSource = source;
    google.projection = "UTM," + zona;
    google.datum = "WGS 1984";
    google.website = website;

    int capas = maxZoom - minZoom + 1;
    google.capasMapa = new Mapa[capas];

    for (int i = 0; i < capas; i++)
    {
      google.capasMapa[i] = new Mapa();
      google.capasMapa[i].nivelCapa = i + minZoom;
      // pixX is 2^z·256/60; at zoom 10 that is 262144/60 ≈ 4369.07, truncated to 4369 below. pixY
      // keeps the projected aspect ratio pixDisY/pixDisX.
      double pixX = (1 << (i + minZoom)) * 256.0 / 60.0;
      double pixY = pixX * pixDisY / pixDisX;
      google.capasMapa[i].altoImagen = 256;
      google.capasMapa[i].anchoImagen = 256;
      google.capasMapa[i].altoPuntosCalibracion = (int) pixY;
      google.capasMapa[i].anchoPuntosCalibracion = (int) pixX;
      // Tile counts round up, so 4369 pixels is 17 full tiles plus 17 pixels, giving 18 tiles.
      google.capasMapa[i].numeroImagenesY = google.capasMapa[i].altoPuntosCalibracion / 256 + (google.capasMapa[i].altoPuntosCalibracion % 256 == 0 ? 0 : 1);
      google.capasMapa[i].numeroImagenesX = google.capasMapa[i].anchoPuntosCalibracion / 256 + (google.capasMapa[i].anchoPuntosCalibracion % 256 == 0 ? 0 : 1);

      // Top corners use lon00 and lon11 at lat0, and bottom corners use lon0 and lon1 at lat1. No
      // translator is assigned here; the WMS paths call initTranslator on the result instead.
      google.capasMapa[i].puntos[0] = new PuntoMapa(0, 0, lon00, lat0, 0);
      google.capasMapa[i].puntos[3] = new PuntoMapa(0, google.capasMapa[i].altoPuntosCalibracion, lon0, lat1, 0);
      google.capasMapa[i].puntos[1] = new PuntoMapa(google.capasMapa[i].anchoPuntosCalibracion, google.capasMapa[i].altoPuntosCalibracion, lon1, lat1, 0);
      google.capasMapa[i].puntos[2] = new PuntoMapa(google.capasMapa[i].anchoPuntosCalibracion, 0, lon11, lat0, 0);
    }
    return google;
  }
}
