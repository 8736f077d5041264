/*
 * Contract for a store of HttpResult entries addressed by a string, with single and bulk get, add,
 * replace-all, remove and membership checks, string-pair setters, ObjectIterator access from a key
 * or the root, and deprecated HttpParams access.
 */
package unnamed;

public interface EntryStore2 {
    HttpErrorType getSession();

    @Deprecated
    HttpParams getParams();

    ObjectIterator findEntry(String strParam);

    ObjectIterator getRoot();

    @Deprecated
    void setParams(HttpParams params);

    void setEntries(HttpResult[] retoucheHeaders);

    HttpResult[] getEntries(String strParam);

    void addEntry(HttpResult retoucheHeader);

    void setValue(String strParam, String strParam2);

    void removeEntry(String strParam);

    boolean hasEntry(String strParam);

    HttpResult getEntry(String strParam);

    HttpResult[] getAllEntries();

    void putValue(String strParam, String strParam2);
}
