package unnamed;

public interface Creator {

    /**
     * Creates a handler for the given context.
     *
     * @param context The context to handle.
     * @return The handler.
     */
    Handler2 create(HttpContext context);
}
