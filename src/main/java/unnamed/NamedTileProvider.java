package unnamed;

import org.mapsforge.map.rendertheme.XmlRenderThemeStyleMenu;

/**
 * A tile provider that has a name of its own and, for rendered maps, the theme entries the theme
 * settings screen edits.
 */
public interface NamedTileProvider extends TileProvider {

    String getName();

    XmlRenderThemeStyleMenu getEntryGroup();
}
