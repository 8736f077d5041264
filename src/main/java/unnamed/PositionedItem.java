package unnamed;

/**
 * A reply whose type is its position in the upload steps.
 */
public interface PositionedItem extends ServerResponse {

    int getPosition();

    @Override
    default int getType() {
        return getPosition();
    }
}
