/*
 * Describes eight web map layers in parallel arrays, with one array each for service URL, title,
 * minimum zoom, type code, enabled flag, id and requested layer names. The same index in every
 * per-layer array refers to the same layer, so an edit must touch each array at that index. Four
 * further one-element arrays hold attribution, range, offset and scale text. The getters return
 * the arrays themselves, so any change a caller makes is seen by all other holders.
 */
package unnamed;

public class MapLayerConfig {

    /**
     * Each URL ends in '?' or '&', so more query parameters can follow it directly.
     */
    public String[] serviceUrls = {
            "https://basemap.nationalmap.gov/arcgis/services/USGSTopo/MapServer/WMSServer?",
            "https://services.nationalmap.gov/arcgis/services/USGSTopoLarge/MapServer/WMSServer?",
            "https://basemap.nationalmap.gov/ArcGIS/services/USGSImageryOnly/MapServer/WMSServer?",
            "https://siurana.icgc.cat/geoserver/nivoallaus/wms?",
            "https://idena.navarra.es/ogc/ows?SERVICE=WMS&",
            "https://terramapas.icv.gva.es/mapa_topografico_base?",
            "https://shagrat.icc.cat/lizardtech/iserv/ows?",
            "https://www.ideandalucia.es/wms/mta10r_2001-2013?language=spa&"};

    /**
     * Entry i is the title of serviceUrls[i].
     */
    public String[] layerTitles = {
            "USGS Topo Base Map - Small Scales",
            "USGS Topo Base Map - Large Scales",
            "USGS Imagery Base Map",
            "España-Cataluña, aludes",
            "España-Navarra Topo",
            "España-Valencia Topo",
            "España-Cataluña Topo",
            "España-Andalucía Topo"};

    /**
     * Both arrays must keep one entry per layer, eight in all, in the same order as serviceUrls.
     */
    public int[] minZooms = {8, 18, 11, 16, 17, 17, 17, 17};
    public int[] types =    {1, 16, 1, 8, 8, 8, 8, 14};

    // all enabled
    public boolean[] enabledFlags = {true, true, true, true, true, true, true, true};

    /**
     * Each layer has its own id.
     */
    public int[] layerIds = {16000, 16001, 16004, 16022, 16024, 16025, 16026, 16027};

    // layer names
    public String[] layerNames = {
            "0",
            "3,4,5,7,8,10,11,12,14,15,17,18,19,20,21,23,24,25,26,27,28,29,31,32,33,34,35,36,37,39,40,41,43,44,45,46,47",
            "0",
            "zonesallaus_color,01_fora_esc,class_pendents,enquestes,observacions,orto5m,proteccions_acontrol,proteccions_lineals,proteccions_puntuals,proteccions_reforest,puntsobservacio,topo_color,zonesallaus,zonesnivoclima",
            "IDENA:mapa_relieve_color",
            "mtn_rasterizado,lidar,Mar_Mediterrani,Ambito_CV-Ambit_CV,LimitesUrbanosCV05,UsosCultivosCV05,UsosServiciosInstalacionesCV05,UsosCarreterasCV05,ZonasArboladasCV05,UsosHidrografiaCV05,ComuRedCV05,ConsPoligonalesCV05,ConsEdifCV05,ConsLinealesCV05,ConsServinstCV05,ConsPuntualesCV05,HidrolinealCV05,HidropuntualCV05,OrogcurvasCV05,OroglineasCV05,OrogpuntosCV05,Toponimia_menor-Toponimia_menor,Toponimia_mayor-Toponimia_major,red_carreteras-xarxa_carreteres,PortalesCartociudad,CallesCartociudad,LimitesAdministrativos",
            "mtc1000m,mtc10m,mtc250m,mtc25m,mtc500m,mtc50m,mtc5m",
            "mta10_raster_2013"};

    /**
     * Unlike the per-layer arrays above, this array and the three below hold one entry each.
     */
    public String[] attributions = {"OpenSeaMap & Base map"};

    /**
     * Ranges, offsets and scales are stored as comma-separated pairs inside one string.
     */
    public String[] ranges = {"4,104"};
    public String[] offsets = {"0,0"};
    public String[] scales = {"1.,1."};


    // getters
    public boolean[] getEnabledFlags() {
        // These getters return the stored arrays, not copies.
        return enabledFlags;
    }
    public int[] getLayerIds() {
        return layerIds;
    }
    public String[] getLayerNames() {
        return layerNames;
    }
    public String[] getAttributions() {
        return attributions;
    }
    public String[] getRanges() {
        return ranges;
    }
    public String[] getOffsets() {
        return offsets;
    }
    public String[] getLayerTitles() {
        return layerTitles;
    }
    public String[] getScales() {
        return scales;
    }
    public String[] getServiceUrls() {
        return serviceUrls;
    }
    public int[] getTypes() {
        return types;
    }
    public int[] getMinZooms() {
        return minZooms;
    }
}
