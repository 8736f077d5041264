/*
 * Stores and loads entries per HttpHost, maps entry lists to HttpResult roots and reports a
 * version.
 */
package unnamed;

import java.util.List;

public interface EntryStore {
    void save(Entry entry, HttpHost srv) throws BaseException;
    boolean contains(Entry entry, HttpHost srv);
    HttpResult getRoot();

    List<HttpResult> toRoots(List<Entry> sessions);

    List<Entry> load(HttpResult res, HttpHost srv) throws BaseException;
    int getVersion();
}
