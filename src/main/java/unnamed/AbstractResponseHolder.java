package unnamed;

import java.util.Map;

public abstract class AbstractResponseHolder implements CategoryReader {

	/**
	 * The default value.
	 */
	public CategoryNode defaultValue = null;

	/**
	 * The values stored by index.
	 */
	public Map<Integer, CategoryNode> valuesByIndex = null;

	/**
	 * Retrieves the value stored under the supplied index.
	 */
	@Override
	public CategoryNode getCategory(int index) throws CoordinateException {
		// Both a missing index and a stored null throw. valuesByIndex must be set before this is
		// called.
		if (valuesByIndex.get(index) == null) {
			throw new CoordinateException();
		}
		return valuesByIndex.get(index);
	}

	/**
	 * Retrieves the default value.
	 */
	@Override
	public CategoryNode getDefaultValue() throws CoordinateException {
		// Throws instead of returning null when no default is set.
		if (defaultValue == null) {
			throw new CoordinateException();
		}
		return defaultValue;
	}

}
