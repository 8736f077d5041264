/*
 * Callback interface whose single method receives one Acceptable value.
 */
package unnamed;

public interface Acceptor2 {
    void accept(Acceptable value);
}
