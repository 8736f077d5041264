package unnamed;

/**
 * Factory to create a data source
 *
 */
public class SourceFactory {

    /**
     * Always returns a new SqlitePoiDatabase and passes delEnabled through unchanged.
     */
    public static LegacyPoiFile create(String sourceComm, boolean delEnabled) {
        return new SqlitePoiDatabase(sourceComm, delEnabled);
    }
}
