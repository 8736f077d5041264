/*
 * Keeps a handler per server address, with put, lookup and removal.
 */
package unnamed;

public interface Repository {

    void put(ServerAddress address, Handler2 handler2);

    void remove(ServerAddress address);

    Handler2 get(ServerAddress address);
}
