/*
 * Holds a ZipModel, which must not be null, and opens an entry stream for each read.
 */
package unnamed;

public class ZipModelReader {

    public ZipModel zipModel = null;


    public ZipModelReader(ZipModel source) throws DataReadException {
        if (source == null) {
            throw new DataReadException("ZipModel is null");
        }
        zipModel = source;
    }

    public EntryStream read(final ZipEntry2 entry) throws DataReadException {
        // A new task is created on every call, so reads share no task state.
        ZipReadTask reader = new ZipReadTask(zipModel, entry);
        return reader.open();
    }

}
