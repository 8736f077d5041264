package unnamed;

/**
 * What the shapefile readers accept while reading records: the record number expected next
 * (or any), a content length other than the shape type's, and the most points a shape may hold.
 */
public class RecordSpec {
    public boolean anyRecordNumber;
    public int recordNumber = 1;
    public boolean extended;
    public boolean lenient;
    public int limit = Integer.MAX_VALUE;

    public boolean acceptsAny() {
        return anyRecordNumber;
    }

    public int getRecordNumber() {
        return recordNumber;
    }

    /** A point record longer than its type's size (optional measures) is accepted. */
    public boolean isExtended() {
        return extended;
    }

    /** A file header of another size is accepted. */
    public boolean isLenient() {
        return lenient;
    }

    /** Most points a shape may hold. */
    public void setLimit(int limit) {
        this.limit = limit;
    }
}
