package unnamed;

/**
 * The predefined WMS services of the store editions: the same services as the other editions.
 */
public class WmsLayerConfig extends MapLayerConfig {
}
