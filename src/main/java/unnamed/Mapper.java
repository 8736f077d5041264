package unnamed;

/**
 * Generic one-argument function that maps a P1 parameter to an R result.
 */
public interface Mapper<P1, R> {
    R apply(P1 param);
}
