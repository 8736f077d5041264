/*
 * Reads from a server address, returns an int, and reports failure through ReaderException.
 */
package unnamed;

public interface ResultReader {
    int read(ServerAddress address) throws ReaderException;
}
