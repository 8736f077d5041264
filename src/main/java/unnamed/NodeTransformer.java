/*
 * Pass-through hooks that each take a reader, mapping, converter spec or property list and return
 * it unchanged. Each also gets the reader config, and most get a read context and target info. A
 * subclass overrides only the hooks it needs, to wrap or swap what is handed in. Every hook it
 * leaves alone keeps the value exactly as given.
 */
package unnamed;

import java.util.List;

public abstract class NodeTransformer {

    public ValueReader<?> transformKey(ReaderConfig config, KeyTarget keyInfo,
                                               ReadContext context,
                                               ValueReader<?> value) {
        return value;
    }

    public ValueReader<?> transformImport(ReaderConfig config, ImportTarget info,
                                                  ReadContext context, ValueReader<?> value) {
        return value;
    }

    public ValueReader<?> transformField(ReaderConfig config, FieldTarget info,
                                              ReadContext context, ValueReader<?> value) {
        return value;
    }

    /**
     * The scope hook gets no target description, only config and context.
     */
    public ValueReader<?> transformScope(ReaderConfig config,
                                                    ReadContext context,
                                                    ValueReader<?> value) {
        return value;
    }

    public ValueReader<?> transformValue(ReaderConfig config, ValueTarget info,
                                              ReadContext context, ValueReader<?> value) {
        return value;
    }

    /**
     * The mapping hook is the only one given no read context.
     */
    public ValueMapping transformMapping(ReaderConfig config, ValueTarget info,
                                       ValueMapping entry) {
        return entry;
    }

    public ValueReader<?> transformCollection(ReaderConfig config,
                                               CollectionTarget info,
                                               ReadContext context,
                                               ValueReader<?> value) {
        return value;
    }

    public ValueReader<?> transformSequence(ReaderConfig config,
                                                   SequenceTarget info,
                                                   ReadContext context,
                                                   ValueReader<?> value) {
        return value;
    }

    public ValueReader<?> transformMap(ReaderConfig config, MapTarget info,
                                               ReadContext context, ValueReader<?> value) {
        return value;
    }

    /**
     * Converter specs pass through like readers, without target info.
     */
    public ConverterSpec transformConverter(ReaderConfig config,
                                               ReadContext context,
                                               ConverterSpec tc) {
        return tc;
    }

    /**
     * The default returns the same list object, so callers see any in-place change an override
     * makes to it.
     */
    public List<PropertyDefinition> transformList(ReaderConfig config,
                                                  ReadContext context,
                                                  List<PropertyDefinition> properties) {
        return properties;
    }

}
