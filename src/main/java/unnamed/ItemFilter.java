package unnamed;

/**
 * Decides which message definitions and records are accepted.
 */
public interface ItemFilter {
    /**
     * Return true to keep the given definition.
     */
    boolean acceptMesgDefinition(final MesgDefinition def);
    /**
     * Return true to keep the given record.
     */
    boolean acceptRecord(final Record rec);
}
