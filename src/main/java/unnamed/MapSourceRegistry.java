/*
 * Holds one shared set of map sources loaded from a file under the application's external storage
 * path. Every getter except isLoaded is synchronized and loads on first use. getSources,
 * getSourceNames and getIndex load only while their field is null, while findSource also reloads
 * when the list is empty. load and reload replace both the flat source list and the tree rooted at
 * its group. mapProjectionForSize maps a tile size to one of four projection constants.
 */
package unnamed;

import com.obdera.oruxmaps.Aplicacion;

import java.util.ArrayList;
import java.util.Map;

public class MapSourceRegistry
{
    /**
     * Created lazily by getInstance; every caller shares it.
     */
    public static MapSourceRegistry instance;

    public enum MapProjection
    {
    	MERCATORESFERICA, 
    	MERCATORELIPSOIDAL, 
    	LATLON,
    	MERCATORESFERICAx512,
    	MERCATORESFERICAx768,
    	MERCATORESFERICAx1024,
    	MERCATORESFERICA_GCJ02,
    	MERCATORESFERICA_GCJ02x512,
    	MERCATORESFERICA_GCJ02x768,
    	MERCATORESFERICA_GCJ02x1024,
    	MERCATORESFERICA_BD09,
    	MERCATORESFERICA_BD09x512,
    	MERCATORESFERICA_BD09x768,
    	MERCATORESFERICA_BD09x1024,
    }

    public boolean loaded;
    public ArrayList<MapSource> sources;
    public TreeNode<MapSource> sourceIndex;

	/**
	 * Read-only entry: setValue ignores its argument, returns null and changes nothing.
	 */
	public static class KeyValuePair implements Map.Entry<String,String> {
		public final String key;
		public final String value;

		public KeyValuePair(String key, String value) {
			this.key = key;
			this.value = value;
		}
		
		@Override
		public String getKey() {
			return key;
		}
		@Override
		public String getValue() {
			return value;
		}
		@Override
		public String setValue(String object) {
			return null;
		}
		
	}

	/**
	 * Only 256, 512, 768 and 1024 are accepted, for example 512 gives MERCATORESFERICAx512. Any
	 * other size, such as 300, throws a RuntimeException.
	 */
	public static MapProjection mapProjectionForSize(int tileSize) {
    	MapProjection result;
    	switch (tileSize) {
			case 256:
				result = MapProjection.MERCATORESFERICA;
				break;
			case 512:
				result = MapProjection.MERCATORESFERICAx512;
				break;
			case 768:
				result = MapProjection.MERCATORESFERICAx768;
				break;
			case 1024:
				result = MapProjection.MERCATORESFERICAx1024;
				break;
			default:
				throw new RuntimeException("Map type not supported");
		}	
    	return result;
    }
	
    /**
     * Checks instance again inside the class lock, so two threads racing here still create only
     * one registry.
     */
    public static MapSourceRegistry getInstance()
    {
        if (instance == null)
        {
            synchronized (MapSourceRegistry.class)
            {
                if (instance == null)
                {
                    instance = new MapSourceRegistry();
                }
            }
        }
        return instance;
    }

    public synchronized MapSource findSource(String id)
    {
		if (sources == null || sources.size() == 0)
			load(Aplicacion.instance.externalStoragePath + AppPaths.MAP_SOURCES_FILE);

        for (MapSource m : this.sources)
        {
            if (m.getMapId().equals(id))
            {
                // Returns the first source whose id equals the argument, or null if none does.
                return m;
            }
        }

        return null;
    }
    
    public synchronized String[] getSourceNames()
    {
    	String[] names;
    	
		if (sources == null)
			load(Aplicacion.instance.externalStoragePath + AppPaths.MAP_SOURCES_FILE);

        // Depends on load having left sources non-null.
        names = new String[sources.size()];
        for (int i = 0; i < names.length; i++)
        {
            names[i] = sources.get(i).getMapId();
        }
        
        return names;
    }
    
    /**
     * Returns the list of available map sources, loads if not already loaded
     * @return the sources available
     */
    public synchronized ArrayList<MapSource> getSources()
    {
    	if (sources == null)
			load(Aplicacion.instance.externalStoragePath + AppPaths.MAP_SOURCES_FILE);
        return sources;
    }

    public final synchronized void load(String mapSourcesFilePath)
    {

        // Stays false while loading. isLoaded is not synchronized, so it can report false during a
        // load running on another thread.
        loaded = false;
        MapSourceLoader loader = new MapSourceLoader();
        loader.load(mapSourcesFilePath);

        sources = loader.getOnlineMaps();
        sourceIndex = loader.getRootGroup();
        loaded = true;
    }

    /**
     * Returns the source index, loads the sources if not already done.
     * This is a tree which begins with the root group.
     * @return the source index
     */
    public synchronized TreeNode<MapSource> getIndex() {
    	
    	if (sourceIndex == null)
			load(Aplicacion.instance.externalStoragePath + AppPaths.MAP_SOURCES_FILE);
        return sourceIndex;
    }
    
    /**
     * Reloads unconditionally, replacing any sources and index already held.
     */
    public synchronized void reload() {
        load(Aplicacion.instance.externalStoragePath + AppPaths.MAP_SOURCES_FILE);
    }
    
    public boolean isLoaded() {
        return loaded;
    }
}
