package unnamed;

/**
 * The POI categories of a file by id, with a default category; a missing one throws.
 */
public interface CategoryReader {
	CategoryNode getCategory(int index) throws CoordinateException;

	CategoryNode getDefaultValue() throws CoordinateException;
}
