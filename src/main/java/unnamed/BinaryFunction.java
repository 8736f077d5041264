/*
 * Generic single-method contract mapping two typed arguments to one result.
 */
package unnamed;

public interface BinaryFunction<P1, P2, R> {
    R apply(P1 param1, P2 param2);
}
