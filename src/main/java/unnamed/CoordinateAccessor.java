package unnamed;

/**
 * Proxies between a type and raw X, Y coordinates.
 *
 */
public interface CoordinateAccessor<T> {
	double getX(T object);

	double getY(T object);

	/**
	 * The setters have no return value, so they change the given object in place.
	 */
	void setX(T object, double newX);

	void setY(T object, double newY);
}
