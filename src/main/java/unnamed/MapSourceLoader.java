/*
 * Builds the tree of selectable map sources, plus a flat list of the same sources, from several
 * origins: fixed featured entries, XML files of tile layers, XML files and stored records of WMS
 * services, stored WMTS configurations and stored multimaps. load drives everything. It reads the
 * deleted-id list from preferences, then calls each section builder in a fixed order. Each builder
 * adds one top-level node under a fresh root and appends its sources to one shared list, skipping
 * any source whose id is in the deleted list. Finally load sorts the tree by name and publishes
 * the results through onlineMaps and rootGroup.
 */
package unnamed;

import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.CRSFactory;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Cargador de mapas
 */

public class MapSourceLoader {


    /**
     * URL substrings whose layer entries are dropped while reading layer XML; with no entries,
     * containsAny against it is always false, so nothing is dropped by it.
     */
    public static final String[] excludedUrls = new String[] { };

    /**
     * Host substrings checked against a layer's URL; a match forces the layer to be not
     * downloadable even when its XML says downloadable is 1.
     */
    public static final String[] excludedHosts = new String[] {"openstreetmap.org", "opencyclemap.org", "opensnowmap.org", "thunderforest.com", "mapbox.com"};

    /**
     * WMS URL templates matched by substring; an entry whose url contains one of these is skipped
     * rather than turned into a source.
     */
    public static final String[] placeholderWmsUrls = new String[] {"http://url_to_wms_service?"};

    /**
     * Flat list of every source placed in the tree by the last load; null until load has completed
     * once.
     */
    public ArrayList<MapSource> onlineMaps;

    /**
     * Root of the tree built by the last load, whose children are the section nodes; null until
     * load has run.
     */
    public unnamed.TreeNode<MapSource> rootGroup;



    /**
     * Substring test, not equality: true as soon as any token occurs anywhere in text, so
     * "tiles.a.example.com/x" matches the token "example.com". An empty array gives false.
     */
    public final boolean containsAny(String[] arr, String text){

        for (String token: arr){
            if (text.contains(token)) return true;
        }
        return false;
    }


    /**
     * Adds one fixed entry for the featured section unless mapId is in deleted. Every entry gets
     * the same settings: zoom 4 to 20, the x512 spherical Mercator projection with 512-pixel
     * tiles, the subscription type, cacheable but not downloadable, and a URL template built from
     * its own URL with no placeholder operations or server list. The node goes directly under
     * parent at depth 2. The source is also appended to onlineMaps, the list that the later
     * sections add to and check against.
     */
    public final void addOnlineMap(String name, String id, long mapId, unnamed.TreeNode<MapSource> parent, ArrayList<MapSource> onlineMaps, long[] deleted, String attribution){
        if ( ! containsId(deleted,mapId) ) {
            // mapId is narrowed to int; the fixed ids passed in by addFeaturedLayers are small
            // negatives, which fit unchanged.
            MapSource onlineMapSource = MapFactory.createFrom(new OnlineMapSource(),name,(int)mapId,id,attribution, 4, 20, MapSourceRegistry.MapProjection.MERCATORESFERICAx512, 512, true);
            onlineMapSource.setType(MapSource.MapType.ONLINE_SUSCRIPTION);
            OnlineMapSource onlineMap = (OnlineMapSource) onlineMapSource;
            onlineMap.setCacheable(true);
            onlineMap.setDownloadable(false);
            onlineMap.setUrlProvider(unnamed.TileUrlFactory.createTemplateUrl(onlineMap.getUrl(), null, null, 20));
            onlineMaps.add(onlineMapSource);
            // Leaf nodes get an empty child list and an empty description; sortGroups recurses
            // into them and stops there.
            unnamed.TreeNode<MapSource> preDef = new unnamed.TreeNode<>(parent,new ArrayList<unnamed.TreeNode<MapSource>>(0),onlineMapSource.getName(),onlineMapSource, "");
            parent.getChildren().add(preDef);
            preDef.setDepth(2);
        }
    }

    /**
     * Rebuilds everything from scratch. dir is joined directly to file names, so it must end with
     * a separator, e.g. "/data/maps/" + "onlinemapsources.xml".
     */
    public void load(String dir){

        ArrayList<MapSource> onlineMaps = new ArrayList<>();
        unnamed.TreeNode<MapSource> raiz;

        // The root has no value and an empty description, so each section's description starts
        // with a separator, e.g. "" + "/" + "layers" gives "/layers" where the separator is "/".
        raiz = new unnamed.TreeNode<>(null, new ArrayList<unnamed.TreeNode<MapSource>>(),"raiz",null,"");
        final String varName = "__onlinedeleted";
        // Deleted ids are kept as one comma-separated preference string in the current profile;
        // for example "12,-99901" becomes {12, -99901}. A missing or empty value leaves the empty
        // array, so nothing is excluded.
        String deleted = PreferenceProfiles.getProfilePrefs(null).getString(varName,null);
        long del[] = new long[0];

        if (deleted!=null && deleted.length()>0){
            String [] tokens = deleted.split(",");
            del = new long[tokens.length];
            for (int u = 0; u < tokens.length; u++){
                del[u] = Long.parseLong(tokens[u]);
            }
        }
        // Maps a group tag such as "(AB)" to its node under the layers section, so all layer
        // entries with the same tag, from any XML file, share one group.
        HashMap<String, TreeNode<MapSource>> vecGroups = new HashMap<>();

        // Order matters: featured entries enter onlineMaps before layer XML entries are checked
        // against it, and multimaps come last, so they receive a list already holding all earlier
        // sources.
        addFeaturedLayers(raiz,onlineMaps,del);
        /** Layers **/
        loadOnlineSources(dir, onlineMaps, raiz, del, vecGroups);
        /** WMS **/
        addWmsLayers(dir, onlineMaps, raiz, del);
        /** WMTS **/
        addWmtsLayers(onlineMaps, raiz, del);
        /** MultiMaps **/
        addMultimapsLayers(onlineMaps, raiz, del);


        // ordenar nodos hijos
        sortGroups(raiz);
        // The fields are assigned only after the full tree is built and sorted, so until then
        // callers keep seeing the result of the previous load.
        this.onlineMaps = onlineMaps;
        rootGroup  = raiz;

    }

