package unnamed;

/**
 * Handler contract: matches decides whether an mq0 entry applies for a qq0, handle processes the
 * entry, and report takes a db3 and an op string. handle and report may throw s02.
 */
public interface RequestHandler2 {

    boolean matches(final mq0 entry, final qq0 host);

    void handle(mq0 entry, qq0 requestContext)
            throws s02;

    void report(db3 prefsWriter, String op) throws s02;
}
