/*
 * A function of three ints to an int that may fail with RoutingException.
 */
package unnamed;

public interface TripleIntFunction {
    int apply(int first, int second, int third) throws RoutingException;
}