    /**
     * Builds the layers section from one or more XML files, read in order: the main file in
     * folder, a custom file beneath it, then one file per add-on folder named in the
     * "__incorporados" preference. Lite and demo builds read a single name that falls back to a
     * bundled asset. Each onlinemapsource element becomes a source, placed in a group named after
     * the last parenthesised upper-case tag in its name. A world group is always ensured at the
     * end and receives the mapsforge entry. Bad entries are dropped one by one; an unreadable file
     * is dropped whole.
     */
    public final void loadOnlineSources(String folder, ArrayList<MapSource> onlineMaps, unnamed.TreeNode<MapSource> root, long [] exclude, HashMap<String, TreeNode<MapSource>> vecGroups) {

        ArrayList<unnamed.TreeNode<MapSource>> vecChildren = new ArrayList<>(0);

        // The layers node is attached to the root before any file is read, so it exists even when
        // no entry loads.
        unnamed.TreeNode<MapSource> layerNode = new unnamed.TreeNode<>(root, vecChildren, Aplicacion.instance.getString(R.string.layers), null,root.getDescription() + File.separator + "layers");
        root.getChildren().add(layerNode);
        layerNode.setDepth(1);
        unnamed.TreeNode<MapSource> group;
        // One factory serves every file; namespace awareness is on, and the two features turn off
        // loading of external general and parameter entities.
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        try {
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (Exception ignored) {
            // not supported by every parser
        }
        // Matches a parenthesised run of upper-case ASCII letters, including an empty pair "()";
        // used to pick each entry's group tag.
        Pattern p = Pattern.compile("\\([A-Z]*\\)");
        Matcher matches;
        String deleted;
        // Group for names without a tag; the leading space makes it sort before tags starting with
        // "(", since a space precedes "(" in character order.
        String worldTag = " WORLD";

        File filesDir = Aplicacion.instance.getFilesDir();
        String customFolder = new File(filesDir, "map_addons").getAbsolutePath()+File.separator;
        String installedCustoms = PreferenceProfiles.getProfilePrefs(null).getString("__incorporados", "");
        // Add-on folder names are separated by ";", so "a;b" adds two custom paths. An empty
        // preference yields one empty token, whose path is tried like any other and skipped if it
        // cannot be opened.
        String[] tokens = installedCustoms.split(";");

        ArrayList<String> xmlFiles = new ArrayList<>();

        // the main file, which falls back to the bundled copy when missing
        String oldOnline = "onlinemapsources.xml";
        // In lite and demo builds the single name is relative and is the only one eligible for the
        // asset fallback below; add-on folders are ignored.
        if (BuildFlags.isLite || BuildFlags.isDemo) {
            oldOnline = "dummy_older"+oldOnline;
            xmlFiles.add(oldOnline);
        } else {
            // oldOnline keeps the exact path of the first list entry, because the fallback
            // compares paths by equality.
            oldOnline = folder+oldOnline;
            xmlFiles.add(folder+"onlinemapsources.xml");
            xmlFiles.add(folder+"customonlinemaps"+File.separator+"onlinemapsources.xml");
            for (String folderName: tokens){
                xmlFiles.add(customFolder+folderName+"/"+"onlinemapsources.xml");
            }
        }
        for (String xmlFile : xmlFiles) {
            String online = xmlFile;
            Element raizElement;
            InputStream reader;
            InputSource is;

            try {
                File fcustom = new File(online);
                // Any failure to open, e.g. a missing file, lands in the catch below.
                reader = new FileInputStream(fcustom);
                is = new InputSource(reader);
            } catch (Exception e) {
                // xml not found
                if (!online.equals(oldOnline)) continue;
                // Only the main file falls back to the bundled asset; if that also fails, the file
                // is skipped without touching the tree.
                try {
                    reader = Aplicacion.instance.getAssets().open("onlinemapsources.mp3");
                    is = new InputSource(reader);
                } catch (Exception err) {
                    continue;
                }
            }

            try {
                // The byte stream is declared to the parser as UTF-8.
                is.setEncoding("utf-8");
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document doc = db.parse(is);
                raizElement = doc.getDocumentElement();
                if (raizElement==null) {
                    throw new Exception("No valid XML file!");
                }

                // getElementsByTagName searches all descendants, so nested onlinemapsource
                // elements are included too.
                NodeList elementos = raizElement.getElementsByTagName("onlinemapsource");
                int len = elementos.getLength();
                for (int u=0; u<len;u++){
                    // Each entry has its own catch, so a bad number, an unknown projection name or
                    // a failed cast drops only that entry; every continue below likewise skips
                    // just the entry.
                    try{
                        Element item = (Element) elementos.item(u);
                        NodeList childList = item.getElementsByTagName("name");
                        Element childE;
                        String name;
                        String id;
                        String attr, opValue;
                        MapSourceRegistry.MapProjection projection;
                        String servers;
                        String webSite;
                        long uid;
                        boolean cacheable;
                        boolean downloadable;
                        int maxThreads;
                        int maxTilesDay;
                        // Seven placeholder-operation slots, in the order of the xop, yop, zop,
                        // qop, sop, uop and vop elements; a slot stays null when its element is
                        // missing.
                        String [] xyop = new String[7];
                        ArrayList<Map.Entry<String, String>> lPHttpParams;
                        ArrayList<Map.Entry<String, String>> lPUrlParams;
                        boolean used_xyop = false;

                        // name
                        childE = (Element) childList.item(0);
                        // name, uid, url, projection, minzoom and maxzoom are required; a missing
                        // or empty one skips the entry.
                        if (childE == null) continue;
                        if ( ! childE.hasChildNodes() ) continue;
                        name = childE.getFirstChild().getNodeValue();
                        // uid
                        uid = Integer.parseInt(item.getAttribute("uid"));
                        // id, unique
                        boolean exists = false;
                        // An entry whose uid equals the timestamp of a source already collected is
                        // ignored, so when two files define the same uid, the earlier file in
                        // xmlFiles wins. A missing uid attribute gives an empty string, which
                        // parseInt rejects, dropping the entry.
                        for (MapSource  m : onlineMaps){
                            if (uid == m.getTimestamp()) exists = true;
                        }
                        if (exists) continue;
                        if (containsId(exclude, uid)) continue;

                        // url
                        childE = (Element) item.getElementsByTagName("url").item(0);
                        if (childE == null) continue;
                        if ( ! childE.hasChildNodes() ) continue;
                        id = childE.getFirstChild().getNodeValue();
                        if (containsAny(excludedUrls,id)) continue;

                        // website
                        childE = (Element) item.getElementsByTagName("website").item(0);
                        webSite = null;
                        if (childE!=null && childE.hasChildNodes())
                            webSite =childE.getFirstChild().getNodeValue();

                        // projection
                        childE = (Element) item.getElementsByTagName("projection").item(0);
                        if (childE == null) continue;
                        if ( ! childE.hasChildNodes() ) continue;
                        // valueOf needs the exact enum constant name; any other text throws, and
                        // the per-entry catch drops the entry.
                        projection = MapSourceRegistry.MapProjection.valueOf(childE.getFirstChild().getNodeValue());
                        // servers
                        childE = (Element) item.getElementsByTagName("servers").item(0);
                        servers = null;
                        if (childE!=null && childE.hasChildNodes())
                            servers = childE.getFirstChild().getNodeValue();
                        // cacheable
                        childE = (Element) item.getElementsByTagName("cacheable").item(0);
                        // Defaults when the element is missing: cacheable true, downloadable
                        // false. When the element is present, only the exact text "1" means true;
                        // anything else, e.g. "true", means false.
                        cacheable = true;
                        if (childE!=null && childE.hasChildNodes())
                            cacheable = "1".equals(childE.getFirstChild().getNodeValue());
                        // downloadable
                        childE = (Element) item.getElementsByTagName("downloadable").item(0);
                        downloadable = false;
                        if (childE!=null && childE.hasChildNodes())
                            downloadable = "1".equals(childE.getFirstChild().getNodeValue());
                        // Applied after the XML value, so a matching host always overrides
                        // downloadable=1.
                        if (containsAny(excludedHosts,id)) downloadable = false;
                        // maxTilesday
                        try{
                            childE = (Element) item.getElementsByTagName("maxtilesday").item(0);
                            maxTilesDay = 0;
                            if (childE!=null && childE.hasChildNodes())
                                maxTilesDay = Integer.parseInt(childE.getFirstChild().getNodeValue());
                        } catch (Exception err) {
                            maxTilesDay = 0;
                        }

                        // maxthreads
                        try{
                            childE = (Element) item.getElementsByTagName("maxthreads").item(0);
                            maxThreads = 0;
                            if (childE!=null && childE.hasChildNodes())
                                maxThreads = Integer.parseInt(childE.getFirstChild().getNodeValue());
                        } catch (Exception err) {
                            maxThreads = 0;
                        }


                        // xyop
                        used_xyop = false;
                        // X
                        childE = (Element) item.getElementsByTagName("xop").item(0);
                        if (childE!=null && childE.hasChildNodes()) {
                            opValue = childE.getFirstChild().getNodeValue();
                            xyop[0] = opValue;
                            used_xyop = true;
                        }
                        // Y
                        childE = (Element) item.getElementsByTagName("yop").item(0);
                        if (childE!=null && childE.hasChildNodes()) {
                            opValue =childE.getFirstChild().getNodeValue();
                            xyop[1] = opValue;
                            used_xyop = true;
                        }
                        // Z
                        childE = (Element) item.getElementsByTagName("zop").item(0);
                        if (childE!=null && childE.hasChildNodes()) {
                            opValue =childE.getFirstChild().getNodeValue();
                            xyop[2] = opValue;
                            used_xyop = true;
                        }
                        // Q
                        childE = (Element) item.getElementsByTagName("qop").item(0);
                        if (childE!=null && childE.hasChildNodes()) {
                            opValue =childE.getFirstChild().getNodeValue();
                            xyop[3] = opValue;
                            used_xyop = true;
                        }
                        // S
                        childE = (Element) item.getElementsByTagName("sop").item(0);
                        if (childE!=null && childE.hasChildNodes()) {
                            opValue =childE.getFirstChild().getNodeValue();
                            xyop[4] = opValue;
                            used_xyop = true;
                        }
                        // U
                        childE = (Element) item.getElementsByTagName("uop").item(0);
                        if (childE!=null && childE.hasChildNodes()) {
                            opValue =childE.getFirstChild().getNodeValue();
                            used_xyop = true;
                            xyop[5] = opValue;
                        }
                        // V
                        childE = (Element) item.getElementsByTagName("vop").item(0);
                        if (childE!=null && childE.hasChildNodes()) {
                            opValue =childE.getFirstChild().getNodeValue();
                            used_xyop = true;
                            xyop[6] = opValue;
                        }

                        // With no operation element at all, the array becomes null, so
                        // createTemplateUrl receives null rather than seven empty slots.
                        if (! used_xyop) xyop = null;

                        // zoom min
                        childE = (Element) item.getElementsByTagName("minzoom").item(0);
                        if (childE==null) continue;
                        if ( ! childE.hasChildNodes() ) continue;
                        int minZoom = Integer.parseInt(childE.getFirstChild().getNodeValue());
                        // zoom max
                        childE = (Element) item.getElementsByTagName("maxzoom").item(0);
                        if (childE==null) continue;
                        if ( ! childE.hasChildNodes() ) continue;
                        int maxZoom = Integer.parseInt(childE.getFirstChild().getNodeValue());


                        // Tile size follows the projection's suffix: the x512, x768 and x1024
                        // variants, including the GCJ02 and BD09 ones, give 512, 768 and 1024;
                        // every other projection gives 256.
                        int tilesize = 256;
                        switch(projection) {

                            case MERCATORESFERICA_GCJ02x512:
                            case MERCATORESFERICA_BD09x512:
                            case MERCATORESFERICAx512:
                                tilesize = 512;
                                break;
                            case MERCATORESFERICA_GCJ02x768:
                            case MERCATORESFERICA_BD09x768:
                            case MERCATORESFERICAx768:
                                tilesize = 768;
                                break;
                            case MERCATORESFERICA_GCJ02x1024:
                            case MERCATORESFERICA_BD09x1024:
                            case MERCATORESFERICAx1024:
                                tilesize = 1024;
                                break;
                            default:
                                tilesize = 256;
                                break;

                        }

                        // uid is narrowed to int; it was parsed with Integer.parseInt, so it
                        // always fits.
                        OnlineMapSource onlineMap = (OnlineMapSource) MapFactory.create(name,(int)uid,id,webSite,minZoom,maxZoom,projection,tilesize,true);
                        onlineMap.locked = true;
                        if (id.startsWith("file://")){
                            onlineMap.setType(MapSource.MapType.OSM);
                        } else {
                            onlineMap.setType(MapSource.MapType.ONLINE);
                        }



                        // httpparams
                        childList = item.getElementsByTagName("httpparam");
                        // Each httpparam element gives a header name from its name attribute and a
                        // value from its first child. Pairs with an empty name or value are
                        // skipped, and the literal value "{om}" is replaced by the API key from
                        // settings before trimming. The list is set only when at least one pair
                        // survives.
                        if (childList!=null && childList.getLength()>0){
                            int lhp = childList.getLength();

                            lPHttpParams = new ArrayList<>(lhp);

                            for (int h = 0; h < lhp; h++){
                                Node thishttpparam = childList.item(h);
                                if (thishttpparam instanceof Element) {
                                    // the child element may not be the first node so be careful
                                    if (thishttpparam.hasChildNodes()) {
                                        String hp = thishttpparam.getFirstChild().getNodeValue();
                                        attr = ((Element) thishttpparam).getAttribute("name");
                                        if (attr==null || attr.length() <=0 || hp==null ||hp.length()<=0) continue;
                                        if (hp.equals("{om}")) hp = Aplicacion.instance.settings.apiKey;
                                        lPHttpParams.add(new MapSourceRegistry.KeyValuePair(attr.trim(), hp.trim()));
                                    }
                                }

                            }

                            if (lPHttpParams.size() > 0) {
                                onlineMap.setHttpParams(lPHttpParams);
                            }

                        }

                        // url params
                        childList = item.getElementsByTagName("urlparam");
                        // Same filtering as for httpparam, but with no "{om}" substitution.
                        if (childList!=null && childList.getLength()>0){
                            int lUp = childList.getLength();
                            lPUrlParams = new ArrayList<>(lUp);
                            for (int up = 0; up < lUp; up++){
                                Node thisUrlparam = childList.item(up);
                                if (thisUrlparam instanceof Element) {
                                    // the child element may not be the first node so be careful
                                    if (thisUrlparam.hasChildNodes()) {
                                        String hp = thisUrlparam.getFirstChild().getNodeValue();
                                        attr = ((Element) thisUrlparam).getAttribute("name");
                                        if (attr==null || attr.length() <=0 || hp==null ||hp.length()<=0) continue;
                                        lPUrlParams.add(new MapSourceRegistry.KeyValuePair(attr.trim(), hp.trim()));
                                    }
                                }

                            }

                            if (lPUrlParams.size() > 0) {
                                onlineMap.setUrlParams(lPUrlParams);
                            }

                        }

                        // transparency
                        childE = (Element) item.getElementsByTagName("transparency").item(0);
                        float alphaF ;
                        // Opacity is applied only for values from 0 to 1 inclusive, e.g. 0.5; a
                        // value such as 1.5, or unparsable text, keeps the source's default.
                        if (childE!=null && childE.hasChildNodes()) {
                            try {
                                alphaF = Float.parseFloat(childE.getFirstChild().getNodeValue());
                                if (alphaF>=0 && alphaF<=1f) onlineMap.setOpacity(alphaF);
                            } catch (Exception e) {

                            }

                        }


                        // The URL provider is built from the final URL, the placeholder
                        // operations, the optional server list and the maximum zoom.
                        onlineMap.setUrlProvider(TileUrlFactory.createTemplateUrl(onlineMap.getUrl(),xyop,servers,maxZoom));
                        onlineMap.setCacheable(cacheable);
                        onlineMap.setDownloadable(downloadable);
                        if (maxTilesDay>0) onlineMap.setMaxTilesDay(maxTilesDay);

                        // Thread count is clamped: only 1 to 4 is taken as given; 0, a missing
                        // value or e.g. 8 all become 4.
                        if (maxThreads > 0 && maxThreads <= 4) onlineMap.setMaxThreads(maxThreads); else onlineMap.setMaxThreads(4);



                        // The last match wins because each find overwrites the tag: "Topo (AB)
                        // (CD)" groups under "(CD)", and a name with no match uses " WORLD". Here
                        // deleted holds the group tag.
                        matches = p.matcher(onlineMap.getName());
                        deleted = worldTag;
                        while (matches.find()){
                            deleted = matches.group(0);
                        }
                        // Lite and demo builds put every entry straight under the layers node,
                        // which is never stored in vecGroups.
                        if (BuildFlags.isLite || BuildFlags.isDemo) {
                            group = layerNode;
                        } else {
                            group = vecGroups.get(deleted);
                        }



                        // A group is created the first time its tag appears and is cached, so
                        // later entries and later files reuse it at depth 2.
                        if (group == null){
                            vecChildren = new ArrayList<>(0);
                            group = new unnamed.TreeNode<>(layerNode,vecChildren,deleted,null,layerNode.getDescription()+File.separator+deleted);
                            layerNode.getChildren().add(group);
                            vecGroups.put(deleted, group);

                            group.setDepth(2);
                        }
                        // The node and the list entry are added together at the end, so a failure
                        // anywhere above leaves neither.
                        vecChildren = new ArrayList<>(0);
                        unnamed.TreeNode<MapSource> preDef = new unnamed.TreeNode<>(group,vecChildren,onlineMap.getName(),onlineMap, "");
                        group.getChildren().add(preDef);
                        preDef.setDepth(3);
                        onlineMaps.add(onlineMap);

                    } catch (Exception e){

                    }

                }
            } catch (Exception e) {

            } finally {
                // The reader is closed in both the file and the asset case, even when parsing
                // stops part way.
                try {
                    reader.close();
                } catch (Exception ignored) {
                }
            }

        }
        // add world mapnik
        group = vecGroups.get(worldTag);
        // The world group is ensured after all files, so the mapsforge entry has a parent even
        // when every name carried a tag or no file loaded.
        if (group == null){
            vecChildren = new ArrayList<>(0);
            group = new unnamed.TreeNode<MapSource>(layerNode,vecChildren,worldTag,null,layerNode.getDescription()+File.separator+worldTag);
            layerNode.getChildren().add(group);
            group.setDepth(2);
            vecGroups.put(worldTag, group);
        }

        addMapnikLayer(group,onlineMaps,exclude);

    }


    /**
     * Builds the featured section. The node is always created but is attached to the root only
     * when featured layers are enabled. One vector entry depends on the ign flag alone. The twelve
     * further entries need premium, which means a premium subscription or the ign flag, and they
     * also need the map service check to report no block.
     */
    public final void addFeaturedLayers(TreeNode<MapSource> raizgroup, ArrayList<MapSource> onlineMaps, long[] excluded) {

        unnamed.TreeNode<MapSource> featured = new unnamed.TreeNode<>(raizgroup,new ArrayList<unnamed.TreeNode<MapSource>>(0),Aplicacion.instance.getString(R.string.featured),null, raizgroup.getDescription() + File.separator + "featured");
        featured.setDepth(1);
        boolean premium = BuildFlags.featuredEnabled && (SubscriptionCheck.hasPremium() || BuildFlags.ignEnabled );

        if (BuildFlags.featuredEnabled) {

            raizgroup.getChildren().add(featured);
            // Each fixed entry carries its own negative id, which is what the deleted list must
            // contain to hide it.
            if ( BuildFlags.ignEnabled) addOnlineMap("IGN (ESP) Vectorial","mapbox_http://servicios.idee.es/tms/mapa-base/demo/11/style-full-geoserver.json",-99909L,featured,onlineMaps,excluded,"<a href=\"www.ign.es\">© Intituto Geográfico Nacional</a>");

            if (premium) {
                if ( ! MapServiceCheck.isBlocked() ){
                    // Display names come from a format resource filled with a localized style
                    // name, e.g. the streets string inserted into the provider pattern.
                    addOnlineMap(Aplicacion.instance.getString(R.string.mapbox,Aplicacion.instance.getString(R.string.streets)),Aplicacion.instance.getString(R.string.mapbox_style_mapbox_streets), -99901L,featured,onlineMaps,excluded,"<a href=\"www.mapbox.com/tos\">© Mapbox Maps</a>");
                    addOnlineMap(Aplicacion.instance.getString(R.string.mapbox,Aplicacion.instance.getString(R.string.light)),Aplicacion.instance.getString(R.string.mapbox_style_light), -99902L,featured,onlineMaps,excluded,"<a href=\"www.mapbox.com/tos\">© Mapbox Maps</a>");
                    addOnlineMap(Aplicacion.instance.getString(R.string.mapbox,Aplicacion.instance.getString(R.string.dark)),Aplicacion.instance.getString(R.string.mapbox_style_dark), -99903L,featured,onlineMaps,excluded,"<a href=\"www.mapbox.com/tos\">© Mapbox Maps</a>");
                    addOnlineMap(Aplicacion.instance.getString(R.string.mapbox,Aplicacion.instance.getString(R.string.outdoors)), Aplicacion.instance.getString(R.string.mapbox_style_outdoors),-99904L,featured,onlineMaps,excluded,"<a href=\"www.mapbox.com/tos\">© Mapbox Maps</a>");
                    addOnlineMap(Aplicacion.instance.getString(R.string.mapbox,Aplicacion.instance.getString(R.string.satellite)),Aplicacion.instance.getString(R.string.mapbox_style_satellite), -99907L,featured,onlineMaps,excluded,"<a href=\"www.mapbox.com/tos\">© Mapbox Maps</a>");
                    addOnlineMap(Aplicacion.instance.getString(R.string.mapbox,Aplicacion.instance.getString(R.string.streets_satellite)),Aplicacion.instance.getString(R.string.mapbox_style_satellite_streets), -99908L,featured,onlineMaps,excluded,"<a href=\"www.mapbox.com/tos\">© Mapbox Maps</a>");


                    addOnlineMap("OpenTileMaps Test","mvt_openmaptiles://",-99921L,featured,onlineMaps,excluded,"<a href=\"https://openmaptiles.org/\">© Opentilemaps</a>");
                    addOnlineMap("OpenScienceMaps Test","mvt_http://opensciencemap.org/tiles/vtm/{Z}/{X}/{Y}.vtm",-99922L,featured,onlineMaps,excluded,"<a href=\"http://www.opensciencemap.org/\">© OpenScienceMaps</a>");

                    addOnlineMap(Aplicacion.instance.getString(R.string.google,Aplicacion.instance.getString(R.string.streets)),"google://",-99944L,featured,onlineMaps,excluded,"<a href=\"https://cloud.google.com/maps-platform/terms/\">© Google Maps</a>");
                    addOnlineMap(Aplicacion.instance.getString(R.string.google,Aplicacion.instance.getString(R.string.streets_satellite)),"google://hybrid",-99945L,featured,onlineMaps,excluded,"<a href=\"https://cloud.google.com/maps-platform/terms/\">© Google Maps</a>");
                    addOnlineMap(Aplicacion.instance.getString(R.string.google,Aplicacion.instance.getString(R.string.satellite)),"google://satellite",-99946L,featured,onlineMaps,excluded,"<a href=\"https://cloud.google.com/maps-platform/terms/\">© Google Maps</a>");
                    addOnlineMap(Aplicacion.instance.getString(R.string.google,Aplicacion.instance.getString(R.string.outdoors)),"google://terrain",-99947L,featured,onlineMaps,excluded,"<a href=\"https://cloud.google.com/maps-platform/terms/\">© Google Maps</a>");

                }
            }
        }
    }

    /**
     * Adds a mapsforge online entry under the world group unless its fixed id -99997 is deleted.
     * Unlike the XML entries, it has no URL, zoom 0 to 18, 256-pixel spherical Mercator tiles and
     * a named renderer, and it sits at depth 3 like the other layer entries.
     */
    public final void addMapnikLayer(unnamed.TreeNode<MapSource> parent, ArrayList<MapSource> onlineMaps, long[] exclusions){
        MapSource mapsforgeOsm;
        unnamed.TreeNode<MapSource> preDef;
        if (! containsId(exclusions,-99997)){
            mapsforgeOsm = MapFactory.create("VEC:Mapnik->mapsforge",-99997,null,"© <a href=\"https://www.openstreetmap.org/\">OpenStreetMap</a> contributors, <a href=\"https://creativecommons.org/licenses/by-sa/2.0/\">CC-BY-SA</a>",0,18,MapSourceRegistry.MapProjection.MERCATORESFERICA,256,true);
            mapsforgeOsm.setType(MapSource.MapType.MAPSFORGE_ONLINE);
            mapsforgeOsm.setRendererName("MAPNIK_TILE_DOWNLOAD");
            mapsforgeOsm.locked = true;
            onlineMaps.add(mapsforgeOsm);
            preDef = new unnamed.TreeNode<MapSource>(parent,new ArrayList<unnamed.TreeNode<MapSource>>(0),mapsforgeOsm.getName(),mapsforgeOsm, "");
            parent.getChildren().add(preDef);
            preDef.setDepth(3);
        }

    }

    /**
     * Builds the multimaps section from the map database. Each stored multimap is checked against
     * the exclusions and is added only if its layer list is not empty; an empty multimap stays out
     * of both the tree and the list. A database error ends the section with whatever was added so
     * far, and close runs in every case.
     */
    public final void addMultimapsLayers(ArrayList<MapSource> onlineMaps,unnamed.TreeNode<MapSource> parent, long [] exclusions){
        unnamed.TreeNode<MapSource> multimaps;
        /* MultiMaps */
        multimaps = new unnamed.TreeNode<>(parent, new ArrayList<unnamed.TreeNode<MapSource>>(0),Aplicacion.instance.getString(R.string.multimaps),null, parent.getDescription() + File.separator + "multimaps");
        parent.getChildren().add(multimaps);
        multimaps.setDepth(1);
        unnamed.MapDatabase mdb = unnamed.MapDatabase.getInstance();
        try {
            mdb.open();
            // getMultiMaps receives every source collected so far, since load calls this after the
            // other sections.
            for (MapSource mlp : mdb.getMultiMaps(true, onlineMaps)){
                if (containsId(exclusions,mlp.getTimestamp())) continue;
                // Each result is cast to LayerProvider; one that is not a LayerProvider throws,
                // and the outer catch ends the whole loop.
                LayerProvider m = (LayerProvider) mlp;
                if (m.getLayers().size()>0) {
                    onlineMaps.add(mlp);
                    unnamed.TreeNode<MapSource> prof = new unnamed.TreeNode<MapSource>(multimaps, new ArrayList<unnamed.TreeNode<MapSource>>(0), mlp.getName(), mlp, "");
                    multimaps.getChildren().add(prof);
                    prof.setDepth(2);
                }
            }
        } catch (Exception err){

        } finally {
            mdb.close();
        }
    }

    /**
     * Builds the WMS section from XML files, then from WMS records in the database. The main
     * wms_services.xml in rootPath is read first, then one file per add-on folder listed in
     * "__wmsincorporados". Each wms element fills a WmsLayer, which converts itself into a source;
     * an entry whose conversion gives null is dropped. Only the exclusion list is checked here;
     * there is no check against ids already collected.
     */
    public final void addWmsLayers(String rootPath, ArrayList<MapSource> onlineMaps, unnamed.TreeNode<MapSource> parent, long [] exclusions){
        File filesDir = Aplicacion.instance.getFilesDir();
        String customFolder = new File(filesDir, "map_addons").getAbsolutePath()+File.separator;
        String installedCustoms = PreferenceProfiles.getProfilePrefs(null).getString("__wmsincorporados", "");
        String[] tokens = installedCustoms.split(";");
        // lc starts at -1 to mean the main file, and 0 and up index the add-on tokens. With tokens
        // {"a","b"} the loop reads the main file, then a, then b, and stops when lc reaches 2.
        int lc = -1;

        unnamed.TreeNode<MapSource> wmsgroup = new unnamed.TreeNode<>(parent, new ArrayList<unnamed.TreeNode<MapSource>>(0),"WMS",null, parent.getDescription()+File.separator+"wms");
        parent.getChildren().add(wmsgroup);
        wmsgroup.setDepth(1);
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        try {
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (Exception ignored) {
            // not supported by every parser
        }
        while (true) {
            String fileName = "wms_services.xml";
            String filePath;
            if (lc<0){
                filePath=rootPath+fileName;
            } else {
                if (lc>=tokens.length)
                    break;
                else
                    filePath = customFolder+tokens[lc]+"/"+fileName;
            }
            lc++;
            Element raizElement;
            try {
                File fcustom = new File(filePath);
                // Missing files are skipped; WMS has no bundled fallback.
                if (fcustom.exists()) {
                    WmsLayer wlm;



                    DocumentBuilder db = dbf.newDocumentBuilder();
                    Document doc = db.parse(fcustom);
                    raizElement = doc.getDocumentElement();
                    if (raizElement==null) {
                        throw new Exception("No XML valid file!");
                    }

                    NodeList elementos = raizElement.getElementsByTagName("wms");
                    int len = elementos.getLength();
                    for (int i=0; i<len;i++) {
                        // Each entry has its own catch, so a parse or projection error drops only
                        // that entry.
                        try{
                            wlm = new WmsLayer();
                            Element item = (Element) elementos.item(i);
                            NodeList childList = item.getElementsByTagName("name");
                            Element childE;
                            String attr;


                            // name
                            childE = (Element) childList.item(0);
                            // Required: name, uid, format, coordinatesystem, url, minzoomlevel and
                            // maxzoomlevel; a missing one skips the entry. The name gets the
                            // "WMS:" prefix.
                            if (childE == null) continue;
                            if ( ! childE.hasChildNodes() ) continue;
                            wlm.name = "WMS:"+childE.getFirstChild().getNodeValue();
                            // id
                            childE = (Element) item.getElementsByTagName("uid").item(0);
                            // The uid comes from a child element here, not from an attribute as in
                            // the layer XML.
                            if (childE == null) continue;
                            if ( ! childE.hasChildNodes() ) continue;
                            wlm.id = Integer.parseInt(childE.getFirstChild().getNodeValue());
                            if (containsId(exclusions,wlm.id)) continue;

                            // format
                            childE = (Element) item.getElementsByTagName("format").item(0);
                            if (childE == null) continue;
                            if ( ! childE.hasChildNodes() ) continue;
                            wlm.format = childE.getFirstChild().getNodeValue();

                            // projection
                            childE = (Element) item.getElementsByTagName("coordinatesystem").item(0);
                            if (childE == null) continue;
                            if ( ! childE.hasChildNodes() ) continue;
                            wlm.srs = childE.getFirstChild().getNodeValue();

                            // credits
                            childE = (Element) item.getElementsByTagName("credits").item(0);
                            if (childE!=null && childE.hasChildNodes())
                                wlm.credits = childE.getFirstChild().getNodeValue();

                            // layers
                            childE = (Element) item.getElementsByTagName("layers").item(0);
                            // Missing layers or style elements become empty strings rather than
                            // null.
                            if (childE==null || ! childE.hasChildNodes() )
                                wlm.layers = "";
                            else
                                wlm.layers =childE.getFirstChild().getNodeValue();

                            // styles
                            childE = (Element) item.getElementsByTagName("style").item(0);
                            if (childE==null || ! childE.hasChildNodes() )
                                wlm.styles = "";
                            else
                                wlm.styles =childE.getFirstChild().getNodeValue();

                            // urls
                            childE = (Element) item.getElementsByTagName("url").item(0);
                            if (childE == null) continue;
                            if ( ! childE.hasChildNodes() ) continue;
                            String tUrl = childE.getFirstChild().getNodeValue();
                            // An entry whose url contains a placeholder template is skipped.
                            if (containsAny(placeholderWmsUrls,tUrl)) continue;
                            HttpRequestUtil.appendQuery(tUrl, "");
                            wlm.url = tUrl;

                            // websites
                            childE = (Element) item.getElementsByTagName("website").item(0);
                            // When a website is given, it replaces any credits value read above.
                            if (childE!=null && childE.hasChildNodes())
                                wlm.credits = childE.getFirstChild().getNodeValue();


                            // httpparams
                            childList = item.getElementsByTagName("httpparam");
                            // Same rules as for layer httpparam elements, including the "{om}"
                            // substitution with the API key.
                            if (childList!=null && childList.getLength()>0){
                                int lUp = childList.getLength();
                                for (int up = 0; up < lUp; up++){
                                    Node thisUrlparam = childList.item(up);
                                    if (thisUrlparam instanceof Element) {
                                        // the child element may not be the first node so be careful
                                        if (thisUrlparam.hasChildNodes()) {
                                            String hp = thisUrlparam.getFirstChild().getNodeValue();
                                            attr = ((Element) thisUrlparam).getAttribute("name");
                                            if (attr==null || attr.length() <=0 || hp==null ||hp.length()<=0) continue;
                                            if (hp.equals("{om}")) {
                                                hp = Aplicacion.instance.settings.apiKey;
                                            }
                                            wlm.httpParams.add(new MapSourceRegistry.KeyValuePair(attr.trim(), hp.trim()));
                                        }
                                    }
                                }
                            }

                            // tilesize, rounded down to a multiple of 256
                            childE = (Element) item.getElementsByTagName("tilesize").item(0);
                            // Rounded down to a multiple of 256: 300 gives 256, 600 gives 512, and
                            // anything below 256 (100 gives 0) falls back to 256. Without the
                            // element, tileSize keeps WmsLayer's own default.
                            if (childE!=null && childE.hasChildNodes()) {
                                wlm.tileSize = Integer.parseInt(childE.getFirstChild().getNodeValue());
                                wlm.tileSize = (wlm.tileSize / 256) * 256;
                                if (wlm.tileSize == 0) wlm.tileSize = 256;
                            }

                            // minzoom
                            childE = (Element) item.getElementsByTagName("minzoomlevel").item(0);
                            if (childE == null) continue;
                            if ( ! childE.hasChildNodes() ) continue;
                            wlm.minZoom = Integer.parseInt(childE.getFirstChild().getNodeValue());

                            // maxzoom
                            childE = (Element) item.getElementsByTagName("maxzoomlevel").item(0);
                            if (childE == null) continue;
                            if ( ! childE.hasChildNodes() ) continue;
                            wlm.maxZoom =Integer.parseInt(childE.getFirstChild().getNodeValue());

                            // bbox
                            childE = (Element) item.getElementsByTagName("boundingbox").item(0);
                            // An explicit boundingbox is read from its minx, miny, maxx and maxy
                            // attributes; a missing attribute yields an empty string, which
                            // parseDouble rejects, dropping the entry.
                            if (childE != null) {

                                wlm.bounds = new double[4];
                                wlm.bounds[0] = Double.parseDouble(childE.getAttribute("minx"));
                                wlm.bounds[1] = Double.parseDouble(childE.getAttribute("miny"));
                                wlm.bounds[2] = Double.parseDouble(childE.getAttribute("maxx"));
                                wlm.bounds[3] = Double.parseDouble(childE.getAttribute("maxy"));


                            } else {
                                // Without a boundingbox, EPSG:4326 gets the whole world, capped at
                                // about ±85.0511 degrees latitude, the spherical Mercator limit.
                                if ("EPSG:4326".equals(wlm.srs)) {
                                    wlm.bounds = new double[] {-180.0, -85.05112877980659, 180.0, 85.05112877980659};
                                } else {
                                    // bounds around the UTM zone of the coordinate system
                                    Object[] res = WmsLayer.utmZoneInfo(wlm.srs);
                                    // Any other system must resolve to a UTM zone and hemisphere;
                                    // otherwise the entry is dropped.
                                    if (res == null ) continue;
                                    boolean isNorth = "N".equals(res[0]);
                                    int zone = (Integer) res[1];
                                    // The window covers the zone and one neighbour on each side,
                                    // 18 degrees wide. For zone 30: minLon = -180 + 29*6 - 6 = -12
                                    // and maxLon = 6, while zone 30 itself covers -6 to 0.
                                    double minLon = -180 + (zone - 1) * 6 - 6.0 ;
                                    double maxLon = minLon + 6 *3;
                                    double defaultMaxLat = 75;
                                    double defaultMinLat = -75;

                                    // Latitude runs from 0 to 75 in the north and from -75 to 0 in
                                    // the south.
                                    if (isNorth){
                                        defaultMinLat = 0.0;
                                    } else {
                                        defaultMaxLat = 0.0;
                                    }
                                    double corner1[] = new double[2] ;
                                    double corner2[] = new double[2];
                                    // The upper-left (maxLat, minLon) and lower-right (minLat,
                                    // maxLon) geographic corners are projected into the layer's
                                    // own system, with arguments in latitude, longitude order.
                                    CoordinateReferenceSystem org = new CRSFactory().createFromName(wlm.srs);
                                    CrsTransformer ctUTMtoL = new CrsTransformer(org);
                                    ctUTMtoL.project(defaultMaxLat, minLon, corner1);
                                    ctUTMtoL.project(defaultMinLat, maxLon, corner2);


                                    // Arranged as minx, miny, maxx, maxy, like the boundingbox
                                    // branch: x is taken from index 0 and y from index 1, with the
                                    // left x and top y from corner1 and the right x and bottom y
                                    // from corner2.
                                    wlm.bounds = new double[]{corner1[0], corner2[1], corner2[0], corner1[1]};
                                }
                            }


                            // A null conversion drops the entry; otherwise transparency uses the
                            // same 0 to 1 rule as layer entries.
                            MapSource wmsSource  = wlm.toMapSource();
                            if (wmsSource!=null) {
                                // transparency
                                childE = (Element) item.getElementsByTagName("transparency").item(0);
                                float alphaF ;
                                if (childE!=null && childE.hasChildNodes()) {
                                    try {
                                        alphaF = Float.parseFloat(childE.getFirstChild().getNodeValue());
                                        if (alphaF>=0 && alphaF<=1f) wmsSource.setOpacity(alphaF);
                                    } catch (Exception e) {
                                    }

                                }

                                onlineMaps.add(wmsSource);
                                ArrayList<unnamed.TreeNode<MapSource>> vecChildren = new ArrayList<>(0);
                                unnamed.TreeNode<MapSource> preDef = new unnamed.TreeNode<>(wmsgroup, vecChildren, wmsSource.getName(), wmsSource, "");
                                wmsgroup.getChildren().add(preDef);
                                preDef.setDepth(2);
                            }
                        } catch (Exception exx){
                        }
                    }

                }
            } catch (Exception e) {
            }


        }

        // Database-stored WMS layers follow the file entries in the same group, with only the
        // exclusion check. A database error stops this part but keeps what the files produced, and
        // close runs in every case.
        MapDatabase mdb = MapDatabase.getInstance();
        try {
            mdb.open();
            ArrayList<WmsLayer> listWms = new ArrayList<>();
            mdb.loadWmsList(listWms);
            for (WmsLayer wlm : listWms) {
                if (containsId(exclusions,wlm.id)) continue;
                MapSource wmsSource = wlm.toMapSource();
                if (wmsSource!=null) {
                    onlineMaps.add(wmsSource);
                    ArrayList<unnamed.TreeNode<MapSource>> vecChildren = new ArrayList<>(0);
                    unnamed.TreeNode<MapSource> preDef = new unnamed.TreeNode<>(wmsgroup, vecChildren, wmsSource.getName(), wmsSource, "");
                    wmsgroup.getChildren().add(preDef);
                    preDef.setDepth(2);
                }
            }
        } catch (Exception err){

        } finally {
            mdb.close();
        }

    }

    /**
     * Builds the WMTS section only from configurations stored in the database. Each one passes the
     * exclusion check and is added if toMapSource returns non-null. The section node is attached
     * before the database is opened, so it is present even when empty or after an error.
     */
    public final void addWmtsLayers(ArrayList<MapSource> onlineMaps, unnamed.TreeNode<MapSource> parent, long[] exclusions){
        unnamed.TreeNode<MapSource> wmtsgroup = new unnamed.TreeNode<>(parent, new ArrayList<unnamed.TreeNode<MapSource>>(0),"WMTS",null, parent.getDescription()+File.separator+"wmts");
        parent.getChildren().add(wmtsgroup);
        wmtsgroup.setDepth(1);

        MapDatabase mdb = MapDatabase.getInstance();
        try {
            mdb.open();
            ArrayList<WmtsConfig> listWmts = new ArrayList<>();
            mdb.loadWmtsList(listWmts);
            for (WmtsConfig wlm : listWmts) {
                if (containsId(exclusions,wlm.id)) continue;
                MapSource wmtsSource = wlm.toMapSource();
                if (wmtsSource!=null) {
                    onlineMaps.add(wmtsSource);
                    unnamed.TreeNode<MapSource> preDef = new unnamed.TreeNode<>(wmtsgroup, new ArrayList<unnamed.TreeNode<MapSource>>(0), wmtsSource.getName(), wmtsSource, "");
                    wmtsgroup.getChildren().add(preDef);
                    preDef.setDepth(2);
                }
            }
        } catch (Exception err){

        } finally {
            mdb.close();
        }
    }

    /**
     * Sorts depth first: a node's children are sorted after their own subtrees. Leaves have empty
     * lists and sort nothing, and a null list ends that branch. The top-level sections are sorted
     * too, so their order follows their localized names.
     */
    public final void sortGroups(unnamed.TreeNode<MapSource> group){
        ArrayList<unnamed.TreeNode<MapSource>> nodosSalida = group.getChildren();
        if (nodosSalida == null) return;
        for (unnamed.TreeNode<MapSource> node : group.getChildren()){
            sortGroups(node);
        }
        // Collections.sort is stable, so nodes with equal names keep the order in which they were
        // added.
        Collections.sort(nodosSalida,(n1, n2) -> compareGroups(n1,n2));
    }

    /**
     * Orders by name with String.compareTo, which is case-sensitive: "WMS" precedes "abc" because
     * upper-case letters come first. If the comparison throws, for example on a null name, the
     * pair counts as equal.
     */
    public static int compareGroups(unnamed.TreeNode n1, unnamed.TreeNode n2){
        int ret = 0;
        try{
            ret = n1.getName().compareTo(n2.getName());
        } catch (Exception err){

        }
        return ret;
    }

    // getters
    public ArrayList<MapSource> getOnlineMaps() {
        // Returns the field itself, not a copy, so changes made by a caller affect the loader's
        // list; null before the first load.
        return onlineMaps;
    }

    public unnamed.TreeNode<MapSource> getRootGroup() {
        return rootGroup;
    }

    /**
     * Linear scan over the deleted ids; an empty array gives false. int arguments widen to long,
     * so WMS and WMTS ids compare directly.
     */
    public final boolean containsId(long[] list , long id){
        for (long c : list){
            if (c == id) return true;
        }

        return false;
    }

}
