package unnamed;

/**
 * A parsed reply of an upload service; the type tells the screen which step it answers.
 */
public interface ServerResponse {

    int getType();
}
